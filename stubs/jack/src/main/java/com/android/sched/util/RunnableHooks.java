/*
 * Stand-in for Jack's RunnableHooks (Android's retired Jack compiler is on no registry here): the
 * third parameter of the Jack entry point; hooks added here run when the compile ends.
 */
package com.android.sched.util;

import java.util.ArrayList;
import java.util.List;

public class RunnableHooks {
    private final List<Runnable> hooks = new ArrayList<Runnable>();

    public synchronized void addHook(Runnable hook) {
        hooks.add(hook);
    }

    public synchronized void runHooks() {
        for (Runnable r : hooks) {
            r.run();
        }
        hooks.clear();
    }
}
