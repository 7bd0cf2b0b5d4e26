#!/usr/bin/env python3
"""Writes the level data and the gameplay sprite sheets into src/main/resources
(run from anywhere: python3 tools/make_levels.py).

/data.bin (GameCanvas updateFrame tasks 17 and 20, big-endian):
  s16 0 | s16 H1 = level table offset - 3 | s16 H2 = first level record offset - 3
  type table  : s8 rows-127, s8 cols, rows*cols s8   (lookupType(type, col))
  level table : s8 rows-127, s8 cols, rows*cols s8   (lookupLevel(level, col)); rows = 45 levels
  45 records  : s8 objects-127, s8 cols, objects*cols s8   (lookupEntry(object, col))

Type columns: 1 category (0 colour borb, 1 board object that scores, 2 off-grid object,
  3 boss, 4 board object that can go to the launcher, 5 follower linked to the object before it),
  2 sheet index (into the 31 sheets of task 18), 4 boss hit points, 7 portal end (1 = A, 2 = B),
  10 radius in tens of pixels (Unit depth = 10 * value). Other columns are 0.
Level columns: 2 board mode (0 descending ceiling, 1 spinning field, 2 scrolling rows,
  3 = 1 with a boss, 4 = 2 with a boss), 3 shots before the ceiling comes down,
  4 height in rows (15 = no scrolling; 15 + n scrolls n rows in, their objects at rows -1..-n),
  5 background (28 land, 29 water, 30 space). Columns 0 and 1 are 0.
Object columns: type, variant (0 plain, 7..12 power-ups), column, row.
Board: 11 columns on even rows, 10 on odd rows (an odd row is shifted half a cell right).

Sheets (.uspac, FrameFont.loadSpriteFont): u16 data shorts, u16 pack 0xC7D4 (image count and
image index u8, image x/y u16, image w/h u16, frame ids s16, anchors s16, frame w/h u16,
ref count u8, ref dx/dy s16), u8 image count, s16 frame count, u16 sequence count, images
(u8 tex, then u16 x, u16 y, or s32 for a marker tex > 240; u16 w, u16 h), frames (u8 ref count,
s16 anchor x, s16 anchor y, u16 w, u16 h, s16 sub-frame -1, refs: u8 image, s16 dx, s16 dy,
u8 transform 0), sequences (u16 length, then s16 frame, u16 ms, s8 0, s8 0). Every png is one
flat colour.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def png(name, w, h, rgb):
    """A w x h truecolour PNG filled with one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


# ---- sprite sheets --------------------------------------------------------------------------

MARK = 241      # an image record with tex > 240 is never drawn: a marker (FrameFont.drawFrame)


def uspac(name, images, frames, seqs):
    """images: (tex, x, y, w, h); tex MARK makes an invisible marker of size w x h.
    frames: lists of refs (image, dx, dy); a frame's anchor and size are its bounding box.
    seqs: lists of (frame, ms)."""
    body = b""
    for (tex, x, y, w, h) in images:
        if tex > 240:
            body += struct.pack(">BiHH", tex, 0, w, h)
        else:
            body += struct.pack(">BHHHH", tex, x, y, w, h)
    for refs in frames:
        if refs:
            x0 = min(dx for (i, dx, dy) in refs)
            y0 = min(dy for (i, dx, dy) in refs)
            x1 = max(dx + images[i][3] for (i, dx, dy) in refs)
            y1 = max(dy + images[i][4] for (i, dx, dy) in refs)
        else:
            x0 = y0 = x1 = y1 = 0
        body += struct.pack(">BhhHHh", len(refs), x0, y0, x1 - x0, y1 - y0, -1)
        for (i, dx, dy) in refs:
            body += struct.pack(">BhhB", i, dx, dy, 0)
    for s in seqs:
        body += struct.pack(">H", len(s)) + b"".join(struct.pack(">hHbb", f, ms, 0, 0) for (f, ms) in s)
    shorts = (len(frames) * 7 + len(seqs) * 2 + len(images) * 5
              + sum(len(r) for r in frames) * 4 + sum(len(s) for s in seqs) * 4)
    write(name, struct.pack(">HHBhH", shorts, 0xC7D4, len(images), len(frames), len(seqs)) + body)


