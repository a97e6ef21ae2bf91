#!/usr/bin/env python3
"""Writes the resource packs of the MIDlet into src/main/resources, in their plainest working form.

Run from anywhere:  python3 tools/make_resources.py
The output is committed; run this again after changing the data below.

Formats (see the top of the pack reader in src/main/java/BaseCanvas.java and Sprite.java):

* Pack file "/N" (big-endian): u16 G, G x u16 first record of each group (one group: {0}),
  u16 N, N x u32 record length, then the N record bodies. A record of length 0 reads as absent.
* Array encoding (big-endian), used by /15 and the text pack: u8 tag (1 short[], 2 short[][],
  3 short[][][], 4 byte[][]); short[] = u16 n, n x s16; short[][] = u16 n, n x short[] (no tag);
  short[][][] likewise; byte[][] = u16 n, n x (u16 m, m bytes).
* Sprite (Sprite.loadSprite, little-endian, version 1503): u16 version, u32 flags, modules,
  frame-modules, frames, anim-frames, anims, then the pixel block when flag 0x1000000 is set.
  Every sprite here but the map tiles (/17) and the role body (/12), which are plain filled boxes,
  is a blank placeholder: bitmap modules without pixels draw nothing. The few
  sprites whose cached images the code reads (copyAlphaFromSprite, setAlphaAll) carry one palette
  of one transparent colour and 1x1 modules of that colour, so they have images but show nothing.
* Text pack "/t8" (BaseCanvas.packName(8)): record 0 is a byte[][] whose element i is the UTF-8
  text of id i. Every id up to the highest one the code uses shows itself as "#<id>".
* /15: the game-data arrays by record (GameState3.loadGameData/loadStaticArrays); record 11 is
  the GUI layout data GameState3.guiLayouts[guiId][entry][slot] that GuiController draws.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ------------------------------------------------------------------------------------------------
# Encoders


def pack(records):
    """A pack of one group holding records (bytes; b'' for an absent record)."""
    out = struct.pack('>HHH', 1, 0, len(records))
    out += b''.join(struct.pack('>I', len(r)) for r in records)
    return out + b''.join(records)


def shorts(values):
    return struct.pack('>H', len(values)) + b''.join(struct.pack('>h', v) for v in values)


def arr1(values):
    return b'\x01' + shorts(values)


def arr2(rows):
    return b'\x02' + struct.pack('>H', len(rows)) + b''.join(shorts(r) for r in rows)


def arr3(blocks):
    out = b'\x03' + struct.pack('>H', len(blocks))
    for rows in blocks:
        out += struct.pack('>H', len(rows)) + b''.join(shorts(r) for r in rows)
    return out


def bytes2(rows):
    return b'\x04' + struct.pack('>H', len(rows)) + b''.join(struct.pack('>H', len(r)) + r for r in rows)


def sprite(frames=128, anims=80, w=1, h=1, modules=1, palette=False, aframes=2, anim0=1, sized=()):
    """A blank sprite: `modules` bitmap modules of w x h, 3 frame-modules on module 0 (a font reads
    frame-modules 0..2 of frame 0), `frames` frames of one frame-module, `aframes` anim-frames
    (frame 0, time 1), anim 0 of `anim0` anim-frames and the other `anims` - 1 of one. With
    palette, one palette of one transparent 1555 colour and each module's pixels (encoding 10225)
    follow, so its images can be cached. Each (frame, fw, fh) of `sized` (not with palette) gives
    that frame a module of its own of fw x fh, centred on the point it is drawn at (the size the
    code measures with getWidth/getHeight)."""
    flags = 0x1000 | (0x1000000 if palette else 0)
    out = struct.pack('<HI', 1503, flags)
    out += struct.pack('<H', modules + len(sized)) + bytes([0, w, h]) * modules
    out += b''.join(bytes([0, fw, fh]) for _, fw, fh in sized)
    out += struct.pack('<H', 3 + len(sized)) + bytes([0, 0, 0, 0]) * 3
    out += b''.join(bytes([modules + i, -(fw // 2) & 0xFF, -(fh // 2) & 0xFF, 0])
                    for i, (_, fw, fh) in enumerate(sized))
    starts = dict((f, 3 + i) for i, (f, _, _) in enumerate(sized))
    out += struct.pack('<H', frames) + b''.join(struct.pack('<BH', 1, starts.get(f, 0)) for f in range(frames))
    out += struct.pack('<H', aframes) + bytes([0, 1, 0, 0, 0]) * aframes
    out += struct.pack('<H', anims) + bytes([anim0, 0, 0]) + bytes([1, 0, 0]) * (anims - 1)
    if palette:
        # pixel format 0x5515, 1 palette of 1 colour (0x0000: top bit clear = transparent),
        # encoding 10225 (0x27F1): a run byte 0x80 + n then the index repeats it n times
        out += struct.pack('<HBBH', 0x5515, 1, 1, 0) + struct.pack('<H', 10225)
        area = w * h
        runs = b''
        while area > 0:
            n = min(area, 127)
            runs += bytes([0x80 + n, 0])
            area -= n
        out += (struct.pack('<H', len(runs)) + runs) * modules
    return out


def boxes(colors, w, h, dx=0, dy=0, frames=256, anims=128):
    """A visible sprite: module i is a w x h box filled with ARGB colors[i] (module type 0xFE,
    drawn with fillRect), 3 frame-modules on module 0 at dx, dy, `frames` frames of one
    frame-module and `anims` anims of one anim-frame, so every frame and anim draws box 0."""
    out = struct.pack('<HI', 1503, 0x1000)
    out += struct.pack('<H', len(colors)) + b''.join(b'\xfe' + struct.pack('<I', c) + bytes([w, h])
                                                     for c in colors)
    out += struct.pack('<H', 3) + bytes([0, dx & 0xFF, dy & 0xFF, 0]) * 3
    out += struct.pack('<H', frames) + bytes([1, 0, 0]) * frames
    out += struct.pack('<H', 2) + bytes([0, 1, 0, 0, 0]) * 2
    out += struct.pack('<H', anims) + bytes([1, 0, 0]) * anims
    return out


UI = sprite()                                   # UI sprites: frames 0..127, anims 0..79
WORLD = sprite(frames=256, anims=128)           # world sprites: indices chosen by server data
# The window parts (/13 sprite 5, GameState3.widgetSprite): anim 0 is the menu backdrop, one
# anim-frame per row of the main menu (GameMenus.drawStatusCounter draws its last, the submenus
# GuiController.drawEntryList its 8th); it also holds the small icons GameState3.drawItemIcon draws
# by a byte (item icons, the ticket kind's mark 118), so it has 255 anim-frames (its most).
WIDGETS = sprite(frames=256, anims=128, aframes=255, anim0=255)
IMAGES = sprite(palette=True)                   # blank, with a cached image per module
# The skin sprite (/11 record 12, GameController.iconSprite): frame 31 is a row of the role list's
# menu (GameController.runRoleSelect steps its rows by its height, 20, and frames them 72 wide),
# frames 27 and 28 the tabs of the panel after entering (GameMenus.handleTabPanel, three from
# x 40 over the list at y 63) and the two buttons of a question (GuiController.paintScreen).
ICONS = sprite(sized=[(27, 54, 18), (28, 54, 18), (31, 72, 20)])
FONT = sprite(w=6, h=12)                        # monospaced blank glyphs of 6 x 12
# The tile layer (Button.drawSingleLayer) draws module <cell value> of this sprite in each cell of
# 32 x 8 px (GameController: Button.initTileLayer(..., 32, 8) for map type 0): 0 and 2 are two
# shades of ground, 1 is a wall; the stand-in's map (stubs/src/standin/WorldMap.java) uses them.
TILES = boxes([0xFF2F4F2F, 0xFF8B8378, 0xFF3A5F3A], 32, 8)
# A role's body (GameState3.bodySprites, the player's sprite in PlayerController.attachSprite):
# a 12 x 24 box standing on the role's position.
ROLE = boxes([0xFFE0C040], 12, 24, dx=-6, dy=-24)

# ------------------------------------------------------------------------------------------------
# Text pack: "#<id>" for every id up to the highest literal id (getText(1936)).

HIGHEST_TEXT_ID = 1936
TEXTS = bytes2([('#%d' % i).encode('utf-8') for i in range(HIGHEST_TEXT_ID + 1)])

# ------------------------------------------------------------------------------------------------
# GUI layout data: GameState3.guiLayouts[guiId][entry][slot] (/15 record 11), read by
# GuiController.draw/getGuiValue/prepareGui/handleGuiKey and by the screens. Slot 0 of an entry
# is its type (GuiController.draw: 5 rectangle, 10 text, 14 sprite, 16 origin, 17 text block...).
# Blocks no screen of the start, login, server list, role select, creation or world reads stay
# empty: drawGui on an empty block draws nothing.


def rect(x, y, w, h):
    """A type-5 entry: a box (slots 1..4) that GuiController.draw outlines; the screens also read
    these slots as the focus frame of a selected row (MapScreen.drawStyledFrame)."""
    return [5, x, y, w, h]


def text(text_id, x, y, anchor=20):
    """A type-10 entry: text id (slot 1) of the text table (slot 5 = 0) at x, y with anchor."""
    return [10, text_id, x, y, anchor, 0]


WHITE = [2, -1, -1]     # type 2: pen colour (slot 1 << 16) + (slot 2 & 0xFFFF) = 0xFFFFFFFF
NOTHING = [0]           # a type no draw, prepare, key or release step acts on

GUI_COUNT = 73          # the highest gui id used is 72 (GameState3.renderWorld: drawGui(72))
GUI = {
    # 0: sprite descriptors [id, type, index] for findSprite (type-14 entries); none are drawn.
    0: [],
    # 2: the world's HUD (GameState3.renderWorld: drawWindow(2)): type-18 entries [18, panel, x, y]
    # draw GameState3.drawStatusPanel: panel 0 the player's hp/mp bars at the top left, panel 1
    # the target's, left of the radar (the panel moves 61 px left while the radar shows).
    2: [[18, 0, 0, 0], [18, 1, 120, 0]],
    # 3/4: registration (state 13, GameController.runRegisterScreen). 3 is drawn; 4 holds the focus
    # box of each cell of cellTable02 in order (151 name, 152 password, 155 confirmation, 170
    # send, 10 to login), read at getSelectedIndex(). The screen draws the entered values at
    # x 113, y 71/102/132.
    3: [WHITE, text(151, 20, 71), text(152, 20, 102), text(155, 20, 132),
        rect(30, 180, 80, 22), text(170, 70, 184, 17), rect(130, 180, 80, 22), text(10, 170, 184, 17)],
    4: [rect(108, 68, 112, 20), rect(108, 99, 112, 20), rect(108, 129, 112, 20),
        rect(30, 180, 80, 22), rect(130, 180, 80, 22)],
    # 5/6: login (state 14, GameController.runLoginScreen); 6 is the focus box of each cell of
    # cellTable03 (151, 152, 167, 148, 147, 168, 169). The screen draws the values at x 117,
    # y 74/115, the remember mark at 64,146 and the labels of 148/147/168/169 at y 190/241.
    5: [WHITE, text(151, 20, 74), text(152, 20, 115), text(167, 80, 140)],
    6: [rect(112, 71, 112, 20), rect(112, 112, 112, 20), rect(56, 138, 112, 20),
        rect(44, 186, 80, 22), rect(139, 186, 80, 22), rect(44, 237, 80, 22), rect(139, 237, 80, 22)],
    # 41/42: feedback (state 10, GameMenus.handleFeedback, cellTable17): 41 is drawn; 42 is
    # the focus box of each cell (830 the text, drawn from x 25, y 85; the categories 827, 828 and
    # 829, whose mark is drawn at x 180, y 206/227/248).
    41: [WHITE, text(830, 20, 62), text(827, 30, 206), text(828, 30, 227), text(829, 30, 248)],
    42: [rect(20, 80, 200, 118), rect(20, 203, 200, 20), rect(20, 224, 200, 20), rect(20, 245, 200, 20)],
    # 43: the ticket's form (state 9, GameMenus.handleTicketForm editing, cellTable25): the
    # focus box of each row (1100, 1101, the choices 1102/1103, 204), drawn 21 apart under the
    # header, which is one line for the stand-in's kinds.
    43: [rect(12, 74 + 21 * i, 200, 20) for i in range(5)],
    # 46: change password (state 60, runPasswordScreen): entry 14 is the type-30 grid whose cells
    # are entry indexes (5 sends, 7 goes back, the others open the form); the values are drawn
    # at x 112, y 72/102/132/162.
    46: [WHITE, rect(108, 68, 112, 20), rect(108, 98, 112, 20), rect(108, 128, 112, 20),
         rect(108, 158, 112, 20), rect(30, 200, 80, 22), NOTHING, rect(130, 200, 80, 22)]
        + [NOTHING] * 6 + [[30, 1, 6, 1, 2, 3, 4, 5, 7]],
    # 55/57: account security (state 69, runAccountSecurity): the focus box of each row of the phone
    # panel (3 rows; the number is drawn at x 25, y 76/126) and of the detail form (6 rows; its
    # values are drawn inside rows 0..4).
    55: [rect(20, 72, 200, 20), rect(20, 122, 200, 20), rect(84, 200, 72, 20)],
    # 72: the world (GameState3.renderWorld): the team panel, the avatar widget (type 18) of
    # GameState3.drawStatusPanel mode 2 at x 0, y 110: a row of bars per other team member.
    72: [[18, 2, 0, 110]],
    57: [rect(100, 60 + 30 * i, 120, 20) for i in range(5)] + [rect(84, 220, 72, 20)],
    # 50/60: the values the switches of menu 1206 write (PacketHandler.readStatusBar,
    # handleStatusDisplay: 50's colour entries 4 and 15 and texts 5, 10, 16; readTimedTask,
    # readCoordinates, readCounter: 60's texts 5, 15, 16, 17), kept in string table 5. No screen
    # draws either block.
    50: [NOTHING] * 4 + [WHITE, [10, -1, 20, 40, 20, 5]] + [NOTHING] * 4 + [[10, -1, 20, 60, 20, 5]]
        + [NOTHING] * 4 + [WHITE, [10, -1, 20, 80, 20, 5]],
    60: [NOTHING] * 5 + [[10, -1, 20, 40, 20, 5]] + [NOTHING] * 9
        + [[10, -1, 20, 60 + 20 * i, 20, 5] for i in range(3)],
}

# EditForm layouts: GameState3.formLayouts[mode][row] (/15 record 13). Row types: [0, label text,
# max size, constraints] a text field; [4, label text, choice type, EditForm.stringIdTable row] a
# choice group; [1, 0, text] the OK command and [1, 1, text] the back command (text 10), told
# apart by EditForm.commandAction by their label: 9 confirms, 466 sends a chat message, 467 keeps
# a page; [3, label text] a string item. Modes 0..30 exist; the forms of registration (0), login
# (1), character creation (2), the profile rows (3, 4, 5, state 71), the chat message (7:
# recipient 460, text 461, channel 450) and the page of the page composer (8, state 48), the text
# of a service (10 and 11, state 35; its label is that of form 30, 1433), the stall's name and
# advertisement (12, state 56) and an item's price on it (13: the money units 350 and 351 that
# -400 shows, the count 348 of the priced-count prompt), the feedback text (14, state 10), the
# ticket (15, 16, state 9), the phone number and its repetition (17, states 59 and 69), password
# change (18: name, old password, new password and its repetition, as EditForm.validate reads
# them), the real-name form of state 69 (23: name, choice of EditForm.stringIdTable row 1, id
# number, choice of row 2, phone, as fillFields and commandAction read them; the labels' ids are
# not shown by the code) and the server's choice list (28, -1719: one exclusive choice group
# under its title 1425) have their fields; the text form 30 (-1726) appends its own fields.
FORMS = {
    0: [[0, 151, 11, 0], [0, 152, 10, 0], [0, 155, 10, 0], [1, 0, 9], [1, 1, 10]],
    1: [[0, 151, 11, 0], [0, 152, 10, 0], [1, 0, 9], [1, 1, 10]],
    2: [[0, 201, 10, 0], [1, 0, 9], [1, 1, 10]],
    # 3/4/5: the rows of the own profile (state 71, MenuScreen.handleProfile): a text (up to
    # 10, EditForm.validate), a text, and a number with a pair of two-digit numbers; the page
    # gives them no label of their own, so each shows the page's title 1362.
    3: [[0, 1362, 10, 0], [1, 0, 9], [1, 1, 10]],
    4: [[0, 1362, 20, 0], [1, 0, 9], [1, 1, 10]],
    5: [[0, 1362, 3, 2], [0, 1362, 2, 2], [0, 1362, 2, 2], [1, 0, 9], [1, 1, 10]],
    6: [[0, 201, 10, 0], [1, 0, 9], [1, 1, 10]],     # a role's name for a list of state 32
    7: [[0, 460, 10, 0], [0, 461, 32, 0], [4, 450, 1, 0], [1, 0, 466], [1, 1, 10]],
    8: [[0, 461, 32, 0], [1, 0, 467], [1, 1, 10]],
    10: [[0, 1433, 20, 0], [1, 0, 9], [1, 1, 10]],
    11: [[0, 1433, 20, 0], [1, 0, 9], [1, 1, 10]],
    12: [[0, 1149, 10, 0], [0, 1150, 20, 0], [1, 0, 9], [1, 1, 10]],
    13: [[3, 1152], [0, 350, 6, 2], [0, 351, 2, 2], [0, 348, 3, 2], [1, 0, 9], [1, 1, 10]],
    14: [[0, 830, 100, 0], [1, 0, 9], [1, 1, 10]],
    # 15/16: the ticket (state 9): its two texts (letters and digits), named in EditForm.validate
    # by 157 and 158, and the third text (247, at most 10 wide)
    15: [[0, 157, 20, 0], [0, 158, 20, 0], [1, 0, 9], [1, 1, 10]],
    16: [[0, 247, 10, 0], [1, 0, 9], [1, 1, 10]],
    17: [[0, 817, 11, 3], [0, 155, 11, 3], [1, 0, 9], [1, 1, 10]],
    18: [[0, 151, 11, 0], [0, 152, 10, 0], [0, 153, 10, 0], [0, 155, 10, 0], [1, 0, 9], [1, 1, 10]],
    23: [[0, 1267, 10, 0], [4, 1268, 1, 1], [0, 1269, 18, 0], [4, 1270, 1, 2], [0, 1271, 11, 3],
         [1, 0, 9], [1, 1, 10]],
    28: [[4, 1425, 1, 0], [1, 0, 9], [1, 1, 10]],
    30: [[1, 0, 9], [1, 1, 10]],
}
FORM_COUNT = 31


# ------------------------------------------------------------------------------------------------
# Record layouts: GameState3.recordLayouts (/15 record 3), one row per layout index, read by
# BaseCanvas.readIntArray: a field's code is its wire form (0 string, 1/2/4 a signed int of that
# many bytes); X is a field that is not on the wire (it reads as the caller's default, -1). The
# stand-in (stubs/src/standin/Layouts.java) writes its records by the same rows. Indexes no code
# reads stay empty. The readers of each field: ../shared/design/layouts.md.

X = 3
ITEM = [4, 0, 2, 1, X, X, X, X, X, X, 1]   # items: id, name, icon, equip flag, ..., grade ([10])
LAYOUTS = {
    0: [4, 2, 2],                           # -207 team-map marker: unit id, x, y (at most 7)
    1: [2, 0, 0, 4, X, 4, 1, 1],            # -104 skill: id, name, description, .., flag, level
    2: [4, X, X, 4, X, X, 4],               # -302/-500 buff: id, .., order key, .., ms left
    3: [4],                                 # -304 stance tab (only its length is copied)
    4: [4, 0],                              # -1402 message row: id (sent back in 1401), text
    5: [2, 1, 2, 2, 1, 1],                  # -201 map object: sprite, anim, x, y, flags, palette
    # -203/-204 player: type, id, name, seed, team, career, level, x, y, faction, hp, hp max, mp,
    # mp max, 3 looks, body, text, alt label, alt colour, sub label, sub colour, label kind, target
    7: [1, 4, 0, 1, 1, 1, 1, 2, 2, 1, 4, 4, 4, 4, 2, 2, 2, 2, 0, 0, 4, 0, 4, 1, 4],
    # -203/-204 NPC or monster: type, id, name, level, team, x, y, faction, hp, hp max, mp,
    # mp max, template, .., .., heading, target, icon
    8: [1, 4, 0, 1, 1, 2, 2, 1, 4, 4, 4, 4, 2, X, X, 1, 4, 1],
    10: [4, 0, X, X, X, X],                 # -602/-603 choice row: id, text (6 are copied)
    11: ITEM + [2, 1],                      # items of kinds 1/3/4: + skill id, hotkey slot
    12: ITEM, 13: ITEM, 14: ITEM, 15: ITEM, 16: ITEM,
    20: [4, 0], 21: [4, 0],                 # -312 / -1003 rows (kept, not shown)
    # -1004 own profile, sent back whole in 1004: texts [2] and [4], numbers [11]..[13]
    22: [X, X, 0, X, 0, X, X, X, X, X, X, 4, 4, 4],
    23: [4, 0],                             # -1203 request: id (the payload of 1201/1202), name
    # -1300/-1312 team member: id, name, .., tier frame, hp, hp max, mp, mp max, level, bars
    24: [4, 0, X, 1, 4, 4, 4, 4, 1, 1],
    25: [4, 0], 26: [4, 0], 38: [4, 0],     # -903 / -909 / -1901 tree rows: id, title
    27: [2, 0],                             # -701 group member: id (sent in 706-708), name
    # -702/-703 (and -1615) tables: header, list 1 ([3], [4] unsigned), lists 2 and 3; the
    # headers and the first lists of both replies have equal lengths (one stride for both)
    28: [0], 29: [0, 4, 4, 2, 2], 30: [4, 0], 31: [0, 4], 52: [0], 53: [0, 4, 4, 2, 2],
    33: [X, 0, X, X, X, X, 2, 2],           # -710 map NPC row: name, x, y
    35: [2, X, X, X, X, X, X, 4, 4],        # -203/-303 effect: id, .., x, y (fixed point)
    36: [0, 4],                             # -911 rank row
    37: [0, 4, 4, 2],                       # -906 option: text, .., .., uses left
    # -1701/-1702/-1703/-1723 service page rows, told apart by their lengths: id, text, numbers
    39: [4, 0], 40: [4, 0, 4], 41: [4, 0, 4, 4], 43: [4, 0, 4, 4, 4],
    42: [0, 2, 2, 2],                       # -1724 page header: text, button text ids
    44: [4], 45: [4], 46: [4],              # -310 / undispatched rows (kept, not shown)
    49: [1, 0],                             # -608 death option: kind (sent back in 2001), label
    47: [4, 0, 1],                          # -2801 region: id, title, marker
    48: [4, 0],                             # -2801 region child: id, title
    51: [0, 4],                             # -1614 titled table row
}
LAYOUT_COUNT = 54

# ------------------------------------------------------------------------------------------------
# /15 game data (GameState3.loadGameData / loadStaticArrays), by record.

GAME_DATA = {
    0: arr1([]),                    # equipLooks: rows of 13
    1: arr1([]),                    # npcLooks: rows of 4
    # frameTable: per group of action steps (Actor.pathGroup: a player's side 0..3, 4 for NPCs
    # and monsters) rows [action, animation, ms, speed px, next action]; a skill's action (its
    # id, the stand-in's 1100 + career * 100 + 1..3) plays 500 ms, then the unit stands (0)
    2: arr3([[[1100 + c * 100 + n, 0, 500, 0, 0] for c in range(4) for n in (1, 2, 3)]] * 4 + [[]]),
    3: None,                        # recordLayouts: the record layouts (filled below)
    4: arr1([]),                    # itemSpriteIds: item sprite ids -> records of /6
    5: arr1([]),                    # pluginSpriteIds: plugin sprite ids -> records of /7
    6: arr1([]),                    # actorSpriteIds: actor sprite ids -> records of /1
    7: arr1([0]),                   # tileSpriteIds: tile sprite ids -> records of /17
    # spriteIds: effect sprite ids -> records of /2 and /3 by position (GameState3.loadEffectSprites
    # and loadHitEffects load the first two): 100 is the mark over a map object that can be touched
    # (-604), 101 the world's target cursor (PlayerController.cursorActor)
    8: arr1([100, 101]),
    9: arr2([]),                    # GameScreenController.skillTable
    10: arr3([]),                   # GameScreenController.buffTable
    11: None,                       # guiLayouts: the GUI layout data (filled below)
    12: arr2([]),                   # spriteTable: rows [id, flag, groups of 9]
    13: None,                       # formLayouts: the EditForm layouts (filled below)
    14: arr1([]),                   # spriteIdMap: triples
    15: arr1([]),                   # mapSpriteIds: map sprite ids -> records of /5
    16: arr1([]),                   # layoutLooks: rows of 7
}


def main():
    GAME_DATA[11] = arr3([GUI.get(i, []) for i in range(GUI_COUNT)])
    GAME_DATA[13] = arr3([FORMS.get(i, []) for i in range(FORM_COUNT)])
    GAME_DATA[3] = bytes2([bytes(LAYOUTS.get(i, [])) for i in range(LAYOUT_COUNT)])
    packs = {
        '9': [UI],                                      # logo (frames 0, 1)
        '10': [UI, UI],                                 # splash background, progress bar
        't8': [TEXTS],                                  # text table
        # /11 UI: 0 frameSprite, 1 an Image (absent), 2..7 roleSprites, 8 bankSprite,
        # 9 merged into it (both need cached images), 10..11 unread, 12 iconSprite, 13 effectSprite
        '11': [UI, b'', UI, UI, UI, UI, UI, UI, IMAGES, IMAGES, b'', b'', ICONS, UI],
        '15': [GAME_DATA[i] for i in range(17)],
        '4': [arr1([1, 0, 1])] + [FONT] * 5,            # char table (every char -> glyph 1), fonts 1..5
        '0': [],                                        # opened before the sounds; nothing read
        '8': [b''] * 24,                                # 24 silent sounds
        # world
        '12': [ROLE, ROLE],                             # role sprites, loadSprite(3, 0..1)
        '2': [WORLD, WORLD],                            # effect sprites of spriteIds 100, 101
        # hit effect sprites of spriteIds 100, 101 (GameState3.loadHitEffects, type 8: palette 0
        # cached, so they have images)
        '3': [sprite(frames=256, anims=128, palette=True)] * 2,
        # base sprites 0..8 (loadSprite(0, i)); 7 gets setAlphaAll, so it has images
        '13': [WORLD] * 5 + [WIDGETS, WORLD, sprite(frames=256, anims=128, palette=True), WORLD],
        '17': [TILES],                                  # tile sprite id 0 (tileSpriteIds = {0})
        '7': [],                                        # plugins: none bundled (group table only)
        '1': [],                                        # actors: none bundled
        '6': [],                                        # items: none bundled
        '5': [],                                        # map sprites: none bundled
    }
    os.makedirs(OUT, exist_ok=True)
    for name, records in sorted(packs.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(records))


if __name__ == '__main__':
    main()
