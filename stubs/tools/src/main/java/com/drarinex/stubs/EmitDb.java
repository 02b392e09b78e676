/*
 * Stand-in support code (not the maker's): the "emit database" that the stand-ins for the maker's
 * native tools cov-emit-java, cov-translate and cov-manage-emit share. One UTF-8 text file per
 * intermediate directory, <idir>/emit-db-java (the file DRARINEX_EMIT_DB_JAVA names), one record
 * a line, fields separated by tabs:
 *   I <id> <output dir> <classpath> <kind>   an invocation (first half); kind is java, scala or jack
 *   S <id> <source path>                     one of its source files
 *   C <id> <dotted class name> <source path> a class it compiled (second half)
 * Writers hold a lock on <idir>/emit-db-java.lock, so compiles running at once get distinct ids.
 */
package com.drarinex.stubs;

import java.io.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

final class EmitDb implements Closeable {
    static final String NAME = "emit-db-java";
    final File file;
    private final FileChannel lockChannel;
    private final FileLock lock;

    /** Opens the database of an intermediate directory (created if missing) and locks it. */
    EmitDb(File idir) throws IOException {
        if (!idir.isDirectory() && !idir.mkdirs()) throw new IOException("cannot create " + idir);
        file = new File(idir, NAME);
        lockChannel = FileChannel.open(new File(idir, NAME + ".lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockChannel.lock();
    }

    /** All records, each split into its unescaped fields. */
    List<String[]> read() throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!file.isFile()) return out;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) continue;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = unescape(f[i]);
            out.add(f);
        }
        return out;
    }

    /** Highest invocation id recorded so far plus one. */
    int nextId() throws IOException {
        int max = 0;
        for (String[] r : read()) if (r[0].equals("I")) max = Math.max(max, Integer.parseInt(r[1]));
        return max + 1;
    }

    /** The sources recorded for invocation id, or null if there is no such invocation. */
    List<String> sources(int id) throws IOException {
        List<String> src = null;
        String key = Integer.toString(id);
        for (String[] r : read()) {
            if (!r[1].equals(key)) continue;
            if (r[0].equals("I")) src = new ArrayList<>();
            else if (r[0].equals("S") && src != null) src.add(r[2]);
        }
        return src;
    }

    /** Appends records and makes sure the file's modification time moves on. */
    void append(List<String[]> records) throws IOException {
        if (records.isEmpty()) return;
        long before = file.lastModified();
        StringBuilder sb = new StringBuilder();
        for (String[] r : records) {
            for (int i = 0; i < r.length; i++) sb.append(i == 0 ? "" : "\t").append(escape(r[i]));
            sb.append('\n');
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (file.lastModified() <= before) file.setLastModified(before + 1000);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        lock.release();
        lockChannel.close();
    }
}
