#!/usr/bin/env python3
"""Writes the game's shipped data into src/main/resources: the blank placeholder images (flat
colours, one per cell the game draws), group2.txt (the entity type and animation tables) and the
maps (level0.map is the world map, level1..level25.map the levels), in the format
MapRenderer.loadSection reads. Run it from the project's root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(index, width, height, cells, fill=None):
    """A PNG of the given size, transparent or filled, with each cell (x, y, w, h, rgb) painted."""
    pixels = [[fill if fill is not None else None] * width for _ in range(height)]
    for x0, y0, w, h, rgb in cells:
        for y in range(y0, min(y0 + h, height)):
            for x in range(x0, min(x0 + w, width)):
                edge = x in (x0, x0 + w - 1) or y in (y0, y0 + h - 1)
                pixels[y][x] = tuple(c * 3 // 4 for c in rgb) if edge and w > 4 and h > 4 else rgb
    raw = b"".join(b"\0" + b"".join(bytes(p) + b"\xff" if p else b"\0\0\0\0" for p in row) for row in pixels)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(os.path.join(OUT, "%d.png" % index), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# Entity types: type -> (box offset x, offset y, width, height, drawn, image, animations, cells).
# A cell is (x, y, w, h, rgb) in the image; animation n shows cell n (or the last cell). Parts are
# drawn 8 px higher than the box, because drawAll draws entities 8 px low in a level, except the
# platform (its collision box is lowered 8 px too) and the world map's types (drawn unshifted).
RED, GREEN, BLUE, GOLD, GREY, WHITE, PURPLE, ORANGE, CYAN = (
    (220, 40, 40), (40, 180, 60), (40, 90, 220), (250, 200, 30), (150, 150, 150), (245, 245, 245),
    (150, 60, 200), (240, 130, 30), (40, 200, 210))
look_alike = (-6, -20, 12, 20, 1, 35, 2, [(0, 0, 12, 20, PURPLE)])
TYPES = {
    1: (0, 0, 48, 8, 1, 28, 6, [(0, 0, 48, 8, ORANGE), (0, 8, 48, 8, (180, 90, 20))]),
    2: (0, 0, 16, 16, 1, 5, 2, [(0, 0, 16, 16, CYAN)]),
    3: (0, 0, 16, 16, 1, 0, 2, [(0, 0, 12, 20, BLUE)]),
    4: (0, 0, 16, 16, 1, 0, 2, [(0, 0, 12, 20, BLUE)]),
    5: (0, 0, 16, 16, 1, 0, 2, [(0, 0, 12, 20, BLUE)]),
    7: (2, 4, 12, 12, 1, 23, 2, [(0, 24, 12, 12, GOLD)]),
    8: (2, 4, 12, 12, 1, 23, 2, [(12, 24, 12, 12, (255, 240, 120))]),
    9: (2, 4, 12, 12, 1, 23, 2, [(24, 24, 12, 12, ORANGE)]),
    10: (0, 0, 16, 16, 1, 25, 8, [(0, 0, 16, 16, RED)]),
    11: (0, -8, 16, 24, 1, 24, 6, [(0, 0, 16, 24, (200, 60, 120))]),
    12: (0, 0, 16, 12, 1, 25, 2, [(16, 0, 16, 12, (240, 90, 90))]),
    14: (0, 0, 16, 12, 1, 26, 4, [(0, 0, 16, 12, (200, 80, 40))]),
    15: (0, 0, 16, 16, 0, 0, 2, [(0, 0, 12, 20, BLUE)]),
    16: (0, 0, 16, 16, 1, 28, 8, [(48, 0, 16, 16, GREY)]),
    17: (0, 0, 16, 16, 1, 24, 14, [(16, 0, 16, 16, (230, 40, 160))]),
    18: (0, 0, 16, 16, 1, 24, 10, [(32, 0, 16, 16, (160, 40, 40))]),
    19: (4, 0, 8, 16, 1, 28, 8, [(64, 0, 8, 16, (200, 240, 255))]),
    20: (0, 0, 16, 16, 1, 27, 8, [(0, 0, 16, 16, (120, 200, 40))]),
    22: (0, 0, 16, 16, 1, 28, 2, [(72, 0, 16, 16, (120, 120, 200))]),
    26: (0, 0, 16, 16, 1, 28, 2, [(88, 0, 16, 16, (90, 160, 160))]),
    37: (0, 0, 16, 16, 1, 38, 2, [(16, 0, 16, 16, (200, 160, 120))]),
    100: (-6, -20, 12, 20, 1, 0, 10, [(12 * n, 0, 12, 20, rgb) for n, rgb in enumerate(
        [WHITE, (220, 220, 255), (180, 220, 255), (255, 160, 160), (200, 255, 200)] * 2)]),
    101: (0, 0, 6, 6, 1, 24, 2, [(48, 0, 6, 6, WHITE)]),
    102: (0, 0, 16, 16, 1, 19, 2, [(0, 0, 16, 16, (90, 90, 200))]),
    103: (0, 0, 16, 16, 1, 23, 2, [(36, 24, 16, 16, WHITE)]),
    104: (0, 0, 8, 8, 1, 26, 2, [(16, 0, 8, 8, (100, 60, 30))]),
    106: (0, 0, 16, 16, 1, 16, 2, [(0, 0, 16, 16, (60, 140, 90))]),
    109: (0, 0, 16, 16, 1, 17, 2, [(0, 0, 16, 16, (120, 60, 160))]),
    117: (-12, -8, 24, 16, 1, 5, 2, [(16, 0, 24, 16, (250, 250, 180))]),
    121: (2, 4, 12, 12, 1, 23, 4, [(52, 24, 12, 12, GOLD), (52, 24, 12, 12, (200, 160, 20))]),
    124: (0, 0, 16, 16, 1, 39, 2, [(0, 0, 16, 16, (110, 110, 110))]),
    125: (0, 0, 16, 16, 1, 7, 2, [(0, 0, 16, 16, (80, 120, 180))]),
    # the world map: nodes of levels (27, 28), bonus nodes (29: locked, then open), scenery, cursor
    27: (0, 0, 16, 16, 1, 29, 2, [(0, 20, 16, 16, (60, 160, 240))]),
    28: (0, 0, 16, 16, 1, 29, 2, [(16, 20, 16, 16, (240, 120, 60))]),
    29: (0, 0, 16, 16, 1, 29, 2, [(48, 20, 16, 16, GREY), (32, 20, 16, 16, GOLD)]),
    35: (0, 0, 16, 16, 1, 38, 2, [(0, 0, 16, 16, (60, 120, 60))]),
    122: (-4, -4, 24, 24, 1, 29, 2, [(80, 20, 24, 24, WHITE)]),
}
for t in (30, 31, 32, 33, 34, 36):
    TYPES[t] = (0, 0, 16, 16, 1, 29, 2, [(64, 20, 16, 16, (100, 180, 100))])
for t in (108, 110, 111, 112, 113, 114, 115, 116, 118, 119, 120):
    TYPES[t] = look_alike
WORLD_TYPES = (27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 122)


def tables():
    types, anims, frames, sprites, images = [], [], [], [], {}
    for t in sorted(TYPES):
        ox, oy, w, h, visible, image, count, cells = TYPES[t]
        types.append("%d  %d %d %d %d  %d %d" % (t, ox, oy, w, h, visible, len(anims)))
        shift = 0 if t in WORLD_TYPES or t in (1, 124) else -8
        first = len(frames)
        for x, y, cw, ch, rgb in cells:
            images.setdefault(image, []).append((x, y, cw, ch, rgb))
            frames.append("%d 4 1  %d %d %d" % (len(frames), len(sprites), ox, oy + shift))
            sprites.append("%d %d %d %d" % (cw, ch, x, y))
        anims += [first + min(n, len(cells) - 1) for n in range(count)]
    with open(os.path.join(OUT, "group2.txt"), "w") as f:
        f.write("# Group 2: the entity tables. Images kept loaded: 20 (the rings' particles).\n1  20\n"
                "# Types: how many, then each: type, box offset x and y, width, height, drawn, first animation.\n"
                "%d\n%s\n# Animations: how many, then the first frame of each.\n%d\n%s\n"
                "# Frames: how many, then each: next frame, duration, parts, then each part: sprite, x, y.\n"
                "%d\n%s\n# Sprites: how many, then each: width, height, x and y in the image.\n%d\n%s\n"
                % (len(types), "\n".join(types), len(anims), " ".join(map(str, anims)), len(frames),
                   "\n".join(frames), len(sprites), "\n".join(sprites)))
    return images


def images(entity_cells):
    sizes = {0: (120, 20), 5: (40, 16), 16: (16, 16), 17: (16, 16), 19: (16, 16), 24: (56, 24),
             25: (32, 16), 26: (24, 12), 27: (16, 16), 28: (104, 16), 35: (12, 20), 38: (32, 16), 39: (16, 16)}
    for index, (w, h) in sizes.items():
        png(index, w, h, entity_cells.get(index, []))
    # 3: banner markers (previous page, more follows, waiting), the panel's dash
    png(3, 128, 32, [(103, 0, 9, 8, WHITE), (112, 0, 9, 8, GOLD), (31, 19, 8, 5, WHITE), (39, 13, 12, 4, GREY)])
    # 23: coin, clock and percent icons, then the pickups' cells
    png(23, 140, 40, [(0, 0, 26, 18, GOLD), (102, 0, 19, 19, WHITE), (121, 0, 15, 21, CYAN)] + entity_cells[23])
    # 29: bonus requirement met / not met, then the world map's nodes
    png(29, 140, 44, [(107, 0, 15, 14, GREEN), (122, 0, 16, 18, RED)] + entity_cells[29])
    # 20: the rings' particles, squares of growing size in a row
    png(20, 208, 13, [(0, 0, 208, 13, (160, 220, 255))])
    # 7, 9, 11: backgrounds, one screen wide, in bands; 8, 12: overlay cells
    for index, top in ((7, (120, 170, 230)), (9, (90, 120, 200)), (11, (40, 50, 110))):
        png(index, 176, 208, [(0, y, 176, 16, tuple(min(255, c + y // 4) for c in top)) for y in range(0, 208, 16)]
            + entity_cells.get(index, []))
    png(8, 56, 12, [(0, 0, 32, 12, WHITE), (32, 0, 24, 10, (230, 230, 240))])
    png(12, 48, 16, [(0, 0, 24, 16, (200, 200, 255)), (24, 0, 24, 16, (170, 170, 230))])
    # 30, 31, 32: tilesets, one row of 73 tiles, shaded by what a tile does: solid, slope, wall,
    # ceiling or scenery, each set in its own tone
    kinds = {}
    for t in range(73):
        kinds[t] = (GREEN if 10 <= t <= 22 or t in (38, 71, 72) else ORANGE if t <= 9 or 49 <= t <= 57 or 68 <= t <= 70
                    else RED if 23 <= t <= 26 or 32 <= t <= 35 else PURPLE if 27 <= t <= 31 else GREY)
    for index, tone in ((30, 0), (31, 40), (32, -40)):
        png(index, 73 * 16, 16, [(t * 16, 0, 16, 16, tuple(max(0, min(255, c + tone)) for c in kinds[t]))
                                 for t in range(73)])


# Tiles used by the maps (tileset order): solid ground, block row of ground, the wall faces in
# block columns (24: wall on the left of open space, 34: on its right), ceilings, slopes,
# and non-solid scenery (block rows 43 and 36, block area 48, block columns 42 and 39).
GROUND, TOP, COL_L, COL_R, CEIL, CEIL_L, CEIL_R = 13, 11, 24, 34, 27, 28, 31
S45_DOWN, S45_UP, GENTLE_DOWN, GENTLE_UP, STEEP_DOWN, STEEP_UP = (2,), (7,), (3, 4), (5, 6), (0, 1), (9, 8)


class Map:
    def __init__(self, width, height, ground, tileset=0, background=0):
        self.w, self.h, self.g = width, height, ground
        self.tileset, self.background = tileset, background
        self.cells = [[-1] * height for _ in range(width)]
        self.entities, self.start, self.facing = [], (24, ground * 16), 0

    def put(self, x, y, tile):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.cells[x][y] = tile

    def column(self, x, top):
        """Ground from row top down: a block-row tile on top, solid below."""
        self.put(x, top, TOP)
        for y in range(top + 1, self.h):
            self.put(x, y, GROUND)

    def surface(self, x):
        """The top row of the ground that rises without a gap from the bottom of column x."""
        y = self.h - 1
        while y > 0 and self.cells[x][y - 1] not in (-1, 36, 39, 42, 43, 48):
            y -= 1
        return y

    def entity(self, kind, x, y, direction=0, state=0, value=0, extra=0):
        self.entities.append((kind, x, y, direction, state, value, extra))

    def write(self, name):
        data = b""
        for column in self.cells:
            y = 0
            while y < self.h:
                run = 1
                while y + run < self.h and column[y + run] == column[y] and run < 255:
                    run += 1
                data += struct.pack(">BB", run, column[y] + 2)
                y += run
        out = struct.pack(">hhbbhh", self.start[0], self.start[1], self.facing, 0, 0, 1)
        out += struct.pack(">hhhhhhhh", self.w, self.h, self.tileset, self.background, 0, 0,
                           len(self.entities), len(data)) + data
        for kind, x, y, direction, state, value, extra in self.entities:
            out += struct.pack(">Bhhbbhh", kind, x, y, direction, state, value, extra)
        with open(os.path.join(OUT, name + ".map"), "wb") as f:
            f.write(out)


def world():
    m = Map(64, 20, 19)
    for x in range(64):
        m.column(x, 19)
        m.put(x, 12, 43 if x % 8 < 6 else -1)
    for x in range(4, 60, 9):
        for dx in range(3):
            for dy in range(2):
                m.put(x + dx, 2 + dy, 48)
    m.start = (32, 19 * 16)
    for level in range(1, 21):
        m.entity(28 if level % 5 == 0 or level == 14 else 27, level * 48 - 24, 128 + (level % 3) * 16, value=level)
    for level, parent, above in ((21, 3, 1), (22, 7, 0), (23, 11, 1), (24, 15, 0), (25, 19, 1)):
        m.entity(29, parent * 48 - 16, 100 if above else 196, value=level, extra=parent)
    for n, kind in enumerate((30, 31, 32, 33, 34, 35, 36)):
        m.entity(kind, 80 + n * 128, 240)
    m.write("level0")


# What each level places besides its pickups, as (entity, state, value, extra) in the order the
# level's stretches come; between them the levels place every type Entity.spawn sets up for play.
ENEMIES = {
    1: [(10, 1, 0, 0), (16, 0, 0, 0)], 2: [(10, 2, 0, 0), (12, 0, 4, 1), (3, 0, 0, 0)],
    3: [(11, 0, 0, 0), (4, 0, 0, 0), (22, 0, 0, 0)], 4: [(14, 0, 0, 0), (18, 0, 0, 0), (19, 1, 0, 0)],
    5: [(17, 0, 0, 0), (20, 0, 0, 0), (15, 0, 14, 1), (5, 0, 4, 0)], 6: [(11, 1, 0, 0), (10, 0, 0, 0), (26, 0, 0, 0)],
    7: [(37, 0, 0, 0), (102, 0, 0, 0), (106, 0, 0, 0)], 8: [(108, 0, 0, 0), (109, 0, 0, 0), (110, 0, 0, 0), (2, 0, 0, 0)],
    9: [(111, 0, 0, 0), (112, 0, 0, 0), (113, 0, 0, 0), (114, 0, 0, 0)],
    10: [(115, 0, 0, 0), (116, 0, 0, 0), (118, 0, 0, 0), (14, 1, 0, 0)],
    11: [(119, 0, 0, 0), (120, 0, 0, 0), (124, 0, 0, 0), (125, 0, 0, 0)], 12: [(17, 1, 0, 0), (10, 2, 0, 0)],
    13: [(18, 0, 48, 0), (19, 1, 0, 0), (11, 0, 0, 0)], 14: [(20, 0, 0, 0), (12, 0, 3, 2)],
    15: [(15, 0, 10, 1), (10, 1, 0, 0)], 16: [(14, 1, 0, 0), (17, 0, 0, 0)], 17: [(11, 1, 0, 0), (18, 0, 0, 0)],
    18: [(10, 2, 0, 0), (19, 1, 0, 0), (20, 0, 0, 0)], 19: [(17, 1, 0, 0), (12, 0, 5, 1)],
    20: [(11, 0, 0, 0), (10, 2, 0, 0), (18, 0, 0, 0), (15, 0, 14, 1)],
    21: [(3, 0, 0, 0)], 22: [(4, 0, 0, 0)], 23: [(5, 0, 6, 0), (10, 1, 0, 0)], 24: [(12, 0, 4, 1)], 25: [(20, 0, 0, 0)],
}


def level(n):
    """A level of stretches: flat ground, slopes of each kind, a wall, a ceiling, a bottomless pit
    crossed on a moving platform, dips with a platform that crumbles or moves once when touched,
    scenery blocks. Levels 3, 6, 9, ... are lower than the screen, so loadSection pads their tops."""
    height = 10 if n % 3 == 0 else 13
    g = height - 3
    stretches = ["flat", "gentle", "pit", "wall", "slope45", "ceiling", "crumble", "steep", "lift", "flat"]
    stretches = stretches[n % 4:] + stretches[:n % 4]
    m = Map(24 + 12 * len(stretches), height, g, tileset=n % 3, background=n % 5)
    enemies = list(ENEMIES.get(n, []))
    for x in range(0, 12):
        m.column(x, g)
    for y in range(height):
        m.put(0, y, COL_L)
    x = 12
    for kind in stretches:
        for dx in range(12):
            if kind not in ("pit", "crumble", "lift") or not 4 <= dx < 8:
                m.column(x + dx, g)
        if kind == "ceiling":
            for dx in range(2, 10):
                m.put(x + dx, g - 4, TOP)
                m.put(x + dx, g - 3, CEIL_L if dx == 2 else CEIL_R if dx == 9 else CEIL)
        elif kind == "steep":
            # a raised step to climb by jumping, with a steep slope on each side
            m.put(x + 3, g - 1, STEEP_UP[0])
            m.put(x + 3, g - 2, STEEP_UP[1])
            for dx in range(4, 8):
                m.column(x + dx, g - 2)
            m.put(x + 8, g - 2, STEEP_DOWN[0])
            m.put(x + 8, g - 1, STEEP_DOWN[1])
        elif kind in ("gentle", "slope45"):
            up, down = (GENTLE_UP, GENTLE_DOWN) if kind == "gentle" else (S45_UP, S45_DOWN)
            for dx, tile in enumerate(up):
                m.put(x + 2 + dx, g - 1, tile)
            for dx in range(2 + len(up), 9 - len(down)):
                m.column(x + dx, g - 1)
            for dx, tile in enumerate(down):
                m.put(x + 9 - len(down) + dx, g - 1, tile)
        elif kind == "wall":
            m.put(x + 5, g - 1, COL_R)
            m.put(x + 6, g - 1, COL_L)
            m.put(x + 5, g - 2, TOP)
            m.put(x + 6, g - 2, TOP)
            for dy in range(2):
                m.put(x + 9, g - 5 - dy, 42)
                m.put(x + 10, g - 5 - dy, 39)
        elif kind == "flat":
            for dx in range(3):
                m.put(x + 4 + dx, g - 6, 36)
                for dy in range(2):
                    m.put(x + 4 + dx, g - 8 + dy, 48)
        elif kind == "pit":
            m.entity(1, (x + 4) * 16, g * 16 - 8, 6, 0, 1, 1)
        else:
            # a dip two tiles deep that can be climbed out of, under a platform
            for dx in range(4, 8):
                m.column(x + dx, height - 1)
            m.entity(1, (x + 4) * 16, g * 16 - 8, 0 if kind == "crumble" else 8, 2 if kind == "crumble" else 1, 2, 1)
        for dx, pickup in ((1, 7), (3, 8), (10, 9)):
            m.entity(pickup, (x + dx) * 16, (m.surface(x + dx) - 2) * 16)
        if enemies and kind in ("flat", "gentle", "wall", "slope45"):
            add(m, x + {"gentle": 10, "slope45": 5}.get(kind, 8), enemies.pop(0))
        x += 12
    for dx in range(12):
        m.column(x + dx, g)
    for number, extra in enumerate(enemies):
        add(m, x + 2 + 3 * number, extra)
    m.write("level%d" % n)


def add(m, column, enemy):
    """Places an enemy of the level by the ground of the column: flyers and the spawner higher up,
    the icicle under a tile of its own, the player's look-alikes by their feet."""
    kind, state, value, extra = enemy
    top = m.surface(column)
    if kind in (12, 14, 15):
        m.entity(kind, column * 16, (top - 4) * 16, 4, state, value, extra)
    elif kind == 19:
        m.put(column, top - 6, TOP)
        m.entity(kind, column * 16, (top - 5) * 16, 2, state)
    elif kind in (108, 110, 111, 112, 113, 114, 115, 116, 118, 119, 120):
        m.entity(kind, column * 16 + 8, top * 16, 4, state)
    else:
        m.entity(kind, column * 16, (top - 1) * 16, 4, state, value, extra)


if __name__ == "__main__":
    images(tables())
    world()
    for n in range(1, 26):
        level(n)
