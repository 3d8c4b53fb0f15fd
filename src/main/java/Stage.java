/*
 * Runs one game level. The constructor and loadAssets load the tile sheet, sprites, HUD image and
 * frame table and create the entity lists. spawnEnemies builds the tile map and places enemies
 * from marker layers, and render is then called once per frame to advance and draw everything.
 * Within render, enemies are updated or removed and rewarded, walking enemies bounce off walls and
 * each other, bullets are tested against tiles, enemies, the player and each other, pickups are
 * collected, and the scene and HUD are drawn in depth order. handleKey turns input into moveCamera
 * calls, slot changes, HUD mode cycling and charged shots. player must be assigned before any of
 * these run, and loadAssets must precede spawnEnemies, which appends to the enemies list.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    /**
     * The three display modes that render switches on; handleKey cycles them in the order 0, 1, 2,
     * 0.
     */
    private static final int MODE_AMMO_LEFT = 0;
    private static final int MODE_MINIMAP   = 1;
    private static final int MODE_AMMO_BAR  = 2;

    /**
     * hudOffset slides between these two values in steps of 5, so a full slide takes 8 calls; it
     * is also added to HUD draw positions, so -40 pushes the bar off screen.
     */
    private static final int STATUSBAR_HIDDEN  = -40;
    private static final int STATUSBAR_VISIBLE = 0;

    /**
     * Power divided by this gives the number of filled markers, so five markers cover 100 power;
     * for example, 45 power fills 2.
     */
    private static final int POWER_PER_MARKER = 20;

    private static final int TILE_SIZE       = 16;
    private static final int FIELD_X         = 0;
    private static final int FIELD_Y         = 0;
    private static final int SCREEN_WIDTH    = 176;
    private static final int SCREEN_HEIGHT   = 208;
    /**
     * The map layer used for wall collision by enemies, bullets, player placement and the minimap,
     * and the layer whose width and height bound the camera.
     */
    private static final int ATTACK_LAYER    = 3;
    private static final int EFFECT_LAYER    = 4;
    /**
     * Number of corner or aim points tested per enemy or per attempted move; aimPoints holds this
     * many x,y pairs.
     */
    private static final int NUM_ATTACK_TILES = 3;

    /**
     * Minimap scale, in map pixels per minimap pixel before zoomState divides further, so a
     * 16-pixel tile becomes 4 pixels at zoom 1.
     */
    private static final int MAP_SCALE           = 4;
    private static final int MAP_VIEW_SIZE       = 60;
    /**
     * Compared against a squared distance, so two bullets interact when they are closer than about
     * 8.5 pixels.
     */
    private static final int REVERSE_CHECK_RANGE = 72;

    /**
     * Row indexes into hudFrames for the outline and filled power-marker images.
     */
    private static final int EMPTY_MARKER_FRAME  = 28;
    private static final int FILLED_MARKER_FRAME = 27;

    /**
     * Assigned to player.state once hp falls to zero or below, just before the player is rendered.
     */
    private static final byte STATE_FROZEN = 4;

    public int[][] CHARACTER_FRAME_SIZES = {
        {384, 384},
        {512, 512}, {512, 512}, {512, 512},
        {512, 512}, {512, 512}
    };

    /**
     * Static scratch array shared across the class; it is overwritten with an enemy's corners
     * during render and with the player's attack area in moveCamera, so its contents are only
     * valid right after those assignments.
     */
    public static int[][] aimPoints = {
        {0, 0}, {0, 0}, {0, 0}
    };

    /**
     * One row per stage; only column 0 is read, so stage must lie in 0..4.
     */
    public String[][] stageTileFiles = {
        {"/stage1-2.sfb", "/stage1-2.sfb", "/stage1-2.sfb"},
        {"/stage2-2.sfb", "/stage2-2.sfb", "/stage2-2.sfb"},
        {"/stage2-2.sfb", "/stage2-2.sfb", "/stage2-2.sfb"},
        {"/stage3-2.sfb", "/stage3-2.sfb", "/stage3-2.sfb"},
        {"/stage4-2.sfb", "/stage4-2.sfb", "/stage4-2.sfb"}
    };

    /**
     * Percentages that place the five power markers along a curve when the full status bar is
     * shown.
     */
    public int[] MARKER_CURVE = {25, 50, 70, 85, 91};

    /**
     * Enemy bullet speed multiplier in tenths, indexed by difficulty 0..2; at difficulty 2 a speed
     * of 5 becomes 5*12/10 = 6.
     */
    public int[] enemyStrengthModifier = {10, 11, 12};

    public Random rng;

    /**
     * Static, so all Stage instances share the sheet loaded most recently.
     */
    public static TiledSprite stageSheet;

    public static Image shadowImage;
    public Image uiTiles;
    public SpriteLayer spriteLayer;

    public TiledSprite bossSprite;
    public TiledSprite healSprite;

    public Hero player;
    public Vector enemies;
    public Vector playerBullets;
    public Vector enemyBullets;
    public Vector powerUps;

    /**
     * Frame table from loadFrames: each row gives a frame's position in uiTiles in its first two
     * entries, then two more values passed to drawSprite. Rows 0..9 are drawn for ammo digits, 10
     * onward for the selected slot icon, 17 to 19 for the health bar and backdrop, and 27 and 28
     * for power markers.
     */
    public short[][] hudFrames;

    public int difficulty;
    public int stageNumber;

    /**
     * The phase passed to spawnEnemies; it picks drop tables in randomDrop and the step size in
     * moveCamera's bounds, and only phase 0 can start the boss encounter.
     */
    public int enemyPhase;

    /**
     * Starts true; the slide logic in drawStatusBar and drawMinimap runs only while it is false
     * and then sets it back to true.
     */
    public boolean hudVisible = true;
    public boolean hudSlidingOut = true;
    public boolean hudSlidingIn  = true;

    public int hudOffset  = 0;
    /**
     * Horizontal shift applied to the minimap while it slides, changing by 16 for each 5-pixel
     * step of hudOffset.
     */
    public int hudPanX    = 0;
    public int displayMode = MODE_AMMO_LEFT;

    /**
     * Set by moveCamera and passed to player.move; it is false when an aim point hits a wall or an
     * enemy touches the player, and in that case the camera does not scroll.
     */
    public boolean placementValid;

    /**
     * Set when a door enemy is destroyed in render.
     */
    public boolean exitReached;
    public boolean bossEncountered;
    /**
     * True at construction when stage is a multiple of 5, which for the valid stages 0..4 means
     * stage 0 only; it is cleared when the boss encounter starts.
     */
    public boolean bossAhead;

    /**
     * Counts only destroyed enemies with canMove set, so stationary ones never trigger the
     * first-kill events.
     */
    public int enemiesKilled;
    /**
     * Screen position, not map position, of the kill that started the boss encounter.
     */
    public int targetX;
    public int targetY;

    /**
     * Divisor for every minimap size and offset; with 2 the 60-pixel box becomes 30 pixels.
     */
    public int zoomState = 1;

    /**
     * Loads the stage tile sheet and the two fixed sprites and resets the per-level flags and
     * counters; stage must index a row of stageTileFiles.
     */
    public Stage(int stage, int diff) {
        // stageSheet is static, so creating a new Stage replaces it for every instance.
        stageSheet       = ResourceCache.loadSprite(stageTileFiles[stage][0]);
        bossSprite      = ResourceCache.loadSprite("/renwu4.sfb");
        healSprite       = ResourceCache.loadSprite("/renwu5.sfb");
        exitReached       = false;
        bossAhead     = (stage % 5 == 0);
        enemiesKilled         = 0;
        bossEncountered      = false;
        stageNumber          = stage;
        rng             = new Random();
        difficulty           = diff;
    }

    /**
     * Builds a fresh SpriteLayer for the phase and scans its layer-2 grid. Each opaque cell of
     * layer 4 becomes a walking type 1 enemy, and each opaque cell of layer 5 becomes a stationary
     * type 2 enemy, both at the cell's pixel corner; for example, row 3, column 5 gives (80, 48).
     * Enemies are appended to the existing list without clearing it, so loadAssets must have
     * created that list first.
     */
    public final void spawnEnemies(int phase) {
        spriteLayer = new SpriteLayer(phase,FIELD_X,FIELD_Y,SCREEN_WIDTH,SCREEN_HEIGHT);
        enemyPhase = phase;

        for (int row=0;row<spriteLayer.sprite.getRows(2);row++) {
            for (int col=0;col<spriteLayer.sprite.getCols(2);col++) {
                if (spriteLayer.sprite.isOpaque(row,col,4)) {
                    enemies.addElement(new Enemy( (short)1, col*TILE_SIZE, row*TILE_SIZE, phase));
                }
            }
        }

        for (int row=0;row<spriteLayer.sprite.getRows(2);row++) {
            for (int col=0;col<spriteLayer.sprite.getCols(2);col++) {
                if (spriteLayer.sprite.isOpaque(row,col,5)) {
                    Enemy owl = new Enemy( (short)2, col*TILE_SIZE, row*TILE_SIZE, phase);
                    owl.canMove=false;
                    enemies.addElement(owl);
                }
            }
        }
    }

    /**
     * Creates empty entity lists and loads the HUD image, the shared shadow image and HUD frame
     * table 0; calling it again discards any existing enemies and bullets.
     */
    public final void loadAssets(int charType) {
        enemies  = new Vector(30);
        playerBullets = new Vector(10);
        enemyBullets   = new Vector(10);
        powerUps  = new Vector(10);
        uiTiles  = MainCanvas.loadImage("/ui.png");
        shadowImage  = MainCanvas.loadImage("/shadow.png");
        hudFrames = loadFrames(0);
    }

    public final void selectNextSlot() {
        player.selectNextSlot();
    }

    /**
     * Advances and draws one frame. Its order matters: entity logic runs before drawing, enemies
     * above the player are drawn before it and the rest after, and the effect layer and HUD are
     * drawn last, on top.
     */
    public final void render(Graphics g) {
        // Resets the clip, since the HUD drawing at the end of the previous frame narrows it.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        spriteLayer.draw(g, 0, 0, 2);
        spriteLayer.draw(g, 0, 0, ATTACK_LAYER);

        if (enemies.size()!=0)
            for (int i=0;i<enemies.size();i++) {
                if (((Enemy)enemies.elementAt(i)).isAlive()) {
                    // An enemy that checkHit reports against the player closes in on the player.
                    if (((Enemy)enemies.elementAt(i)).checkHit(player)) ((Enemy)enemies.elementAt(i)).approach(spriteLayer,player);
                    if (((Enemy)enemies.elementAt(i)).canShoot) {
                        Walker w = ((Enemy)enemies.elementAt(i)).fire((Enemy)(enemies.elementAt(i)));
                        // Scales the new bullet's speed by the difficulty multiplier before it is
                        // stored.
                        w.speed = w.speed*enemyStrengthModifier[difficulty]/10;
                        if (w != null) enemyBullets.addElement(w);
                    }
                }
                else {
                    // A dead enemy is scored, may drop a pickup, and is then removed; i is stepped
                    // back so the element that shifts into slot i is not skipped.
                    MainCanvas.score += ((Enemy)enemies.elementAt(i)).getScore();
                    int powerUp = randomDrop();
                    if (powerUp!=0 && !((Enemy)enemies.elementAt(i)).isDoor) powerUps.addElement(new Pickup(powerUp, ((Enemy)enemies.elementAt(i)).x, ((Enemy)enemies.elementAt(i)).y));
                    if (((Enemy)enemies.elementAt(i)).isDoor) exitReached=true;
                    // The kill counter only grows for moving enemies, so the first-kill checks
                    // below fire on exactly one kill per level.
                    if (((Enemy)enemies.elementAt(i)).canMove) enemiesKilled++;

                    if (enemiesKilled==1 && ((Enemy)enemies.elementAt(i)).canMove) {
                        // The first kill of a moving enemy spawns a type 3 door on every opaque
                        // tile of layer 6; doors carry isDoor, which drops no pickup and sets
                        // exitReached when destroyed.
                        for (int row=0;row<spriteLayer.sprite.getRows(2);row++) {
                            for (int col=0;col<spriteLayer.sprite.getCols(2);col++) {
                                if (spriteLayer.sprite.isOpaque(row,col,6)) {
                                    Enemy spawningDoor = new Enemy( (short)3, col*TILE_SIZE, row*TILE_SIZE, stageNumber);
                                    spawningDoor.isDoor=true;
                                    enemies.addElement(spawningDoor);
                                }
                            }
                        }
                    }

                    // Only the first moving kill in phase 0 can bring the boss encounter, and only
                    // while the flag set at construction is still true; the kill spot is stored in
                    // screen coordinates.
                    if (enemiesKilled==1 && enemyPhase==0 && bossAhead && ((Enemy)enemies.elementAt(i)).canMove) {
                        // Subtracting the static camera offsets converts the enemy's map position
                        // to screen coordinates.
                        targetX=((Enemy)enemies.elementAt(i)).x-SpriteLayer.offsetX;
                        targetY=((Enemy)enemies.elementAt(i)).y-SpriteLayer.offsetY;
                        bossAhead =false;
                        bossEncountered =true;
                    }
                    enemies.removeElementAt(i);
                    i--;
                }
            }

        // walking enemies turn around at walls and at each other
        for (int i=0;i<enemies.size();i++)
            if (((Enemy)enemies.elementAt(i)).state==1) {
                // Only enemies in state 1 are checked; their three corner points are tested in
                // turn against walls.
                aimPoints = ((Enemy)enemies.elementAt(i)).getCorners();

                int j=0;
                // Loop over corner points. A wall hit reverses this enemy and a true from
                // bounceOff ends the loop. If all three points are clear, each other moving enemy
                // that contains one of the points reverses instead, and the l-loop break stops
                // that enemy from reversing twice.
                while (true) {
                    if (j>=NUM_ATTACK_TILES) {
                        if (((Enemy)enemies.elementAt(i)).canMove)
                        {   // verify mutual collisions
                            for (int k=0;k<enemies.size();k++)
                                if (((Enemy)enemies.elementAt(k)).canMove)
                                    if (enemies.elementAt(i)!=enemies.elementAt(k))
                                        for (int l=0;l<NUM_ATTACK_TILES;l++)
                                            if (((Enemy)enemies.elementAt(k)).contains(aimPoints[l][0],aimPoints[l][1]))  {
                                                ((Enemy)enemies.elementAt(k)).reverse();
                                                break;
                                            }
                        }
                        break;
                    }
                    if (spriteLayer.sprite.collides(aimPoints[j][0],aimPoints[j][1],ATTACK_LAYER)) {
                        ((Enemy)enemies.elementAt(i)).reverse();
                        break;
                    }
                    if (((Enemy)enemies.elementAt(i)).bounceOff(spriteLayer.sprite, ATTACK_LAYER)) break;
                    j++;
                }
            }

        // player bullets movement
        if (playerBullets.size()!=0) {
            // Walks the list backwards so removing element i never shifts an unvisited bullet;
            // bullets appended by splitting sit above the start index and are first processed next
            // frame.
            bullets: for (int i=playerBullets.size()-1;i>=0;i--) {
                // A bullet reported dead, or one in phase 2 back at frame 0, is dropped by the
                // final else; live bullets outside the wall layer's bounds are dropped at once.
                if (((Walker)playerBullets.elementAt(i)).isAlive() && !(((Walker)playerBullets.elementAt(i)).phase == 2 && ((Walker)playerBullets.elementAt(i)).frame == 0))
                        if ((((Walker)playerBullets.elementAt(i)).posX<1) || (((Walker)playerBullets.elementAt(i)).posX>spriteLayer.sprite.getWidth(ATTACK_LAYER)) || (((Walker)playerBullets.elementAt(i)).posY<1) || (((Walker)playerBullets.elementAt(i)).posY>spriteLayer.sprite.getHeight(ATTACK_LAYER))) playerBullets.removeElementAt(i);
                        else {
                            // check if something happens
                            int[][] corners = ((Walker)playerBullets.elementAt(i)).getCorners();
                            // Tests the bullet's second corner against map layers 0 to 3 in turn;
                            // a layer with a tile there either splits, redirects or turns the
                            // bullet.
                            for (int j=0;j<=3;j++) {
                                if (!spriteLayer.sprite.collidesAt(corners[1][0],corners[1][1],j)) continue;
                                // A kind 4 bullet striking layer 2 is replaced by four kind 0
                                // bullets, with direction -2, 2, -1 and 1 as s runs over -2 and
                                // -1. The original is removed, and continuing the outer loop skips
                                // its enemy checks.
                                if ( (j==2) && (((Walker)playerBullets.elementAt(i)).kind==4) ) {
                                    //split into 2
                                    for (int s=-2;s<0;s++) {
                                        Walker part1=new Walker(((Walker)playerBullets.elementAt(i)).posX,((Walker)playerBullets.elementAt(i)).posY,0, s);
                                        part1.speed=part1.speeds[part1.kind];
                                        playerBullets.addElement(part1);
                                        Walker part2=new Walker(((Walker)playerBullets.elementAt(i)).posX,((Walker)playerBullets.elementAt(i)).posY,0, -s);
                                        part2.speed=part2.speeds[part1.kind];
                                        playerBullets.addElement(part2);
                                    }
                                    playerBullets.removeElementAt(i);
                                    continue bullets;
                                }
                                else {
                                    // On layer 2 the bullet picks a new direction from which of
                                    // the four neighbouring tiles, one tile left, right, up and
                                    // down, are also solid; other layers turn it by the layer
                                    // index.
                                    if (j==2)
                                        ((Walker)playerBullets.elementAt(i)).chooseDirection(spriteLayer.sprite.collidesAt(((Walker)playerBullets.elementAt(i)).posX-TILE_SIZE,((Walker)playerBullets.elementAt(i)).posY, j),
                                                spriteLayer.sprite.collidesAt(((Walker)playerBullets.elementAt(i)).posX+TILE_SIZE,((Walker)playerBullets.elementAt(i)).posY, j),
                                                spriteLayer.sprite.collidesAt(((Walker)playerBullets.elementAt(i)).posX,((Walker)playerBullets.elementAt(i)).posY-TILE_SIZE, j),
                                                spriteLayer.sprite.collidesAt(((Walker)playerBullets.elementAt(i)).posX,((Walker)playerBullets.elementAt(i)).posY+TILE_SIZE, j));
                                    else if (j!=2) ((Walker)playerBullets.elementAt(i)).turn(j);
                                }
                            }

                            // check if it hits some enemies
                            if (enemies.size()!=0) {
                                for (int j=0;j<enemies.size();j++) {
                                    // Every enemy the bullet overlaps takes its value as damage,
                                    // is replaced by what applyEffect returns, and the bullet
                                    // stops; a phase 0 bullet moves on to phase 1.
                                    if (((Enemy)enemies.elementAt(j)).isHitBy(((Walker)playerBullets.elementAt(i)))) {
                                        ((Enemy)enemies.elementAt(j)).life-=((Walker)playerBullets.elementAt(i)).getValue();
                                        enemies.setElementAt(((Walker)playerBullets.elementAt(i)).applyEffect( (Enemy)enemies.elementAt(j) ),j);
                                        ((Walker)playerBullets.elementAt(i)).applyEffect( (Enemy)enemies.elementAt(j) );
                                        ((Walker)playerBullets.elementAt(i)).speed=0;
                                        if (((Walker)playerBullets.elementAt(i)).phase == 0) ((Walker)playerBullets.elementAt(i)).phase=1;
                                    }
                                }
                            }
                        }
                else playerBullets.removeElementAt(i);
            }
        }

        //enemy bullets movement
        if (enemyBullets.size()!=0) {
            // Forward loop, with i stepped back after each removal so no bullet is skipped.
            for (int i=0;i<enemyBullets.size();i++) {
                if (((Walker)enemyBullets.elementAt(i)).isAlive() && !(((Walker)enemyBullets.elementAt(i)).phase == 2 && ((Walker)enemyBullets.elementAt(i)).frame == 0)) {
                    int[][] corners2 = ((Walker)enemyBullets.elementAt(i)).getCorners();
                    // Only the second corner is tested against walls; a bullet touching one is
                    // removed.
                    if (spriteLayer.sprite.collides(corners2[1][0],corners2[1][1],ATTACK_LAYER)) { enemyBullets.removeElementAt(i); i--; }
                    else  if (player.collidesWith(((Walker)enemyBullets.elementAt(i)))) {
                        // A type 2 player turns the bullet with turn(0) when the random value is
                        // 0..20, 21 of its 100 possible values, instead of taking damage.
                        if (player.type==2 && Math.abs(rng.nextInt())%100<=20)
                        {
                            ((Walker)enemyBullets.elementAt(i)).turn(0);
                        }
                        else
                        {
                            // Damage is applied on contact and the bullet is halted; a phase 0
                            // bullet enters phase 1, as player bullets do when they hit.
                            player.hp -= ((Walker)enemyBullets.elementAt(i)).getValue();
                            ((Walker)enemyBullets.elementAt(i)).speed=0;
                            if (((Walker)enemyBullets.elementAt(i)).phase == 0) ((Walker)enemyBullets.elementAt(i)).phase=1;
                        }
                    }
                }
                else { enemyBullets.removeElementAt(i); i--; }
            }
        }


        //bullets collide each other?
        if ((enemyBullets!=null) && (playerBullets!=null))
            if ((enemyBullets.size()>0) && (playerBullets.size()>0))
                for (int i=0;i<enemyBullets.size();i++)
                    for (int j=0;j<playerBullets.size();j++) {
                        // Squared distance between bullet centres; for example, offsets of 6 and 5
                        // give 61, below 72, while 6 and 6 give 72, which is not.
                        int dist = (((Walker)enemyBullets.elementAt(i)).posX-((Walker)playerBullets.elementAt(j)).posX)*(((Walker)enemyBullets.elementAt(i)).posX-((Walker)playerBullets.elementAt(j)).posX)+(((Walker)enemyBullets.elementAt(i)).posY-((Walker)playerBullets.elementAt(j)).posY)*(((Walker)enemyBullets.elementAt(i)).posY-((Walker)playerBullets.elementAt(j)).posY);
                        // The enemy bullet decides the player bullet's new direction.
                        if (dist < REVERSE_CHECK_RANGE ) ((Walker)playerBullets.elementAt(j)).direction = ((Walker)enemyBullets.elementAt(i)).resolveContest( (Walker)playerBullets.elementAt(j) );
                    }

        // Player bullets move before they are drawn, while enemy bullets below are drawn before
        // they move.
        if (playerBullets != null)
            for (int i=0;i<playerBullets.size();i++) {
                ((Walker)playerBullets.elementAt(i)).move();
                ((Walker)playerBullets.elementAt(i)).draw(g,spriteLayer);
            }

        if (enemyBullets.size()!=0)
            for (int i=0;i<enemyBullets.size();i++) {
                ((Walker)enemyBullets.elementAt(i)).draw(g,spriteLayer);
                ((Walker)enemyBullets.elementAt(i)).move();
            }

        // touching an enemy hurts the player
        for (int i=0;i<enemies.size();i++) if (player.checkHit( ( (Enemy)enemies.elementAt(i)) ) ) {
            // Only the first touching enemy counts, and damage lands only when the player's frame
            // is 0, so holding contact does not subtract hp on every frame.
            player.state=3;
            if (player.frame==0) player.hp -= ((Enemy)enemies.elementAt(i)).getValue();
            break;
        }

        //check if we have any powerups
        if (powerUps.size()!=0)
            for (int i=0;i<powerUps.size();i++)
                if ( ((Pickup)powerUps.elementAt(i)).isNear(player) )
                {
                    // Index 7 heals. Any other index adds the pickup's amount to the matching ammo
                    // slot, capped at 99 because the status bar shows just a tens and a units
                    // digit.
                    if (((Pickup)powerUps.elementAt(i)).index == 7)
                    {
                        // healing
                        player.heal();
                    }
                    else
                        player.slots[ ((Pickup)powerUps.elementAt(i)).index] += ((Pickup)powerUps.elementAt(i)).getDelay();

                    if (player.slots[ ((Pickup)powerUps.elementAt(i)).index] > 99 ) player.slots[ ((Pickup)powerUps.elementAt(i)).index] = 99;
                    powerUps.removeElementAt(i);
                    // Stepped back after removal so the next pickup is not skipped.
                    i--;
                }

        // enemies above the player are drawn before it
        for (int i=0;i<enemies.size();i++) if ( ((Enemy)enemies.elementAt(i)).y < player.y ) ((Enemy)enemies.elementAt(i)).draw(g, shadowImage);

        //draw power ups
        for (int i=0;i<powerUps.size();i++)
            if (((Pickup)powerUps.elementAt(i)).index != 7)
                ((Pickup)powerUps.elementAt(i)).draw(uiTiles,hudFrames,g);
            else ((Pickup)powerUps.elementAt(i)).drawAnimation(healSprite,g);

        // Checked before player.render so the frozen state shows in the same frame.
        if (player.hp <= 0) player.state = STATE_FROZEN;

        player.render(g);

        // the remaining enemies are drawn over the player
        for (int i=0;i<enemies.size();i++) if (((Enemy)enemies.elementAt(i)).y >= player.y) ((Enemy)enemies.elementAt(i)).draw(g, shadowImage);

        // The effect layer is drawn over all entities, and the HUD over that.
        spriteLayer.draw(g,0, 0, EFFECT_LAYER);
        // Mode 0 shows the status bar, mode 1 adds the minimap, and mode 2 puts hudOffset at -40,
        // which makes drawPowerMarkers use its compact row.
        switch (displayMode)
        {
            case MODE_MINIMAP:
                    hudOffset=STATUSBAR_VISIBLE;
                    drawStatusBar();
                    drawMinimap(g, spriteLayer, player);
                    drawPowerMarkers(g,player,uiTiles,hudFrames);
                    break;
            case MODE_AMMO_LEFT:
                    hudOffset=STATUSBAR_VISIBLE;
                    drawStatusBar();
                    drawPowerMarkers(g,player,uiTiles,hudFrames);
                    break;
            case MODE_AMMO_BAR:
                    hudOffset=STATUSBAR_HIDDEN;
                    drawPowerMarkers(g,player,uiTiles,hudFrames);
                    break;
        }

    }

    /**
     * Attempts a move in the given direction (1, -1, -2 or 2 as handleKey passes them) and scrolls
     * the camera when the player leaves a central window. placementValid ends up true only if none
     * of the three attack-area points hits a wall and no enemy touches the player.
     */
    public final void moveCamera(int direction) {
        placementValid=true;

        aimPoints = player.fillAttackArea(direction);
        for (int i=0;i<NUM_ATTACK_TILES;i++)  if  (spriteLayer.sprite.collides(aimPoints[i][0],aimPoints[i][1],ATTACK_LAYER)) {
            placementValid=false;
            break;
        }

        if (enemies!=null) {
            for (int i=0;i<enemies.size();i++)
                if (player.checkHit( ( (Enemy)(enemies.elementAt(i))) ) ) { placementValid=false; }
        }

        // The move happens only while the player stays inside the map, inset by three steps on the
        // left, top and right but one step at the bottom; with a step of 4 that is x from 12 to
        // width-12 and y from 12 to height-4. The step comes from moveSteps[enemyPhase].
        if (player.inRange(direction,FIELD_X+player.moveSteps[enemyPhase]*3,FIELD_Y+player.moveSteps[enemyPhase]*3, spriteLayer.sprite.getWidth(ATTACK_LAYER)-player.moveSteps[enemyPhase]*3, spriteLayer.sprite.getHeight(ATTACK_LAYER)-player.moveSteps[enemyPhase]))
        {
            player.move( (short) direction,placementValid);
        }

        // The camera only scrolls after a valid placement, by moveSteps[player.type] pixels.
        if (placementValid) {
            // the camera scrolls once the player leaves this window on screen
            int lowX = 80;
            int lowY = 100;
            int highX= 100;
            int highY= 120;

            // At a map edge the window is widened to the screen edge, so the player can walk to
            // the border without the camera trying to scroll past it.
            if (SpriteLayer.offsetX<=0) lowX=0;
            if (SpriteLayer.offsetX>=spriteLayer.sprite.getWidth(ATTACK_LAYER)-SCREEN_WIDTH) highX=SCREEN_WIDTH;
            if (SpriteLayer.offsetY<=0) lowY=0;
            if (SpriteLayer.offsetY>=spriteLayer.sprite.getHeight(ATTACK_LAYER)-SCREEN_HEIGHT) highY=SCREEN_HEIGHT;

            if (!player.inRange(direction,lowX+SpriteLayer.offsetX,lowY+SpriteLayer.offsetY, highX+SpriteLayer.offsetX, highY+SpriteLayer.offsetY)) spriteLayer.move(direction,player.moveSteps[player.type]);

            // Clamps the offsets to 0..mapSize-screenSize; a 480-pixel-wide wall layer allows
            // offsetX from 0 to 304.
            if (SpriteLayer.offsetX<=0) SpriteLayer.offsetX=0;
            if (SpriteLayer.offsetX>=spriteLayer.sprite.getWidth(ATTACK_LAYER)-SCREEN_WIDTH) SpriteLayer.offsetX=spriteLayer.sprite.getWidth(ATTACK_LAYER)-SCREEN_WIDTH;
            if (SpriteLayer.offsetY<=0) SpriteLayer.offsetY=0;
            if (SpriteLayer.offsetY>=spriteLayer.sprite.getHeight(ATTACK_LAYER)-SCREEN_HEIGHT) SpriteLayer.offsetY=spriteLayer.sprite.getHeight(ATTACK_LAYER)-SCREEN_HEIGHT;
        }
    }

    /**
     * Reads "/<spriteId>.sid": a frame count byte, then for each frame one skipped byte and four
     * shorts read by ResourceCache.readShort. Any exception is swallowed, so the result is null if
     * the stream fails before the array exists, and otherwise keeps whatever rows were read.
     */
    public static final short[][] loadFrames(int spriteId) {
        short[][] result = null;
        DataInputStream in = null;

        try {
            byte nFrames;
            in = new DataInputStream( "a".getClass().getResourceAsStream("/"+spriteId+".sid") );
            result = new short[nFrames = in.readByte()][4];

            for (int i=0;i<nFrames;i++) {
                in.readByte();
                for (int j=0;j<4;j++) result[i][j] = ResourceCache.readShort(in);
            }
            in.close();
        }  catch (Exception e) { }
        return result;
    }

    /**
     * Clears player.state, then tests the key state against single values in a fixed order; the
     * first match acts and returns. Every path returns true.
     */
    public final boolean handleKey(int keyState, int gameAction) {
        player.state=0;
        if (keyState == 4) { moveCamera(1); return true; }
        if (keyState == 256) { moveCamera(-1); return true; }
        if (keyState == 16) { moveCamera(-2); return true; }
        if (keyState == 64) { moveCamera(2); return true; }
        if (keyState == 2) { selectNextSlot(); placementValid=!placementValid; return true; }
        // Cycles displayMode 0, 1, 2, 0.
        if (gameAction == 8) { displayMode=++displayMode%3; return true; }
        if (gameAction == 32) { player.setCharging(true); return true; }
        // Holding the 0x20 bit keeps the shot charging; the shot fires on the call where that bit
        // is clear while player.charging is still set and setCharging(false) returns true.
        if ( (keyState & 0x20)!=0) { player.setCharging(true); return true; }

        // releasing the charge key fires a bullet
        if ( ((keyState & 0x20)==0) && (player.charging))
            if (player.setCharging(false)) {
                // The bullet starts at the player's position with the selected slot as its kind
                // and the player's facing; it is raised 5 pixels for direction -2 or 2.
                Walker newWalker = new Walker(player.x,player.y,player.selectedSlot,player.dir);
                switch (player.dir) {
                    case -2:
                        newWalker.posY-=5;
                        break;
                    case 2:
                        newWalker.posY-=5;
                        break;
                }
                // Speed is the kind's base plus power/25 + 1, so 60 power adds 3.
                newWalker.speed=(byte)(newWalker.speeds[newWalker.kind]+(player.power/25+1));
                System.out.println("bullet_speed="+newWalker.speed);
                // Range grows by power % 101 + 1, adding 101 at 100 power.
                newWalker.remaining+=( player.power % 101+1);
                // Type 1 players get 10% more speed and type 2 players 10% more speed and value,
                // rounded down by the integer division, so a speed of 10 becomes 11.
                switch (player.type) {
                    case 1: newWalker.speed=newWalker.speed*11/10; break;
                    case 2: newWalker.speed=newWalker.speed*11/10; newWalker.value=newWalker.value*11/10; break;
                }
                // Power resets so the next shot has to charge again.
                player.power=0;
                playerBullets.addElement(newWalker);
                // An emptied slot is skipped so the HUD and the next shot use one that has ammo.
                if (player.slots[player.selectedSlot]==0) player.selectNextSlot();
            }

        return true;
    }

    /**
     * Runs the slide animation, then draws the backdrop, health bar, selected ammo icon and a
     * two-digit ammo count at positions shifted by hudOffset. It returns before drawing when
     * hudOffset is -40.
     */
    public final void drawStatusBar() {
        if (!hudVisible) {
            // Starting from fully shown, the bar slides out; starting from fully hidden, it slides
            // in. Each call moves it 5 pixels, and the flag is restored at the far end.
            if (hudOffset==STATUSBAR_VISIBLE) hudSlidingOut = false;
            if (hudOffset==STATUSBAR_HIDDEN) hudSlidingIn=false;
            hudVisible=true;
        }

        if (!hudSlidingOut) {
            hudOffset-=5;
            if (hudOffset==STATUSBAR_HIDDEN) hudSlidingOut = true;
        }

        if (!hudSlidingIn) {
            hudOffset+=5;
            if (hudOffset==STATUSBAR_VISIBLE) hudSlidingIn=true;
        }

        if (hudOffset==STATUSBAR_HIDDEN) return;

        MainCanvas.drawSprite(uiTiles,hudFrames[19][0],hudFrames[19][1],hudFrames[19][2],hudFrames[19][3], hudOffset, hudOffset,0);
        // draw healthbar
        MainCanvas.drawSprite(uiTiles,hudFrames[17][0],hudFrames[17][1],hudFrames[17][2],hudFrames[17][3], hudOffset+4, hudOffset+8,0);
        // Clips the full health image to its lower part in proportion to hp, 17 pixels tall at
        // full health; with max 100 and hp 50 the clip starts 8 pixels down and is 8 pixels high.
        MainCanvas.graphics.setClip(hudOffset+4,hudOffset + 8 +( player.maxValues[player.type] -player.hp )*17/player.maxValues[player.type], 20, player.hp*17/player.maxValues[player.type]);
        // Offsetting by frame 18's position in uiTiles places that frame at the clipped area.
        MainCanvas.graphics.drawImage(uiTiles, hudOffset + 4 - hudFrames[18][0], hudOffset + 8 - hudFrames[18][1], Graphics.TOP | Graphics.LEFT);
        // draw selected bullet
        MainCanvas.drawSprite(uiTiles,hudFrames[10+player.selectedSlot][0],hudFrames[10+player.selectedSlot][1],hudFrames[10+player.selectedSlot][2],hudFrames[10+player.selectedSlot][3], hudOffset+25, hudOffset+23,0);
        // draw ammount of this slot
        int ammoNow1=player.slots[player.selectedSlot]/10;
        // Tens and units digits of the slot count index digit frames 0..9; 37 draws frames 3 and
        // 7.
        int ammoNow2=player.slots[player.selectedSlot]%10;
        MainCanvas.drawSprite(uiTiles,hudFrames[ammoNow1][0],hudFrames[ammoNow1][1],hudFrames[ammoNow1][2],hudFrames[ammoNow1][3], hudOffset+35, hudOffset+13,0);
        MainCanvas.drawSprite(uiTiles,hudFrames[ammoNow2][0],hudFrames[ammoNow2][1],hudFrames[ammoNow2][2],hudFrames[ammoNow2][3], hudOffset+40, hudOffset+13,0);
    }

    /**
     * Uses the same slide logic as drawStatusBar, also panning the box sideways by hudPanX, then
     * draws a bordered box 60/zoomState pixels wide with enemies in yellow, walls and effect tiles
     * in magenta, and the player in red.
     */
    public final void drawMinimap(Graphics g, SpriteLayer layer, Hero hero) {
        if (!hudVisible) {
            if (hudOffset==STATUSBAR_VISIBLE) hudSlidingOut = false;
            if (hudOffset==STATUSBAR_HIDDEN) hudSlidingIn=false;
            hudVisible=true;
        }
        if (!hudSlidingOut) {
            hudOffset-=5;
            hudPanX+=16;
            if (hudOffset==STATUSBAR_HIDDEN) hudSlidingOut = true;
        }
        if (!hudSlidingIn) {
            hudOffset+=5;
            hudPanX-=16;
            if (hudOffset==STATUSBAR_VISIBLE) hudSlidingIn=true;
        }
        if (hudOffset==STATUSBAR_HIDDEN) return;



        g.setColor(0x462A46);
        //draw borders
        g.setClip(hudPanX+115, hudOffset + 5 , MAP_VIEW_SIZE/zoomState, MAP_VIEW_SIZE/zoomState);
        g.fillRect(hudPanX+115, hudOffset + 5 , MAP_VIEW_SIZE/zoomState, MAP_VIEW_SIZE/zoomState);

        g.setColor(0xCC717D);
        g.fillRect(hudPanX+115+1, hudOffset + 5 +1, MAP_VIEW_SIZE/zoomState-2, MAP_VIEW_SIZE/zoomState-2);
        // draw inside box
        g.setColor(0x462A46);
        g.fillRect(hudPanX+115+3, hudOffset + 5 +3, MAP_VIEW_SIZE/zoomState-5, MAP_VIEW_SIZE/zoomState-5);

        // The clip is narrowed to the inside of the border so the markers below cannot draw over
        // it.
        g.setClip(hudPanX+115+4, hudOffset + 5 +4, MAP_VIEW_SIZE/zoomState-6,MAP_VIEW_SIZE/zoomState-6);

        // draw enemies
        g.setColor(255, 255, 0);
        if (enemies != null)
            for (int i=0;i<enemies.size();i++) {
                // Only enemies within -50..250 pixels of the camera origin on both axes are
                // plotted.
                if ( inBounds(((Enemy)enemies.elementAt(i)).x, SpriteLayer.offsetX, ((Enemy)enemies.elementAt(i)).y, SpriteLayer.offsetY) ) {
                    int xToDraw  = diff(((Enemy)enemies.elementAt(i)).x, SpriteLayer.offsetX);
                    int yToDraw2 = diff(((Enemy)enemies.elementAt(i)).y, SpriteLayer.offsetY);

                    // Each enemy is drawn as a square whose side and offset come from its sizes
                    // entry, divided by MAP_SCALE and zoomState.
                    g.fillRect(
                        hudPanX+115         + (xToDraw  - ((Enemy)enemies.elementAt(i)).sizes[((Enemy)enemies.elementAt(i)).type][0]) /MAP_SCALE/zoomState,
                        hudOffset + 5 + (yToDraw2 - ((Enemy)enemies.elementAt(i)).sizes[((Enemy)enemies.elementAt(i)).type][1]) /MAP_SCALE/zoomState,
                        ((Enemy)enemies.elementAt(i)).sizes[((Enemy)enemies.elementAt(i)).type][1]/MAP_SCALE/zoomState,
                        ((Enemy)enemies.elementAt(i)).sizes[((Enemy)enemies.elementAt(i)).type][1]/MAP_SCALE/zoomState);
                }
            }

        // draw the map
        g.setColor(255, 0, 255);
        // obstacles on the wall and effect layers
        for (int xToDraw=-20;xToDraw<=280*zoomState;xToDraw+=TILE_SIZE) {
            // Samples the map every 16 pixels from 20 pixels before the camera origin to
            // 280*zoomState past it, marking any cell solid on the wall or effect layer with a
            // square 16/4/zoomState pixels wide, 4 at zoom 1.
            for (int yToDraw=-20;yToDraw<=280*zoomState;yToDraw+=TILE_SIZE) {
                if (spriteLayer.sprite.collides(SpriteLayer.offsetX+xToDraw,SpriteLayer.offsetY+yToDraw,ATTACK_LAYER)) {
                    g.fillRect(hudPanX+115+(xToDraw)/MAP_SCALE/zoomState, hudOffset+5 +(yToDraw)/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState);
                }
                if (spriteLayer.sprite.collides(SpriteLayer.offsetX+xToDraw,SpriteLayer.offsetY+yToDraw,EFFECT_LAYER)) {
                    g.fillRect(hudPanX+115+(xToDraw)/MAP_SCALE/zoomState, hudOffset+5 +(yToDraw)/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState);
                }

            }
        }

        g.setColor(255, 0, 0);
        // diff(offset, position) negated is the player's screen position, scaled like the tiles.
        g.fillRect( hudPanX+115-diff(SpriteLayer.offsetX,player.x)/MAP_SCALE/zoomState, hudOffset+5 -diff(SpriteLayer.offsetY,player.y)/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState, TILE_SIZE/MAP_SCALE/zoomState);
    }

    /**
     * True when both differences fall within -50..250; an enemy at x 300 with offsetX 100 gives
     * 200 and passes.
     */
    public final boolean inBounds (int tileToCheck, int levelTile, int tileToCheck2, int levelTile2) {
        int min_threshold=-50;
        int max_threshold=250;

        if ((min_threshold<=(tileToCheck-levelTile)) && ((tileToCheck-levelTile)<=max_threshold) && (min_threshold<=(tileToCheck2-levelTile2)) && ((tileToCheck2-levelTile2)<=max_threshold)) return true;
        return false;
    }

    public final int diff(int x,int y) { return x-y; }

    /**
     * Draws five outline markers and then power/20 filled ones over them. With hudOffset 0 they
     * follow MARKER_CURVE, ending at (54, 7) for i = 4. Otherwise they sit in a row at y 5, 7
     * pixels apart from x 3.
     */
    public final void drawPowerMarkers(Graphics g, Hero player, Image imgToDraw, short[][] frames2) {
        int baseX=0;
        int baseY=0;

        // Integer division, so a marker fills only at each full 20 power.
        int filledMarkers = player.power/POWER_PER_MARKER;

        g.setClip(baseX,baseY,SCREEN_WIDTH,SCREEN_HEIGHT);
        for (int i=0;i<5;i++) {
            if (hudOffset==0) {
                // With the bar fully shown, markers follow a curve built from
                // MARKER_CURVE, read forwards for x and backwards for y: i = 0 lands at
                // (34, 27).
                MainCanvas.drawSprite(imgToDraw,frames2[EMPTY_MARKER_FRAME][0],frames2[EMPTY_MARKER_FRAME][1],frames2[EMPTY_MARKER_FRAME][2],frames2[EMPTY_MARKER_FRAME][3], baseX+27+30*MARKER_CURVE[i]/100, baseY+0 +30* MARKER_CURVE[4-i]/100, 0);
            } else {
                MainCanvas.drawSprite(imgToDraw,frames2[EMPTY_MARKER_FRAME][0],frames2[EMPTY_MARKER_FRAME][1],frames2[EMPTY_MARKER_FRAME][2],frames2[EMPTY_MARKER_FRAME][3], baseX+3 +i*7, baseY+5, 0);
            }
        }
        for (int i=0;i<filledMarkers;i++) {
            if (hudOffset==0) {
                MainCanvas.drawSprite(imgToDraw,frames2[FILLED_MARKER_FRAME][0],frames2[FILLED_MARKER_FRAME][1],frames2[FILLED_MARKER_FRAME][2],frames2[FILLED_MARKER_FRAME][3], baseX+27+30*MARKER_CURVE[i]/100, baseY+0 +30* MARKER_CURVE[4-i]/100, 0);
            } else {
                MainCanvas.drawSprite(imgToDraw,frames2[FILLED_MARKER_FRAME][0],frames2[FILLED_MARKER_FRAME][1],frames2[FILLED_MARKER_FRAME][2],frames2[FILLED_MARKER_FRAME][3], baseX+3 +i*7, baseY+5, 0);
            }
        }
    }

    /**
     * Draws 0..99 with a fresh Random; above 40 there is no drop. Otherwise 26..40, 13..25 and
     * 0..12 map to three pickup indexes per phase, the last always 7 (healing). For example, phase
     * 0 with 20 gives 3. Phases outside 0..4 never drop.
     */
    public final int randomDrop() {
        Random dropGen = new Random();
        int dropChance=Math.abs(dropGen.nextInt())%100;

        if (dropChance>40) return 0;

        if (enemyPhase==0) {
            if (dropChance>=26) return 1;
            if (dropChance>=13) return 3;
            if (dropChance>=0) return 7;
        }

        if (enemyPhase==1)
        {
            if (dropChance>=26) return 3;
            if (dropChance>=13) return 4;
            if (dropChance>=0) return 7;
        }

        if (enemyPhase==2)
        {
            if (dropChance>=26) return 2;
            if (dropChance>=13) return 4;
            if (dropChance>=0) return 7;
        }

        if (enemyPhase==3)
        {
            if (dropChance>=26) return 2;
            if (dropChance>=13) return 6;
            if (dropChance>=0) return 7;
        }

        if (enemyPhase==4)
        {
            if (dropChance>=26) return 5;
            if (dropChance>=13) return 6;
            if (dropChance>=0) return 7;
        }

        return 0;
    }

    /**
     * Reports whether the boss encounter has started and makes sure bossAhead is off; it keeps
     * returning true since nothing here clears bossEncountered.
     */
    public final boolean checkBossEncounter() {
        if (bossEncountered) {
            bossAhead=false;
            return true;
        }
        else return false;
    }

    /**
     * render and handleKey use these lists without null checks in places, so loadAssets has to
     * recreate them before those run again; the enemies list is left as it is.
     */
    public final void clearLists() {
        playerBullets=null;
        enemyBullets=null;
        powerUps=null;
    }
}
