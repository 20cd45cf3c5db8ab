"""The seven level packs "/7" .. "/13" (issue 12), in the form Game.6/Game.7/Game.8 read them.

make_resources.py calls files(pack). Each level pack has 10 entries, each written as its ignored
header byte (added by pack) and the payload:
  0 entity records: per record s8 n, then n x s16 LE (see rec below)
  1 collision map, one byte per cell, row-major        2 u16 W, u16 H (read by readShort)
  3 main tile layer (tile index, 0xFF = empty)          4 u16 W, u16 H (the final map size)
  5 2-bit flips of entry 3, 4 cells a byte (all 0)       6 scripts (s8 count, ...; see script below)
  7 background layer (0xFF = empty)                      8 u16 W, u16 H
  9 2-bit flips of entry 7 (all 0)
"""
import struct

TILE = 30
# Collision values (Actor.java computeFloorOffset/updateCollision, Actor.3 tile checks).
# 't' (7) tops a climbable column: it bears the player, and UP from the wall climbs over onto it.
CELLS = {'.': 0, '#': 20, 'L': 19, 'c': 11, 't': 7, '^': 2, 'x': 1}
# Main-layer tile (frame of the /14 back sheet) drawn for a cell; other cells stay empty.
TILES = {'#': 0, 'L': 0, 'c': 1, 't': 1, '^': 2}

# Actor kinds and the record fields their constructor (Actor.2) reads.
PLAYER, CHECKPOINT, ITEM, USE, TRIGGER, TOUCH, GUARD, SWING, FX, BOSS = 0, 2, 3, 4, 5, 8, 9, 11, 12, 21


def rec(kind, ident, x, y, state=0, v4=0, flags=0, **f):
    """One record of 16 values: [0] kind, [1] spawn id, [2] x, [3] y, [4] v4, [5] initial state,
    [6] flags (bit 0 = facing left), [7]..[15] as keyword f7..f15. Records are always full length
    because loadStage reuses one buffer for all records."""
    v = [kind, ident, x, y, v4, state, flags] + [f.get('f%d' % i, 0) for i in range(7, 16)]
    return struct.pack('<b16h', 16, *v)


def box(kind, ident, x, y, w, h, state, **f):
    """A kind-5, -8 or -12 record whose area is given by the record itself (not by the sprite)."""
    if kind == TRIGGER:      # kind 5: bounds = (x, y, x + [12], y + [13])
        return rec(kind, ident, x, y, state, f12=w, f13=h, **f)
    return rec(kind, ident, x, y, state, f7=0, f8=0, f9=w, f10=h, **f)   # kinds 8, 12: [7..10] = dx, dy, w, h


def grid(rows):
    """Collision map and main tile layer from rows of CELLS characters."""
    coll = bytes(CELLS[c] for r in rows for c in r)
    tiles = bytes(TILES.get(c, 0xFF) for r in rows for c in r)
    return coll, tiles


# ---- scripts (Game.8 loadScripts/updateScripts) ----
def op(code, *args):
    """A script command: op byte and its u16 LE arguments."""
    return struct.pack('<b%dH' % len(args), code, *[a & 0xffff for a in args])


def track(records, kind=1):
    """A track of type 1 (camera / no actor): frame records (keyFrame, [commands])."""
    out = struct.pack('<BBh', kind, 0, len(records))
    for key, cmds in records:
        out += struct.pack('<Hb', key, len(cmds)) + b''.join(cmds)
    return out


def script(ident, *tracks):
    return struct.pack('<Hb2x', ident, len(tracks)) + b''.join(tracks)


def scripts(*items):
    return bytes([len(items)]) + b''.join(items)


