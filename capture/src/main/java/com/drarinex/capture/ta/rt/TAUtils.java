/*
 * Static helpers for test capture: hex MD5 digests, suite and test names read from the environment
 * with a "default" fallback, a nested directory path derived from both names, and status codes
 * mapped to text.
 */
package com.drarinex.capture.ta.rt;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class TAUtils implements DoNotInstrument {
  private static final String DEFAULT_SUITE_NAME = "default";
  private static final String DEFAULT_TEST_NAME = "default";

  public static String md5(byte[] data) {
      String digest = null;
      try {
        MessageDigest mds = MessageDigest.getInstance("MD5");
        digest = toHex(mds.digest(data));
       } catch (Exception e) {
           // Any failure here, such as MD5 being unavailable, yields this fixed marker instead of
           // throwing.
           digest = "no_checksum";
       }
      return digest;
  }

  public static String toHex(byte[] b) {
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i< b.length; i++) {
          // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather than a
          // sign-extended "ffffffff".
          String hex = Integer.toHexString(0xFF & b[i]);
          // Pads single digits, e.g. 10 gives "a" and then "0a", so every byte yields exactly two
          // characters.
          if (hex.length() == 1) {
              hexString.append('0');
          }
          hexString.append(hex);
      }
      return hexString.toString();
  }

  public static String getSuiteNameFromEnvironment() {
    String suiteName = System.getenv("DRARINEX_SUITE_NAME");
    // An unset variable and an empty one both fall back to the default.
    if (suiteName == null || suiteName.length() == 0) {
      suiteName = DEFAULT_SUITE_NAME;
    }
    return suiteName;
  }

  public static String getTestNameFromEnvironment() {
    String testName = System.getenv("DRARINEX_TEST_NAME");
    if (testName == null || testName.length() == 0) {
      testName = DEFAULT_TEST_NAME;
    }
    return testName;
  }

  public static String getSuiteAndTestDirs(String suiteName, String testName) {
    byte [] bytes = null;
    try {
      bytes = (suiteName + testName).getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Cannot really happen
      throw new RuntimeException(e);
    }
    // The first four hex characters each become one directory level and the rest the final name,
    // e.g. a digest starting "3f9a" gives 3/f/9/a/ followed by the remaining 28 characters on a
    // system whose separator is '/'.
    String suiteAndTestMd5 = md5(bytes);
    StringBuilder suiteAndTestMd5Dirs = new StringBuilder();
    suiteAndTestMd5Dirs.append(suiteAndTestMd5.charAt(0));
    suiteAndTestMd5Dirs.append(File.separator);
    suiteAndTestMd5Dirs.append(suiteAndTestMd5.charAt(1));
    suiteAndTestMd5Dirs.append(File.separator);
    suiteAndTestMd5Dirs.append(suiteAndTestMd5.charAt(2));
    suiteAndTestMd5Dirs.append(File.separator);
    suiteAndTestMd5Dirs.append(suiteAndTestMd5.charAt(3));
    suiteAndTestMd5Dirs.append(File.separator);
    suiteAndTestMd5Dirs.append(suiteAndTestMd5.substring(4));
    return suiteAndTestMd5Dirs.toString();
  }

  public static String statusToCovBuildString(int testStatus) {
    switch (testStatus) {
      case TATestState.STATUS_FAIL:
        return "fail";
      case TATestState.STATUS_PASS:
        return "pass";
      case TATestState.STATUS_UNKONWN:
        return "unknown";
      default:
        // Any code other than the three status constants is rejected.
        throw new RuntimeException("Unknown test status code");
    }
  }
}
