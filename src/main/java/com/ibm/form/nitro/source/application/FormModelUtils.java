/*
 * Static helpers that read a FormType: one builds a lookup of workflow stages, the other searches
 * the form's UI elements for the survey that holds a question. Both tolerate a form without states
 * or survey fields, but the form itself must not be null.
 */
package com.ibm.form.nitro.source.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Look-ups in a form.
 */
public class FormModelUtils {

	/**
	 * Maps the uids of the workflow stages of a form to their ids; a stage without uid is
	 * mapped under its id.
	 */
	public static Map<String, String> getStatesUidToIdMap(FormType pForm) {
		Map<String, String> result = new HashMap<String, String>();
		if (pForm.getStates() != null) {
			for (FormStateType state : pForm.getStates().getState()) {
				// A later stage with the same key overwrites an earlier entry. For example, a
				// stage with no uid and id s1 is stored as s1 -> s1.
				result.put(state.getUid() == null ? state.getId() : state.getUid(), state.getId());
			}
		}
		return result;
	}

	/**
	 * Returns the survey of the form that holds the question, or null.
	 */
	public static SurveyType getSurveyFromQuestion(FormType pForm, SurveyQuestionType pQuestion) {
		for (BaseUIType element : ApplicationModelUtils.getFormUIElements(pForm).values()) {
			// The match uses List.contains, so it relies on the question's equals. Surveys without
			// fields are skipped, and the first hit in the map's iteration order wins.
			if (element instanceof SurveyType && ((SurveyType) element).getFields() != null
					&& ((SurveyType) element).getFields().getQuestion().contains(pQuestion)) {
				return (SurveyType) element;
			}
		}
		return null;
	}
}
