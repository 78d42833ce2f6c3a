/*
 * Answers JAX-RS requests for an IUser context with a new ContextAwareUser each time, whatever
 * type is requested.
 */
package com.ibm.form.nitro.service.user.impl;

import com.ibm.form.nitro.service.model.IUser;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class CurrentUserContextProvider implements ContextResolver<IUser>
{
  @Override
  public IUser getContext(Class<?> pType)
  {
    return new ContextAwareUser();
  }

}
