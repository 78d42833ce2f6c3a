package com.ibm.freedom.service.application.parser.form;

import java.util.ArrayList;

/**
 * Base class for Fields and inner Fields. 
 * Currently only supports states.
 */
public	class FormWorkflowElement{

	/**
	 * Optional field states.
	 */
	protected final ArrayList< FormFieldState > mStates = new ArrayList< FormFieldState >();
	
	/**
	 * Returns all states of this field.
	 * @return all states.
	 */
	public ArrayList< FormFieldState > getStates(){
		// This returns the live list. Parsers add states to it directly.
		return mStates;
	}
	
	/**
	 * Sets the FormFieldState inherited from the FormField
	 * @param pState the inherited FormFieldState
	 */
	public void setInheritedState(FormFieldState pState){
		//searches a already defined FormFieldState with the same
		//uid as the inherited FormFieldState
		for(int cnt=0; cnt<mStates.size(); ++cnt){
			// Only the first state with a matching UID is replaced, and it keeps its position.
			// pState and its UID must not be null.
			FormFieldState state = mStates.get(cnt);
			
			if(pState.getUID().equals(state.getUID())){
				//we found a FormFieldState with the same uid. 
				//Because the inherited FormFieldState from the form overrules these
				//we will replace them with the inherited one.
				mStates.set(cnt, pState);
				// Returning here prevents the inherited state from also being appended below.
				return;
			}
		}
		
		//no same FormFieldState was found, so add the inherited one
		mStates.add(pState);
	}
}
