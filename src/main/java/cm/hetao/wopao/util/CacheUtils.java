/*
 * Measures and clears the app's cached files in five places: the WoPao file, image and video
 * folders from FileUtils, plus the app's external cache and external files directories. Both
 * methods walk the same five places, so the size reported is what clearing empties. The two
 * context directories are skipped when Android returns null for them.
 */
package cm.hetao.wopao.util;

import android.content.Context;

import java.io.File;

/**
 * 缓存工具
 */

public class CacheUtils {
    public static long getTotalCacheSize(Context context) {
        // getFileSize returns 0 for a folder that does not exist, so a missing WoPao folder adds
        // nothing.
        long cacheSize = FileUtils.getFileSize(new File(FileUtils.getFileDir()));
        cacheSize += FileUtils.getFileSize(new File(FileUtils.getImageDir()));
        cacheSize += FileUtils.getFileSize(new File(FileUtils.getVideoDir()));

        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            cacheSize += FileUtils.getFileSize(cacheDir);
        }

        File fileDir = context.getExternalFilesDir(null);// 内置SD卡中与应用相关联的文件的完整路径(包括/sdcard/Android/data/包名/files)
        if (fileDir != null) {
            cacheSize += FileUtils.getFileSize(fileDir);
        }

        return cacheSize;
    }

    public static void clearAllCache(Context context) {
        // Results of clearDirectory are ignored, so a failure in one folder does not stop the
        // others from being cleared.
        FileUtils.clearDirectory(new File(FileUtils.getFileDir()));
        FileUtils.clearDirectory(new File(FileUtils.getImageDir()));
        FileUtils.clearDirectory(new File(FileUtils.getVideoDir()));

        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            FileUtils.clearDirectory(cacheDir);
        }

        File fileDir = context.getExternalFilesDir(null);// 内置SD卡中与应用相关联的文件的完整路径(包括/sdcard/Android/data/包名/files)
        if (fileDir != null) {
            FileUtils.clearDirectory(fileDir);
        }
    }
}
