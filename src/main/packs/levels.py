"""The data the race and menu loaders read, in the layouts their reading order dictates
(GameLoop.loadLevel, loadRacer, loadCarRecord, loadGameData, loadTables, loadStep,
loadStageStep), and the race art they name. packs.py adds it to the packs with add_level_data.

Resources.readUnsignedByte reads one unsigned byte and readShort one unsigned big-endian short; the loaders
cast to short where a value may be negative. Colours are three bytes, red, green, blue.

/0  entry 0: nine part-category sizes (bytes), a language count, two ASCII letters per language;
    entries 1-3: the metrics of fonts 0-2 (four shorts each, sprites.font_metrics);
    entry 4: the garage's part tables, read by loadParts (see parts()).
/1  entry t: track t (0-5), read by loadLevel(t, layout):
      byte layoutCount (7: layout i is race type i, the index cupData columns 7-11 give), then per
      layout the race record loadStep reads into raceRecords and loadLevel skips: byte type,
      short goal x3, byte variant [1], byte laps [9], byte traffic speed [2] (128 normal), short
      time limit in seconds [3], byte [4], byte [5] (variant again, GameLoop2.update's [5]), 32 bytes
      name, byte n + n x 5 bytes, short count + count object words (0: the track's own object for that segment);
      the level header: byte backdrop sprite (/3 entry), byte horizon base (its top row), byte depth scale,
      sky, ground, near-strip fog, far fog, fog target colours, short fog start, byte road texture
      (/3 PNG entry), byte 0, short texture scale, short near and far fog widths, ground colours A
      and B, a skipped colour, short road half-width, short border, speed-line colours x2, byte
      lanes (count << 4 | open-lane mask), HUD line colour, shadow colour, byte sky effect (255),
      tunnel wall/ceiling colours x4 and gate colour, shorts gate post width, gate height, tunnel
      height, side-strip colours x2, short box offset from the road edge, bytes box front, shade
      and light weights, byte box count + (colour, short width, short height) each, short object
      type count + (bytes sprite, frame, extra sprite, extra frame; shorts height, y) each, short
      shape group count + (byte 0 points, byte command count, commands) each, short band count +
      (short width, byte sides, colour A, colour B) each, short placement count + (byte object
      type, short lateral offset) each, byte 0, then per variant: short n, n packed segment shorts
      (curve degrees bits 11-15, slope degrees bits 6-10, flags bits 0-5; 5-bit signed), n object
      words (top nibble 1 billboard placement, 2 box, 3 shape group; 0x800 mirrors to the left;
      low 11 bits the index), n style bytes (0x40 | band, 0x80 | sides side strips, 0xC0 tunnel,
      0x10 its gate, 0x20 ends a run).
/3  entries 1-26 blank sprites, 27 the menu background (PNG 240 x 320), 28 + t track t's
    backdrop (a 240-wide sprite), 34 + t its 64 x 16 road texture (PNG).
/4  entries 3-46: the sprites the loaders fetch by id (blank placeholders but for 46, the goal marks;
    0-2 are the fonts).
/5  entry c: car c (0-10), entry 11 the chaser: byte race sprite, byte plain body, short power,
    short grip, shorts off-road, road, nitro and spare top speeds (km/h), byte gear count + short
    top speed per gear, bytes braking, drag, durability, stats 4-8, length, decal animations x2,
    six colour ramps (byte count + 3 bytes each), byte colour count + colours, byte menu sprite
    (255 none), shorts stat 0 and 4, bytes stat 2, 3 and 1, byte option count + (byte, short).
/6  entries 0-34: what the stage loader keeps (blank placeholders).
"""
import struct
import zlib

from sprites import font_metrics, marks_sprite, sprite, sprite_bytes

TRACKS = 6
RACE_TYPES = 7
CARS = 11
BACKDROP = 28
TEXTURE = 34
OBJECT_SPRITE = 12
RACE_SPRITE = 11
# Garage parts (/0 entry 4): four per category, the standard one first; text ids of the category
# labels and of the upgrade levels; the stat each upgrade category raises and each stat's step.
PARTS = 4
CATEGORY_TEXT = 474
PART_TEXT = 483
UPGRADES = {2: 1, 3: 4, 4: 2, 5: 4, 6: 2, 7: 1, 8: 2}
STEPS = [0, 3, 4, 0, 5, 0]
UNLOCK_RANKS = [0, 0, 4, 10]
PRICES = [0, 5, 15, 40]
DECALS = [0xF0F0F0, 0x202020, 0xE0C020, 0x20A0E0]


