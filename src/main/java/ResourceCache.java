/*
 * Maps image files to numeric ids so that tiled sprite files can name their images by hash. Every
 * image must be registered before loadSprite runs. loadSprite marks the images its tiles reference
 * and hands the rest of the stream to TiledSprite. loadImages then creates only the marked images,
 * and unloadAll drops the images, the marks and the sprites.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    private static Vector imageNames = new Vector();
    private static Vector imageIds = new Vector();
    public static Vector images = new Vector();
    private static boolean[] loaded;
    private static int count = 0;
    private static ResourceCache instance = new ResourceCache();
    private static Vector loadedSprites = new Vector();

    private ResourceCache() {
    }

    public static final void register(String imagePath) {
        imageNames.addElement(imagePath);
        // The id is the hash of the bare file name, between the last '/' and the last '.'.
        String name = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.lastIndexOf('.'));
        Integer hash = new Integer(hashString(name));
        imageIds.addElement(hash);
        images.addElement(null);
        count++;
        // Recreated on every call, so marks set by an earlier loadSprite are discarded.
        loaded = new boolean[count];
    }

    public static final TiledSprite loadSprite(String name) {
        TiledSprite sprite;
        try {
            InputStream inputstream = instance.getClass().getResourceAsStream(name);
            inputstream.read(new byte[512], 0, 9);
            short offsetX = readShort(inputstream);
            short offsetY = readShort(inputstream);
            short tileWidth = readShort(inputstream);
            short tileHeight = readShort(inputstream);
            // Each tile record is one byte followed by a 4-byte image hash. A hash that was never
            // registered gives index -1, the array access throws, and the catch returns null.
            short tiles = readShort(inputstream);
            byte mapping[][] = new byte[tiles][];
            for (int i = 0; i < tiles; i++) {
                mapping[i] = new byte[2];
                inputstream.read(mapping[i], 0, 1);
                Integer imageHash = new Integer(readInt(inputstream));
                int index = imageIds.indexOf(imageHash);
                loaded[index] = true;
                mapping[i][1] = (byte) index;
            }
            sprite = new TiledSprite(mapping, inputstream, offsetX, offsetY, tileWidth, tileHeight);
            inputstream.close();
            loadedSprites.addElement(sprite);
        } catch (Exception e) {
            System.out.println("555555555~~~~bad lack " + name);
            System.out.println(e);
            return null;
        }
        return sprite;
    }

    public static final void loadImages() {
        for (int i = 0; i < count; i++) {
            if (loaded[i]) {
                try {
                    images.setElementAt(Image.createImage((String) imageNames.elementAt(i)), i);
                } catch (Exception e) {
                    System.out.println("mei tu pian a !!!");
                }
            }
        }

    }

    public static final void unloadAll() {
        for (int i = 0; i < count; i++) {
            images.setElementAt(null, i);
            loaded[i] = false;
        }

        loadedSprites.removeAllElements();
    }

    /**
     * Computes h * 33 + c for each character, wrapping on int overflow. Example: "ab" gives 97,
     * then 97 * 33 + 98 = 3299.
     */
    public static final int hashString(String str) {
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            h = (h << 5) + h + (str.charAt(i) & 0xffff);
        }

        return h;
    }

    public static final short readShort(InputStream inputstream) {
        byte buf[] = new byte[2];
        try {
            inputstream.read(buf, 0, 2);
        } catch (Exception e) {
        }
        // Low byte first: 0x34 then 0x12 gives 0x1234. A failed read leaves the bytes at 0.
        return (short) (((buf[1] & 0xff) << 8 & 0xff00) + (buf[0] & 0xff));
    }

    public static final int readInt(InputStream inputstream) {
        byte buf[] = new byte[4];
        try {
            inputstream.read(buf, 0, 4);
        } catch (Exception e) {
        }
        // Same low-first order over four bytes. The masks keep the sign extension of the shifted
        // bytes out of the higher bits.
        return (buf[3] << 24 & 0xff000000) + (buf[2] << 16 & 0xff0000) + (buf[1] << 8 & 0xff00) + (buf[0] & 0xff);
    }
}
