#!/usr/bin/env python3
"""Writes every resource the game opens, in its plainest working form, into src/main/resources.

Usage (Python 3, stdlib only; deterministic, so a rebuild gives the same bytes):

    python3 tools/mkdata.py [output-dir]        # default: src/main/resources next to tools/

Every source is plain text in this file: the string tables (TABLE0, TABLE1), the level (LEVEL_*,
ENTITIES, SCRIPTS), the music (TUNES) and the sprite list (sprite_pack_2). Sprite records use
tools/sprites.py (SpriteSheet's record layout). Art is flat-colour placeholders.

Files written (resource names as the code opens them):
  1          pack, 3 sprite records: 0 = UI sheet, 1 = unused placeholder, 2 = HUD sheet
  2          pack, 43 sprite records 0..42 (heroes, enemies, effects, HUD, title, map panel,
             splash 17, digit font 20, item pictures 27, boss 29/30, border 31/32, backdrop 35)
  3, 4, 5    level packs (7 records each) that ActionTables.levelPaths names: 3 for most stages,
             4 for stage 1 (partner joins, mission goals), 5 for the last stage (ends by script)
  15         background map: tile indices, size, flip bits (stageBackgrounds = 0)
  16         string tables 0 (314 lines) and 1 (240 lines)
  17         stage tile sheets: 0 = tiles (stageSheets[2s]), 1 = background atlas (stageSheets[2s+1])
  18         trig table: 256 x s32, round(256 * cos(2 pi i / 256))
  19         14 Standard MIDI files
  logo1.png, logo2.png   flat placeholder images

Pack format (GameEngine openResource/readRecord): s16 record count N, s16 chunk count 1,
s16 chunk start 0, (N + 1) x s32 absolute record offsets, then each record as 1 ignored byte
followed by its payload. All little-endian.
"""
import math
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import sprites  # noqa: E402


# ---------------------------------------------------------------------------------------------
# Pack writer

def pack(recs):
    """One-chunk pack: header, offset table, records (1 ignored byte + payload each)."""
    n = len(recs)
    pos = 6 + 4 * (n + 1)
    offs = []
    for r in recs:
        offs.append(pos)
        pos += 1 + len(r)
    offs.append(pos)
    return (struct.pack('<hhh', n, 1, 0) + b''.join(struct.pack('<i', o) for o in offs)
            + b''.join(b'\0' + r for r in recs))


def s16s(*values):
    return b''.join(struct.pack('<h', v) for v in values)


# ---------------------------------------------------------------------------------------------
# /18: trig table (sinLookup(a) = t[(a % 360) * 256 / 360], scaled by 256)

def trig_pack():
    table = b''.join(struct.pack('<i', int(round(256 * math.cos(2 * math.pi * i / 256)))) for i in range(256))
    return pack([table])


# ---------------------------------------------------------------------------------------------
# /16: string tables. Record = 6 ignored bytes, BE u16 count, count x writeUTF.
# Rules kept: every line non-empty; dialog lines do not start with a digit 0-5 (portrait id);
# no '^', no stray '|' or '\'; 'X' only where a number is filled in; 'X.X.X' in 0/133 and
# 'x.x.x' in 1/239 (replaced by the MIDlet version); event-999 text breaks lines with the two
# characters backslash + n.

TABLE0_SIZE = 314
TABLE1_SIZE = 240

