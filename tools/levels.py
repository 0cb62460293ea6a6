#!/usr/bin/env python3
"""Write the level data into src/main/resources/.

Run from the repository root:  python3 tools/levels.py

It (re)writes, as plain data and flat-colour placeholders:
  /l0 ... /l5        stage maps of each level (GameCanvas.loadLevelData)
  /c                 actors and cut-scene sequences of all 16 stages (GameCanvas.loadLevelBlob,
                     loadActorData, loadScripts; Actor.loadFromBytes)
  /t11.png ... /t62.png   tile sheets, two per level (GameCanvas.levelImagePaths)
  /ra.png ... /rock.png   actor images (GameCanvas.menuImagePaths; /or.png and /or_01.png,
                     the drop's, come from make_resources.py)

Stages per level follow GameCanvas.stagesPerLevel {3, 3, 2, 3, 3, 2}. Every stage holds the
player near its start and an exit block at its end, and only enemies whose image that stage
has loaded (see STAGE_IMAGES). The sprite sheets, and so the actor image sizes, come from
tools/sheets.py.
"""

import os
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(os.path.dirname(TOOLS), "src", "main", "resources")
sys.dont_write_bytecode = True
sys.path.insert(0, TOOLS)
import sheets  # noqa: E402

STAGES_PER_LEVEL = [3, 3, 2, 3, 3, 2]   # GameCanvas.stagesPerLevel

# Actor images loaded in each global stage, worked out from GameCanvas.loadMainImages
# (0, 2, 8, 15 always), loadMenuImages (by level, at level start), loadStageExtraImages and
# unloadLevelImages (by global stage, on each stage change). Only these types may be placed.
STAGE_IMAGES = [
    {0, 2, 8, 1, 4}, {0, 2, 8, 1, 3}, {0, 2, 8, 1, 3},           # level 1
    {0, 2, 8, 3, 5}, {0, 2, 8, 4, 7}, {0, 2, 8, 4, 7, 9},        # level 2
    {0, 2, 8, 1, 3, 11}, {0, 2, 8, 11, 4, 7},                    # level 3
    {0, 2, 8, 3, 6, 12}, {0, 2, 8, 12, 5}, {0, 2, 8, 12, 5, 4},  # level 4
    {0, 2, 8, 3, 7, 10}, {0, 2, 8, 10, 4, 6}, {0, 2, 8, 10, 4, 5},  # level 5
    {0, 2, 8, 3, 4, 14}, {0, 2, 8, 14, 6, 13},                   # level 6
]

# GameCanvas.menuImagePaths: levelImages[type] = menuImagePaths[type].
IMAGE_NAMES = ["ra", "st", "tr", "hh", "wr", "fa", "so", "ma", "or", "st2",
               "st5", "st3", "st4", "ro", "rock", "or_01"]

# ---------------------------------------------------------------- map geometry

ROWS = 14          # 224 px: the camera (208 px high) rests at y 15
WALL_ROWS = 8      # rows 0-7: back wall, blocking
FLOOR = (8, 12)    # rows 8-12: the floor band, y 129..208 for an actor's feet
# Row 13: front curb, blocking. Collision tiles 4-10 block (Actor.applyMotion).
FLOOR_Y = 176      # the usual depth of the player and of the blocks
EMPTY = 127        # tile byte of an empty cell in layers 0 and 1

# Layer 0 sheet cells (t?1.png, 4 columns x 2 rows).
WALL_A, WALL_B, FLOOR_A, FLOOR_B, CURB, WALL_BASE, OBSTACLE, EXIT_FLOOR = range(8)
# Layer 1 sheet cells (t?2.png, 4 columns x 1 row).
WINDOW, BANNER, CRACK, LAMP = range(4)

# ---------------------------------------------------------------- PNG


