package android.securenet.com.snvideo.utils;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java.
 */
public final class BlurBuilder {
    /**
     * Each pixel becomes the mean of the pixels within this distance, across and then down.
     */
    private static final int RADIUS = 8;

    private BlurBuilder(){}

    /**
     * Returns a blurred copy of the bitmap: a box blur run twice, across and down, which is close
     * to a gaussian. The bitmap itself is not changed; a null bitmap throws.
     */
    public static Bitmap fastBlur(Bitmap sentBitmap) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pix, tmp, w, h, 1, w);   // rows
            boxBlur(tmp, pix, h, w, w, 1);   // columns
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs lines of len pixels each, count lines in all. step is the distance between two pixels
     * of a line and lineStep the distance between two lines. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int len, int count, int step, int lineStep) {
        int div = RADIUS * 2 + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[start + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[start + clamp(i - RADIUS, len) * step];
                int pIn = in[start + clamp(i + RADIUS + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
