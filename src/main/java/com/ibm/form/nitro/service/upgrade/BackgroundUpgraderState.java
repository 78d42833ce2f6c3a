package com.ibm.form.nitro.service.upgrade;

import com.ibm.form.nitro.service.model.IApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Class for maintaining state needed by {@link BackgroundUpgrader} instances
 */
public class BackgroundUpgraderState {

	/**
	 * List of applications to be upgraded, ordered by update time so that the most recently updated
	 * applications get upgraded first
	 */
	private List<IApplication> mOrderedApps;

	/**
	 * Index of the next application to be upgraded, if one has not been explicitly scheduled for upgrade
	 */
	private int mNext;

	/**
	 * Queue of applications to be upgraded next.
	 * <p>
	 * When an application is explicitly scheduled for upgrade, it will be placed here, and then will be the next
	 * application to be upgraded, ahead of any application that has not yet been scheduled for upgrade
	 */
	private Queue<IApplication> mHighPriorityApps;

	/**
	 * Map of applications by UID for dereferencing applications that have been explicitly scheduled for upgrade
	 */
	private Map<String,IApplication> mAppsById;

	public BackgroundUpgraderState(List<IApplication> pAppsToBeUpgraded) {
		mOrderedApps = new ArrayList<IApplication>(pAppsToBeUpgraded);
		Collections.sort(mOrderedApps, new Comparator<IApplication>() {

			public int compare(IApplication pObject1, IApplication pObject2) {
				// Newest first. With updated times 1000 and 2000 ms, compare(1000, 2000) gives
				// 2000 - 1000 = 1000, so it returns 1. The long difference is reduced to its sign
				// instead of cast to int, so large gaps cannot overflow.
				long diff = pObject2.getUpdated().getTime() - pObject1.getUpdated().getTime();
				return diff < 0 ? -1 : ((diff > 0) ? 1 : 0);
			}

		});
		mNext = 0;
		mAppsById = new HashMap<String, IApplication>();
		for( IApplication app : mOrderedApps ) {
			// If two apps share a UID, the later one in sorted order wins in the map.
			mAppsById.put(app.getUid(), app);
		}
		mHighPriorityApps = new LinkedList<IApplication>();
	}

	/**
	 * Get the next application to be upgraded
	 * @return the next application to be upgraded, or {@code null} if all applications have been upgraded
	 */
	public synchronized IApplication getNext() {
		IApplication result = null;
		// check for any explicitly-scheduled application
		result = mHighPriorityApps.poll();
		
		// Scheduled apps go first. A scheduled app stays in the ordered list, so it can be
		// returned again later.
		if( result == null && mNext < mOrderedApps.size() ) {
			result = mOrderedApps.get(mNext);
			++mNext;
		}
		return result;
	}

	/**
	 * Schedule application with given id to be the next one upgraded
	 * @param pAppId applicaton id
	 */
	public synchronized void scheduleNext(String pAppId) {
		IApplication app = mAppsById.get(pAppId);
		// Unknown ids are ignored. Scheduling the same id twice queues it twice.
		if( app != null ) {
			mHighPriorityApps.offer(app);
		}
	}
	
	/**
	 * Get the number of applications to be upgraded
	 * @return the number of applications to be upgraded
	 */
	public synchronized int getCount() {
		return mOrderedApps.size();
	}

	/**
	 * Get the number of applications already taken from the ordered list
	 * @return the number of applications already taken from the ordered list
	 */
	public synchronized int getOffset() {
		// Counts only ordered-list picks, from 0 up to getCount(); queued picks are not included.
		return mNext;
	}
}
