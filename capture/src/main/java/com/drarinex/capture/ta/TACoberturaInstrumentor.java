/*
 * Instruments each loaded class in three passes over the same bytes. The first pass finds lines
 * duplicated by finally blocks, the second builds a ClassMap of coverage counters and records it
 * into the shared ProjectData, and the third injects counter code and then test callbacks through
 * TACoberturaTestClassVisitor. Both methods are synchronized on the instance because they share
 * projectData, which runInstrumentation creates lazily. instrumentorEnd must come after the
 * classes have been processed. It merges projectData with any metadata already in the file, under
 * an exclusive file lock, and writes the result back, so separate runs that share the file
 * accumulate their classes.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.asm.ClassReader;
import com.drarinex.capture.asm.ClassVisitor;
import com.drarinex.capture.asm.ClassWriter;
import com.drarinex.capture.asm.Opcodes;
import com.drarinex.capture.asm.util.CheckClassAdapter;
import com.drarinex.capture.cobertura.coveragedata.ProjectData;
import com.drarinex.capture.cobertura.instrument.pass1.DetectDuplicatedCodeClassVisitor;
import com.drarinex.capture.cobertura.instrument.pass2.BuildClassMapClassVisitor;
import com.drarinex.capture.cobertura.instrument.pass3.InjectCodeClassInstrumenter;
import com.drarinex.capture.cobertura.instrument.tp.ClassMap;
import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class TACoberturaInstrumentor extends TAAbstractInstrumentor
	implements DoNotInstrument, TAInstrumentor {
	
	/**
	 * Compared exactly against a RuntimeException message in runInstrumentation; a match leaves
	 * the class uninstrumented instead of propagating the error.
	 */
	private static final String METHOD_CODE_TOO_LARGE_MESSAGE = "Method code too large!";
		
	/**
	 * Static and shared by every instance; passed to both the class-map pass and the
	 * code-injection pass so the two passes apply the same exclusions.
	 */
	private final static Collection<Pattern> ignoreRegexes = new ArrayList<Pattern>();
	private final static Set<String> ignoredMethods = new TreeSet<String>();
	
	/**
	 * Null until the first class is instrumented; it then accumulates one entry per visited class
	 * until instrumentorEnd saves it.
	 */
	private ProjectData projectData;
	
	public TACoberturaInstrumentor(TAClassList taCompiledClassList,
			TAInstrumentationCache taInstrumentationCache, TAConfig taConfig, Log taLog) {
		super(taCompiledClassList, taInstrumentationCache, taConfig, taLog);
		
		File dataFile = taConfig.getCoberturaMetaDataFile();
		taLog.logDebug(String.format("using data file: %s (%s)", dataFile, (dataFile.exists() ? "exists" : "does not exist")));
	}
	
	@Override
	synchronized void instrumentorEnd() {
		// Without any processed class there is nothing to save, and the file is left untouched.
		if (projectData == null) return;
		
		RandomAccessFile file = null;
		FileChannel channel = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		FileLock lock = null;
		
		try {
			ProjectData oldData = null;
			
			File dataFile = taConfig.getCoberturaMetaDataFile();
			File parentFile = dataFile.getParentFile();
			// getParentFile returns null for a bare relative name such as "x.ser", and the
			// directory check below needs a parent.
			if (parentFile == null) throw new IOException(String.format("unable to get parent directory of %s", dataFile));
			if (!parentFile.exists()) {
				if (!parentFile.mkdirs()) {
				    throw new IOException("Unable to create required directory and/or it's parents "  + parentFile.getAbsolutePath());
				}
			}
		
			file = new RandomAccessFile(dataFile, "rw"); 
			channel = file.getChannel();
			// Blocks until an exclusive lock is granted, so the read-merge-write sequence below is
			// not interleaved with another process that locks the same file.
			lock = channel.lock();
			// A zero-length file was just created or never written, so there is no earlier
			// metadata to merge.
			if (channel.size() > 0) {
				taLog.log(String.format("Loading instrumentation metadata from: %s", dataFile));
				ois = new ObjectInputStream(Channels.newInputStream(channel));
				oldData = (ProjectData) ois.readObject();
				if (oldData != null) {
					taLog.logDebug(String.format("Loaded metadata object ( %d classes)", oldData.getNumberOfClasses()));
					// Old data is merged into the current object, so classes recorded by earlier
					// runs survive the overwrite below.
					projectData.merge(oldData);
				} else {
					taLog.logDebug("Metada object is null");
				}
			}
			
			taLog.log(String.format("Saving instrumentation metadata to: %s", dataFile));
			// Truncating before writing matters: if the new serialized object were shorter than
			// the old one, stale trailing bytes would remain after it.
			channel.truncate(0);
			channel.position(0);
			oos = new ObjectOutputStream(Channels.newOutputStream(channel));
			oos.writeObject(projectData);
			// Everything is written out while the lock is still held.
			oos.flush();
			taLog.logDebug(String.format("Saved metadata object (%d classes)", projectData.getNumberOfClasses()));
			
		} catch (Exception e) {
 			// Any failure is only logged, so instrumentation continues even when the metadata
 			// could not be saved.
 			taLog.log(e);
 		} finally {
 			// Each release or close has its own try, so one failing close does not skip the
 			// others.
 			try { if (lock != null) { lock.release(); } } catch (IOException e) { taLog.log(e); }
 			try { if (oos != null) { oos.close(); } } catch (IOException e) { taLog.log(e); }
			try { if (ois != null) { ois.close(); } } catch (IOException e) { taLog.log(e); }
			try { if (channel != null) { channel.close(); } } catch (IOException e) { taLog.log(e); }
			try { if (file != null) { file.close(); } } catch (IOException e) { taLog.log(e); }
		} 
	}

	@Override
	synchronized byte[] runInstrumentation(byte[] classBytes,
			String className, ClassLoader loader) {
		
		if (projectData == null) {
			projectData = new ProjectData();
		}
		
		try {
			ClassReader classReader = new ClassReader(classBytes);
			
			int readerFlags = 0;
			int writerFlags = ClassWriter.COMPUTE_MAXS;
			// Classes at version 1.6 or later carry stack map frames that must match the injected
			// code, so frames are expanded on reading and recomputed on writing; older classes
			// only need max stack and locals recomputed.
			if (this.getClassVersion(classReader) >= Opcodes.V1_6) {
				readerFlags = ClassReader.EXPAND_FRAMES;
				writerFlags = ClassWriter.COMPUTE_FRAMES;
			}
				
			//find duplicate lines caused by finally blocks
			DetectDuplicatedCodeClassVisitor duplicatedCodeVisitor = new DetectDuplicatedCodeClassVisitor(null);
			classReader.accept(duplicatedCodeVisitor, 0);
	
			//build the class map of counters
			Map<Integer, Map<Integer, Integer>> duplicatedLinesCollector = duplicatedCodeVisitor.getDuplicatesLinesCollector();
			BuildClassMapClassVisitor classMapVisitor = new BuildClassMapClassVisitor(
					null, ignoreRegexes, duplicatedLinesCollector, ignoredMethods);
			classReader.accept(classMapVisitor, readerFlags);
			ClassMap classMap = classMapVisitor.getClassMap();
			// The class is registered in projectData even when it will not be instrumented, with
			// the flag telling which case applies.
			classMap.applyOnProjectData(projectData, classMapVisitor.shouldBeInstrumented());
	
			//instrument the class
			if (classMapVisitor.shouldBeInstrumented()) {
				// The visitor chain runs reader, CheckClassAdapter, InjectCodeClassInstrumenter,
				// TACoberturaTestClassVisitor, writer, so counter code is injected first and the
				// test callbacks are woven around the result.
				ClassWriter classWriter = new TACoberturaClassWriter(writerFlags, loader, taLog);
				ClassVisitor testVisitor = new TACoberturaTestClassVisitor(classWriter, taConfig, loader, taLog);
				// Counter ids must be assigned before the injector runs, because the injected code
				// refers to them.
				classMap.assignCounterIds();
				InjectCodeClassInstrumenter codeInstrumenter = new InjectCodeClassInstrumenter(
						testVisitor, ignoreRegexes, false, classMap,
						duplicatedLinesCollector, ignoredMethods);
				CheckClassAdapter checkClassAdapter = new CheckClassAdapter(codeInstrumenter);
				classReader.accept(checkClassAdapter, readerFlags);
				classBytes = classWriter.toByteArray();
			}
		} catch (RuntimeException e) {
			// Only the too-large message is tolerated; classBytes then still holds the input
			// bytes, which are returned unchanged. Any other runtime exception propagates.
			if (e.getMessage() != null && e.getMessage().equals(METHOD_CODE_TOO_LARGE_MESSAGE)) {
				taLog.log("Instrumentation causes a method to exceed maximum method size: Aborting instrumentation of "
						+ className);
			} else {
				throw e;
			}
		} catch (Exception e) {
			taLog.log(e);
			// Checked exceptions and linkage errors, such as a class failing to load while frames
			// are computed, make this method return null.
			classBytes = null;
		} catch (LinkageError e) {
			taLog.log(e);
			classBytes = null;
		}

		return classBytes;
	}
}
