package com.ibm.freedom.util;

import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.GroupImpl;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.reminders.impl.ReminderEmailUtilities;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.StepType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.servlet.services.SendMailStep;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.steps.RichTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * An EmailUtils is a utility class to build/send emails with form elements prepopulated as their values.
 */
public class EmailUtils {

	// Flag to turn on/off role email work
	public static boolean mProcessRoles = true;
	
	/**
	 * Key under which the BO holds the record id. It is used both for dynamic role members and in
	 * the empty-address error.
	 */
	public final static String UID 							= "uid";
	
	//These are parameters to the send email step.
	public final static String ATTACHMENTS 					= "attachments";
	public final static String REPLY_TO 					= "replyTo";
	public final static String BCC 							= "bcc";
	public final static String CC 							= "cc";
	public final static String BODY 						= "body";
	public final static String SUBJECT 						= "subject";
	public final static String ADDRESS						= "address";
	
	public final static String COMMA						= ",";

	/**
	 * Send out an instance of ReminderPair through email.  Parameters passed in are pre-processed.
	 * @param pRawAddress The address that we should send to (the original one that has user names and not stored var replacements)
	 * @param pProcessedReminderSubject The subject, processed
	 * @param pProcessedReminderContents The body and contents of the email, processed
	 * @param pBo The current BO.
	 * @param pRunningApp The IRunningApplication. The user ID for this app could be different from the user for ac (if, for example, running as an agent).
	 * @param pAppSrc The ApplicationSource for this app.
	 * @param pFormName The form.
	 * @param pLocale The locale.
	 * @param pLink A rich text link
	 */
	public static void sendReminderMail(String pRawAddress, String pProcessedReminderSubject, String pProcessedReminderContents, Map<String, Object> pBo, IRunningApplication pRunningApp, ApplicationSource pAppSrc, String pFormName, Locale pLocale, String pLink){
		if (pRawAddress == null){
			// nothing to send without an address
			return;
		}
		
		// The reminder goes through the same parameter path as a send-mail step. The address,
		// subject and body are handled by sendMail below exactly like step values.
		List<StepType.Parameters.Parameter> paramList = new LinkedList<StepType.Parameters.Parameter>();
		
		paramList.add(getParam(ADDRESS, pRawAddress));
		paramList.add(getParam(SUBJECT, pProcessedReminderSubject));
		paramList.add(getParam(BODY, ReminderEmailUtilities.getWholeReminderHTML(pLocale, pProcessedReminderContents, pLink)));
		// A null IHttpHelper is passed because reminders run outside a request.
		sendMail(paramList, pAppSrc, pBo, pFormName, pRunningApp, null);
	}
	
	
	/**
	 * Send out a message through email.
	 * @param pStep The StepType for this step.
	 * @param pHttpHelper The IHttpHelper
	 * @param pBo The current BO.
	 * @param pAppSrc The ApplicationSource for this app.
	 */
	public static void sendMail(StepType pStep, IHttpHelper pHttpHelper, Map<String, Object> pBo, ApplicationSource pAppSrc){
		List<StepType.Parameters.Parameter> parameter = pStep.getParameters().getParameter();
		IAccessContext ac = (IAccessContext)pHttpHelper.getAttribute(IAccessContext.class.getName());
		String appName = ac.getAppId();
		String formName = ac.getFormName();
		IUser currentUser = pHttpHelper.getIUser();
		// Without a current user nothing is sent and no error is raised.
		if(currentUser!=null)
		{
			IRunningApplication application = currentUser.getUsableApplication(appName);
			sendMail(parameter, pAppSrc, pBo, formName, application, pHttpHelper);
		}
	}
	
