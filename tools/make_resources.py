#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (jar-root files named 0 .. 16).

Run from the project's root: python3 tools/make_resources.py
Formats are the ones the game's own readers parse (Game's pack reader, string table, text pages,
level packs, and TextRenderer's sprite layout). The art is blank placeholder art and the sounds are
silent; the texts are plain short texts written for this game.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    """Single-chunk pack: u16 count, u16 chunkCount=1, u16 chunkStart=0, u32 offsets[count+1],
    then each entry as one header byte and its payload (None = empty entry)."""
    n = len(entries)
    data = []
    for e in entries:
        if e is None:
            data.append(b'')
        elif isinstance(e, tuple):
            data.append(bytes([e[0]]) + e[1])
        else:
            data.append(b'\0' + e)
    offs = [10 + 4 * n]
    for d in data:
        offs.append(offs[-1] + len(d))
    return struct.pack('<HHH', n, 1, 0) + struct.pack('<%dI' % (n + 1), *offs) + b''.join(data)


def short_array(values):
    """readObject's short[] of i16 LE values (header 0x19: type 1, kind 1, u16 length)."""
    return struct.pack('<BH', 0x19, len(values)) + struct.pack('<%dh' % len(values), *values)


def text_page(strings):
    """u32 count, u32 end[count] (cumulative ends), then the UTF-8 string data."""
    blobs = [s.encode('utf-8') for s in strings]
    ends, total = [], 0
    for b in blobs:
        total += len(b)
        ends.append(total)
    return struct.pack('<I', len(blobs)) + struct.pack('<%dI' % len(blobs), *ends) + b''.join(blobs)


