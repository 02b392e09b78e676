/*
 * Holds the set of classes chosen for instrumentation and the source path recorded for each,
 * filled by parsing a UTF-8 text stream. Subclasses call readInstrumentationClassList with a
 * stream. Each accepted line adds one entry to the shared classList, which shouldInstrument and
 * getSourcePath then query by slash-separated class name.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public abstract class TAAbstractClassListImpl implements TAClassList {
    protected Log taLog;

    protected TAAbstractClassListImpl(Log taLog) {
        this.taLog = taLog;
    }

    /**
     * Maps a slash-separated class name to its source path, or to null when no path was given. It
     * also keeps a timestamp that subclasses can compare against a source's modification time.
     */
    public static class ClassList implements DoNotInstrument {
        private long lastUpdate = 0;
        private HashMap<String, String> capturedClasses = new HashMap<String, String>();

        public void add(String className, String sourcePath) {
            // A repeated class name replaces the earlier source path.
            capturedClasses.put(className, sourcePath);
        }

        public void setLastUpdate(long updateTime) {
            lastUpdate = updateTime;
        }

        /**
         * True only when sourceModified is strictly later than the last recorded update; with the
         * initial value of zero, any positive time counts as newer.
         */
        public boolean needsUpdate(long sourceModified) {
            return sourceModified > lastUpdate;
        }

        public int size() {
            return capturedClasses.size();
        }

        public boolean containsClass(String className) {
            return capturedClasses.keySet().contains(className);
        }

        public String getSourcePath(String className) {
            return capturedClasses.get(className);
        }

    }

    protected ClassList classList = new ClassList();

    /**
     * Reads lines of the form name or name,path. For example, the line com.x.Foo, "src/Foo.java"
     * yields key com/x/Foo with path src/Foo.java. An IOException is logged rather than thrown, so
     * entries read before the failure stay in the list.
     */
    protected void readInstrumentationClassList(InputStream is) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                String className;
                String sourcePath;
                if (line.length() == 0)
                    continue;
                int comma = line.indexOf(',');
                if (comma == -1) {
                    className = line.trim();
                    sourcePath = null;
                } else {
                    className = line.substring(0, comma).trim();
                    sourcePath = line.substring(comma + 1, line.length()).trim();
                    // Only one pair of surrounding double quotes is removed, and a path left empty
                    // becomes null.
                    if (sourcePath.startsWith("\"") && sourcePath.endsWith("\""))
                        sourcePath = sourcePath.substring(1, sourcePath.length() - 1);
                    if (sourcePath.length() == 0)
                        sourcePath = null;
                }
                // Names that are not dotted Java identifiers are skipped silently, such as a name
                // containing a space or ending in a dot.
                if (className.matches("([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*")) {
                    // Keys use slashes, so lookups must pass internal-form names such as
                    // com/x/Foo.
                    className = className.replace('.', '/');
                    classList.add(className, sourcePath);
                }
            }
        } catch (IOException e) {
            taLog.log(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    taLog.log(e);
                }
            }
        }
    }

    @Override
    public boolean shouldInstrument(String className) {
        return classList.containsClass(className);
    }

    @Override
    public String getSourcePath(String className) {
        return classList.getSourcePath(className);
    }
}