	/**
	 * Send out a message through email.  Allows for passing in the pre-created list of parameters.
	 * @param pParameters The parameters to send the mail, in the form of a list of Parameter objects.
	 * @param pAppSrc The ApplicationSource for this app.
	 * @param pBo The current BO.
	 * @param pHttpHelper The IHttpHelper, not always available.
	 * @param pFormName Name of the form.
	 * @param pRunningApp Current running application.  Could differ from access context (for example, running as an agent).
	 */
	private static void sendMail(List<StepType.Parameters.Parameter> pParameters, ApplicationSource pAppSrc, Map<String, Object> pBo, String pFormName, IRunningApplication pRunningApp, IHttpHelper pHttpHelper){
		String emailTarget = null;
		String ccTarget = null;
		String bccTarget = null;
		String subject = null;
		List attachments = null;
		Map<String,Object> content = null;
		String replyTo = null;
		// A parameter name that appears more than once overwrites its earlier value. Unknown names
		// are ignored.
		for (StepType.Parameters.Parameter param : pParameters){
			switch (param.getName()) {
				case ADDRESS:
						emailTarget = processAddress(param.getValue(), pAppSrc, pBo, pRunningApp, pFormName);
						break;
				case CC:
						ccTarget = processAddress(param.getValue(), pAppSrc, pBo, pRunningApp, pFormName);
						break;
				case BCC:
						bccTarget = processAddress(param.getValue(), pAppSrc, pBo, pRunningApp, pFormName);
						break;
				case REPLY_TO:
						replyTo = processAddress(param.getValue(), pAppSrc, pBo, pRunningApp, pFormName);
						break;
				case SUBJECT:
						subject = processSubject(param.getValue(), pAppSrc, pBo, null);
						break;
				case ATTACHMENTS:
						attachments = processAttachments(param.getValue(), pAppSrc, pBo);
						break;
				case BODY:
						content = processBody(param.getValue(), pAppSrc, pBo, null);
						break;
				default:
						break;
			}
		}
		
		// At least one of to, cc or bcc must be non-empty after role resolution. A replyTo alone
		// does not count, and a role that resolves to no addresses ends up here.
		if ((emailTarget == null || emailTarget.isEmpty())
				&& (ccTarget == null || ccTarget.isEmpty())
				&& (bccTarget == null || bccTarget.isEmpty())){
			// no to, cc or bcc fields to send the email to -- error
			throw new EditUserException(new LocalizedStringDelegator(
				Messages.SendMail_CLFNI1021E_EmptyAddress,
					new Object [] {
						pBo.get("applicationUID"), pBo.get("form_name"),
						pBo.get(UID) }));
		}else
		{
			try{
				SendMailStep.sendEmail(pHttpHelper, emailTarget, ccTarget, bccTarget, subject, attachments, content,replyTo);
			} catch (FreedomException ex){
				// FreedomException is checked, so it is wrapped here and the method keeps no
				// throws clause.
				throw new ServicesPlatformException(ex);
			}
		}
		
	}
	
	/**
	 * Process an address field.
	 * @param pAddress The raw attribute value.
	 * @param pAppSrc The ApplicationSource
	 * @param pBo The BO, probably to get the owner.
	 * @param pRunningApp The running application object.
	 * @param pFormName Name of the current form.
	 * @return The processed field.
	 */
	private static String processAddress(String pAddress, ApplicationSource pAppSrc, Map<String, Object> pBo, IRunningApplication pRunningApp, String pFormName){
		// Order matters. Values are replaced first, then the result is sanitized, and role markers
		// are resolved only on the sanitized text.
		String address1 = RichTextUtils.processAddress(pAddress, pAppSrc, pBo);
		String address3 = RichTextUtils.sanitize(address1);
			
		// resolve any roles in the field by adding the users/groups (emails) to the recipient list.
		String address4 = address3;
		// When mProcessRoles is false, role entries are passed to the mail step unresolved.
		if (mProcessRoles) {
			address4 = getRoleUsersEmailList(address3, pRunningApp, pBo, pFormName);
		}			
	
		return address4;
	}
	
