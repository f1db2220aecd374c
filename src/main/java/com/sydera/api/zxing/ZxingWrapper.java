package com.sydera.api.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes into bitmaps with ZXing.
 */
public class ZxingWrapper {

    /**
     * Encodes text as a square QR code bitmap.
     *
     * @param text - the text to encode
     * @param color - the colour of the dark modules
     * @param background - the colour of everything else, quiet zone included
     * @param width - the width and height of the bitmap, in pixels
     * @param margin - the quiet zone around the code, in modules
     *
     * @return a width x width bitmap; larger only when width is too small to hold the code
     *
     * @throws WriterException when the text can't be encoded
     */
    public static Bitmap encodeAsQRCode(String text, int color, int background, int width, int margin) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // The margin is counted in modules, not pixels. Without this hint the writer applies its
        // own default quiet zone.
        hints.put(EncodeHintType.MARGIN, margin);

        // Width is passed as both dimensions so the code comes out square.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width, hints);
        // The writer never returns less than asked for, but may return more when the code needs
        // more pixels than requested.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        // Pixels are stored row by row, index y * matrixWidth + x, the packed layout setPixels
        // reads below.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? color : background;
            }
        }

        // ARGB_8888 keeps the colours' alpha, so a transparent background stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
