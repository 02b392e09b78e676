/*
 * Splits the classpath on the platform path separator with no repair, and passes arguments through
 * without splitting attached --option=value forms.
 */
package com.drarinex.capture.inst;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SjavacOptions extends APIOptions {
    @Override
    public void addAll(String classpath, List<String> args) {
        String[] bits = classpath.split(File.pathSeparator);
        args.addAll(Arrays.asList(bits));
    }

    @Override
    public String[] normalizeArgumentAttachment(String[] args) {
        // no normalization necessary
        return args;
    }
}