# The 31 object sheets of task 18, in sheet-index order, with the colour of their png.
# Borb sheets take the colour their name says. Frames: 0 = the object (also the story portrait
# and the tip-box picture), 1..9 the same, 10..15 = power-up marks for variants 7..12 (Unit.draw
# draws frame variant + 3 over the object): small tabs beside the object, each variant its own.
OBJECTS = [
    ("borbred", 0xD01010, 16), ("borbgreen", 0x20C020, 16), ("borbdarkgreen", 0x00600C, 16),
    ("borbblue", 0x2050F0, 16), ("borbwhite", 0xF4F4F4, 16), ("borbgray", 0x787878, 16),
    ("borbfire", 0xFF8000, 16), ("borbpink", 0xFF80C8, 16), ("borbbrainy", 0x9040D0, 16),
    ("borbwild", 0xFFE000, 16),
    ("bosssandy", 0xC8A060, 36), ("bossgeneral", 0x607030, 36), ("bosscyberlump", 0x40A0A0, 36),
    ("bossempress", 0xA02060, 36),
    ("lump", 0x383838, 16), ("rubberlubber", 0xB0E040, 16), ("chest", 0x8A5A20, 16),
    ("cavein", 0x4A3020, 18), ("caveout", 0x4A3020, 18),
    ("whirlpool", 0x60C0E0, 18), ("jellyfish", 0xE080F0, 14), ("woodencrate", 0xA07030, 16),
    ("mine", 0x202020, 14), ("satellite", 0xC0C0E0, 8), ("wormhole", 0x101010, 18),
    ("pop", 0xFFFFA0, 20), ("explosionland", 0xFFB040, 24), ("explosion", 0xFF6020, 24),
    ("bgland", 0x0B2E01, 0), ("bgwater", 0x001B29, 0), ("bgspace", 0x12012C, 0),
]
# Images named in task 18 that hold the art of two sheets (cave) or that only the mask rule
# would name (the *mask.png files are never opened, FrameFont.loadSpriteFont).
PNG_OF = {"cavein": "cave", "caveout": "cave"}


def object_sheet(base, rgb, size):
    if size == 0:                      # backgrounds: one screen-sized picture
        images = [(0, 0, 0, 240, 320)]
        frames = [[(0, 0, 0)]] * 16
        w, h = 240, 320
    else:
        r = size // 2
        images = [(0, 0, 0, size, size), (0, 0, 0, 3, 4), (0, 0, 0, 3, min(10, size))]
        body = [(0, -r, -r)]
        right = r + 1
        left = -r - 4
        marks = [[(1, right, -2)], [(1, left, -2)], [(1, right, -2), (1, left, -2)],
                 [(2, right, -5)], [(2, left, -5)], [(2, right, -5), (2, left, -5)]]
        frames = [body] * 10 + [body + m for m in marks]
        w, h = size, size
    uspac(base + ".uspac", images, frames, [[(0, 200)]])
    return w, h


