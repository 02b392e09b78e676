package com.drarinex.capture.inst;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A common point to handle language API differences
 */
public abstract class APIOptions {
  private PrintStream log;

  public APIOptions() {
    log = null;
  }

  public void setLogger(PrintStream log) {
    this.log = log;
  }

  public void logln(String message) {
    if (log != null)
      log.println(message);
  }

  /**
   * Add all of the entries of the specified path string to the given list
   */
  public abstract void addAll(String classpath, List<String> args);

  /**
   * Splits arguments of the form <code>--option=value</code> into two separate
   * arguments, <code>--option</code> and <code>value</code>. Other arguments are
   * passed through unchanged.
   * @param args The arguments
   * @return The normalized arguments
   */
  public String[] normalizeArgumentAttachment(String[] args) {
    List<String> ret = new ArrayList<String>();
    for(String arg : args) {
      if(arg.startsWith("--")) {
        if(arg.contains("=")) {
          // The limit of 2 splits only at the first '=': "--a=b=c" becomes "--a" and "b=c", and
          // "--a=" becomes "--a" and an empty string.
          ret.addAll(Arrays.asList(arg.split("=", 2)));
        } else {
          ret.add(arg);
        }
      } else {
        ret.add(arg);
      }
    }
    // When nothing was split, ret has the same size as args, so the result is copied into args
    // itself.
    return ret.toArray(args);
  }
}
