/*
 * Saves Cobertura coverage for each finished test as a serialized ProjectData file in that test's
 * directory, then writes the test metadata through the base class. Coverage is gathered from
 * TouchCollector at save time, and resetCoverage does nothing here. When the config asks for
 * optimization, reflective handles to private Cobertura fields are obtained once in the
 * constructor and used to strip the data before writing. Standard output and error are sent to a
 * discarding stream during collection and restored afterwards.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.capture.cobertura.coveragedata.ClassData;
import com.drarinex.capture.cobertura.coveragedata.CoverageData;
import com.drarinex.capture.cobertura.coveragedata.CoverageDataContainer;
import com.drarinex.capture.cobertura.coveragedata.LineData;
import com.drarinex.capture.cobertura.coveragedata.ProjectData;
import com.drarinex.capture.cobertura.coveragedata.TouchCollector;
import com.drarinex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TACoberturaCoverageManager extends TAAbstractCoverageManager implements DoNotInstrument, TACoverageManager {
    private final PrintStream devNull;
    private final Field coverageDataChildrenField;
    private final Field lineDataJumpsField;
    private final Field lineDataSwitchesField;
    private final Field lineDataMethodDescriptorField;
    private final Field lineDataMethodNameField;

    public TACoberturaCoverageManager(TAConfig taConfig, Log taLog)
            throws SecurityException, NoSuchFieldException, UnsupportedEncodingException {
        super(taConfig, taLog);
        // The Field handles are looked up only with optimization on and are null otherwise;
        // stripData uses them, so it is called only under the same flag. A field name that is not
        // found makes the constructor throw NoSuchFieldException.
        if (taConfig.isOptimizeCobertura()) {
            coverageDataChildrenField = CoverageDataContainer.class.getDeclaredField("children");
            coverageDataChildrenField.setAccessible(true);

            lineDataJumpsField = LineData.class.getDeclaredField("jumps");
            lineDataJumpsField.setAccessible(true);
            lineDataSwitchesField = LineData.class.getDeclaredField("switches");
            lineDataSwitchesField.setAccessible(true);
            lineDataMethodDescriptorField = LineData.class.getDeclaredField("methodDescriptor");
            lineDataMethodDescriptorField.setAccessible(true);
            lineDataMethodNameField = LineData.class.getDeclaredField("methodName");
            lineDataMethodNameField.setAccessible(true);
        } else {
            coverageDataChildrenField = null;

            lineDataJumpsField = null;
            lineDataSwitchesField = null;
            lineDataMethodDescriptorField = null;
            lineDataMethodNameField = null;
        }

        // Swallows all output written to it
        devNull = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {}
        }, true, "UTF-8");
    }

    @Override
    public void resetCoverage() {
    }

    @Override
    public void saveTest(TATestState testState) {
        taLog.logDebug("Test finished: "
                + testState.getSuiteName() + " | " + testState.getTestName()
                + " [" + TAUtils.statusToCovBuildString(testState.getStatus()) + "] | "
                + new Date());
        try {
            // The current streams are captured before redirecting, so the finally block can
            // restore them even when collection fails.
            final PrintStream savedOut = System.out;
            final PrintStream savedErr = System.err;
            // A new uniquely named .ser file is created before collection. If Cobertura fails with
            // IncompatibleClassChangeError, the file is deleted again.
            File cobFile = createDataFileForTest(testState.getSuiteName(), testState.getTestName(), ".ser");

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                System.setOut(devNull);
                System.setErr(devNull);

                ProjectData projectData = new ProjectData();
                // Copies the hits recorded by instrumented code into the new, empty ProjectData.
                TouchCollector.applyTouchesOnProjectData(projectData);

                taLog.logDebug(String.format("Saving Cobertura project data for %d classes", projectData.getNumberOfClasses()));

                if (taConfig.isOptimizeCobertura())
                    stripData(projectData);

                fos = new FileOutputStream(cobFile);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(projectData);
            } catch (IncompatibleClassChangeError e) {
                taLog.logDebug(e);
                taLog.log("WARNING: Caught java.lang.IncompatibleClassChangeError "
                        + "while processing coverage data for test " + testState.getTestName()
                        + " in suite " + testState.getSuiteName());
                taLog.log("WARNING: This exception will cause some coverage to be lost. "
                        + "It can be worked around by using --java-coverage=jacoco");
                if (!cobFile.delete()) {
                    taLog.log("Failed to delete empty coverage file " + cobFile);
                }
            } finally {
                // The object stream is closed before the file stream it wraps.
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
                System.setOut(savedOut);
                System.setErr(savedErr);
            }

            taLog.logDebug(String.format("Saved Cobertura project data: %s", cobFile));
            taLog.logDebug(String.format("File length: %d", cobFile.length()));

            // Metadata is written after the coverage file, so the base class marker check does not
            // stop the .ser file from being written; each save adds a new one.
            super.saveTest(testState);
        } catch (Throwable t) {
            taLog.log(t);
        }
    }

    // Drops unhit lines and per-line details that are not needed in the saved data
    @SuppressWarnings("unchecked")
    private void stripData(ProjectData projectData) throws IllegalArgumentException, IllegalAccessException {
        for (Object classDataObj : projectData.getClasses()) {
            ClassData classData = (ClassData) classDataObj;
            Set<String> methodNamesAndDescriptors = classData.getMethodNamesAndDescriptors();
            if (methodNamesAndDescriptors != null) {
                methodNamesAndDescriptors.clear();
            }
            classData.setSourceFileName(null);
            Map<Object, CoverageData> classDataChildren = (Map<Object, CoverageData>) coverageDataChildrenField.get(classData);
            Iterator<CoverageData> iter = classDataChildren.values().iterator();
            while (iter.hasNext()) {
                LineData lineData = (LineData) iter.next();
                if (lineData.getHits() == 0) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the map's values.
                    iter.remove();
                } else {
                    lineDataJumpsField.set(lineData, null);
                    lineDataSwitchesField.set(lineData, null);
                    lineDataMethodDescriptorField.set(lineData, null);
                    lineDataMethodNameField.set(lineData, null);
                }
            }
        }
    }
}
