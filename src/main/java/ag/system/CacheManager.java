package ag.system;

import android.util.Log;

import java.io.File;

/**
 * Empties the application cache folder (image and HTTP caches) at start.
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();

    /**
     * Deletes everything inside the folder at path; the folder itself stays.
     */
    public static void cacheDir(String path) {
        File dir = new File(path);
        long size = clear(dir);
        Log.i(TAG, "cacheDir: " + path + " freed:" + size);
    }

    private static long clear(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        for (File file : files) {
            if (file.isDirectory())
                size += clear(file);
            else
                size += file.length();
            if (!file.delete())
                Log.i(TAG, "not deleted: " + file.getPath());
        }
        return size;
    }
}
