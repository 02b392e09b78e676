/*
 * Turns a classpath string into its entries after cutting out every bracketed substring and
 * logging what it removed. If the brackets cannot be matched, the whole original string is used
 * instead.
 */
package com.drarinex.capture.inst;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ECJOptions extends APIOptions {
  @Override
  public void addAll(String classpath, List<String> args) {
    boolean modified = false;
    String tcp = classpath;
    String ocp = classpath;

    // Need to repair classpath...
    while (tcp.matches(".*\\[.*\\].*")) {
      int index0 = tcp.indexOf('[');
      int index1 = tcp.indexOf(']');
      // A ']' before the first '[' fails this check: in "a]b[c]" index1 is 1 and index0 is 3. The
      // untouched original is then restored, even if earlier cuts were made.
      if (index0 >= 0 && index1 > index0) {
        // drop the bracketed part
        String removed = tcp.substring(index0, index1 + 1);
        logln("Removing substring: " + removed);
        // For example, "x.jar[v1]:y.jar" becomes "x.jar:y.jar".
        tcp = tcp.substring(0, index0) + tcp.substring(index1 + 1, tcp.length());
        modified = true;
      } else {
        // this looks like a classpath I cannot correct, so bail
        logln("Unexpected unmatched brackets: " + tcp);
        tcp = ocp;
        break;
      }
    }

    if (modified) {
      logln("Original path string: " + ocp);
      logln("Now using path string: " + tcp);
    }

    String[] bits = tcp.split(File.pathSeparator);
    args.addAll(Arrays.asList(bits));
  }
}
