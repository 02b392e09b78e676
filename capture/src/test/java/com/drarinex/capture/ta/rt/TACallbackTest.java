/*
 * TACallback keeps its test state in static fields, so init() installs a new recording manager and
 * a clock that counts up from 100 before every test. endGlobalTest() afterwards ends any global
 * test still open, so state does not carry over. Each "reset" or "save suite.test status N
 * start-end" string records a call to the manager, in order. Times are clock ticks, so each save
 * shows which calls read the clock. A test whose status was never set is saved with status 2.
 */
package com.drarinex.capture.ta.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TACallback's test state machine, over a coverage manager that records what it is asked to do
 * and a clock that ticks once a call from 100.
 */
public class TACallbackTest {
    /**
     * Calls to the manager, in the order they came.
     */
    private final List<String> events = new ArrayList<String>();
    private TACoverageManager manager;

    private static TAConfig config(TATimeProvider clock) {
        // Every config method returns clock, so the clock is what TACallback gets from the config.
        return (TAConfig) Proxy.newProxyInstance(TAConfig.class.getClassLoader(), new Class<?>[] {TAConfig.class},
                (proxy, method, args) -> clock);
    }

    @Before
    public void init() {
        TAConfig config = config(new TATimeProvider() {
                    // Each call returns the next tick, so a test that starts and ends with nothing
                    // in between gets consecutive times such as 100-101.
                    long tick = 100;

                    @Override
                    public long currentTimeMillis() {
                        return tick++;
                    }
                });
        // The manager is kept in a field so that a test can call init again with the same manager
        // and a different clock.
        TACallback.init(manager = new TACoverageManager() {
            @Override
            public void resetCoverage() {
                events.add("reset");
            }

            @Override
            public void saveTest(TATestState s) {
                events.add("save " + s.getSuiteName() + "." + s.getTestName() + " status " + s.getStatus()
                        + " " + s.getStartTimeMillis() + "-" + s.getEndTimeMillis());
            }
        }, null, config);
    }

    @After
    public void endGlobalTest() {
        // Loops, since a global test may still be open after one end.
        while (TACallback.getGlobalTestState().inTest()) {
            TACallback.endGlobalTest();
        }
    }

    @Test
    public void nestedStartsSaveOnceAtTheOutermostEndBetweenGlobalTests() {
        TACallback.startGlobalTest();
        TACallback.startTestMethod("S", "t");
        TACallback.startTestMethod("S", "t");
        TACallback.endTestMethod("S", "t");
        // The first method start saves the global test (100-101) and resets, but the nested start
        // and inner end add nothing.
        assertEquals(Arrays.asList("reset", "save default.default status 2 100-101", "reset"), events);
        TACallback.endTestMethod("S", "t");
        TACallback.endGlobalTest();
        // The outer end saves S.t as 102-103, resets, and restarts the global test at tick 104,
        // which endGlobalTest saves as 104-105.
        assertEquals(Arrays.asList("reset", "save default.default status 2 100-101", "reset",
                "save S.t status 2 102-103", "reset", "save default.default status 2 104-105"), events);
    }

    @Test
    public void theGlobalTestEndedOnTwoThreadsAtOnceIsSavedOnce() throws Exception {
        TACallback.startGlobalTest();
        // Each end waits at its clock for the other, up to a second.
        final CountDownLatch both = new CountDownLatch(2);
        // Calling init again keeps the global test already running: its start stays 100 while its
        // end reads this clock, 200.
        TACallback.init(manager, null, config(() -> {
            both.countDown();
            try {
                both.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return 200;
        }));
        final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread other = new Thread(() -> {
            try {
                TACallback.endGlobalTest();
            } catch (Throwable t) {
                thrown.add(t);
            }
        });
        other.start();
        TACallback.endGlobalTest();
        other.join();
        assertEquals(Arrays.asList(), thrown);
        // Only one save for the two ends.
        assertEquals(Arrays.asList("reset", "save default.default status 2 100-200"), events);
    }

    @Test
    public void aDifferentTestIsIgnoredWhileOneRunsAndEndWithoutStartThrows() {
        // With no global test started, starting S.a records just a reset.
        TACallback.startTest("S", "a");
        // S.b is ignored while S.a is current, and so is the end of S.b that follows.
        TACallback.startTest("S", "b");
        TACallback.endTest("S", "b");
        assertEquals(Arrays.asList("reset"), events);
        TACallback.endTest("S", "a");
        assertEquals("save S.a status 2 100-101", events.get(1));
        try {
            TACallback.endTest("S", "a");
            fail();
        } catch (RuntimeException e) {
            assertEquals("testEnded() called without testStarted()", e.getMessage());
        }
        // The state object alone refuses entering a different test and leaving twice.
        TACallback.CurrentTestState state = new TACallback.CurrentTestState();
        state.enter("S", "a");
        try {
            state.enter("S", "b");
            fail();
        } catch (RuntimeException e) {
            assertEquals("trying to enter a test different from the current state", e.getMessage());
        }
        state.leave("S", "a");
        try {
            state.leave("S", "a");
            fail();
        } catch (RuntimeException e) {
            assertEquals("leaving a test withouth entering", e.getMessage());
        }
    }

    @Test
    public void statusIsZeroOneOrTwoAndResetOnTheNextTest() {
        // S.a runs at 100-101, S.b at 104-105 and S.c at 108-109. Ticks 102-103 and 106-107, and
        // the entries between saves 1, 5 and 9, belong to events outside the three tests.
        TACallback.startTest("S", "a");
        // STATUS_FAIL is saved as 0 and STATUS_PASS as 1.
        TACallback.setTestStatus(TATestState.STATUS_FAIL);
        TACallback.endTest("S", "a");
        TACallback.startTest("S", "b");
        TACallback.setTestStatus(TATestState.STATUS_PASS);
        try {
            // 3 is outside 0 to 2 and throws, and the status already set stays PASS.
            TACallback.setTestStatus(3);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unkonwn test status value: 3", e.getMessage());
        }
        TACallback.endTest("S", "b");
        TACallback.startTest("S", "c");
        // S.c sets no status, so it is saved with 2: B's PASS does not carry over to it.
        TACallback.endTest("S", "c");
        assertEquals("save S.a status 0 100-101", events.get(1));
        assertEquals("save S.b status 1 104-105", events.get(5));
        assertEquals("save S.c status 2 108-109", events.get(9));
        // Outside a test a setter changes the global test.
        TACallback.setTestStatus(TATestState.STATUS_PASS);
        assertEquals(TATestState.STATUS_PASS, TACallback.getGlobalTestState().getStatus());
    }
}
