/*
 * Builds TAInstrumentationCacheImpl over two dynamic proxies, one a config whose every method
 * returns the chosen directory and one a log whose every call returns null. The tests then store
 * and load entries through the cache's interface and check the files it leaves on disk.
 */
package com.drarinex.capture.ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.util.Log;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The instrumentation cache: one file a class and MD5 under the cache dir; any failure a miss.
 */
public class TAInstrumentationCacheImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TAInstrumentationCache cache(final File dir) {
        // Every config method answers with dir, so the cache's root is whatever dir the test
        // passes.
        TAConfig config = (TAConfig) Proxy.newProxyInstance(TAConfig.class.getClassLoader(),
                new Class<?>[] {TAConfig.class}, (proxy, method, args) -> dir);
        // Log calls are taken and dropped, so the cache's messages do not appear.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> null);
        return new TAInstrumentationCacheImpl(config, log);
    }

    @Test
    public void entriesAreKeyedByClassNameAndMd5() {
        TAInstrumentationCache cache = cache(tmp.getRoot());
        // An entry never stored is a miss, reported as null.
        assertNull(cache.getCachedInstClass("p/Foo", "ab12"));
        assertTrue(cache.setCachedInstClass("p/Foo", new byte[] {1, 2, 3, 4}, "ab12"));
        assertTrue(new File(tmp.getRoot(), "p/Foo.class.ab12").isFile());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, cache.getCachedInstClass("p/Foo", "ab12"));
        // A lookup must match the MD5 as well as the class name.
        assertNull("changed bytes have another MD5", cache.getCachedInstClass("p/Foo", "cd34"));
        // Rewrites the same key with a shorter entry.
        assertTrue(cache.setCachedInstClass("p/Foo", new byte[] {9}, "ab12"));
        assertArrayEquals("a shorter entry leaves no tail", new byte[] {9}, cache.getCachedInstClass("p/Foo", "ab12"));
    }

    @Test
    public void failuresAreMisses() throws Exception {
        // The root is a regular file, so the cache cannot store under it; set reports false and
        // get returns null, and neither throws.
        TAInstrumentationCache cache = cache(tmp.newFile("not-a-dir"));
        assertFalse(cache.setCachedInstClass("p/Foo", new byte[] {1}, "ab12"));
        assertNull(cache.getCachedInstClass("p/Foo", "ab12"));

        // An entry that a writer has created and not yet written is no class.
        cache = cache(tmp.getRoot());
        // An empty file with an entry's name.
        assertTrue(tmp.newFile("Bar.class.ab12").isFile());
        assertNull(cache.getCachedInstClass("Bar", "ab12"));
    }
}
