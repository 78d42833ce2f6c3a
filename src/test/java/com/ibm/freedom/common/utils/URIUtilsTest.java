package com.ibm.freedom.common.utils;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class URIUtilsTest
{
    private static void assertRelative(String pBase, String pTarget, String pExpected)
    {
        URI relative = URIUtils.createRelative(URI.create(pBase), URI.create(pTarget));
        assertEquals(pExpected, relative.toString());
        assertEquals(URI.create(pTarget), URI.create(pBase).resolve(relative));
    }

    @Test
    public void redirectsResolveBackToTheirTarget()
    {
        assertRelative("http://h/landing/org/app/x", "http://h/secure/org/app/p?a=1", "../../../secure/org/app/p?a=1");
        assertRelative("http://h/a/b/c", "http://h/a/b/d", "d");
        assertRelative("http://h/a/b/c", "http://h/a/b/", "./");
        assertRelative("http://h/a/", "http://h/a/b/c", "b/c");
    }

    @Test
    public void anotherServerIsLeftAbsolute()
    {
        assertEquals("https://other/x", URIUtils.createRelative("http://h/a/b", "https://other/x").toString());
    }
}
