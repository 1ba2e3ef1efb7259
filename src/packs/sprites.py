"""Sprite entries in SpriteSheet's format (see the top of src/main/java/SpriteSheet.java)."""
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


def font_metrics(spacing, line_height, gap):
    """A font's four metric shorts: [0] pixels after each character, [1] line height, [2] unused,
    [3] the gap menus leave after a label."""
    return struct.pack(">4h", spacing, line_height, 0, gap)
