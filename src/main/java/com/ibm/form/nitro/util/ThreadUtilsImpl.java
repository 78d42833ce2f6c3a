/*
 * Runs background work as a mock admin user and then closes it out. activate registers this
 * instance with ThreadUtils, and the two setters supply the models that initThread and termThread
 * rely on. initThread places the user and a mock-admin flag in thread-local storage. termThread
 * commits the datastore work and clears that storage.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.util.thread.IThreadUtilsImpl;
import com.ibm.form.nitro.util.thread.ThreadUtils;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

public class ThreadUtilsImpl implements IThreadUtilsImpl
{

 /** Logger */
 private static Log sLog = LogFactory.getLog(ThreadUtilsImpl.class);
 private IRootModel mRootModel;
 private IDataStoreFactory mDataStoreFactory;

 // Run the current thread as a mock admin user
 public void initThread()
 {
  // setRootModel must have been called first, otherwise mRootModel is null here.
  IUser mockAdminUser = mRootModel.getUserModel().getUserByLoginId("1", "Mock Admin User", true);
  // Both values are tied to ON_REQUEST_COMPLETE so that the clear in termThread removes them.
  ThreadLocalStorage.setThreadLocal("NitroCurrentUser", mockAdminUser, null, new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});
  ThreadLocalStorage.setThreadLocal("NitroMockAdminMode", true, null, new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});
 }

	public void activate() {
		ThreadUtils.setImpl(this);
		
	}

	public void setRootModel(IRootModel pRootModel) {
		mRootModel = pRootModel;
		
	}

	public void setDataStoreFactory(IDataStoreFactory pDataStoreFactory) {
		mDataStoreFactory = pDataStoreFactory;
		
	}

	public void termThread() {
		try
		  {
		   // Commit errors are logged and followed by a rollback, and rollback errors are only
		   // logged, so neither escapes termThread.
		   mDataStoreFactory.commit();
		  }
		  catch (Exception expcmt)
		  {
		   sLog.error(Messages.ThreadUtils_NON_CLF_COMMIT_FAILED, null, expcmt);
		   try
		   {
		    // The commit failed, so attempt a rollback here.
		    mDataStoreFactory.rollback();
		   }
		   catch (Exception exprlbk)
		   {
		    sLog.error(Messages.ThreadUtils_NON_CLF_ROLLBACK_FAILED, null, exprlbk);
		   }
		  }
		  finally
		  {
		   // Runs even when commit and rollback fail, so the mock admin user never outlives the
		   // thread's work.
		   ThreadLocalStorage.clear(ThreadLocalStorage.ON_REQUEST_COMPLETE);
		  }
		
	}

	/**
	 * 
	 * @return null
	 */
	public Object getSession() 
	{ 
		return null;
	
	}

}
