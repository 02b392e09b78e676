/*
 * Checked exception carrying a message about a failed native compilation.
 */
package com.drarinex.capture.scala;

public class NativeCompilationFailureException extends Exception {

  public NativeCompilationFailureException(String msg) {
    super(msg);
  }
}
