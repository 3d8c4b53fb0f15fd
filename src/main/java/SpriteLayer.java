/*
 * Loads a map sprite sheet picked by index and paints one layer into a clipped window that shows
 * map point (offsetX, offsetY) at its top-left. Window size and offset are static, so all
 * instances share them and each construction resets them. move and shift change that offset, which
 * draw reads at paint time.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer
{
    // 地图资源
    public String[] resourcePaths = {
            "/111.m10",
            "/222.m10",
            "/223.m10",
            "/333.m10",
            "/444.m10"};

    // 载入地图资源时使用的参数
    public int[][] layerCounts = {{12, 5},
            {12, 5},
            {12, 5},
            {12, 5},
            {12, 5},
            {12, 5}};

    // 地图精灵
    public SpriteSheet sprite;

    // 可视窗口的大小
    public static int width;
    public static int height;

    // 地图显示偏移坐标
    public static int offsetX;
    public static int offsetY;

    // 构造
    public SpriteLayer(int type, int x, int y, int w, int h) {
        // type indexes resourcePaths (0 to 4) and the matching layerCounts row.
        sprite = new SpriteSheet();

        // 载入地图资源
        sprite.load(resourcePaths[type], layerCounts[type][0], layerCounts[type][1]);

        // 初始化地图坐标和窗口大小
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    // 将指定地图层 layer 绘制于 (x, y)，该坐标为可视窗口的坐标
    public final void draw(Graphics g, int x, int y, int layer) {
        // 保存图形上下文
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, width, height);
        // Puts map point (offsetX, offsetY) at screen (x, y); for example, x=10 and offsetX=30
        // translate by -20.
        g.translate(x - offsetX, y - offsetY);
        sprite.paint(g, layer);
        // Graphics translation accumulates, so it is undone here.
        g.translate(-(x - offsetX), -(y - offsetY));

        // 恢复图形上下文
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // 地图上下左右移动
    public  final void move(int direction, int offset) {
        // Codes -2 and 2 shift offsetX, -1 and 1 shift offsetY, by the signed amount; other codes
        // do nothing.
        switch (direction) {
            // 左移
            case -2:
                shift(-offset, 0);
                break;

            // 上移
            case -1:
                shift(0, offset);
                return;

            // 下移
            case 1:
                shift(0, -offset);
                return;

            // 右移
            case 2:
                shift(offset, 0);
                return;

            default:
                break;
        }
    }

    // 地图坐标移动
    public final void shift(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }
}
