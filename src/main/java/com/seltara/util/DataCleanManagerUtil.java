/*
 * Empties the app's internal cache directory but keeps the directory itself. Files are deleted
 * directly, and subdirectories are emptied recursively before their own delete.
 */
package com.seltara.util;

import android.content.Context;

import java.io.File;

/**
 * 清除应用缓存
 */
public class DataCleanManagerUtil {

    /** 清除 /data/data/包名/cache 下的内容 */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        // A null directory or a null listing, as for a non-directory or an I/O error, ends the
        // call quietly.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Emptied first because File.delete does not remove a directory that still has
                // entries.
                deleteContents(f);
            }
            f.delete();
        }
    }
}
