/*
 * Runs a full-screen phone game as one state machine driven from paint. A worker thread repaints
 * about ten times a second. Each paint first loads the current state's assets when needsReload is
 * set, then draws that state, then reacts to the keys pressed since the previous frame. The
 * integer state selects splash screens, title and main menus, hero selection, staged level
 * loading, play, pause, dialogs, saving and help pages; transitions assign state and usually set
 * needsReload so loadStateAssets runs at the top of the next paint. Key callbacks fold device key
 * codes into single-bit flags, and progress is stored as three little-endian ints in a record
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * run() is the frame loop and blocks until running is false, so it is meant to be the body of its
 * own thread.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    //********** MAIN STATE INFO **********
    public boolean running = true;
    public boolean paused;
    // runtime
    public static int keysHeld;
    /**
     * Keys released before any frame saw them down; paint leaves them in keysHeld for exactly one
     * frame and then clears keysHeld.
     */
    public static int keysReleased;
    public static int prevKeysHeld; // use this to determine which keys have been pressed, which have been released, etc.
    /**
     * Frames left during which keyPressed and keyRepeated ignore input; run() counts it down once
     * per frame, so at ten frames a second setKeyDelay(10) blocks keys for about one second.
     */
    public static int inputDelay;
    /**
     * Keys that went down since the previous paint, computed at the top of paint; every state's
     * input handling reads only this value.
     */
    public static int keysPressed;
    /**
     * Timestamps run() uses to sleep out the rest of each 100 ms frame.
     */
    public long frameStart, frameTime;
    // drawing
    public int state = 0;
    public Font font = Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Graphics of the paint in progress, kept static so drawSprite can draw without a Graphics
     * parameter.
     */
    public static Graphics graphics;
    /**
     * Stage in play, created by loadAssets during level loading and set back to null whenever a
     * level is left.
     */
    public Stage level = null;
    public static TiledSprite itemSheet1;
    public static TiledSprite itemSheet2;
//********** CONSTANTS **********
    public static long frameCounter;
    /**
     * Frames per second assumed when frame counts are turned into seconds; it matches the 100 ms
     * pacing in run().
     */
    public static byte ticksPerSecond = 10;
    /**
     * Step of the level loading pipeline in state 9, taken in the order 0, 1, 2, 10.
     */
    public static int subState;
    /**
     * When true, the next paint calls loadStateAssets before drawing. It starts true so the first
     * splash image is loaded.
     */
    private boolean needsReload = false;
//********** LOADED RES **********
    public Image[] images = new Image[5];
    /**
     * Source rectangles {x, y, width, height} from Stage.loadFrames(9). By use, row 0 tiles the
     * background, rows 1 and 2 the flashing border, row 5 the menu cursor, row 4 its partner on
     * hero select, row 6 the speaker marker and row 7 the footer strip.
     */
    public short[][] frameRects;
    /**
     * Animated hero previews for hero selection; only indices below chapter+1 are drawn.
     */
    public TiledSprite[] sprites = new TiledSprite[3];
    /**
     * Count of levels reached. stage%5 picks the level data, every multiple of five begins a new
     * chapter, and the value is saved with chapter and score.
     */
    public static int stage;
    /**
     * Paginated text shared by every dialog and help screen; loadStateAssets refills it from
     * /word.txt for each such state.
     */
    public TextPage dialog;
    /**
     * Page shown by dialog; each dialog state starts it at 1 and advances it up to
     * dialog.pageCount.
     */
    public int pageIndex;
    /**
     * Kept in 0..2. It also limits how many heroes are selectable (chapter+1).
     */
    public static int chapter;
    public static int score = 0;
    /**
     * Indexed by slotCursor on hero selection; its three names line up with the three hero
     * previews.
     */
    public String[] heroNames = {"泡泡兵","霹雳泡泡兵","金刚泡泡兵"};
    /**
     * frameCounter value at the player's death, the start of the three-second wait in state 13.
     */
    public long lastTick;
    /**
     * Paints spent on the saving screen; each one widens the progress bar by 2 px, and the screen
     * ends after 51 of them.
     */
    public int saveCounter;
    /**
     * Lets the boss encounter (state 17) fire only once; reset when hero selection is loaded.
     */
    public boolean encounterShown;
//********** STAGE DIMEM INFO **********
    public int[] stageRows = {16,5, 16,14,14}; // 每关地图的行数
    public int[][] stageTiles = { // 每关对话框两侧图块在 frameRects 中的索引
        {9,8,0},
        {10,8,0},
        {10,8,0},
        {8,10,0},
        {8,9,0}
    };
//********** MENU STATE **********
    public boolean flip;
    /**
     * Each cursor pairs with the item count after it, and prevIndex/nextIndex wrap the cursor
     * within that count. loadStateAssets resets the menu, main and option cursors on every reload.
     */
    private int menuCursor;
    private int menuSize = 3;
    private int mainCursor;
    private int mainSize = 6;
    /**
     * slotCursor keeps the chosen hero through level loading, where it becomes the Hero's type;
     * the selectable count is slotBase+chapter+1.
     */
    private int slotCursor;
    private int slotBase = 0;
    private int optionCursor;
    private int optionSize = 4;
//********** DEBUG INFO **********
    public static long[] timings = new long[20];
    /**
     * Game id passed to ScoreCanvas for its chart and score upload calls.
     */
    public int gameId = 100;
    public ExampleMIDlet midlet;
