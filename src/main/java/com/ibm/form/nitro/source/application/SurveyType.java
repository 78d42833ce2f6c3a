/*
 * Binds a survey element: three display flags, labels placed before and after the ratings, and a
 * fields wrapper holding its questions in document order. Each question is a SurveyQuestionType,
 * itself a UI element.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A survey element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SurveyType extends BaseUIType {
	@XmlAttribute(name = "showRankingLabels")
	protected Boolean showRankingLabels;
	@XmlAttribute(name = "background")
	protected Boolean background;
	@XmlAttribute(name = "border")
	protected Boolean border;
	@XmlElement(name = "labelBeforeRatings")
	protected String labelBeforeRatings;
	@XmlElement(name = "labelAfterRatings")
	protected String labelAfterRatings;
	@XmlElement(name = "fields")
	protected SurveyType.Fields fields;

	/**
	 * Each of the three flag getters maps an absent attribute to false. In a section, by contrast,
	 * some flags default to true.
	 */
	public boolean isShowRankingLabels() {
		return showRankingLabels == null ? false : showRankingLabels;
	}

	public boolean isBackground() {
		return background == null ? false : background;
	}

	public boolean isBorder() {
		return border == null ? false : border;
	}

	public String getLabelBeforeRatings() {
		return labelBeforeRatings;
	}

	public String getLabelAfterRatings() {
		return labelAfterRatings;
	}

	/**
	 * Null when no fields element is present. The question list is created only once the wrapper
	 * exists and is asked for it.
	 */
	public SurveyType.Fields getFields() {
		return fields;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Fields extends ExtensibleType {
		@XmlElement(name = "question")
		protected List<SurveyQuestionType> question;

		/**
		 * Created on first call, so an empty fields element yields an empty list, never null.
		 */
		public List<SurveyQuestionType> getQuestion() {
			if (question == null) {
				question = new ArrayList<SurveyQuestionType>();
			}
			return question;
		}
	}
}
