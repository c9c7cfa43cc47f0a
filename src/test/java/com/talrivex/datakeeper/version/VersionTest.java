/*
 * Captures what Version.main writes to System.out. The -v and -VERSION flags must print a banner
 * containing the package name, version, build time and author, while no arguments or an unknown
 * flag must print nothing.
 */
package com.talrivex.datakeeper.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VersionTest
{
    private static String run(String... args)
    {
        // The original stream is restored in finally, so a failing main does not leave System.out
        // redirected for later tests.
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on and both writing and reading use UTF-8, so the Chinese banner text
        // compares as written.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try
        {
            Version.main(args);
        }
        finally
        {
            System.setOut(console);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void versionFlagPrintsBanner()
    {
        for (String flag : new String[] { "-v", "-VERSION" })
        {
            String banner = run(flag);
            assertTrue(banner, banner.contains("密码管理包(datakeeper.jar)"));
            assertTrue(banner, banner.contains("1.0.0.1"));
            assertTrue(banner, banner.contains("2014-03-13 18:00:00"));
            assertTrue(banner, banner.contains("王明"));
        }
    }

    @Test
    public void otherArgumentsPrintNothing()
    {
        assertEquals("", run());
        assertEquals("", run("-x"));
    }
}
