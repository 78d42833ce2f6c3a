/*
 * The hub of the model: sub-models and model objects return it from getContainer, so any of them
 * can reach the user, org and application models, the member manager and the source parser.
 */
package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.source.ISourceParser;

/**
 * The root of the model: users, orgs, applications and the member directory.
 */
public interface IRootModel
{
	IMemberManager getMemberManager();

	IUserModel getUserModel();

	IOrgModel getOrgModel();

	ISourceParser getSourceParser();

	IApplicationModel getApplicationModel();
}
