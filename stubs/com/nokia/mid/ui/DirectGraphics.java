/*
 * Stand-in for the phone's Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry
 * serves: mirrored images and ARGB polygons drawn through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images, mirrored when asked, and alpha-blended filled polygons by passing them to the MIDP
 * 2.0 Graphics it wraps; in this stub it is a class, unlike Nokia's DirectGraphics, which is an
 * interface.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only the horizontal-flip bit is read; vertical flip and rotations are ignored here,
        // unlike Nokia's DirectGraphics, which applies them.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon (even-odd rule, tested at pixel centres) with argbColor, blending its alpha
     * over what is already drawn. Only the part inside the clip is worked out.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        left = Math.max(left, g.getClipX());
        top = Math.max(top, g.getClipY());
        right = Math.min(right, g.getClipX() + g.getClipWidth());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            double cy = top + row + 0.5;
            for (int col = 0; col < width; col++) {
                double cx = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * width + col] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.LEFT | Graphics.TOP);
    }
}
