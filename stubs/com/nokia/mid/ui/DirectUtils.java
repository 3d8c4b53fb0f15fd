// Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics over a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor, int manipulation) {
                int transform = 0; // Sprite.TRANS_NONE
                // A combined value such as FLIP_HORIZONTAL|ROTATE_180 draws untransformed here,
                // while Nokia's DirectGraphics applies the combination.
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = 2; // Sprite.TRANS_MIRROR
                        break;
                    case FLIP_VERTICAL:
                        transform = 1; // Sprite.TRANS_MIRROR_ROT180
                        break;
                    case ROTATE_180:
                        transform = 3; // Sprite.TRANS_ROT180
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
