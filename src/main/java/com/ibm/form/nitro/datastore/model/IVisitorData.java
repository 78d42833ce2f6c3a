/*
 * Records, removes and checks that a user from one home organization visits another organization;
 * isVisitor answers with a boxed Boolean.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes the users that visit an organization other than their own.
 */
public interface IVisitorData
{
	void createVisitor(String pOrgId, String pUserId, String pUserHomeOrgId);

	void deleteVisitorByUserIdAndOrgId(String pUserId, String pOrgId);

	Boolean isVisitor(String pUserId, String pOrgId);
}
