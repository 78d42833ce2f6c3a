/*
 * Parses a survey element into its ranking-label settings, background and border flags, and a list
 * of question fields, and prints them as indented text. finishParse runs the superclass parse
 * first. Only on success does it read the attributes and the before/after label texts, then hand
 * every fields/question node to the shared field parser along with the caller's name and UID maps.
 * A survey with no question node fails the parse. finishToString extends the superclass output
 * with these values and each question's own text.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Survey element holds a list of questions, with optional
 * ranking labels before and after the ratings.
 */
public class FormSurvey extends ExtendedFormField
{
    /// Logger.
    private static Log sLog = LogFactory.getLog(FormSurvey.class);

    private String mLeftLabel;
    private String mRightLabel; 
    private boolean mBackground;
    private boolean mBorder;
    private boolean mShowLabels;

    /// The questions of the FormSurvey.
    private final ArrayList<FormField> mQuestions = new ArrayList<FormField>();

    /**
     * Constructs the FormSurvey object.
     */
    public FormSurvey()
    {
        // Labels start empty rather than null, so printing before a successful parse shows empty
        // quotes; these values also remain if the superclass parse fails.
        super("survey");
        mShowLabels = false;
        mLeftLabel = "";
        mRightLabel = "";      
        mBackground = false;
        mBorder = false;
    }
    
    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        boolean 	 result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);
        NodeList questionNodes = null;
        if (result)
        {
        	String value = Utils.getAttributeValue("showRankingLabels", pFieldNode);
        	
        	// An empty showRankingLabels attribute turns labels on, overriding the false set by
        	// the constructor; a non-empty value gives true only when it is exactly "true".
        	mShowLabels = ( 0 != value.length() ) ? value.equals("true") : true;   
        	mLeftLabel = Utils.getFirstChildTextValue("labelBeforeRatings", pFieldNode);
        	// Whitespace around the element text is trimmed, so indentation around the label in
        	// the XML is dropped.
        	mLeftLabel = mLeftLabel.trim();
        	
        	mRightLabel = Utils.getFirstChildTextValue("labelAfterRatings", pFieldNode);
        	mRightLabel = mRightLabel.trim();
        	value = Utils.getAttributeValue("background", pFieldNode);
        	// background and border default to false: an empty or any non-"true" value gives
        	// false.
        	mBackground = value.equals("true");
        	value = Utils.getAttributeValue("border", pFieldNode);
        	mBorder = value.equals("true");      	
        	
        	// The questions are under the fields node.
            questionNodes = Utils.getDescendentNodes("fields/question", pFieldNode);
            
            // Only question elements directly under fields are parsed; the result of parseFields
            // then decides success.
            if ((null != questionNodes) && (0 != questionNodes.getLength()))
            {
	            // Parse the questions that are within the survey.
	            result = Utils.parseFields(mQuestions, pFieldNameMap, pFieldUidMap, pXpath, questionNodes, pFileName);
            }
            else
            {
        	    // Missing questions are an error: result becomes false whether or not fatal
        	    // logging is enabled, and the log check only skips building the message
        	    // parameters.
        	    if (sLog.isFatalEnabled())
        	    {
        	        String[] logParms = {pFileName};
        	        sLog.fatal(Messages.FormSurvey_CLFNI0139E_ParseSurveyElemError, logParms);
        	    }
        	    result = false;
            }
        }

        return result;
    }
    
    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        super.finishToString(pBuf, pPadding);
        
        pBuf.append(pPadding).append("    showRankingLabels=\"");
        pBuf.append(mShowLabels).append("\"\n");        
        // The printed names leftRankingLabel and rightRankingLabel differ from the XML element
        // names labelBeforeRatings and labelAfterRatings.
        pBuf.append(pPadding).append("    leftRankingLabel=\"");
        pBuf.append(mLeftLabel).append("\"\n");
        pBuf.append(pPadding).append("    rightRankingLabel=\"");
        pBuf.append(mRightLabel).append("\"\n");
        pBuf.append(pPadding).append("    background=\"");
        pBuf.append(mBackground).append("\"\n");
        pBuf.append(pPadding).append("    border=\"");
        pBuf.append(mBorder).append("\"\n");

        pBuf.append(pPadding).append("    question\n");
        pBuf.append(pPadding).append("    {\n");
        for (int i=0; i<mQuestions.size(); i++)
        {
            // Each question is printed with the padding length plus eight, nesting it inside the
            // question braces.
            pBuf.append(mQuestions.get(i).toString(pPadding.length()+8));
        }
        pBuf.append(pPadding).append("    }\n");
    }
    
    /**
     * Returns the left label.
     * @return the left label.
     */
    public String getLeftLabel()
    {
        return mLeftLabel;
    }
    
    /**
     * Returns the questions.
     * @return the questions.
     */
    public ArrayList<FormField> getQuestions()
    {
        // Returns the internal list itself; changes through it alter the survey's questions.
        return mQuestions;
    }
    
    /**
     * Returns the right label.
     * @return the right label.
     */
    public String getRightLabel()
    {
        return mRightLabel;

    }
    
    /**
     * Returns the background value.
     * @return the background value.
     */
    public boolean isBackground()
    {
        return mBackground;
        
    }
    
    /**
     * Returns the border value.
     * @return the border value.
     */
    public boolean isBorder()
    {
        return mBorder;
    }
    
    /**
     * Returns show labels value.
     * @return show labels value.
     */
    public boolean isShowLabels()
    {
        return mShowLabels;
    }
}
