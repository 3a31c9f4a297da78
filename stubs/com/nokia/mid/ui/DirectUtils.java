// Stand-in for the Nokia UI API, which no registry serves: DirectGraphics drawn with MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int m) {
                // Only the flip bits are read here. Nokia's drawImage also applies the ROTATE_90,
                // ROTATE_180 and ROTATE_270 bits of the manipulation, which are dropped.
                int f = m & (FLIP_HORIZONTAL | FLIP_VERTICAL);
                int t = f == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : f == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                        : f != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
                fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
            }

            public void fillPolygon(int[] xs, int xo, int[] ys, int yo, int n, int argb) {
                if (argb >>> 24 == 0xFF) {
                    int c = g.getColor();
                    g.setColor(argb & 0xFFFFFF);
                    for (int i = 2; i < n; i++) {
                        g.fillTriangle(xs[xo], ys[yo], xs[xo + i - 1], ys[yo + i - 1], xs[xo + i], ys[yo + i]);
                    }
                    g.setColor(c);
                    return;
                }
                int l = Integer.MAX_VALUE, t = l, r = Integer.MIN_VALUE, b = r;
                for (int i = 0; i < n; i++) {
                    l = Math.min(l, xs[xo + i]);
                    r = Math.max(r, xs[xo + i] + 1);
                    t = Math.min(t, ys[yo + i]);
                    b = Math.max(b, ys[yo + i] + 1);
                }
                l = Math.max(l, g.getClipX());
                t = Math.max(t, g.getClipY());
                r = Math.min(r, g.getClipX() + g.getClipWidth());
                b = Math.min(b, g.getClipY() + g.getClipHeight());
                int w = r - l, h = b - t;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        double px = l + x + 0.5, py = t + y + 0.5;
                        boolean in = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            double xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
                            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                in = !in;
                            }
                        }
                        if (in) {
                            rgb[y * w + x] = argb;
                        }
                    }
                }
                // MicroEmulator's drawRGB drops alpha; an ARGB image blends.
                g.drawImage(Image.createRGBImage(rgb, w, h, true), l, t, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
