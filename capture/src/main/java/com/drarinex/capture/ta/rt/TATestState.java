package com.drarinex.capture.ta.rt;

import java.io.File;

/**
 * Contains information about the outcome of the test. Some of the fields can be defined
 * through environment variables or properties. Only test status must be obtained
 * programmatically.
 */
public interface TATestState {
  /**
   * Only these three status codes are accepted by TAUtils.statusToCovBuildString. Any other value
   * makes it throw.
   */
  static final int STATUS_FAIL = 0;
  static final int STATUS_PASS = 1;
  static final int STATUS_UNKONWN = 2;
  static final File SOURCE_UNKNOWN = null;
  static final String SOURCE_ENCODING_UNKNOWN = null;
  static final int SOURCE_LINE_NUMBER_UNKNOWN = -1;

  long getStartTimeMillis();
  long getEndTimeMillis();
  String getSuiteName();
  String getTestName();
  int getStatus();
  File getTestSource();
  int getTestSourceLineNumber();
  String getTestSourceEncoding();
}
