package com.ibm.freedom.service.application.parser.form;

/**
 * Represents the question element within the survey element.
 */
public class FormSurveyQuestion extends OverviewAbleFormField
{
    /**
     * Constructs the survey question object.
     */
    public FormSurveyQuestion()
    {
        // A survey question is a plain field of type "question" and adds no properties of its own.
        super("question");
    }
}
