/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
 * getDirectGraphics wraps a MIDP Graphics; translucent fills are blended by drawing an ARGB image
 * (Image.createRGBImage with alpha), since MicroEmulator's drawRGB replaces pixels without blending.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is here; Nokia's DirectUtils also offers image-creation methods.
 */
public class DirectUtils {
    private static Wrapper last;

    public static DirectGraphics getDirectGraphics(Graphics g) {
        if (last == null || last.g != g) {
            last = new Wrapper(g);
        }
        return last;
    }

    private static final class Wrapper implements DirectGraphics {
        final Graphics g;
        private Image cache;
        private int cacheColor, cacheW, cacheH;

        Wrapper(Graphics g) {
            this.g = g;
        }

        public void setARGBColor(int argbColor) {
            // Nokia's setARGBColor keeps the alpha for later drawing on devices that support it;
            // here it is discarded.
            g.setColor(argbColor & 0xFFFFFF);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int a = argbColor >>> 24;
            if (nPoints < 3 || a == 0) {
                return;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[xOffset + i]);
                maxX = Math.max(maxX, xPoints[xOffset + i]);
                minY = Math.min(minY, yPoints[yOffset + i]);
                maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            boolean rect = nPoints == 4 && isRectangle(xPoints, xOffset, yPoints, yOffset);
            if (a == 255) {
                int old = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                if (rect) {
                    g.fillRect(minX, minY, maxX - minX, maxY - minY);
                } else {
                    for (int i = 1; i < nPoints - 1; i++) {
                        g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                                xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
                    }
                }
                g.setColor(old);
                return;
            }
            int x0 = Math.max(minX, g.getClipX());
            int y0 = Math.max(minY, g.getClipY());
            int x1 = Math.min(maxX, g.getClipX() + g.getClipWidth());
            int y1 = Math.min(maxY, g.getClipY() + g.getClipHeight());
            int w = x1 - x0, h = y1 - y0;
            if (w <= 0 || h <= 0) {
                return;
            }
            if (!rect) {
                int[] buf = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(x0 + x, y0 + y, xPoints, xOffset, yPoints, yOffset, nPoints)) {
                            buf[y * w + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(buf, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (cache == null || cacheColor != argbColor || cacheW != w || cacheH != h) {
                int[] buf = new int[w * h];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = argbColor;
                }
                cache = Image.createRGBImage(buf, w, h, true);
                cacheColor = argbColor;
                cacheW = w;
                cacheH = h;
            }
            g.drawImage(cache, x0, y0, Graphics.TOP | Graphics.LEFT);
        }

        private static boolean isRectangle(int[] xs, int xo, int[] ys, int yo) {
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) & 3;
                if (xs[xo + i] != xs[xo + j] && ys[yo + i] != ys[yo + j]) {
                    return false;
                }
            }
            return true;
        }

        /** Even-odd test of the pixel centre against the polygon. */
        private static boolean inside(int px, int py, int[] xs, int xo, int[] ys, int yo, int n) {
            boolean in = false;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int yi = ys[yo + i], yj = ys[yo + j];
                if ((yi > py) != (yj > py)
                        && (px + 0.5) < (xs[xo + j] - xs[xo + i]) * (py + 0.5 - yi) / (double) (yj - yi) + xs[xo + i]) {
                    in = !in;
                }
            }
            return in;
        }
    }
}
