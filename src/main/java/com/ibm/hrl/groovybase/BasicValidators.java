package com.ibm.hrl.groovybase;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * this class contains a set of basic {@link IBasicValidator}s
 */
public class BasicValidators
{
    /**
     * Dates and times are parsed non-leniently, so an out-of-range value such as month 13 or hour
     * 25 is rejected instead of rolled over.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm";
    /**
     * Joins the choices of a multi-select value, e.g. "a__#__b" holds the choices "a" and "b".
     */
    private static final String SEPARATOR = "__#__";

    private static final Log sLog = LogFactory.getLog(BasicValidators.class);

    //Complex Fields Validators

    /**
     * This Validator should be used only with complex fields.
     * It checks that all the items in the complex field is valid
     * according to the input element validator.
     *
     * @param pBasicValidator the validator for one element of the complex field
     * @return an {@link IBasicValidator} which validates the complex field input value
     */
    public static IBasicValidator getComplexFieldAllValidator(final IBasicValidator pBasicValidator)
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // A null value and an empty map both pass, since no item fails. The value must be
                // a Map; only its values are checked, never its keys.
                if (null != pFieldValue)
                {
                    Map<String, Object> map = (Map<String, Object>) pFieldValue;
                    for (Object value : map.values())
                    {
                        if (!pBasicValidator.validate(value))
                        {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * This Validator should be used only with complex fields.
     * It checks that at least one item in the complex field is valid
     * according to the input element validator.
     *
     * @param pBasicValidator the validator for one element of the complex field
     * @return an {@link IBasicValidator} which validates the complex field input value
     */
    public static IBasicValidator getComplexFieldOneValidator(final IBasicValidator pBasicValidator)
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // A null value and an empty map both fail, since no item passes.
                if (null != pFieldValue)
                {
                    Map<String, Object> map = (Map<String, Object>) pFieldValue;
                    for (Object value : map.values())
                    {
                        if (pBasicValidator.validate(value))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    // String Validators

    /**
     * Validates that the field value don't contains special chars
     * The allowed chars are:
     * 1. Letters (a-Z)
     * 2. Digits (0-9)
     * 3. Underscore (_)
     *
     * @return returns an {@link IBasicValidator} which validates that field value is alphanumeric
     */
    public static IBasicValidator getAlphaNumericValidator()
    {
        return new IBasicValidator() {
                       @Override
                       public boolean validate(Object pFieldValue)
                       {
                if (null != pFieldValue)
                {
                    String fieldValue = (String) pFieldValue;
                    for (int i = 0; i < fieldValue.length(); i++)
                    {
                        char currChar = fieldValue.charAt(i);

                        // Character.isLetterOrDigit accepts any Unicode letter or digit, so "é"
                        // passes as well as a-z, A-Z and 0-9. Null and the empty string pass.
                        if  (!Character.isLetterOrDigit(currChar) &&
                             !(currChar == '_'))
                        {
                            return false;
                        }
                    }
                }

                               return true;
                       }
               };
    }

    /**
     * Validates that the field value is not empty
     *
     * @return returns an {@link IBasicValidator} which validate that field value is not empty
     */
    public static IBasicValidator getNotEmptyValidator()
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // Nothing is trimmed, so " " passes.
                return ((pFieldValue != null) && (pFieldValue.toString().length() > 0));
            }
        };
    }

    // Number Validators

    /**
     * Validate that the value is boolean.
     * The valid values are when one of the strings 'true' or 'false' (or it's transformations to upper case) appears iff the string appears as the its value.
     *
     * @return returns an {@link IBasicValidator} which validates that field value is boolean
     */
    public static IBasicValidator getBooleanValidator()
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                if (pFieldValue == null)
                {
                    return false;
                }
                // The value must be a String; another type throws ClassCastException. The match
                // ignores case: "TRUE" and "False" pass, "yes" and "1" fail.
                String lowerCaseValue = ((String) pFieldValue).toLowerCase();
                return "true".equals(lowerCaseValue) || "false".equals(lowerCaseValue);
            }
        };
    }

    /**
     * Validate that length of the number does not exceeds the given parameter.
     * For example: 123 fits length of 3, 1234 doesn't.
     *
     * @param pMaxLength is the maximum length that is allowed
     * @return returns an {@link IBasicValidator} which validates that field value length does not exceeds the given parameter.
     */
    public static IBasicValidator getLengthValidator(final int pMaxLength)
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // Counts characters of the string form, so signs and decimal points count: -12.5
                // has length 5. The value must not be null.
                return pFieldValue.toString().length() <= pMaxLength;
            }
        };
    }

    /**
     * Validates that the field value is a non-decimal number.
     *
     * @return an {@link IBasicValidator} which validates that field value is a non-decimal number
     */
    public static IBasicValidator getIntegerValidator()
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                try
                {
                    // Accepts an optional sign within int range: "+5" and "2147483647" pass, while
                    // "2147483648", " 5", "5.0" and "" fail. Any exception, including from a null
                    // or non-String value, gives false.
                    Integer.parseInt((String) pFieldValue);
                    return true;
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        };
    }

    /**
     * Validates that the field value is greater than or equal to min value
     * @return an {@link IBasicValidator} which validates that field value is greater than or equal to min value
     */
    public static IBasicValidator getGreaterThanValidator(final double pMin)
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                    // The value must be a Double. The bound is inclusive: with pMin 0, 0.0 passes.
                    // NaN fails, since every comparison with NaN is false.
                    if ((Double) pFieldValue >= pMin)
                    {
                        return true;
                    }
                return false;
            }
        };
    }

    /**
     * Validates that the field value is lower than or equal to max value
     * @return an {@link IBasicValidator} which validates that field value is lower than or equal to max value
     */
    public static IBasicValidator getLowerThanValidator(final double pMax)
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                    if ((Double) pFieldValue <= pMax)
                    {
                        return true;
                    }
                return false;
            }
        };
    }
    /**
     * Validates that the field value is a decimal number.
     *
     * @return an {@link IBasicValidator} which validates that field value is a number
     */
    public static IBasicValidator getDecimalValidator()
    {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                try
                {
                    // parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and " 2.5 "
                    // with surrounding whitespace. A null or non-String value gives false.
                    Double.parseDouble((String) pFieldValue);
                    return true;
                }
                catch (Exception e)
                {
                }
                return false;
            }
        };
    }

    // DateTime Validators

    /**
     * Validate that the value is a date in the format yyyy-MM-dd
     *
     * @return an {@link IBasicValidator} which validates that field value is a date
     */
    public static IBasicValidator getDateValidator()
    {
        return getTimeDateValidator(DATE_FORMAT);
    }

    /**
     * Validate that the value is a time in the format HH:mm
     *
     * @return an {@link IBasicValidator} which validates that field value is a time
     */
    public static IBasicValidator getTimeValidator()
    {
        return getTimeDateValidator(TIME_FORMAT);
    }

    /**
     * Validate that the value is time date in the format of yyyy-MM-ddTHH:mm:ssZ
     *
     * @return an {@link IBasicValidator} which validates that field value is a time date
     */
    public static IBasicValidator getTimestampValidator() {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                try
                {
                    // Splits on both "T" and "Z", and trailing empty strings are dropped, so
                    // "dateTtimeZ" gives exactly two parts. A value without the trailing Z also
                    // gives two parts. A missing T gives one part and fails.
                    String[] parts = ((String) pFieldValue).split("T|Z");
                    if (parts.length != 2)
                    {
                        return false;
                    }

                    // New formatters on every call, because SimpleDateFormat holds mutable parse
                    // state and is not safe to share between threads.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                    dateFormat.setLenient(false);
                    // Seconds are required here, unlike TIME_FORMAT: "10:15:30" passes, "10:15"
                    // fails.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    timeFormat.setLenient(false);

                    dateFormat.parse(parts[0]);
                    timeFormat.parse(parts[1]);

                    return true;
                } catch (Exception e)
                {
                    return false;
                }
            }
        };
    }

    /**
     * Shared by the date and time validators. Any parse failure, including a null or non-String
     * value, gives false.
     */
    private static IBasicValidator getTimeDateValidator(final String pFormat) {
        return new IBasicValidator() {
            @Override
            public boolean validate(Object pFieldValue)
            {
                try
                {
                    SimpleDateFormat fmt = new SimpleDateFormat(pFormat);
                    fmt.setLenient(false);

                    String value = (String)pFieldValue;
                    ParsePosition pos = new ParsePosition(0);
                    if (fmt.parse(value, pos) == null || pos.getIndex() != value.length())
                    {
                        return false;
                    }

                    return true;
                } catch (Exception e)
                {
                    return false;
                }
            }
        };
    }

    /**
     * Validate that the time value is greater than or equal to the "pLowerBoundDateTime" value
     *
     * @param pLowerBoundDateTime is inclusive lower bound
     * @return an {@link IBasicValidator} which validates that field value (time) >= pLowerBoundDateTime
     */
    public static IBasicValidator getGreaterThanTimeValidator(final String pLowerBoundDateTime)
    {
        // With bound "09:00", "09:00" and "17:30" pass and "08:59" fails.
        return getTimeDateComperator(TIME_FORMAT, pLowerBoundDateTime, true);
    }

    /**
     *  Validate that the time value is lower than or equal to the "pUpperBoundDateTime" value
     *
     * @param pUpperBoundDateTime is inclusive upper bound
     * @return an {@link IBasicValidator} which validates that field value (time) <= pUpperBoundDateTime
     */
    public static IBasicValidator getLowerThanTimeValidator(final String pUpperBoundDateTime)
    {
        return getTimeDateComperator(TIME_FORMAT, pUpperBoundDateTime, false);
    }

    /**
     *  Validate that the date value is greater than or equal to the "pLowerBoundDateDate" value
     *
     * @param pLowerBoundDateDate is inclusive lower bound
     * @return an {@link IBasicValidator} which validates that field value (date) >= pLowerBoundDateDate
     */
    public static IBasicValidator getGreaterThanDateValidator(final String pLowerBoundDateDate)
    {
        return getTimeDateComperator(DATE_FORMAT, pLowerBoundDateDate, true);
    }

    /**
     *  Validate that the date value is lower than or equal to the "pUpperBoundDateTime" value
     *
     * @param pUpperBoundDateTime is inclusive upper bound
     * @return an {@link IBasicValidator} which validates that field value (date) <= pUpperBoundDateTime
     */
    public static IBasicValidator getLowerThanDateValidator(final String pUpperBoundDateTime)
    {
        return getTimeDateComperator(DATE_FORMAT, pUpperBoundDateTime, false);
    }

    /**
     * pGreaterThan true checks value >= bound, false checks value <= bound.
     */
    private static IBasicValidator getTimeDateComperator(final String pFormat, final String pBoundDateTime, final boolean pGreaterThan)
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                int compVal = 0;
                try
                {
                    SimpleDateFormat fmt = new SimpleDateFormat(pFormat);
                    fmt.setLenient(false);
                    
                    // The bound is parsed again on every call. An unparsable bound makes every
                    // value fail, as does a value not in pFormat. The message is logged only at
                    // FINE.
                    Date minDT = fmt.parse(pBoundDateTime);
                    Date valueDT = fmt.parse((String)pFieldValue);
                    
                    // Negative when the value is earlier than the bound. Equal values give 0 and
                    // pass either check.
                    compVal = valueDT.compareTo(minDT);
                    
                    if (pGreaterThan)
                    {
                        return compVal >= 0;
                    }
                }
                catch (Exception e)
                {
                    if (sLog.isLoggable(Level.FINE))
                    {
                        sLog.fine(e.getMessage());
                    }
                    
                    return false;
                }
                
                // Reached only for the upper-bound check.
                return compVal <= 0;
            }
        };
    }
    
    // Choice Type Validators

    /**
     * Validates that the field value is one of the options (Select Many)
     *
     * @param pValues is the list of possible options
     * @return an {@link IBasicValidator} which validate that field value is one of the options (Select Many)
     */
    public static IBasicValidator getSelectManyValidator(final List<String> pValues) {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                if (null != pFieldValue)
                {
                    // Each choice is checked on its own, and one unknown choice rejects the whole
                    // value. Null passes.
                    String[] selectedArray = pFieldValue.toString().split(SEPARATOR);
                    // Built again on every call, so the options are read from pValues as they are
                    // at validation time.
                    IBasicValidator selectOneValidator = BasicValidators.getSelectOneValidator(pValues);
                    for (String selected : selectedArray)
                    {
                        if (!selectOneValidator.validate(selected))
                        {
                            return false;
                        }
                    }
                }

                return true;
            }
        };
    }

    /**
     * Validates that the field value is one of the options (Select One)
     *
     * @param pValues is the list of possible options
     * @return an {@link IBasicValidator} which validate that field value is one of the options (Select One)
     */
    public static IBasicValidator getSelectOneValidator(final List<String> pValues)
    {
        // Options are trimmed and copied once, so later changes to pValues are not seen, and " a "
        // matches "a".
        final List<String> values = new ArrayList<String>(pValues.size());
        for (String item : pValues)
        {
            values.add(item.trim());
        }
        
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // The value must be a non-null String.
                String value = ((String) pFieldValue).trim();
                return values.contains(value);
            }
        };
    }

    /**
     * Validates that the field value is a valid phone number.
     * This validator only checks the correctness of the phone number without checking for its specific components validity against a predefined list.
     *
     * @return an {@link IBasicValidator} which validate that field value is phone number
     */
    public static IBasicValidator getPhoneNumberValidator()
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // Whitespace is removed before matching. "+1 (2) 345" is checked as "+1(2)345":
                // country code "+1", prefix "(2)", number "345".
                String cleanValue = removeSeparators((String) pFieldValue);
                return cleanValue.matches(getPhoneNumberRE());
            }
        };
    }

    private static String getPhoneNumberRE()
    {
        String countryCodeRE = "(\\+[1-9][0-9]{0,2}|(\\(\\+[1-9][0-9]{0,2}\\)))"; // ['+1' - '+999'] | ['(', '+1' - '+999', ')']
        String countryPrefixRE = "(\\([0-9]*\\)|-[0-9]*-)"; // ['(', {0-9}, ')'] | ['-', {0-9}, '-']
        // Allows a single leading zero before the number, e.g. "0345".
        String firstNumberRE = "[0]?";
        String numberRE = "[1-9a-zA-Z][a-zA-Z0-9\\-]*"; // First char is [1-9a-zA-Z] and afterwards [a-zA-Z0-9\-]
        String numberInParenthesisRE = "(\\(" + numberRE + "\\))";
        // country code and prefix are optional, but only together
        String phoneNumberRE = "^(" + countryCodeRE + countryPrefixRE + ")?" + firstNumberRE + "(" +
                                numberInParenthesisRE + "|(" + numberRE + "))";
        phoneNumberRE = "(" + phoneNumberRE + "$)"; // full string
        return phoneNumberRE;
    }

    private static String removeSeparators(String pValue)
    {
        // remove whitespace characters
        String cleanVal = pValue.replaceAll("\\s", "");

        // handle repeated separators
        cleanVal = cleanVal.replaceAll("\\.[\\.|\\-|,]|-[\\.|\\-|,]|,[\\.|\\-|,]", "?");
        cleanVal = cleanVal.replace("^[\\.|-|,]", "?"); // start
        cleanVal = cleanVal.replace("^\\+[\\.|-|,]", "?"); // start with +!
        cleanVal = cleanVal.replace("[\\.|\\-|,]$", "?"); // end
        
        // normalize all the separator to be "-"
        cleanVal = cleanVal.replaceAll("[\\.|\\-|,]", "-");
        return cleanVal;
    }

    // Other Validators

    public static IBasicValidator getCurrencyValidator()
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                // A Double passes without parsing. Any other non-null value passes if its string
                // form parses as a double, e.g. Integer 5 becomes "5".
                if (pFieldValue instanceof Double)
                {
                    return true;
                }

                if (pFieldValue instanceof String)
                {
                    try
                    {
                        Double.parseDouble((String)pFieldValue);
                    }
                    catch (NumberFormatException ex)
                    {
                        return false;
                    }
                }
                else
                {
                    try
                    {
                        Double.parseDouble(pFieldValue.toString());
                    }
                    catch (NumberFormatException ex)
                    {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    public static IBasicValidator getURLValidator()
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                return ((String) pFieldValue).matches(getUrlRE());
            }
        };
    }

    public static IBasicValidator getEmailValidator()
    {
        return new IBasicValidator()
        {
            @Override
            public boolean validate(Object pFieldValue)
            {
                return ((String)pFieldValue).matches(getEmailAddressRE());
            }
        };
    }

    private static String getEmailAddressRE() {
        // Runs of letters and digits joined by single separators from -._+&'. "a.b+c" passes,
        // while "a..b", ".a" and "a." fail.
        String usernameRE = "([\\da-zA-Z]+[-._+&\'])*[\\da-zA-Z]+"; // name[holder] + do not begin nor end with seperator
        return usernameRE + "@" + getHostRE();
    }

    private static String getIPRE() {
        // 0 - 255
        String secondPart = "(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])"; // [0-9], [1-9][0-9], 1[0-9][0-9], 2[0-4][0-9], 25[0-5]
        return secondPart + "\\." + secondPart + "\\." + secondPart + "\\." + secondPart;
    }

    private static String getHostRE()
     {
		
        // Each label has 1 to 63 characters, starts and ends with a letter or digit, and holds
        // hyphens only inside. A TLD from getTldRE must end the name and matches in any case.
        String domainNameRE  = "([0-9a-zA-Z]([-0-9a-zA-Z]{0,61}[0-9a-zA-Z])?\\.)+" + getTldRE();
        // "localhost" passes in any case and needs no TLD.
        String hostNameRE = domainNameRE + "|(?i)localhost";
        return "(" + hostNameRE + ")";
     }

    
    private static String getTldRE()
    {
        String infraRE = "(?i)arpa";
        String genericRE = "(?i)aero|(?i)biz|(?i)com|(?i)coop|(?i)edu|(?i)gov|(?i)info|(?i)int|(?i)mil|(?i)museum|(?i)name|(?i)net|(?i)org|(?i)pro|(?i)travel|(?i)xxx|(?i)jobs|(?i)mobi|(?i)post";
        String ccRE = "(?i)ac|(?i)ad|(?i)ae|(?i)af|(?i)ag|(?i)ai|(?i)al|(?i)am|(?i)an|(?i)ao|(?i)aq|(?i)ar|(?i)as|(?i)at|(?i)au|(?i)aw|(?i)az|(?i)ba|(?i)bb|(?i)bd|(?i)be|(?i)bf|(?i)bg|(?i)bh|(?i)bi|(?i)bj|(?i)bm|(?i)bn|(?i)bo|(?i)br|(?i)bs|(?i)bt|(?i)bv|(?i)bw|(?i)by|(?i)bz|(?i)ca|(?i)cc|(?i)cd|(?i)cf|(?i)cg|(?i)ch|(?i)ci|(?i)ck|(?i)cl|(?i)cm|(?i)cn|(?i)co|(?i)cr|(?i)cu|(?i)cv|(?i)cx|(?i)cy|(?i)cz|(?i)de|(?i)dj|(?i)dk|(?i)dm|(?i)do|(?i)dz|(?i)(?i)ec|(?i)ee|(?i)eg|(?i)er|(?i)eu|(?i)es|(?i)et|(?i)fi|(?i)fj|(?i)fk|(?i)fm|(?i)fo|(?i)fr|(?i)ga|(?i)gd|(?i)ge|(?i)gf|(?i)gg|(?i)gh|(?i)gi|(?i)gl|(?i)gm|(?i)gn|(?i)gp|(?i)gq|(?i)gr|(?i)gs|(?i)gt|(?i)gu|(?i)gw|(?i)gy|(?i)hk|(?i)hm|(?i)hn|(?i)hr|(?i)ht|(?i)hu|(?i)id|(?i)ie|(?i)il|(?i)im|(?i)in|(?i)io|(?i)ir|(?i)is|(?i)it|(?i)je|(?i)jm|(?i)jo|(?i)jp|(?i)ke|(?i)kg|(?i)kh|(?i)ki|(?i)km|(?i)kn|(?i)kr|(?i)kw|(?i)ky|(?i)kz|(?i)(?i)la|(?i)lb|(?i)lc|(?i)li|(?i)lk|(?i)lr|(?i)ls|(?i)lt|(?i)lu|(?i)lv|(?i)ly|(?i)ma|(?i)mc|(?i)md|(?i)mg|(?i)mh|(?i)mk|(?i)ml|(?i)mm|(?i)mn|(?i)mo|(?i)mp|(?i)mq|(?i)mr|(?i)ms|(?i)mt|(?i)mu|(?i)mv|(?i)mw|(?i)mx|(?i)my|(?i)mz|(?i)na|(?i)nc|(?i)ne|(?i)nf|(?i)ng|(?i)ni|(?i)nl|(?i)no|(?i)np|(?i)nr|(?i)nu|(?i)nz|(?i)om|(?i)pa|(?i)pe|(?i)pf|(?i)pg|(?i)ph|(?i)pk|(?i)pl|(?i)pm|(?i)pn|(?i)pr|(?i)ps|(?i)pt|(?i)pw|(?i)py|(?i)qa|(?i)(?i)re|(?i)ro|(?i)ru|(?i)rw|(?i)sa|(?i)sb|(?i)sc|(?i)sd|(?i)se|(?i)sg|(?i)sh|(?i)si|(?i)sk|(?i)sl|(?i)sm|(?i)sn|(?i)sr|(?i)st|(?i)su|(?i)sv|(?i)sy|(?i)sz|(?i)tc|(?i)td|(?i)tf|(?i)tg|(?i)th|(?i)tj|(?i)tk|(?i)tm|(?i)tn|(?i)to|(?i)tr|(?i)tt|(?i)tv|(?i)tw|(?i)tz|(?i)ua|(?i)ug|(?i)uk|(?i)us|(?i)uy|(?i)uz|(?i)va|(?i)vc|(?i)ve|(?i)vg|(?i)vi|(?i)vn|(?i)vu|(?i)wf|(?i)ws|(?i)ye|(?i)yt|(?i)yu|(?i)za|(?i)zm|(?i)zw";

        List<String> tldParts = new ArrayList<String>(3);
        tldParts.add(infraRE);
        tldParts.add(genericRE);
        tldParts.add(ccRE);

        // The three lists are joined as alternatives in one group, in this order: infrastructure,
        // generic, country-code.
        StringBuilder tldRE = new StringBuilder("(");
        for(String tldPart : tldParts)
        {
            if (tldRE.length() > 1)
            {
                tldRE.append("|");
            }
            tldRE.append(tldPart);
        }
        tldRE.append(")");

        return tldRE.toString();
    }

    private static String getUrlRE()
    {
        String protocolRE  = "((notes|https?|ftps?)\\://)";
        String portNameRE = "(:([0-9]|[0-9][0-9]|[0-9][0-9][0-9]|[0-9][0-9][0-9][0-9]|[1-5][0-9][0-9][0-9][0-9]|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-6]))?";
        String pathRE = "(/([^?\\s/]+/)*)?([^?\\s/]+(\\?[^?\\s/]*)?(#[A-Za-z][\\w.:-]*)?)?";
        String paramsHead = "\\?";
        // Each parameter is key=value, and neither part may hold '=' or '&'. Further pairs follow
        // '&'.
        String urlParamKeyVal = "([^=&]*=[^=&]*)";
        String paramConcat = "&";
        String nonFirstParam = paramConcat + urlParamKeyVal;
        String urlParams = "(" + paramsHead + urlParamKeyVal + "(" + nonFirstParam + ")*)?";
        // The host is either a name from getHostRE or a dotted IPv4 address, each followed by an
        // optional port, path and query.
        String url = "(" + getHostRE() + portNameRE + pathRE + urlParams + ")";
        String ip = "(" + getIPRE() + portNameRE + pathRE + urlParams + ")";
        return "(" + protocolRE + "(" + url + "|" + ip + "))";
    }
}