	/**
	 * Process the subject field.
	 * @param pSubject The raw attribute value.
	 * @param pAppSrc The ApplicationSource
	 * @param pBo The BO, probably to get the owner.
	 * @param pReplacement If there is a replacement for values, it's passed in here (used when merging docs).  Can be null.
	 * @return The processed field.
	 */
	private static String processSubject(String pSubject, ApplicationSource pAppSrc, Map<String,Object> pBo, String pReplacement){
		return RichTextUtils.processSubject(pSubject, pAppSrc, pBo, pReplacement);
	}
	
	/**
	 * Process the body field.
	 * @param pBody The raw attribute value.
	 * @param pAppSrc The ApplicationSource
	 * @param pBo The BO, probably to get the owner.
	 * @param pReplacement If there is a replacement for values, it's passed in here (used when merging docs).  Can be null.
	 * @return The processed field.
	 */
	private static Map<String, Object> processBody(String pBody, ApplicationSource pAppSrc, Map<String,Object> pBo, String pReplacement){
		Map<String,Object> retVal = RichTextUtils.processBody(pBody, pAppSrc, pBo, pReplacement);

		// The viewUrl is inserted as is. An absent value gives {"url": "null"}.
		String jsonContent = "{\"url\": \"" + pBo.get("viewUrl") + "\"}";
		// This replaces any entry of this type that RichTextUtils.processBody produced.
		retVal.put("application/embed+json", jsonContent);
		
		return retVal;
	}
	
	/**
	 * pBody is a comma-separated list of field uids with no trimming. A null pBody throws, and
	 * uids that match no field are skipped.
	 */
	private static List processAttachments(String pBody, ApplicationSource pAppSrc, Map<String,Object> pBo) {
		List<Object> result = new ArrayList<Object>();
		String[] attachmentFieldUids = pBody.split(",");
		for(int i=0;i<attachmentFieldUids.length;i++) {
			BaseType attachmentType = ApplicationModelUtils.getTypeFieldByUid(pAppSrc, attachmentFieldUids[i]);
			if(attachmentType!=null) {
				String fieldId = attachmentType.getName();
				Object fieldBOData = pBo.get(fieldId);
				// Only fields whose BO value is a Map yield an attachment.
				if(fieldBOData!=null && fieldBOData instanceof Map) {
					Map<String, Object> attachmentData = new HashMap<String,Object>();
					
					//In builder models, attachments field can have a value
					//But it is not used in java.  attachmentJSON is just a simple string
					//in which we put nitro attachment values
					//in runtime models, we are not putting anything in the
					//value of the attachment field.  So, we need the uid's
					// to fetch the attachments.
					
					//value might be the whole attachment object, not just uid
					attachmentData.put("uid", ((Map)fieldBOData).get("uid"));
					// The nested value keyed by the field's own name is copied only when present.
					// Otherwise the entry carries just the uid.
					if(((Map)fieldBOData).get(fieldId)!=null) {
						//only if it was set by us
						attachmentData.put("attachmentJSON", ((Map)fieldBOData).get(fieldId));
					}
					result.add(attachmentData);
				}
			}
		}
		return result;
	}
	
