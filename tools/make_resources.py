#!/usr/bin/env python3
"""Write the game's start-up resources into src/main/resources/.

Run from the repository root:  python3 tools/make_resources.py

It (re)writes, as flat-colour placeholders (filled rectangles only):
  /logo.png, /logo_2007.png         176x208 start-up logo and title screen
  /title_1.png ... /title_14.png    menu and HUD pieces (titleImages[0..13])
  /value_0.png, /value_1.png        HUD badges (drawShowValues)
  /f.png, /bf.png                   the sprite font image in its two colours
  /or.png, /or_01.png               the two images of the drop (actor type 8)
and the packs:
  /s      strings (GameCanvas.loadStrings)
  /sound  eight small MIDI files (GameCanvas.loadSound)
  /a      sprite sheets, one per actor type 0-17 (GameCanvas.paint, SpriteSheet.load)

The actor sheets come from tools/sheets.py: its type_sheet(t) is called for
t in 0..17 except 15 (the font).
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


# ---------------------------------------------------------------- PNG

def png(w, h, bg, rects=()):
    """RGBA PNG of size w x h filled with bg, then each (x, y, w, h, colour)."""
    rows = [bytearray(bytes(bg) * w) for _ in range(h)]
    for x, y, rw, rh, colour in rects:
        for row in rows[y:y + rh]:
            row[x * 4:(x + rw) * 4] = bytes(colour) * rw
    raw = b"".join(b"\0" + bytes(row) for row in rows)  # filter 0 per row

    def chunk(kind, data):
        crc = zlib.crc32(kind + data)
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", crc)

    header = struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)  # 8-bit RGBA
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


CLEAR = (0, 0, 0, 0)
BLACK = (0, 0, 0, 255)
NIGHT = (16, 16, 28, 255)
MAROON = (90, 20, 20, 255)
RED = (150, 30, 30, 255)
GOLD = (200, 160, 60, 255)
GREY = (90, 90, 90, 255)
ORANGE = (230, 140, 40, 255)
GREEN = (40, 170, 60, 255)
BLUE = (50, 120, 220, 255)

# name -> (width, height, background, rectangles); where each is drawn is noted.
IMAGES = {
    # State 0 logo and state 26 title screen, drawn at 0,0.
    "logo.png": (176, 208, NIGHT, [(28, 80, 120, 44, MAROON), (28, 128, 120, 4, GOLD)]),
    "logo_2007.png": (176, 208, BLACK, [(0, 56, 176, 72, MAROON), (20, 86, 136, 12, GOLD)]),
    # titleImages[0] and [12]: the header, left part at 0,0 and right part at 107,0.
    "title_1.png": (107, 20, MAROON, [(0, 18, 107, 2, GOLD)]),
    "title_13.png": (69, 20, MAROON, [(0, 18, 69, 2, GOLD)]),
    # [1]: HUD portrait frame at 5,5; also centred at 75 on the menu screens.
    "title_2.png": (24, 24, GOLD, [(2, 2, 20, 20, BLACK)]),
    # [2]: health bar start at 22,12; [9]: one bar segment at 40 + i*10, 15; [10]: bar end cap.
    "title_3.png": (18, 10, GREY, [(8, 3, 10, 4, BLACK)]),
    "title_10.png": (10, 6, GREY, [(0, 1, 10, 4, BLACK)]),
    "title_11.png": (3, 6, GREY),
    # [3]: "busy" badge, bottom-centred at 126,78 (value_0/1 share the spot).
    "title_4.png": (24, 12, ORANGE),
    "value_0.png": (24, 12, GREEN),
    "value_1.png": (24, 12, BLUE),
    # [4]: small "more" mark: message box corner (156,208) and pause menu (88,187).
    "title_5.png": (10, 8, GOLD),
    # [5]: the full-width bar drawn at x 0 at several heights.
    "title_6.png": (176, 3, RED),
    # [6]: footer ornament, bottom-centred at 88,208.
    "title_7.png": (60, 8, MAROON, [(0, 0, 60, 1, GOLD)]),
    # [7] and [13]: loading bar halves at 38,182 and 88,182; the bar fills 55..123, y 188..190.
    "title_8.png": (50, 12, GREY, [(2, 4, 48, 6, BLACK)]),
    "title_14.png": (50, 12, GREY, [(0, 4, 48, 6, BLACK)]),
    # [8]: main menu cursor, centred at 88, 49 + 18*item.
    "title_9.png": (100, 14, MAROON),
    # [11]: pause menu ornament, top-centred at 88,162.
    "title_12.png": (120, 3, RED),
}


# ---------------------------------------------------------------- sprite font

# drawGlyphs: a-z are glyphs 0-25, A-Z 26-51, 0-9 52-61, and the characters of
# this string are glyphs 0-29 by position. Strings drawn with the sprite font
# may use only these characters.
LOOKUP = "继续游戏新的冒险设置操作帮助排行榜关于退出主菜单声音开关连击"
GLYPHS = 62
CELL = 12          # square cells: drawGlyphs advances by the height + 1
FONT_COLS = 16     # f.png and bf.png are 16 x 4 cells, 192x48


def font_image(colour):
    rects = []
    for i in range(GLYPHS):
        x, y = (i % FONT_COLS) * CELL, (i // FONT_COLS) * CELL
        rects.append((x + 1, y + 1, CELL - 2, CELL - 2, colour))
    rows = (GLYPHS + FONT_COLS - 1) // FONT_COLS
    return png(FONT_COLS * CELL, rows * CELL, CLEAR, rects)


def font_sheet():
    """Entry 15: glyph i is bitmap i (its cell) and frame i (one part at 0,0)."""
    bitmaps = [((i % FONT_COLS) * CELL, (i // FONT_COLS) * CELL, CELL, CELL)
               for i in range(GLYPHS)]
    frames = [{"parts": [(i, 0, 0, 0)], "body": None, "hit": None}
              for i in range(GLYPHS)]
    # Unused, but load needs at least one action and one motion.
    return {"bitmaps": bitmaps, "frames": frames,
            "actions": [{"frames": [(0, 1)], "motion": 0}],
            "motions": [(0, 0, 0, 0)]}


# ---------------------------------------------------------------- actor sheets

def sheet_bytes(sheet):
    """One sheet in the order SpriteSheet.load reads it."""
    bitmaps, frames = sheet["bitmaps"], sheet["frames"]
    actions, motions = sheet["actions"], sheet["motions"]
    assert 1 <= len(motions) <= 128, "motion count is stored as a byte, minus 1"
    out = bytearray()
    # frameCount (unused), an unread u16, the bitmap count
    out += struct.pack(">iHH", len(frames), 0, len(bitmaps))
    for x, y, w, h in bitmaps:
        out += struct.pack(">4h", x, y, w, h)
    total = sum(len(f["parts"]) for f in frames)
    out += struct.pack(">HH", len(frames), total)
    for f in frames:
        parts = f["parts"]
        body, hit = f.get("body"), f.get("hit")
        flags = (128 if body else 0) | (64 if hit else 0)
        out += struct.pack(">Bb", flags, len(parts))
        for bitmap, flip, dx, dy in parts:
            assert 0 <= bitmap < 16384 and 0 <= flip <= 3
            # 14-bit bitmap index, flip bits (2 = mirror x, 1 = mirror y) on top
            out += struct.pack(">BBbb", bitmap & 255, (bitmap >> 8) | (flip << 6), dx, dy)
        if body:
            out += struct.pack(">4b", *body)   # kind 0: left, top, right, bottom
        if hit:
            out += struct.pack(">4b", *hit)    # kind 1
    out += struct.pack(">H", len(actions))
    for a in actions:
        out += struct.pack(">b", len(a["frames"]))
        for frame, duration in a["frames"]:
            out += struct.pack(">Bb", frame, duration)
        out += struct.pack(">b", a["motion"])
    out += struct.pack(">B", len(motions) - 1)
    for m in motions:
        out += struct.pack(">4h", *m)          # vx, vy, ax, ay in 8.8 fixed point
    return bytes(out)


def sprite_pack(sheets):
    """/a: count, (type byte, 8-byte key) per entry, then each entry."""
    out = bytearray(struct.pack(">H", len(sheets)))
    for _ in sheets:
        out += struct.pack(">Bq", 0, 0)        # own sheet (high bit clear), key unused
    for sheet in sheets:
        data = sheet_bytes(sheet)
        out += struct.pack(">H", min(len(data), 0xFFFF))  # read and discarded
        out += data
    return bytes(out)


def extent(sheet):
    """Smallest image size that covers every bitmap of a sheet."""
    return (max(x + w for x, y, w, h in sheet["bitmaps"]),
            max(y + h for x, y, w, h in sheet["bitmaps"]))


# ---------------------------------------------------------------- strings

# Drawn with the sprite font: only LOOKUP characters.
SPRITE_FONT_IDS = [1, 4, 5, 16, 18, 19, 20, 21, 44, 45, 46, 47, 48, 49, 50, 51,
                   52, 56, 58, 59]

# Footer labels: drawFooterLabels(first, second) puts the first at the right
# edge (the right soft key, back / no) and the second at the left edge (the
# left soft key, confirm / yes). '|' breaks the line of justified text.
STRINGS = {
    0: "横版动作游戏|手持长剑斩妖除魔|六个关卡等你挑战|画面均为占位色块",
    1: "帮助",
    4: "开",
    5: "关",
    6: "否",
    7: "是",
    8: "返回",
    9: "确定",
    10: "返回",
    11: "确定",
    12: "继续",
    16: "继续游戏",
    18: "帮助",
    19: "新游戏",
    20: "主菜单",
    21: "退出",
    24: "是否开启声音？",
    25: "你已倒下|是否重新挑战？",
    26: "确定退出游戏吗？",
    29: "第一关 荒村",
    30: "第二关 古林",
    31: "第三关 山寺",
    32: "第四关 冥河",
    33: "第五关 魔城",
    34: "第六关 魔殿",
    35: "村中妖气弥漫|百姓闭门不出|猎魔人踏入荒村|誓要查明真相",
    36: "妖物退入古林|林深雾重|处处暗藏杀机",
    37: "山寺钟声已绝|僧人化作妖僧|唯有以剑破之",
    38: "冥河之上|亡魂游荡不息|渡河方见魔城",
    39: "魔城高墙林立|守卫森严|一路杀入城中",
    40: "魔殿深处|魔王静候已久|最后一战开始",
    41: "放弃",
    42: "重试",
    44: "继续游戏",
    45: "新的冒险",
    46: "帮助",
    47: "排行榜",
    48: "关于",
    49: "退出",
    50: "操作",
    51: "连击",
    52: "声音设置",
    56: "声音",
    58: "连击",
    59: "排行榜",
    60: "关卡完成",
    61: "时间奖励",
    62: "体力奖励",
    63: "连击奖励",
    64: "命中奖励",
    65: "评价",
    66: "2468键 移动|5键 攻击|1键 3键 跳跃|左软键 暂停",
    67: "连按5键|打出连击|连击中按上|使出上挑",
    68: "击败敌人|会掉落道具|拾取道具|可恢复体力",
    69: "连击越多|过关奖励越高|被敌人击中|连击就会中断",
    70: "返回",
    71: "翻页",
    # 72-78: message box texts (block action 3, drawMessage).
    72: "前方有妖物出没|小心应战",
    73: "按5键攻击|按1或3键跳跃",
    74: "消灭这里的敌人|才能继续前进",
    75: "骑上坐骑|可以冲撞敌人",
    76: "离开坐骑|继续步行前进",
    77: "魔王就在前方|做好准备",
    78: "击败守卫|打开前方的路",
    89: "很久以前|魔王被封印于|大地深处|如今封印松动|妖魔再次横行|村庄接连失守|一位猎魔人|背起长剑|踏上了旅途",
    90: "魔王倒下|封印重新合上|妖魔四散而逃|村庄重归安宁|猎魔人收起长剑|消失在晨雾中|全剧终",
}
STRING_COUNT = 91


def java_utf(text):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8."""
    data = bytearray()
    units = text.encode("utf-16-be")
    for i in range(0, len(units), 2):
        u = units[i] << 8 | units[i + 1]
        if 1 <= u <= 0x7F:
            data.append(u)
        elif u <= 0x7FF:
            data += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else:
            data += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    return struct.pack(">H", len(data)) + data


