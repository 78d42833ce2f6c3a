/*
 * Escapes values for HTML text, HTML attributes, XML and JavaScript string literals, with variants
 * that keep "${...}" references intact or turn line feeds into <br/>. Every public entry point
 * converts its argument with String.valueOf and hands it to the private escape,
 * escapeOutsideVariables or lineBreaks helpers. All of these pass null through, so null in gives
 * null out everywhere except toBytes. The variable-aware forms scan for a "${" and the next "}"
 * and treat the span between as a unit; an unclosed "${" ends the scan, and the remainder is
 * handled as plain text.
 */
package com.ibm.form.nitro.common.web;

import java.nio.charset.StandardCharsets;

/**
 * Encodings for text written into HTML, XML and JavaScript. A value that is not text is encoded
 * as its string form; null stays null. The "RetainVariables" forms leave the variable references
 * "${...}" in the text as they are, so they can still be replaced later.
 */
public final class WebEncoding
{

    private WebEncoding()
    {
    }

    /**
     * Marks a value that is written without encoding, on purpose.
     */
    public static String noop(String pText)
    {
        return pText;
    }

    /**
     * Encodes &, <, >, double quotes and single quotes; backtick and equals stay as they are.
     */
    public static String escapeHtmlBasic(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        return escape(text, false);
    }

    /**
     * Also encodes the characters that end an unquoted attribute value.
     */
    public static String escapeHtmlAttribute(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        // For example, a=`b` becomes a&#61;&#96;b&#96; here, while escapeHtmlBasic leaves it
        // unchanged.
        return escape(text, true);
    }

    public static String escapeHtmlBasicRetainVariables(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        // For example, "<b>${name}</b>" becomes "&lt;b&gt;${name}&lt;/b&gt;", with the reference
        // left whole.
        return escapeOutsideVariables(text, false);
    }

    public static String escapeHtmlAttributeRetainVariables(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        return escapeOutsideVariables(text, true);
    }

    /**
     * Encodes the text and turns each line feed into a line break.
     */
    public static String escapeHtmlBasicLineFeed(Object pText)
    {
        return lineBreaks(escapeHtmlBasic(pText));
    }

    public static String escapeHtmlBasicLineFeedAndRetainVariables(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        // Line breaks are added after encoding, so the inserted <br/> is not itself escaped; a
        // line feed inside a kept reference is turned into <br/> as well.
        return lineBreaks(escapeHtmlBasicRetainVariables(text));
    }

    /**
     * The value of the "last updated" field, encoded as by escapeHtmlBasicLineFeed.
     */
    public static String escapeHtmlBasicLineFeedUpdated(Object pText)
    {
        return escapeHtmlBasicLineFeed(pText);
    }

    /**
     * Leaves markup as it is, as rich text is markup, and encodes only the text inside the
     * variable references, so a reference cannot carry markup into the page.
     */
    public static String escapeRetainVariables(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length());
        int position = 0;
        int start;
        // Each pass copies the text up to and including "${" unchanged, then the encoded reference
        // body and its "}". For example, "<i>${a<b}</i>" gives "<i>${a&lt;b}</i>".
        while ((start = text.indexOf("${", position)) >= 0)
        {
            int end = text.indexOf('}', start + 2);
            // With no closing brace, the rest of the text, including the "${", is appended
            // unencoded after the loop.
            if (end < 0)
                break;
            result.append(text, position, start + 2).append(escape(text.substring(start + 2, end), true)).append('}');
            position = end + 1;
        }
        return result.append(text.substring(position)).toString();
    }

    /**
     * Encodes text for a JavaScript string literal in single or double quotes, also inside a
     * script element.
     */
    public static String escapeJavaScriptString(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': result.append("\\\\"); break;
                case '\'': result.append("\\'"); break;
                case '"': result.append("\\\""); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    result.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20)
                        result.append(String.format("\\u%04x", (int) c));
                    else
                        result.append(c);
            }
        }
        return result.toString();
    }

    public static String escapeXML(Object pValue)
    {
        String text = pValue == null ? null : String.valueOf(pValue);
        // XML gets the same entity set as HTML text; &#39; is a numeric reference, so it holds in
        // XML too.
        return escape(text, false);
    }

    public static byte[] toBytes(String pText)
    {
        return pText.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String pText, boolean pAttribute)
    {
        if (pText == null)
            return null;
        StringBuilder result = new StringBuilder(pText.length() + 16);
        for (int i = 0; i < pText.length(); i++)
        {
            char c = pText.charAt(i);
            switch (c)
            {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                // Backtick and equals are encoded only for attributes, as the numeric references
                // &#96; and &#61;.
                case '`': case '=':
                    if (pAttribute)
                        result.append("&#").append((int) c).append(';');
                    else
                        result.append(c);
                    break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    private static String escapeOutsideVariables(String pText, boolean pAttribute)
    {
        if (pText == null)
            return null;
        StringBuilder result = new StringBuilder(pText.length() + 16);
        int position = 0;
        int start;
        while ((start = pText.indexOf("${", position)) >= 0)
        {
            int end = pText.indexOf('}', start + 2);
            if (end < 0)
                break;
            // Only the text before each reference is encoded; the reference itself, from "${"
            // through "}", is copied as is.
            result.append(escape(pText.substring(position, start), pAttribute)).append(pText, start, end + 1);
            position = end + 1;
        }
        // The remainder after the last closed reference is encoded, or the whole text when no
        // reference was found.
        return result.append(escape(pText.substring(position), pAttribute)).toString();
    }

    private static String lineBreaks(String pText)
    {
        // CRLF is folded to LF first, so a Windows line end yields one <br/> and no stray carriage
        // return.
        return pText == null ? null : pText.replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
