/*
 * Accumulates wall-clock milliseconds per phase, with one phase running at a time: starting a
 * phase stops the previous one and adds its elapsed time to that phase's total. printTimings
 * reports each phase, the remainder since construction as "Other", and the total.
 */
package com.drarinex.capture.scala;

import java.util.EnumMap;
import java.util.Map;

public class Timer {
  private Timings currentTimer;
  private long startTime;
  private Map<Timings, Long> times = new EnumMap<Timings, Long>(Timings.class);
  private long jvmStartTime;

  private static final String TIMING_FORMAT = "%-20s %10.2f (elapsed)%n";

  Timer() {
    // -1 marks that no phase is running.
    startTime = -1;
    jvmStartTime = System.currentTimeMillis();
  }

  public void startTimer(Timings timer) {
    if (isRunning()) {
      stop();
    }
    startTime = System.currentTimeMillis();
    currentTimer = timer;
  }

  public void stop() {
    if (!isRunning()) {
      throw new IllegalStateException("no timer running");
    }
    long curTime = System.currentTimeMillis();
    long existingDuration = 0;
    if (times.containsKey(currentTimer)) {
      existingDuration = times.get(currentTimer);
    }
    // Repeated intervals of the same phase add up.
    times.put(currentTimer, existingDuration + (curTime - startTime));
    startTime = -1;
  }

  public void printTimings() {
    if (isRunning()) {
      stop();
    }
    long endTime = System.currentTimeMillis();
    long totalTime = endTime - jvmStartTime;
    long accumTime = 0;
    // EnumMap iterates in declaration order; with 10000 ms total and phases summing to 9200, Other
    // prints 0.80.
    for (Map.Entry<Timings, Long> entry : times.entrySet()) {
      printTiming(entry.getKey().desc, entry.getValue());
      accumTime += entry.getValue();
    }
    printTiming("Other", totalTime - accumTime);
    printTiming("Total in JVM", totalTime);
  }

  private void printTiming(String name, long timeInMillis) {
    System.out.printf(TIMING_FORMAT, name, timeToSec(timeInMillis));
  }

  private boolean isRunning() {
    return startTime != -1;
  }

  private static double timeToSec(long time) {
    return time / 1000.0;
  }
}
