package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A question of a survey.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SurveyQuestionType extends BaseUIType {

}