def b(*values):
    return bytes(v & 0xFF for v in values)


def h(*values):
    return struct.pack(">%dH" % len(values), *(v & 0xFFFF for v in values))


def rgb(color):
    return b(color >> 16, color >> 8, color)


def png(width, height, pixel):
    """A PNG image; pixel(x, y) is its 0xRRGGBB colour."""
    raw = b"".join(b"\0" + b"".join(rgb(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# Per track: name, sky, ground, haze, grass A, grass B, verge A, verge B, asphalt, box colour.
THEMES = [
    ("HARBOR", 0x78A8D8, 0x405060, 0xA8C0D8, 0x3C6E3C, 0x356235, 0xC02020, 0xF0F0F0, 0x606068, 0x8090A0),
    ("CANYON", 0xE0A070, 0x804020, 0xE8C0A0, 0xB06030, 0xA05828, 0xC02020, 0xF0F0F0, 0x706058, 0xA05030),
    ("DOWNTOWN", 0x6080B0, 0x303040, 0x9098B0, 0x505058, 0x484850, 0xE0C020, 0x303030, 0x505058, 0x707890),
    ("COAST", 0x60B0F0, 0x2060A0, 0xB0D8F0, 0xD8C890, 0xD0C080, 0xC02020, 0xF0F0F0, 0x686870, 0xE0E0D0),
    ("DESERT", 0xF0D090, 0xC09050, 0xF0E0C0, 0xD8B070, 0xD0A868, 0xE08020, 0xF0F0F0, 0x787068, 0xC0A070),
    ("HILLS", 0x88C8F8, 0x306030, 0xC0E0F0, 0x48903C, 0x408636, 0xC02020, 0xF0F0F0, 0x646468, 0x806040),
]

# Track geometry: (segments, curve degrees per segment, slope degrees) runs; slopes ease in and out.
COURSES = [
    [(20, 0, 0), (16, 2, 0), (10, 0, 0), (12, 0, 3), (12, 0, -3), (18, -2, 0), (24, 0, 0), (14, 3, 0),
     (10, 0, 2), (10, 0, -2), (16, -3, 0), (20, 0, 0), (12, 2, 0), (16, 0, 0)],
    [(16, 0, 0), (14, -3, 0), (8, 3, 0), (12, 0, 4), (8, 2, 4), (12, 0, -4), (8, -2, -4), (20, 0, 0),
     (16, 3, 0), (10, 0, 0), (18, -2, 2), (18, 2, -2), (20, 0, 0), (12, -3, 0), (14, 0, 0)],
    [(24, 0, 0), (10, 3, 0), (20, 0, 0), (10, -3, 0), (20, 0, 0), (10, 3, 0), (16, 0, 1), (16, 0, -1),
     (10, -3, 0), (24, 0, 0), (12, 2, 0), (12, -2, 0), (14, 0, 0)],
    [(20, 0, 0), (24, 1, 0), (16, 0, 2), (16, 0, -2), (24, -1, 0), (20, 0, 0), (14, 2, 0), (14, -2, 0),
     (12, 0, 3), (12, 0, -3), (18, 1, 0), (16, 0, 0)],
    [(30, 0, 0), (12, 2, 0), (24, 0, 0), (12, -2, 0), (20, 0, 5), (20, 0, -5), (30, 0, 0), (16, 3, 0),
     (20, 0, 0), (16, -3, 0), (20, 0, 0)],
    [(16, 0, 0), (10, 0, 5), (10, 0, -5), (12, 2, 3), (12, -2, -3), (10, 0, 6), (10, 0, -6), (14, -3, 0),
     (16, 0, 0), (10, 0, 4), (10, 2, -4), (18, 3, 0), (20, 0, 0), (12, -2, 2), (12, 0, -2), (14, 0, 0)],
]


def segments(course):
    """(curve, slope) per segment; a slope run rises to its value and back, two degrees a segment."""
    out = []
    for count, curve, slope in course:
        for i in range(count):
            ramp = min(i, count - 1 - i) * 2
            s = max(-abs(slope), min(abs(slope), ramp)) * (1 if slope >= 0 else -1)
            out.append((curve, s if slope else 0))
    return out


def packed(curve, slope, flags=0):
    return ((curve & 31) << 11) | ((slope & 31) << 6) | (flags & 63)


def track_section(t):
    name, sky, ground, haze, grass_a, grass_b, verge_a, verge_b, asphalt, box = THEMES[t]
    segs = segments(COURSES[t])
    n = len(segs)
    out = b(RACE_TYPES)
    for kind in range(RACE_TYPES):
        # type 2: its longest run at top speed in seconds (raceStats[8] / 1000, Format.countRace)
        goals = {1: (30, 20, 10), 2: (5, 10, 20), 3: (70, 85, 100), 6: (1000, 2000, 3000)}.get(kind, (0, 0, 0))
        laps = {0: 2, 4: 3, 5: 2}.get(kind, 1)
        # [3]: the time limit in seconds of the timed types 1, 2 and 6 (GameLoop2 state 41)
        seconds = {1: 90, 2: 60, 6: 90}.get(kind, 0)
        title = ("%s %d" % (name, kind + 1)).encode("ascii")
        # [2]: the traffic speed factor, 128 for the normal speed (MenuScreens.resetLevelState)
        out += b(kind) + h(*goals) + b(0, laps, 128) + h(seconds) + b(0, 0) + title.ljust(32, b"\0")
        out += b(0) + h(n) + h(*([0] * n))
    out += b(BACKDROP + t, 0, 16) + rgb(sky) + rgb(ground) + rgb(asphalt) + rgb(haze) + rgb(haze)
    out += h(4096) + b(TEXTURE + t, 0) + h(64, 120, 900)
    out += rgb(grass_a) + rgb(grass_b) + rgb(0) + h(400, 40) + rgb(0xFFFFFF) + rgb(0xC0C0C0)
    out += b(3 << 4 | 7) + rgb(0xFFFFFF) + rgb(0x202020) + b(255)
    out += rgb(0x505050) + rgb(0x383838) + rgb(0x585858) + rgb(0x404040) + rgb(0xE0C020) + h(200, 100, 600)
    out += rgb(0x909090) + rgb(0x707070) + h(200) + b(200, 140, 120)
    # box 0: a building beside the road
    out += b(1) + rgb(box) + h(500, 900)
    # object type 0: a roadside billboard sprite (blank placeholder art)
    out += h(1) + b(OBJECT_SPRITE, 0, 255, 255) + h(0, 0)
    # shape group 0: a sign on a post
    out += h(1) + b(0, 4) + b(0) + b(0x60, 0x60, 0x60) + b(1) + h(460, 0, 20, 300)
    out += b(0) + b(0x20, 0x60, 0xE0) + b(1) + h(420, 300, 140, 90)
    # band 0: the red and white verge on both sides
    out += h(1) + h(80) + b(3) + rgb(verge_a) + rgb(verge_b)
    # placements: the billboard right and left of the road
    out += h(2) + b(0) + h(700) + b(0) + h(-700)
    out += b(0) + h(n)
    objects, styles = [], []
    for i, (curve, slope) in enumerate(segs):
        out += h(packed(curve, slope))
        if i % 24 == 12 and t in (0, 2):
            objects.append(0x2000 | (0x800 if i % 48 == 12 else 0))
        elif i % 16 == 8:
            objects.append(0x3000 | (0x800 if i % 32 == 8 else 0))
        elif i % 16 == 0 and i > 0:
            objects.append(0x1000 | (i // 16 & 1))
        else:
            objects.append(0)
        style = 0x40
        if t == 2 and 40 <= i < 52:
            style = 0xC0 | (0x10 if i == 40 else 0)
        elif t == 3 and 60 <= i < 72:
            style = 0x80 | 3
        styles.append(style)
    # a run of strips, bands or tunnel ends where the next segment's kind changes
    for i in range(n - 1):
        if styles[i] & 0xC0 != styles[i + 1] & 0xC0:
            styles[i] |= 0x20
    return out + h(*objects) + b(*styles)


def backdrop(t):
    """Frame 0: 240 x 100, hills in the ground colour along its bottom over a transparent sky; its
    bottom row lies on the horizon (row 100)."""
    ground = THEMES[t][2]
    pixels = bytes(1 if y >= 88 - int(12 * abs(((x * (t + 2)) % 80) - 40) / 40) else 0
                   for y in range(100) for x in range(240))
    return sprite([[0, 0xFF000000 | ground]], [(240, 100, pixels)], [[(0, 0, 0)]], [[0]])


def texture(t):
    """Half a lane-marked road, edge at column 0 and centre at 63; rows run along the road."""
    asphalt = THEMES[t][8]

    def pixel(x, y):
        if x < 3:
            return 0xF0F0F0
        if x >= 61 and y < 8:
            return 0xF0F0F0
        return asphalt + (0x080808 if (x * 7 + y * 3) % 11 == 0 else 0)
    return png(64, 16, pixel)


def car(c, chaser=False):
    top = 190 + 5 * c if not chaser else 200
    # Nitro doubles the top speed: the career's speed objectives (goal type 5, 325 to 510 km/h)
    # are met on nitro with the cars their cups give.
    out = b(RACE_SPRITE, 1) + h(6 + c % 4, 230) + h(80, top, 2 * top, 60)
    gears = [40, 80, 120, 160, top]
    out += b(len(gears)) + h(*gears)
    out += b(255, 40, 10) + b(0, 3, 60, 0, 0) + b(20, 0, 1)
    out += b(0) * 6
    colors = [0xD02020, 0x2040D0, 0xF0F0F0, 0x202020]
    out += b(len(colors)) + b"".join(rgb(col) for col in colors)
    out += b(255) + h(top, 60 + 5 * c) + b(50 + 3 * c, 40 + 4 * c, 30 + 5 * c) + b(0)
    return out


def game_data(languages):
    return b(*([PARTS] * 9)) + b(len(languages)) + b"".join(code.encode("ascii") for code in languages)


def parts():
    """Per category (0 paint, 1 decals, 2-8 the upgrades): label text id, icon frame; per part:
    name text id, rank needed, price in thousands, bonus to stats 1-4 (percent, stat 2 in its own
    units); then each stat's step and level count (UPGRADES fill them up); the decal colours."""
    out = b""
    for c in range(9):
        out += h(CATEGORY_TEXT + c) + b(c)
        stat = UPGRADES.get(c)
        for p in range(PARTS):
            name = CATEGORY_TEXT + c if c < 2 else (392 if p == 0 else PART_TEXT + p - 1)
            bonus = [p * STEPS[s] if s == stat else 0 for s in range(1, 5)]
            out += h(name) + b(UNLOCK_RANKS[p], PRICES[p], *bonus)
    levels = [sum(PARTS - 1 for s in UPGRADES.values() if s == stat) for stat in range(6)]
    out += b(*[v for stat in range(6) for v in (STEPS[stat], levels[stat])])
    return out + b"".join(rgb(col) for col in DECALS)


def put(entries, index, data):
    while len(entries) <= index:
        entries.append(b"")
    entries[index] = data


def add_level_data(packs, languages):
    """Adds the loaders' data to packs (pack name: list of entry bytes)."""
    packs["0"] = [game_data(languages)] + [font_metrics(1, 1, 4)] * 3 + [parts()]
    packs["1"] = [track_section(t) for t in range(TRACKS)]
    packs["5"] = [car(c) for c in range(CARS)] + [car(0, True)]
    for i in range(1, 27):
        put(packs["3"], i, sprite_bytes("3", i))
    put(packs["3"], 27, png(240, 320, lambda x, y: 0x102040))
    for t in range(TRACKS):
        put(packs["3"], BACKDROP + t, backdrop(t))
        put(packs["3"], TEXTURE + t, texture(t))
    for i in range(3, 48):
        put(packs["4"], i, sprite_bytes("3", i))
    put(packs["4"], 46, marks_sprite())
    for i in range(len(packs["6"]), 35):
        put(packs["6"], i, sprite_bytes("6", i))
