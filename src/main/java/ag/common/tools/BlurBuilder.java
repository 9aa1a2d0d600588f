package ag.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Makes a blurred copy of a bitmap for backgrounds. The picture is scaled down first, then three
 * box blur passes in each direction approximate a Gaussian blur of the given radius (in pixels of
 * the scaled picture).
 */
public class BlurBuilder {
    public static final String TAG = BlurBuilder.class.getSimpleName();

    private static final float BITMAP_SCALE = 0.4f;
    private static final int PASSES = 3;

    /**
     * Returns the blurred copy, or null when the bitmap is missing, empty or there is no memory
     * for the copy. The source bitmap is not changed.
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0)
            return null;
        try {
            int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
            int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
            Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);

            int r = Math.max(1, Math.round(radius / PASSES));
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < PASSES; pass++) {
                boxBlur(pixels, buffer, width, height, r, true);
                boxBlur(buffer, pixels, width, height, r, false);
            }

            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(pixels, 0, width, 0, 0, width, height);
            if (small != image)
                small.recycle();
            return output;
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "blur: out of memory");
            return null;
        }
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst. Each output pixel is
     * the mean of the 2r+1 pixels around it, the edge pixel repeated past the border.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
