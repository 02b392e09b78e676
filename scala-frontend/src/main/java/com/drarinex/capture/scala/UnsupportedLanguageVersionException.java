package com.drarinex.capture.scala;

/** Exception which occurs when unsupported Scala language version is found to be present */
public class UnsupportedLanguageVersionException extends RuntimeException {
  /**
   * Thrown by compile. main treats it as a skip and exits with 0.
   */
  public UnsupportedLanguageVersionException() {}
}