TABLE0 = {
    0: 'OK',
    3: 'Help',
    27: 'Return to the main menu?',
    35: 'Exit the game?',
    57: 'Enable sound?',
    67: 'BONUS',
    68: 'REVIVED',
    70: 'EXP +',
    71: 'HP +',
    72: 'GOLD +',
    77: 'You found a potion. HP fully restored.',
    78: 'You found some food. HP fully restored.',
    79: 'You found a herb. HP fully restored.',
    80: 'You found water. HP fully restored.',
    81: 'You found a tonic. HP fully restored.',
    # help pages: "|d" + one skipped character draws key icon d (sheet 6)
    93: '|2 |4 |6 |8 Move',
    94: 'Walk in eight directions.',
    95: '|5 Attack',
    96: 'Tap again for a combo.',
    97: '|1 Rage mode',
    98: 'Needs a full rage gauge.',
    99: '|7 Shadow strike',
    100: 'Needs a full shadow gauge.',
    101: '|3 Dodge',
    102: 'Step back out of danger.',
    103: '|5 Hold, then release',
    104: 'A charged special attack.',
    105: '0: map',
    106: 'Left soft key: status',
    107: 'Right soft key: pause',
    108: 'OK or 5: open, confirm',
    109: 'Defeat the enemies,',
    110: 'then reach the exit.',
    111: '|9 Call your partner',
    112: 'Needs a full partner gauge.',
    # credits (131-139, 155-160)
    131: 'CREDITS',
    132: 'Placeholder data set',
    133: 'VersionX.X.X',
    134: 'Game design',
    135: 'Programming',
    136: 'Art',
    137: 'Music',
    138: 'Testing',
    139: 'Special thanks',
    155: 'Everyone who played',
    156: 'Thank you',
    157: 'for playing',
    158: 'See you',
    159: 'next time',
    160: 'THE END',
    # loading tips and hints
    161: 'Tip: tap 5 quickly for a combo.',
    162: 'Tip: press 3 to dodge an attack.',
    163: 'Tip: break crates for food and gold.',
    164: 'Tip: a full rage gauge lets you press 1.',
    165: 'Tip: press 7 for a shadow strike.',
    166: 'Tip: hold 5 and release for a special.',
    167: 'Tip: spend gold on weapon upgrades.',
    168: 'Tip: armour raises your maximum HP.',
    169: 'Goal reached!',
    174: 'Start a new game? Saved progress will be lost.',
    # SMS: item texts, each with three number markers (price, message count, price per message)
    232: 'Weapon 6: X yuan, sent as X SMS of X yuan each.',
    233: 'Chest keys: X yuan, sent as X SMS of X yuan each.',
    234: 'Unlock the full game: X yuan, sent as X SMS of X yuan each.',
    235: '30000 gold: X yuan, sent as X SMS of X yuan each.',
    239: 'Sent ',
    240: ' SMS. Still needed: ',
    241: ' more.',
    242: 'Weapon 6 is yours.',
    243: 'Chest keys received.',
    244: 'Full game unlocked.',
    245: '30000 gold received.',
    250: 'Sending...',
    251: 'Sent.',
    252: 'Sending failed. Press a key.',
    255: 'Sent so far: ',
    256: ' SMS.',
    # intro captions (screen 7), shown in pairs
    269: 'A dark age',
    270: 'fell on the land.',
    271: 'Cities burned',
    272: 'and villages emptied.',
    273: 'Two warriors',
    274: 'swore to end it.',
    275: 'Their road',
    276: 'starts today.',
    277: 'Fight',
    278: 'for the people.',
    279: 'Fight',
    280: 'for each other.',
    281: 'Never',
    282: 'give up.',
    285: ('Long ago a dark age fell on the land. Cities burned and villages emptied. '
          'Two warriors swore to end it, and their road starts today.'),
    # dialogs
    289: 'Open the chest with a key?',
    291: 'You have no key. Get more keys?',
    294: 'This weapon is not unlocked yet.',
    295: 'This weapon is at its highest level.',
    296: 'Not enough gold. Buy gold?',
    297: 'Upgrade for X gold?',
    298: 'Upgrade succeeded! Spent X gold.',
    299: 'Upgrade failed. Spent X gold.',
    300: 'Hero A receives weapon 1.',
    301: 'Hero A receives weapon 2.',
    302: 'Hero A receives weapon 3.',
    303: 'Hero A receives weapon 4.',
    304: 'Hero B receives weapon 1.',
    305: 'Hero B receives weapon 2.',
    306: 'Hero B receives weapon 3.',
    307: 'Hero B receives weapon 4.',
    308: 'You found a rare treasure.',
    309: 'Bonus one unlocked.',
    310: 'Bonus two unlocked.',
    311: 'Your first chest! A special reward.',
    312: 'You found X gold.',
    313: 'You received a chest key.',
}
for _s in range(10):                 # story pages 175 + stageGraph[s][0 or 1]
    TABLE0.setdefault(175 + _s, 'Story page %d' % _s)
TABLE0[175] = 'The training is over. The road to the front begins here.'  # after stage 11
for _s in range(27):                 # map panel text 199 + stage (no panel on 11, 27-34)
    TABLE0.setdefault(199 + _s, 'Stage %d' % _s)

