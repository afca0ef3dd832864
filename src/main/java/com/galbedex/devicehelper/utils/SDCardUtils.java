/*
 * Builds the app's cache, log and temp-file locations, creates them on demand, reports storage
 * sizes and clears cached files. Most locations derive from getAppCachePath, under the context's
 * internal cache directory, or from getMyAppPath, which picks external storage, the external cache
 * or the internal cache by mount state and write permission. Both read the Context from
 * LibKit.INSTANCE, which must hold one before they run. Getters create missing directories with
 * mkdirs and, for file names, an empty file, ignoring any failure. Size helpers walk directories
 * recursively, and FormetFileSize turns byte counts into short text.
 */
package com.galbedex.devicehelper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

public final class SDCardUtils {
    /**
     * Shared instance through which callers reach every method; the private constructor blocks any
     * other instance.
     */
    public static final SDCardUtils INSTANCE = new SDCardUtils();
    /**
     * Permission name checked by hasExternalStoragePermission; only when it is granted does
     * getMyAppPath use the external storage root.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private SDCardUtils() {
    }

    private final void SDCardUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Picks the unit from the size in bytes and divides by the matching power of 1024; "#.00"
     * keeps two decimals but no forced integer digit, so 1536 gives "1.50K", 500 gives "500.00B"
     * and 0 gives ".00B".
     */
    public String FormetFileSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (size < 1024) {
            return decimalFormat.format((double) size) + 'B';
        }
        String unit = "K";
        // Sizes from 1024 up to 1048575 bytes get K; this branch is tested before the G branch, so
        // the else below only sees megabyte-range sizes.
        if (size < 1048576) {
            double bytes = (double) size;
            double divisor = (double) 1024;
            Double.isNaN(bytes);
            Double.isNaN(divisor);
            return decimalFormat.format(bytes / divisor) + unit;
        } else if (size >= 1073741824) {
            double bytes = (double) size;
            double divisor = (double) 1024;
            Double.isNaN(bytes);
            double value = bytes / (divisor * divisor * divisor);
            unit = "G";
            return decimalFormat.format(value) + unit;
        } else {
            double bytes = (double) size;
            double divisor = (double) 1024;
            Double.isNaN(bytes);
            return decimalFormat.format(bytes / (divisor * divisor)) + "M";
        }
    }

    /**
     * Takes a Context that may be null and throws NullPointerException through Intrinsics when it
     * is, instead of returning false.
     */
    private final boolean hasExternalStoragePermission(Context context) {
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // checkCallingOrSelfPermission also passes when the app itself holds the permission, not
        // only the caller of an IPC.
        return context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deletes only plain files: first those in the image cache folder, then those directly in the
     * cache folder; subfolders, including the image folder itself, are left in place.
     */
    public void deleteSubCacheImages() {
        File file = new File(getAppImageCachePath());
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File child : listFiles) {
                    Intrinsics.checkExpressionValueIsNotNull(child, "f");
                    // A file named journal in the image folder survives, so only the other image
                    // files are removed.
                    if (!Intrinsics.areEqual("journal", child.getName()) && child.isFile()) {
                        child.delete();
                    }
                }
            }
        }
        // getAppCachePath recreates this folder if it is missing, so the check below only fails
        // when that creation fails.
        File cacheDir = new File(getAppCachePath());
        if (cacheDir.isDirectory()) {
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles != null && cacheFiles.length > 0) {
                for (File child : cacheFiles) {
                    Intrinsics.checkExpressionValueIsNotNull(child, "f");
                    if (child.isFile()) {
                        child.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns "<internal cache dir>/cache/" with a trailing separator, so callers append names
     * directly; throws NullPointerException when LibKit holds no Context.
     */
    public String getAppCachePath() {
        Context context = LibKit.INSTANCE.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        File cacheDir = context.getCacheDir();
        Intrinsics.checkExpressionValueIsNotNull(cacheDir, "LibKit.getContext()!!.cacheDir");
        // The trailing separator is what lets getAppImageCachePath and the temp-name methods
        // concatenate names without adding one.
        String appCacheDirName = cacheDir.getPath() + File.separator + "cache" + File.separator;
        File file = new File(appCacheDirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return appCacheDirName;
    }

    /**
     * Image cache lives at "<cache>/image/"; deleteSubCacheImages clears files here.
     */
    public String getAppImageCachePath() {
        String path = getAppCachePath() + "image" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Adds a separator because getMyAppPath returns a path without a trailing one.
     */
    public String getAppLogPath() {
        String path = getMyAppPath() + File.separator + "fclog" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Folder named dirName under getFilesDir, which prefers the external cache and falls back to
     * the internal cache.
     */
    public String getAppSpecifiedPath(Context context, String dirName) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(dirName, "dirName");
        String path = getFilesDir(context) + File.separator + dirName + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Unlike the image cache from getAppImageCachePath, this sits under getMyAppPath, so it may be
     * on external storage.
     */
    public File getAudioDiskCacheDirFile() {
        File file = new File(Intrinsics.stringPlus(getMyAppPath(), "/cache/audio/"));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Sums direct files in the cache folder plus the recursive size of each subfolder and formats
     * the total with FormetFileSize.
     */
    public String getCacheFileSize() {
        String appCacheDirName = getAppCachePath();
        File[] listFiles = new File(appCacheDirName).listFiles();
        // listFiles returns null when the folder cannot be listed; that case yields "0KB", a
        // different form from the ".00B" an empty folder gives.
        if (listFiles != null) {
            long total = 0;
            int length = listFiles.length;
            for (int i = 0; i < length; i++) {
                Intrinsics.checkExpressionValueIsNotNull(listFiles[i], "flist[i]");
                long fileSize;
                if (listFiles[i].isDirectory()) {
                    try {
                        Intrinsics.checkExpressionValueIsNotNull(listFiles[i], "flist[i]");
                        fileSize = getFileSize(listFiles[i]);
                    } catch (Exception e) {
                        // An unreadable subdirectory is skipped
                        e.printStackTrace();
                        // Skips adding a size for this entry, so the total excludes it instead of
                        // failing the whole count.
                        continue;
                    }
                } else {
                    fileSize = listFiles[i].length();
                }
                total += fileSize;
            }
            return FormetFileSize(total);
        }
        return "0KB";
    }

    public String getCompressPath() {
        String path = getAppCachePath() + "CompressImage" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    public String getDownloadPath() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Intrinsics.checkExpressionValueIsNotNull(externalStoragePublicDirectory, "Environment.getExternalS…ment.DIRECTORY_DOWNLOADS)");
        return externalStoragePublicDirectory.getPath() + File.separator;
    }

    /**
     * Cuts at the first dot, so "a.b.jpg" gives "a"; a name without a dot comes back unchanged and
     * an empty one gives "".
     */
    public String getFileNotSuffix(String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (StringsKt.contains(path, ".", false)) {
            int dotIndex = StringsKt.indexOf(path, ".", 0, false);
            String substring = path.substring(0, dotIndex);
            Intrinsics.checkExpressionValueIsNotNull(substring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
            path = substring;
        }
        return path;
    }

    /**
     * Recursively adds file lengths under a directory; file must be a listable directory,
     * otherwise the not-null check on the listing throws.
     */
    public long getFileSize(File file) {
        Intrinsics.checkParameterIsNotNull(file, "f");
        long size = 0;
        File[] listFiles = file.listFiles();
        Intrinsics.checkExpressionValueIsNotNull(listFiles, "flist");
        int length = listFiles.length;
        int i = 0;
        while (i < length) {
            Intrinsics.checkExpressionValueIsNotNull(listFiles[i], "flist[i]");
            size += listFiles[i].isDirectory() ? getFileSize(listFiles[i]) : listFiles[i].length();
            i++;
        }
        return size;
    }

    /**
     * Returns everything from the first dot on, so "a.b.jpg" gives ".b.jpg"; empty input or input
     * without a dot gives ".jpg".
     */
    public String getFileSuffix(String path) {
        String suffix;
        Intrinsics.checkParameterIsNotNull(path, "path");
        if (TextUtils.isEmpty(path)) {
            return ".jpg";
        }
        String defaultSuffix = ".jpg";
        if (StringsKt.indexOf(path, ".", 0, false) >= 0) {
            int dotIndex = StringsKt.indexOf(path, ".", 0, false);
            int length = path.length();
            suffix = path.substring(dotIndex, length);
            Intrinsics.checkExpressionValueIsNotNull(suffix, "(this as java.lang.Strin…ing(startIndex, endIndex)");
        } else {
            suffix = defaultSuffix;
        }
        return suffix;
    }

    public String getFileUploadCachePath() {
        String path = getAppCachePath() + "upload" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Prefers the external cache directory, which is null when that storage is unavailable, then
     * the internal cache.
     */
    public String getFilesDir(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            externalCacheDir = context.getCacheDir();
            Intrinsics.checkExpressionValueIsNotNull(externalCacheDir, "context.cacheDir");
        }
        String path = externalCacheDir.getPath();
        if (path != null) {
            return path;
        }
        File filesDir = context.getFilesDir();
        Intrinsics.checkExpressionValueIsNotNull(filesDir, "context.filesDir");
        return filesDir.getAbsolutePath();
    }

    /**
     * Measures free space on the volume the path belongs to: external storage when the path begins
     * with getSDCardPath, otherwise the data partition.
     */
    public long getFreeBytes(String filePath) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        // getSDCardPath ends with a separator, so a path equal to the storage root without the
        // trailing slash goes to the data partition.
        if (StringsKt.startsWith(filePath, getSDCardPath(), false)) {
            filePath = getSDCardPath();
        } else {
            File dataDirectory = Environment.getDataDirectory();
            Intrinsics.checkExpressionValueIsNotNull(dataDirectory, "Environment.getDataDirectory()");
            filePath = dataDirectory.getAbsolutePath();
            Intrinsics.checkExpressionValueIsNotNull(filePath, "Environment.getDataDirectory().absolutePath");
        }
        // With 4 or fewer available blocks the result is zero or negative.
        StatFs statFs = new StatFs(filePath);
        // Four blocks are held back as a reserve
        return (((long) statFs.getAvailableBlocks()) - 4) * statFs.getBlockSize();
    }

    public File getImageDiskCacheDirFile() {
        File file = new File(Intrinsics.stringPlus(getMyAppPath(), "/cache/image/"));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * path is joined to the name without a separator, so it must end with one; for key "x" under
     * "/c/" the result is "/c/luban_compress_x".
     */
    public String getLubanCompressImgName(String path, String key) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(key, "key");
        String fileName = "luban_compress_" + key;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Creates an empty file so the name is reserved; a failed creation is printed and the path
        // is still returned.
        File imageFile = new File(path + fileName);
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path + fileName;
    }

    /**
     * Mounted storage with write permission gives "<external root>/<package name>"; mounted
     * without permission gives the external cache or, failing that, the internal cache; unmounted
     * gives the internal cache. No branch adds a trailing separator.
     */
    public String getMyAppPath() {
        String path = null;
        if (Intrinsics.areEqual(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            if (hasExternalStoragePermission(LibKit.INSTANCE.getContext())) {
                StringBuilder sb = new StringBuilder();
                sb.append(Environment.getExternalStorageDirectory().toString());
                sb.append(File.separator);
                Context context = LibKit.INSTANCE.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                sb.append(context.getPackageName());
                path = sb.toString();
            } else {
                Context context = LibKit.INSTANCE.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // A null external cache means the external cache cannot be used, so the internal
                // cache path is used.
                if (context.getExternalCacheDir() == null) {
                    Context context2 = LibKit.INSTANCE.getContext();
                    // In this branch a missing Context or cache dir leaves path null, and null is
                    // returned.
                    if (context2 != null) {
                        File cacheDir = context2.getCacheDir();
                        if (cacheDir != null) {
                            path = cacheDir.getPath();
                        }
                    }
                } else {
                    Context context3 = LibKit.INSTANCE.getContext();
                    if (context3 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    File externalCacheDir = context3.getExternalCacheDir();
                    if (externalCacheDir != null) {
                        path = externalCacheDir.getPath();
                    }
                }
            }
        } else {
            // Unmounted storage always falls back to the internal cache; a missing Context throws
            // here.
            Context context = LibKit.INSTANCE.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            File cacheDir = context.getCacheDir();
            Intrinsics.checkExpressionValueIsNotNull(cacheDir, "LibKit.getContext()!!.cacheDir");
            path = cacheDir.getPath();
        }
        return path;
    }

    public String getRootDirectoryPath() {
        File rootDirectory = Environment.getRootDirectory();
        Intrinsics.checkExpressionValueIsNotNull(rootDirectory, "Environment.getRootDirectory()");
        return rootDirectory.getAbsolutePath();
    }

    /**
     * Uses available blocks less four times block size, as getFreeBytes does; returns 0 when
     * storage is not mounted.
     */
    public long getSDCardAllSize() {
        long size = 0;
        if (isSDCardEnable()) {
            StatFs statFs = new StatFs(getSDCardPath());
            size = (((long) statFs.getAvailableBlocks()) - 4) * statFs.getBlockSize();
        }
        return size;
    }

    /**
     * Trailing separator is part of the value; getFreeBytes compares path prefixes against it.
     */
    public String getSDCardPath() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        Intrinsics.checkExpressionValueIsNotNull(externalStorageDirectory, "Environment.getExternalStorageDirectory()");
        return externalStorageDirectory.getAbsolutePath() + File.separator;
    }

    /**
     * Creates and returns "<cache>/temp_crop_<name>.jpg"; with name "0" that is
     * "<cache>/temp_crop_0.jpg".
     */
    public String getTempCropImgByName(String name) {
        String appCachePath = getAppCachePath();
        File file = new File(appCachePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Object[] formatArgs = {appCachePath, name};
        String format = String.format("%stemp_crop_%s.jpg", Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        File imageFile = new File(format);
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return format;
    }

    public String getTempCropImgName() {
        return getTempCropImgByName("0");
    }

    public String getTempImgName() {
        return getTempImgNameByIndex(0);
    }

    /**
     * Creates and returns "<cache>/temp_<i>.jpg", so index 2 gives "temp_2.jpg"; each index maps
     * to one reused file.
     */
    public String getTempImgNameByIndex(int i) {
        String appCachePath = getAppCachePath();
        File file = new File(appCachePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = appCachePath + "temp_" + i + ".jpg";
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Creates only the folder, not the file, and strips the suffix from imgName, so "a.png" gives
     * "<cache>/textImage/a".
     */
    public String getTextImage(String imgName) {
        Intrinsics.checkParameterIsNotNull(imgName, "imgName");
        String dirPath = getAppCachePath() + "textImage" + File.separator;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath + getFileNotSuffix(imgName);
    }

    /**
     * Creates the log file under getAppLogPath if missing and returns its path; name is appended
     * as is.
     */
    public String getTextLogName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        String appLogPath = getAppLogPath();
        File file = new File(appLogPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = appLogPath + name;
        File logFile = new File(path);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public String getUploadCompressPath() {
        String path = getAppCachePath() + "CompressUploadImage" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Counts entries under a directory, replacing each subdirectory with the count of its
     * contents; a folder with two files and one subfolder holding three files gives 3 + 3 - 1 = 5.
     * file must be a listable directory, as .length is read before the not-null check.
     */
    public long getlist(File file) {
        Intrinsics.checkParameterIsNotNull(file, "f");
        File[] listFiles = file.listFiles();
        long count = listFiles.length;
        Intrinsics.checkExpressionValueIsNotNull(listFiles, "flist");
        int length = listFiles.length;
        int i = 0;
        while (i < length) {
            Intrinsics.checkExpressionValueIsNotNull(listFiles[i], "flist[i]");
            if (listFiles[i].isDirectory()) {
                Intrinsics.checkExpressionValueIsNotNull(listFiles[i], "flist[i]");
                // The directory itself is already counted in this level
                count = (count + getlist(listFiles[i])) - 1;
            }
            i++;
        }
        return count;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    public boolean isSDCardEnable() {
        return Intrinsics.areEqual(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
    }
}
