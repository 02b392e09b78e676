/*
 * Tests the two readers of class lists. One parses a text file of dotted class names, each with an
 * optional source path. The other runs a listing script from a bin directory and reads its output
 * again when the emit database changes. Both readers are queried with slash-separated internal
 * names through shouldInstrument and getSourcePath. A Log built as a dynamic proxy records each
 * call in logged, so the tests can assert on what was reported.
 */
package com.drarinex.capture.ta.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarinex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class list reader ("dotted.Name[,sourcePath]" lines), from a file and from cov-manage-emit.
 */
public class TAClassListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds one "methodName firstArgument" string for each Log call, in call order.
     */
    private final List<String> logged = new ArrayList<String>();
    private final Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
            (proxy, method, args) -> {
                // A stream argument is read to its end and replaced by its byte count, so the test
                // can check that the whole stream was consumed. For example, 200000 bytes are
                // recorded as "log 200000 bytes".
                if (args[0] instanceof InputStream) {
                    int n = 0;
                    while (((InputStream) args[0]).read() != -1) {
                        n++;
                    }
                    args[0] = n + " bytes";
                }
                logged.add(method.getName() + " " + args[0]);
                return null;
            });

    /**
     * Writes the string as UTF-8 under the temporary root. A name with a folder, such as
     * "bin/cov-manage-emit", needs that folder to exist first, which is why tmp.newFolder("bin")
     * runs before it.
     */
    private File write(String name, String s) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void linesGiveSlashNamesAndOptionalPaths() throws Exception {
        // The fixture covers a path, no path, a quoted path containing a comma, a blank line, a
        // hyphenated non-class name, an empty path after a comma, a nested class with '$', and a
        // repeated class name.
        TAClassList list = new TAFileBackedClassListImpl(write("classes.txt",
                "a.b.C,/src/a/b/C.java\n" + "a.b.D\n" + "a.b.E, \"/src/with, comma/E.java\"\n" + "\n"
                        + "not-a-class,/x\n" + "a.b.F,\n" + "Outer$Inner,/src/Outer.java\n"
                        + "a.b.C,/src/other/C.java\n"), log);
        assertTrue(list.shouldInstrument("a/b/C"));
        // Lookups take only the slash form, so the dotted spelling is not found.
        assertFalse(list.shouldInstrument("a.b.C"));
        assertEquals("the last line wins", "/src/other/C.java", list.getSourcePath("a/b/C"));
        assertTrue(list.shouldInstrument("a/b/D"));
        assertNull(list.getSourcePath("a/b/D"));
        assertEquals("/src/with, comma/E.java", list.getSourcePath("a/b/E"));
        // The hyphenated line is not registered as a class.
        assertFalse(list.shouldInstrument("not-a-class"));
        assertTrue(list.shouldInstrument("a/b/F"));
        // A trailing comma with nothing after it gives a null path, as if there were no comma at
        // all.
        assertNull(list.getSourcePath("a/b/F"));
        assertEquals("/src/Outer.java", list.getSourcePath("Outer$Inner"));
        // None of the valid or skipped lines produced a log message.
        assertTrue(logged.isEmpty());

        // A missing file does not throw. The reader ends up with an empty list, and the
        // FileNotFoundException is passed to Log's log method as its first argument.
        list = new TAFileBackedClassListImpl(new File(tmp.getRoot(), "missing.txt"), log);
        assertFalse(list.shouldInstrument("a/b/C"));
        assertTrue(logged.get(0).startsWith("log java.io.FileNotFoundException"));
    }

    @Test
    public void emitListIsReadAgainOnlyWhenTheEmitDbChanges() throws Exception {
        File bin = tmp.newFolder("bin");
        File idir = tmp.newFolder("idir");
        File calls = new File(tmp.getRoot(), "calls");
        // Each run of the script appends its arguments to the calls file and prints one class
        // line, so the number of lines in calls counts how many times it ran.
        File cme = write("bin/cov-manage-emit",
                "#!/bin/sh\necho \"$@\" >> " + calls + "\necho 'x.Y,/src/x/Y.java'\n");
        assertTrue(cme.setExecutable(true));
        File db = write("emit.db", "");
        // A fixed modification time lets the test later change it to a known, different value.
        assertTrue(db.setLastModified(10000));
        TAClassList list = new TAEmitBackedClassListImpl(false, db, bin, idir, log);
        assertTrue(list.shouldInstrument("x/Y"));
        assertEquals("/src/x/Y.java", list.getSourcePath("x/Y"));
        // Both queries above caused only one run, because the database timestamp had not changed
        // between them.
        assertEquals(1, Files.readAllLines(calls.toPath()).size());
        // The new timestamp makes the next query run the script again. x/Z is still absent after
        // that second run.
        assertTrue(db.setLastModified(20000));
        assertFalse(list.shouldInstrument("x/Z"));
        List<String> lines = Files.readAllLines(calls.toPath());
        assertEquals(2, lines.size());
        // Records the exact command line the reader passes to the script, with idir given as an
        // absolute path.
        assertEquals("--java --dir " + idir.getAbsolutePath() + " list-compiled-classes", lines.get(1));
    }

    /**
     * The timeout makes the test fail instead of hanging if the script's error output is never
     * drained.
     */
    @Test(timeout = 60000)
    public void aToolThatWritesMuchToStderrFirstIsStillRead() throws Exception {
        File bin = tmp.newFolder("bin");
        // The script writes 200000 bytes to stderr before its one stdout line. If stderr were not
        // read while waiting on stdout, the script could block once the pipe fills.
        File cme = write("bin/cov-manage-emit", "#!/bin/sh\nhead -c 200000 /dev/zero >&2\necho x.Y\n");
        assertTrue(cme.setExecutable(true));
        TAClassList list = new TAEmitBackedClassListImpl(true, write("emit.db", ""), bin, bin, log);
        assertTrue(list.shouldInstrument("x/Y"));
        // The error stream reaches Log as an InputStream, and the recording proxy counted all
        // 200000 bytes of it.
        assertTrue(logged.contains("log 200000 bytes"));
    }
}
