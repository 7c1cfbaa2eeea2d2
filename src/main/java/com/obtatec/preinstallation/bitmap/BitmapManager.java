/*
 * Downloads images over HTTP into a file cache named from each URL's hash, decodes them into
 * Bitmaps and keeps the cache size bounded. downloadImage makes sure the directory and its
 * .nomedia marker exist, replaces any cached file and streams the response into it. getFromNet
 * decodes that result, while getFromCache and isImageExist only look at files already on disk.
 * getFromCache refreshes a file's modification time, and checkCacheSize relies on that time to
 * delete the least recently touched half once the limit is reached.
 */
package com.obtatec.preinstallation.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtatec.preinstallation.utils.LogUtils;
import com.obtatec.preinstallation.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class used to download bitmap, and cache it.
 * 
 */
public class BitmapManager {

    private static final String TAG = "Preinstallation";

    /**
     * Resolved once when the class loads; every cache file lives directly in this directory.
     */
    private final static File CACHE_ROOT = new File(StorageUtils.getAppIconDirAbsolute());

    /**
     * An empty file of this name keeps Android's media scanner from indexing the icons, and
     * checkCacheSize leaves it out of the size total.
     */
    private static final String NO_MEDIA_FILE = ".nomedia";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; checkCacheSize trims once the files total this much or
     * more.
     */
    private static final long MAX_CACHE_SIZE = 20 * 1024 * 1024;

    /**
     * Applied separately to connecting and to each read, so a slow transfer can take well over 5 s
     * in total.
     */
    private static final int TIME_OUT_MS = 5 * 1000;

    /**
     * Make sure if the url have associate cache bitmap. if have corresponding
     * cache, call this function please.
     * 
     * @param url
     * @return bitmap which url relative to.
     */
    public static Bitmap getFromCache(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            // touch the file so the cache cleanup can order files by last use.
            file.setLastModified(System.currentTimeMillis());
            // BitmapFactory returns null if the file cannot be decoded, so callers must still
            // check the result.
            return BitmapFactory.decodeFile(file.toString());
        }
        return null;
    }

    /**
     * Firstly, call this function to download bitmap associate the url. attention
     * must be here there is no network. maybe system broke. may the thread of
     * downloading bitmap has interrupt. other. we can not make sure to download
     * successful well.
     * 
     * @param url
     * @return maybe null. you must check.
     */
    public static Bitmap getFromNet(String url) {
        // Always goes to the network, even when a cached copy exists, and on failure returns null
        // without falling back to the cache.
        File file = downloadImage(url);
        if (file != null) {
            return BitmapFactory.decodeFile(file.toString());
        }
        return null;
    }

    /**
     * Download bitmap to asure cache.
     * 
     * @param url
     * @return File maybe null. so you can not make sure that have file.
     */
    public static File downloadImage(String url) {
        checkCacheDirectory();// every time we do this to make sure exist
                              // asure__cache, if not we create.
        File file = getCacheFile(url);// attention! downloadImage(String url)
                                      // have public,so checkCacheDirectory must
                                      // put in
        if (file.exists())
            file.delete();
        // download code.
        HttpURLConnection con = null;
        BufferedInputStream bis = null;
        FileOutputStream ops = null;
        try {
            // Any earlier copy was deleted above, so a failure from here on leaves no file for
            // this URL.
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(TIME_OUT_MS);
            con.setReadTimeout(TIME_OUT_MS);
            bis = new BufferedInputStream(con.getInputStream());
            ops = new FileOutputStream(file);
            byte[] buffer = new byte[512];
            int size = 0;
            // Bytes are written as they arrive, so until the loop ends the file holds only part of
            // the image.
            while ((size = bis.read(buffer)) != -1) {
                ops.write(buffer, 0, size);// save data. 512 bytes/time.
            }
            ops.flush();
            // The finally block still closes both streams and disconnects after this return.
            return file;
        } catch (Exception e) {
            LogUtils.loge(TAG, "download image error");
            // Removes the partly written file so isImageExist and getFromCache don't pick it up.
            file.delete();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (ops != null) {
                    ops.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException ioe) {
            }
        }
        return null;
    }

    private static File getCacheFile(String url) {
        // The name is the URL's String.hashCode, which may be negative, followed by ".png"
        // whatever the real image format is.
        int fileName = url.hashCode();
        return new File(CACHE_ROOT.toString() + "/" + fileName + ".png");
    }

    private static void checkCacheDirectory() {
        try {
            if (!CACHE_ROOT.exists()) {
                // mkdir creates only the last directory level, so the parent must already exist.
                CACHE_ROOT.mkdir();
            }
            File noMediaFile = new File(CACHE_ROOT.toString() + "/" + NO_MEDIA_FILE);
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (IOException e) {
            LogUtils.loge(TAG, e.getLocalizedMessage(), e);
        }

    }

    /**
     * check cache size if we need to cull inhibit data.
     */
    public static void checkCacheSize() {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only the marker is excluded; any other file in the directory counts toward the
                // size.
                return !(NO_MEDIA_FILE.equals(pathname.getName()));
            }
        };
        // Null when the directory doesn't exist yet, in which case nothing is checked.
        File[] images = CACHE_ROOT.listFiles(filter);
        if (images != null) {
            long totalSize = 0;
            for (File image : images) {
                totalSize += image.length();
            }
            if (totalSize >= MAX_CACHE_SIZE) {
                clearCache(images);
            }
        }
    }

    private static void clearCache(File[] images) {
        // Oldest modification time first, so files least recently downloaded or read through
        // getFromCache go first.
        Arrays.sort(images, sTimeComparator);
        // Integer division: with 7 files the oldest 3 are removed, and a single file is never
        // removed.
        int count = images.length / 2;// remove half.
        for (int i = 0; i < count; i++) {
            images[i].delete();
        }
    }

    private static Comparator<File> sTimeComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return Long.compare(lhs.lastModified(), rhs.lastModified());
        }

    };
    
    public static boolean isImageExist(String url) {
        // Checks only for the file; it neither creates the directory nor validates the contents.
        return getCacheFile(url).exists();
    }

}