//********** MUSIC DATA **********
    private Sound bgm;


    /**
     * Resets score and chapter, makes this canvas current and queues the splash sequence with
     * needsReload, so the first paint loads logo1. Keys are ignored for the first nine frames.
     * musicData is already filled when the Sound is built, because field initializers run before
     * the constructor body even though the array is declared below.
     */
    public MainCanvas(ExampleMIDlet midlet) {
        this.midlet = midlet;
        score = 0;
        chapter = 0;
        dialog = new TextPage(font.getHeight(), 0);
        Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        stage = 0;
         state = -5;
         needsReload = true;
        setKeyDelay(9);
        for(int i=0; i<10; i++) {
            timings[i] = 0;
        }
        bgm = new Sound(musicData, Sound.FORMAT_TONE);
        bgm.setGain(200);
        bgm.play(0);
    }
    //********** MUSIC DATA **********
    public byte[] musicData = {2,74,58,64,4,0,-61,28,-125,113,55,19,49,49,19,17,55,19,49,49,18,-47,45,19,17,49,19,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,49,51,19,17,45,18,-47,51,19,17,45,19,17,49,18,-47,45,18,-108,41,66,-108,41,66,-108,41,66,-108,41,66,-108,41,66,-108,41,66,-108,41,66,-108,41,67,113,55,19,49,49,19,17,55,19,49,49,18,-47,45,19,17,49,19,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,67,52,51,66,-47,45,19,17,51,19,49,55,20,-111,-119,56,-108,-119,72,-128,0};
    
    /**
     * Called from the first step of level loading. It registers the hero, item and stage images
     * with ResourceCache, creates the Stage for stage%5 and the current chapter, and loads the
     * item and extra character sheets. The last loading step later calls ResourceCache.loadImages.
     */
    public final void loadAssets() {
        ResourceCache.register("/renwu.png");
        ResourceCache.register("/item1.png");
        ResourceCache.register("/item2.png");
        ResourceCache.register("/stage1-2.png");
        ResourceCache.register("/stage2-1.png");
        ResourceCache.register("/stage2-2.png");
        ResourceCache.register("/stage3-1.png");
        ResourceCache.register("/stage3-2.png");
        ResourceCache.register("/stage4-1.png");
        ResourceCache.register("/stage4-2.png");
        ResourceCache.register("/renwu2.png");
        // Must run before loading step 1, which reads level.
        level = new Stage(stage%5, chapter);
        itemSheet1 = ResourceCache.loadSprite("/item1.sfb");
        itemSheet2 = ResourceCache.loadSprite("/item2.sfb");
        // The returned sheets are not kept by this class.
        ResourceCache.loadSprite("/renwu4.sfb");
        ResourceCache.loadSprite("/renwu5.sfb");
    }

    /**
     * Clears paused, ignores keys for three frames with all held keys cleared, and requests a
     * repaint.
     */
    public final void resume() {
        if (paused) {
            paused = false;
        }
        setKeyDelay(3);
        repaint();
    }

    public final void pause() {
        paused = true;

        setKeyDelay(3);
    }

    /**
     * Forgets held and pressed keys while the canvas is hidden, because the matching release may
     * never arrive.
     */
    public final void hideNotify() {
        prevKeysHeld = keysHeld = keysPressed = 0;
    }

    public final void showNotify() {
    }

    /**
     * Runs one frame: reload assets if a transition asked for it, work out this frame's presses,
     * draw the current state, then handle input for that state. A transition made in the input
     * part is first drawn on the next paint. Because run() calls serviceRepaints, this executes
     * once per loop pass.
     */
    public final void paint(Graphics g) {
        if(needsReload) {
            loadStateAssets();
        }
//********** KEY DATA **********
        keysPressed = (~prevKeysHeld) & keysHeld;
        prevKeysHeld = keysHeld;
//***** DRAW MENU SCREEN *****
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        g.setColor(0xffffff);
        // The whole screen is taken to be 176x208 throughout.
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        switch(state) {
            // -5 shows logo1 for a single frame and then asks for the logo2 images.
            case -5:
                drawSprite(images[0], 0, 0, 92, 67, 42, 70, 0);
                state = -4;
                needsReload = true;
                break;
            case -4:
                drawSprite(images[0], 0, 0, 112, 42, 32, 83, 0);
                drawSprite(images[1], 0, 0, 36, 39, 0, 0, 0);
                // Sleeping inside paint holds up the frame loop for two seconds, since run() waits
                // in serviceRepaints.
                try {
                    Thread.sleep(2000);
                    state = -3;
                    needsReload = true;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            // -3 moves to -2 without needsReload; -2 only fills white and waits before the title
            // is loaded.
            case -3:
                drawSprite(images[0], 0, 0, 120, 45, 38, 81, 0);
                try {
                    Thread.sleep(2000);
                    state = -2;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case -2:
                try {
                    Thread.sleep(2000);
                    state = 1;
                    needsReload = true;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                drawSprite(images[0], 0, 0, 176, 208, 0, 0, 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString("按任意键开始", 88, 179, Graphics.TOP|Graphics.HCENTER);
                break;
            // Six item labels come from 19-px rows of ui2-1.png, spaced 25 px apart on screen, and
            // the cursor follows that spacing.
            case 2: // 开始菜单
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                for(int i=0; i<mainSize; i++) {
                    drawSprite(images[1], 0, 0+i*19, 50, 19, 58, 40+i*25, 0);
                }
                drawSprite(images[0],frameRects[5][0],frameRects[5][1],frameRects[5][2],frameRects[5][3], 48,  40+mainCursor*25, 0);
                break;
            case 3:
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                // Only chapter+1 heroes are drawn, and their animation frame cycles through four
                // values from frameCounter.
                for(int i=0; i<chapter+1; i++) {
                    sprites[i].draw(1, (int)frameCounter%4, 48+40*i, 100, g);
                }
                drawSprite(images[0],frameRects[5][0],frameRects[5][1],frameRects[5][2],frameRects[5][3], 24+40*slotCursor,  80, 0);
                drawSprite(images[0],frameRects[4][0],frameRects[4][1],frameRects[4][2],frameRects[4][3], 64+40*slotCursor,  80, 0);
                drawPanel(48, 134, 80, 40, g);
                g.setColor(0xd5faad);
                g.fillRect(0, 0, 176, 208);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x0);
                g.drawString(heroNames[slotCursor], 88, 149, Graphics.TOP|Graphics.HCENTER);
                break;
            case 4: // 关于菜单
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                g.drawString("游戏简介", 88, 20, Graphics.TOP|Graphics.HCENTER);
                g.drawString("操作说明", 88, 40, Graphics.TOP|Graphics.HCENTER);
                g.drawString("玩法指南", 88, 60, Graphics.TOP|Graphics.HCENTER);
                g.drawString("制作组", 88, 80, Graphics.TOP|Graphics.HCENTER);
                drawSprite(images[0],frameRects[5][0],frameRects[5][1],frameRects[5][2],frameRects[5][3],38,20+optionCursor*20,0);
                break;
            case 8: // 关卡切换动画
                g.setClip(0, 0, 176, 208);
                drawTiledFrame(false, g, images[0], frameRects, 5, 5, 50, 50);
                break;
            // Each step runs in its own paint and shows a status line, so the screen updates
            // between the slow loads.
            case 9: // 关卡初始化 - 一次渲染一部分，按顺序渲染
                g.setColor(0xffffff);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0x00FF00);
                switch(subState) {
                    case 0:
                        loadAssets();
                        subState = 1;
                        g.setColor(0x5acbbd);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x945def);
                        g.drawString("图片读取完毕", 88, 104, Graphics.TOP|Graphics.HCENTER);
                        break;
                    case 1:
                        // The hero starts at x=16 on the bottom row of the map. Stage 0 has 16
                        // rows, so y=16+256=272 and the view offset is 256-80=176; stage 1 has 5
                        // rows, giving y=96 and offset 0.
                        level.loadAssets(stage%5);
                        // slotCursor still holds the hero picked on the selection screen, because
                        // the state 9 reload does not reset it.
                        level.player = new Hero((short)slotCursor, 16, 16+stageRows[stage%5]*16);
                        SpriteLayer.offsetY = (stageRows[stage%5]*16) - 80;
                        subState = 2;
                        g.setColor(0x5acbbd);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x945def);
                        g.drawString("主角资料读取完毕", 88, 104, Graphics.TOP|Graphics.HCENTER);
                        break;
                    case 2:
                        g.setColor(0x5acbbd);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x945def);
                        level.spawnEnemies(stage%5);
                        subState = 10;
                        g.drawString("敌人资料读取完毕", 88, 104, Graphics.TOP|Graphics.HCENTER);
                        break;
                    // Recomputes the view offset after enemy setup, loads the registered images
                    // and enters play. The reload for state 10 only frees the image slots.
                    case 10:
                        SpriteLayer.offsetY = (stageRows[stage%5]*16) - 80;
                        ResourceCache.loadImages();
                        state = 10;
                        needsReload = true;
                        break;
                }
                break;
            case 10:
                level.render(g);
                g.setColor(0x0);
                g.setClip(0, 0, 176, 208);
                break;
            case 11: // 游戏暂停菜单
                // Draws the frozen scene layers and player under the menu. Here images[0] is ui4,
                // with 16-px item rows, and images[1] holds the cursor image.
                level.spriteLayer.draw(g, 0, 0, 2);
                level.spriteLayer.draw(g, 0, 0, 3);
                level.player.render(g);
                level.spriteLayer.draw(g, 0, 0, 4);
                g.setClip(0, 0, 176, 208);
                for(int i=0; i<3; i++) { // 菜单项
                    drawSprite(images[0], 0, 0+i*16, 59, 16, 58, 50+i*20, 0);
                }
                drawSprite(images[1],frameRects[5][0],frameRects[5][1],frameRects[5][2],frameRects[5][3], 38,  50+menuCursor*20, 0);
                break;
            case 12: // 关底Boss出场演出
                level.spriteLayer.draw(g, 0, 0, 2);
                level.spriteLayer.draw(g, 0, 0, 3);
                level.spriteLayer.draw(g, 0, 0, 4);
                g.setClip(0, 0, 176, 208);
                // The footer ends at y 150, leaving the bottom for the two portraits that
                // stageTiles picks for this stage.
                drawFooter(g, images[0], frameRects, 150);
                g.setColor(0x0);
                g.setClip(0, 0, 176, 208);
                dialog.drawPage(g, pageIndex,10,15);
                drawSprite(images[0],frameRects[stageTiles[stage%5][0]][0],frameRects[stageTiles[stage%5][0]][1],frameRects[stageTiles[stage%5][0]][2],frameRects[stageTiles[stage%5][0]][3],25,166, 0);
                drawSprite(images[0],frameRects[stageTiles[stage%5][1]][0],frameRects[stageTiles[stage%5][1]][1],frameRects[stageTiles[stage%5][1]][2],frameRects[stageTiles[stage%5][1]][3],125,166, 0);
                // Marks which speaker is talking. updateSpeaker toggles flip when the text
                // switches speaker.
                if(!flip) {
                    drawSprite(images[0],frameRects[6][0],frameRects[6][1],frameRects[6][2],frameRects[6][3],25+(frameRects[6][2]/2),166-5, 0);
                } else {
                    drawSprite(images[0],frameRects[6][0],frameRects[6][1],frameRects[6][2],frameRects[6][3],125+(frameRects[6][2]/2),166-5, 0);
                }
                break;
            case 13: // 玩家角色死亡动画
                level.spriteLayer.draw(g, 0, 0, 2);
                level.spriteLayer.draw(g, 0, 0, 3);
                level.player.render(g);
                level.spriteLayer.draw(g, 0, 0, 4);
                // Forces the player into state 4 on every frame of this screen; the HUD row
                // appears once the player's frame reaches 5.
                level.player.state = 4;
                if(level.player.frame == 5) {
                    drawHud(10, 104, 5, g);
                }
                break;
            case 14: // 过关对话
                level.spriteLayer.draw(g, 0, 0, 2);
                level.spriteLayer.draw(g, 0, 0, 3);
                level.spriteLayer.draw(g, 0, 0, 4);
                drawFooter(g, images[0], frameRects, 150);
                g.setColor(0x0);
                g.setClip(0, 0, 176, 208);
                dialog.drawPage(g, pageIndex,15,15);
                drawSprite(images[0],frameRects[stageTiles[stage%5][0]][0],frameRects[stageTiles[stage%5][0]][1],frameRects[stageTiles[stage%5][0]][2],frameRects[stageTiles[stage%5][0]][3],25,166, 0);
                drawSprite(images[0],frameRects[stageTiles[stage%5][1]][0],frameRects[stageTiles[stage%5][1]][1],frameRects[stageTiles[stage%5][1]][2],frameRects[stageTiles[stage%5][1]][3],125,166, 0);
                // The marker test is the reverse of state 12's; flip is set true on entry, so the
                // first page marks the left portrait.
                if(flip) {
                    drawSprite(images[0],frameRects[6][0],frameRects[6][1],frameRects[6][2],frameRects[6][3],25+(frameRects[6][2]/2),166-5, 0);
                } else {
                    drawSprite(images[0],frameRects[6][0],frameRects[6][1],frameRects[6][2],frameRects[6][3],125+(frameRects[6][2]/2),166-5, 0);
                }
                break;
            case 15: // 章节故事 - 开始
                drawFooter(g, images[0], frameRects, 208);
                g.setColor(0x0);
                g.setClip(0, 0, 176, 208);
                dialog.drawPage(g, pageIndex,10,5);
                drawSprite(images[0],frameRects[stageTiles[stage%5][1]][0],frameRects[stageTiles[stage%5][1]][1],frameRects[stageTiles[stage%5][1]][2],frameRects[stageTiles[stage%5][1]][3],76,166, 0);
                break;
            // The bar grows 2 px per paint from x=44. saveCounter is increased here, before the
            // input part tests it.
            case 16: // 存档中
                drawBackground(g, images[0], frameRects, 208);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xd5faad);
                g.fillRect(44, 114, saveCounter*2, 5);
                g.setColor(0x0);
                saveCounter++;
                g.drawString("保 存 中 . . .", 88, 104, Graphics.TOP|Graphics.HCENTER);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                break;
            case 17: // 遭遇副本boss
                level.spriteLayer.draw(g, 0, 0, 2);
                level.spriteLayer.draw(g, 0, 0, 3);
                // The player is drawn at world coordinates minus the view offset, the boss at
                // level.targetX/targetY as given.
                level.player.sprite.draw(0, 0, level.player.x-SpriteLayer.offsetX, level.player.y-SpriteLayer.offsetY, g);
                level.bossSprite.draw(0, 0, level.targetX, level.targetY, g);
                level.spriteLayer.draw(g, 0, 0, 4);
                break;
            case 18: // 章节过场
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                dialog.drawPage(g, pageIndex,11,15);
                break;
            case 20: // 游戏简介
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 156, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                dialog.drawPage(g, pageIndex,15,15);
                break;
            case 21: // 操作说明
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                g.drawString("游戏帮助", 88, 15, Graphics.TOP|Graphics.HCENTER);
                dialog.drawPage(g, pageIndex,17,30);
                break;
            case 22: // 游戏指南
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                dialog.drawPage(g, pageIndex,15,15);
                break;
            case 23: // 制作组
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                // The clip stops at y 188 so the credits text stays above the lower border.
                g.setClip(0, 0, 176, 188);
                g.setColor(0x462a46);
                dialog.drawPage(g, pageIndex,0,15);
                break;
            case 24: //泡泡糖
                drawBackground(g, images[0], frameRects, 208);
                drawTiledFrame(true, g, images[0], frameRects, 5, 5, 161, 198);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x462a46);
                g.drawString("关于《泡泡糖》", 88, 15, Graphics.TOP|Graphics.HCENTER);
                dialog.drawPage(g, pageIndex,15,30);
                break;
            default:
                break;
        }
        // 按键位: 4=上, 256=下, 16=左, 64=右, 32=确定, 2048=#, 4096=左软键, 8192=右软键
        switch(state) {
            case 1: // 开始菜单
                // Any key leaves the title and stops the music.
                if(keysPressed != 0) {
                    state = 2;
                    bgm.stop(); // 停止bgm
                    needsReload = true;
                }
                break;
            case 2: // 开始菜单
                // Fire or the left soft key activates the highlighted item.
                if(keysPressed == 32 || keysPressed == 4096) {
                    switch(mainCursor) {
                        case 0: // 开始游戏
                            stage = 0;
                            chapter = 0;
                            // With stage just set to 0, a new game opens with the chapter story
                            // (15).
                            if(stage%5 == 0) {
                                state = 15;
                                score = 0;
                                needsReload = true;
                            } else {
                                state = 3;
                                score = 0;
                                needsReload = true;
                            }
                            break;
                        case 1: // 继续游戏
                            int[] saveData = new int[3];
                            // A missing or unreadable save leaves the menu unchanged.
                            if(loadProgress(saveData)) { // 读取存档
                                chapter = saveData[0]; // 恢复存档的章节
                                stage = saveData[1]; // 恢复存档的关卡
                                score = saveData[2]; // 恢复存档的分数
                                state = 9; // 关卡初始化
                                // A saved stage that starts a chapter shows the story first; stage
                                // 5, for example, gives 5%5==0.
                                if(stage%5 == 0) {
                                    state = 15; // 多一个章节故事
                                }
                                needsReload = true;
                            }
                            break;
                        case 2: // 游戏帮助
                            state = 4;
                            needsReload = true;
                            break;
                        case 3: // 泡泡糖
                            state = 24;
                            needsReload = true;
                            break;
                        case 4: // 游戏排行
                            ScoreCanvas hsCanvas = new ScoreCanvas(Display.getDisplay(midlet), this);
                            hsCanvas.startDefaultChart(gameId);
                            break;
                        case 5: // 退出
                            running = false;
                            break;
                        default:
                            break;
                    }
                }
                // Up and down wrap: up from item 0 selects item 5.
                if(keysPressed == 4) {
                    mainCursor = prevIndex(mainCursor, mainSize);
                } else if(keysPressed == 256) {
                    mainCursor = nextIndex(mainCursor, mainSize);
                }
                break;
            case 3: // 关卡选择
                if(keysPressed == 32) {
                    // Frees the preview sprites before level loading registers its own resources.
                    ResourceCache.unloadAll();
                    for(int i=0; i<chapter+1; i++) {
                        sprites[i] = null;
                    }
                    state = 9;
                    needsReload = true;
                }
                // Up/left and down/right cycle through chapter+1 heroes; with chapter 1 the cursor
                // toggles between 0 and 1.
                if(keysPressed == 4 || keysPressed == 16) {
                    slotCursor = prevIndex(slotCursor, slotBase+chapter+1);
                } else if(keysPressed == 256 || keysPressed == 64) {
                    slotCursor = nextIndex(slotCursor, slotBase+chapter+1);
                }
                break;
            case 4: // 游戏帮助
                if(keysPressed == 32) {
                    switch(optionCursor) {
                        case 0:
                            state = 20;
                            needsReload = true;
                            break;
                        case 1:
                            state = 21;
                            needsReload = true;
                            break;
                        case 2:
                            state = 22;
                            needsReload = true;
                            break;
                        case 3:
                            state = 23;
                            needsReload = true;
                            break;
                        default:
                            break;
                    }
                }
                if(keysPressed == 4) {
                    optionCursor = prevIndex(optionCursor, optionSize);
                } else if(keysPressed == 256) {
                    optionCursor = nextIndex(optionCursor, optionSize);
                }
                if(keysPressed == 8192) {
                    state = 2; // 返回
                    needsReload = true;
                }
                break;
            case 10: // 游戏主循环
                // 传入输入
                level.handleKey(prevKeysHeld, keysPressed);
                // 暂停菜单
                if(keysPressed == 4096 || keysPressed == 2048) {
                    state = 11;
                    needsReload = true;
                    break;
                }
                // These checks run in order and each may overwrite state, so the last true one
                // wins; reaching the exit and meeting the boss in one frame yields 17.
                if(!level.player.isAlive()) {
                    state = 13; // 玩家阵亡动画，然后3秒后返回主菜单
                    // Keys are ignored for about a second, and lastTick starts the death timer.
                    setKeyDelay(10);
                    lastTick = frameCounter;
                }
                if(level.exitReached) { // 若通关
                    state = 14; // 过关谈话
                    needsReload = true;
                    setKeyDelay(10);
                }
                if(level.checkBossEncounter() && !encounterShown) {
                    state = 17; // 遭遇关底boss
                    encounterShown = true;
                    needsReload = true;
                }
                break;
            case 11: // 游戏暂停菜单
                if(keysPressed == 32) {
                    switch(menuCursor) {
                        case 0: // 返回游戏
                            state = 10;
                            break;
                        case 1: // 返回主菜单
                            state = 2;
                            // Leaving to the main menu drops the stage and resets the run, so the
                            // next start begins at stage 0.
                            level.clearLists(); // 移除精灵
                            level = null;
                            chapter = 0;
                            stage = 0;
                            score = 0;
                            needsReload = true;
                            break;
                        case 2: // 退出游戏
                            running = false;
                            break;
                        default:
                            break;
                    }
                }
                if(keysPressed == 4) {
                    menuCursor = prevIndex(menuCursor, menuSize);
                } else if(keysPressed == 256) {
                    menuCursor = nextIndex(menuCursor, menuSize);
                }
                break;
            case 12: // 关底Boss出场演出
                if(keysPressed == 256 || keysPressed == 32) {
                    // The last page is reached when pageIndex equals pageCount. The press after
                    // that leaves the dialog, returning to gameplay without reloading so level
                    // stays intact.
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                        if(dialog.updateSpeaker(pageIndex)) {
                            flip = !flip;
                        }
                    } else {
                        state = 10; // 返回游戏主状态
                    }
                }
                break;
            case 13: // 玩家角色死亡
                // Nothing happens without a key press, so the death screen stays until a key comes
                // after the wait.
                if(keysPressed == 0) {
                    break;
                }
                // Integer division: 30 frames after death gives 30/10 = 3, so from then on a key
                // returns to the menu; earlier presses are ignored.
                if(((frameCounter-lastTick)/ticksPerSecond) >= 3) {
                    state = 2; // 返回主菜单
                    needsReload = true;
                    setKeyDelay(5);
                    level.clearLists(); // 移除精灵
                    level = null;
                    // The score is uploaded before it is cleared.
                    ScoreCanvas hsCanvas = new ScoreCanvas(Display.getDisplay(midlet), this);
                    hsCanvas.startUpload(gameId, score);
                    score = 0; // 分数清零
                }
                break;
            case 14: // 过关谈话
                if(keysPressed == 256 || keysPressed == 32) {
                    // pageIndex is advanced before isPageBeyond is tested, so the press after the
                    // last page starts saving.
                    pageIndex++;
                    if(dialog.updateSpeaker(pageIndex)) {
                        flip = !flip;
                    }
                    if(dialog.isPageBeyond(pageIndex)) {
                        level.clearLists(); // 移除精灵
                        level = null;
                        subState = 0;
                        ResourceCache.unloadAll();
                        state = 16;  // 保存存档
                        needsReload = true;
                    }
                }
                // The right soft key leaves the level for the title screen without saving.
                if(keysPressed == 8192) {
                    level.clearLists(); // 移除精灵
                    level = null;
                    subState = 0;
                    state = 1; // 返回主菜单
                    ResourceCache.unloadAll();
                    needsReload = true;
                }
                break;
            case 15: // 章节故事 - 开始
                if(keysPressed == 256 ||keysPressed == 32) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    } else {
                        state = 3; // 选择关卡
                        needsReload = true;
                    }
                }
                break;
            case 16: // 保存游戏
                // 计数器过半后进入下一关并存档
                if(saveCounter%100 > 50) {
                    stage++;
                    // Every fifth stage starts a new chapter: clearing stage 4 makes stage 5 and
                    // chapter 1, and the chapter interlude (18) replaces level loading.
                    if(stage%5 == 0) {
                        chapter++;
                    }
                    // Keeps chapter in 0..2, matching the three heroes; reaching stage 15 would
                    // otherwise make chapter 3.
                    if(chapter > 2) {
                        chapter = 2;
                    }
                    state = 9;
                    if(stage%5 == 0) {
                        state = 18; // 关底过场
                        setKeyDelay(20);
                    }
                    // 保存进度
                    saveProgress(chapter, stage, score);
                    needsReload = true;
                }
                break;
            case 17: // 遭遇副本boss
                if(keysPressed != 0) {
                    state = 12;
                    needsReload = true;
                    setKeyDelay(10);
                }
                break;
            case 18: // 章节过场
                // Any key turns the page. After the last page the score is uploaded and cleared,
                // and hero selection follows.
                if(keysPressed != 0) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    } else {
                        ScoreCanvas hsCanvas = new ScoreCanvas(Display.getDisplay(midlet), this);
                        hsCanvas.startUpload(gameId, score);
                        score = 0; // 分数清零
                        state = 3; // 关卡选择
                        needsReload = true;
                    }
                    // The right soft key also turns the page above, but this test runs after it
                    // and sends the player to the main menu.
                    if(keysPressed == 8192) {
                        state = 2; // 返回主菜单
                        needsReload = true;
                    }
                }
                break;
            case 20: // 游戏简介 - 翻页
                // Paging forward stops at dialog.pageCount.
                if(keysPressed == 256 || keysPressed == 32) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    }
                }
                if(keysPressed == 8192) {
                    state = 4; // 返回游戏帮助主菜单
                    needsReload = true;
                }
                // Up goes back one page, but never below page 1.
                if(keysPressed == 4) {
                    if(pageIndex > 1) {
                        pageIndex--;
                    }
                }
                break;
            case 21: // 操作说明 - 翻页
                if(keysPressed == 256 || keysPressed == 32) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    }
                }
                // This page and state 24 return to the main menu, while states 20, 22 and 23
                // return to the help menu.
                if(keysPressed == 8192) {
                    state = 2; // 返回主菜单
                    needsReload = true;
                }
                if(keysPressed == 4) {
                    if(pageIndex > 1) {
                        pageIndex--;
                    }
                }
                break;
            case 22: // 游戏指南 - 翻页
                if(keysPressed == 256 || keysPressed == 32) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    }
                }
                if(keysPressed == 8192) {
                    state = 4; // 返回游戏帮助主菜单
                    needsReload = true;
                }
                if(keysPressed == 4) {
                    if(pageIndex > 1) {
                        pageIndex--;
                    }
                }
                break;
            case 23: // 制作组
                if(keysPressed == 8192) {
                    state = 4; // 返回游戏帮助主菜单
                    needsReload = true;
                }
                break;
            case 24: // 帮助文字 - 翻页
                if(keysPressed == 256 || keysPressed == 32) {
                    if(pageIndex < dialog.pageCount) {
                        pageIndex++;
                    }
                }
                if(keysPressed == 8192) {
                    state = 2; // 返回主菜单
                    needsReload = true;
                }
                if(keysPressed == 4) {
                    if(pageIndex > 1) {
                        pageIndex--;
                    }
                }
                break;
        }
        g.setClip(126, 168, 50, 40);
        // A key pressed and released between frames stays in keysHeld for one frame so keysPressed
        // can see it, then is cleared. Trace: fire tapped quickly leaves keysHeld 32 and
        // keysReleased 32; this paint reports keysPressed 32, then keysHeld becomes 0.
        if(keysReleased != 0) {
            keysHeld = 0;
        }
        keysReleased = 0;
    }
    /**
     * Draws four 18x19 cells from level.uiTiles, 44 px apart starting at x=12. The x and spacing
     * arguments are not read.
     */
    private void drawHud(int x, int y, int spacing, Graphics g) {
        for(int i=0; i<4; i++) {
            drawSprite(level.uiTiles, 0+19*i, 50, 18, 19, 12+44*i, y, 0);
        }
    }
    /**
     * repaint only queues a paint, and serviceRepaints waits for it, so the frame is drawn before
     * run() measures the frame time.
     */
    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    // payload for frame update
    public final void run() {
        // Paces frames at 100 ms each and stops only when running is cleared.
        Thread.yield();
        while (running) {
            try {
//********** SYNC FRAMERATE TO ~10FPS **********
                frameCounter++;
                frameStart = System.currentTimeMillis();
//********** INPUT DELAY **********
                if (inputDelay > 0) {
                    // Counted down here, once per frame, independent of how many key events
                    // arrive.
                    inputDelay--;
                }

//********** GAME FLOW **********
                flushFrame();
//********** SYNC FRAMERATE TO ~10FPS **********
                frameTime = System.currentTimeMillis() - frameStart;
                // A 30 ms frame sleeps 70 ms; a frame over 100 ms is followed at once, with no
                // catching up.
                if (frameTime < 100) {
                    Thread.sleep(100 - frameTime);
                }
            } catch (Exception e) {
            }
        }
        // Reached once running is false; the exit menu items only clear the flag and let the
        // current frame finish.
        ExampleMIDlet.instance.destroyApp(true);
    }

