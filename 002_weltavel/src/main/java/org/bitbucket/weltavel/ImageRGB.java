package org.bitbucket.weltavel;

import java.awt.image.BufferedImage;

// Frame of 3 bytes a pixel (R, G, B), rows from the top
final class ImageRGB {
    private final byte[] data;
    private final int width, height;

    ImageRGB(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    // No alpha: ImageIO's JPEG writer refuses images that have one
    BufferedImage createImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // data must hold at least width × height × 3 bytes.
        for (int pixel = 0; pixel < width * height; pixel++) {
            int i = pixel * 3;
            // Masking undoes Java's signed bytes; without it, a byte of 255 would set every higher
            // bit.
            image.setRGB(pixel % width, pixel / width, (data[i] & 0xFF) << 16 | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF));
        }
        return image;
    }
}