def level(rows, records, script_blob=b'\0'):
    h, w = len(rows), len(rows[0])
    assert w >= 16 and h >= 9 and all(len(r) == w for r in rows)
    coll, tiles = grid(rows)
    size = struct.pack('<HH', w, h)
    flips = bytes((w * h + 3) // 4)
    return [b''.join(records), coll, size, tiles, size, flips, script_blob, b'\xff' * (w * h), size, flips]


# ---- records and scripts every level uses ----
# A respawn rebuilds the records through Game.saveEntity/loadEntity, which keep state and variant
# as one unsigned byte each, so no record may rely on a variant outside 0..255 (-1 comes back as
# 255). The exit therefore names a script (kind 5 action 4, [9] = script id) that ends the level
# (op 38, command 3: setScreen(15)) rather than variant -1.
EXIT_ID = 4
EXIT_SCRIPT = script(EXIT_ID, track([(0, [op(38, 3, 0)])]))


def exit_(x, floor, ident):
    """The exit: the level ends once the player steps into the box."""
    return box(TRIGGER, ident, x, floor - 89, 60, 90, 4, f9=EXIT_ID)


def secret(x, floor, ident):
    """A secret (kind 5 action 13, Actor.applyInteraction): standing in the box on the floor, FIRE
    runs the script and counts the Tables.SPAWN_TABLE entry with the id in [9], which unlocks an
    assassin of the guild (Game.setGuildRecord)."""
    return box(TRIGGER, ident, x, floor - 89, 30, 90, 13, f9=ident)


def secret_scripts(ident, text):
    """The secret's script, a one-line message (level text [text]), and an empty script under the
    id's low byte: the ids are above 255, so after a respawn from before the secret was taken and a
    checkpoint touched, the record's variant is that byte; FIRE there then finds a script (and counts
    nothing) instead of failing on every frame."""
    return script(ident, track([(0, [op(107, text, 40)])])), script(ident & 0xff)


# ---- level 1: one of each thing the in-level jobs need ----
L1_ROWS = [
    '#...............................##.............................#',
    '#...............................##.............................#',
    '#...............................##.............................#',
    '#.......................tL##L...##.............................#',
    '#.......................c####...##.............................#',
    '#.......L#L.............c####...##.............................#',
    '#.......###.............c####...##.............................#',
    '#.......###.............c####...##.............................#',
    '#############...####^^^###########################...###########',
    '#############xxx##################################xxx###########',
]
FLOOR = 8 * TILE - 1          # feet of a standing actor (y = 239)
T = lambda col: col * TILE    # left edge of a column


def level1():
    ids = iter(range(1, 100))
    sign, guard, door_b, door_a = next(ids), next(ids), next(ids), next(ids)
    r = [
        rec(PLAYER, 0, T(1) + 15, FLOOR),
        # sign (kind 8 action 4): text [11] of page 1+level while the player stands in the box
        box(TOUCH, sign, T(2), FLOOR - 89, 90, 90, 4, f11=1),
        # ledge to grab and climb: the block at columns 8-10 (edges 'L' = 19)
        # pit (tile 1 at columns 13-15) and checkpoint (kind 2; its box is sprite 2's anim 0 box)
        rec(CHECKPOINT, next(ids), T(17) + 15, FLOOR),
        # secret 417 just short of the checkpoint: touching the checkpoint after taking it keeps it
        # taken and counted through later deaths (sprite 13, drawn over a player standing in a
        # secret, comes with the hint icon at door A)
        secret(T(16), FLOOR, 417),
        # spikes (tile 2 at columns 20-22) and a hook point above them (kind 4 action 114)
        rec(USE, next(ids), T(21) + 15, FLOOR - 90, 114, f8=-1, f9=-1),
        # climbable wall (tile 11, column 24) up the block at columns 25-28
        # door A (kind 4 action 0, [9] = spawn id of door B) past the wall at columns 32-33,
        # and a hint icon (kind 12 action 6; it also flags sprite slot 13 for the level)
        rec(USE, door_a, T(30) + 15, FLOOR, 0, f8=0, f9=door_b),
        box(FX, next(ids), T(30), FLOOR - 89, 30, 90, 6),
        rec(USE, door_b, T(35) + 15, FLOOR, 0, f8=-1, f9=-1),
        # dialog (kind 8 action 21, texts [11]..[13]) and one-shot message (kind 8 action 20, text
        # [11]); the message removes itself while another banner is up, so it lies two screens
        # (960 px) past the camera's centre at the start, where the sign's banner is up
        box(TOUCH, next(ids), T(38), FLOOR - 89, 30, 90, 21, f11=3, f12=-1, f13=4),
        box(TOUCH, next(ids), T(41), FLOOR - 89, 30, 90, 20, f11=2, f12=-1),
        # guard (kind 9, walking state 3): patrols [7] tiles left and [8] right of x; [9] = -1 no anchor
        rec(GUARD, guard, T(42) + 15, FLOOR + 1, 3, f7=2, f8=2, f9=-1),
        # timed section: starts when the guard ([12]) is down (kind 8 action 31, [15] seconds),
        # a race marker (action 33) and the stop line (action 34)
        box(TOUCH, next(ids), T(44), FLOOR - 89, 30, 90, 31, f12=guard, f15=30),
        # swing (kind 11): pivot at x, y; [7] = chain length in 8-px links; over the pit at 50-52
        rec(SWING, next(ids), T(51) + 15, T(4), 0, f7=10),
        box(TOUCH, next(ids), T(55), FLOOR - 89, 30, 90, 33, f12=-1, f15=0),
        box(TOUCH, next(ids), T(56), FLOOR - 89, 30, 90, 34, f12=-1),
        # pickup (kind 3 action 43; [9] = -1 no owner)
        rec(ITEM, next(ids), T(57) + 15, FLOOR, 43, f9=-1),
        # cutscene trigger (kind 5 action 1; [9] = script id 1)
        box(TRIGGER, next(ids), T(59), FLOOR - 89, 30, 90, 1, f9=1),
        exit_(T(61), FLOOR, next(ids)),
    ]
    s = scripts(
        # script 1: camera pan to the guard area and back; a sound, a message, a dialog page and a
        # timed FIRE prompt (success runs script 2, a miss script 3)
        script(1,
               track([(40, [op(12, T(42), 200)]), (80, [op(12, T(59), 200)])]),
               track([(0, [op(102, 10), op(107, 5, 40)]),
                      (85, [op(39, 0, 6, 6)]),
                      (90, [op(105, 32)]),
                      (135, [op(106, 2, 3)])])),
        script(2, track([(0, [op(107, 7, 40)])])),
        script(3, track([(0, [op(107, 8, 40)])])),
        EXIT_SCRIPT, *secret_scripts(417, text=9))
    return level(L1_ROWS, r, s)


# ---- levels 2-7: player, floor and exit; the last one also holds the boss ----
PLAIN_ROWS = ['#' + '.' * 18 + '#'] * 7 + ['#' * 20] * 2


def plain(n):
    """Level n (2-7): its secrets (Tables.FLAG_BYTES counts them) at columns 5 and 9, level 4's
    hook to lock onto and level 7's boss."""
    floor = 7 * TILE - 1
    r = [rec(PLAYER, 0, T(1) + 15, floor), exit_(T(17), floor, 1)]
    ids = {2: (300, 302), 3: (355,), 5: (399,)}.get(n, ())
    for col, ident in zip((5, 9), ids):
        r.append(secret(T(col), floor, ident))
        # a hint icon over it (kind 12 action 6): it also loads sprite 13, which the game draws
        # over a player standing in a secret (Actor.onChargeSpot)
        r.append(box(FX, ident + 1000, T(col), floor - 89, 30, 90, 6))
    if n == 4:
        # lock-on target of item 2 (Actor.selectTarget: kind 3 action 8 above the player within
        # 280 px); FIRE throws the rope to it and the player flies to the actor [10] names (the exit)
        r.append(rec(ITEM, 2, T(9) + 15, floor - 120, 8, f9=-1, f10=1))
    if n == 7:
        r.append(rec(BOSS, 2, T(11), floor))
    s = scripts(EXIT_SCRIPT, *[x for i in ids for x in secret_scripts(i, text=1)])
    return level(PLAIN_ROWS, r, s)


def files(pack):
    out = {'7': pack(level1())}
    for n in range(8, 14):
        out[str(n)] = pack(plain(n - 6))
    return out
