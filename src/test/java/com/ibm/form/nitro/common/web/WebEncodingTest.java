/*
 * Checks two web helpers by their outputs: the escapers, which encode markup but treat ${...}
 * variable markers specially, and the timestamp pair. The inbound call must give the instant's GMT
 * wall-clock reading, and the outbound call must turn that reading back into the same instant.
 */
package com.ibm.form.nitro.common.web;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

public class WebEncodingTest
{
    @Test
    public void markupIsEncodedButVariablesAreKept()
    {
        assertEquals("&lt;b&gt;${label}&lt;/b&gt; &amp; &quot;x&quot;",
                WebEncoding.escapeHtmlBasicRetainVariables("<b>${label}</b> & \"x\""));
        // Here the roles swap: markup outside the marker is kept and only the marker's content is
        // encoded.
        assertEquals("<p>${&lt;i&gt;}</p>", WebEncoding.escapeRetainVariables("<p>${<i>}</p>"));
        assertEquals("\\u003c/script\\u003e\\'\\n", WebEncoding.escapeJavaScriptString("</script>'\n"));
    }

    @Test
    public void timestampsAreStoredAsGmtWallClock()
    {
        Timestamp instant = new Timestamp(1700000000123L);
        Timestamp stored = (Timestamp) TimestampUtils.adjustDateForInboundToPureQuery(instant);
        assertEquals("2023-11-14 22:13:20.123", stored.toLocalDateTime().toString().replace('T', ' '));
        assertEquals(instant, TimestampUtils.adjustDateForOutboundFromPureQuery(stored));
    }
}