# Table 1: story and dialogue (script dialogs use lines first..last; event 999 uses one line)
TABLE1 = {
    1: 'LONG AGO\\nA DARK AGE\\nBEGAN',
    2: 'TWO HEROES\\nROSE\\nTO FIGHT',
    3: 'THEIR ROAD\\nSTARTS\\nTODAY',
    10: 'Tap 5 to attack. Tap again to chain a combo.',
    11: 'Your rage gauge is full. Press 1 for rage mode, then attack.',
    12: 'Your shadow gauge is full. Press 7 for a shadow strike.',
    13: 'Press 3 to dodge backwards.',
    14: 'Hold 5 to charge, then release for a special attack.',
    15: 'Well done! The training is complete.',
    20: 'Welcome to training.',
    21: 'Use the arrow keys to walk in all four directions.',
    40: 'Your partner has arrived! Press 9 to call them into the fight.',
    41: 'The last stronghold has fallen. The war is over.',
    78: 'Rage mode! Your attacks hit harder now.',
    239: 'Thank you for playing. Versionx.x.x',
}


def write_utf(s):
    b = s.encode('utf-8')
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s) and len(b) < 65536
    return struct.pack('>H', len(b)) + b


def string_table(size, lines, prefix):
    out = [b'\0' * 6, struct.pack('>H', size)]
    for i in range(size):
        s = lines.get(i, '%s_%d' % (prefix, i))
        assert s and '^' not in s and '\\' not in s.replace('\\n', '')
        out.append(write_utf(s))
    return b''.join(out)


def strings_pack():
    assert max(TABLE0) < TABLE0_SIZE and max(TABLE1) < TABLE1_SIZE
    return pack([string_table(TABLE0_SIZE, TABLE0, 'T0'), string_table(TABLE1_SIZE, TABLE1, 'T1')])


# ---------------------------------------------------------------------------------------------
# /19: 14 Standard MIDI files (format 0, one track, a few notes each)

TUNES = [
    [60, 64, 67, 72, 67, 64],          # 0 title and menus
    [57, 60, 64, 60, 57, 55],          # 1-9 stage music
    [62, 65, 69, 65],
    [55, 59, 62, 59],
    [60, 62, 64, 65, 67],
    [64, 62, 60, 62],
    [53, 57, 60, 57],
    [59, 62, 66, 62],
    [48, 55, 60, 55],
    [65, 64, 62, 60],
    [72, 76, 79, 84],                  # 10 stage clear
    [64, 63, 62, 61],                  # 11 failure
    [60, 67],                          # 12, 13 unused by the visible code
    [67, 60],
]


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(notes, ticks=96):
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', 500000)[1:] + b'\x00\xc0\x00'
    for n in notes:
        ev += b'\x00' + bytes((0x90, n, 96)) + vlq(ticks) + bytes((0x80, n, 0))
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def music_pack():
    assert len(TUNES) == 14
    return pack([midi(t) for t in TUNES])


# ---------------------------------------------------------------------------------------------
# Sprite helpers (records in SpriteSheet's layout via sprites.sheet)

