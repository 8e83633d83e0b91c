package org.bitbucket.weltavel;

import java.awt.image.BufferedImage;

// Frame in packed YUV 4:2:2, each pair of pixels stored as Y0 U Y1 V (YUYV)
final class ImageYUV422 {
    private final byte[] data;
    private final int width, height;

    ImageYUV422(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    // Full-range BT.601 to RGB, with no alpha: ImageIO's JPEG writer refuses images that have one
    BufferedImage createImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int pixel = 0; pixel < width * height; pixel++) {
            // Two neighbouring pixels share four bytes; for example, pixel 5 reads Y at 10 and U
            // and V at 9 and 11. Pairs follow the flat pixel index, so width × height must be
            // even.
            int pair = pixel / 2 * 4;
            int y = data[pair + pixel % 2 * 2] & 0xFF;
            // U and V are centred on 128.
            int u = (data[pair + 1] & 0xFF) - 128, v = (data[pair + 3] & 0xFF) - 128;
            // For example, Y=100, U=90, V=200 gives u=−38 and v=72, so r=200.9, g=61.7, b=32.7,
            // which round to 201, 62 and 33.
            int r = clamp(y + 1.402 * v), g = clamp(y - 0.344136 * u - 0.714136 * v), b = clamp(y + 1.772 * u);
            image.setRGB(pixel % width, pixel / width, r << 16 | g << 8 | b);
        }
        return image;
    }

    private static int clamp(double value) {
        // Rounds first, then clamps into 0..255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
