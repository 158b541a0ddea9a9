/*
 * Decodes photos either from an absolute file path or from the app's "local-life" asset folder.
 * Each image is downsampled to fit within 900×700 and decoded as RGB_565. Up to 18 recent bitmaps
 * are kept in one shared least-recently-used cache. Cache reads and writes lock on CACHE, but
 * decoding runs outside the lock, so two threads can decode the same path at once and the later
 * put wins.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

final class LocalLifePhotos {
    private static final int MAX_ITEMS = 18;
    /**
     * The third constructor argument true makes the map access-ordered, so each get moves an entry
     * to the tail. removeEldestEntry then drops the least recently used bitmap once a put pushes
     * the size past 18.
     */
    private static final Map<String, Bitmap> CACHE =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MAX_ITEMS;
                }
            };

    private LocalLifePhotos() {}

    static Bitmap load(Context context, String path) {
        if (path == null || path.isEmpty()) return null;
        synchronized (CACHE) {
            Bitmap cached = CACHE.get(path);
            // A recycled bitmap counts as a miss; it is decoded again and the put below replaces
            // the stale entry.
            if (cached != null && !cached.isRecycled()) return cached;
        }
        // Paths starting with "/" are read from the filesystem; any other path is taken as
        // relative to the "local-life" asset folder.
        Bitmap bitmap = path.startsWith("/")
                ? decodeFile(path) : decodeAsset(context, path);
        if (bitmap != null) {
            synchronized (CACHE) {
                CACHE.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private static Bitmap decodeAsset(Context context, String file) {
        try (InputStream input = context.getAssets().open("local-life/" + file)) {
            // The whole asset is buffered in memory because it is decoded twice (first for bounds,
            // then for pixels), and an asset stream cannot be relied on to rewind.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) > 0) {
                output.write(chunk, 0, count);
            }
            byte[] data = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = sample(bounds.outWidth, bounds.outHeight);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sample(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size until both dimensions fit within 900×700. Tracing 4000×3000: at 1, 2
     * and 4 the width is still over 900 (4000, 2000, 1000); at 8 the result is 500×375, so the
     * method returns 8. Zero or negative sizes return 1.
     */
    private static int sample(int width, int height) {
        int size = 1;
        while (width / size > 900 || height / size > 700) size *= 2;
        return size;
    }
}
