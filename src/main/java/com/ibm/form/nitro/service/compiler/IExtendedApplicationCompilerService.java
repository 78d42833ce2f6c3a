package com.ibm.form.nitro.service.compiler;

// A compiler service that can be told apart from other compilers by its name.
public interface IExtendedApplicationCompilerService extends IApplicationCompilerService {
	
	/**
	 * Implementations should return distinct names, since equal names cannot be told apart.
	 */
	public String getCompilerServiceName();
	
}
