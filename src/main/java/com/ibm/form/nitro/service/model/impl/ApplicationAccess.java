package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApplicationAccessData;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * "The Implementation class of IApplicationAccess interface."
 */
public class ApplicationAccess implements IApplicationAccess {
	//Private variables
	private boolean mDataAccessPrivate;
	/**
	 * The data-access flag is held only in this object; nothing in this class writes it to the
	 * datastore.
	 */
	private IApplication mApp;
	private IRootModel mContainer;
	
	/**
	 * The constructor for the application acess object.
	 * @param pApp IApplication object
	 * @param pContainer IRootModel object
	 */
	public ApplicationAccess(IApplication pApp, IRootModel pContainer) {
		mApp = pApp;
		mContainer = pContainer;
	}
	

	/**
	 * The getter method to retrieve the root model object.
	 * @return IRootModel object
	 */
	public IRootModel getContainer() {
		return mContainer;
	}
	/**
	 * The getter method to retrieve the application object.
	 * @return IApplication object
	 */
	public IApplication getApplication() {
		return mApp;
	}
	
	/**
	 * The getter method to retreieve the boolean state of whether Users can only see the apps data they create in apps.
	 * @return boolean state
	 */
	public boolean isDataAccessPrivate() {
		return mDataAccessPrivate;
	}
	
	/**
	 * The setter method to set the boolean state of whether Users can only see the apps data they create in apps.
	 * @param pDataAccessPrivate boolean state
	 */
	public void setDataAccessPrivate(boolean pDataAccessPrivate) {
		mDataAccessPrivate = pDataAccessPrivate;
	}

	/**
	 * "The getter method to retrieve the list of design roles"
	 * @return A list of design roles
	 */
	@SuppressWarnings("unchecked")
	public List<IRole> getDesignRoles() {
		
		String ownerOrgId = this.getApplication().getOrg().getOrgId();
		String appUid = this.getApplication().getUid();
		
		// Roles are looked up by the owning org and app uid. Every call queries the datastore and
		// returns a new list of new wrappers.
		Iterator<com.ibm.form.nitro.datastore.model.IRole> dbRoles = RootModelImpl.sDataStoreFactory.getRoleData().getDesignRolesByApp(ownerOrgId, appUid);
			
		ArrayList<IRole> rolesList = new ArrayList<IRole>();	
		while(dbRoles.hasNext()){
			com.ibm.form.nitro.datastore.model.IRole dbRole = dbRoles.next();
			RoleImpl role = new RoleImpl(getContainer(),dbRole);
			rolesList.add(role);
		}
		
		return rolesList;
	}
	
	/**
	 * "Add a user to the app owner account"
	 * @param pUser IUser object
	 */
	public void addOwnerUser(IUser pUser){
		List<IRole> list = this.getDesignRoles();
		// getDesignRoles never returns null; an empty list means the app has no design role yet.
		if ((list == null) || (list.size() == 0)){
			list = new ArrayList<IRole>();
			// The fallback role gets a random id, is closed, has design permission and exposes
			// neither read nor write. It is saved immediately by addRole.
			list.add(this.addRole(UuidUtilities.getUuid(), Messages.ApplicationAccess_NON_CLF_AdministratorRole.toStringAsRequest(), false, true, false, false));
		}
		// With several design roles, the user joins whichever role the datastore iterator returned
		// first.
		IRole firstDesignRole = list.get(0);
		firstDesignRole.addUser(pUser);
	}
	
	/**
	 * "The getter method to retrieve the source access document content"
	 * @return String
	 */
	@Override
	public String getSourceAccessDocument() {
		IApplicationAccessData data = RootModelImpl.sDataStoreFactory.getApplicationAccessData();
		
		com.ibm.form.nitro.datastore.model.IApplicationAccess access = data.getApplicationAccess(mApp.getUid());
		// A missing record and a stored empty document both come back as an empty string.
		if (access == null) return "";
		return access.getContent();
	}

