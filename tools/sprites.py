"""Sprite sheet records in the layout read by SpriteSheet.load (see its javadoc).

Usage (Python 3, stdlib only):

    import sprites
    rec = sprites.sheet(
        modules=[(0, 0, 16, 24)],                       # (x, y, w, h) in the PNG
        frames=[([(0, -8, -24, 0)], [(-8, -24, 8, 0)])],  # ([(module, dx, dy, flags)], [(l, t, r, b)])
        anims=[[(0, 4, 0, 0, 0)]],                      # per anim: [(frame, duration, dx, dy, flags)]
        palettes=1, wide=False, color=0x808080)         # -> bytes: one record (no entry prefix byte)
    rec = sprites.generic(n_anims=40, n_frames_per_anim=2, size=16)

Frame boxes: box k is collision type k (0 = body, 1 = attack). Flags: bit 0 flip X, bit 1 flip Y.
Duration 0 holds the aframe forever. The PNG is one flat opaque colour sized to cover every module.
"""
import struct
import zlib

WIDE = 0x40000


def png(w, h, color=0x808080):
    """A w x h PNG (8-bit RGB) filled with 0xRRGGBB."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b'\x00' + bytes(((color >> 16) & 255, (color >> 8) & 255, color & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sheet(modules, frames, anims, palettes=1, wide=False, color=0x808080, variants=(), image=None):
    """One record. palettes: a count P (palette k > 0 recolours the flat colour) or a list of
    P rows of ARGB ints (row 0 = colours as in the PNG). variants: per variant a list of
    (from_module, to_module) pairs. image: PNG bytes to embed instead of the generated one;
    b'' embeds none (the sheet is then built from another sheet's pixels)."""
    out = [struct.pack('<iH', WIDE if wide else 0, len(modules))]
    out += [struct.pack('<4h', *m) for m in modules]
    out.append(struct.pack('<H', len(frames)))
    out += [struct.pack('<BB', len(parts), len(boxes)) for parts, boxes in frames]
    out += [struct.pack('<4h', *p) for parts, boxes in frames for p in parts]
    out += [struct.pack('<4h', *b) for parts, boxes in frames for b in boxes]
    out.append(struct.pack('<H', len(anims)))
    out += [struct.pack('<B', len(a)) for a in anims]
    fmt = '<BBhhB' if wide else '<BBbbB'
    out += [struct.pack(fmt, *af) for a in anims for af in a]
    if isinstance(palettes, int):
        rows = [[0xFF000000 | (color + k * 0x3F6F1F) & 0xFFFFFF] for k in range(palettes)] if palettes > 1 else [[]]
    else:
        rows = palettes
    out.append(struct.pack('<BH', len(rows), len(rows[0])))
    out += [struct.pack('<I', c & 0xFFFFFFFF) for r in rows for c in r]
    out.append(struct.pack('<B', len(variants)))
    for pairs in variants:
        out.append(struct.pack('<B', len(pairs)))
        out += [struct.pack('<hh', *p) for p in pairs]
    if image is None:
        image = png(max([x + w for x, y, w, h in modules] + [1]), max([y + h for x, y, w, h in modules] + [1]), color)
    out.append(struct.pack('<I', len(image)) + image)
    return b''.join(out)


def generic(n_anims, n_frames_per_anim, size, n_frames=None, duration=2, anchor=None, **kw):
    """A sheet where every animation 0..n_anims-1 exists with n_frames_per_anim aframes.
    It has n_frames (default n_frames_per_anim) modules and frames, all size x size: frame i is
    module i at anchor (default bottom centre: (-size//2, -size)) with a body box of the same
    rectangle. Aframe j shows frame j % n_frames for `duration` ticks. Other keywords go to sheet()."""
    n = max(n_frames or 0, n_frames_per_anim, 1)
    dx, dy = anchor if anchor is not None else (-(size // 2), -size)
    modules = [(0, 0, size, size)] * n
    frames = [([(i, dx, dy, 0)], [(dx, dy, dx + size, dy + size)]) for i in range(n)]
    anims = [[(j % n, duration, 0, 0, 0) for j in range(n_frames_per_anim)] for _ in range(n_anims)]
    return sheet(modules, frames, anims, **kw)
