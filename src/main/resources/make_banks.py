# Writes the resource banks l, r, m, c and b beside this script: python3 make_banks.py
# A bank is one byte N, N big-endian int offsets (the first 0), then the entries (ImageBank).
# The art is missing: every image is a blank placeholder, flat colour per cell row.
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(w, h, *colours):
    # One flat colour per band of h / len(colours) rows (a sheet's cell rows).
    band = h // len(colours)
    raw = b''.join(b'\0' + bytes(colours[min(y // band, len(colours) - 1)]) * w for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def bank(name, entries):
    offsets = [0]
    for entry in entries:
        offsets.append(offsets[-1] + len(entry))
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(bytes([len(offsets)]) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(entries))


def string_table(lines):
    # StringTable: count, count + 1 char offsets, byte length, UTF-8 text.
    text = ''.join(lines)
    offsets = [sum(len(l) for l in lines[:i]) for i in range(len(lines) + 1)]
    data = text.encode('utf-8')
    return struct.pack('>H', len(lines)) + struct.pack('>%dh' % len(offsets), *offsets) + struct.pack('>i', len(data)) + data


# Tile types: 0 road, 1 finish line, 2 to 5 the walls of levels 0 to 3 (goalTerrain).
CHARS = b'rfaedc'
ROAD, FINISH = 0, 1
UP, RIGHT, DOWN, LEFT = 1, 4, 16, 64


def level(w, h, t, wall, road_image):
    # A clockwise rectangular loop t tiles wide inside a wall; the finish line crosses the left
    # straight, passed going up, and the starting grid lies just past it.
    finish = h // 2
    types, images, masks = bytearray(w * h), bytearray(w * h), bytearray(w * h)
    for y in range(h):
        for x in range(w):
            i = x + y * w
            inside = 0 < x < w - 1 and 0 < y < h - 1
            if not inside or t < x < w - 1 - t and t < y < h - 1 - t:
                types[i] = images[i] = wall
            elif x <= t and y == finish:
                types[i] = images[i] = FINISH
            else:
                types[i], images[i] = ROAD, road_image
            if inside and types[i] != wall:
                if y <= t and x < w - 1 - t:
                    masks[i] = RIGHT
                elif x >= w - 1 - t and y < h - 1 - t:
                    masks[i] = DOWN
                elif y >= h - 1 - t and x > t:
                    masks[i] = LEFT
                else:
                    masks[i] = UP
    grid = [(x, y) for y in range(finish - 1, t, -1) for x in range(1, t + 1)][:6]
    tile_map = struct.pack('>HH', w, h) + bytes(types) + bytes(images) + bytes(w * h)
    layout = b''.join(struct.pack('>i', x | y << 16) for x, y in grid) + bytes(masks)
    return tile_map, layout


HELP = ['游戏帮助', '驾驶赛车与五辆电脑车比赛。', '方向键和数字键1、3、7、9', '控制行驶方向。',
        '按车头所指方向的键加速，', '最高速度为12。', '按0键减速。', '按其他方向键，赛车每帧',
        '转动一格，转向该方向。', '赛道两边的墙会挡住赛车。', '向上驶过终点线计一圈，',
        '跑满十圈比赛结束，', '按用时排名，最好成绩', '自动保存。', '比赛中按左软键暂停。']

LEVELS = [level(14, 14, 2, 2, 0), level(18, 12, 2, 3, 6), level(12, 18, 2, 4, 7), level(16, 16, 3, 5, 0)]

bank('l', [png(177, 77, (30, 60, 140)), png(101, 89, (200, 40, 40))])
bank('r', [png(32, 100, (220, 40, 40)), png(54, 72, (220, 40, 40)), png(54, 116, (220, 40, 40)),
           png(54, 116, (220, 40, 40)), png(117, 46, (230, 160, 20), (40, 70, 150)),
           png(176, 208, (20, 100, 60)), png(176, 208, (20, 60, 100))]
     + [png(6, 6, (c, c, c)) for c in (240, 200, 160, 120)] + [png(1, 1, (0, 0, 0)), png(8, 132, (250, 250, 250)),
        bytes(256) + CHARS + bytes(256 - len(CHARS)),
        b'\x02\x4a\x3a\x40', b'\x02\x4a\x3a\x80', b'\x02\x4a\x3a\x10', string_table(HELP)])
bank('m', [m for m, _ in LEVELS])
bank('c', [png(24, 24, c) for c in ((110, 110, 110), (250, 250, 250), (30, 120, 30), (150, 90, 40),
                                     (40, 90, 150), (120, 40, 120), (130, 120, 100), (90, 100, 120))])
bank('b', [b for _, b in LEVELS])
