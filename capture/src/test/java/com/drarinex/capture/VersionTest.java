/*
 * Checks Version's parsing of both the legacy "1.x" numbering and the modern numbering, its
 * ordering and equality, and the exact IllegalArgumentException message for strings it rejects.
 */
package com.drarinex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Java version strings as SunJavac reads them from java.version, -source and --release. */
public class VersionTest {
    @Test
    public void bothNumberingSchemesParse() {
        Version legacy = new Version("1.8.0_202");
        assertEquals("1.8.0_202", legacy.toString());
        // In the legacy scheme the major version string keeps its "1." prefix.
        assertEquals("1.8", legacy.toMajorVersionString());
        // "8" and the legacy "1.8" name the same major version, so "8" equals the JAVA8 constant.
        assertEquals(Version.JAVA8, new Version("8"));

        // Everything from the '+' onward is dropped, and "9" alone is padded to "9.0.0".
        assertEquals("17.0.15", new Version("17.0.15+6-Debian-1deb12u1").toString());
        assertEquals("11", new Version("11-ea").toMajorVersionString());
        assertEquals("9.0.0", new Version("9").toString());
    }

    @Test
    public void orderingUsesMajorMinorAndSecurity() {
        assertTrue(new Version("1.6.0_45").lessThan(new Version("1.7")));
        assertTrue(new Version("11.0.2").greaterThan(new Version("11.0.1")));
        assertTrue(Version.JAVA9.greaterThan(Version.JAVA8));
        // Equal versions share a hash code. equals returns false for a String or for null instead
        // of throwing.
        assertEquals(new Version("1.7.0").hashCode(), Version.JAVA7.hashCode());
        assertFalse(Version.JAVA7.equals("1.7"));
        assertFalse(Version.JAVA7.equals(null));
    }

    @Test
    public void unparsableStringsAreRejected() {
        for (String s : new String[] {"", "1", "99999999999"}) {
            try {
                new Version(s);
                fail("parsed '" + s + "'");
            } catch (IllegalArgumentException e) {
                // The empty string gets its own wording; any other rejected string is quoted in
                // the message.
                assertEquals("Cannot parse " + (s.isEmpty() ? "empty version string." : "version string '" + s + "'."),
                        e.getMessage());
            }
        }
    }
}
