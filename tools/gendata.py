#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the resource packs /0 ... /20, the named
PNG files and the .m3g scenes. Placeholder art and text; a real pool table.

Run from anywhere: python3 tools/gendata.py. Standard library only.
Formats: shared reference resources.md, checked against GameResources.java and SpriteData.java.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- Table geometry, in table pixels (world position = x << 14, -(y << 14)) ----
LEFT, RIGHT, TOP, BOTTOM = 19, 129, 16, 242   # cushion lines: the playfield the code tests
MID_X, MID_Y = (LEFT + RIGHT) // 2, (TOP + BOTTOM) // 2   # 74, 129: the side pockets sit at MID_Y
BALL_RADIUS = 4.25                              # 69632 in the code
CUE_SPOT = (73, 190)                            # where the cue ball starts
FOOT_SPOT = (74, 70)                            # rack apex; respotting walks down x 74 from y 70
RACK_DX, RACK_DY = 10, 7   # ball spacing in a rack row / between rows: whole pixels, >= 2 radii apart
CORNER_MOUTH = 12   # a corner pocket's cushion noses sit this far from the corner on each rail
SIDE_MOUTH = 9      # a side pocket's noses sit this far above and below MID_Y
JAW = 6             # jaws run this far behind the cushion line into the pocket
# Pockets: (x, y) of the pocket, (dx, dy) to its aim point in the mouth; the list index is the
# piece index, whose facing comes from cameraAngles {-225, 45, 180, 0, -135, -45}.
POCKETS = [
    ((LEFT - 3, TOP - 3), (7, 7)),          # 0 top left
    ((RIGHT + 3, TOP - 3), (-7, 7)),        # 1 top right
    ((LEFT - 5, MID_Y), (6, 0)),            # 2 left side
    ((RIGHT + 5, MID_Y), (-6, 0)),          # 3 right side
    ((LEFT - 3, BOTTOM + 3), (7, -7)),      # 4 bottom left
    ((RIGHT + 3, BOTTOM + 3), (-7, -7)),    # 5 bottom right
]
# Cushions: six chains of 5 points (jaw, nose, rail middle, nose, jaw), so 4 segments each; the
# loader stores every 4th segment (the first jaw of each chain) in Unit.segments[18..23] and the
# rest in [0..17]. Chains run anticlockwise on screen, so each segment's normal (-dy, dx) in world
# coordinates points into the playfield. Every point but the rail middle becomes a corner unit (24);
# a chain's first point must be one (the loader tags the last unit it made, a null there).
C, S = CORNER_MOUTH, SIDE_MOUTH
CUSHIONS = [
    [(RIGHT - C + JAW, TOP - JAW), (RIGHT - C, TOP), (MID_X, TOP), (LEFT + C, TOP), (LEFT + C - JAW, TOP - JAW)],
    [(LEFT - JAW, TOP + C - JAW), (LEFT, TOP + C), (LEFT, (TOP + MID_Y) // 2), (LEFT, MID_Y - S), (LEFT - JAW, MID_Y - S + 2)],
    [(LEFT - JAW, MID_Y + S - 2), (LEFT, MID_Y + S), (LEFT, (MID_Y + BOTTOM) // 2), (LEFT, BOTTOM - C), (LEFT - JAW, BOTTOM - C + JAW)],
    [(LEFT + C - JAW, BOTTOM + JAW), (LEFT + C, BOTTOM), (MID_X, BOTTOM), (RIGHT - C, BOTTOM), (RIGHT - C + JAW, BOTTOM + JAW)],
    [(RIGHT + JAW, BOTTOM - C + JAW), (RIGHT, BOTTOM - C), (RIGHT, (MID_Y + BOTTOM) // 2), (RIGHT, MID_Y + S), (RIGHT + JAW, MID_Y + S - 2)],
    [(RIGHT + JAW, MID_Y - S + 2), (RIGHT, MID_Y - S), (RIGHT, (TOP + MID_Y) // 2), (RIGHT, TOP + C), (RIGHT + JAW, TOP + C - JAW)],
]
RACK_8 = [[1], [9, 2], [3, 8, 10], [4, 11, 5, 12], [6, 13, 7, 14, 15]]   # rows from the apex
RACK_9 = [[1], [2, 3], [4, 9, 5], [6, 7], [8]]

# 3D units (GameResources.toX/toZ): X = 670.0057 + 5.168192 x, Z = -398.4933 - 5.31806 y
def to3d(x, y):
    return 670.0057 + 5.168192 * x, -398.4933 - 5.31806 * y


# ---- Binary helpers ----
def be32(*v):
    return struct.pack('>%di' % len(v), *v)

def varint(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.append(0x80 | (n & 0x7F))
    return bytes(reversed(out))

def png(w, h, pixel):
    """RGBA PNG; pixel(x, y) returns (r, g, b, a)."""
    rows = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def flat(w, h, rgb, alpha=255):
    c = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
    return png(w, h, lambda x, y: c)

def disc(w, h, rgb):
    """A filled circle on a transparent square (ball pictures)."""
    r = min(w, h) / 2.0
    c = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
    return png(w, h, lambda x, y: c if (x + .5 - w / 2.0) ** 2 + (y + .5 - h / 2.0) ** 2 <= r * r else (0, 0, 0, 0))


# ---- Sprites (SpriteData's record layout) ----
def sprite(sid, modules, frames, anims, image=None):
    """modules: (x, y, w, h); frames: (delay, [(dx, dy, module, flags)]); anims: [frame index];
    image: the trailing s16 image id that only a record drawn without an Actor (187) carries."""
    out = bytearray([sid, len(modules)])
    for x, y, w, h in modules:
        out += struct.pack('>HHBB', x, y, w, h)
    out.append(len(frames))
    for delay, parts in frames:
        out += bytes([delay, len(parts)])
        for dx, dy, m, f in parts:
            out += struct.pack('>bbBB', dx, dy, m, f)
    out.append(len(anims))
    for a in anims:
        out += bytes([len(a)] + a)
    if image is not None:
        out += struct.pack('>h', image)
    return bytes(out)

def plain_sprite(sid, w, h):
    """One w x h module at the image's corner, 8 frames showing it, 16 animations of those 8
    frames: enough for every animation and frame number the code sets."""
    frames = [(2, [(0, 0, 0, 0)]) for _ in range(8)]
    return sprite(sid, [(0, 0, w, h)], frames, [list(range(8)) for _ in range(16)])


# ---- The font: sprite id 35 (resource 14), sheet 77, character map 129 ----
# 5x7 glyphs, one hex byte per row (bit 4 = left column). Glyph indices the code relies on:
# 0 and 20 accents, 45 hyphen, 73-76 arrows (^u ^d ^l ^r), 78 the base of e/u/a with a circumflex.
# Glyphs 56 and up (but 64 and 72) are drawn 3 px higher, so their modules are 3 px taller.
GLYPHS = {
    'A': '0E11111F111111', 'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F', 'H': '1111111F111111',
    'I': '0E04040404040E', 'J': '0702020202120C', 'K': '11121418141211', 'L': '1010101010101F',
    'M': '111B1515111111', 'N': '11111915131111', 'O': '0E11111111110E', 'P': '1E11111E101010',
    'Q': '0E11111115120D', 'R': '1E11111E141211', 'S': '0F10100E01011E', 'T': '1F040404040404',
    'U': '1111111111110E', 'V': '11111111110A04', 'W': '1111111515150A', 'X': '11110A040A1111',
    'Y': '1111110A040404', 'Z': '1F01020408101F',
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F', '3': '1F02040201110E',
    '4': '02060A121F0202', '5': '1F101E0101110E', '6': '0608101E11110E', '7': '1F010204080808',
    '8': '0E11110E11110E', '9': '0E11110F01020C',
    '.': '00000000000C0C', ',': '000000000C0408', '!': '04040404040004', '?': '0E110102040004',
    ':': '000C0C000C0C00', ';': '000C0C000C0408', "'": '0C040800000000', '-': '0000001F000000',
    '"': '0A0A0A00000000', '(': '02040808080402', ')': '08040202020408', '+': '0004041F040400',
    '/': '00010204081000', '*': '0004150E150400', '#': '0A0A1F0A1F0A0A', '%': '18190204081303',
    '&': '0C12140815120D', '=': '00001F001F0000', '<': '02040810080402', '>': '08040201020408',
    '[': '0E08080808080E', ']': '0E02020202020E', '$': '040F140E051E04', '@': '0E11010D15150E',
}
FONT_ORDER = '\0ABCDEFGHIJKLMNOPQRS\0TUVWXYZ0123456789.,!?:;\'-"()+/*#%&=<>[]$@'   # glyphs 0-61
SPECIAL = {0: '040A0000000000', 20: '0A000000000000',                     # accents
           73: '040E1504040404', 74: '04040404150E04', 75: '0004081F080400', 76: '0004021F020400',
           78: '000E111F100E00'}                                        # arrows, accent base
FILL, OUTLINE = (0xFF, 0xFF, 0xEE, 255), (0x44, 0x11, 0x99, 255)

def font():
    bitmaps = []
    for g in range(79):
        ch = FONT_ORDER[g] if g < len(FONT_ORDER) else '\0'
        hexrows = SPECIAL.get(g) or GLYPHS.get(ch) or '1F11111111111F'      # spare glyphs: a box
        bitmaps.append([int(hexrows[i:i + 2], 16) for i in range(0, 14, 2)])
    cells, x = [], 0
    for g, bits in enumerate(bitmaps):
        cols = [c for c in range(5) if any(r >> (4 - c) & 1 for r in bits)] or [0, 1, 2]
        left, w = cols[0], cols[-1] - cols[0] + 1
        raised = 3 if g >= 56 and g not in (64, 72) else 0
        cells.append((x, w + 2, 9 + raised, left, raised, bits))
        x += w + 2
    sheet_w, sheet_h = x, 12
    ink = set()
    for cx, cw, ch, left, raised, bits in cells:
        for r, row in enumerate(bits):
            for c in range(5):
                if row >> (4 - c) & 1:
                    ink.add((cx + 1 + c - left, raised + 1 + r))
    def pixel(px, py):
        if (px, py) in ink:
            return FILL
        if any((px + dx, py + dy) in ink for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
            return OUTLINE
        return (0, 0, 0, 0)
    record = sprite(35, [(cx, 0, cw, ch) for cx, cw, ch, _, _, _ in cells], [(1, [])], [[0]])
    charmap = bytearray(b'\xff' * 256)              # -1: no glyph, the pen moves by spaceWidth
    for g, ch in enumerate(FONT_ORDER):
        if ch != '\0':
            charmap[ord(ch)] = g
            charmap[ord(ch.lower())] = g            # lower case shows as capitals
    charmap[ord('^')] = 0
    return record, png(sheet_w, sheet_h, pixel), bytes(charmap)


# ---- Strings: tables 86-102, id = table << 16 | entry ----
NAMES = {86: 'About', 96: 'Player', 97: 'Intro', 98: 'Msg', 99: 'Info', 100: 'Menu', 101: 'Level', 102: 'Label'}
TEXTS = {
    (86, 0): '%s|Version %s',
    (96, 0): 'Deputy', (96, 1): 'Allison', (96, 2): 'Elisa', (96, 3): 'Richard',
    (97, 7): 'Start', (97, 9): 'Skip',
    (99, 0): 'Loading', (99, 1): 'Paused',
    (100, 6): 'Buy', (100, 7): 'Play', (100, 8): 'Career', (100, 9): 'Tour', (100, 10): 'Bets',
    (100, 11): 'Trials', (100, 12): 'More games', (100, 13): 'Options', (100, 14): 'Help',
    (100, 15): 'About', (100, 16): 'Exit',
    # help: its items, each named for the page it opens, and its title; the controls (two pages),
    # the tips, the rules per game type
    (100, 50): 'Controls', (100, 51): 'Rules', (100, 52): 'Tips', (100, 53): 'Help',
    (100, 54): '|'.join([       # sections apart by an empty line: the pager keeps them whole
        'AIMING', 'Left/Right or 4/6: turn the cue', '1/3: next or previous ball', '#: turn around',
        'Up/Down or 2/8: zoom', '*: reset the zoom', '9 held: view from above',
        '0: spin and raised cue', '5/Fire: power', '', 'SPIN', 'Arrows: where the tip hits',
        '*: raise the cue', '0 or Back: back to aiming', '', 'POWER', '5/Fire: stop the meter',
        'Back: cancel', '', 'BALL IN HAND', 'Arrows: move the cue ball', '5/Fire: place it', '',
        'OTHER', '7: change the view', 'Left soft key: pause menu', 'Up/2: scroll a message']),
    (100, 123): 'Tips', (100, 124): 'Plan the next shot before you pot.|Spin keeps the cue ball in play.',
    (101, 0): 'US 8-ball', (101, 1): 'Pot your group, then the 8.|Potting the 8 early loses.',
    (101, 2): 'UK 8-ball', (101, 3): 'Pot your seven, then the black.|A foul gives two visits.',
    (101, 4): '9-ball', (101, 5): 'Hit the lowest ball first.|A legal pot of the 9 wins.',
    (100, 25): 'Bet %i?', (100, 26): 'Win %i', (100, 28): 'Tries %i', (100, 61): 'Level %i',
    (100, 62): 'Rank %s', (100, 64): 'Slot %i', (100, 127): 'Score %i',
    (102, 4): 'Sound?', (102, 16): 'Back', (102, 17): 'Select', (102, 18): 'Yes', (102, 19): 'No',
    (102, 20): 'Leave', (102, 21): 'Menu', (102, 22): 'Aim', (102, 25): 'Shoot', (102, 39): 'Need %i',
    (102, 63): '%i',
    (102, 200): 'Ann', (102, 201): 'Bob', (102, 202): 'Cy', (102, 203): 'Di',   # default scores
}
LESSON = 128   # table 98 entries 128 + 16 t + k: lesson t's texts

def text(table, entry):
    if (table, entry) in TEXTS:
        return TEXTS[(table, entry)]
    if table == 98 and entry >= LESSON:
        return 'Lesson %d tip %d' % ((entry - LESSON) // 16, (entry - LESSON) % 16)
    return '%s %d' % (NAMES.get(table, 'Opp%d' % (table - 87)), entry)

def strings(table, count=256):
    out = varint(count)
    for e in range(count):
        s = text(table, e).encode('ascii')
        out += varint(len(s)) + s
    return out

def sid(table, entry):
    return table << 16 | entry


# ---- Tables ----
TYPE_COUNT = 100
BALL_SPRITE, ICON_SPRITE, HUD_SPRITE, TITLE_SPRITE, FONT_SPRITE = 10, 11, 12, 13, 14
def type_table():
    """Resource 18: per type id, int sprite resource, int image resource, u8 option."""
    t = [(-1, -1, 0)] * TYPE_COUNT
    for n in range(16):        # balls: cue ball 36, 1-7 sheet 38, eight ball 37, 9-15 sheet 52
        t[n] = (BALL_SPRITE, 36 if n == 0 else 37 if n == 8 else 38 if n < 8 else 52, 0)
    for n in range(4):         # 46-49: the four slot icons
        t[46 + n] = (ICON_SPRITE, 23 + n, 0)
    t[58] = (HUD_SPRITE, 39, 0)                      # scroll arrows
    t[59] = (TITLE_SPRITE, 40, 0)                    # spin box title (looked up as sprite 59)
    t[63] = (HUD_SPRITE, 41, 0)                      # celebration
    t[64] = (HUD_SPRITE, 42, 0)                      # trophy
    t[66] = (HUD_SPRITE, 43, 0)                      # ghost ball
    for n in (67, 68, 69, 70, 72):
        t[n] = (HUD_SPRITE, 44 + n - 67, 0)          # pop-up effects, images 44-49
    for n in range(4):
        t[94 + n] = (-1, 29 + n, 0)                  # cue pictures (cueImageId)
    return b''.join(be32(s, i) + bytes([o]) for s, i, o in t)

def rows(*lists):
    """Load lists (131-134): int lists, each row ended by -1; the row is the load stage."""
    return b''.join(be32(*r, -1) for r in lists)

# Stage 0 (menus), 1 (before a match), 2 (profile screen).
SETUP_TYPES = [88, 86, 35, 85, 27, 17, 24, 41, 43, 46, 47, 48, 49, 55, 58, 59, 60, 61, 63, 64, 66,
               67, 68, 69, 70, 72, 73, 76, 77, 83, 91, 92, 16]
STAGE_TYPES = rows(SETUP_TYPES, list(range(16)), [35, 88])                            # 131
STRING_TABLES = list(range(87, 97)) + [98, 100, 101, 102]                             # 97/86 on demand
STAGE_RESOURCES = rows(STRING_TABLES + list(range(10)) + [27, 28, 35, 81, 82],         # 132
                       [36, 37, 38, 52], [28, 35])
STAGE_LAYOUTS = rows([], [146], [])                                                   # 133
STAGE_MORE = rows([127, 128], [81, 82], [127])                                         # 134

def layout(entries):
    """Level layout: u8 N, 7 columns of N bytes (extra length, mode, type, x lo, x hi, y lo, y hi),
    then the extra bytes. entries: (type, x, y, extra bytes)."""
    cols = [[len(e[3]) for e in entries], [0] * len(entries), [e[0] & 255 for e in entries],
            [e[1] & 255 for e in entries], [e[1] >> 8 for e in entries],
            [e[2] & 255 for e in entries], [e[2] >> 8 for e in entries]]
    return bytes([len(entries)] + sum(cols, []) + sum((list(e[3]) for e in entries), []))

def rack(shape):
    assert math.hypot(RACK_DX / 2, RACK_DY) >= 2 * BALL_RADIUS
    balls = {0: CUE_SPOT}
    for r, row in enumerate(shape):
        for i, n in enumerate(row):
            balls[n] = (FOOT_SPOT[0] + (2 * i - (len(row) - 1)) * RACK_DX // 2, FOOT_SPOT[1] - RACK_DY * r)
    return [(n, balls[n][0], balls[n][1], b'') for n in sorted(balls)]

def table_layout():
    pockets = [(25, x, y, struct.pack('bbb', dx, dy, i)) for i, ((x, y), (dx, dy)) in enumerate(POCKETS)]
    points = []
    for chain in CUSHIONS:
        for k, (x, y) in enumerate(chain):
            # bit 0 ends the chain, bit 1: no corner unit (the straight rail middle)
            points.append((26, x, y, bytes([(k == 4) | (k == 2) << 1])))
    return layout(rack(RACK_8) + pockets + points)

def ai_stats():
    """122: four skill levels of 7 percents, 4 ints, 1 percent, 2 flags (50 bytes each)."""
    out = b''
    for lv in range(4):
        # power noise (5) is 0: the lag adds apply_noise of a percent, so any noise would be x163
        out += be32(50 + 10 * lv, 90 + 3 * lv, 100, 40, 90, 0, 10 + 10 * lv)   # 0-6 (1: break power)
        out += be32(1, 2, CUE_SPOT[0], -CUE_SPOT[1])          # 7, 8, then the cue ball spot (9, 10)
        out += be32(40 - 10 * lv) + bytes([lv >= 1, lv >= 2])  # aim spread, two search flags
    return out

def lessons(t, venue):
    """138-143: venue, ten lesson texts, then the two closing texts."""
    return be32(venue, *[sid(98, LESSON + 16 * t + k) for k in range(12)])

SINES = be32(*[round(16384 * math.sin(2 * math.pi * k / 256)) for k in range(65)])   # 135
ROOTS = be32(*[math.isqrt(256 * n) for n in range(256)])                              # 136: 16 sqrt(n)
STYLE_COLOURS = [0xFFFFFF, 0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40, 0xFF40FF, 0x40FFFF, 0xFF9020, 0xC0C0C0, 0x9060FF]


# ---- Sounds ----
def midi(notes, step=96):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'        # tempo 500000 us, piano
    for n in notes:
        ev += bytes([0, 0x90, n, 100]) + varint(step) + bytes([0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def wav(freq, ms=120, rate=8000):
    n = rate * ms // 1000
    data = bytes(int(128 + 90 * (1 - i / n) * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


# ---- The resources, by id ----
def resources():
    r = {}
    font_sprite, font_sheet, charmap = font()
    for n in range(10):                                      # cue styles: ball picture per style
        r[n] = (4, disc(24, 24, STYLE_COLOURS[n]))
    r[BALL_SPRITE] = (0, plain_sprite(17, 9, 9))
    r[ICON_SPRITE] = (0, plain_sprite(18, 16, 16))
    r[HUD_SPRITE] = (0, plain_sprite(19, 16, 16))
    r[TITLE_SPRITE] = (0, plain_sprite(59, 16, 16))
    r[FONT_SPRITE] = (0, font_sprite)
    r[18] = (0, type_table())
    for n in (19, 20, 21, 22):                               # aim markers around the cue ball
        r[n] = (4, flat(6, 6, 0xFFFFFF))
    for n in range(23, 27):
        r[n] = (4, flat(16, 16, 0x3060C0))                   # slot icons
    r[27] = (4, flat(8, 65, 0x204080))                       # menu stripe
    r[28] = (4, flat(16, 16, 0xFFFFFF))                      # thought-bubble icon
    for n in range(29, 33):
        r[n] = (4, flat(160, 16, 0x806040 + 0x101010 * (n - 29)))   # cue pictures
    r[33] = (4, flat(64, 64, 0x303030))                      # cue details sheet (187)
    r[34] = (4, flat(160, 16, 0x404040))                     # locked cue
    r[35] = (4, flat(240, 320, 0x0B3D1C))                    # game background
    r[36] = (4, disc(9, 9, 0xFFFFFF))                        # cue ball
    r[37] = (4, disc(9, 9, 0x101010))                        # eight ball
    r[38] = (4, flat(63, 9, 0xE0C020))                       # balls 1-7
    for n in range(39, 50):
        r[n] = (4, flat(16, 16, 0x2080A0))                   # HUD pictures of the types above
    r[52] = (4, flat(63, 9, 0xE08020))                       # balls 9-15
    r[77] = (4, font_sheet)
    r[81] = (4, flat(6, 138, 0xFF3020))                      # power bar fill
    r[82] = (4, flat(12, 144, 0xFFFF80))                     # power bar highlight
    r[83] = (4, flat(120, 60, 0x2050A0))                     # splash logo
    for t in range(86, 103):
        r[t] = (3, strings(t))
    r[104] = (0, plain_sprite(50, 16, 16))                   # rank badge
    r[105] = (0, plain_sprite(51, 16, 16))                   # hint (in game)
    r[106] = (0, plain_sprite(52, 16, 16))                   # cue cursor
    r[107] = (0, plain_sprite(55, 16, 16))                   # match result (0 defeat, 1 victory)
    r[110] = (0, plain_sprite(53, 16, 16))                   # hint
    for n in (114, 115, 116, 117, 120):
        r[n] = (4, flat(16, 16, 0x40A040))
    r[122] = (0, ai_stats())
    r[123] = (0, b''.join(be32(50 * (k + 1), 200 * (k + 1), 100 * (k + 1), 10 * (k + 1)) for k in range(8)))
    r[124] = (0, be32(*[k % 4 for k in range(16)]))          # venue of each challenge
    r[125] = (0, be32(0, 0, 0, 0))                           # splash data (not read further)
    r[127] = (0, b''.join(be32(c, 0, c | 0x404040, 0, 0xFFFFFF, 0) for c in STYLE_COLOURS))
    r[128] = (0, b''.join(be32(sid(102, 200 + k), 400 - 100 * k) + bytes([1, 50]) for k in range(4)))
    r[129] = (0, charmap)
    r[130] = (0, be32(0, 0, 0, 0))
    r[131] = (0, STAGE_TYPES)
    r[132] = (0, STAGE_RESOURCES)
    r[133] = (0, STAGE_LAYOUTS)
    r[134] = (0, STAGE_MORE)
    r[135] = (0, SINES)
    r[136] = (0, ROOTS)
    r[138] = (0, lessons(5, 0))
    for t in range(5):
        r[139 + t] = (0, lessons(t, t % 4))
    r[144] = (0, layout(rack(RACK_8)))
    r[145] = (0, layout(rack(RACK_9)))
    r[146] = (0, table_layout())
    for n in range(169, 182):                                # MIDI; 172 and 178 load first
        r[n] = (0, midi([60 + (n - 169) % 12, 64 + (n - 169) % 12, 67 + (n - 169) % 12]))
    r[182] = (0, wav(880))
    r[183] = (0, wav(440))
    r[184] = (0, plain_sprite(54, 16, 16))                   # menu sprite
    r[185] = (4, flat(240, 320, 0x101830))                   # menu background
    r[186] = (4, flat(16, 16, 0xC0A040))
    # cue details: one frame per cue, drawn with its own image 33
    r[187] = (0, sprite(56, [(0, 16 * k, 64, 16) for k in range(4)],
                        [(1, [(0, 0, k, 0)]) for k in range(4)], [[0, 1, 2, 3]], image=33))
    return r

GROUP_SIZES = [19, 16, 5, 3, 3, 5, 1, 3, 3, 3, 3, 4, 4, 7, 7, 36, 22, 25, 15, 3, 1]


# ---- M3G (JSR-184) files ----
class M3G:
    """Objects are added in order; add() returns the object's index (2 for the first)."""
    def __init__(self):
        self.objects = []

    def add(self, kind, data):
        self.objects.append(struct.pack('<BI', kind, len(data)) + data)
        return len(self.objects) + 1

    @staticmethod
    def section(data):
        body = struct.pack('<BII', 0, len(data) + 13, len(data)) + data
        return body + struct.pack('<I', zlib.adler32(body))

    def bytes(self):
        ident = b'\xabJSR184\xbb\r\n\x1a\n'
        body = self.section(b''.join(self.objects))
        author = b'gendata\0'
        total = len(ident) + 13 + 5 + 11 + len(author) + len(body)
        header = struct.pack('<BBBII', 1, 0, 0, total, total) + author
        return ident + self.section(struct.pack('<BI', 0, len(header)) + header) + body

def obj3d(uid, tracks=()):
    return struct.pack('<iI', uid, len(tracks)) + b''.join(struct.pack('<I', t) for t in tracks) + struct.pack('<I', 0)

def node(uid, tracks=(), at=None):
    """Object3D + Transformable + Node data (rendering and picking on, full alpha, scope -1)."""
    tf = struct.pack('<B', 0) if at is None else struct.pack('<B10f', 1, *at, 1, 1, 1, 0, 0, 0, 1)
    return obj3d(uid, tracks) + tf + struct.pack('<B', 0) + struct.pack('<BBBiB', 1, 1, 255, -1, 0)

def refs(*ids):
    return struct.pack('<I', len(ids)) + b''.join(struct.pack('<I', i) for i in ids)

def appearance(m):
    comp = m.add(6, obj3d(0) + struct.pack('<BBBBBBff', 1, 1, 1, 0, 68, 0, 0, 0))   # blending REPLACE
    poly = m.add(8, obj3d(0) + struct.pack('<BBBBBB', 160, 165, 168, 0, 0, 1))        # cull back, smooth
    return m.add(3, obj3d(0) + struct.pack('<bIIII', 0, comp, 0, poly, 0) + refs())

def box(m, x0, y0, z0, x1, y1, z1, rgb):
    """VertexBuffer and TriangleStripArray of a box as one strip (its top face shows)."""
    corners = [(x0, y1, z0), (x1, y1, z0), (x0, y1, z1), (x1, y1, z1),
               (x0, y0, z1), (x1, y0, z1), (x0, y0, z0), (x1, y0, z0)]
    order = [0, 1, 2, 3, 4, 5, 6, 7, 0, 1]
    pos = b''.join(struct.pack('<3h', *map(round, corners[i])) for i in order)
    va = m.add(20, obj3d(0) + struct.pack('<BBBH', 2, 3, 0, len(order)) + pos)
    vb = m.add(21, obj3d(0) + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255])
               + struct.pack('<I4f', va, 0, 0, 0, 1) + struct.pack('<II', 0, 0) + refs())
    strip = m.add(11, obj3d(0) + struct.pack('<BI', 0, 0) + refs(len(order)))
    return vb, strip

def mesh(m, uid, geometry, app):
    vb, strip = geometry
    return m.add(14, node(uid) + struct.pack('<IIII', vb, 1, strip, app))

def track(m, duration, values, prop=275):
    """AnimationTrack over a KeyframeSequence (linear, constant repeat, floats), always active."""
    seq = m.add(19, obj3d(0) + struct.pack('<BBBIIIII', 176, 192, 0, duration, 0, len(values) - 1, 3, len(values))
                + b''.join(struct.pack('<I3f', t, *v) for t, v in values))
    ctl = m.add(1, obj3d(0) + struct.pack('<ffiifi', 1, 1, 0, 0, 0, 0))
    return m.add(2, obj3d(0) + struct.pack('<III', seq, ctl, prop))

def world(m, children, camera=0, tracks=()):
    return m.add(22, node(0, tracks) + refs(*children) + struct.pack('<II', camera, 0))

def table_m3g():
    m = M3G()
    (x0, z0), (x1, z1) = to3d(LEFT, TOP), to3d(RIGHT, BOTTOM)
    felt = mesh(m, 27, box(m, x0, -30, z1, x1, 0, z0, 0x1E7A3A), appearance(m))
    world(m, [felt])
    return m.bytes()

def cue_m3g():
    m = M3G()
    world(m, [mesh(m, 19, box(m, -600, -4, -4, 0, 4, 4, 0xC8A060), appearance(m))])
    return m.bytes()

def character_m3g(rgb):
    m = M3G()
    bone = m.add(9, node(0) + refs())
    skeleton = m.add(9, node(0) + refs(bone))
    vb, strip = box(m, -60, 0, -30, 60, 400, 30, rgb)
    app = appearance(m)
    skin = m.add(16, node(0) + struct.pack('<I', vb) + struct.pack('<III', 1, strip, app)
                 + struct.pack('<I', skeleton) + struct.pack('<IIIii', 1, bone, 0, 10, 1))
    world(m, [skin])
    return m.bytes()

def venue_m3g(rgb, extra_ids=()):
    m = M3G()
    app = appearance(m)
    cx, cz = to3d((LEFT + RIGHT) / 2, MID_Y)
    floor = mesh(m, 0, box(m, cx - 3000, -900, cz - 3000, cx + 3000, -880, cz + 3000, rgb), app)
    extras = [mesh(m, uid, box(m, cx - 3000 + 400 * k, -880, cz - 3000, cx - 2800 + 400 * k, 1500, cz - 2900, rgb), app)
              for k, uid in enumerate(extra_ids)]
    fly = [(0, (cx - 2000, 1500, cz + 2500)), (3000, (cx, 800, cz + 1500))]   # the intro fly-in
    camera = m.add(5, node(0, [track(m, 3000, fly)], at=(cx - 2000, 1500, cz + 2500))
                   + struct.pack('<B4f', 50, 60, 0.75, 50, 6000))             # PERSPECTIVE
    world(m, [camera, floor] + extras, camera, [track(m, 3000, [(0, (0, 0, 0)), (3000, (0, 0, 0))])])
    return m.bytes()


def main():
    os.makedirs(OUT, exist_ok=True)
    res = resources()
    first = 0
    for g, size in enumerate(GROUP_SIZES):
        pack = b''
        for rid in range(first, first + size):
            kind, payload = res.get(rid, (0, b''))            # unused ids: empty raw records
            pack += varint(1 + len(payload)) + bytes([kind]) + payload
        first += size
        with open(os.path.join(OUT, str(g)), 'wb') as f:
            f.write(pack)
    files = {
        'ball_icon_00_16.png': disc(16, 16, 0xFFFFFF), 'lock.png': flat(12, 14, 0xC0C0C0),
        'new.png': flat(24, 10, 0xFF2020), 'new_up.png': flat(24, 10, 0xFFFF20),
        'table_hires.m3g': table_m3g(), 'cue.m3g': cue_m3g(),
        'deputy.m3g': character_m3g(0x806040), 'allison.m3g': character_m3g(0xC06080),
        'elisa.m3g': character_m3g(0x60A0C0), 'richard.m3g': character_m3g(0x607040),
        'alabama_high.m3g': venue_m3g(0x503020, (166, 171)), 'sanantonio_high.m3g': venue_m3g(0x604030),
        'lasvegas_high.m3g': venue_m3g(0x302050), 'talahassee_high.m3g': venue_m3g(0x204030),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d resources in %d packs, %d named files' % (sum(GROUP_SIZES), len(GROUP_SIZES), len(files)))


if __name__ == '__main__':
    main()