def gameplay_sheets():
    for (base, rgb, size) in OBJECTS:
        w, h = object_sheet(base, rgb, size)
        png(PNG_OF.get(base, base) + ".png", w, h, rgb)

    # reticule (drawn by GameCanvas.drawSprite(g, x, y, frame) with the shot's type as the frame,
    # types 0..12): a small mark centred on the predicted landing cell. reticuleshadows.png is
    # the sheet's second image slot; no frame uses it.
    uspac("reticule.uspac", [(0, 0, 0, 6, 6)], [[(0, -3, -3)]] * 13, [])
    png("reticule.png", 6, 6, 0xFFFFFF)
    png("reticuleshadows.png", 6, 6, 0x404040)

    # dangerzone: frame 0 = band under the danger line (modes 0 and 2, drawn at the board's left
    # edge, clipped to the board); frames 1..12 = the ring cells of the spinning field, centred
    # on their cell (dangerzonehexagon.png, slot 1).
    uspac("dangerzone.uspac", [(0, 0, 0, 240, 60), (1, 0, 0, 16, 16)],
          [[(0, 0, 0)]] + [[(1, -8, -8)]] * 12, [])
    png("dangerzone.png", 240, 60, 0x502020)
    png("dangerzonehexagon.png", 16, 16, 0x702828)

    # divebar: frame 0 = rope piece (stacked upward from the bar, its height is the step),
    # frame 1 = the bar across the board (its height is the margin above the board).
    uspac("divebar.uspac", [(0, 0, 0, 4, 8), (0, 0, 0, 240, 8)],
          [[(0, -2, -8)], [(1, -120, 0)]], [])
    png("divebar.png", 240, 8, 0x8A6A3A)

    # hud, drawn at (launcher x, HUD top): frame 3 (modes 0 and 1) and frame 2 (mode 2) = the
    # bar; frames 4, 5, 6 = shot-counter icons; frames 0, 1 empty (sequence 0 shows frame 0
    # under the launcher). Markers found by image index (findCharInfo): frame 3: 16, 17 icon
    # places, 18 (its height is the HUD height), 19 shot count, 21 score, 22 bonus, 24 held
    # borb; frame 2: 23 shots left before a row comes in. Image 1 is the icon; 2..15 are fillers.
    hud_h = 24
    images = [(0, 0, 0, 240, hud_h), (0, 0, 0, 12, 12)] + [(0, 0, 0, 1, 1)] * 14
    images += [(MARK, 0, 0, 12, 12)] * 9
    images[18] = (MARK, 0, 0, 240, hud_h)
    icon = (1, 100, 6)
    frames = [[], [],
              [(0, -120, 0), (23, 90, 12)],
              [(0, -120, 0), (16, -40, 6), (17, 40, 6), (18, -120, 0), (19, 90, 12),
               (21, -70, 12), (22, -10, 12), (24, 50, 12)],
              [icon], [icon], [icon]]
    uspac("hud.uspac", images, frames, [[(0, 200)]])
    png("hud.png", 240, hud_h, 0x303048)

    # shroud: sequences 0..2 (sequence 2 plays once over each borb covered when a level is lost).
    uspac("shroud.uspac", [(0, 0, 0, 16, 16)], [[(0, -8, -8)]],
          [[(0, 150)], [(0, 150)], [(0, 150)]])
    png("shroud.png", 16, 16, 0x202020)

    # arrows: frame 0 up (above its point), frame 1 down (below it), centred on x.
    uspac("arrows.uspac", [(0, 0, 0, 10, 6)], [[(0, -5, -6)], [(0, -5, 0)]], [])
    png("arrows.png", 10, 6, 0xFFFFFF)

    # bubble (story and intro boxes): frames 6..9 corners, 10 top and 11 bottom edge, 12 left
    # and 13 right edge, 14 fill; frames 0..5 the same tile. Every frame is 8 x 8, so the
    # tiling loops step by 8.
    t = (0, 0, 0)
    uspac("bubble.uspac", [(0, 0, 0, 8, 8)],
          [[t]] * 6 + [[(0, 0, 0)], [(0, -8, 0)], [(0, 0, -8)], [(0, -8, -8)],
                       [(0, 0, 0)], [(0, 0, -8)], [(0, 0, 0)], [(0, -8, 0)], [(0, 0, 0)]], [])
    png("bubble.png", 8, 8, 0xF0F0E0)

    # particles: frame = colour * 4 + 0..3 (up to 52 are drawn), a 3 x 3 dot.
    uspac("particles.uspac", [(0, 0, 0, 3, 3)], [[(0, -1, -1)]] * 53, [])
    png("particles.png", 3, 3, 0xFFFFFF)


# ---- data.bin ---------------------------------------------------------------------------------

TYPE_COLS = 11
# type: (category, sheet, boss hit points, portal end, radius / 10)
TYPES = {}
for t in range(9):
    TYPES[t] = (0, t, 0, 0, 1)             # colour borbs 0..8
TYPES[9] = (4, 9, 0, 0, 1)                 # wild borb: goes to the launcher when reached
TYPES[10] = (1, 15, 0, 0, 1)               # rubberlubber
TYPES[11] = (1, 14, 0, 0, 1)               # shroud colour (lump): each one on a level is a life
TYPES[12] = (1, 22, 0, 0, 1)               # mine
TYPES[13] = (3, 10, 3, 0, 2)               # boss sandy
TYPES[14] = (3, 11, 3, 0, 2)               # boss general (turns the spin round)
TYPES[15] = (3, 12, 3, 0, 2)               # boss cyberlump
TYPES[16] = (3, 13, 3, 0, 2)               # boss empress
TYPES[17] = (2, 17, 0, 1, 1)               # cave in  (portal end A)
TYPES[18] = (2, 18, 0, 2, 1)               # cave out (portal end B)
TYPES[19] = (2, 19, 0, 0, 1)               # whirlpool (assist)
TYPES[20] = (2, 20, 0, 0, 1)               # jellyfish (assist)
TYPES[21] = (1, 21, 0, 0, 1)               # wooden crate
TYPES[22] = (1, 16, 0, 0, 1)               # chest
TYPES[23] = (5, 23, 0, 0, 1)               # satellite: linked to the object before it
TYPES[24] = (2, 24, 0, 1, 1)               # wormhole end A
TYPES[25] = (2, 24, 0, 2, 1)               # wormhole end B
N_TYPES = 26

