package com.ibm.freedom.servlet.email;

import com.ibm.form.platform.service.common.util.PropertyUtils;

import org.osgi.service.component.ComponentContext;

/** Holds the SMTP host and the from address used for sending e-mail. */
public class WebSendEmailServiceConfig {

    /**
     * Both values stay null after the no-arg constructor until activate() or the setters fill
     * them.
     */
    private String mSmtpHost;
    private String mFromAddress; 

    //constructor taking the values directly
    public WebSendEmailServiceConfig(String pSmtpHost, String pFromAddress) {
        mSmtpHost = pSmtpHost;
        mFromAddress = pFromAddress;
    }
    
    //no-arg constructor; values are filled in by activate()
    public WebSendEmailServiceConfig() {

    }

    //component activation: copies the component properties onto this object
    protected void activate(ComponentContext pCtx) {
        // Properties listed in PropertyUtils.DEFAULT_SKIP_PROPERTIES are passed as the skip set,
        // so they are not copied.
        PropertyUtils.updateProperties(this, pCtx.getProperties(), PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
    }
    
    public void setFromAddress(String pFromAddress) {
        mFromAddress = pFromAddress;
    }
    
    public void setSmtpHost(String pSmtpHost) {
        mSmtpHost = pSmtpHost;
        
    }
    
    public String getFromAddress() {
        return mFromAddress;
    }
    
    public String getSmtpHost() {
        return mSmtpHost;
    }


}