def actor(n_anims, n_aframes, w, h, color, attack='front', attack_anims=None, palettes=1, duration=2, image=None,
          lengths=None, hit_every=1, hold=False):
    """One module w x h drawn with its bottom centre at the actor origin. Frame 0 has a body box
    (type 0) only; frame 1 adds an attack box (type 1): 'front' reaches 24 px in front (+x; the
    actor's flip mirrors it), 'body' repeats the body box. Animations 0..n_anims-1 show frame 1
    (frame 0 for anims not in attack_anims, when given; frame 0 always when attack is None)
    n_aframes times, or lengths[a] times for the anims in lengths. With hit_every n,
    only frames k with k % n == n // 2 of those anims show frame 1. With hold, the last frame of
    each animation lasts 0 ticks: the animation stops there and counts as done."""
    dx, dy = -(w // 2), -h
    body = (dx, dy, dx + w, 0)
    hit = {'front': (0, dy + h // 4, dx + w + 24, -(h // 8)), 'body': body}.get(attack)
    frames = [([(0, dx, dy, 0)], [body])] + ([([(0, dx, dy, 0)], [body, hit])] if hit else [])
    lengths = lengths or {}
    anims = [[(1 if hit and (attack_anims is None or a in attack_anims) and k % hit_every == hit_every // 2 else 0,
               0 if hold and k == lengths.get(a, n_aframes) - 1 else duration, 0, 0, 0)
              for k in range(lengths.get(a, n_aframes))]
             for a in range(n_anims)]
    return sprites.sheet([(0, 0, w, h)], frames, anims, palettes=palettes, color=color, image=image)


# Player states that hit (Actor.isPlayerAttacking): only their frames carry an attack box, since
# crates, projectiles and chests test the player's attack box without checking the state. One
# frame in four carries it (HERO_HIT_EVERY), so the partner, whose hits are tested on every tick,
# lands a hit or two per swing instead of one every tick.
HERO_ATTACKS = {3, 4, 5, 6, 7, 8, 17, 18, 19, 20}
HERO_HIT_EVERY = 4
# Hero states whose code waits for a given frame: the charged attacks 6-8 (close-up at frame 6,
# hits timed up to frame 30; the partner's entry ends at frame 23 of state 6) and the partner's
# exit, state 17, at frame 8. Frames last 2 ticks: screens 47 and 64 advance the partner twice a
# frame, so 1-tick frames could skip the frame they wait for. Hero B's own close-up starts at
# frame 23 of state 6 and the animation runs on during it, so state 6 has frames past 23 (else it
# wraps to 0 during the close-up and never ends).
HERO_LENGTHS = {6: 28, 7: 24, 8: 32, 17: 10}


def ui(n_frames, n_anims, n_aframes, color, full=(), size=16):
    """UI sheet: frame k is a size x size module at the draw point, or, for k in full, a
    240 x 320 screen module (the layouts drawn at 0,0 as a screen background)."""
    modules = [(0, 0, size, size)] + ([(0, 0, 240, 320)] if full else [])
    frames = [([(1 if k in full else 0, 0, 0, 0)], [(0, 0, size, size)]) for k in range(n_frames)]
    anims = [[(0, 2, 0, 0, 0)] * n_aframes for _ in range(n_anims)]
    return sprites.sheet(modules, frames, anims, color=color)


def font():
    """Sheet 20: glyph frames 0..42 (fonts at 0 (8 px), 14 (16 px), 28 (8 px); 0-9 digits,
    +10 '+', +11 '-', +12 '/', +13 ':', +14 '%'), one module each."""
    modules = [(0, 0, 8, 8), (0, 0, 16, 16)]
    frames = [([(1 if 14 <= k < 28 else 0, 0, 0, 0)], []) for k in range(43)]
    return sprites.sheet(modules, frames, [[(0, 2, 0, 0, 0)]], color=0xF0F0F0)


def map_panel():
    """Sheet 12: animation s (stage 0..34) has 3 parts side by side (frameCounts[s] >= 3);
    boxes stay within 0..255 (read as unsigned bytes)."""
    frames = [([(0, 0, 0, 0)], [(0, 0, 30, 30)])]
    anims = [[(0, 2, 34 * j, 0, 0) for j in range(3)] for _ in range(35)]
    return sprites.sheet([(0, 0, 30, 30)], frames, anims, color=0x70A070)


def hud():
    """Sheet 7 (HUD), drawn at the draw point: the gauges are clipped to their fill, so they get
    full-size modules: frame 1 HP bar, 2 charge bar (68 x 8), 4 rage bar (65 x 5), 8 and 9 boss
    bar back and fill (80 x 7), 28-32 key icons ready and 33-37 greyed (23 x 21); the other
    frames are 8 x 8."""
    stripes = [(8, 0xA0A0A0), (68, 0xD03030), (68, 0xE0C020), (65, 0xE07020), (80, 0x303030),
               (80, 0xC02020), (23, 0xE0E0E0), (23, 0x505050)]
    sizes = [(8, 8), (68, 8), (68, 8), (65, 5), (80, 7), (80, 7), (23, 21), (23, 21)]
    xs = [sum(w for w, _ in stripes[:k]) for k in range(len(stripes))]
    modules = [(x, 0, w, h) for x, (w, h) in zip(xs, sizes)]
    which = {1: 1, 2: 2, 4: 3, 8: 4, 9: 5}
    which.update({k: 6 for k in range(28, 33)})
    which.update({k: 7 for k in range(33, 38)})
    frames = [([(which.get(k, 0), 0, 0, 0)], [(0, 0, 8, 8)]) for k in range(46)]
    anims = [[(0, 2, 0, 0, 0)] * 2 for _ in range(2)]
    return sprites.sheet(modules, frames, anims, image=png_stripes(21, stripes))


def single(n_anims, n_aframes, w, h, color, anchor=(0, 0), n_frames=1, image=None, hold=False):
    """n_frames identical frames of one w x h module placed at anchor; no boxes. With hold, the
    last frame of each animation lasts 0 ticks: the animation stops there and counts as done."""
    frames = [([(0, anchor[0], anchor[1], 0)], []) for _ in range(n_frames)]
    anims = [[(0, 0 if hold and k == n_aframes - 1 else 2, 0, 0, 0) for k in range(n_aframes)] for _ in range(n_anims)]
    return sprites.sheet([(0, 0, w, h)], frames, anims, color=color, image=image)


def items():
    """Sheet 27: item pictures, image set 0 modules 0..9 (frames 0..9)."""
    modules = [(0, 0, 48, 48)] * 10
    frames = [([(k, -24, -48, 0)], []) for k in range(10)]
    return sprites.sheet(modules, frames, [[(0, 2, 0, 0, 0)]], color=0xB08040)


def sprite_pack_2():
    A = 60  # animations on actor sheets (states up to animBase 15 + 39)
    recs = {
        0: actor(A, 4, 24, 48, 0x3050C0, attack_anims=HERO_ATTACKS, lengths=HERO_LENGTHS,
                 hit_every=HERO_HIT_EVERY),  # hero A
        1: actor(A, 4, 24, 48, 0x30A050, attack_anims=HERO_ATTACKS, lengths=HERO_LENGTHS,
                 hit_every=HERO_HIT_EVERY),  # hero B
        2: actor(A, 3, 32, 56, 0x903090),                     # kind 35
        3: actor(12, 3, 32, 32, 0x8B5A2B, attack='body', hold=True),  # kind 14 crate: takes a hit
        # only once its animation is done, so each one rests on its last frame
        4: actor(A, 3, 16, 16, 0x909090),                     # kind 5
        5: actor(20, 3, 16, 16, 0xF0F0F0, attack=None),      # hit effect
        6: actor(50, 2, 16, 16, 0xE0E040, attack=None),      # hints, key icons 0-9, shadow
        7: hud(),                                             # HUD
        8: single(21, 2, 16, 16, 0xFFFFFF),                   # intro flashes
        9: single(3, 4, 80, 20, 0xD0B060, anchor=(-40, -10), n_frames=35, hold=True),  # stage titles: the
        # victory (0), defeat (1) and loading (2) screens wait for the animation to settle
        11: actor(10, 3, 16, 16, 0x40C0C0),                   # kind 1
        12: map_panel(),                                      # map panel
        15: single(1, 3, 2, 10, 0x8080FF),                    # rain
        16: actor(A, 3, 24, 48, 0xC07030, palettes=2),        # kinds 21, 23
        17: single(1, 16, 120, 60, 0xFC9404, anchor=(-60, -30)),  # splash
        18: actor(A, 3, 24, 48, 0xC03030, palettes=4),        # kinds 20, 22
        19: actor(2, 4, 16, 16, 0xFF4040, attack=None),      # boost overlay
        20: font(),                                           # digit font
        21: actor(A, 3, 16, 16, 0xE06020),                    # kind 24
        22: actor(A, 3, 24, 48, 0x606060),                    # kind 37
        23: actor(1, 6, 32, 32, 0xFFE080, attack=None),      # aura
        26: actor(A, 3, 24, 48, 0x805030),                    # kind 12
        27: items(),                                          # item pictures
        28: actor(10, 3, 12, 12, 0xE0C020, attack=None),      # drops: 0 heal, 2 gold, 4 chest
        29: single(6, 3, 4, 4, 0xF09030, image=b''),          # particleSprite: rising embers (states 0-5)
        30: single(6, 3, 4, 4, 0xF09030),                     # on screen 7 and stages 0, 1, 3, 4, 9; pixels in 30
        31: single(1, 1, 240, 31, 0x202020),                  # intro bars (drawn raw)
        32: single(1, 1, 240, 31, 0x202020),                  # pixels of the border sheet
        33: actor(A, 3, 24, 48, 0x507050),                    # kind 31
        34: actor(A, 3, 24, 48, 0x505070),                    # kind 32
        35: single(3, 1, 240, 320, 0x304060, anchor=(-120, -160)),  # title / menu backdrop
        38: actor(A, 3, 24, 24, 0x707030),                    # kind 38
        41: actor(A, 3, 24, 48, 0x307070),                    # kind 40
    }
    generic = actor(10, 2, 16, 16, 0x808080)
    return pack([recs.get(i, generic) for i in range(43)])


# UI layouts drawn at (0, 0) as a whole screen: SMS/prompt background 7, sound 14, credits 20,
# weapons 23, main menu 25, shop 125-134, status 150.
UI_FULL = {7, 14, 20, 23, 25, 150} | set(range(125, 135))


def sprite_pack_1():
    uisheet = ui(189, 25, 2, 0x808080, full=UI_FULL)
    hud = ui(47, 3, 8, 0xC0C0C0, size=12)
    return pack([uisheet, actor(1, 1, 8, 8, 0x808080), hud])


# ---------------------------------------------------------------------------------------------
# /17 tile sheets and /15 background

def png_stripes(h, stripes):
    """PNG of vertical stripes [(width, 0xRRGGBB), ...], 8-bit RGB."""
    import zlib
    row = b'\x00' + b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * w for w, c in stripes)
    w = sum(s[0] for s in stripes)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


FLOOR, WALL = 0, 1          # tile indices of /17 record 0
SKY = 0x2A3A6A


def tiles_pack():
    # record 0: modules 0 (floor) and 1 (wall), 20 x 20 each, drawn as images[palette][tile]
    tiles = sprites.sheet([(0, 0, 20, 20), (20, 0, 20, 20)],
                          [([(0, 0, 0, 0)], []), ([(1, 0, 0, 0)], [])], [[(0, 2, 0, 0, 0)]],
                          image=png_stripes(20, [(20, 0x6B5B45), (20, 0x4A4A5A)]))
    # record 1: module 0 of image set 0 is the atlas of the /15 background (tile 0 = sky)
    atlas = single(1, 1, 20, 20, SKY)
    return pack([tiles, atlas])


BG_COLS, BG_ROWS = 14, 16   # 14 - 13 > 0 keeps the background scroll positive


def background_pack():
    n = BG_COLS * BG_ROWS
    return pack([bytes(n), s16s(BG_COLS, BG_ROWS), bytes((n + 3) // 4)])


# ---------------------------------------------------------------------------------------------
# /3 level pack

LEVEL_COLS, LEVEL_ROWS = 40, 16       # 800 x 320 px; cols != 13, rows != 18
SKY_ROWS, WALL_ROWS = 4, 2            # tile layer: rows 0-3 empty (background shows), 4-5 wall
BLOCKED_ROWS = SKY_ROWS + WALL_ROWS   # collision: rows 0-5 are wall (20), the rest is floor (0)

# 16 values each: kind, uid, x, y, [4], state, flags, [7..15] per kind (Actor(short[]))
ENTITIES = [
    # player (the first kind 0 record)
    [0, 1, 60, 260, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0],
    # crate, kind 14: state 5 breaks after one hit and drops food and gold (kind 101 pickups, 70%
    # each)
    [14, 20, 240, 250, 0, 5, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0],
    # arena lock, kind 2 subtype 1: walls x 400-640 off once the player touches x 460-500, and
    # shows the enemies inside; it opens again when they are all dead
    [2, 40, 460, 120, 0, 0, 0, -60, 0, 240, 200, 40, 200, 1, 0, 0],
    # enemies in the arena, hidden until it locks (flags 0); stats come from
    # LevelStats.statsKind*; [4] palette 0, [8] food-drop chance, [9] -1, [13] chest-drop chance.
    # Kind 21 drops food, kind 22 a chest and kind 23 gold every time
    [21, 10, 540, 260, 0, 0, 0, 0, 100, -1, 0, 0, 0, 0, 0, 0],
    [22, 11, 600, 290, 0, 0, 0, 0, 0, -1, 0, 0, 0, 100, 0, 0],
    [23, 12, 580, 230, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0],
    # stage exit, kind 6 state 2, contact trigger (mode 0), box x 750-790 over the full height
    [6, 50, 760, 160, 0, 2, 0x10, -10, -160, 40, 320, 0, -1, -1, -1, -1],
]
# Stage 1 (pack /4): the partner joins (kind 6 state 3 at x 320-340 starts script 10, whose event
# 995 unlocks key 9), and a mission (kind 9 state 2): defeat uids 10, 11 and 12 within 180 s.
ENTITIES_PARTNER = ENTITIES + [
    [6, 60, 330, 160, 0, 3, 0x10, -10, -160, 20, 320, 0, 10, -1, -1, -1],
    [9, 70, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 180, 10, 11, 12],
]
# Last stage (pack /5): the exit is a kind 6 state 3 trigger that starts script 11, which ends
# the stage (scene command 3).
ENTITIES_FINAL = ENTITIES[:-1] + [[6, 50, 760, 160, 0, 3, 0x10, -10, -160, 40, 320, 0, 11, -1, -1, -1]]


def op31(event, arg):
    return struct.pack('<Bhh', 31, event, arg)


def op38(command):
    """Scene command with two u16 arguments (the only form that acts); 3 ends the stage."""
    return struct.pack('<BHH', 38, command, 0)


def keyframe(time, ops):
    return struct.pack('<hB', time, len(ops)) + b''.join(ops)


def camera_track(keyframes):
    return struct.pack('<BBH', 1, 0, len(keyframes)) + b''.join(keyframes)


def dialog_script(first, last):
    """Opens dialog lines first..last of table 1 on its first tick, ends on the tick after."""
    return [camera_track([keyframe(0, [op31(first, last)]), keyframe(1, [])])]


# Script index -> list of tracks. Stage 10 (prologue) runs script 0 if stageScripts[10] == 0;
# stage 11 (tutorial) starts 1, 2, 3, 4, 5 and 8; stage 0 gives scripts 1 and 3 special endings.
SCRIPTS = [
    # 0: prologue scene 1, chains scene 2 (script 9) by event 998
    [camera_track([keyframe(0, [op31(999, 1)]), keyframe(90, [op31(999, 2)]), keyframe(180, [op31(998, 9)])])],
    dialog_script(10, 10),   # 1: attack
    dialog_script(11, 11),   # 2: rage
    dialog_script(12, 12),   # 3: shadow strike
    dialog_script(13, 13),   # 4: dodge
    dialog_script(14, 14),   # 5: charged attack
    [],                      # 6
    [],                      # 7
    dialog_script(15, 15),   # 8: training complete
    [camera_track([keyframe(0, [op31(999, 3)]), keyframe(90, [])])],  # 9: prologue scene 2
    # 10: the partner joins: a dialog, then event 995 (key 9 prompt, partner gauge full)
    [camera_track([keyframe(0, [op31(40, 40)]), keyframe(1, [op31(995, 0)]), keyframe(2, [])])],
    # 11: the last stage ends: a dialog, then scene command 3 (stage end dialog or screen 15)
    [camera_track([keyframe(0, [op31(41, 41)]), keyframe(1, [op38(3)]), keyframe(2, [])])],
]


def scripts_record():
    out = [struct.pack('<B', len(SCRIPTS))]
    for i, tracks in enumerate(SCRIPTS):
        out.append(struct.pack('<hBH', i, len(tracks), 0) + b''.join(tracks))
    return b''.join(out)


def level_pack(entities):
    cells = LEVEL_COLS * LEVEL_ROWS
    ents = b''.join(struct.pack('<B', len(e)) + s16s(*e) for e in entities)
    collision = bytes([20] * (LEVEL_COLS * BLOCKED_ROWS) + [0] * (LEVEL_COLS * (LEVEL_ROWS - BLOCKED_ROWS)))
    tiles = bytes([255] * (LEVEL_COLS * SKY_ROWS) + [WALL] * (LEVEL_COLS * WALL_ROWS)
                  + [FLOOR] * (LEVEL_COLS * (LEVEL_ROWS - BLOCKED_ROWS)))
    size = s16s(LEVEL_COLS, LEVEL_ROWS)
    assert len(collision) == len(tiles) == cells
    return pack([ents, collision, size, tiles, size, bytes((cells + 3) // 4), scripts_record()])


# ---------------------------------------------------------------------------------------------

def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'src', 'main', 'resources')
    os.makedirs(out, exist_ok=True)
    files = {
        '1': sprite_pack_1(),
        '2': sprite_pack_2(),
        '3': level_pack(ENTITIES),
        '4': level_pack(ENTITIES_PARTNER),
        '5': level_pack(ENTITIES_FINAL),
        '15': background_pack(),
        '16': strings_pack(),
        '17': tiles_pack(),
        '18': trig_pack(),
        '19': music_pack(),
        'logo1.png': sprites.png(120, 60, 0xFC9404),
        'logo2.png': sprites.png(120, 60, 0x3050C0),
    }
    for name, data in sorted(files.items()):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