LAND, WATER, SPACE = 28, 29, 30


def width(r):
    """Cells in row r: 11 on even rows, 10 on odd rows (shifted half a cell right). A scrolling
    row -k arrives at the top after k shifts, which flip the shift each time, so it has the
    width of row k."""
    return 11 if abs(r) % 2 == 0 else 10


def rows_of(colours, row_ids, start=0):
    """Plain rows of colour borbs, colours in runs of two so that pairs sit side by side."""
    objs = []
    k = start
    for r in row_ids:
        for c in range(width(r)):
            objs.append([colours[(k // 2) % len(colours)], 0, c, r])
            k += 1
        k += 1
    return objs


def neighbours(c, r):
    """GameCanvas.neighbourCell: odd rows sit half a cell right."""
    n = 1 if r % 2 == 1 else 0
    return [(c - 1, r), (c - 1 + n, r - 1), (c + n, r - 1), (c + 1, r), (c + n, r + 1),
            (c - 1 + n, r + 1)]


def hex_cluster(radius, centre=(5, 5)):
    """Cells within `radius` steps of the centre, in row order."""
    seen = {centre: 0}
    todo = [centre]
    while todo:
        cell = todo.pop(0)
        if seen[cell] == radius:
            continue
        for (c, r) in neighbours(*cell):
            if 0 <= c < width(r) and 0 <= r < 15 and (c, r) not in seen:
                seen[(c, r)] = seen[cell] + 1
                todo.append((c, r))
    return sorted(seen, key=lambda cr: (cr[1], cr[0]))


def spin_field(colours, radius=2):
    objs = []
    for k, (c, r) in enumerate(hex_cluster(radius)):
        objs.append([colours[k % len(colours)], 0, c, r])
    return objs


def put(objs, col, row, typ, variant=0):
    """Changes the object on a cell, or adds one."""
    for o in objs:
        if o[2] == col and o[3] == row:
            o[0] = typ
            o[1] = variant
            return objs
    objs.append([typ, variant, col, row])
    return objs


def colours_for(i, n):
    return [(i * 2 + k) % 9 for k in range(n)]


def level(i):
    """Returns (mode, shots, height, background, objects) for level i."""
    bg = LAND if i < 15 else WATER if i < 30 else SPACE
    cols = colours_for(i, 3 if i < 10 else 4)
    feature = i % 15
    mode, shots, height = 0, 6, 15
    nrows = 4 if i < 20 else 5
    objs = rows_of(cols, range(nrows))
    if feature == 0:
        pass                                            # plain
    elif feature == 1:                                  # power-ups 7 and 8
        put(objs, 3, 1, cols[0], 7)
        put(objs, 7, 3, cols[1], 8)
    elif feature == 2:                                  # spinning field
        mode, shots = 1, 8
        objs = spin_field(cols, 2)
        put(objs, 5, 4, cols[1], 12)
    elif feature == 3:                                  # scrolling rows: 4 more rows come in
        mode, height = 2, 19
        objs = rows_of(cols, range(4)) + rows_of(cols, [-1, -2, -3, -4], 1)
        put(objs, 5, 2, cols[2], 9)
    elif feature == 4:                                  # wild borb and power-up 9
        put(objs, 5, 2, 9)
        put(objs, 2, 3, cols[0], 9)
    elif feature == 5:                                  # wormhole pair
        objs.append([24, 0, 1, 7])
        objs.append([25, 0, 8, 5])
    elif feature == 6:                                  # a satellite linked to a crate
        objs = [o for o in objs if (o[2], o[3]) != (4, nrows - 1)]
        objs.append([21, 0, 4, nrows - 1])              # the satellite links to the entry
        objs.append([23, 0, 4, nrows])                  # just before it, and hangs below it
        put(objs, 8, 2, cols[1], 10)
    elif feature == 7:                                  # assist objects
        objs.append([19, 0, 2, 7])
        objs.append([20, 0, 7, 8])
    elif feature == 8:                                  # spinning field with a boss at the centre
        mode, shots = 3, 8
        objs = spin_field(cols, 2)
        put(objs, 5, 5, 14 if i < 30 else 16)
    elif feature == 9:                                  # power-ups 10 and 11, chest
        put(objs, 2, 1, cols[0], 10)
        put(objs, 8, 3, cols[2], 11)
        put(objs, 5, 0, 22)
    elif feature == 10:                                 # scrolling rows with a boss
        mode, height = 4, 18
        objs = rows_of(cols, range(4)) + rows_of(cols, [-1, -2, -3], 1)
        put(objs, 5, 0, 13 if i < 30 else 15)
    elif feature == 11:                                 # cave pair
        objs.append([17, 0, 2, 6])
        objs.append([18, 0, 9, 7])
    elif feature == 12:                                 # shroud-colour lives hung under the
        put(objs, 3, nrows, 11)                         # rows (they can drop), rubberlubber
        put(objs, 7, nrows, 11)
        put(objs, 5, 2, 10)
    elif feature == 13:                                 # mine and power-up 12
        put(objs, 5, 3, 12)
        put(objs, 1, 2, cols[3 % len(cols)], 12)
    elif feature == 14:                                 # spinning field, power-ups 7 and 9
        mode, shots = 1, 8
        objs = spin_field(cols, 2)
        put(objs, 3, 5, cols[0], 7)
        put(objs, 7, 5, cols[1], 9)
    return mode, shots, height, bg, objs


def check(i, mode, height, objs):
    types = [o[0] for o in objs]
    assert any(t <= 8 for t in types), "level %d has no colour" % i
    ends = [TYPES[t][3] for t in types]
    assert ends.count(1) == ends.count(2) <= 1, "level %d portals" % i
    assert TYPES[objs[0][0]][0] != 5, "level %d starts with a linked object" % i
    assert sum(1 for t in types if TYPES[t][0] == 3) <= 10
    assert sum(1 for t in types if TYPES[t][0] == 2) <= 5
    assert len(objs) <= 100
    if mode in (1, 3):
        assert any(o[2] == 5 and o[3] == 5 for o in objs), "level %d centre" % i
    cells = [(o[2], o[3]) for o in objs if TYPES[o[0]][0] != 5]
    assert len(cells) == len(set(cells)), "level %d shares a cell" % i
    for (t, v, c, r) in objs:
        assert 0 <= c < width(r), "level %d column" % i
        assert r < 13 and (r >= 0 or -r <= height - 15), "level %d row" % i


def s8(v):
    return struct.pack(">b", v)


def table(rows):
    out = s8(len(rows) - 127) + s8(len(rows[0]) if rows else 0)
    for row in rows:
        out += b"".join(s8(v) for v in row)
    return out


def data_bin():
    types = []
    for t in range(N_TYPES):
        cat, sheet, hp, end, radius = TYPES[t]
        row = [0] * TYPE_COLS
        row[1], row[2], row[4], row[7], row[10] = cat, sheet, hp, end, radius
        types.append(row)
    levels, records = [], []
    for i in range(45):
        mode, shots, height, bg, objs = level(i)
        check(i, mode, height, objs)
        levels.append([0, 0, mode, shots, height, bg])
        # the linked satellite follows its partner; keep the object list in that order
        records.append(table(objs))
    type_table = table(types)
    level_table = table(levels)
    h1 = 6 + len(type_table) - 3
    h2 = h1 + len(level_table)
    write("data.bin", struct.pack(">hhh", 0, h1, h2) + type_table + level_table + b"".join(records))
    return levels


def main():
    gameplay_sheets()
    levels = data_bin()
    for i, row in enumerate(levels):
        mode, shots, height, bg, objs = level(i)
        kinds = sorted(set(o[0] for o in objs if o[0] > 8))
        ups = sorted(set(o[1] for o in objs if o[1]))
        print("level %2d mode %d shots %d height %d bg %d objects %3d types>8 %s variants %s"
              % (i, mode, shots, height, bg, len(objs), kinds, ups))


if __name__ == "__main__":
    main()