def png(width, height, rgba):
    """A plain single-colour RGBA PNG."""
    raw = b''.join(b'\0' + bytes(rgba) * width for _ in range(height))
    def chunk(kind, body):
        c = kind + body
        return struct.pack('>I', len(body)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def silent_midi():
    """A MIDI file with one track that holds only a short pause and its end."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- /16 page 0: interface strings, by the index the code reads ----
PAGE0 = {
    0: 'Main menu', 1: 'New game', 2: 'Continue', 3: 'Select level', 4: 'Options', 5: 'Game',
    6: 'Help', 7: 'About', 8: 'Exit', 9: 'Press 5', 10: 'Level', 11: 'Resume', 12: 'Restart',
    13: 'Pause', 14: 'Exit the game?', 15: 'Yes', 16: 'No', 17: 'OK', 18: 'Back',
    19: 'Menu', 20: 'Skip', 21: 'Next', 22: 'On', 23: 'Off', 24: 'Score', 25: 'Time',
    26: 'Loading', 27: 'Quit to the main menu?',
    28: 'Version %s0 \nA game for this phone.\n\nMade by its developers.\n\nThanks for playing!',
    29: 'Lives', 30: 'Coins', 31: 'Keys', 32: 'Mode', 33: 'Normal', 34: 'Hard', 35: 'Expert',
    36: 'Results', 37: 'Enemies', 38: 'Items', 39: 'Time', 40: 'Alerts', 41: 'Coins',
    42: 'Total', 43: 'Best', 44: 'Bonus',
    45: 'Upgrade gained',
    46: 'Move with 4 and 6, jump with 2, crouch with 8.\nPress 5 to act.',
    47: 'Climb walls and grab ledges.\nHide from the guards.',
    48: 'Reach the exit to end the level.\nPause with the right soft key.',
    49: 'Help', 50: 'Page', 51: 'of', 52: 'Level complete',
    53: 'The end.\nThanks for playing!',
    54: 'Checkpoint', 55: 'Saved', 56: 'Game over',
    57: 'Press 5 to start', 58: 'Mission failed',
    59: 'Level complete', 60: 'Health', 61: 'Ammo',
    62: 'A game made for this phone', 63: 'Loading', 64: 'Sound is on', 65: 'Get ready',
    66: 'Hint', 67: 'Door locked', 68: 'Key found', 69: 'Ready',
    70: 'Chapters', 71: 'Choose a chapter', 72: 'Chapter',
    73: 'All progress will be lost.\nGo on?', 74: 'Continue?', 75: 'Time',
    76: 'Start', 77: 'Select', 78: 'Cancel', 79: 'Done',
    80: 'Music', 81: 'Sound fx', 82: 'Vibration', 83: 'Language', 84: 'Reset progress',
    85: 'Level 1', 86: 'Level 2', 87: 'Level 3', 88: 'Level 4', 89: 'Level 5', 90: 'Level 6',
    91: 'Level 7', 92: 'More games',
    93: 'The end.\nHard mode is now open.', 94: 'The end.\nExpert mode is now open.',
    95: 'Paused', 96: 'Quick play', 97: 'Quick play',
    98: 'Quit to the main menu?', 99: 'There is no progress to reset.', 100: 'Progress reset. Press OK.',
    101: 'Guild', 102: 'Go to the guild?', 103: 'Difficulty',
    104: 'Reward', 105: ' xp', 106: 'Success', 107: 'Fail', 108: ' left, rank ', 109: 'Assign',
    110: 'Top rank', 111: 'Regions', 112: 'Missions', 113: 'Guild', 114: 'Start the mission?',
    115: 'Progress', 116: 'Mission done', 117: 'Mission failed',
    118: 'Well done.',
    119: 'Level 1\nGet over the wall and reach the exit.',
    120: 'Level 2\nCross the roofs.', 121: 'Level 3\nFind the way down.',
    122: 'Level 4\nGet past the guards.', 123: 'Level 5\nCross the market.',
    124: 'Level 6\nClimb the tower.', 125: 'Level 7\nFace the leader.',
    126: 'Restart the level?', 127: 'From the checkpoint', 128: 'From the start',
    129: 'Restart from the checkpoint?', 130: 'Restart from the start?',
    131: 'On', 132: 'Off', 133: 'Level', 134: 'Play', 135: 'Play', 136: 'Hold on.',
    137: 'Support', 138: 'Difficulty',
}


def page0():
    return [PAGE0.get(i, '-') for i in range(139 + 1)]


def page8():
    """Guild page: region names and texts, and each region's eight missions (Tables.ROW_CELLS)."""
    s = ['-'] * 37
    for r, (off, name) in enumerate(zip((0, 13, 26), ('North', 'Harbour', 'Hills'))):
        s[off] = name
        s[off + 1] = 'Region of the ' + name.lower() + '.'
        for m in range(8):
            s[off + 2 + m] = '%s mission %d' % (name, m + 1)
    return s


def level_page(level):
    """Page 1 + level: the texts the level's signs, messages, dialogs and scripts name by index;
    a leading digit and space give a dialog line's portrait."""
    if level == 0:
        return ['Level 1', 'Climb the wall ahead. Press 2 to jump.', 'A guard is near.', '0 Halt! Who goes there?',
                '1 Only a traveller.', 'Look over there.', '0 The way out is past the guard.', 'Well done.', 'Too slow.',
                SECRET]
    return ['Level %d' % (level + 1), SECRET]


SECRET = 'A secret: an assassin joins the guild.'


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    # /0: not a pack; the MIME types that /3's entries name by index.
    types = [b'audio/midi', b'audio/x-wav']
    files['0'] = bytes([len(types)]) + b''.join(bytes([len(t)]) + t for t in types)
    # /1: the sine table, 256 ints scaled by 256.
    files['1'] = pack([struct.pack('<256i', *[int(round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256)])])
    # /3: 19 silent MIDI sounds (music 0-4, effects 5-18); the header byte is the MIME index in /0.
    files['3'] = pack([(0, silent_midi()) for _ in range(19)])
    # /16: text pages; 0 interface, 1-7 levels, 8 guild.
    files['16'] = pack([text_page(page0())] + [text_page(level_page(k)) for k in range(7)] + [text_page(page8())])
    try:
        import sprites
        files.update(sprites.files(pack, png, short_array))
    except ImportError:
        pass
    try:
        import levels
        files.update(levels.files(pack))
    except ImportError:
        pass
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