def string_pack():
    for i in SPRITE_FONT_IDS:
        bad = [c for c in STRINGS[i] if c not in LOOKUP]
        assert not bad, "string %d has characters the sprite font lacks: %s" % (i, bad)
    out = bytearray(struct.pack(">H", STRING_COUNT))
    for i in range(STRING_COUNT):
        out += java_utf(STRINGS.get(i, ""))
    return bytes(out)


# ---------------------------------------------------------------- music

def vlq(n):
    """MIDI variable-length quantity."""
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7F)
    return bytes(out)


def midi(program, notes, ticks):
    """Format 0 Standard MIDI File: one track, one note after another."""
    track = bytearray(b"\x00\xff\x51\x03" + (500000).to_bytes(3, "big"))  # 120 bpm
    track += bytes([0, 0xC0, program])
    for note in notes:
        track += bytes([0, 0x90, note, 96]) + vlq(ticks) + bytes([0x80, note, 64])
    track += b"\x00\xff\x2f\x00"                                         # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


LEVEL_RIFF = [57, 60, 64, 60, 62, 65, 64, 59]

# (General MIDI program, notes, ticks per note; 96 ticks = one beat)
TUNES = [
    (48, [60, 64, 67, 72, 67, 64, 60, 55], 96),             # 0 menus
    (30, LEVEL_RIFF, 48),                                   # 1-6 the levels
    (33, [n + 2 for n in LEVEL_RIFF], 48),
    (19, [n - 3 for n in LEVEL_RIFF], 64),
    (56, [n + 5 for n in LEVEL_RIFF], 48),
    (81, [n - 5 for n in LEVEL_RIFF], 40),
    (52, [n + 7 for n in LEVEL_RIFF], 56),
    (52, [64, 62, 60, 57, 55, 52], 96),                     # 7 death, plays once
]


def sound_pack():
    """/sound: count, big-endian u32 cumulative end offsets, then the entries."""
    entries = [midi(*tune) for tune in TUNES]
    table, end = bytearray(), 0
    for e in entries:
        end += len(e)
        table += struct.pack(">I", end)
    return struct.pack(">H", len(entries)) + bytes(table) + b"".join(entries)


# ---------------------------------------------------------------- main

def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, spec in IMAGES.items():
        write(name, png(*spec))
    write("f.png", font_image((240, 220, 150, 255)))   # colour 0: selected text
    write("bf.png", font_image((150, 60, 60, 255)))    # colour 1: the other items

    all_sheets = [font_sheet() if t == 15 else sheets.type_sheet(t) for t in range(18)]
    write("a", sprite_pack(all_sheets))
    # or.png and or_01.png are the drop's (type 8) two images: cover its sheet.
    w, h = extent(all_sheets[8])
    write("or.png", png(w, h, ORANGE))
    write("or_01.png", png(w, h, BLUE))

    write("s", string_pack())
    write("sound", sound_pack())


if __name__ == "__main__":
    main()
