package com.ibm.form.nitro.service.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RichTextSecurityUtilsTest
{
    @Test
    public void scriptIsRemovedAndFormattingKept()
    {
        assertEquals("<b style=\"color:red\">hi</b>",
                RichTextSecurityUtils.sanitize("<b style=\"color:red\" onclick=\"x()\">hi</b><script>alert(1)</script>"));
        assertEquals("<a>x</a>", RichTextSecurityUtils.sanitize("<a href=\"javascript:alert(1)\">x</a>"));
        assertEquals("a & b", RichTextSecurityUtils.getTextFromHtmlFragment("<p>a &amp; <i>b</i></p>"));
    }

    @Test
    public void svgLosesScriptAndHandlers()
    {
        assertEquals("<svg><rect width=\"1\"></rect></svg>",
                SvgSecurityUtils.sanitizeSVG("<svg><script>alert(1)</script><rect width=\"1\" onload=\"x()\"></rect></svg>"));
    }

    @Test
    public void addressListsAndMailTextAreCleaned()
    {
        assertEquals("a@x.org,b@y.org", EmailUtils.cleanupEmailAddressesString(" a@x.org; ,b@y.org\n"));
        assertEquals("Hello\nWorld & co", EmailUtils.toPlainText("<p>Hello</p><p>World &amp; <b>co</b></p>", true, true));
    }
}
