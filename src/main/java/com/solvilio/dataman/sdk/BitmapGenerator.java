package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Encodes a Bitmap as a Windows BMP file (uncompressed, bottom-up rows padded to 4 bytes).
 */
class BitmapGenerator {
    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40;
    private static final int PIXELS_PER_METER = 2835; // 72 dpi

    /**
     * Builds a complete BMP file from the bitmap. Alpha is dropped.
     * @param bitmap the picture to encode
     * @param grayscale true: 8 bits per pixel with a 256-entry grey palette, each pixel being the
     *                  luminance (0.299 R + 0.587 G + 0.114 B) of the source pixel, so a grey
     *                  picture keeps its exact values; false: 24 bits per pixel, full colour
     * @return the bytes of the BMP file
     */
    static byte[] generateBitmap(Bitmap bitmap, boolean grayscale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerPixel = grayscale ? 1 : 3;
        int rowSize = (width * bytesPerPixel + 3) & ~3;
        int paletteSize = grayscale ? 256 * 4 : 0;
        int pixelOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE + paletteSize;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[pixelOffset + imageSize];

        // BITMAPFILEHEADER
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, pixelOffset);

        // BITMAPINFOHEADER; a positive height means the rows are stored bottom-up
        putInt(bmp, 14, INFO_HEADER_SIZE);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        putShort(bmp, 26, 1);
        putShort(bmp, 28, bytesPerPixel * 8);
        putInt(bmp, 30, 0); // BI_RGB, no compression
        putInt(bmp, 34, imageSize);
        putInt(bmp, 38, PIXELS_PER_METER);
        putInt(bmp, 42, PIXELS_PER_METER);
        putInt(bmp, 46, grayscale ? 256 : 0);
        putInt(bmp, 50, 0);

        // Grey palette: entry i is (i, i, i), stored as blue, green, red, reserved
        if (grayscale) {
            for (int i = 0; i < 256; i++) {
                int entry = FILE_HEADER_SIZE + INFO_HEADER_SIZE + i * 4;
                bmp[entry] = (byte) i;
                bmp[entry + 1] = (byte) i;
                bmp[entry + 2] = (byte) i;
            }
        }

        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            int rowStart = pixelOffset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int red = Color.red(pixels[x]);
                int green = Color.green(pixels[x]);
                int blue = Color.blue(pixels[x]);
                if (grayscale) {
                    bmp[rowStart + x] = (byte) ((299 * red + 587 * green + 114 * blue + 500) / 1000);
                } else {
                    int pos = rowStart + x * 3;
                    bmp[pos] = (byte) blue;
                    bmp[pos + 1] = (byte) green;
                    bmp[pos + 2] = (byte) red;
                }
            }
        }

        return bmp;
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
