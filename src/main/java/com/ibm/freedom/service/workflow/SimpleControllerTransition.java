/*
 * Holds the state a workflow moves to and the names of the actions to run on the way.
 */
package com.ibm.freedom.service.workflow;

public class SimpleControllerTransition {

	private String mNewState;
	private String[] mActions;

	/**
	 * Leaves mActions null, so getActions returns null unless setActions is called later.
	 */
	public SimpleControllerTransition(String pNewState) {
		mNewState = pNewState;
	}

	public SimpleControllerTransition(String pNewState, String... pActions) {
		this(pNewState);
		mActions = pActions;
	}

	public String getNewState() {
		return mNewState;
	}

	public String[] getActions() {
		return mActions;
	}

	protected void setActions(String[] pActions) {
		mActions = pActions;
	}

	@Override
	public String toString() {
		// String concatenation prints the array reference, not the action names.
		return "SimpleControllerTransition: newState=" + mNewState + ", actions=" + mActions;
	}
}
