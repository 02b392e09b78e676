package com.drarinex.util;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Provides access to a 'log' stream that can be used for logging Drarinex auxiliary agent messages.
 */
public interface Log {

  /**
   * Provides access to a stream that allows message logging.
   * @return a {@link PrintStream} used by the Capture system to log its messages.
   */
  public PrintStream log();


  /**
   * Logs a string, ignoring any exceptions thrown by the logging facility.
   *
   * @param theString The string to be logged.
   */
  public void log(String theString);


  /**
   * Logs a string to a debug-only log stack.
   * @param theString The string to be logged in the debug-only log stack.
   */
  public void logDebug(String theString);


  /**
   * Logs an exception, ignoring any exceptions thrown by the logging facility.
   *
   * @param theException The exception to be logged.
   */
  public void log(Throwable theException);


  /**
   * Logs an exception to a debug-only log stack.
   * @param theException The exception to be logged in the debug-only log stack.
   */
  public void logDebug(Throwable theException);
  
  
  /**
   * Copies the contents of an input stream to the log.
   * @param is {@link InputStream} to be logged
   */
  public void log(InputStream is);
}
