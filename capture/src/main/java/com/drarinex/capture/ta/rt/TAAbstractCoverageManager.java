/*
 * Writes per-test metadata into a directory under the configured coverage directory, chosen from
 * the suite and test names. saveTest writes small text files for suite, test, status, start and
 * end time, and optionally the test source and its encoding. Subclasses store their own coverage
 * data beside them through createDataFileForTest, which ensures the directory exists and creates a
 * uniquely named file.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class TAAbstractCoverageManager implements TACoverageManager {
	protected final TAConfig taConfig;
	protected final Log taLog;
	
	public TAAbstractCoverageManager(TAConfig taConfig, Log taLog) {
		this.taConfig = taConfig;
		this.taLog    = taLog;
	}

	@Override
	public void saveTest(TATestState testState) {
		try {
			File testDir = getTestDir(testState.getSuiteName(), testState.getTestName());
			
			// The suite-name file acts as a marker. If it already exists, createNewFile fails and
			// none of the other files are written, so the first save for a test directory wins and
			// later saves leave its metadata unchanged.
			if (setNewFileContents(new File(testDir, "cov-suitename"), testState.getSuiteName())) {
				setNewFileContents(new File(testDir, "cov-testname"), testState.getTestName());
				setNewFileContents(new File(testDir, "cov-status"),TAUtils.statusToCovBuildString(testState.getStatus()));
				// Timestamps are written as seconds with a six-digit microsecond fraction: 1234567
				// ms gives 1234 and 567*1000 = 567000, written as 1234.567000.
				String startTimeStamp = Long.toString(testState.getStartTimeMillis()/1000) + "." + String.format("%06d", (testState.getStartTimeMillis()%1000) * 1000);
				String endTimeStamp = Long.toString(testState.getEndTimeMillis()/1000) + "." + String.format("%06d", (testState.getEndTimeMillis()%1000) * 1000);
				setNewFileContents(new File(testDir, "cov-teststart"), startTimeStamp);
				setNewFileContents(new File(testDir, "cov-testend"), endTimeStamp);
				if (testState.getTestSource() != TATestState.SOURCE_UNKNOWN) {
					String lineNumStr = "";
					// A line number of zero or less is left out, so only the path is written.
					if (testState.getTestSourceLineNumber() > 0) {
						lineNumStr = ":" + testState.getTestSourceLineNumber();
					}
					setNewFileContents(new File(testDir, "cov-testsource"), testState.getTestSource().toString() + lineNumStr);
				}
				if (testState.getTestSourceEncoding() != TATestState.SOURCE_ENCODING_UNKNOWN) {
					setNewFileContents(new File(testDir, "cov-testsource-encoding"), testState.getTestSourceEncoding());
				}
			}
		} catch (IOException e) {
			taLog.log(e);
		}
		
	}
	
	protected File getTestDir(String suiteName, String testName) {
		return new File(taConfig.getCoverageDir(), TAUtils.getSuiteAndTestDirs(suiteName, testName));
	}
	
	protected File createDataFileForTest(String suiteName, String testName, String extension) throws IOException {
		File dir = getTestDir(suiteName, testName);
		
		if(!dir.exists() && !dir.mkdirs()) {
			throw new IOException(String.format(DIR_CREATION_FAILED, dir.getAbsolutePath()));
		}
		
		// createTempFile adds a unique part after the test__ prefix, so repeated saves for the
		// same test do not overwrite each other.
		return File.createTempFile("test__", extension, dir);
	}
	
	
	
	private static final String  DIR_CREATION_FAILED				= "Unable to create required directory and/or it's parents %s";
	
	/**
	 * Returns false without writing when the file already exists, and true after writing the
	 * string as UTF-8. Missing parent directories are created first, and a failure to create them
	 * throws.
	 */
	private boolean setNewFileContents(File f, String s) throws IOException {
		FileOutputStream fos = null;
		
		try {
			File parentFile = f.getParentFile();
			
			if (parentFile == null) {
				throw new IOException(String.format("unable to get parent directory of %s", f));
			}
			
			if (!parentFile.exists() && !parentFile.mkdirs()) {
				throw new IOException(String.format(DIR_CREATION_FAILED, parentFile.getAbsolutePath()));
			}
			
			if (!f.createNewFile()) {
			    return false;
			}
			
			fos = new FileOutputStream(f);
			fos.write(s.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
