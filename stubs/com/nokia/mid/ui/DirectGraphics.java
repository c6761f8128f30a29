// Stand-in for the Nokia API (com.nokia.mid.ui.DirectGraphics), written for running the game on MicroEmulator; holds only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing with flips and rotations, and drawing of raw 4444 ARGB pixels,
 * done with MIDP 2.0 Graphics.drawRegion / Image.createRGBImage.
 * A manipulation is the sum of FLIP_HORIZONTAL and/or FLIP_VERTICAL and
 * one of 0, ROTATE_90, ROTATE_180, ROTATE_270 (counter-clockwise);
 * the flips are applied first, then the rotation.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (img == null) {
            throw new NullPointerException();
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int transform = toSpriteTransform(manipulation);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset,
            int scanlength, int x, int y, int width, int height,
            int manipulation, int format) {
        if (pixels == null) {
            throw new NullPointerException();
        }
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("Unsupported format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = offset + row * scanlength;
            int dst = row * width;
            for (int col = 0; col < width; col++) {
                argb[dst + col] = argb4444ToArgb8888(pixels[src + col]);
            }
        }
        // Drawn as an RGB image rather than with g.drawRGB: MicroEmulator
        // 2.0.4's drawRGB ignores the clip, the translation and the alpha,
        // and throws when the pixels stick out of the screen.
        drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Converts one 4444 ARGB pixel to 8888 ARGB, each nibble n becoming n * 17.
     */
    static int argb4444ToArgb8888(short pixel) {
        int p = pixel & 0xFFFF;
        int a = ((p >> 12) & 0xF) * 17;
        int r = ((p >> 8) & 0xF) * 17;
        int gr = ((p >> 4) & 0xF) * 17;
        int b = (p & 0xF) * 17;
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    /**
     * Converts a Nokia manipulation (flips first, then a counter-clockwise
     * rotation) to a MIDP Sprite transform (mirror first, then a clockwise
     * rotation).
     */
    static int toSpriteTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (ccw != 0 && ccw != ROTATE_90 && ccw != ROTATE_180
                && ccw != ROTATE_270) {
            throw new IllegalArgumentException("Bad manipulation "
                    + manipulation);
        }
        // A vertical flip is a mirror followed by a 180 degree turn,
        // so two flips together are a 180 degree turn.
        boolean mirror = flipH != flipV;
        int cw = 360 - ccw;
        if (flipV) {
            cw += 180;
        }
        cw = cw % 360;
        if (mirror) {
            switch (cw) {
                case 90:
                    return Sprite.TRANS_MIRROR_ROT90;
                case 180:
                    return Sprite.TRANS_MIRROR_ROT180;
                case 270:
                    return Sprite.TRANS_MIRROR_ROT270;
                default:
                    return Sprite.TRANS_MIRROR;
            }
        }
        switch (cw) {
            case 90:
                return Sprite.TRANS_ROT90;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
