/*
 * Runs real programs through ProcessRunner and checks the exit code it reports. It also checks
 * that stdout and stderr both land in the one destination stream, and which IOException comes from
 * a program that cannot start or was killed. The tests rely on sh, true, head and /dev/zero being
 * present.
 */
package com.drarinex.capture.inst.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/** The outcomes SunJavac reads from the front-end process it runs. */
public class ProcessRunnerTest {
    @Test
    public void exitCodeAndBothStreamsAreReported() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessRunner runner = new ProcessRunner(out, new String[] {"sh", "-c", "echo out; echo err >&2; exit 3"});
        runner.start();
        // The command runs only once despite the second start, since its output appears once.
        runner.start();
        assertEquals(3, runner.waitForExitCode());
        // stderr goes to the same destination as stdout; here the order is fixed because the shell
        // writes the two in sequence.
        assertEquals("out\nerr\n", out.toString("UTF-8"));
    }

    @Test
    public void aProgramThatCannotStartOrIsKilledFails() throws Exception {
        ProcessRunner missing = new ProcessRunner(new ByteArrayOutputStream(), new String[] {"/nonexistent/cov-translate"});
        missing.start();
        try {
            missing.waitForExitCode();
            fail();
        } catch (IOException e) {
            // A program that cannot start is reported from waitForExitCode, not from start.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't start process: "));
        }

        // A kill that comes first wins over the later normal exit.
        ProcessRunner killed = new ProcessRunner(new ByteArrayOutputStream(), new String[] {"true"});
        // The kill comes before start, and waitForExitCode still reports the kill rather than the
        // exit code of true.
        killed.kill();
        killed.start();
        try {
            killed.waitForExitCode();
            fail();
        } catch (IOException e) {
            assertEquals("process killed", e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void aFailingDestinationStillLetsTheProcessFinish() throws Exception {
        OutputStream closed = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("closed");
            }
        };
        // The program writes a million bytes to a destination that throws on every write, yet the
        // exit code 4 still comes back. The timeout fails the test if waiting hangs instead.
        ProcessRunner runner = new ProcessRunner(closed, new String[] {"sh", "-c", "head -c 1000000 /dev/zero; exit 4"});
        runner.start();
        assertEquals(4, runner.waitForExitCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullArgumentIsRejected() {
        // A null in the command is rejected by the constructor itself, before start.
        new ProcessRunner(new ByteArrayOutputStream(), new String[] {"cov-emit-java", null});
    }
}
