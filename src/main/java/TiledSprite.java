/*
 * Parses an animation resource from a stream into three tables: source rectangles, cell groups and
 * actions. A cell group places rectangles from cached images at offsets, each with its own flip
 * bits, and records the group's size. An action is a list of steps, each giving a position, flip
 * bits and a group. draw stores the requested action and step, and drawParts places that step's
 * group at the given point. It mirrors positions and images by XOR-combining the action, step and
 * cell flips, and uses Nokia DirectGraphics for flipped drawing. Images come from
 * ResourceCache.images through the index mapped by codeTable, and setAction and start restart
 * playback from step 0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite {
	
    /**
     * Source rectangles within an image: x, y, width, height.
     */
    private short[][] rects;
    
    /**
     * Per group, its cells: image-cache index, rect index, flip bits, and x and y within the
     * group.
     */
    private short[][][] cellGroups;
    
    /**
     * Width and height of each group, used to mirror positions inside it.
     */
    private short[][] cellSizes;
    
    /**
     * Per action, its steps: x and y already shifted by the constructor offsets, flip bits at [3],
     * group index at [4].
     */
    private short[][][] frames;
    
    private int[] frameOrder;
    
    /**
     * Flip bits applied to every step of an action.
     */
    private short[] flips;
    
    /**
     * Action last passed to draw or setAction; -1 until then.
     */
    public int current;
    
    private int step;
    
    /**
     * Nonzero after any restart, which lets a repeated setAction with the same action keep its
     * step.
     */
    private int tick;
    
    private boolean stopped;

    /**
     * Reads strictly in order: rectangles, then groups with their cells, then actions with their
     * steps, with each count and value as a short from ResourceCache.readShort. offsetX and
     * offsetY are subtracted from each step position once here, so drawing needs no further origin
     * shift.
     */
    public TiledSprite(byte[][] codeTable, InputStream stream, int offsetX, int offsetY, int unusedA, int unusedB) {
    	tick = 0;
    	stopped = false;
    	current = -1;
        byte[] buf = new byte[16];
        short count = ResourceCache.readShort(stream);
        rects = new short[count][];
        for (int i = 0; i < count; i++) {
            rects[i] = new short[4];
            rects[i][0] = ResourceCache.readShort(stream);
            rects[i][1] = ResourceCache.readShort(stream);
            rects[i][2] = ResourceCache.readShort(stream);
            rects[i][3] = ResourceCache.readShort(stream);
        }
        short groupCount = ResourceCache.readShort(stream);
        cellGroups = new short[groupCount][][];
        cellSizes = new short[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            short cellCount = ResourceCache.readShort(stream);
            cellSizes[i] = new short[2];
            cellSizes[i][0] = ResourceCache.readShort(stream);
            cellSizes[i][1] = ResourceCache.readShort(stream);
            cellGroups[i] = new short[cellCount][];
            for (int j = 0; j < cellCount; j++) {
                cellGroups[i][j] = new short[5];
                try {
                    // A failed read is ignored and leaves buf as it was; only its second byte is
                    // looked up.
                    stream.read(buf, 0, 2);
                } catch (Exception e) {
                }
                // map the stored image code to an index in the image cache
                byte value = 0;
                // A code missing from codeTable maps to image index 0.
                for (int k = 0; k < codeTable.length; k++) {
                    if (codeTable[k][0] == buf[1]) {
                        value = codeTable[k][1];
                        break;
                    }
                }
                cellGroups[i][j][0] = (short)(value & 0xff);
                cellGroups[i][j][1] = ResourceCache.readShort(stream);
                // Flip values are masked to 0..3 to match the draw switches.
                cellGroups[i][j][2] = (short)(ResourceCache.readShort(stream) & 3);
                cellGroups[i][j][3] = ResourceCache.readShort(stream);
                cellGroups[i][j][4] = ResourceCache.readShort(stream);
            }
        }
        short frameCount = ResourceCache.readShort(stream);
        frames = new short[frameCount][][];
        frameOrder = new int[frameCount];
        flips = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // frameOrder starts as the identity order.
            frameOrder[i] = i;
            short partCount = ResourceCache.readShort(stream);
            flips[i] = (short)(ResourceCache.readShort(stream) & 3);
            frames[i] = new short[partCount][];
            for (int j = 0; j < partCount; j++) {
                frames[i][j] = new short[5];
                frames[i][j][0] = (short)(ResourceCache.readShort(stream) - offsetX);
                frames[i][j][1] = (short)(ResourceCache.readShort(stream) - offsetY);
                frames[i][j][2] = ResourceCache.readShort(stream);
                frames[i][j][3] = (short)(ResourceCache.readShort(stream) & 3);
                frames[i][j][4] = ResourceCache.readShort(stream);
            }
        }
    }

    // mode bit 0 mirrors horizontally, bit 1 vertically
    private void drawParts(int x, int y, int group, Graphics graphics, int flip) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int mode;
        // XOR means an action flipped horizontally over a step already flipped horizontally draws
        // unflipped.
        switch (mode = (flip ^ frames[current][step][3])) {
        case 0:
            x += frames[current][step][0];
            y += frames[current][step][1];
            break;
        case 1:
            // Mirroring puts the group on the other side of x: step x 4, group width 20 and x 100
            // give 104..124 unflipped and 76..96 mirrored.
            x = x - cellSizes[frames[current][step][4]][0] 
                                                               - frames[current][step][0];
            y += frames[current][step][1];
            break;
        case 2:
            x += frames[current][step][0];
            y = y - frames[current][step][1] 
                - cellSizes[frames[current][step][4]][1];
            break;
        case 3:
            x = x - cellSizes[frames[current][step][4]][0] 
                                                                   - frames[current][step][0];
            y = y - frames[current][step][1] 
                - cellSizes[frames[current][step][4]][1];
            break;
        }
        int count = 0;
        for (int cell = 0; cell < cellGroups[group].length; cell++) {
            int px = 0;
            int py = 0;
            switch (mode) {
            case 0:
                px = x + cellGroups[group][cell][3];
                py = y + cellGroups[group][cell][4];
                break;
            case 1:
                // Each cell mirrors inside its group: group width 20, cell x 2 and rect width 8
                // give x+10..x+18 instead of x+2..x+10.
                px = x + cellSizes[group][0] - cellGroups[group][cell][3] 
                               - rects[cellGroups[group][cell][1]][2];
                py = y + cellGroups[group][cell][4];
                break;
            case 2:
                px = x + cellGroups[group][cell][3];
                py = y + cellSizes[group][1] - cellGroups[group][cell][4] 
                               - rects[cellGroups[group][cell][1]][3];
                break;
            case 3:
                px = x + cellSizes[group][0] - cellGroups[group][cell][3] 
                               - rects[cellGroups[group][cell][1]][2];
                py = y + cellSizes[group][1] - cellGroups[group][cell][4] 
                               - rects[cellGroups[group][cell][1]][3];
                break;
            }
            Image image = (Image)ResourceCache.images.elementAt(cellGroups[group][cell][0]);
            // The cell's own flip is XORed with the mode. A half turn equals both flips.
            switch (mode ^ cellGroups[group][cell][2]) {
            case 0:
                // Each cell clips to its rect size at px,py and draws the whole image shifted so
                // the rect lands there; the clip stays set to the last cell, so callers must
                // restore their own.
                graphics.setClip(px, py, rects[cellGroups[group][cell][1]][2], 
                				 rects[cellGroups[group][cell][1]][3]);
                graphics.drawImage(image, px - rects[cellGroups[group][cell][1]][0], 
                                   py - rects[cellGroups[group][cell][1]][1], Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.setClip(px, py, rects[cellGroups[group][cell][1]][2], 
                                 rects[cellGroups[group][cell][1]][3]);
                directGraphics.drawImage(image, 
                                         px - (image.getWidth() - rects[cellGroups[group][cell][1]][0] 
                                                               - rects[cellGroups[group][cell][1]][2]), 
                                         py - rects[cellGroups[group][cell][1]][1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 2:
                graphics.setClip(px, py, rects[cellGroups[group][cell][1]][2], 
                                 rects[cellGroups[group][cell][1]][3]);
                directGraphics.drawImage(image, px - rects[cellGroups[group][cell][1]][0], 
                                         py - (image.getHeight() - rects[cellGroups[group][cell][1]][1] 
                                                               - rects[cellGroups[group][cell][1]][3]), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            case 3:
                graphics.setClip(px, py, rects[cellGroups[group][cell][1]][2], 
                                 rects[cellGroups[group][cell][1]][3]);
                directGraphics.drawImage(image, 
                                         px - (image.getWidth() - rects[cellGroups[group][cell][1]][0] 
                                                               - rects[cellGroups[group][cell][1]][2]), 
                                         py - (image.getHeight() - rects[cellGroups[group][cell][1]][1] 
                                                               - rects[cellGroups[group][cell][1]][3]), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            }
        }
    }

    /**
     * Makes action and step current and draws that step's group with the action's flip; while
     * stopped it draws nothing and keeps the old values.
     */
    public final void draw(int action, int stepValue, int x, int y, Graphics graphics) {
        if (!stopped) {
            current = action;
            step = stepValue;
            drawParts(x, y, frames[current][step][4], graphics, flips[current]);
        }
    }

    /**
     * Restarts at step 0 only for a new action or when tick is 0; otherwise the call changes
     * nothing.
     */
    public final void setAction(int action, int unused, int tickValue) {
        if (action != current || tick == 0) {
            stopped = false;
            tick = tickValue;
            current = action;
            step = 0;
        }
    }

    /**
     * Uses a tick of 1, so after an action's first start, further starts of the same action do not
     * reset its step.
     */
    public final void start(int action) {
        setAction(action, 2, 1);
    }
}
