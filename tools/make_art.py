#!/usr/bin/env python3
"""Writes the placeholder art and audio that the start-up and the menus load, into
src/main/resources (run from anywhere: python3 tools/make_art.py).

Every image is one flat colour. Formats (see FrameFont.java):
  .font  u8 0, u8 lineHeight, u8 baseline, u8 spaceWidth, s8 gap, UTF glyph map, u8 width per glyph;
         the png holds the glyphs left to right in one row lineHeight high (font pngs are the one
         colour on a clear band at the bottom of the row).
  .uspac u16 dataShorts, u16 pack, images, frames, sequences (pack 0xC7D4: image counts/indices u8,
         image x/y u16, image w/h u16, frame ids s16, anchors s16, frame w/h u16, ref count u8,
         ref dx/dy s16).
Audio: a silent one-track MIDI file per clip path that the loader opens.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb, ink=None):
    """A w x h PNG filled with one colour. With ink, each band of h rows is filled only in its
    top ink rows and left transparent below (font rows: a blank gap under every text line)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    c = bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255])
    if ink is None:
        head, rows = struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0), (b"\0" + c * w) * h
    else:
        head = struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)
        rows = b"".join(b"\0" + (c + b"\xff" if y < ink else b"\0\0\0\0") * w for y in range(h))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head)
          + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


# ---- fonts ----------------------------------------------------------------------------------

NARROW = "!'.,:;|`\u00a1\u00b7iIl\u00ec\u00ed\u00ee\u00ef\u00cc\u00cd\u00ce\u00cf\u2018\u2019"
MEDIUM = "\"()-[]{}/\\*^fjrt1 \u00bf\u00ab\u00bb\u00b0\u201c\u201d"
WIDE = "MWmw@%&\u00c6\u00e6\u0152\u0153\u2014\u25a0"
# Printable ASCII without the space (a space is left blank by spaceWidth), Latin-1 signs and
# letters without the soft hyphen, a few more letters and signs, and the square that locked
# levels and missing achievements show (GameCanvas.renderCommand, actions 1 and 2).
TEXT_GLYPHS = ("".join(chr(c) for c in range(0x21, 0x7f))
               + "".join(chr(c) for c in range(0xa1, 0x100) if c != 0xad)
               + "\u0152\u0153\u0178\u20ac\u2026\u2018\u2019\u201c\u201d\u2013\u2014\u25a0")


def font(base, glyphs, line, ink, space, gap, widths, rgb):
    """A glyph is a block ink rows high at the top of a cell line rows high (the rows below stay
    clear, so wrapped lines drawn line rows apart do not touch); ink is also the baseline.
    widths = (narrow, medium, normal, wide) advance in pixels."""
    w = [widths[0] if c in NARROW else widths[1] if c in MEDIUM else widths[3] if c in WIDE
         else widths[2] for c in glyphs]
    utf = glyphs.encode("utf-8")
    write(base + ".font", struct.pack(">BBBBbH", 0, line, ink, space, gap, len(utf)) + utf
          + bytes(w))
    png(base + ".png", sum(w), line, rgb, ink)


# ---- sprite sheets --------------------------------------------------------------------------

def sheet(base, frames):
    """frames: list of (w, h, dx, dy); each frame is one ref to an image (0,0,w,h) of the png,
    drawn at dx,dy; its anchor is dx,dy and its size w,h. No animation sequences."""
    body = b""
    for (w, h, dx, dy) in frames:                       # one image record per frame
        body += struct.pack(">BHHHH", 0, 0, 0, w, h)
    for i, (w, h, dx, dy) in enumerate(frames):         # refCount, anchor, size, sub-frame, ref
        body += struct.pack(">BhhHHh", 1, dx, dy, w, h, -1) + struct.pack(">BhhB", i, dx, dy, 0)
    n = len(frames)
    write(base + ".uspac", struct.pack(">HHBhH", n * 16, 0xC7D4, n, n, 0) + body)
    return max(f[0] for f in frames), max(f[1] for f in frames)


def skin(base, image, rgb):
    """The menu skin (node slot +24, GameCanvas.paintNode, layoutText, paintChildren,
    layoutLine, drawScrollBar). Frame 11's height is the line height of menu text."""
    frames = [
        (6, 18, -6, 0),        # 0 input box left end (drawn at x = 22 + width of frame 3)
        (6, 18, 0, 0),         # 1 input box right end, focused
        (6, 18, 0, 0),         # 2 input box right end
        (6, 18, -6, 0),        # 3 input box left end, focused
        (8, 18, 0, 0),         # 4 input box middle tile, focused (its width is the tile step)
        (8, 18, 0, 0),         # 5 input box middle tile
        (180, 8, -90, 0),      # 6 scroll cap above a list; its height is the list margin
        (90, 8, -45, -8),      # 7 scroll cap below a list; its width is half the bar width
        (8, 8, 0, 0),          # 8 unused
        (8, 8, 0, 0),          # 9 unused
        (200, 22, -100, 0),    # 10 title bar, drawn centred; its height is the title height
        (8, 18, 0, 0),         # 11 menu text line height (menufont is 13 high)
        (180, 8, -90, 0),      # 12 bar tile (panel behind nodes of actions 23, 51, ..., 153)
        (180, 4, -90, 0),      # 13 bar top
        (180, 4, -90, -4),     # 14 bar bottom
    ]
    png(image, *sheet(base, frames), rgb)


def main():
    os.makedirs(OUT, exist_ok=True)
    font("menufont", TEXT_GLYPHS, 13, 10, 5, 1, (3, 5, 8, 10), 0x1e2a44)
    font("smallfont", TEXT_GLYPHS, 10, 8, 4, 1, (2, 4, 6, 8), 0x202020)
    font("skfont", TEXT_GLYPHS, 12, 9, 4, 1, (2, 4, 6, 8), 0x102838)
    # HUD numbers: Integer.toString of the score (may be negative) and "+N" (GameCanvas.drawGameView).
    font("DIGITS", "0123456789+-", 12, 10, 4, 1, (7, 7, 7, 7), 0xffe060)

    skin("menu", "menu.png", 0x9cc3e6)
    skin("box", "box.png", 0x7a8ea3)          # node slot +23; no code reads it yet
    # Menu backdrop: frame 0 is rendered once into the 240x320 picture of action-0 image nodes.
    png("menubackground.png", *sheet("menubg", [(240, 320, 0, 0)]), 0xe9e4d6)
    # Achievement ribbon: frame 0 earned, frame 1 not earned; drawn centred on x.
    png("ribbon.png", *sheet("ribbon", [(32, 32, -16, 0), (16, 16, -8, 0)]), 0xc89b2c)

    png("splash.png", 240, 320, 0xdfe8f0)     # picture of action-18 image nodes (title screen)
    png("iplay.png", 96, 48, 0x3a6ea5)        # centred on the white boot screen

    # Silent MIDI: header (format 0, one track, 96 ticks per beat), a track with only its end.
    midi = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
    for name in ("main.mid", "win.mid", "lose.mid", "match.mid", "envspace.mid"):
        write(name, midi)


if __name__ == "__main__":
    main()
