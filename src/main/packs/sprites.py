"""Sprite entries in SpriteSheet's format (see the top of src/main/java/SpriteSheet.java): blank
placeholders for the art, and the three fonts, whose glyphs are drawn from GLYPHS."""
import struct


def sprite(palettes, modules, frames, anims):
    """palettes: lists of ARGB ints, all one length; modules: (width, height, color-index bytes);
    frames: lists of (module, x, y) pieces; anims: lists of frame indices."""
    out = [struct.pack(">hh", len(palettes), len(palettes[0]))]
    out += [struct.pack(">%dI" % len(p), *p) for p in palettes]
    out.append(struct.pack(">h", len(modules)))
    out += [struct.pack(">hh", w, h) + bytes(pixels) for w, h, pixels in modules]
    out.append(_lists(frames, lambda piece: piece))
    out.append(_lists(anims, lambda frame: (frame,)))
    return b"".join(out)


def _lists(lists, items):
    out = struct.pack(">h", len(lists))
    for l in lists:
        flat = [n for item in l for n in items(item)]
        out += struct.pack(">h%dh" % len(flat), len(l), *flat)
    return out


def blank_sprite(frame_sizes, palettes=16, anims=None):
    """A transparent placeholder: frame n is one blank module of frame_sizes[n] = (width, height)
    (no piece when either is 0); animation n shows frame n unless anims is given."""
    modules, frames = [], []
    for w, h in frame_sizes:
        frames.append([(len(modules), 0, 0)] if w and h else [])
        if w and h:
            modules.append((w, h, bytes(w * h)))
    if anims is None:
        anims = [[n] for n in range(len(frame_sizes))]
    return sprite([[0]] * palettes, modules, frames, anims)


def blank_font(glyph_count, width, height, palettes=16):
    """A transparent font of glyph_count glyphs (frame n = glyph n), each width x height."""
    return blank_sprite([(width, height)] * glyph_count, palettes)


def font_metrics(spacing, line_gap, gap):
    """A font's four metric shorts: [0] pixels after each character, [1] pixels between lines (and
    above a credits line in its band), [2] unused, [3] the gap menus leave after a label."""
    return struct.pack(">4h", spacing, line_gap, 0, gap)


# 7 x 9 glyphs, one group of nine hex rows (bit 6 = left pixel) per character, in the order of the
# font's character table (GameState.fontCharCodes, read by GameLoop.loadTables as charTable) up to
# 191; the rest of the table's characters are blank glyphs.
GLYPHS = (
    "1c36262e3e36361c00 183828080808083e00 3c2606060c18303e00 3c2604180606263c00 0c0c1434247e040400 "
    "3c30303c0606263c00 1c30203c3626361c00 3e06040c0c18183000 1c36361c3c26263c00 1c3626263e060c3800 "
    "0c0818181010181808 18080c0c04040c0c08 76545c781e1f3f2600 00000000001c000000 000008083e08080000 "
    "0000003e003e000000 06040c081810103000 000000000000000000 000000000000181800 000018180000181800 "
    "000000000000000818 00000c080000000818 3c26060c1800181800 181818080800181800 080808000000000000 "
    "341414000000000000 382c28383a6e6c3e00 00020618380e020000 0020300c0e38200000 1c367e5755565e203c "
    "001c3a52523a3c0000 00003e24263e220000 16147e14147e2c2800 082a3e1c3400000000 001c141c0000000000 "
    "1c1414180000000000 083e2a381c0e2e3c08 181c1434363e266200 3c26263c2626263c00 1e3220202020321e00 "
    "7c6666626266667c00 3e20203e2020203e00 3e2020203e20202000 1e3220606662321e00 6262627e6262626200 "
    "3e0808080808083e00 0404040404042c3800 66646878786c646600 303030303030303e00 7676767e7a7a626200 "
    "7272727a6a6a6e6600 1c3662626262361c00 3c2622263c20202000 1c3662626262361c04 3c2626263c2c262600 "
    "1e3230380e06263c00 7e1818181818181800 626262626226363c00 6222263434141c1800 62627a7a7a36363600 "
    "66341c18181c366600 6636341c1808080800 3e060c081810303e00 181c1434363e266200 181c1434363e266200 "
    "181c1434363e266200 181c1434363e266200 181c1434363e266200 1e3220202020321e04 3e20203e2020203e00 "
    "3e20203e2020203e00 3e20203e2020203e00 3e20203e2020203e00 3e0808080808083e00 3e0808080808083e00 "
    "3e0808080808083e00 3e0808080808083e00 7272727a6a6a6e6600 1c3662626262361c00 1c3662626262361c00 "
    "1c3662626262361c00 1c3662626262361c00 1c3662626262361c00 626262626226363c00 626262626226363c00 "
    "626262626226363c00 626262626226363c00 3c2624282c26322e00 00000c0c0008080c0c 000018180018306064 "
).split()
# Text colour of each font palette (colour 0 is transparent).
FONT_COLORS = [0xFF102040, 0xFFFFE040, 0xFF80D0FF, 0xFFFF9020, 0xFFFFFFFF, 0xFF40FF40, 0xFFFF4040,
               0xFF000000]
FONT_GLYPHS = 134
BLANK_FRAMES = 64


def glyph_font(places=False):
    """A font: frame n is the glyph of character n of the font's table. With places (font 2, which
    the race HUD draws as frames, never as text) frame 13 + p shows the place p (1-9), as
    GameLoop.render draws it."""
    modules = []
    for n in range(FONT_GLYPHS):
        rows = GLYPHS[n] if n < len(GLYPHS) else "00" * 9
        pixels = [(int(rows[2 * y:2 * y + 2], 16) >> (6 - x)) & 1 for y in range(9) for x in range(7)]
        modules.append((7, 9, bytes(pixels)))
    palettes = [[0, c] for c in FONT_COLORS] * 2
    frames = [[(n, 0, 0)] for n in range(FONT_GLYPHS)]
    if places:
        for p in range(1, 10):
            frames[13 + p] = [(p, 0, 0)]
    return sprite(palettes, modules, frames, [])


def marks_sprite():
    """The goal marks (sprite 46): frame 2 an objective not met (a white box), frame 3 one met
    (the box filled yellow), as GameState.drawRaceGoals and the results stars draw them; its
    other frames are blank like the rest of the art."""
    edge = [1 if x in (0, 11) or y in (0, 11) else 0 for y in range(12) for x in range(12)]
    filled = [c or 2 for c in edge]
    modules = [(16, 16, bytes(256)), (12, 12, bytes(edge)), (12, 12, bytes(filled))]
    frames = [[(0, 0, 0)]] * BLANK_FRAMES
    frames[2], frames[3] = [(1, 0, 0)], [(2, 0, 0)]
    return sprite([[0, 0xFFFFFFFF, 0xFFFFD040]] * 16, modules, frames, [[n] for n in range(BLANK_FRAMES)])


def sprite_bytes(pack, entry):
    """Pack 4 entries 0-2 are the fonts; every other sprite entry is a blank placeholder whose
    BLANK_FRAMES frames and animations each show one transparent 16 x 16 module."""
    if pack == "4":
        return glyph_font(entry == 2)
    if (pack, entry) == ("3", 22):
        # The title screen's picture, drawn over the whole back buffer before the title text:
        # plain black.
        return sprite([[0xFF000000]] * 16, [(240, 320, bytes(240 * 320))], [[(0, 0, 0)]], [[0]])
    frames = [[(0, 0, 0)]] * BLANK_FRAMES
    return sprite([[0]] * 16, [(16, 16, bytes(256))], frames, [[n] for n in range(BLANK_FRAMES)])