def png(w, h, cells):
    """Opaque RGB PNG w x h; cells lists (x, y, w, h, (r, g, b)) filled in order."""
    rows = [bytearray(b"\0\0\0" * w) for _ in range(h)]
    for x, y, cw, ch, colour in cells:
        for row in rows[y:y + ch]:
            row[x * 3:(x + cw) * 3] = bytes(colour) * cw
    raw = b"".join(b"\0" + bytes(row) for row in rows)   # filter 0 on every row

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data)))

    header = struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)  # 8-bit RGB
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def shade(colour, k):
    """colour scaled by k, clamped to 0..255."""
    return tuple(max(0, min(255, int(c * k))) for c in colour)


# One base colour per level: wall, floor and decoration shades derive from it.
LEVEL_COLOURS = [(150, 110, 70), (70, 140, 70), (140, 140, 150),
                 (60, 100, 170), (120, 80, 150), (160, 60, 60)]


def tile_sheets(level):
    """(layer 0 sheet, layer 1 sheet) PNG bytes of level 0..5."""
    base = LEVEL_COLOURS[level]
    # Layer 0: 4 x 2 cells of 16x16; cell i sits at column i % 4, row i // 4.
    colours0 = [shade(base, 0.55), shade(base, 0.65), shade(base, 1.0), shade(base, 1.15),
                shade(base, 0.35), shade(base, 0.45), (40, 40, 40), (230, 210, 90)]
    cells0 = [((i % 4) * 16, (i // 4) * 16, 16, 16, c) for i, c in enumerate(colours0)]
    # Layer 1: 4 x 1 cells.
    colours1 = [(200, 220, 240), shade(base, 1.5), (30, 30, 30), (250, 240, 150)]
    cells1 = [(i * 16, 0, 16, 16, c) for i, c in enumerate(colours1)]
    return png(64, 32, cells0), png(64, 16, cells1)


# Flat colours of the bitmaps of each actor image, cycled per bitmap.
ACTOR_COLOURS = {
    0: [(220, 200, 160), (200, 180, 140), (255, 230, 120), (230, 120, 120),
        (160, 140, 110), (190, 170, 130), (120, 200, 230), (150, 110, 60)],
    1: [(170, 170, 160), (150, 150, 140)],
    2: [(140, 90, 40), (110, 110, 120), (170, 170, 180), (160, 110, 50), (130, 90, 40),
        (90, 60, 30), (190, 120, 80), (140, 90, 60)],
    3: [(120, 60, 30), (100, 50, 25), (220, 120, 40), (200, 80, 80), (80, 40, 20),
        (110, 70, 40), (170, 90, 40)],
    4: [(90, 160, 90), (70, 140, 70), (160, 230, 100), (200, 90, 90), (50, 100, 50),
        (80, 130, 80), (130, 200, 130)],
    5: [(150, 90, 160), (130, 70, 140), (220, 130, 230), (210, 90, 110), (90, 50, 100),
        (120, 80, 130), (180, 120, 190)],
    6: [(70, 90, 180), (50, 70, 160), (120, 160, 250), (200, 90, 120), (40, 50, 110),
        (70, 80, 150), (110, 130, 220), (250, 250, 120), (180, 220, 255)],
    7: [(180, 170, 60), (160, 150, 40), (250, 240, 110), (220, 100, 80), (110, 100, 30),
        (150, 140, 60), (210, 200, 100)],
    9: [(120, 100, 80)],
    10: [(90, 150, 150), (70, 130, 130)],
    11: [(150, 120, 90)],
    12: [(180, 80, 60), (160, 70, 50)],
    13: [(90, 30, 30), (70, 20, 20), (200, 40, 40), (230, 100, 100), (50, 10, 10),
         (80, 30, 30), (150, 40, 60)],
    14: [(110, 110, 110), (90, 90, 90)],
}


def actor_image(t):
    """PNG of actor type t: each bitmap of its sheet one flat colour, the rest black."""
    w, h = sheets.image_size(t)
    colours = ACTOR_COLOURS[t]
    cells = [(x, y, bw, bh, colours[i % len(colours)])
             for i, (x, y, bw, bh) in enumerate(sheets.type_sheet(t)['bitmaps'])]
    return png(w, h, [(0, 0, w, h, (0, 0, 0))] + cells)


# ---------------------------------------------------------------- maps


def stage_map(width, obstacles, decorations):
    """The three layers of a stage map, each a list of ROWS rows of width tile bytes.

    obstacles: (col, row, w, h, collision tile 4-10) blocks standing on the floor.
    decorations: (col, row, layer 1 tile) pieces on the back wall.
    """
    layer0, layer1, layer2 = [], [], []
    for y in range(ROWS):
        r0, r1, r2 = [], [], []
        for x in range(width):
            if y < WALL_ROWS - 1:
                r0.append(WALL_A if (x // 2) % 2 == 0 else WALL_B)
            elif y == WALL_ROWS - 1:
                r0.append(WALL_BASE)
            elif y <= FLOOR[1]:
                r0.append(EXIT_FLOOR if x >= width - 3 else (FLOOR_A if (x + y) % 2 == 0 else FLOOR_B))
            else:
                r0.append(CURB)
            r1.append(EMPTY)
            r2.append(4 if y < WALL_ROWS or y > FLOOR[1] else 0)
        layer0.append(r0)
        layer1.append(r1)
        layer2.append(r2)
    for col, row, w, h, tile in obstacles:
        for y in range(row, row + h):
            for x in range(col, col + w):
                layer0[y][x] = OBSTACLE
                layer2[y][x] = tile
    for col, row, tile in decorations:
        layer1[row][col] = tile
    return [layer0, layer1, layer2]


def map_entry(layers):
    """One /l entry (GameCanvas.loadLevelData): a skipped byte, then per layer u16 width
    (mapWidths), u16 height (mapHeights), two skipped bytes and width*height tile bytes, row by
    row. Layer 2 is the collision layer read by getTileAt."""
    out = bytearray(b"\0")
    for rows in layers:
        out += struct.pack(">HHxx", len(rows[0]), len(rows))
        for row in rows:
            out += bytes(row)
    return bytes(out)


# ---------------------------------------------------------------- actor records

FACE_LEFT = 1        # attribute bit 0 (Actor.loadFromBytes)
ALWAYS = 0x10        # spawns whatever the view (GameCanvas.updateActors)
NEVER = 4            # never spawned by the view; a checkpoint or a sequence spawns it


def record(kind, action, x, y, box, params=(), attrs=0):
    """One actor record, as Actor.loadFromBytes and GameCanvas.loadActorData read it:

    u16 length of what follows the first 6 bytes (16 + 2 * params)
    u8 type, u8 action
    u32 attributes: bit 0 faces left, bit 1 flips vertically; the low 16 bits are also the
        spawn flags (actorFlags): 0x10 always spawn, 4 never by the view
    u8 skipped, u8 parameter byte count (2 per parameter)
    s16 x, s16 y (pixels, the actor point: a figure's feet)
    s16 x1, y1, x2, y2: the box (pixels) that spawns the actor when it meets the view; for
        blocks 7 and 8 also the trigger box, and for block 1 x1 is the player's stop line
    s16 parameters (stateParams)
    """
    out = struct.pack(">HBBIBBhh4h", 16 + 2 * len(params), kind, action, attrs, 0,
                      2 * len(params), x, y, *box)
    return out + b"".join(struct.pack(">h", p) for p in params)


def column_box(x, half=24):
    """Spawn box: a column of the whole map height around x."""
    return (x - half, 0, x + half, ROWS * 16)


def player(x):
    # Type 0 becomes the player (Actor.enterPlayer); action 14 is idle.
    return record(0, 14, x, FLOOR_Y, column_box(x, 16), attrs=ALWAYS)


def fighter(kind, x, y, health, damage, points, drop=0, drop_kind=0, action=None):
    """An enemy of type 3, 4, 5, 6, 7 or 13, facing left (towards the player's start).

    Parameters (Actor enterChaser, enterBlink, enterWalker, enterChaseAi, enterTurret,
    enterWanderer): 0 health, 2 / 4 / 6 / 8 damage of its strikes, 3 score, 5 drop
    switch (a type 8 drop when it dies), 7 drop kind (0 score, 1 health).
    """
    start = {3: 8, 4: 11, 5: 2, 6: 2, 7: 10, 13: 12}[kind] if action is None else action
    params = (health, 0, damage, points, damage, drop, damage, drop_kind, damage)
    return record(kind, start, x, y, column_box(x), params, FACE_LEFT)


def arena_fighter(x, y, stop_x):
    """A type 4 (as fighter(), no drop) that spawns when the view reaches stop_x, a wave
    block's stop line, so it appears together with the block inside the arena."""
    params = (25, 0, 8, 120, 8, 0, 8, 0, 8)
    return record(4, 11, x, y, (stop_x, 0, stop_x + 32, ROWS * 16), params, FACE_LEFT)


def prop(kind, action, x, y):
    """Scenery and objects: types 1, 2, 9, 10, 11, 12, 14 (no parameters)."""
    return record(kind, action, x, y, column_box(x), attrs=FACE_LEFT)


def block(action, x, params, box=None, y=FLOOR_Y):
    """Type 17 (Actor.enterBlock, updateBlock). Parameters: 0 the actor a checkpoint (5)
    starts, 1 kill target (1 wave, 6 exit, 8 dismount), 2 wave digits (1), 3 string id and
    4 page count of a message (3). Actions 1, 3, 5 and 6 trigger on the body box of the
    block's frame (sheets.py, 32 x 96 around the point); 7 and 8 on the record box."""
    p = [0, 0, 0, 0, 0]
    p[:len(params)] = params
    return record(17, action, x, y, box or column_box(x, 16), p)


def exit_block(width, kills):
    """Action 6: with kills made, touching it ends the stage (GameCanvas.completeStage)."""
    return block(6, width * 16 - 32, [0, kills])


def message(x, text, pages=1):
    """Action 3: strings[text] in the message box for pages presses (GameCanvas.drawMessage)."""
    return block(3, x, [0, 0, 0, text, pages])


def wave(stop_x, kills, digits):
    """Action 1: the record box's left edge, stop_x, is where the player stops (it becomes
    GameCanvas.cameraRightLimit when the block spawns). Whenever the live count equals the first
    of the five digits (live count, actors per wave, their type, their action, wave limit) a
    wave spawns at the block's point, 48 px left of the line; with kills made, touching the
    block opens the way."""
    return block(1, stop_x - 48, [0, kills, digits], box=(stop_x, 0, stop_x + 32, ROWS * 16))


def trigger_box(x):
    """Record box of a mount or dismount block: a strip across the floor band."""
    return (x - 8, WALL_ROWS * 16, x + 8, ROWS * 16)


def mount(x):
    # Action 7: touching its record box sets Actor.mounted; the idle player then rides.
    return block(7, x, [], box=trigger_box(x))


def dismount(x, kills):
    # Action 8: with a non-zero kill target met, touching it ends the ride.
    return block(8, x, [0, kills], box=trigger_box(x))


def cut_actor(x):
    # Type 16: spawned by a checkpoint (NEVER keeps the view from spawning it), it claims the
    # stage's sequence and the camera follows it.
    return record(16, 0, x, FLOOR_Y, column_box(x, 4), attrs=NEVER)


def key(frame, action, x, y, left=False):
    """One key frame (Actor.followScript, GameCanvas.endScript): u8 frame, u8 action,
    a skipped byte, s16 x, s16 y (pixels), u8 attributes (bit 0 faces left). Between keys the
    position is interpolated; the action starts at its key."""
    return struct.pack(">BBxhhB", frame, action, x, y, 1 if left else 0)


def sequences(seqs):
    """The tail after the last record (GameCanvas.loadScripts): u8 sequence count; per
    sequence u16 length in frames, u8 actor count, and per actor u16 level actor id, u8 key
    count and the keys. A stage without sequences holds a single 0."""
    out = bytearray(struct.pack(">B", len(seqs)))
    for length, tracks in seqs:
        out += struct.pack(">HB", length, len(tracks))
        for actor_id, keys in tracks:
            out += struct.pack(">HB", actor_id, len(keys)) + b"".join(keys)
    return bytes(out)


def actor_entry(records, seqs=()):
    """One /c entry: u16 record count, the records, the sequence tail."""
    return struct.pack(">H", len(records)) + b"".join(records) + sequences(seqs)


# ---------------------------------------------------------------- the stages

# Message texts (strings written by make_resources.py).
MSG_CONTROLS, MSG_WAVE, MSG_MOUNT, MSG_BOSS = 73, 74, 75, 77

WAVE_DIGITS = 1763   # when none is alive: 1 type 7 with action 6 (the summoned copy), 3 times


def stages():
    """Per global stage: (map width in tiles, obstacles, decorations, records, sequences).
    Record lists start with the player, so the player is level actor 0."""
    out = []

    def deco(width):
        # Windows and banners along the back wall; odd banners mirrored (high bit).
        return [(c, 3, WINDOW if (c // 6) % 2 == 0 else BANNER | (0x80 if c % 4 else 0))
                for c in range(4, width - 4, 6)]

    # 0 (level 1, stage 1): message box, crate, pot, two type 4.
    w = 48
    out.append((w, [(18, 8, 2, 2, 5)], deco(w), [
        player(32),
        message(112, MSG_CONTROLS),
        prop(1, 0, 200, 136),
        prop(2, 3, 256, 196),                 # crate: hits break it (Actor.applyHit type 2)
        fighter(4, 360, 170, 20, 6, 100, drop=1, drop_kind=1),
        fighter(4, 470, 196, 20, 6, 100, drop=1, drop_kind=0),
        prop(2, 10, 560, 150),                # pot: breaks and leaves a drop
        prop(1, 1, 620, 136),
        exit_block(w, 1),
    ], ()))

    # 1 (level 1, stage 2): checkpoint with a cut-scene, spike trap, two type 3.
    w = 48
    out.append((w, [(32, 11, 2, 2, 6)], deco(w), [
        player(32),
        prop(1, 2, 150, 136),
        block(5, 200, [3]),                   # checkpoint: starts level actor 3
        cut_actor(200),                       # 3
        fighter(3, 420, 180, 30, 8, 200, drop=1, drop_kind=1),
        prop(2, 17, 540, 150),                # spikes: 17 -> 18 -> 19 -> 16 -> 19 ...
        fighter(3, 620, 160, 30, 8, 200),
        exit_block(w, 1),
    ], [
        # 36 frames: the camera (actor 3) pans ahead and back while the player walks on.
        (36, [
            (3, [key(0, 0, 200, FLOOR_Y), key(16, 1, 330, FLOOR_Y), key(32, 0, 240, FLOOR_Y)]),
            (0, [key(0, 14, 184, FLOOR_Y), key(8, 1, 184, FLOOR_Y),
                 key(28, 14, 236, FLOOR_Y)]),
        ]),
    ]))

    # 2 (level 1, stage 3): two type 3, a roller.
    w = 52
    out.append((w, [(20, 8, 3, 2, 7)], deco(w), [
        player(32),
        fighter(3, 300, 170, 30, 8, 200, drop=1, drop_kind=0),
        prop(1, 3, 420, 136),
        prop(2, 0, 520, 200),                 # roller: rolls left, hits, goes once passed
        fighter(3, 600, 190, 30, 8, 200),
        exit_block(w, 2),
    ], ()))

    # 3 (level 2, stage 1): mount and dismount, two type 5, one type 3.
    w = 56
    out.append((w, [(30, 8, 2, 2, 8)], deco(w), [
        player(32),
        message(120, MSG_MOUNT),
        fighter(5, 330, 176, 30, 8, 150, drop=1, drop_kind=1),
        mount(270),                           # the type 5 above is already out here
        fighter(5, 440, 160, 30, 8, 150),
        fighter(3, 620, 190, 40, 10, 250),
        dismount(w * 16 - 136, 2),            # just before the exit: ride until then
        exit_block(w, 2),
    ], ()))

    # 4 (level 2, stage 2): a wave arena. The two type 4 spawn together with the wave block
    # (their spawn boxes start at its stop line), so the block meets two live enemies; when
    # both are down the wave comes, and the player walks to the block. Then a type 7.
    w = 48
    out.append((w, [(10, 11, 2, 2, 9)], deco(w), [
        player(32),
        message(100, MSG_WAVE),
        wave(440, 2, WAVE_DIGITS),
        arena_fighter(300, 170, 440),         # no drops here: a drop counts as alive
        arena_fighter(340, 196, 440),         # forever and would hold the wave back
        fighter(7, 600, 180, 35, 10, 250, drop=1, drop_kind=1),
        exit_block(w, 1),
    ], ()))

    # 5 (level 2, stage 3): a summoning type 7 (action 12), a type 4, type 9 scenery.
    w = 48
    out.append((w, [(24, 8, 2, 2, 10)], deco(w), [
        player(32),
        prop(9, 0, 180, 140),
        fighter(4, 320, 180, 25, 8, 120, drop=1, drop_kind=0),
        fighter(7, 520, 176, 40, 10, 300, drop=1, drop_kind=1, action=12),
        exit_block(w, 2),
    ], ()))

    # 6 (level 3, stage 1): type 11 and type 1 scenery, two type 3.
    w = 52
    out.append((w, [(16, 11, 2, 2, 4)], deco(w), [
        player(32),
        prop(11, 0, 150, 140),
        fighter(3, 330, 176, 40, 10, 250, drop=1, drop_kind=1),
        prop(1, 4, 460, 136),
        fighter(3, 600, 190, 40, 10, 250),
        exit_block(w, 2),
    ], ()))

    # 7 (level 3, stage 2): type 11 scenery, a type 4 and a type 7.
    w = 52
    out.append((w, [(28, 8, 2, 2, 5)], deco(w), [
        player(32),
        prop(11, 0, 200, 140),
        fighter(4, 330, 170, 35, 10, 150, drop=1, drop_kind=0),
        fighter(7, 560, 186, 45, 12, 300, drop=1, drop_kind=1),
        exit_block(w, 2),
    ], ()))

    # 8 (level 4, stage 1): type 12 scenery, a type 6 (charged shots above 50 health), a type 3.
    w = 56
    out.append((w, [(26, 8, 2, 2, 6)], deco(w), [
        player(32),
        prop(12, 0, 160, 140),
        fighter(6, 340, 176, 60, 10, 300, drop=1, drop_kind=1),
        prop(12, 1, 480, 140),
        fighter(3, 640, 186, 50, 12, 300),
        exit_block(w, 2),
    ], ()))

    # 9 (level 4, stage 2): type 12 scenery, two type 5.
    w = 52
    out.append((w, [(22, 11, 2, 2, 7)], deco(w), [
        player(32),
        prop(12, 2, 180, 140),
        fighter(5, 330, 170, 45, 12, 200, drop=1, drop_kind=0),
        fighter(5, 560, 190, 45, 12, 200, drop=1, drop_kind=1),
        exit_block(w, 2),
    ], ()))

    # 10 (level 4, stage 3): a type 5, a type 4, a roller.
    w = 52
    out.append((w, [(18, 8, 2, 2, 8)], deco(w), [
        player(32),
        prop(12, 3, 140, 140),
        fighter(5, 320, 186, 45, 12, 200),
        prop(2, 0, 470, 160),
        fighter(4, 600, 170, 40, 12, 200, drop=1, drop_kind=1),
        exit_block(w, 2),
    ], ()))

    # 11 (level 5, stage 1): type 10 scenery, a type 3 and a type 7.
    w = 52
    out.append((w, [(24, 11, 2, 2, 9)], deco(w), [
        player(32),
        prop(10, 0, 170, 140),
        fighter(3, 340, 176, 55, 14, 300, drop=1, drop_kind=0),
        prop(10, 2, 450, 140),
        fighter(7, 600, 186, 55, 14, 350, drop=1, drop_kind=1),
        exit_block(w, 2),
    ], ()))

    # 12 (level 5, stage 2): a drifting type 10, a type 4 and a type 6.
    w = 56
    out.append((w, [(30, 8, 2, 2, 10)], deco(w), [
        player(32),
        prop(10, 1, 220, 140),                # action 1 drifts left until the wall stops it
        fighter(4, 360, 186, 50, 14, 250, drop=1, drop_kind=1),
        fighter(6, 620, 170, 50, 14, 350),
        exit_block(w, 2),
    ], ()))

    # 13 (level 5, stage 3): type 10 scenery, a type 4 and a type 5.
    w = 52
    out.append((w, [(26, 11, 2, 2, 4)], deco(w), [
        player(32),
        prop(10, 3, 150, 140),
        fighter(4, 330, 176, 50, 14, 250),
        fighter(5, 580, 186, 55, 14, 300, drop=1, drop_kind=1),
        exit_block(w, 2),
    ], ()))

    # 14 (level 6, stage 1): type 14 rocks, a type 3 and a type 4.
    w = 52
    out.append((w, [(26, 8, 2, 2, 5)], deco(w), [
        player(32),
        prop(14, 0, 160, 196),
        fighter(3, 340, 170, 60, 15, 350, drop=1, drop_kind=1),
        prop(14, 1, 470, 140),
        fighter(4, 600, 190, 55, 15, 300, drop=1, drop_kind=0),
        exit_block(w, 2),
    ], ()))

    # 15 (level 6, stage 2): rocks, a type 6, a message, the type 13 boss.
    w = 60
    out.append((w, [(22, 11, 2, 2, 6)], deco(w), [
        player(32),
        prop(14, 2, 150, 196),
        fighter(6, 330, 176, 60, 15, 350, drop=1, drop_kind=1),
        message(520, MSG_BOSS),
        fighter(13, 740, 180, 120, 16, 1000),
        exit_block(w, 2),
    ], ()))
    return out


# ---------------------------------------------------------------- packs


def pack(entries):
    """Pack layout (GameCanvas.openLevelStream, readSize): u16 count, count big-endian u32
    cumulative END offsets counted from the first entry, then the entries."""
    table, end = bytearray(), 0
    for e in entries:
        end += len(e)
        table += struct.pack(">I", end)
    return struct.pack(">H", len(entries)) + bytes(table) + b"".join(entries)


def check(all_stages):
    """The rules the code sets for the data; a broken rule stops the script."""
    seen_types, seen_blocks = set(), set()
    for i, (width, obstacles, decorations, records, seqs) in enumerate(all_stages):
        assert width * 16 > 176, "stage %d: map not wider than the view" % i
        kinds = [(r[2], r[3]) for r in records]
        assert kinds[0][0] == 0 and kinds[-1] == (17, 6), "stage %d: player first, exit last" % i
        for kind, action in kinds:
            if kind < 16:
                assert kind in STAGE_IMAGES[i], "stage %d: type %d has no image" % (i, kind)
                seen_types.add(kind)
            if kind == 17:
                seen_blocks.add(action)
    assert seen_types >= set(range(1, 8)) | set(range(9, 15)), seen_types
    assert seen_blocks >= {1, 3, 5, 6, 7, 8}, seen_blocks


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)

    all_stages = stages()
    check(all_stages)
    first = 0
    for level, count in enumerate(STAGES_PER_LEVEL):
        maps = [map_entry(stage_map(w, obs, deco))
                for w, obs, deco, _, _ in all_stages[first:first + count]]
        write("l%d" % level, pack(maps))
        first += count
    write("c", pack([actor_entry(recs, seqs) for _, _, _, recs, seqs in all_stages]))

    for level in range(6):
        sheet0, sheet1 = tile_sheets(level)
        write("t%d1.png" % (level + 1), sheet0)
        write("t%d2.png" % (level + 1), sheet1)
    for t in range(15):
        if t != 8:   # /or.png is the drop's, written by make_resources.py
            write(IMAGE_NAMES[t] + ".png", actor_image(t))


if __name__ == "__main__":
    main()
