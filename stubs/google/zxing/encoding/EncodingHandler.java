// Plain stand-in for an outside QR-code helper, written from this app's calls only.
// It hands the encoding on to the barcode core library's QRCodeWriter and paints
// the resulting matrix into a black-and-white Bitmap.
package google.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class EncodingHandler {

    private EncodingHandler() {
    }

    /**
     * Encodes content (UTF-8) as a QR code of widthPix x heightPix pixels. When logo is not
     * null it is drawn in the middle, fitted into a fifth of the code's side, and the code uses
     * the highest error correction so it still reads. Returns null when the content does not
     * fit in a QR code.
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (logo != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
        } catch (WriterException e) {
            Log.e("EncodingHandler", "cannot encode QR code", e);
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            drawLogo(pixels, width, height, logo);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Scales the logo (nearest pixel) into the middle fifth and lays it over the code. */
    private static void drawLogo(int[] pixels, int width, int height, Bitmap logo) {
        int lw = logo.getWidth();
        int lh = logo.getHeight();
        int[] logoPixels = new int[lw * lh];
        logo.getPixels(logoPixels, 0, lw, 0, 0, lw, lh);

        float box = Math.min(width, height) / 5f;
        float scale = Math.min(box / lw, box / lh);
        int dw = Math.max(1, Math.round(lw * scale));
        int dh = Math.max(1, Math.round(lh * scale));
        int left = (width - dw) / 2;
        int top = (height - dh) / 2;
        for (int y = 0; y < dh; y++) {
            int sy = Math.min(lh - 1, (int) (y / scale));
            for (int x = 0; x < dw; x++) {
                int sx = Math.min(lw - 1, (int) (x / scale));
                int i = (top + y) * width + left + x;
                pixels[i] = over(logoPixels[sy * lw + sx], pixels[i]);
            }
        }
    }

    /** The logo pixel laid over the code pixel by its alpha. */
    private static int over(int fg, int bg) {
        int a = Color.alpha(fg);
        if (a == 255) {
            return fg;
        }
        int r = (Color.red(fg) * a + Color.red(bg) * (255 - a)) / 255;
        int g = (Color.green(fg) * a + Color.green(bg) * (255 - a)) / 255;
        int b = (Color.blue(fg) * a + Color.blue(bg) * (255 - a)) / 255;
        return Color.rgb(r, g, b);
    }
}
