/*
 * Serves the view implementation for the "default" path, building one DefaultView from the
 * injected FreedomConfig on the first request and returning that same instance afterwards.
 */
package com.ibm.form.nitro.service.application.view;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import javax.ws.rs.Path;

public class ApplicationViewService
{
  //----------------------------------------
  // member variables 
  //----------------------------------------
    //FreedomConfig injected from class that instantiates this class
  protected FreedomConfig mFreedomConfig;
  //lazily created default view
  protected DefaultView mDefaultView;
  
  //----------------------------------------
  // setters 
  //----------------------------------------
  public void setFreedomConfig(FreedomConfig pFreedomConfig)
  {
    // Must be called before the first getDefault, because the view captures the config only when
    // it is created.
    mFreedomConfig = pFreedomConfig;
  }
  

  //----------------------------------------
  // methods 
  //----------------------------------------
  
  @Path("default")
  public IApplicationView getDefault()
  {
    // Created once; a config set after this point does not reach the existing view.
    if(mDefaultView == null)
    {
      mDefaultView = new DefaultView(mFreedomConfig);
    }

    return mDefaultView;
  }
  
}
