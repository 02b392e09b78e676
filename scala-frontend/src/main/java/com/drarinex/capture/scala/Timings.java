/*
 * Compilation phases measured by Timer, each with its printed label.
 */
package com.drarinex.capture.scala;

public enum Timings {
  INIT("Init"),

  FRONTEND("Front End"),

  MIDDLEEND("Middle End"),

  BACKEND("Back End");

  public final String desc;

  private Timings(String d) {
    desc = d;
  }
}
