"""Placeholder sprites, tile sheets and the font, in TextRenderer's layout (see TextRenderer.java).

Every sprite is one plain single-colour image cut into one module; its frames place that module
and carry a bounds box (type 0) and a hit box (type 1); its animations show one frame. The counts
are as large as the indices the code asks for.

An actor's animations show it for 3 frames of one tick each (3 ticks, as long as one 3-tick frame):
Actor's steps read the frame index (animFrameIndex): launch speeds on frame 1, animFrameIndex past
1 and at 2. The anims in LONG have as many frames as the highest frame their steps read: frame 3 in
11, 13, 14 and 75; frames 4-8 in 16; the guard's grab in frames 5-7 and past 7 in 87.
"""
import struct

LONG = {11: 4, 13: 4, 14: 4, 75: 4, 16: 9, 87: 9}


def sprite(png, w, h, rgba, frames=32, anims=32, origin='top', font=None, reach=(), hang=(), strike=(), aframes=None):
    """origin 'top': frames hang from their top-left corner (tiles, icons); 'centre': the frame is
    centred on its origin (full-screen pictures, drawn at the screen's centre); 'feet': the frame
    stands on its origin, centred (actors). The anims in reach show one extra frame whose body box
    is 10 px wider: a climb-up (164-166) moves the actor by half its box width and then snaps it to
    the middle of its tile, so the box must reach past the wall it stood against. The anims in hang
    (hanging from a ledge, 66, 67 and 69) show one more extra frame, hung below the origin: the
    origin is then the ledge's top corner, and letting go drops the box from there, clear of the
    ledge. The anims in strike (the FIRE attacks) show one more frame whose hit box reaches 20 px
    past the body's front, so an attack lands before the bodies touch. aframes (anim -> count, the
    rest 3) gives each anim that many one-tick frames; None: one 3-tick frame."""
    images = [png(w, h, rgba)]
    modules = [(0, 0, 0, w, h)]
    if font:
        images = [png(font['w'], font['h'], rgba)]
        modules = [(0, 0, 0, font['w'], font['h'])] * font['glyphs']
    out = struct.pack('<H', len(images))
    for image in images:
        out += struct.pack('<i', len(image)) + image
    out += struct.pack('<H', len(modules))
    for m in modules:
        out += struct.pack('<BHHHH', *m)
    x, y = {'top': (0, 0), 'centre': (-w // 2, -h // 2), 'feet': (-w // 2, -h)}[origin]
    count = frames + (1 if reach else 0) + (1 if hang else 0) + (1 if strike else 0)
    hung = frames + (1 if reach else 0)
    out += struct.pack('<H', count)
    for i in range(count):
        bw = w + 10 if reach and i == frames else w
        hw = w + 20 if strike and i == count - 1 else w
        fy = 0 if hang and i == hung else y
        out += struct.pack('<BHhh', 1, 0, x, fy)
        out += struct.pack('<B', 2) + struct.pack('<Bhhhh', 0, x - (bw - w) // 2, fy, bw, h) + struct.pack('<Bhhhh', 1, x, fy, hw, h)
    out += struct.pack('<H', anims)
    for a in range(anims):
        n = aframes.get(a, 3) if aframes is not None else 1
        frame = frames if a in reach else hung if a in hang else count - 1 if a in strike else a % frames
        out += struct.pack('<B', n) + struct.pack('<HBBhh', frame, 1 if aframes is not None else 3, 0, 0, 0) * n
    out += struct.pack('<BB', 0, 0)
    if font:
        out += struct.pack('<BBB', font['h'], 4, font['space'])
    else:
        out += struct.pack('<BBB', 0, 0, 0)
    return out


def files(pack, png, short_array):
    grey, dark, blue, red, green, gold = (160, 160, 160, 255), (30, 30, 50, 255), (60, 90, 200, 255), (200, 60, 60, 255), (60, 160, 80, 255), (220, 180, 40, 255)
    f = {}
    # /2: #0 the character map (char code -> glyph module), #1 the font: one 8x14 block per glyph.
    charmap = [-1] * 128
    for c in range(33, 127):
        charmap[c] = c - 33
    f['2'] = pack([short_array(charmap),
                   sprite(png, 8, 14, (255, 255, 255, 255), frames=1, anims=1, font={'w': 8, 'h': 14, 'glyphs': 94, 'space': 6})])
    # /4: #0 guild interface, #1 menu background, #2 title, #3 guild background.
    f['4'] = pack([sprite(png, 40, 40, blue, frames=24, anims=24), sprite(png, 480, 320, dark, frames=4, anims=4, origin='centre'),
                   sprite(png, 480, 320, (40, 20, 20, 255), frames=2, anims=2, origin='centre'), sprite(png, 480, 320, (20, 40, 20, 255), frames=4, anims=4, origin='centre')])
    # /5: actor sprites 0-29 (0 and 20 the player; 30 splash, 31 in-level soft keys, 32 interface icons).
    actors = [sprite(png, 30, 60, red if k else green, frames=64, anims=260, origin='feet', reach=(164, 165, 166), hang=(66, 67, 69),
                     strike=(75, 76, 77) if k in (0, 20) else (), aframes=LONG) for k in range(30)]
    # 14: item 2's rope segment (frame 20, Actor.drawSegments) and lock-on marker (anim 7), a small block.
    actors[14] = sprite(png, 8, 8, dark, frames=21, anims=8, origin='centre')
    f['5'] = pack(actors + [sprite(png, 480, 320, dark, frames=2, anims=2, origin='centre'), sprite(png, 40, 40, grey, frames=32, anims=16),
                            sprite(png, 40, 40, gold, frames=32, anims=8)])
    # /6: #17 the HUD sheet, #26 the menu rows and cursor.
    six = [None] * 27
    six[17] = sprite(png, 40, 16, gold, frames=100, anims=60)
    six[26] = sprite(png, 200, 40, blue, frames=32, anims=4)
    f['6'] = pack(six)
    # /14: tile sheets, a 30x30 tile per frame.
    f['14'] = pack([sprite(png, 30, 30, c, frames=64, anims=1) for c in (grey, (120, 100, 80, 255), (70, 70, 90, 255), (90, 110, 90, 255), (80, 80, 120, 255))])
    # /15: sprite 8's box table and per-frame box ranges (setData 0 and 1): one bounds box per frame.
    f['15'] = pack([struct.pack('<H', 1) + struct.pack('<Bhhhh', 0, -15, -60, 30, 60),
                    struct.pack('<H', 64) + struct.pack('<HH', 0, 1) * 64])
    return f