//********** HANDLE INPUT **********
    // 将按键码映射为按键位
    private int mapKeyCode(int keyCode) {
        // Positive codes are the character codes of keypad keys: 56 is '8' and maps to down, like
        // the down arrow. Negative codes are the device's arrow, fire and soft keys. Each result
        // is a single bit, and an unlisted key maps to 0.
        int keyCmd = 0;
        switch (keyCode) {
            case 56:
            case -2:
                // Down Arrow.
                keyCmd = 256;
                break;

            case 50:
            case -1:
                // Up Arrow.
                keyCmd = 4;
                break;

            case 52:
            case -3:
                // Left Arrow.
                keyCmd = 16;
                break;

            case 54:
            case -4:
                // Right Arrow.
                keyCmd = 64;
                break;

            case 49:
                // Key '1'
                keyCmd = 2;
                break;

            case 42:
                // Key '*'
                keyCmd = 1024;
                break;

            case 57:
                // Key '9'
                keyCmd = 512;
                break;

            case 35:
                // Key '#'
                keyCmd = 2048;
                break;

            case 55:
                // Key '7'
                keyCmd = 128;
                break;

            case 51:
                // Key '3'
                keyCmd = 8;
                break;

            case 48: //0
                keyCmd = 1;
                break;
            case 53:
            case -5:
                // Fire key.
                keyCmd = 32;
                break;
            case -6:
                // Left soft key.
                keyCmd = 4096;
                break;
            case -7:
                // Right soft key.
                keyCmd = 8192;
                break;
        }
        return keyCmd;
    }
    /**
     * Replaces keysHeld with this key's bit, so pressing a second key forgets the first, and an
     * unlisted key clears it.
     */
    public final void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        keysHeld = mapKeyCode(keyCode);
    }

    /**
     * Repeats are handled like fresh presses, but paint still reports a press only when the key
     * was not held in the previous frame.
     */
    public final void keyRepeated(int keyCode) {

        if (inputDelay > 0) {
            return;
        }
        keysHeld = mapKeyCode(keyCode);
    }

    /**
     * If a frame already saw the key down, it is dropped from keysHeld at once. Otherwise it is
     * only noted in keysReleased, so the next paint still counts the press.
     */
    public final void keyReleased(int keyCode) {
        int keyCmd = mapKeyCode(keyCode);
        if ((prevKeysHeld & keyCmd) != 0) {
            keysHeld &= ~keyCmd;
        } else {
            keysReleased |= keyCmd;
        }
    }