	/**
	 * "Set the source access document"
	 * @param pDoc String
	 */
	@Override
	public void setSourceAccessDocument(String pDoc) {
		IApplicationAccessData data = RootModelImpl.sDataStoreFactory.getApplicationAccessData();
		
		// Null removes the stored record. An empty string is stored as a document instead.
		if (pDoc == null){
			com.ibm.form.nitro.datastore.model.IApplicationAccess access = data.getApplicationAccess(mApp.getUid());
			if (access != null){
				data.deleteApplicationAccess(access);
			}
			return;
		}
		
		com.ibm.form.nitro.datastore.model.IApplicationAccess access = data.getApplicationAccess(mApp.getUid());
		
		//Create it or update it
		if (access == null){  //create it
			// A new record is first created with empty placeholder fields. The shared update below
			// then sets the content for both new and existing records, so a new record costs two
			// writes.
			access = RootModelImpl.sDataStoreFactory.createApplicationAccess();
			
			access.setUuid(UuidUtilities.getUuid());
			access.setApplicationUid(mApp.getUid());
			access.setAuthorEmail("");
			access.setAuthorName("");
			access.setAuthorUri("");
			access.setTitle("");
			// The updated timestamp is set only when the record is created; later content changes
			// leave it as it was.
			access.setUpdated(new Timestamp(new Date().getTime()));
			access.setAppAccess("");
			access.setContent("");
			data.createApplicationAccess(access);
		}
		
		//Update it
		access.setContent(pDoc);
		data.updateApplicationAccess(access);
	}
	
	
	/**
	 * "Add the role"
	 * @param pRoleId String
	 * @param pRoleName String
	 * @param pOpen boolean state
	 * @param pDesigner boolean state
	 * @param pExposeRead boolean state
	 * @param pExposeWrite boolean state
	 * @return role IRole
	 */
	public IRole addRole(String pRoleId, String pRoleName, boolean pOpen, boolean pDesigner, boolean pExposeRead, boolean pExposeWrite) {
		//Find the details about the app
		String ownerOrgId = this.getApplication().getOrg().getOrgId();
		String appUid = this.getApplication().getUid();
		
		// The role is written at once and bound to this app's owning org. No check for an existing
		// role id is made here.
		com.ibm.form.nitro.datastore.model.IRole role = RootModelImpl.sDataStoreFactory.createRole();
		role.setOrgId(ownerOrgId);
		role.setAppId(appUid);
		role.setRoleName(pRoleName);
		role.setRoleId(pRoleId);
		role.setRoleOpen(pOpen);
		role.setDesignPerm(pDesigner);
		role.setExposeRead(pExposeRead);
		role.setExposeWrite(pExposeWrite);	
		
		RootModelImpl.sDataStoreFactory.getRoleData().createRole(role);
		
		return new RoleImpl(getContainer(), role);
	}
	
	/**
	 * The getter method to retrieve the role by id.
	 * @param pRoleId String
	 * @return role IRole object
	 */
	@Override
	public IRole getRoleById(String pRoleId){
		//Get the details of the owner of the app
		String ownerOrgId = this.getApplication().getOrg().getOrgId();
		String appUid = this.getApplication().getUid();
		com.ibm.form.nitro.datastore.model.IRole role = RootModelImpl.sDataStoreFactory.getRoleData().getRoleById(ownerOrgId,appUid,pRoleId);
		// Returns null when no role matches in this org and app.
		return (role == null)? null : new RoleImpl(getContainer(), role);
	}
	
	/**
	 * Delete the role
	 * @param pRoleId String
	 */
	public void removeRole(String pRoleId) {
		//Get the details of the owner of the app
		String ownerOrgId = this.getApplication().getOrg().getOrgId();
		String appUid = this.getApplication().getUid();
		
		// No existence check is made before the delete.
		RootModelImpl.sDataStoreFactory.getRoleData().deleteRoleById(ownerOrgId,appUid,pRoleId);
	}
	
	/**
	 * The getter method to retrieve all the roles. 
	 * @return roles List<IRole>
	 */
	@SuppressWarnings("unchecked")
	public List<IRole> getAllRoles(){
		//Get the details of the owner of the app
		String ownerOrgId = this.getApplication().getOrg().getOrgId();
		String appUid = this.getApplication().getUid();
		
		// Like getDesignRoles, each call queries the datastore and builds new wrappers.
		Iterator<com.ibm.form.nitro.datastore.model.IRole> roles = RootModelImpl.sDataStoreFactory.getRoleData().getRolesByApp(ownerOrgId,appUid);	
				
		ArrayList<IRole> rolesList = new ArrayList<IRole>();	
		while(roles.hasNext()){
			com.ibm.form.nitro.datastore.model.IRole dbRole = roles.next();
			RoleImpl role = new RoleImpl(getContainer(),dbRole);
			rolesList.add(role);
		}
		
		return rolesList;
	}
}
