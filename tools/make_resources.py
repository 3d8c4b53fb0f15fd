#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: plain-colour PNG images, the
frame tables (.sid), the tiled sprites (.sfb), the stage maps (.m10) and the texts (word.txt),
in the binary formats that Stage.loadFrames, ResourceCache.loadSprite with TiledSprite,
SpriteSheet.load and TextPage.loadText read.  Run from the project's root:
    python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgba):
    """A w x h image of one colour (red, green, blue, alpha)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgba) * w
    write(name + ".png", b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def h16(*values):
    return b"".join(struct.pack("<h", v) for v in values)


def sid(name, rects):
    """Count byte, then per row one skipped byte and x, y, w, h."""
    write(name, bytes([len(rects)]) + b"".join(b"\0" + h16(*r) for r in rects))


def name_hash(name):
    """ResourceCache.hashString: h * 33 + c, as a signed 32-bit int."""
    h = 0
    for c in name:
        h = (h * 33 + ord(c)) & 0xffffffff
    return h - (1 << 32) if h >= 1 << 31 else h


def sfb(name, images, rects, groups, actions):
    """images: names coded 1, 2, ...; rects: (x, y, w, h); groups: lists of cells
    (image code, rect, x, y); actions: lists of steps (x, y, group)."""
    out = bytes(9) + h16(0, 0, 0, 0, len(images))
    for i, image in enumerate(images):
        out += bytes([i + 1]) + struct.pack("<i", name_hash(image))
    out += h16(len(rects)) + b"".join(h16(*r) for r in rects)
    out += h16(len(groups))
    for cells in groups:
        right = max(rects[c[1]][2] + c[2] for c in cells)
        bottom = max(rects[c[1]][3] + c[3] for c in cells)
        out += h16(len(cells), right, bottom)
        for code, rect, x, y in cells:
            out += bytes([0, code]) + h16(rect, 0, x, y)
    out += h16(len(actions))
    for steps in actions:
        out += h16(len(steps), 0) + b"".join(h16(x, y, 0, 0, group) for x, y, group in steps)
    write(name + ".sfb", out)


def bobbing(count, x, y, group):
    """count steps of one group, every other one a pixel higher, so the animation shows."""
    return [(x, y - k % 2, group) for k in range(count)]


# ---- images read directly ----
png("logo1", 92, 67, (230, 120, 40, 255))
png("logo2", 112, 42, (60, 140, 220, 255))
png("logo21", 36, 39, (220, 60, 90, 255))
png("logo3", 120, 45, (90, 180, 90, 255))
png("title", 176, 208, (120, 90, 200, 255))
# Half transparent, so a cursor or frame tile drawn over the background tiles stands out.
png("face3", 48, 48, (90, 130, 210, 110))
png("ui2-1", 50, 6 * 19, (240, 170, 60, 255))
png("ui4", 59, 3 * 16, (240, 170, 60, 255))
png("ui", 80, 72, (40, 40, 140, 130))
png("shadow", 18, 21, (0, 0, 0, 90))
sid("9.sid", [(0, 0, 32, 32),                  # 0 background tile
              (0, 0, 7, 7), (0, 0, 7, 7),      # 1, 2 frame edge tiles
              (0, 0, 8, 8),                    # 3 (not drawn)
              (0, 0, 8, 10), (0, 0, 8, 10),    # 4, 5 cursors
              (0, 0, 10, 8),                   # 6 speaker marker
              (0, 0, 16, 8),                   # 7 footer edge tile
              (0, 0, 40, 40), (0, 0, 40, 40), (0, 0, 40, 40)])  # 8, 9, 10 portraits
sid("0.sid", [(0, 0, 4, 7)] * 10               # 0..9 digits
             + [(0, 0, 8, 8)] * 7              # 10..16 selected bullet
             + [(0, 0, 20, 19), (0, 0, 20, 17), (0, 0, 60, 40)]  # 17 frame, 18 fill, 19 bar
             + [(0, 0, 8, 8)] * 7              # 20, 21..26 pickup icons
             + [(0, 0, 6, 6), (0, 0, 6, 6)])   # 27 filled, 28 empty power marker

# ---- sprite images and sprites ----
png("renwu", 24, 24, (30, 80, 230, 255))
png("renwu2", 32, 32, (170, 40, 200, 255))
png("item1", 12, 12, (250, 230, 30, 255))
png("item2", 16, 16, (250, 130, 20, 255))
enemy_colours = {"stage1-2": (220, 40, 40), "stage2-1": (140, 90, 40), "stage2-2": (220, 40, 110),
                 "stage3-1": (140, 90, 40), "stage3-2": (200, 60, 30), "stage4-1": (140, 90, 40),
                 "stage4-2": (180, 20, 60)}
for image, colour in enemy_colours.items():
    png(image, 24, 26, colour + (255,))

# Heroes: a 12x24 body with a 4x4 nose on the side it faces (-1 down, -2 left, 2 right, 1 up),
# and a 24x12 body lying down for the death.
HERO_GROUPS = [[(1, 0, 4, 0), (1, 1, 8, 24)],      # down
               [(1, 0, 4, 0), (1, 1, 0, 8)],       # left
               [(1, 0, 0, 0), (1, 1, 12, 8)],      # right
               [(1, 0, 4, 4), (1, 1, 8, 0)],       # up
               [(1, 2, 0, 0)]]                     # lying
HERO_PLACES = [(-10, -24), (-10, -24), (-6, -24), (-10, -28), (-12, -12)]
HERO_COUNTS = [1, 4, 6, 2, 1, 4, 6, 2, 1, 4, 6, 2, 1, 4, 6, 2, 7, 2]   # Hero.frameCounts
hero_actions = []
for action, count in enumerate(HERO_COUNTS):
    group = action // 4 if action < 16 else 4     # the direction: down, left, right, up
    hero_actions.append(bobbing(count, HERO_PLACES[group][0], HERO_PLACES[group][1], group))
for n in (1, 2, 3):
    sfb("renwu%d" % n, ["renwu"], [(0, 0, 12, 24), (0, 0, 4, 4), (0, 0, 24, 12)],
        HERO_GROUPS, hero_actions)
sfb("renwu4", ["renwu2"], [(0, 0, 32, 32)], [[(1, 0, 0, 0)]], [[(-16, -32, 0)]])   # the boss
sfb("renwu5", ["renwu2"], [(0, 0, 10, 10)], [[(1, 0, 0, 0)]], [bobbing(2, -5, -10, 0)])  # healing

# Bullets: a small square that flies, a larger one that bursts (Walker.frameTable, frameCounts).
WALKER_COUNTS = [4, 4, 4, 4, 4, 4, 2, 4, 4, 3, 3, 4, 4, 4, 4, 4, 3, 3]
BURSTS = (6, 9, 10, 16, 17)
for image, first, last in (("item1", 0, 10), ("item2", 11, 17)):
    size = 6 if image == "item1" else 8
    actions = []
    for sprite in range(first, last + 1):
        if sprite in BURSTS:
            actions.append(bobbing(WALKER_COUNTS[sprite], -6, -6, 1))
        else:
            actions.append(bobbing(WALKER_COUNTS[sprite], -size // 2, -size // 2, 0))
    sfb(image, [image], [(0, 0, size, size), (0, 0, 12, 12)], [[(1, 0, 0, 0)], [(1, 1, 0, 0)]],
        actions)

# Enemies: per stage sheet the actions named by Enemy.frameTable for its kind, each with
# Enemy.frameCounts[kind] steps; walkers 20x20, standing ones 16x26, doors 24x24 (image 2).
FRAME_TABLE = [[1, 2, 3], [4, 5, 6], [10, 11, 12], [0, 8, 2], [2, 3, 4], [5, 6, 7], [0, 8, 2],
               [2, 3, 4], [5, 6, 7], [0, 1, 2], [3, 4, 5], [6, 7, 8], [0, 1, 2], [3, 4, 5],
               [6, 7, 8]]
ENEMY_COUNTS = [[1, 3, 4, 2, 3, 4, 2, 1, 1, 1, 3, 4, 2], [5, 2, 2, 4, 2, 2, 3, 2, 4],
                [5, 2, 2, 4, 2, 2, 3, 2, 4], [3, 3, 2, 3, 3, 2, 1, 4, 2], [2, 4, 2, 3, 3, 2, 4, 3, 2]]
ENEMY_PLACES = [(-10, -20), (-8, -26), (-12, -24)]
for sheet, kind, door_image in (("stage1-2", 0, "stage1-2"), ("stage2-2", 1, "stage2-1"),
                                ("stage3-2", 3, "stage3-1"), ("stage4-2", 4, "stage4-1")):
    shape = {}
    for column in (0, 1, 2):
        for enemy_type in (0, 1, 2):
            shape.setdefault(FRAME_TABLE[kind * 3 + enemy_type][column], enemy_type)
    actions = []
    for action, count in enumerate(ENEMY_COUNTS[kind]):
        enemy_type = shape.get(action, 0)
        actions.append(bobbing(count, ENEMY_PLACES[enemy_type][0], ENEMY_PLACES[enemy_type][1],
                               enemy_type))
    images = [sheet] if door_image == sheet else [sheet, door_image]
    sfb(sheet, images, [(0, 0, 20, 20), (0, 0, 16, 26), (0, 0, 24, 24)],
        [[(1, 0, 0, 0)], [(1, 1, 0, 0)], [(len(images), 2, 0, 0)]], actions)

# ---- stage maps ----
png("floor", 16, 16, (150, 200, 120, 255))
png("wall", 16, 16, (90, 90, 100, 255))
png("leaf", 16, 16, (20, 110, 40, 160))
STAGE_ROWS = [16, 5, 16, 14, 14]                  # MainCanvas.stageRows: the hero's start row
COLS = 22
for path, start in zip(("111", "222", "223", "333", "444"), STAGE_ROWS):
    rows = start + 8          # the first view, offsetY = start*16 - 80, ends on the last row
    walls, leaves, flags = set(), set(), {}
    for c in range(COLS):
        walls |= {(0, c), (rows - 1, c)}
    for r in range(rows):
        walls.add((r, COLS - 1))
    walls |= {(start - 3, c) for c in range(4)}   # a wall just above the hero's start
    for c in (8, 9, 10, 12, 13, 14):              # the corridors of the walker and the door
        walls |= {(start - 2, c), (start + 4, c)}
    leaves |= {(start - 1, 16), (start, 16), (start + 1, 16)}
    for bit, c in ((0, 1), (1, 2), (2, 3), (3, 4)):   # bounce cells below the start
        flags[(start + 5, c)] = 1 << bit
    flags[(start + 1, 9)] = 1 << 4                # walking enemy, across the hero's line of fire
    flags[(start - 3, 17)] = 1 << 5               # standing enemy
    flags[(start + 1, 13)] = 1 << 6               # door
    out = bytes(10) + bytes([3])
    for name in ("floor", "wall", "leaf"):
        out += b"\0" + bytes([len(name)]) + bytes(6) + h16(*[ord(ch) for ch in name])
    out += h16(3) + h16(0, 0) + h16(16, 16) + h16(rows, COLS)   # offset, cell size, grid size
    out += b"\0"
    cells = [(r, c) for r in range(rows) for c in range(COLS)]
    for layer in range(5):
        if layer < 2:
            tiles = []
        elif layer == 2:
            tiles = [0] * len(cells)
        else:
            chosen = walls if layer == 3 else leaves
            tiles = [layer - 2 if cell in chosen else 255 for cell in cells]
        out += bytes([0x20]) + h16(0, 1, 2, len(tiles))
        out += b"".join(b"\0" + bytes([t]) + h16(0) for t in tiles)
    for bit in range(7):
        out += bytes(7) + h16(len(cells))
        out += b"".join(b"\0" + bytes([0 if flags.get(cell, 0) & 1 << bit else 255]) + h16(0)
                        for cell in cells)
    write(path + ".m10", out)

# ---- texts ----
WORDS = [
    ("A", "泡泡糖 第一页\\n这里介绍泡泡糖。\\n下键或确定键翻页。\\p泡泡糖 第二页\\n上键翻回上一页，\\n右软键返回菜单。"),
    ("S", "制作组\\n\\n策划\\n泡泡组\\n\\n程序\\n泡泡组\\n\\n美术\\n泡泡组\\n\\n音乐\\n泡泡组\\n\\n谢谢游玩"),
    ("P", "章节故事 第一页\\n泡泡王国出事了，\\n泡泡兵出发了。\\p章节故事 第二页\\n穿过五个关卡，\\n找到关底的首领。"),
    ("E", "章节过场 第一页\\n这一章结束了。\\p章节过场 第二页\\n新的伙伴加入了。"),
    ("D1", "第一关过关对话\\n泡泡兵：门开了！\\p首领：下一关见。"),
    ("D2", "第二关过关对话\\n泡泡兵：又过一关。\\p首领：别得意。"),
    ("D3", "第三关过关对话\\n泡泡兵：继续前进。\\p首领：还有两关。"),
    ("D4", "第四关过关对话\\n泡泡兵：快到了。\\p首领：最后一关。"),
    ("D5", "第五关过关对话\\n泡泡兵：本章完成！\\p首领：下一章见。"),
    ("D100", "首领对话 第一页\\n首领：你来了。\\p首领对话 第二页\\n泡泡兵：我来打败你！\\p首领对话 第三页\\n首领：那就来吧。"),
    ("I", "游戏简介 第一页\\n泡泡兵在地图上\\n发射泡泡打败敌人。\\p游戏简介 第二页\\n打开门就能过关。"),
    ("G", "玩法指南 第一页\\n按住确定键蓄力，\\n松开发射泡泡。\\p玩法指南 第二页\\n敌人掉落弹药和\\n回复道具。"),
    ("C", "操作说明 第一页\\n方向键移动，\\n确定键发射，\\n1键换弹，3键换界面。\\p操作说明 第二页\\n左软键或#键暂停。"),
]
text = "".join("</%s>%s</%s>\r\n" % (tag, body, tag) for tag, body in WORDS)
write("word.txt", b"\xff\xfe" + text.encode("utf-16-le"))
