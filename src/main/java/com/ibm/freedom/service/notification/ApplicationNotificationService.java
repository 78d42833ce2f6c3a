/*
 * Mails a plain-text link to an application's page to the address carried in a POST body.
 * sendEmail first verifies the org and app id, builds the link from the request's base URI, the
 * org id and the app id, and then sends it through the SMTP host and from address held in the
 * injected config. setEmailConfig must be called before sendEmail, whose result is "ok" or "fail"
 * rather than an error status.
 */
package com.ibm.freedom.service.notification;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.freedom.servlet.email.WebSendEmailServiceConfig;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ApplicationNotificationService implements StandardVerifiers
{
  private WebSendEmailServiceConfig mEmailConfig;

  public void setEmailConfig(WebSendEmailServiceConfig pEmailConfig)
  {
    mEmailConfig = pEmailConfig;
  }

  @POST
  @Path ("email")
  public String sendEmail(@Context IOrg pOrg,
                          @PathParam("appId") String pAppId,
                          @Context IUser pUser,
                          @Context UriInfo pUriInfo,
                          EntryWithNotification pFeedContent)
  {
    // input verification
    Object[] pairs = { sOrgVerifier, pOrg,
                       sAppIdPathVerifier, pAppId
                     };
    Verification.inputVerification(pairs);

    String smtpHost = mEmailConfig.getSmtpHost();
    String fromAddress = mEmailConfig.getFromAddress();

    URI baseUri = pUriInfo.getBaseUri();
    String hostString    = baseUri.getScheme() + "://" + baseUri.getHost() + (baseUri.getPort() == -1 ? "" : ":" + baseUri.getPort()) + "/";
    // The legacy page path names the application by its indicator (its name): "_" and the uid with
    // '_' for '-', as the deployer's run-application link does.
    String appIndicator = "_" + pAppId.replace('-', '_');
    // Both {1} slots take the same value, so org 7 and app "a-b" give
    // "applications/p7/_a_b/_a_b.html".
    String address =  hostString + UriBuilder.fromPath("applications/p{0}/{1}/{1}.html").build(String.valueOf(pOrg.getOrgId()), appIndicator).toString();

    boolean debug = false;

    // Set the host smtp address
    Properties props = new Properties();
    props.put("mail.smtp.host", smtpHost);

    // get the default Session
    Session session = Session.getDefaultInstance(props, null);
    session.setDebug(debug);

    // create a message
    Message msg = new MimeMessage(session);

    // set the from and to address
    InternetAddress addressFrom;
    try
    {
      addressFrom = new InternetAddress(fromAddress);
      msg.setFrom(addressFrom);

      // parse accepts a comma-separated list, so one body may name several recipients.
      InternetAddress[] addressTo = InternetAddress.parse(pFeedContent.getEmailAddress());
      msg.setRecipients(Message.RecipientType.TO, addressTo);

      // Setting the Subject and Content Type
      msg.setSubject("Nitro Application URL Mail");
      msg.setContent(address, "text/plain");
      Transport.send(msg);
      return "ok";
    }
    catch (AddressException e)
    {
      // AddressException extends MessagingException, so its catch must come before the broader
      // one.
      return "fail";
    }
    catch (MessagingException e)
    {
      return "fail";
    }
  }
}
