/*
 * Splits the classpath on the platform path separator with no repair, and keeps the inherited
 * --option=value splitting.
 */
package com.drarinex.capture.inst;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SunOptions extends APIOptions {
    @Override
    public void addAll(String classpath, List<String> args) {
        String[] bits = classpath.split(File.pathSeparator);
        args.addAll(Arrays.asList(bits));
    }
}
