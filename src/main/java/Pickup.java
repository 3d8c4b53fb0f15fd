/*
 * An item placed in map coordinates. index selects its delay and its row, index + 20, in the
 * supplied frame table. Both draw methods subtract the layer offset to get screen coordinates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup {

    public int x;
    public int y;
    public int index;
    public int delays[] = {
        0, 50, 20, 20, 20, 50, 10, 50
    };

    public Pickup(int pickupIndex, int initialX, int initialY) {
        x = initialX;
        y = initialY;
        index = pickupIndex;
    }

    public final int getDelay() {
        return delays[index];
    }

    public final void draw(Image spritesheet, short frmNum[][], Graphics graphics) {
        MainCanvas.drawSprite(spritesheet, frmNum[index + 20][0], frmNum[index + 20][1], frmNum[index + 20][2], frmNum[index + 20][3], x - SpriteLayer.offsetX, y - SpriteLayer.offsetY, 0);
    }

    public final void drawAnimation(TiledSprite sprite, Graphics g) {
        // Alternates frames 0 and 1 as MainCanvas.frameCounter changes.
        sprite.draw(0, (int) MainCanvas.frameCounter % 2, x - SpriteLayer.offsetX, y - SpriteLayer.offsetY, g);
    }

    /**
     * The hero box is centred on hero.x and rises boxSizes[type][1] above hero.y, with 5 pixels of
     * slack above and below. Edges count as near.
     */
    public final boolean isNear(Hero hero) {
        boolean flag = false;
        if (hero.x - hero.boxSizes[hero.type][0] <= x && x <= hero.x + hero.boxSizes[hero.type][0] && hero.y - hero.boxSizes[hero.type][1] - 5 <= y && y <= hero.y + 5) {
            flag = true;
        }
        return flag;
    }
}