//********** SAFETY HACK TO PREVENT ACCIDENTAL KEYPRESSES **********
    public static final void setKeyDelay(int delay) {
        // Used on state changes to ignore key events for the given number of frames. Clearing the
        // key fields also drops any press already recorded.
        inputDelay = delay;
        prevKeysHeld = keysPressed = keysHeld = 0;
    }
//********** BASIC DRAW FUNCTION **********
    public static final void drawSprite(Image image, int imageX, int imageY, int width, int height, int destX, int destY, int palette) {
        // Clips to the destination rectangle and draws the whole image shifted by the source
        // offset, so only the width x height region at (imageX, imageY) shows. Source (19,50)
        // drawn at (12,104) places the image at (-7,54). The clip is left set to that rectangle.
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX-imageX, destY-imageY, Graphics.TOP | Graphics.LEFT);
    } // ***** end drawSprite ****
    // LOAD IMAGES
    public static final Image loadImage(String name) {
        // Returns null when the resource cannot be read, and callers store the result directly.
        try {
            return (Image.createImage(name));
        } catch(IOException ex) {
            return null;
        }
    }
    public final void drawTiledFrame(boolean flash, Graphics g, Image bgImage, short[][] rects, int left, int top, int width, int height) {
        // With flash on, tile rows 1 and 2 alternate every three frames: frameCounter%6 of 0-2
        // gives tile 1, 3-5 gives tile 2; otherwise row 2 is used. Tiles are placed 7 px apart.
        // For width 161 the top and bottom hold 161/6-2 = 24 tiles and the sides hold height/6
        // tiles, with the right side at left+width and the bottom 2 px above top+height.
        int borderR = left+width;
        int borderB = top + height;
        int tile = 0;
        if(flash) {
            tile = (int)((frameCounter%6)/3+1);
        } else {
            tile = 2;
        }
        for(int i=0; i<width/6-2; i++) { //top, bottom
            drawSprite(bgImage, rects[tile][0], rects[tile][1], rects[tile][2],
                    rects[tile][3], left+i*7, top, 0);
            drawSprite(bgImage, rects[tile][0], rects[tile][1], rects[tile][2],
                    rects[tile][3], left+i*7, borderB-2, 0);
        }
        for(int i=0; i<height/6; i++) { // left, right
            drawSprite(bgImage, rects[tile][0], rects[tile][1], rects[tile][2],
                    rects[tile][3], left, top+i*7, 0);
            drawSprite(bgImage, rects[tile][0], rects[tile][1], rects[tile][2],
                    rects[tile][3], borderR, top+i*7, 0);
        }
    }
    public final void drawBackground(Graphics g, Image bgImage, short[][] rects, int bottom) {
        // Covers rows 0 through bottom/tileHeight and columns up to 176/tileWidth+2 with
        // frameRects row 0. Odd rows are shifted 24 px left for a staggered pattern, and the extra
        // columns cover the right edge after that shift.
        for(int i=0; i<=bottom/rects[0][3]; i++) { //top, bottom
            for(int j=0; j<=176/rects[0][2] + 2; j++) { // left, right
                if(i%2==0) {
                    drawSprite(bgImage, rects[0][0], rects[0][1], rects[0][2],
                        rects[0][3], j*rects[0][2], i*rects[0][3], 0);
                } else {
                    drawSprite(bgImage, rects[0][0], rects[0][1], rects[0][2],
                        rects[0][3], j*rects[0][2]-24, i*rects[0][3], 0);
                }
            }
        }
    }
    /**
     * Wraps below zero: prevIndex(0, 6) is 5.
     */
    public final int prevIndex(int currIndex, int max) {
        currIndex--;
        if(currIndex < 0) {
            return max-1;
        }
        return currIndex;
    }
    /**
     * Wraps by modulo: nextIndex(5, 6) is 0. max must be positive, or the modulo throws
     * ArithmeticException.
     */
    public final int nextIndex(int currIndex, int max) {
        currIndex++;
        return currIndex%max;
    }
    /**
     * Fills from the height of frameRects row 6 down to clipMax with the dialog colour. It then
     * lines y 0 and y clipMax-5 with row 7 tiles, starting 1 px left of the screen edge.
     */
    public final void drawFooter(Graphics g, Image bgImage, short[][] rects, int clipMax) {
        g.setClip(0, 0, 176, clipMax);
        g.setColor(0xd5faad);
        g.fillRect(0, rects[6][3], 176, clipMax-rects[6][3]);
        for(int i=0; i<176/rects[7][2] + 1; i++) { // left, right
            drawSprite(bgImage, rects[7][0], rects[7][1], rects[7][2],
                rects[7][3], i*rects[7][2]-1, 0, 0);
            drawSprite(bgImage, rects[7][0], rects[7][1], rects[7][2],
                rects[7][3], i*rects[7][2]-1, clipMax-5, 8192);
        }
    }
    /**
     * Packs chapter, stage and score as little-endian ints: score 300 (0x12C) becomes bytes 2C 01
     * 00 00 at offsets 8..11. The store is created if absent, a first record is added when it is
     * empty, and record 1 is then overwritten, so only one save is kept. Store errors are only
     * printed.
     */
    public final void saveProgress(int chapter, int stage, int score) {
        byte[] data = new byte[4*3];
        data[0] = (byte)(chapter);
        data[1] = (byte)(chapter>>8);
        data[2] = (byte)(chapter>>16);
        data[3] = (byte)(chapter>>24);
        data[4] = (byte)(stage);
        data[5] = (byte)(stage>>8);
        data[6] = (byte)(stage>>16);
        data[7] = (byte)(stage>>24);
        data[8] = (byte)(score);
        data[9] = (byte)(score>>8);
        data[10] = (byte)(score>>16);
        data[11] = (byte)(score>>24);
        try {
            RecordStore rs = RecordStore.openRecordStore("PoPo_Save", true);
            int nRecords = rs.getNumRecords();
            if (nRecords <= 0) {
                // Add new empty record
                rs.addRecord(data, 0, data.length);
            }
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when there is no store, no record or a store error, leaving saveData
     * untouched. Otherwise it fills saveData[0..2] with chapter, stage and score, so the array
     * needs at least three slots.
     */
    public final boolean loadProgress(int[] saveData) {
        byte[] data = new byte[4*3];
        try {
            RecordStore rs = RecordStore.openRecordStore("PoPo_Save", false);
            int nRecords = rs.getNumRecords();
            if (nRecords <= 0) {
                rs.closeRecordStore();
                return false;
            }
            // Read record
            rs.getRecord(1, data, 0);
            rs.closeRecordStore();
            // & 0xFF stops sign extension: byte -1 contributes 0xFF rather than 0xFFFFFFFF.
            saveData[0] = (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            saveData[1] = (data[7] & 0xFF) << 24 | (data[6] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
            saveData[2] = (data[11] & 0xFF) << 24 | (data[10] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
            return true;

        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return false;
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Draws a dark box with a 1-px pink line one pixel in, then refills from 3 px in with dark.
     * The clip is left on the interior, inset 4 px, so later drawing stays inside; the 80x40 hero
     * panel leaves a 72x32 area at (52,138).
     */
    public final void drawPanel(int x, int y, int width, int height, Graphics g) {
        // 框架
        g.setColor(0x462a46);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        // 内部
        g.setColor(0xcc717d);
        g.fillRect(x+1, y+1, width-2, height-2);
        g.setColor(0x462a46);
        g.fillRect(x+3, y+3, width-4, height-4);
        // 图片偏移
        g.setClip(x+4, y+4, width-8, height-8);
    }
    /**
     * Runs at the start of a paint when needsReload is set. It resets the three menu cursors, so
     * each menu opens on its first item, clamps chapter to 2 and frees every image slot. It then
     * loads what the new state's drawing code reads and clears needsReload. States with no case,
     * such as 10, are left with no images.
     */
    private void loadStateAssets() {
        menuCursor = 0;
        mainCursor = 0;
        optionCursor = 0;
        if(chapter > 2) {
            chapter = 2;
        }
        for(int i=0; i<5; i++) {
            images[i] = null;
        }
        switch(state) {
            case -5:
                images[0] = loadImage("/logo1.png");
                break;
            case -4:
                images[0] = loadImage("/logo2.png");
                images[1] = loadImage("/logo21.png");
                break;
            case -3:
                images[0] = loadImage("/logo3.png");
                break;
            case 1: // 开始菜单
                images[0] = loadImage("/title.png");
                break;
            case 2: // 主菜单
                images[0] = loadImage("/face3.png");
                images[1] = loadImage("/ui2-1.png");
                frameRects = Stage.loadFrames(9);
                break;
            case 3: // 关卡选择
                // Entering hero selection resets the hero cursor and lets the boss encounter show
                // again.
                slotCursor = 0;
                encounterShown = false;
                ResourceCache.register("/renwu.png");
                sprites[0] = ResourceCache.loadSprite("/renwu1.sfb");
                sprites[1] = ResourceCache.loadSprite("/renwu2.sfb");
                sprites[2] = ResourceCache.loadSprite("/renwu3.sfb");
                ResourceCache.loadImages();
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                for(int i=0; i<3; i++) {
                    sprites[i].start(5);
                }
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                break;
            case 4: // 游戏帮助
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                break;
            case 8: // 关卡切换动画
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                break;
            case 9: // 初始化
                // Restarts the loading pipeline at its first step.
                subState = 0;
                break;
            case 11: // 游戏暂停菜单
                menuCursor = 0;
                images[0] = loadImage("/ui4.png");
                images[1] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                break;
            case 12: // 关底Boss出场演出
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                // Dialog states reset the text, load one numbered section of /word.txt, lay it out
                // for their screen area and start at page 1.
                dialog.reset();
                dialog.loadText("/word.txt", 5, "100");
                dialog.layout(font, 2, 166, 141);
                pageIndex = 1;
                break;
            case 14: // 过关谈话
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                flip = true;
                // The level-end text depends on the level: stage 7 loads the entry for 7%5+1 = 3.
                dialog.loadText("/word.txt", 5, String.valueOf(stage%5+1));
                dialog.layout(font, 2, 161, 141);
                pageIndex = 1;
                break;
            case 15: // 章节故事 - 开始
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 3, null);
                dialog.layout(font, 1, 166, 136);
                flip = true;
                pageIndex = 1;
                break;
            case 16: // 保存游戏
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                // Restarts the progress bar and the saving timer.
                saveCounter = 0;
                break;
            case 18: // 章节过场
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 4, null);
                dialog.layout(font, 1, 161, 193);
                pageIndex = 1;
                break;
            case 20: // 游戏简介
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 6, null);
                dialog.layout(font, 1, 156, 193);
                pageIndex = 1;
                break;
            case 21: // 操作说明
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 8, null);
                dialog.layout(font, 1, 156, 173);
                pageIndex = 1;
                break;
            case 22: // 游戏指南
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 7, null);
                dialog.layout(font, 1, 156, 193);
                pageIndex = 1;
                break;
            case 23: // 制作组
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 2, null);
                dialog.layout(font, 4, 176, 188);
                pageIndex = 1;
                break;
            case 24: // 泡泡糖
                images[0] = loadImage("/face3.png");
                frameRects = Stage.loadFrames(9);
                dialog.reset();
                dialog.loadText("/word.txt", 1, null);
                dialog.layout(font, 1, 156, 173);
                pageIndex = 1;
                break;
        }
        needsReload = false;
    }
}
