/*
 * Parses, prints and orders Java version numbers as three ints, mapping the old "1.x" naming onto
 * x, so "1.8" and "8" parse alike. Comparison goes by major, then minor, then security, and equals
 * and hashCode use the same three fields so equal versions hash alike.
 */
package com.drarinex.capture;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
    //
    // major.minor.security
    //
    // In "1.6.3_42" scheme, the leading "1." is dropped, so major == 6
    // In "9.2.1" scheme, major == 9
    //
    private final int major, minor, security;

    public static final Version JAVA2         = new Version("1.2");
    public static final Version JAVA5         = new Version("1.5");
    public static final Version JAVA6         = new Version("1.6");
    public static final Version JAVA7         = new Version("1.7");
    public static final Version JAVA8         = new Version("1.8");
    public static final Version JAVA9         = new Version("9");
    public static final Version MODULAR_JAVA  = new Version("10");

    // Constructor takes a string in the format of:
    //
    // --> %d (major)
    //     %d.%d (major, minor)
    //     %d.%d_%d (major, minor, security)
    //     1.%d.%d_%d (major, minor, security)
    //
    public Version(String version_string) {
        // Splits on dots and underscores: "1.6.3_42" gives [1, 6, 3, 42] and the leading "1" is
        // skipped, so major 6, minor 3 and security 42; "9.2.1" gives 9, 2 and 1, and missing
        // parts default to 0.
        String parts[] = version_string.split("\\.|_");
        int    major_idx;

        if (version_string.length() == 0)
            throw new IllegalArgumentException("Cannot parse empty version string.");

        try {
            // A bare "1" has no part after the skipped prefix, so the index error turns into the
            // IllegalArgumentException below.
            major_idx = (parts[0].equals("1")) ? 1 : 0;

            major    = toNum(parts[major_idx]);
            minor    = (major_idx + 1 < parts.length) ? toNum(parts[major_idx + 1]) : 0;
            security = (major_idx + 2 < parts.length) ? toNum(parts[major_idx + 2]) : 0;
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Cannot parse version string '%s'.", version_string));
        }
    }

    public Version(int major, int minor, int security) {
        this.major    = major;
        this.minor    = minor;
        this.security = security;
    }

    private int toNum(String numstr) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(numstr);
        // Reads only leading digits: "3b" gives 3 and a part with no leading digit gives 0, while
        // a number too large for int throws, which the constructor reports as
        // IllegalArgumentException.
        return (m.lookingAt()) ? Integer.parseInt(m.group()) : 0;
    }

    // Returns string form of this Version.
    //
    // Pre 1.9:   1.%d.%d_%d
    // Post 1.9:  %d.%d.%d
    //
    // Example:
    //
    //   1.6.3_42
    //   9.2.1
    //
    public String toString() {
        // So new Version("1.8") prints as "1.8.0_0" and new Version("10") as "10.0.0".
        if (major < 9)
            return String.format("1.%d.%d_%d", major, minor, security);
        else
            return String.format("%d.%d.%d", major, minor, security);
    }

    // Returns Java major version string.
    //
    // Pre 1.9:     1.%d
    // Post 1.9:    %d
    //
    // Examples:
    //
    //   1.6
    //   9
    //
    public String toMajorVersionString() {
        if (major < 9)
            return String.format("1.%d", major);
        else
            return String.format("%d", major);
    }

    public int compareTo(Version other) {
        int cmp_maj = major - other.major;
        int cmp_min = minor - other.minor;
        int cmp_sec = security - other.security;

        if (cmp_maj != 0)
            return cmp_maj;
        if (cmp_min != 0)
            return cmp_min;
        return cmp_sec;
    }

    public boolean greaterThan(Version other) {
        return compareTo(other) > 0;
    }

    public boolean lessThan(Version other) {
        return compareTo(other) < 0;
    }

    @Override
    public int hashCode() {
        // Packs the low 9 bits of major into bits 23 and up, the low 9 bits of minor into bits 14
        // to 22 and the low 14 bits of security into bits 0 to 13; e.g. 1.8 hashes to 8 << 23 =
        // 67108864.
        final int major9 = (major    & 0x1ff) << 23;
        final int minor9 = (minor    & 0x1ff) << 14;
        final int secur14 = (security & 0x3fff);

        return major9 + minor9 + secur14;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        try {
            // A non-Version argument makes the cast throw, and that case returns false.
            return compareTo((Version)other) == 0;
        } catch (ClassCastException e) {
            return false;
        }
    }
}
