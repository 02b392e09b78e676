/*
 * Calls the APIOptions dialects directly. normalizeArgumentAttachment splits attached option
 * values, and addAll splits a path string into entries it appends to a list the caller supplies.
 * ECJ's dialect also logs, through its optional logger, each access rule it strips and the path
 * before and after stripping.
 */
package com.drarinex.capture.inst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The options dialects SunJavac parses with: "--opt=value" splitting and the classpath splitting
 * of javac (SunOptions), ECJ (access rules in brackets) and sjavac.
 */
public class OptionsDialectsTest {
    private static final String SEP = File.pathSeparator;

    /**
     * Gathers, in a new list, what addAll appends for one path string.
     */
    private static List<String> addAll(APIOptions options, String path) {
        List<String> entries = new ArrayList<String>();
        options.addAll(path, entries);
        return entries;
    }

    @Test
    public void doubleDashOptionsSplitAtTheFirstEquals() {
        String[] args = {"--release=8", "--a=b=c", "--empty=", "-cp=x", "--flag", "A.java"};
        // Only arguments that start with "--" are split, and only at the first '='. "--a=b=c"
        // gives "--a" and "b=c", "--empty=" gives an empty value, and "-cp=x" with one dash is
        // kept whole.
        assertArrayEquals(new String[] {"--release", "8", "--a", "b=c", "--empty", "", "-cp=x", "--flag", "A.java"},
                new SunOptions().normalizeArgumentAttachment(args));

        // sjavac keeps "--opt=value" as one argument.
        assertSame(args, new SjavacOptions().normalizeArgumentAttachment(args));
    }

    @Test
    public void javacAndSjavacSplitThePathDroppingTrailingSeparators() {
        // Empty entries between separators are kept, and trailing ones are dropped: "a.jar::b::"
        // gives "a.jar", "" and "b".
        assertEquals(Arrays.asList("a.jar", "", "b"), addAll(new SunOptions(), "a.jar" + SEP + SEP + "b" + SEP + SEP));
        assertEquals(Arrays.asList("a.jar", "b"), addAll(new SjavacOptions(), "a.jar" + SEP + "b" + SEP));
    }

    @Test
    public void ecjDropsAccessRulesAndLogsThem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ECJOptions ecj = new ECJOptions();
        ecj.setLogger(new PrintStream(out, true, "UTF-8"));

        // Each bracketed access rule is cut from its entry, and the cut is logged. The full
        // original path and the cleaned path are then logged once.
        assertEquals(Arrays.asList("lib.jar", "b.jar", "c"),
                addAll(ecj, "lib.jar[-**/internal/*]" + SEP + "b.jar[+p/*;~q/*]" + SEP + "c"));
        String log = out.toString("UTF-8");
        assertEquals("Removing substring: [-**/internal/*]\nRemoving substring: [+p/*;~q/*]\n"
                + "Original path string: lib.jar[-**/internal/*]" + SEP + "b.jar[+p/*;~q/*]" + SEP + "c\n"
                + "Now using path string: lib.jar" + SEP + "b.jar" + SEP + "c\n", log.replace("\r", ""));
    }

    @Test
    public void ecjKeepsAPathWithUnmatchedBrackets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ECJOptions ecj = new ECJOptions();
        ecj.setLogger(new PrintStream(out, true, "UTF-8"));

        // A ']' before the '[' undoes the repairs made so far.
        assertEquals(Arrays.asList("a[x]b]c[d]"), addAll(ecj, "a[x]b]c[d]"));
        // The log shows "[x]" removed, then the unmatched-bracket message with the partly cleaned
        // string. After that, the original path is used as it was.
        assertEquals("Removing substring: [x]\nUnexpected unmatched brackets: ab]c[d]\n"
                + "Original path string: a[x]b]c[d]\nNow using path string: a[x]b]c[d]\n",
                out.toString("UTF-8").replace("\r", ""));
        // No logger set: nothing is printed, and an empty path is one empty entry.
        assertEquals(Arrays.asList(""), addAll(new ECJOptions(), ""));
    }
}
