/*
 * The operations a role can be granted on a stage; IStage.setPermissions takes them as varargs.
 */
package com.ibm.form.nitro.service.model;

/**
 * The permissions a role can hold on a form stage.
 */
public enum IPermission
{
	CREATE, READ, UPDATE, DELETE, LIMITED_READ, LIST
}
