/*
 * Groups the settings that control when a deployed application runs and whom it notifies, plus its
 * deployed, started and sync state. The same values can be written onto an application or onto an
 * Abdera Atom Entry. The two save methods are the only persistence calls this interface declares.
 */
package com.ibm.form.nitro.service.model;

import java.util.Date;
import java.util.List;

import org.apache.abdera.model.Entry;

/**
 * The deployment settings of an application: active window, notifications and compiler services.
 */
public interface IDeploySettings
{
	void saveToApplication(IApplication pApp);

	void saveToEntry(Entry pEntry);

	Date getStartDate();

	Date getStopDate();

	boolean isNotifyEnabled();

	boolean isNotifyOnStart();

	String getOnStartMailTo();

	String getOnStartMailSubject();

	String getOnStartMailContent();

	boolean isNotifyOnStop();

	String getOnStopMailTo();

	String getOnStopMailSubject();

	String getOnStopMailContent();

	boolean isResetSubmission();

	String getInactiveMessage();

	boolean isDeployed();

	void setDeployed(boolean pDeployed);

	boolean isStarted();

	void setStarted(boolean pStarted);

	void setSync(boolean pSync);

	List<String> getCompilerServiceNameList();
}
