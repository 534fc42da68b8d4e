/*
 * Stores files on disk under one root directory, split into named subdirectories (buckets); each
 * file is addressed by bucket plus file name. The constructor creates the root if it is missing.
 * getFile and put create the bucket on demand through prepareBucket, while has, delete, clear and
 * getContent create nothing. Failures are logged and reported as null or false rather than thrown.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import com.alvedor.rufus.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {

    public static final String TAG = "FileCache";

    private File root_;

    /**
     * A failed mkdirs is only logged; the object is still built.
     */
    public FileCache(File root) {
        root_ = root;
        if (!root_.exists()) {
            if (!root_.mkdirs()) {
                Log.e(TAG, "Failed to create directory: " + root_.toString());
            }
        }
    }

    private File getBucketDir(String bucket) {
        return new File(root_, bucket);
    }

    /**
     * True when the directory already exists or mkdirs succeeds. mkdirs also creates missing
     * parents, so a bucket can appear even if the root was never made.
     */
    private boolean prepareBucket(File bucketDir) {
        if (!bucketDir.exists()) {
            return bucketDir.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Returns a path only; the file itself need not exist. The result is null only when the bucket
     * directory cannot be created.
     */
    public File getFile(String bucket, String fileName) {
        File bucketDir = getBucketDir(bucket);
        if (!prepareBucket(bucketDir)) {
            Log.e(TAG, "Failed to create bucket");
            return null;
        } else {
            return new File(bucketDir, fileName);
        }
    }

    /**
     * Copies the stream into bucket/fileName in 1 KB blocks, overwriting any existing file, and
     * leaves the input stream open. The true result is chosen before finally closes the output. If
     * close throws, the catch below turns the result into false.
     */
    public boolean put(String bucket, String fileName, InputStream in) {
        File bucketDir = getBucketDir(bucket);
        if (!prepareBucket(bucketDir)) {
            Log.e(TAG, "Failed to create bucket");
        } else {
            File dest = new File(bucketDir, fileName);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    return true;
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to write " + fileName + " to " + bucket);
            }
        }
        return false;
    }

    public boolean has(String bucket, String fileName) {

        File bucketDir = getBucketDir(bucket);
        if (bucketDir.exists()) {
            File file = new File(bucketDir, fileName);
            return file.exists();
        }  else {
            return false;
        }

    }

    /**
     * File.delete removes a directory only when it is empty, so a bucket that still holds files
     * stays in place and the failure is logged.
     */
    public void clear(String bucket) {
        File dir = getBucketDir(bucket);
        if (!dir.delete()) {
            Log.e(TAG, "Failed to delete bucket " + bucket);
        }
    }

    /**
     * The result of the delete is not checked, so a file that cannot be removed passes silently.
     */
    public void delete(String bucket, String fileName) {
        File dir = getBucketDir(bucket);
        if (dir.exists()) {
            File file = new File(dir, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * listFiles returns null when the bucket directory does not exist.
     */
    public File[] getContent(String key) {
        File bucketDir = getBucketDir(key);
        return bucketDir.listFiles();
    }
}
