package com.drarinex.capture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public final class CaptureUtils {
    /**
     * The agent arguments; rewritten compiler methods hand them to the instrumentation as its
     * capture arguments.
     */
    private static String captureOptions;

    private CaptureUtils() {
    }

    public static void setCaptureOptions(String agentArgs) {
        captureOptions = agentArgs;
    }

    public static String getCaptureOptions() {
        return captureOptions;
    }

    /**
     * Reads the compiler entry points from a properties resource of the agent. Each value is
     * "class method descriptor optionsClass instrumentorClass", separated by white space; the keys
     * only name the entries, which are returned in key order. A missing resource gives none.
     */
    public static CompilerInfo[] getInstrumentationClasses(String resourceName) {
        Properties properties = new Properties();
        InputStream is = CaptureUtils.class.getClassLoader().getResourceAsStream(resourceName);
        if (is == null) {
            return new CompilerInfo[0];
        }
        try {
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resourceName, e);
        }

        List<CompilerInfo> result = new ArrayList<CompilerInfo>();
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            String[] parts = properties.getProperty(key).trim().split("\\s+");
            if (parts.length != 5) {
                throw new IllegalArgumentException(String.format(
                        "%s: entry '%s' needs class, method, descriptor, options and instrumentor", resourceName, key));
            }
            result.add(new CompilerInfo(parts[0], parts[1], parts[2], parts[3], parts[4]));
        }
        return result.toArray(new CompilerInfo[result.size()]);
    }
}
