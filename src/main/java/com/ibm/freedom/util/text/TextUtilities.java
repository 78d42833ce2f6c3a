package com.ibm.freedom.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Static text helpers, including input masks where '@' stands for a letter, '#' for a digit, '?'
 * for either, and a backslash makes the next character literal.
 */
public class TextUtilities
{
   /**
    * Return null or the non-empty string no matter what
    * 
    * @param pText
    * @return null or the trimmed non-empty string
    */
   public static String stripEmptyString (String pText)
   {
      if (null != pText)
      {
         // Whitespace-only text counts as empty, so "  " yields null and " a " yields "a".
         pText = pText.trim();
         if (pText.length() > 0)
         {
            return pText;
         }
      }
      return null;
   }

   /**
    * Get the character prefix from a string.
    * 
    * @param pText
    *           text potentially containing numbers
    * @return buffer of characters at the beginning of the string before any
    *         digit or '.' occurs.
    */
   public static String getNonNumericPrefix (final String pText)
   {
      // The scan stops at the first digit or '.', so "ab12" gives "ab" and ".5" gives "".
      final int n = pText.length();
      final StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < n; ++i)
      {
         final char c = pText.charAt(i);
         if (Character.isDigit(c) || c == '.')
         {
            break;
         }
         buffer.append(c);
      }
      return buffer.toString();
   }

   /**
    * Get the character suffix from a string.
    * 
    * @param pText
    *           text potentially containing numbers
    * @return buffer of characters at the end of the string after the last
    *         numeric characters occur.
    */
   public static String getNonNumericSuffix (final String pText)
   {
      final int n = pText.length();
      final StringBuffer buffer = new StringBuffer();
      for (int i = n - 1; i >= 0; --i)
      {
         final char c = pText.charAt(i);
         // Unlike the prefix, '.' does not stop the scan; "12.5cm" gives "cm" and "1.x" gives
         // ".x".
         if (Character.isDigit(c))
         {
            break;
         }
         buffer.append(c);
      }
      // characters were collected from the end, restore their order
      return buffer.reverse().toString();
   }

   /**
    * Evaluate if a string is composed of number
    * 
    * @param pText
    *           text potentially containing numbers
    * @return true if the argument actually looks like a number
    */
   public static boolean isNumeric (final String pText)
   {
      try
      {
         // Anything Float.valueOf accepts counts as numeric, including "NaN", "Infinity" and a
         // type suffix such as "1f".
         Float.valueOf(pText);
         return true;
      }
      catch (NumberFormatException eExcept)
      {
         return false;
      }
   }

   /**
    * The order of these digits defines the encoding: index 10 is 'a' and 36 is 'A'; reordering
    * changes every encoded value.
    */
   private static final String BASE62_DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

   /**
    * Convert a long to a base 62 string equivalent using natural numerics and
    * case of character.
    * 
    * @param pNumber
    * @return base 62 equivalent string
    */
   public static String base62Encode (long pNumber)
   {
      final StringBuffer result = new StringBuffer(10);
      // Zero and negative numbers produce no digits and end up as "0"; 125 = 2*62 + 1 gives "21".
      while (pNumber > 0)
      {
         final long remainder = pNumber % 62;
         pNumber /= 62;
         result.append(BASE62_DIGITS.charAt((int) remainder));
      }
      if (0 == result.length())
      {
         result.append("0");
      }
      else
      {
         // Remainders come out least significant first, so reversing puts the most significant
         // digit first.
         result.reverse();
      }
      return result.toString();
   }

   /**
    * Prints the base 62 encoding of the number given as first argument.
    * 
    * @param pArgs
    */
   public static final void main (final String[] pArgs)
   {
      long l = Long.parseLong(pArgs[0]);
      System.out.println(base62Encode(l));
   }

   /**
    * Wrap text in CDATA tags
    * 
    * @param pString
    *           can be null
    * @return non-null wrapping it with <code>CDATA</code> tags as necessary
    */
   public static String wrapCdata (String pString)
   {
      if (null == pString)
      {
         pString = "";
      }
      // Null becomes empty and empty text stays unwrapped, so only non-empty text gets CDATA
      // markers.
      if (0 != pString.length())
      {
         pString = "<![CDATA[" + pString + "]]>";
      }
      return pString;
   }

   final static String sTrueStr = Boolean.TRUE.toString();

   /**
    * Evaluate a string to a boolean. This method will check for null or empty
    * strings and return a default value
    * 
    * @param pEvaluate
    *           string to evaluate, can be null
    * @param pDefault
    *           default value to return if <code>pEvaluate</code> is empty or
    *           null
    * @return true if non-null equal to <code>Boolean.TRUE.toString()</code>
    *         ignoring case.
    */
   public static boolean booleanForString (final String pEvaluate, final boolean pDefault)
   {
      String stripped = stripEmptyString(pEvaluate);
      if (null == stripped)
      {
         return pDefault;
      }
      // Only "true" in any case gives true; other non-blank text such as "yes" gives false, not
      // the default.
      return stripped.equalsIgnoreCase(sTrueStr);
   }

   /**
    * Builds an anchored regex from an input mask; "##-@" gives "^[0-9][0-9]\-[A-Za-z]$".
    */
   public static String patternToRegex (String pString)
   {
      String regex = "^";

      int pStringLength = pString.length();
      for (int i = 0; i < pStringLength; i++)
      {

         // If the character is \, meaning we're escaping something,
         // pass in the \ and the next character.
         if (i + 1 < pStringLength && pString.charAt(i) == 92)
         {
            regex = regex + pString.charAt(i++);
            regex = regex + pString.charAt(i);
         }
         else
         {
            // If it's not \, convert it to its regex equivalent.
            regex = regex + matchCharacterToRegex(pString.charAt(i));
         }
      }
      regex = regex + "$";

      return regex;
   }

   /*
    * Convert an input from an input mask field to a String containing only numbers and letters.
    */
   public static String removeInputFormatting (String pInput)
   {
      // Only ASCII letters and digits are kept; "(555) 12-3" gives "555123".
      Pattern p = Pattern.compile("[0-9A-Za-z]");
      String output = "";

      // Loop through the input and keep only letters and digits.
      for (int i = 0; i < pInput.length(); i++)
      {
         String charStr = Character.toString(pInput.charAt(i));
         Matcher match = p.matcher(charStr);

         if (match.matches())
         {
            // If matched a-z, 0-9, or A-Z, keep your character the same.
            output += charStr;
         }
      }

      return output;
   }

   /*
    * Modify an input that does not match the required input mask pattern.
    */
   public static String modifyInputToMatchPattern (String pInput, String pPattern)
   {
      // Null input or pattern, or input shorter than the number of placeholders, is returned
      // unchanged.
      if (pInput == null || pPattern == null || pInput.length() < TextUtilities.getNumberOfRequiredInputs(pPattern))
         return pInput;

      int i = 0;
      int j = 0;
      String moddedInput = "";

      // Loop through the input mask pattern to see if the current input matches the pattern.
      while (i < pPattern.length())
      {
         String character;
         // If the current character is an escape character, compare the following two characters to the current input. 
         if (i + 1 < pPattern.length() && pPattern.charAt(i) == 92)
         {
            // If it's \, pass in the \ and the next character.
            character = Character.toString((pPattern.charAt(i++)));
            // i now points at the escaped character, so a mismatch below emits that character
            // without its backslash.
            character += Character.toString(pPattern.charAt(i));
         }
         else
         {
            // If it's not \, compare the correct character to the input.
            character = matchCharacterToRegex(pPattern.charAt(i));
         }

         // The compiled pattern that the current PPattern character should match in order to be considered a valid mask pattern.
         Pattern p = Pattern.compile(character);

         // A match consumes one input character for this pattern position; otherwise the pattern's
         // own character is emitted and the input stays put. With "###-####" and "5551234" the
         // dash is inserted, giving "555-1234".
         if (j < pInput.length() && p.matcher(Character.toString(pInput.charAt(j))).matches())
         {
            // If the current input character matches the pattern's currently required character, 
            // accept both the input and the pattern with the match as the new string's next character.
            moddedInput += Character.toString(pInput.charAt(j++));
            i++;
         }
         else
         {
            // If the current input character WASN'T a match, keep this pattern character.
            moddedInput += Character.toString(pPattern.charAt(i++));
         }
      }

      // Input left over after the pattern is exhausted makes the result null; "##" with "123"
      // gives null.
      if (j < pInput.length())
         return null;
      return moddedInput;
   }

   /*
    * Converts a single character to a regex statement by checking for the pre-defined symbols '@', '#' and '?'
    */
   private static String matchCharacterToRegex (char pChar)
   {
      String charStr = Character.toString(pChar);

      switch (pChar)
      {
      case '@': // field only accepts letters (a-z or A-Z)
         charStr = "[A-Za-z]";
         break;
      case '#': // field only accepts numbers (0-9)
         charStr = "[0-9]";
         break;
      case '?': // field will accept either
         charStr = "[0-9A-Za-z]";
         break;
      default: // pChar is just a character, it's a normal part of the mask, not an input placeholder
         // Letters and digits stay as is; any other character is backslash-escaped so
         // metacharacters like '.' or '(' match literally. Escaping a letter or digit could turn
         // it into a regex class, so those are left alone.
         Pattern p = Pattern.compile("^[0-9A-Za-z]?$");
         Matcher match = p.matcher(charStr);

         if (!match.matches())
         {
            String tmp = charStr;
            charStr = "\\";
            charStr += tmp;
         }
         break;
      }

      return charStr;
   }

   /**
    * Counts positions that each need one input character; an escaped placeholder is skipped, so
    * "##\#@" counts 3.
    */
   protected static int getNumberOfRequiredInputs (String pPattern)
   {
      int num = 0;

      for (int i = 0; i < pPattern.length(); i++)
      {
         char charAt = pPattern.charAt(i);
         if ((charAt == '?') || (charAt == '#') || (charAt == '@'))
         {
            num++;
         }
         else if (charAt == '\\') // If the character is an escape character, skip the escaped character; it is not an input.
            i++;
      }

      return num;
   }

   /**
    * Checks if a pattern string is a sample value, i.e. contains no un-escaped pattern characters '#', '@', '?'. Escaped pattern
    * characters '\#', '\@' are treated as literal characters of the sample.
    * 
    * @param pPattern
    * @return true if this is a pattern string containing a sample value. A sample value may generate a regex by replacing characters that are
    *         alpha-numeric with the pattern character '@' or '#'
    */
   static boolean isSamplePattern (String pPattern)
   {
      String[] patternArray = pPattern.split("");
      for (int i = 0; i < patternArray.length; i++)
      {
         // If an un-escaped pattern character is found in the pattern return false.
         if (Pattern.matches("[#@?]", patternArray[i]))
         {
            // A placeholder is literal only when the character directly before it is a backslash;
            // "12-\#" is a sample, "12-#" is not.
            if ((i == 0) || (!patternArray[i - 1].equals("\\")))
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Breaks down the input pattern or sample string into an array of patterns. Keeping in mind the escaped commas
    * 
    * @param pPatterns - Pattern or sample string
    * @return String array of only the patterns in given string
    */
   static String[] splitPatterns (String pPatterns)
   {

      // Splits on commas not preceded by a backslash; the backslash stays in the piece, so "##,
      // @\,@" gives "##" and "@\,@".
      String[] patternsArray = pPatterns.split("");
      List<String> patterns = new ArrayList<String>();

      // Collect the indexes of all commas in pPatterns that are not escaped.
      List<Integer> splitIndexes = new ArrayList<Integer>();
      for (int i = 0; i < patternsArray.length; i++)
      {
         // Searching for the commas not escaped
         if (patternsArray[i].equals(","))
         {
            // If the comma is at the beginning of the string or the preceding character is not a '\'
            if ((i == 0) || (!patternsArray[(i - 1)].equals("\\")))
            {
               splitIndexes.add(i);
            }
         }
      }
      int start = 0;
      // Adding the smaller array values into patterns
      for (int i = 0; i <= splitIndexes.size(); i++)
      {

         String pattern = "";
         // After the last comma the pattern runs to the end of the array
         int stop = ((i == splitIndexes.size()) ? (patternsArray.length) : (int) splitIndexes.get(i));
         // Loop added splitted string to single pattern

         for (int j = start; (j < stop) && (j < patternsArray.length); j++)
         {
            // Add each character of the current pattern
            pattern += patternsArray[j];
         }
         // removing whitespaces
         pattern = pattern.trim();
         // Blank pieces, such as those from ",," or a trailing comma, are dropped.
         if (StringUtils.isNotBlank(pattern))
         {
            // place the pattern in array of patterns, if it is not a blank or a null space
            patterns.add(pattern);
         }
         // Start search from the index after stop, do not use stop
         start = (stop + 1);
         while ((start < patternsArray.length) && (patternsArray[start].equals(" ")))
         {
            // remove any whitespace removal between commas
            start++;
         }
      }
      return patterns.toArray(new String[patterns.size()]);
   }

   /**
    * Normalizes the input as an array of ordered patterns. The method normalizes pPatterns into patterns, then normalizes patterns, removes
    * duplicates and replaces similar patterns.
    * 
    * @param pPatterns A sample of the value that the user should input.
    * @return String[] array of patterns, or an array of patterns that will match the format of the user input.
    */
   public static String[] normlizePatterns (String pPatterns)
   {
      String pattern;
      // First, Split pattern into patterns.
      String[] patterns = splitPatterns(pPatterns);

      // Second, normalize patterns.
      for (int i = 0; i < patterns.length; i++)
      {
         pattern = "";
         // A sample becomes a mask: digits turn into '#', letters into '@', other characters stay;
         // "AB-12" becomes "@@-##".
         if (isSamplePattern(patterns[i]))
         {
            String[] sample = patterns[i].split("");
            for (int j = 0; j < sample.length; j++)
            {
               // The backslash is consumed and the next character kept literally, so "\A1" becomes
               // "A#".
               if (sample[j].equals("\\"))
               {
                  pattern += sample[++j];
               }
               else if (Pattern.matches("[0-9]", sample[j]))
               {
                  pattern += '#';
               }
               else if (Pattern.matches("[A-Za-z]", sample[j]))
               {
                  pattern += '@';
               }
               else
               {
                  pattern += sample[j];
               }
            }
            patterns[i] = pattern;
         }
      }

      // Third, Remove duplicates and replace similar patterns
      if (patterns.length > 1)
      {
         // Compare every value to every other value
         for (int i = 0; i < patterns.length; i++)
         {
            boolean same = false;
            // Starting the search at i plus 1 because 0 vs 1 and 1 vs 0 is the same search.
            pattern = "";
            for (int j = (i + 1); j < patterns.length; j++)
            {
               // Check if same length, if not we cannot compare
               if (patterns[i].length() == patterns[j].length())
               {
                  // Check if patterns the same
                  if (patterns[i].equals(patterns[j]))
                  {
                     // Remove duplicate pattern here
                     patterns[i] = "";
                     // The earlier copy is blanked and the later one kept, so it still takes part
                     // in later comparisons.
                     break; // We move to next i value, but why not get it out of the way now
                  }

                  // Check if pattern can be combined
                  String[] pattern1 = patterns[i].split("");
                  String[] pattern2 = patterns[j].split("");
                  // same ends true only if at least one position merged and no other position
                  // differed.
                  same = false;
                  pattern = "";
                  for (int k = 0; k < pattern1.length; k++)
                  {
                     // Check if the patterns are the same at the character level, add an if to the return statement if they are not
                     if (!pattern1[k].equals(pattern2[k]))
                     {
                        // Check if pattern combinable
                        if ((pattern1[k].equals("#") && pattern2[k].equals("@")) || (pattern1[k].equals("@") && pattern2[k].equals("#")))
                        {
                           pattern += "?";
                           same = true;

                        }
                        else
                        {
                           same = false;
                           break;
                        }
                     }
                     else
                     {
                        pattern += pattern1[k];
                     }
                  }
                  if (same)
                  {
                     // The merged mask replaces the later entry and the earlier one is blanked, so
                     // the merge can combine again with masks further on.
                     patterns[j] = pattern;
                     patterns[i] = "";
                  }
               }
            }
         }
      }

      // Fourth, Place confirmed patterns in List of String for return.
      List<String> confirmedPatterns = new ArrayList<String>();
      for (int i = 0; i < patterns.length; i++)
      {
         // Entries blanked by deduplication or merging are removed here; the survivors keep their
         // order.
         if (StringUtils.isNotBlank(patterns[i]))
         {
            confirmedPatterns.add(patterns[i]);
         }
      }

      return confirmedPatterns.toArray(new String[confirmedPatterns.size()]);
   }
}
