/*
 * Checks the static add* helpers of JackInstrumentation against one shared list. One test feeds
 * every value and expects the arguments to appear in the order of the calls. The other feeds an
 * empty string, an empty list and nulls, and expects nothing to be appended.
 */
package com.drarinex.capture;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The helpers the rewritten Jack entry point calls to rebuild its command line from Options. */
public class JackInstrumentationTest {
    @Test
    public void presentValuesBecomeOptions() {
        ArrayList<String> args = new ArrayList<String>();
        JackInstrumentation.addJackOption(args);
        // The two integers are joined with a dot, so 3 and 2 give the single argument "3.2".
        JackInstrumentation.addJackVersion(args, 3, 2);
        JackInstrumentation.addClasspath(args, "a.jar" + File.pathSeparator + "b.jar");
        // The files are joined into one argument with the platform path separator, as a classpath
        // is, after the "--import-libraries" flag.
        JackInstrumentation.addImportedLibraries(args, Arrays.asList(new File("x.jack"), new File("y.jack")));
        JackInstrumentation.addOutputDex(args, new File("out"));
        JackInstrumentation.addInputSources(args, Arrays.asList(new File("A.java"), new File("B.java")));
        assertEquals(Arrays.asList("-jack", "--jack-version", "3.2", "-cp", "a.jar" + File.pathSeparator + "b.jar",
                "--import-libraries", "x.jack" + File.pathSeparator + "y.jack", "--output-dex", "out",
                "A.java", "B.java"), args);
    }

    @Test
    public void emptyOrMissingValuesAddNothing() {
        ArrayList<String> args = new ArrayList<String>();
        JackInstrumentation.addClasspath(args, "");
        JackInstrumentation.addImportedLibraries(args, Collections.<File>emptyList());
        JackInstrumentation.addOutputDex(args, null);
        // A null list or a null file appends neither the flag nor a value.
        JackInstrumentation.addInputSources(args, null);
        assertEquals(Collections.emptyList(), args);
    }
}
