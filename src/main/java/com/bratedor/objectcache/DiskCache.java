/*
 * Keeps string values on disk, one file per key, named by the key's SHA-1 hex digest; each file
 * holds its expiry time in milliseconds, then a newline, then the value. The constructor removes
 * sibling version folders. put writes a file and then trims the folder. get parses the expiry back
 * and deletes files that have run out or cannot be parsed. The public methods are synchronized on
 * the instance, so a write and its trim never interleave with a read on the same DiskCache.
 */
package com.bratedor.objectcache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Strings kept on disk, one file per key, each with its expiry time. Files live in a folder named
 * after the app version, so an update starts with an empty cache; the oldest files are dropped
 * when the folder grows past maxBytes.
 */
public class DiskCache {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Package-visible so CacheManager can compare folders; it holds the versioned subfolder, not
     * the folder passed in.
     */
    final File dir;
    private final long maxBytes;

    public DiskCache(File dir, int appVersion, int maxBytes) throws IOException {
        this.dir = new File(dir, "v" + appVersion);
        this.maxBytes = maxBytes;
        if (!this.dir.isDirectory() && !this.dir.mkdirs()) {
            throw new IOException("cannot create " + this.dir);
        }
        // Only siblings named v followed by digits are removed: with appVersion 3, folders v1 and
        // v2 are deleted while v3 and any other names stay.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                if (!f.equals(this.dir) && f.getName().matches("v\\d+")) {
                    delete(f);
                }
            }
        }
    }

    /**
     * The value stored under key, or null when there is none or it has expired (an expired file
     * is deleted).
     */
    public synchronized String get(String key) {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        try {
            String s = new String(read(f), UTF8);
            // A file without a newline makes substring throw, and the catch below then deletes it
            // as unreadable.
            int nl = s.indexOf('\n');
            long expiresAt = Long.parseLong(s.substring(0, nl));
            // An expiry equal to the current time already counts as expired.
            if (expiresAt <= System.currentTimeMillis()) {
                f.delete();
                return null;
            }
            return s.substring(nl + 1);
        } catch (Exception e) {
            f.delete();
            return null;
        }
    }

    public synchronized void put(String key, String value, long expiresAtMillis) throws IOException {
        OutputStream out = new FileOutputStream(file(key));
        try {
            out.write((expiresAtMillis + "\n" + value).getBytes(UTF8));
        } finally {
            out.close();
        }
        trim();
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    /**
     * Deletes the oldest files first by modification time, so a value just rewritten by put counts
     * as new again; deleting stops as soon as the total is back within maxBytes.
     */
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; total > maxBytes && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF8));
            // BigInteger with signum 1 reads the digest as non-negative, and %040x pads it to the
            // full 40 hex digits, so a digest whose first byte is zero still gives a 40-character
            // name.
            return new File(dir, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File f) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            // The buffer is sized from the file length, and readFully either fills it completely
            // or throws.
            byte[] data = new byte[(int) f.length()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file, so the recursion stops there and only the file
        // itself is deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
