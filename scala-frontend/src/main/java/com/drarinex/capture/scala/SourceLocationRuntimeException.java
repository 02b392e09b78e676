package com.drarinex.capture.scala;

/** Runtime exception that adds the source location where translation failed. */
class SourceLocationRuntimeException extends RuntimeException {

  Exception originalException;

  /**
   * Constructor.
   *
   * @param originalException original exception
   * @param fileName file path
   * @param line line number
   * @param col column number
   */
  public SourceLocationRuntimeException(
      Exception originalException, String fileName, int line, int col) {
    // No cause is attached. The original exception is kept in a field, and toString uses its class
    // name.
    super(
        appendSourceLocToMessage(originalException.getMessage(), fileName, line, col),
        null,
        false,
        true);
    setStackTrace(originalException.getStackTrace());
    this.originalException = originalException;
  }

  private static String appendSourceLocToMessage(
      String msg, String fileName, int line, int col) {
    // A null or empty message falls back to "Exception", for example "Exception while translating
    // near A.scala (line= 3, col= 7)".
    String additionalText = "Exception";
    if (msg != null && !msg.isEmpty()) {
      additionalText = msg;
    }
    return String.format(
        "%s while translating near %s (line= %d, col= %d)",
        additionalText,
        fileName,
        line,
        col);
  }

  @Override
  public String toString() {
    // Reports the original exception's class, not this wrapper's class.
    return originalException.getClass().getName() + ": " + getMessage();
  }
}
