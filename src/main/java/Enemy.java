/*
 * Models one enemy that walks, notices the hero, turns to face it and shoots. checkHit tests the
 * hero against a square box and switches stepSize and hitSize between a calm setting and an alert
 * one. approach tests line of sight through the layer's sprite and turns the enemy into state 2
 * when the hero lines up on an axis. draw calls animate on every call, and animate runs the state
 * machine; fire turns its canShoot signal into a Walker projectile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * type is 1-based in lookups using type - 1, while sizes, lifeRegen, scoreValues and hitSteps in
 * fire index with type directly. direction is -1 down, 1 up, -2 left, 2 right, so opposite
 * directions are negatives.
 */
public final class Enemy {

    /**
     * Starting life per type. The constructor reads startLives[type - 1], so these twelve entries
     * cover types 1 to 12.
     */
    public short startLives[] = {
        150, 200, 500, 200, 400, 600, 300, 700, 350, 800,
        400, 1000
    };
    /**
     * The row is kind and the column is a sprite index taken from frameTable. animate wraps
     * animFrame by this count, so a count of 1 holds a still frame.
     */
    public short frameCounts[][] = {
        {
            1, 3, 4, 2, 3, 4, 2, 1, 1, 1,
            3, 4, 2
        },
        {
            5, 2, 2, 4, 2, 2, 3, 2, 4
        },
        {
            5, 2, 2, 4, 2, 2, 3, 2, 4
        },
        {
            3, 3, 2, 3, 3, 2, 1, 4, 2
        },
        {
            2, 4, 2, 3, 3, 2, 4, 3, 2
        }
    };
    /**
     * Calm stepSize per type, set by checkHit when the hero is outside the box. move divides it by
     * 12 and drops the remainder, so 25 moves 2 pixels and 45 moves 3.
     */
    public short moveSteps[] = {
        25, 25, 25, 25, 25, 45, 30, 30, 45, 30,
        30, 30, 35, 35, 35
    };
    /**
     * Alert stepSize per type. In fire, a slowed enemy with cooldown left halves it, so 36 becomes
     * 18 and moves 1 pixel instead of 3.
     */
    public short hitSteps[] = {
        36, 25, 36, 36, 36, 45, 40, 30, 45, 40,
        30, 30, 45, 36, 36
    };
    /**
     * Half-width and height pairs. contains and isHitBy treat (x, y) as the bottom centre of the
     * body, while getCorners reads sizes[0] for every type.
     */
    public short sizes[][] = {
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            8, 16
        }, {
            12, 16
        }, {
            12, 16
        }, {
            16, 16
        },
        {
            12, 16
        }
    };
    /**
     * Row (type - 1) + kind * 3 holds sprite indices. Column 0 is the walk sprite, column 1 is the
     * attack sprite used in the second half of state 2, and column 2 is the state 3 sprite. There
     * are 15 rows, so type 3 with kind 4 is the last pair.
     */
    public short frameTable[][];
    /**
     * Speed in twelfths of a pixel. Values below 12 leave the enemy standing.
     */
    public int stepSize;
    /**
     * Side of the square detection box. checkHit widens it from 160 to 170 once the hero is
     * inside, so the hero must move further out to leave the box than to enter it.
     */
    public int hitSize;
    public int normalHitSize = 160;
    public int alertHitSize = 170;
    public short life;
    public short type;
    public int x;
    public int y;
    public int direction;
    /**
     * 1 walks, 2 faces the hero and attacks, 3 plays its sprite once. checkHit (on a miss) and
     * approach reset it to 1.
     */
    public int state;
    public int spriteIndex;
    public int animFrame;
    /**
     * Cycles from 0 to 5. In state 2, ticks 0 to 2 show the walk sprite and ticks 3 to 5 show the
     * attack sprite.
     */
    public int tick;
    public boolean isDoor;
    public boolean hit = false;
    public boolean canMove = true;
    /**
     * Raised only by animate in state 2, when the attack animation reaches frame 1. fire returns
     * null while it is false, and approach clears it when the view is blocked.
     */
    public boolean canShoot = false;
    public int cooldown;
    /**
     * Indexed by stage % 5 * 3 + type - 1 in fire. Entries 0 to 2 keep 0. Example: stage 7 with
     * type 2 gives 2 * 3 + 1 = 7, which is bullet kind 3.
     */
    public int bulletTypes[] = new int[15];
    public boolean slowed;
    public int kind;

    public int lifeRegen[] = {
        1, 5, 3, 5, 3, 10, 3, 5, 3, 10
    };
    public int values[] = {
        5, 10, 8, 15, 10, 20, 12, 25, 15, 30
    };
    public int scoreValues[] = {
        10, 30, 100, 20, 30, 150, 30, 40, 200, 40,
        40, 300, 50, 50, 500
    };

    /**
     * type must lie in 1 to 12 for startLives, and kind in 0 to 4 for frameCounts. stepSize stays
     * 0 until checkHit or fire sets it, so move does nothing before then.
     */
    public Enemy(short enemyType, int initialX, int initialY, int kindIndex) {
        frameTable = new short[][]{
            {
                1, 2, 3
            }, {
                4, 5, 6
            }, {
                10, 11, 12
            }, {
                0, 8, 2
            }, {
                2, 3, 4
            }, {
                5, 6, 7
            }, {
                0, 8, 2
            }, {
                2, 3, 4
            }, {
                5, 6, 7
            }, {
                0, 1, 2
            }, {
                3, 4, 5
            }, {
                6, 7, 8
            }, {
                0, 1, 2
            }, {
                3, 4, 5
            }, {
                6, 7, 8
            }
        };

        bulletTypes[3] = 1;
        bulletTypes[4] = 1;
        bulletTypes[5] = 1;
        bulletTypes[6] = 1;
        bulletTypes[7] = 3;
        bulletTypes[8] = 5;
        bulletTypes[9] = 3;
        bulletTypes[10] = 1;
        bulletTypes[11] = 5;
        bulletTypes[12] = 6;
        bulletTypes[13] = 4;
        bulletTypes[14] = 2;
        x = initialX;
        y = initialY;
        direction = -1;
        type = enemyType;
        state = 1;
        hitSize = normalHitSize;
        // life starts from startLives and the enemy stays alive while life is 0 or more.
        life = startLives[type - 1];
        kind = kindIndex;
    }

    public final int dxTo(Hero hero) {
        return hero.x - x;
    }

    public final int dyTo(Hero hero) {
        return hero.y - y;
    }

    /**
     * Centres the box 3 pixels ahead in the facing direction and requires the hero to be strictly
     * inside. Example: hitSize 160, enemy at (100, 100) facing right, centre (103, 100): hero x
     * must be 24 to 182 and y 21 to 179.
     */
    public final boolean checkHit(Hero hero) {
        int cx = x;
        int cy = y;
        switch (direction) {
            case -2:
                cx = x - 3;
                break;
            case -1:
                cy = y + 3;
                break;
            case 1:
                cy = y - 3;
                break;
            case 2:
                cx = x + 3;
                break;
        }
        if (cx - hitSize / 2 < hero.x && cy - hitSize / 2 < hero.y && cx + hitSize / 2 > hero.x && cy + hitSize / 2 > hero.y) {
            hit = true;
            stepSize = hitSteps[type - 1];
            hitSize = alertHitSize;
        } else {
            hit = false;
            state = 1;
            stepSize = moveSteps[type - 1];
            hitSize = normalHitSize;
        }
        return hit;
    }

    /**
     * The step count nStep is the larger signed value of dx / 12 and dy / 12. Points are tested
     * only while i < nStep, so a zero or negative nStep tests none and the method returns true.
     * Example: dx 60, dy 24 gives nStep 5 and subtracts (0, 0), (12, 4), (24, 9), (36, 14) and
     * (48, 19) from the hero position.
     */
    public final boolean approach(SpriteLayer layer, Hero hero) {
        state = 1;
        int dx = dxTo(hero);
        int dy = dyTo(hero);
        int step = 12;
        int stepx = dx / step;
        int stepy = dy / step;
        int nStep = stepx;
        if (stepx > stepy) {
            nStep = stepx;
        } else {
            nStep = stepy;
        }
        // line of sight: walk from the hero back towards this enemy
        int i = 0;
        do {
            if (i >= nStep) {
                break;
            }
            if (layer.sprite.collides(hero.x - i * dx / nStep, hero.y - i * dy / nStep, 3)) {
                canShoot = false;
                return false;
            }
        } while (++i != 0);
        hit = true;
        // If the hero is within 12 pixels in x, the enemy faces down (-1) when the hero is at or
        // below it, and up otherwise.
        if (-step <= dx && dx <= step) {
            if (dy >= 0) {
                direction = -1;
                state = 2;
            } else {
                direction = 1;
                state = 2;
            }
        }
        // This check runs second, so when the hero is within 12 pixels on both axes the horizontal
        // facing wins. If neither check holds, direction and state 1 stay, yet the method still
        // returns true.
        if (-step <= dy && dy <= step) {
            if (dx >= 0) {
                direction = 2;
                state = 2;
            } else {
                direction = -2;
                state = 2;
            }
        }
        return true;
    }

    /**
     * The enemy argument supplies only the type for the bullet lookup. The Walker starts at this
     * enemy's position and is pushed one of its own speed steps along the facing direction. Side
     * shots are also raised 8 pixels.
     */
    public final Walker fire(Enemy enemy) {
        Walker walker = null;
        if (canShoot) {
            if (cooldown != 0) {
                cooldown--;
                if (slowed) {
                    stepSize = hitSteps[type] / 2;
                }
            } else {
                stepSize = hitSteps[type];
            }
            walker = new Walker(x, y, bulletTypes[MainCanvas.stage % 5 * 3 + enemy.type - 1], direction);
            walker.speed = walker.speeds[walker.kind];
            switch (direction) {
                case -2:
                    walker.posY -= 8;
                    walker.posX -= walker.speed;
                    break;
                case -1:
                    walker.posY += walker.speed;
                    break;
                case 1:
                    walker.posY -= walker.speed;
                    break;
                case 2:
                    walker.posY -= 8;
                    walker.posX += walker.speed;
                    break;
            }

        }
        return walker;
    }

    /**
     * Any direction other than ±1 or ±2 leaves the position unchanged.
     */
    public final void move() {
        if (canMove) {
            switch (direction) {
                case -2:
                    x -= stepSize / 12;
                    break;
                case -1:
                    y += stepSize / 12;
                    break;
                case 1:
                    y -= stepSize / 12;
                    break;
                case 2:
                    x += stepSize / 12;
                    break;
            }
        }
    }

    /**
     * Bounds are inclusive. Example: an entry of {12, 16} at (50, 80) accepts x from 38 to 62 and
     * y from 64 to 80.
     */
    public final boolean contains(int touchX, int touchY) {
        boolean res = false;
        if (x - sizes[type][0] <= touchX && touchX <= x + sizes[type][0] && y - sizes[type][1] <= touchY && touchY <= y) {
            res = true;
        }
        return res;
    }

    /**
     * Three probe points on the leading edge, one move step ahead. Example: facing right at (50,
     * 80) with stepSize 25 gives sp 2 and x = 64, with points at y 64, 64 and 80. Vertical cases
     * use x - 12, x and x + 12. Any other direction returns all zeros.
     */
    public final int[][] getCorners() {
        int sp = 0;
        int lines[][] = new int[3][2];
        switch (direction) {
            case -2:
                sp = -stepSize / 12;
                for (byte row = 0; row <= 2; row++) {
                    lines[row][0] = (x - sizes[0][0]) + sp;
                }

                lines[0][1] = y - sizes[0][1];
                lines[1][1] = y - sizes[0][1];
                lines[2][1] = y;
                break;
            case -1:
                sp = stepSize / 12;
                for (byte row = 0; row <= 2; row++) {
                    lines[row][1] = y + sp;
                }

                lines[0][0] = x - sizes[0][0];
                lines[1][0] = x;
                lines[2][0] = x + sizes[0][0];
                break;
            case 1:
                sp = -stepSize / 12;
                for (byte row = 0; row <= 2; row++) {
                    lines[row][1] = (y - sizes[0][1]) + sp;
                }

                lines[0][0] = x - sizes[0][0];
                lines[1][0] = x;
                lines[2][0] = x + sizes[0][0];
                break;
            case 2:
                sp = stepSize / 12;
                for (byte row = 0; row <= 2; row++) {
                    lines[row][0] = x + sizes[0][0] + sp;
                }

                lines[0][1] = y - sizes[0][1];
                lines[1][1] = y - sizes[0][1];
                lines[2][1] = y;
                break;
        }
        return lines;
    }

    public final void animate() {
        tick = ++tick % 6;
        switch (state) {
            case 1:
                spriteIndex = frameTable[(type - 1) + kind * 3][0];
                // Example: kind 0 with type 2 uses sprite 4, and frameCounts[0][4] is 3, so
                // animFrame runs 0, 1, 2.
                animFrame = ++animFrame % frameCounts[kind][frameTable[(type - 1) + kind * 3][0]];
                move();
                canShoot = false;
                // In state 1, life grows by lifeRegen[type] once every ticksPerSecond frames.
                if (MainCanvas.frameCounter % MainCanvas.ticksPerSecond == 0L) {
                    life += lifeRegen[type];
                }
                break;
            case 2:
                if (tick < 3) {
                    spriteIndex = frameTable[(type - 1) + kind * 3][0];
                    animFrame = ++animFrame % frameCounts[kind][frameTable[(type - 1) + kind * 3][0]];
                    canShoot = false;
                    break;
                }
                spriteIndex = frameTable[(type - 1) + kind * 3][1];
                animFrame = ++animFrame % frameCounts[kind][frameTable[(type - 1) + kind * 3][1]];
                canShoot = false;
                // Shooting is allowed only on a call whose new frame is 1, so fire can yield a
                // shot only on those calls.
                if (animFrame == 1) {
                    canShoot = true;
                }
                break;
            case 3:
                spriteIndex = frameTable[(type - 1) + kind * 3][2];
                animFrame = ++animFrame % frameCounts[kind][frameTable[(type - 1) + kind * 3][2]];
                // Goes back to walking after one full loop, once the frame wraps to 0.
                if (animFrame == 0) {
                    state = 1;
                }
                break;
        }
    }

    /**
     * animate runs before the visibility test, so off-screen enemies keep moving and changing
     * state. The enemy is drawn only within 5 pixels of the view, and the shadow goes first so the
     * sprite covers it.
     */
    public final void draw(Graphics g, Image shadowSheet) {
        animate();
        if (-5 <= x - SpriteLayer.offsetX && x - SpriteLayer.offsetX <= SpriteLayer.width + 5
                && -5 <= y - SpriteLayer.offsetY && y - SpriteLayer.offsetY <= SpriteLayer.height + 5) {
            if (isDoor) {
                MainCanvas.drawSprite(shadowSheet, 0, 8, 18, 13, x - SpriteLayer.offsetX - 9, y - SpriteLayer.offsetY - 8, 0);
            } else {
                MainCanvas.drawSprite(shadowSheet, 0, 0, 17, 7, x - SpriteLayer.offsetX - 9, y - SpriteLayer.offsetY - 5, 0);
            }
            Stage.stageSheet.draw(spriteIndex, animFrame, x - SpriteLayer.offsetX, y - SpriteLayer.offsetY, g);
        }
    }

    public final int getValue() {
        return values[type - 1];
    }

    /**
     * Works like contains but reaches twice the height above y, so {12, 16} covers y - 32 to y.
     */
    public final boolean isHitBy(Walker shot) {
        boolean flag = false;
        if (x - sizes[type][0] <= shot.posX && shot.posX <= x + sizes[type][0] && y - sizes[type][1] * 2 <= shot.posY && shot.posY <= y) {
            flag = true;
        }
        return flag;
    }

    public final void reverse() {
        direction *= -1;
    }

    public final boolean isAlive() {
        boolean flag = false;
        if (life >= 0) {
            flag = true;
        }
        return flag;
    }

    public final int getScore() {
        return scoreValues[type];
    }

    /**
     * Edges count as outside, so an x of 0 reverses the enemy. Only the direction flips; the
     * position is left for the next move.
     */
    public final boolean bounceOff(SpriteSheet spritesheet, int i) {
        boolean flag = false;
        if (x <= 0 || x >= spritesheet.getWidth(i) || y <= 0 || y >= spritesheet.getHeight(i)) {
            reverse();
            flag = true;
        }
        return flag;
    }
}
