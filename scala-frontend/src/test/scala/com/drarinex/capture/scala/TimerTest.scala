/*
 * Checks that Timer adds up the time spent in each phase across separate stretches, and that
 * printTimings lists the phases in a fixed order, followed by Other and the total.
 */
package com.drarinex.capture.scala

import java.io.{ByteArrayOutputStream, PrintStream}

import org.junit.Assert._
import org.junit.Test

class TimerTest {
  @Test def aPhaseEnteredTwiceAddsUpAndPhasesPrintInOrder(): Unit = {
    val timer = new Timer
    timer.startTimer(Timings.BACKEND)
    Thread.sleep(30)
    // Starting a phase ends the running one. Back End gets two stretches of 30 ms, so at least
    // 0.06 s, while Init gets almost none.
    timer.startTimer(Timings.INIT)
    timer.startTimer(Timings.BACKEND)
    Thread.sleep(30)
    val bytes = new ByteArrayOutputStream
    val out = System.out
    // printTimings writes to System.out, which is captured here and restored in finally.
    System.setOut(new PrintStream(bytes, true))
    try timer.printTimings() finally System.setOut(out)

    // Columns are split on runs of two or more spaces.
    val lines = bytes.toString.split("\n").map(_.split(" {2,}"))
    // Init is printed before Back End even though it started later.
    assertEquals(Seq("Init", "Back End", "Other", "Total in JVM"), lines.map(_(0)).toSeq)
    assertTrue(lines(1)(1), lines(1)(1).split(" ")(0).toDouble >= 0.06)
  }

  @Test(expected = classOf[IllegalStateException])
  def stopWithNoPhaseRunning(): Unit = new Timer().stop()
}
