#!/usr/bin/env python3
"""Writes the resources the start reads into src/main/resources, each in the byte layout
its reader takes (see shared/gaps/graphics.md section 8). Placeholders only: one blank
image, empty animations, empty texts. Run from anywhere: python3 tools/mkres.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):  # DataOutputStream.writeUTF (plain BMP text, no NUL)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ResourceReader (.o): varint count, then per record a varint length and its values.
# One value per record, since the reader stops after the first value of the last record.
def varint(v):
    if -32 <= v <= 31:
        return bytes([v & 0x3F])
    if -8192 <= v <= 8191:
        return bytes([0x40 | (v >> 8 & 0x3F), v & 0xFF])
    return bytes([0x80 | (v >> 24 & 0x3F)]) + struct.pack('>I', v & 0xFFFFFF)[1:]


def records(values):
    out = varint(len(values))
    for v in values:
        if isinstance(v, str):
            b = v.encode('utf-8')
            body = bytes([0xC0 | len(b) >> 8, len(b) & 0xFF]) + b
            out += varint(len(b) + 2) + body
        else:
            body = varint(v)
            out += varint(len(body)) + body
    return out


# GameImage (.p): 25-byte header, then zlib IDAT data with its CRC. RGB, no palette, no alpha.
def packed_image(w, h, rgb):
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
    idat = zlib.compress((b'\0' + bytes(rgb) * w) * h)
    body = idat + struct.pack('>I', zlib.crc32(b'IDAT' + idat))
    head = struct.pack('>HHBbiiiHHBBB', w, h, 8, -1, 0, 0, zlib.crc32(b'IHDR' + ihdr), 0, len(body), 2, 0, 0)
    return head + body


# Animation (.dat): u16 LE length L, then L+1 bytes: S slots (image id 0), no entries, one empty
# group, one record (one sub-frame showing group 0, key 0).
def animation(slots):
    data = struct.pack('<BHBBH', slots, 0, 1, 1, 1) + b'\0' * (4 * slots) + b'\0' + b'\1' + b'\0' * 4 + b'\0\0'
    return struct.pack('<H', len(data) - 1) + data


# Page file (.ui): the root control (BaseScreen.readControl), then s8 count and the controls.
def widget(x, y, w, h, links=(-1, -1, -1, -1), style=-1, attrs=8, color=0):
    return struct.pack('>4h4hiihB', *links, x, y, w, h, color, 0, style, attrs)


def page(pid, rect, controls, focus=-1, title=''):
    out = struct.pack('>ib', pid * 1000, 0) + utf(title) + widget(*rect, links=(-1, -1, focus, -1)) + b'\0'
    out += struct.pack('>b', len(controls))
    for cid, body in controls:
        out += struct.pack('>i', pid * 1000 + cid) + body
    return out


def text_field(rect, max_len, flags, links):  # type 7 (TextInputField)
    return b'\7' + utf('') + widget(*rect, links=links, attrs=12) + bytes([max_len]) + utf('') + bytes([flags, 0])


def text_box(rect, attrs=8):  # type 11 (ScrollList), style 8: dark bar behind the text; attrs 12: a tap reaches the page
    return b'\x0b' + utf('') + widget(*rect, style=8, attrs=attrs) + utf('') + b'\0'


def button_list(rect, cell, items=''):  # type 4 (ItemList), style 0x100: a panel per button; items '_' separated
    return (b'\4' + utf('') + widget(*rect, style=0x100) + b'\0' + utf(items) +
            b'\2' + struct.pack('>hh', *cell) + b'\1' + struct.pack('>i', 0) + b'\0')


os.makedirs(OUT, exist_ok=True)

# Key codes, a byte each: the defaults of Config.keyCodes[0..18].
write('keys.o', records([-7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57]))
# Client name, two unused ints, client version.
write('client.o', records(['client', 0, 0, 0]))
# Account server a.b.c.d:port: the local stand-in's account port.
write('connect_b.o', records([127, 0, 0, 1, 5918]))
# Glyph font, plain (ByteReader hands the bytes back as they stand): size 12, no glyphs.
write('x.f', struct.pack('>bh', 12, 0))

# Text pack, archive form (int count; per entry UTF name, int length, bytes): key Menpai, empty.
write('data1.o', struct.pack('>i', 1) + utf('str3.txt') + struct.pack('>i', 9) + b'_Menpai:;')

# Lines read by index: 0, 1 and 4 label the three fields of ConnectionThread's account form
# (the 2nd and 3rd are password fields); the others stay empty.
labels = {0: '账号', 1: '密码', 4: '确认密码'}
write('clientStr0.txt', ''.join('s%d=%s\r\n' % (i, labels.get(i, '')) for i in range(256)).encode('utf-8'))

blank = packed_image(60, 20, (0x80, 0x80, 0x80))
# Image ids the start asks for: splash, text field ends and middle, digit strips, HUD background.
for image_id in (5890000, 135, 136, 151, 152, 153, 154, 6940000, 5850000):
    write('p%d.p' % image_id, blank)
# On the map: the box behind an NPC's line (158).
for image_id in (158,):
    write('p%d.p' % image_id, blank)

for anim_id in (101000, 102000, 6930, 7520, 7452, 7453, 7454, 7455, 7456):
    write('%d.dat' % anim_id, animation(34))

# Map art (GameImage.loadDutuImage): index dutu_i.o (u16 length, then per image I id, B pack, S offset)
# into the packs dutu_<n>.p; the tile images of the stand-in's maps (901..906) all show the blank image.
tile_index = b''.join(struct.pack('>IBH', image_id, 0, 0) for image_id in range(901, 907))
write('dutu_i.o', struct.pack('>H', len(tile_index)) + tile_index)
write('dutu_0.p', blank)
# Portal marker (Config.versionCode, 1126).
write('7490.dat', animation(34))

# 109 login: fields 3 (account), 10 and 12 (passwords), linked up/down; 3 focused on open. Buttons 14
# (DialogHost.loginPageAction): log in, register, change the password.
write('109.ui', page(109, (0, 0, 240, 320), [
    (3, text_field((30, 100, 180, 20), 13, 0, (-1, -1, -1, 10))),
    (10, text_field((30, 140, 180, 20), 10, 2, (-1, -1, 3, 12))),
    (12, text_field((30, 180, 180, 20), 10, 2, (-1, -1, 10, 14))),
    (14, button_list((15, 230, 210, 20), (70, 20), '登录_注册_改密码'))], focus=3))
# 50 message box: text 1; a tap on it closes the box (DialogHost.onPageCommand).
write('50.ui', page(50, (0, 120, 240, 80), [(1, text_box((20, 130, 200, 60), attrs=12))]))
# 1 dialog: text 1, button list 2 (focused).
write('1.ui', page(1, (0, 100, 240, 120), [
    (1, text_box((20, 110, 200, 60))),
    (2, button_list((40, 180, 160, 20), (80, 20)))], focus=2))
# 28 popup menu: its buttons (28002...) are made by DialogHost.createMenu.
write('28.ui', page(28, (40, 100, 160, 40), []))
# 223 map loading: text 4.
write('223.ui', page(223, (0, 0, 240, 320), [(4, text_box((20, 140, 200, 40)))]))
