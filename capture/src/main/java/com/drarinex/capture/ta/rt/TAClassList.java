/*
 * Answers, per class name, whether to instrument it and its source path.
 */
package com.drarinex.capture.ta.rt;

public interface TAClassList {

    boolean shouldInstrument(String className);

    String getSourcePath(String className);

}
