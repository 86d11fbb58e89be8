/*
 * Builds the app's storage paths and does the file work behind its cache: a WoPao folder on
 * external storage with file, image and video subfolders, size measuring and formatting, recursive
 * delete and clear, and bitmap saving. Every WoPao path is built from getExternalRoot. When
 * external storage is not mounted that root is "", so the paths start at the filesystem root as
 * "/WoPao/...". x.app() from xUtils supplies the application context for the internal cache dir.
 */
package cm.hetao.wopao.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.xutils.x;

/**
 * 文件操作工具
 */

public class FileUtils {
    /**
     * 应用缓存目录
     */
    public static String getAppCacheDir() {
        // The trailing slash lets callers append a file name directly.
        return x.app().getCacheDir().getAbsolutePath() + "/";
    }

    /**
     * 蜗跑文件根目录
     */
    public static String getWoPaoDir() {
        return getExternalRoot() + "/" + "WoPao" + "/";
    }

    /**
     * 获取文件存储地址
     */
    public static String getFileDir() {
        return getWoPaoDir() + "file" + "/";
    }

    /**
     * 获取图片存储地址
     */
    public static String getImageDir() {
        return getWoPaoDir() + "image" + "/";
    }

    /**
     * 获取视频存储地址
     */
    public static String getVideoDir() {
        return getWoPaoDir() + "video" + "/";
    }

    /**
     * 初始化文件夹
     */
    public static void createDirs() {
        // mkdir creates one level only, so the WoPao folder must be made before its three
        // children. mkdir results are ignored, and if the parent cannot be created the children
        // fail quietly too.
        File WoPaoDir = new File(getWoPaoDir());
        if (!WoPaoDir.exists()) {
            WoPaoDir.mkdir();
        }

        // 缓存文件
        File fileDir = new File(getFileDir());
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // 缓存图片
        File imgDir = new File(getImageDir());
        if (!imgDir.exists()) {
            imgDir.mkdir();
        }

        // 缓存视频、音频
        File videoDir = new File(getVideoDir());
        if (!videoDir.exists()) {
            videoDir.mkdir();
        }
    }

    /**
     * 判断SD卡是否可用
     */
    public static Boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. A read-only mount is treated as unavailable.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * 获取外部存储根目录，SD卡不可用时返回空字符串
     */
    private static String getExternalRoot() {
        String externalRoot = "";
        if (isSdCardMounted()) {
            externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return externalRoot;
    }

    /**
     * 转换文件大小
     */
    public static String formatSize(long size) {
        // The "#.00" pattern always shows two decimals. For example, 1536 bytes gives 1.5 and then
        // "1.50KB", 1048576 gives "1.00M", and anything below 1024 is reported as "0KB".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;

        if (size < 1024) {// 小于1KB
            fileSizeString = "0KB";
        } else if (size < 1024 * 1024) { // 小于1M
            fileSizeString = df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {// 小于1G
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }

        return fileSizeString;
    }

    /**
     * 获取文件指定文件的大小
     */
    public static long getFileSize(File file) {
        // A path that does not exist counts as 0 bytes.
        long size = 0;

        if (!file.exists()) {
            return size;
        }

        if (file.isDirectory()) {
            // Only regular files add their length; directory entries add nothing themselves. A
            // directory that cannot be listed (null) adds nothing.
            File[] flist = file.listFiles();
            if (flist == null) {
                return size;
            }
            for (File subFile : flist) {
                if (subFile.isDirectory()) {
                    size += getFileSize(subFile);
                } else {
                    size += subFile.length();
                }
            }
        } else {
            // A plain file passed in directly returns its own length.
            size += file.length();
        }

        return size;
    }

    /**
     * 删除文件夹以及文件夹下的文件
     */
    public static boolean deleteRecursively(File dir) {
        // A null or missing path counts as success because there is nothing to delete.
        if (dir == null || !dir.exists()) {// 如果目录不存在
            return true;
        }

        if (dir.isFile()) {// 说明传递进来的是一个文件
            return dir.delete();
        }

        // Stops at the first failure. Entries already removed stay gone and the rest remain. A
        // directory that cannot be listed (null) is a failure.
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {// 遍历目录下所有的文件
            if (file.isDirectory()) {// 遍历到一个子目录
                if (!deleteRecursively(file)) {
                    return false;
                }
            } else {// 遍历到了一个文件，直接清除
                if (!file.delete()) {
                    return false;
                }
            }
        }

        // The directory itself goes last, once its contents are gone. If anything is still inside,
        // this delete fails and returns false.
        return dir.delete();// 删除当前目录(此时该目录下的子文件已经全部被删除)
    }

    /**
     * 清空指定文件夹,但是不删除根目录
     */
    public static boolean clearDirectory(File dir) {
        // Same checks as deleteRecursively, except that the directory itself is kept.
        if (dir == null || !dir.exists()) {//如果目录不存在
            return true;
        }

        if (dir.isFile()) {//说明传递进来的是一个文件
            return dir.delete();
        }

        File[] files = dir.listFiles();
        // deleteRecursively handles both files and subdirectories; the first failure ends with
        // false, as does a directory that cannot be listed (null).
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (!deleteRecursively(file)) {
                return false;
            }
        }

        // True only when every entry was removed. The directory itself stays in place.
        return true;
    }

    /**
     * 保存位图到本地
     */
    public static void saveBitmap(Bitmap bitmap, String fileName) {
        try {
            String baseDir = getAppCacheDir();
            File destDirFile = new File(baseDir);
            if (!destDirFile.exists() || !destDirFile.isDirectory()) {
                destDirFile.mkdirs();
            }

            String savePath = getImageDir();
            File saveDirFile = new File(savePath);
            // mkdirs also creates a missing WoPao parent, unlike the single-level mkdir in
            // createDirs.
            if (!saveDirFile.exists() || !saveDirFile.isDirectory()) {
                saveDirFile.mkdirs();
            }

            File file = new File(savePath + fileName);
            // An existing file is kept as it is, so a different bitmap saved under the same name
            // never replaces it.
            if (file.exists()) {// 已有此文件则不保存
                return;
            }

            // If the file cannot be opened, for example when storage is not mounted,
            // FileNotFoundException (an IOException) is logged and nothing is saved.
            FileOutputStream out = new FileOutputStream(file);
            // Writes JPEG data at quality 100. The extension in fileName does not change the
            // format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
