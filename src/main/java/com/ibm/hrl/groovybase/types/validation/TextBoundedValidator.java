package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.text.TextUtilities;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.SimpleDBTypeBase;
import com.ibm.hrl.groovybase.types.TextFieldHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bounded Text field validator.
 */
public class TextBoundedValidator extends TextValidator{

    private static Log sLog = LogFactory.getLog(TextBoundedValidator.class);

    /**
     * Shared singleton; the private constructor keeps this the only instance.
     */
    private static final TextBoundedValidator sInstance   = new TextBoundedValidator();    

    private TextBoundedValidator(){}

    /**
     * @return Validator instance
     */
    public static TextBoundedValidator getInstance(){
        return sInstance;
    }

    /**
     * This function returns true if input is not empty and invalid.
     * If FormatPatterns instance variable contains patterns and input doesn't match one of the patterns, apply
     * one of the patterns to input and if that works then put it back in the property as new value and treat it as a success.
     * If input matches a format pattern, then it is valid input and treat as success and don't change input.
     * If input does not match any patterns case, then treat input as invalid and fail.
     */
    @Override
    protected boolean isInputNonEmptyAndInvalid(IDBTypeHandler pType, Object pField, Map<String, Object> pBusinessObject) {
        if (isEmpty(pType, pField)) {
            // empty input is never reported as invalid here
            return false;
        }
        // isValid checks maxLength first, so a value that is too long fails here even before any
        // format pattern is considered.
        boolean isValid = isValid(pType, pField);
        if (isValid) {
            // if valid and pass in true format already, then return false everything is good, no need to patternize it
            return false;
        }		
        // pType must be a TextFieldHandler at this point.
        TextFieldHandler textFieldHandler = (TextFieldHandler)pType;
        String[] formatPatterns = textFieldHandler.getFormatPatterns();
        if (formatPatterns == null || formatPatterns.length == 0) {
            // With no patterns there is nothing to reformat, so the failed isValid result stands.
            return !isValid; // if it's not valid, return true
        }
        else {
            // The pFieldValue is a string at this point. If in error it means it's invalid
            // so try to convert to the designated format pattern. If it still fails
            // then reject.
            // Because there can be more than one pattern, check if it can match any pattern.
            // If it can, then use that modified value.
            String input = (String)pField;
            boolean foundMatchingModifiedVal = false;		
            // Patterns are tried in array order and the first reformatted value that validates
            // wins, so reordering the patterns can change the stored value.
            for (int i=0; i<formatPatterns.length; i++) {
                // remove all applied format
                String modifiedInput = TextUtilities.removeInputFormatting(input);
                // always call isValid after modifying, even if this results in the original value again because
                // the initial input could be valid, but in the wrong format (on patterns list other than the one in use).
                modifiedInput = TextUtilities.modifyInputToMatchPattern(modifiedInput, formatPatterns[i]);
                // only check the modified value if it is not null and not empty
                // (an empty value would make the matcher return true so it is disallowed)
                if (modifiedInput != null && !modifiedInput.isEmpty()) {
                    // An empty or null modified value leaves the flag false, because the loop
                    // stops as soon as it turns true.
                    foundMatchingModifiedVal = isValid(pType, modifiedInput);	
                }		
                if (foundMatchingModifiedVal) {		
                    // Side effect: the reformatted value replaces the field in the business object
                    // under the attribute name, so callers see the new value after a successful
                    // check.
                    pBusinessObject.put(pType.getAttributeName(), modifiedInput);
                    break;
                }
            }			
            // True means no pattern could produce a valid value.
            return !foundMatchingModifiedVal; // if not valid, return true
        }
    }

    /**
     * standardize the regex pattern into one that is accepted by javascript and java.util.Pattern
     *
     * @param pPattern
     * @return standard regex pattern
     */
    private String standardizePattern(String pPattern) {
        // The pattern is wrapped in parentheses first, so the result never starts with "^" or ends
        // with "$" and both ".*" anchors are always added. For example, "[0-9]{3}" becomes
        // "^.*([0-9]{3}).*$", which matches any value that contains three digits anywhere.
        String convertedPattern = "(" + pPattern + ")";
        if (!convertedPattern.startsWith("^")) {
            convertedPattern = "^.*" + convertedPattern;			
        }
        if (!convertedPattern.endsWith("$")) {
            convertedPattern = convertedPattern + ".*$";
        }
        return convertedPattern;
    }

    /**
     * If isFormatRegex is true, the first format pattern is used as a regular expression.
     * Otherwise the format patterns in TextFieldHandler are in the "#" format and are
     * translated into regular expressions.
     * Take the fieldValue (which is the truth) and not the default value
     * test it with the converted regular expression.
     */
    @Override
    protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
        // pType must be a SimpleDBTypeBase and pFieldValue non-null. The length limit applies to
        // every type, before any pattern check.
        if ( pFieldValue.toString().length() > ((SimpleDBTypeBase)pType).maxLength() ) {
            return false;
        }
        if (pType instanceof TextFieldHandler) {		
            TextFieldHandler textFieldHandler = (TextFieldHandler)pType;
            String[] formatPatterns = textFieldHandler.getFormatPatterns();
            if (formatPatterns != null && formatPatterns.length != 0) {
                if (pFieldValue instanceof String) {
                    String fieldValue = (String)pFieldValue;
                    // In regex mode only the first pattern is used; any further entries are
                    // ignored.
                    if (textFieldHandler.getIsFormatRegex()) {
                        //CHECKSTYLE:OFF
                        Matcher m = Pattern.compile(standardizePattern(formatPatterns[0])).matcher(fieldValue);
                        //CHECKSTYLE:ON
                        return m.matches();	
                    }
                    else {
                        // In "#" mode a match against any one of the converted patterns is enough.
                        for (int i=0; i<formatPatterns.length; i++) {
                            String regex = TextUtilities.patternToRegex(formatPatterns[i]);
                            Matcher m = Pattern.compile(regex).matcher(fieldValue);	
                            if (m.matches()) {
                                return true;
                            }
                        }
                        return false;	
                    }
                }
                else {
                    // When patterns exist, a non-String value always fails.
                    return false;
                }
            }
            else {
                return true; // no formatPatterns means all are OK
            }
        }
        else {
            return true;
        }
    }

    @Override
    protected void printValidValidationError(IDBTypeHandler pType,
                                             BOTypeHelper pBoHelper, Object pFieldValue)
        throws ValidationException {
        // Logging is optional, but the exception below is thrown either way.
        if (sLog.isLoggable(Level.SEVERE)) {
            String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0245E_Error_Is_Not_Valid,
                                                new Object[]{pBoHelper.getLabel(), pBoHelper.isMandatory(),
                                                             ((SimpleDBTypeBase)pType).maxLength()}
            );
            sLog.severe(msg);
        }

        // Exception data is always the label followed by the name.
        List<String> exceptionData = new ArrayList<String>();
        exceptionData.add(pBoHelper.getLabel());
        exceptionData.add(pBoHelper.getName());        
        throw new ValidationException(exceptionData);
    }


}
