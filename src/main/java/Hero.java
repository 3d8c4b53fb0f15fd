/*
 * Holds the player character's position, facing, health, charge power and item slots, and turns
 * them into sprite animation. Input code changes the hero through move, setCharging and
 * selectNextSlot. Each render call first runs updateState, which maps state and dir to an
 * animation row (animFrame) and a step (frame), then draws a shadow and the TiledSprite shifted by
 * the SpriteLayer scroll offset. checkHit tests three probe points from fillAttackArea, kept in
 * the shared Stage.aimPoints, against an enemy box, and collidesWith tests a Walker point against
 * the hero's own box. Both put the hero in state 3, which plays once and then falls back to state
 * 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero {
    
    /**
     * Selects the per-type entries of maxValues, resourcePaths, increments and moveSteps, so it
     * must be 0 to 2; collidesWith also uses it to index the four-row boxSizes.
     */
    public short type;
    
    public int x;
    
    public int y;
    
    /**
     * Health cap per type; hp starts at it, and heal and regeneration clamp to it.
     */
    public short[] maxValues;
    
    public short hp;
    
    /**
     * Step count of each animation row, indexed by animFrame; rows 0 to 15 are four states times
     * four facings, and row 16 is used by state 4.
     */
    public short[] frameCounts;
    
    /**
     * 0 standing, 1 walking, 2 charging, 3 a one-shot row that returns to 0, 4 row 16; updateState
     * turns it into animFrame and frame.
     */
    public short state;
    
    public String[] resourcePaths;
    
    public int power;
    
    public boolean charging;
    
    public short[] moveSteps;
    
    public short[][] boxSizes;
    
    /**
     * Facing, as move applies it: -2 left, 2 right, 1 up (y decreases), -1 down; it starts at -1.
     */
    public int dir;
    
    public int frame;
    
    public int animFrame;
    
    public short selectedSlot;
    
    /**
     * Item counts. Slot 0 starts at 99 and setCharging never spends from it; selectNextSlot never
     * lands on slot 7.
     */
    public int[] slots;
    
    public TiledSprite sprite;
    
    public int counter;
    
    /**
     * Health regained per regeneration tick, per type.
     */
    public int[] increments;
    
    /**
     * Tick count for the state-4 sequence; isAlive resets it to 0.
     */
    public int idle;

    public Hero(short type, int startX, int startY) {
    	this.maxValues = new short[]{1000, 600, 2000};
    	this.charging = false;
    	this.frameCounts = new short[]{1, 4, 6, 2, 1, 4, 6, 2, 1, 4, 6, 2, 1, 4, 6, 2, 7, 2};
    	this.resourcePaths = new String[]{"/renwu1.sfb", "/renwu2.sfb", "/renwu3.sfb"};
    	this.moveSteps = new short[]{6, 6, 6, 6, 6, 6};
    	this.boxSizes = new short[][]{{6, 12}, {6, 12}, {6, 12}, {6, 12}};
    	this.slots = new int[]{99, 0, 0, 0, 0, 0, 0, 0};
    	this.counter = 0;
    	this.increments = new int[]{5, 5, 20};
    	this.idle = 0;
        sprite = ResourceCache.loadSprite(resourcePaths[type]);
        x = startX;
        y = startY;
        this.type = type;
        hp = maxValues[type];
        dir = -1;
    }

    /**
     * Advances the animation before drawing, so each render call is one animation tick; the shadow
     * is drawn first so the sprite covers it.
     */
    public final void render(Graphics graphics) {
        updateState();
        MainCanvas.drawSprite(Stage.shadowImage, 0, 0, 
                               17, 7, x - SpriteLayer.offsetX - 8, 
                               y - SpriteLayer.offsetY - 5, 0);
        sprite.draw(animFrame, frame, x - SpriteLayer.offsetX, y - SpriteLayer.offsetY, graphics);
    }

    public final void updateState() {
        switch (state) {
        case 0:
            // counter wraps through 0..9, so the check below fires once every ten updates.
            counter = ++counter % 10;
            switch (dir) {
            case -2:
                animFrame = 4;
                break;
            case -1:
                animFrame = 0;
                break;
            case 1:
                animFrame = 12;
                break;
            case 2:
                animFrame = 8;
                break;
            }
            frame = 0;
            // regenerate a little health every tenth update
            if (counter == 5) {
                hp += increments[type];
                if (hp > maxValues[type]) {
                    hp = maxValues[type];
                }
            }
            break;

        case 1:
            switch (dir) {
            case -2:
                animFrame = 5;
                break;
            case -1:
                animFrame = 1;
                break;
            case 1:
                animFrame = 13;
                break;
            case 2:
                animFrame = 9;
                break;
            }
            // Walking wraps frame modulo one less than the row's count: with 4 it runs 1, 2, 0; a
            // row count of 1 would divide by zero.
            frame = ++frame % (frameCounts[animFrame] - 1);
            break;

        case 2:
            switch (dir) {
            case -2:
                animFrame = 6;
                break;
            case -1:
                animFrame = 2;
                break;
            case 1:
                animFrame = 14;
                break;
            case 2:
                animFrame = 10;
                break;
            }
            // Charging rows hold 6 steps, so frame cycles through 0..4.
            frame = ++frame % (frameCounts[animFrame] - 1);
            break;

        case 3:
            switch (dir) {
            case -2:
                animFrame = 7;
                break;
            case -1:
                animFrame = 3;
                break;
            case 1:
                animFrame = 15;
                break;
            case 2:
                animFrame = 11;
                break;
            }
            // One-shot rows hold 2 steps: from frame 0, the next tick gives 1 and the one after
            // gives 0, which returns the hero to standing.
            frame = ++frame % frameCounts[animFrame];
            if (frame == 0) {
                state = 0;
            }
            break;

        case 4:
            animFrame = 16;
            // For the first 15 ticks frame cycles 1, 2, 0 from idle; after that it climbs to 5 and
            // stays there.
            if (idle < 15) {
                frame = ++idle % 3;
            } else {
                frame++;
                if (frame >= 5) {
                    frame = 5;
                }
            }
            break;
        }
    }

    /**
     * Besides reporting hp above zero, a dead hero gets idle and frame zeroed so the state-4
     * sequence starts from its first step.
     */
    public final boolean isAlive() {
        if (hp > 0) {
            return true;
        }
        idle = 0;
        frame = 0;
        return false;
    }

    /**
     * Writes three probe points just past the hero's edge in the given direction into
     * Stage.aimPoints and returns that array, using boxSizes[0] for every type. Example facing
     * left at (100,100) with box {6,12} and step 6: x is 100-6-6=88 for all three, and y is 82, 88
     * and 100. An unknown direction leaves the previous points in place.
     */
    public final int[][] fillAttackArea(int direction) {
        switch (direction) {
        case -2:
            for (byte row = 0; row <= 2; row++) {
                Stage.aimPoints[row][0] = x - boxSizes[0][0] - moveSteps[type];
            }
            Stage.aimPoints[0][1] = y - boxSizes[0][1] * 3 / 2;
            Stage.aimPoints[1][1] = y - boxSizes[0][1];
            Stage.aimPoints[2][1] = y;
            break;
        case -1:
            for (byte row = 0; row <= 2; row++) {
                Stage.aimPoints[row][1] = y + moveSteps[type];
            }
            Stage.aimPoints[0][0] = x - boxSizes[0][0];
            Stage.aimPoints[1][0] = x;
            Stage.aimPoints[2][0] = x + boxSizes[0][0];
            break;
        case 1:
            for (byte row = 0; row <= 2; row++) {
                Stage.aimPoints[row][1] = y - boxSizes[0][1] * 3 / 2 - moveSteps[type];
            }
            Stage.aimPoints[0][0] = x - boxSizes[0][0];
            Stage.aimPoints[1][0] = x;
            Stage.aimPoints[2][0] = x + boxSizes[0][0];
            break;
        case 2:
            for (byte row = 0; row <= 2; row++) {
                Stage.aimPoints[row][0] = x + boxSizes[0][0] + moveSteps[type];
            }
            Stage.aimPoints[0][1] = y - boxSizes[0][1] * 3 / 2;
            Stage.aimPoints[1][1] = y - boxSizes[0][1];
            Stage.aimPoints[2][1] = y;
            break;
        }
        return Stage.aimPoints;
    }

    /**
     * A new direction only turns the hero and drops it to standing, returning false. The hero
     * moves moveSteps[type] pixels only when the direction is unchanged and moving is true, the
     * one case returning true; frame++ feeds the walk cycle that updateState wraps.
     */
    public final boolean move(short newDir, boolean moving) {
        if (dir != newDir) {
            dir = newDir;
            state = 0;
            return false;
        } else {
            if (moving) {
                switch (dir) {
                case -2:
                    x -= moveSteps[type];
                    break;

                case 1:
                    y -= moveSteps[type];
                    break;

                case 2:
                    x += moveSteps[type];
                    break;

                case -1:
                    y += moveSteps[type];
                    break;
                }
                frame++;
                state = 1;
                return true;
            }
            return false;
        }
    }

    /**
     * Adds a fixed 50 health, clamped to the type's cap.
     */
    public final void heal() {
        hp += 50;
        if (hp >= maxValues[type]) {
            hp = maxValues[type];
        }
    }

    /**
     * While on, each call keeps the charging state and adds 5 power up to 100, so 97 becomes 100;
     * only the first call of a press resets frame. Releasing returns to standing and spends one
     * item from the selected slot unless it is slot 0; release is the only path returning true.
     */
    public final boolean setCharging(boolean on) {
        if (on) {
            if (charging) {
                state = 2;
                power += 5;
                if (power >= 100) {
                    power = 100;
                }
                return false;
            } else {
                state = 2;
                power += 5;
                if (power >= 100) {
                    power = 100;
                }
                frame = 0;
                charging = true;
                return false;
            }
        } else {
            state = 0;
            charging = false;
            if (selectedSlot != 0) {
                slots[selectedSlot]--;
            }
            return true;
        }
    }

    /**
     * The box spans boxSizes[type][0] either side of x and twice boxSizes[type][1] above y: type 0
     * at (100,100) covers x 94..106 and y 76..100. A Walker point inside sets state 3.
     */
    public final boolean collidesWith(Walker walker) {
        if (x - boxSizes[type][0] <= walker.posX 
                && walker.posX <= x + boxSizes[type][0] 
                && y - 2 * boxSizes[type][1] <= walker.posY 
                && walker.posY <= y) {
            state = 3;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans forward from the slot after the current one for a non-empty slot, and reaching index 7
     * wraps to slot 0. With slots {99,0,3,0,0,0,0,0} and slot 0 selected it picks 2, and the next
     * call wraps back to 0.
     */
    public final void selectNextSlot() {
        for (short slot = (short)(selectedSlot + 1); slot < slots.length; slot++) {
            if (slot == 7) {
                selectedSlot = 0;
                return;
            }
            if (this.slots[slot] != 0) {
                selectedSlot = slot;
                return;
            }
        }
    }

    /**
     * Checks only the coordinate along the direction against its bound, inclusive: left tests minX
     * <= x, down y <= maxY, up minY <= y, right x <= maxX. Any other direction counts as in range.
     */
    public final boolean inRange(int direction, int minX, int minY, int maxX, int maxY) {
        switch (direction) {
        case -2:
            if (minX <= x) {
                return true;
            }
            return false;
        case -1:
            if (y <= maxY) {
                return true;
            }
            return false;
        case 1:
            if (minY <= y) {
                return true;
            }
            return false;
        case 2:
            if (x <= maxX) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final boolean checkHit(Enemy enemy) {
        // Probes are rebuilt from the current facing on every call.
        Stage.aimPoints = fillAttackArea(dir);
        for (int index = 0; index < 3; index++) {
            // The enemy box spans sizes[type][0] either side of enemy.x and sizes[type][1] above
            // enemy.y; the first probe inside it restarts the frame and enters state 3.
            if (enemy.x - enemy.sizes[enemy.type][0] <= Stage.aimPoints[index][0] 
                    && Stage.aimPoints[index][0] <= enemy.x + enemy.sizes[enemy.type][0] 
                    && enemy.y - enemy.sizes[enemy.type][1] <= Stage.aimPoints[index][1] 
                                                                                    && Stage.aimPoints[index][1] <= enemy.y) {
                frame = 0;
                state = 3;
                return true;
            }
        }
        return false;
    }
}
