/*
 * Stores and fetches instrumented class bytes as files in the configured instrumentation cache
 * directory, one file per class name and MD5 pair. Both public methods synchronize on this
 * instance, so threads sharing one cache object take turns. Each method also holds an OS file lock
 * while it touches the file: exclusive for writing, shared for reading. That lets separate
 * processes sharing the directory avoid seeing an entry while it is being rewritten. I/O failures
 * are reported through the result instead of being thrown: a write returns false and a read
 * returns null.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;

/**
 * A byte code cache (thread-safe and process-safe) using the filesystem.
 */
public class TAInstrumentationCacheImpl implements DoNotInstrument, TAInstrumentationCache
{
    /**
     * Supplies the cache directory on every lookup, so the directory is read fresh for each call
     * rather than fixed at construction.
     */
    TAConfig taConfig;
    Log taLog;

    public TAInstrumentationCacheImpl(TAConfig taConfig, Log taLog) {
        this.taConfig = taConfig;
        this.taLog = taLog;
    }

    /**
     * The entry path is the cache directory, then the class name, then ".class." and the MD5. For
     * example, "a/b/C" with md5 "9f" gives <cacheDir>/a/b/C.class.9f. Any '/' in the class name
     * becomes a nested directory, and a different MD5 of the input bytes never matches an older
     * entry.
     */
    private File getCachedFile(String className, String md5) {
        File cacheDir = taConfig.getInstrumentationCacheDir();
        String ext = ".class." + md5;
        return new File(cacheDir, className + ext);
    }

    @Override
    public synchronized boolean setCachedInstClass(
        String className,
        byte[] contents,
        String classBytesMD5
    ) {
        File f = getCachedFile(className, classBytesMD5);

        // Make sure the containing directory exists
        File parentFile = f.getParentFile();
        // A path with no parent component leaves no directory to create, so the entry is not
        // written.
        if (parentFile == null) {
            taLog.log("instrumentation cache: unable to get parent directory of " + f);
            return false;
        }
        // The mkdirs result is ignored; if the directory cannot be made, opening the file below
        // fails with FileNotFoundException, an IOException handled by the catch.
        parentFile.mkdirs();

        RandomAccessFile classFile = null;
        FileChannel channel = null;
        FileLock lock = null;
        OutputStream os = null;
        taLog.logDebug("cache: writing: " + f);
        try {
            classFile = new RandomAccessFile(f, "rw");
            channel = classFile.getChannel();
            // Blocks until no other process holds any lock on the file, so readers holding shared
            // locks finish first and later readers wait for this write.
            lock = channel.lock();
            // Truncating drops old bytes first; without it, rewriting a 120-byte entry with 100
            // bytes would leave 20 stale bytes at the end.
            channel.truncate(0);
            channel.position(0);
            os = Channels.newOutputStream(channel);
            os.write(contents);
            // The finally block still runs after this return, so the lock is released and every
            // resource is closed before the caller sees true.
            return true;
        } catch (IOException e) {
            checkAndLogPotentiallySpuriousException(e);
            return false;

        } finally {
            // Each close sits in its own try so that one failure is logged without skipping the
            // remaining closes.
            try {
                if (lock != null) {
                    lock.release();
                }
            } catch (IOException e) {
                taLog.log(e);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                taLog.log(e);
            }
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                taLog.log(e);
            }
            try {
                if (classFile != null) {
                    classFile.close();
                }
            } catch (IOException e) {
                taLog.log(e);
            }
        }
    }

    @Override
    public synchronized byte[] getCachedInstClass(String className, String classBytesMD5) {
        File f = getCachedFile(className, classBytesMD5);
        RandomAccessFile classFile = null;
        FileChannel channel = null;
        FileLock lock = null;
        InputStream is = null;
        // A missing entry is a cache miss and returns null without opening anything.
        if (f.exists()) {
            taLog.logDebug("cache: found file");
            try {
                classFile = new RandomAccessFile(f, "r");
                channel = classFile.getChannel();
                // The shared lock spans the whole file (position 0, size Long.MAX_VALUE), so
                // readers can overlap each other but not a writer. A read-only channel permits
                // only a shared lock.
                lock = channel.lock(0, Long.MAX_VALUE, true);
                // The length is read under the lock, so a writer's entry is seen whole.
                byte[] classBytes = new byte[(int) classFile.length()];
                is = Channels.newInputStream(channel);
                // A single read must fill the array, and an empty entry (created but not yet
                // written) is no class. Either becomes a RuntimeException, which is caught below
                // and turns into a null result.
                int count = is.read(classBytes);
                if (count < classBytes.length || count == 0) {
                    throw new RuntimeException("failed to read all class bytes from instrumentation cache");
                }
                return classBytes;
            } catch (Exception e) {
                checkAndLogPotentiallySpuriousException(e);

            } finally {
                try {
                    if (lock != null) {
                        lock.release();
                    }
                } catch (IOException e) {
                    taLog.log(e);
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    taLog.log(e);
                }
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException e) {
                    taLog.log(e);
                }
                try {
                    if (classFile != null) {
                        classFile.close();
                    }
                } catch (IOException e) {
                    taLog.log(e);
                }
            }
        }
        // Reached both on a miss and after a caught failure, so the caller cannot tell the two
        // apart.
        return null;
    }

    /*
     * Consume and log ClosedChannelExceptions and FileLockInterruptionExceptions at the debug
     * level.  These are thrown when the user thread is interrupted, and so the exception is
     * spurious; especially during tests where Thread.interrupted is common.
     */
    private void checkAndLogPotentiallySpuriousException(Exception e) {
        if (e instanceof ClosedChannelException || e instanceof FileLockInterruptionException) {
            taLog.logDebug("cache: error writing");
            taLog.logDebug(e);
            taLog.logDebug("This exception is likely harmless and was probably thrown due to the "
                    +"application thread being interrupted.");
        } else {
            taLog.log("cache: error writing");
            taLog.log(e);
        }
    }
}
