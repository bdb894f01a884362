/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no served package provides. It only knows
 * the 4-4-4 RGB pixel format: each pixel is widened to 8-bit channels and drawn through the MIDP
 * Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel times 17 spans 0 to 255.
                rgb[row * width + col] = 0xFF000000 | ((p >> 8) & 0xF) * 0x110000
                    | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
    }
}
