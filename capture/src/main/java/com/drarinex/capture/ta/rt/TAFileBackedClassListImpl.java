/*
 * Fills the instrumentation class list once, at construction, from the given file using the
 * inherited parser; a missing file is only logged.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class TAFileBackedClassListImpl extends TAAbstractClassListImpl implements DoNotInstrument {

    public TAFileBackedClassListImpl(File classListFile, Log taLog) {
        super(taLog);
        try {
            readInstrumentationClassList(new FileInputStream(classListFile));
        } catch (FileNotFoundException e) {
            taLog.log(e);
        }
    }
}