	/*
	  Takes the send mail address list and resolves any roles in it with actual groups / users in that role that have email
	  addresses. Returns a list of resolved email addresses.
	*/
	private static String getRoleUsersEmailList( String pEmailTarget, 
									     		 IRunningApplication pRunningApp,
									     		 Map<String, Object> pBusObj,  // this is the BO. 
									     		 String pFormName) {
		
		// clean up the address string
		String[] emailAddrs = com.ibm.form.nitro.service.common.EmailUtils.cleanupEmailAddressesString(pEmailTarget).split(EmailUtils.COMMA);
			
		// The result is a comma-joined list. Duplicates are not removed, so a user who is in a
		// role directly and also through a group appears twice.
		StringBuffer emailAddrBuf = new StringBuffer();
		
		IApplicationAccess currentAppAccess = null;
		IForm form = null;

		// pRunningApp must not be null. A null form only disables dynamic members, and a null
		// access makes every role resolve to nothing.
		currentAppAccess = pRunningApp.getApplicationAccess();	
		form = pRunningApp.getFormByName(pFormName);	
		
		// get record UID if it exists.
		String recordId = (String) pBusObj.get(UID);
		
		String ownerId = (String) pBusObj.get("ownerid");
		
		for (int i=0; i<emailAddrs.length; i++) {
			String email = emailAddrs[i].trim();
			
			// Any entry containing "_nitroroleuid" is treated as a role reference. Other non-blank
			// entries are kept as they are.
			if (email.indexOf("_nitroroleuid") < 0) {	
				if (StringUtils.isNotBlank(email)) {
					emailAddrBuf.append(email).append(COMMA);
				}		
			}
			else {
				// The role uid is the text after the first '='. An entry without '=' throws
				// ArrayIndexOutOfBoundsException.
				String roleUid = email.split("=")[1];
				IRole role = (currentAppAccess == null) ? null : currentAppAccess.getRoleById(roleUid);
				
				if (role != null) {
					List<IUser> users  = role.getUsers();
					List<IGroup> groups = role.getGroups();
					
					// Dynamic members depend on the record, so they are looked up only when both
					// the form and the record uid are known.
					List<IUser> dUsers = (form == null || recordId == null) ? null : role.getDynamicUsers(form, recordId);
					List<IGroup> dGroups = (form == null || recordId == null) ? null : role.getDynamicGroups(form, recordId);
					
					if (dGroups != null) {
						groups.addAll(dGroups);
					}
					if (dUsers != null) {
						users.addAll(dUsers);
					}
						
					for (IGroup group : groups) {
						
						// The instance creator group stands for whoever owns the record. It
						// contributes only the owner's email, looked up by the BO's "ownerid".
						if (group instanceof GroupImpl && ((GroupImpl)group).isPredefinedInstanceCreaterGroup()) {
							// the instance creator group resolves to the email of the record owner
							if (ownerId != null && !"".equals(ownerId)) {
								com.ibm.form.nitro.datastore.model.IUser recordOwner =
										RootModelImpl.sDataStoreFactory.getUserData().getUser(ownerId);

								if (recordOwner != null) {
									String recOwnerEmail = recordOwner.getEmail();
									if (StringUtils.isNotBlank(recOwnerEmail)) {
										emailAddrBuf.append(recOwnerEmail).append(COMMA);
									}
								}
							}
						} else {
							
							// On Domino, only groups of type 0 contribute, and they contribute
							// their external id as an address. Other types add nothing.
							if (RootModelImpl.sConfig.isDomino()) 
							{
								// for domino, BA groups will not have 'users' so we use
								// the group's external id as the address
								if (group.getGroupType() == 0) {									
									String groupId = group.getExternalGroupId(); // distinguished group name in domino
									if (StringUtils.isNotBlank(groupId)) {
										emailAddrBuf.append(groupId).append(COMMA);
									}
								}
							} 
							else 
							{
								// NAB style...
								users.addAll(group.getUsersInGroup());
							}
						}
					
					}
					
					for (IUser user : users) {
						String emailAddr = user.getEmail();
						if (StringUtils.isNotBlank(emailAddr)) {
							emailAddrBuf.append(emailAddr).append(COMMA);
						}		
					}
				}
			}
		}
		
		// clean up the string
		if (emailAddrBuf.length() > 0 && emailAddrBuf.lastIndexOf(COMMA) > 0) {	
			emailAddrBuf.deleteCharAt(emailAddrBuf.lastIndexOf(COMMA));	
			// removes the last comma.
			// don't worry about comma at beginning of string
		}
		
		return emailAddrBuf.toString();
	}
	
	/**
	 * Returns a parameter of the given name/value.
	 * @param key The name of the parameter
	 * @param val The value of the parameter
	 * @return The parameter.
	 */
	private static StepType.Parameters.Parameter getParam(String key, String val){
		StepType.Parameters.Parameter parameter = new StepType.Parameters.Parameter();
		parameter.setName(key);
		parameter.setValue(val);
		return parameter;
	}
}
