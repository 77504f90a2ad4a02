#!/usr/bin/env python3
"""Writes the resources the start reads into src/main/resources, each in the byte layout
its reader takes. Placeholders only: one blank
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


# The root id's category digit (id / 100000000) is the page's frame style (Widget.readWidget): 1 draws
# a background, the frame (images 5, 6, 8, 9, 11) and the title; 0 none (the HUD, the battle page).
def page(pid, rect, controls, focus=-1, title='', frame=1):
    out = struct.pack('>ib', frame * 100000000 + pid * 1000, 0) + utf(title) + widget(*rect, links=(-1, -1, focus, -1)) + b'\0'
    out += struct.pack('>b', len(controls))
    for cid, body in controls:
        out += struct.pack('>i', pid * 1000 + cid) + body
    return out


def text_field(rect, max_len, flags, links):  # type 7 (TextInputField)
    return b'\7' + utf('') + widget(*rect, links=links, attrs=12) + bytes([max_len]) + utf('') + bytes([flags, 0])


def text_box(rect, attrs=8):  # type 11 (ScrollList), style 8: dark bar behind the text; attrs 12: a tap reaches the page
    return b'\x0b' + utf('') + widget(*rect, style=8, attrs=attrs) + utf('') + b'\0'


def button_list(rect, cell, items='', links=(-1, -1, -1, -1)):  # type 4 (ItemList), style 0x100: a panel per button; items '_' separated
    return (b'\4' + utf('') + widget(*rect, links=links, style=0x100) + b'\0' + utf(items) +
            b'\2' + struct.pack('>hh', *cell) + b'\1' + struct.pack('>i', 0) + b'\0')


os.makedirs(OUT, exist_ok=True)

# Key codes, a byte each: the defaults of Config.keyCodes[0..18]. GameMain falls back to the same codes
# without it, but the host logs the file missing at every start.
write('keys.o', records([-7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57]))
# Client name, two unused ints, client version.
write('client.o', records(['client', 0, 0, 0]))
# Account server a.b.c.d:port: the local stand-in's account port (read at each connection; without it
# GameNetwork.buildServerUrl gives the same through server.host, but the host logs the file missing).
write('connect_b.o', records([127, 0, 0, 1, 5918]))
# Glyph font, plain (ByteReader hands the bytes back as they stand): size 12, no glyphs.
write('x.f', struct.pack('>bh', 12, 0))

# Text pack, archive form (int count; per entry UTF name, int length, bytes): key Menpai, empty.
write('data1.o', struct.pack('>i', 1) + utf('str3.txt') + struct.pack('>i', 9) + b'_Menpai:;')

# Lines read by index: 0, 1 and 4 label the three fields of ConnectionThread's account form
# (the 2nd and 3rd are password fields); 253 the update offer (1504), 254 its button that updates,
# 255 the one that declines; the others stay empty.
labels = {0: '账号', 1: '密码', 4: '确认密码', 253: '发现新版本，是否现在更新？', 254: '更新', 255: '取消'}
write('clientStr0.txt', ''.join('s%d=%s\r\n' % (i, labels.get(i, '')) for i in range(256)).encode('utf-8'))

blank = packed_image(60, 20, (0x80, 0x80, 0x80))
# Image ids the start asks for: splash, text field ends and middle, digit strips, HUD background.
for image_id in (5890000, 135, 136, 151, 152, 153, 154, 6940000, 5850000):
    write('p%d.p' % image_id, blank)
# The page frame (Widget.drawWidget, UiUtil.drawFrame): top corner 5 and edge 6, edges 8 and 9, corner 11.
frame_part = packed_image(4, 4, (0x80, 0x80, 0x80))
for image_id in (5, 6, 8, 9, 11):
    write('p%d.p' % image_id, frame_part)
# On the map: the box behind an NPC's line (158).
for image_id in (158,):
    write('p%d.p' % image_id, blank)

for anim_id in (101000, 102000, 6930, 7520, 7452, 7453, 7454, 7455, 7456):
    write('%d.dat' % anim_id, animation(34))

# HUD (Settings.paint): the bars DialogHost.drawBar draws, back and front: HP (73/74, also over each unit
# and along the bottom in a battle, BattleUnit.drawOverlay and BattleScreen.paint), MP (75/76), experience
# (167/168); the sign shown while the player follows a route (6920000). The portrait at its top left
# (Settings.initPage), one by job and gender: 5754444, 5764444, 5714444, 5724444, 5734444, 5744444.
# The bars are thin, the back darker than the front, so the part filled can be read. A bar's length is a
# percentage of its image's width: 40 px puts a unit's 100 % bar centred under it and the battle's 520 % SP
# bar (from x 10) on the screen.
for image_id in (73, 75, 167):
    write('p%d.p' % image_id, packed_image(40, 6, (0x40, 0x40, 0x40)))
for image_id in (74, 76, 168):
    write('p%d.p' % image_id, packed_image(40, 6, (0xc0, 0xc0, 0xc0)))
for image_id in (6920000, 5754444, 5764444, 5714444, 5724444, 5734444, 5744444):
    write('p%d.p' % image_id, blank)
# The HUD's auto-fight sign (Settings.initPage).
write('7120.dat', animation(34))
# On the map: the shadow under the units (Sprite2, 700401), the team leader's mark (GameUnit.paint, 5730000).
for image_id in (700401, 5730000):
    write('p%d.p' % image_id, blank)
# On the map: the effect the units share (GameUnit, 5800000), the mark at the player's walk target
# (GameUnit.paint, 7140), the frame round the unit picked (Sprite2.select, 6900000).
for anim_id in (5800000, 7140, 6900000):
    write('%d.dat' % anim_id, animation(34))
# An item whose group has no sprite sheet shows image 17 (Item.loadSprite): bag, shop, tasks, pets, forging.
write('p17.p', blank)
# The sprite sheets Item.loadSprite tries first for the groups of the stand-in's items shown (0, 12, 71).
for image_id in (5003636, 5123636, 5713636):
    write('p%d.p' % image_id, blank)
# Battle: the round's icon (37, BattleScreen and PacketRouter.handleBattleTurn), the mark beside the unit
# picked (5710000, BattleScreen.paint).
for image_id in (37, 5710000):
    write('p%d.p' % image_id, blank)
# Battle (BattleScreen): the frames round the unit picked (6900000, above) and its target (6910000), the
# frame at the top (5700000, also BattleUnit's idleAnim).
for anim_id in (6910000, 5700000):
    write('%d.dat' % anim_id, animation(34))
# Not written on purpose: the units' models (such as 300001), which the server sends when asked (1407 kind 50)
# and a file here would stop; 0.dat, the file Animation.loadById falls back to for every id whose last five
# digits are under 100.

# Map art (GameImage.loadDutuImage): index dutu_i.o (u16 length, then per image I id, B pack, S offset)
# into the packs dutu_<n>.p; the tile images of the stand-in's maps (901..906) all show the blank image.
tile_index = b''.join(struct.pack('>IBH', image_id, 0, 0) for image_id in range(901, 907))
write('dutu_i.o', struct.pack('>H', len(tile_index)) + tile_index)
write('dutu_0.p', blank)
# Portal marker (Config.versionCode, 1126).
write('7490.dat', animation(34))
# The tutorial guide's arrows (DialogHost.drawGuide for Settings' guide steps; key '0' plays 7160).
for anim_id in (7160, 7161, 7162):
    write('%d.dat' % anim_id, animation(34))

# 109 login: fields 3 (account), 10 and 12 (passwords), linked up/down; 3 focused on open. Buttons 14
# (DialogHost.loginPageAction): log in, register, change the password.
write('109.ui', page(109, (0, 0, 240, 320), [
    (3, text_field((30, 100, 180, 20), 13, 0, (-1, -1, -1, 10))),
    (10, text_field((30, 140, 180, 20), 10, 2, (-1, -1, 3, 12))),
    (12, text_field((30, 180, 180, 20), 10, 2, (-1, -1, 10, 14))),
    (14, button_list((15, 230, 210, 20), (70, 20), '登录_注册_改密码'))], focus=3))
# 50 message box: text 1; a tap on it closes the box (DialogHost.onPageCommand).
write('50.ui', page(50, (0, 120, 240, 80), [(1, text_box((20, 130, 200, 60), attrs=12))]))
# 1 dialog: text 1, button list 2 (focused), a grid of two buttons a row and six rows (ItemList), so a
# long list (the battle's items, DialogHost.getPage) shows every entry.
write('1.ui', page(1, (0, 100, 240, 200), [
    (1, text_box((20, 110, 200, 60))),
    (2, button_list((40, 180, 160, 120), (80, 20)))], focus=2))
# 28 popup menu: its buttons (28002...) are made by DialogHost.createMenu.
write('28.ui', page(28, (40, 100, 160, 40), []))
# 223 map loading: text 4.
write('223.ui', page(223, (0, 0, 240, 320), [(4, text_box((20, 140, 200, 40)))]))
# 306 notices / announcement (1033 modes 3 and 5, 1527 mode 1): text 1; a tap on it closes the page.
write('306.ui', page(306, (10, 50, 220, 210), [(1, text_box((20, 70, 200, 180), attrs=12))]))


def label(rect, text='', attrs=8):  # type 2 (Icon): a text, no image
    return b'\2' + utf('') + widget(*rect, attrs=attrs) + utf(text) + struct.pack('>i', 0) + b'\0\0\0\0\0'


# 24 battle (BattleScreen): label 3 the round, 2 "右键取消自动" while auto is on, 4/5 the player's
# numbers (hidden during a round's playback), 10 the strip behind the action buttons (while it is
# hidden a tap picks a target), buttons 11 attack, 12 skill, 13 pet skill, 15 item, 14 flee,
# 16 auto, 17 back to the buttons (above the SP bar BattleScreen.paint draws at y 300), 20 HP bars on/off;
# 19 the tip text.
write('24.ui', page(24, (0, 0, 240, 320), frame=0, controls=[
    (3, label((70, 2, 100, 16))),
    (2, label((60, 254, 120, 16), '右键取消自动', attrs=0)),
    (4, label((150, 20, 88, 14))),
    (5, label((150, 34, 88, 14))),
    (20, label((2, 20, 60, 16), '隐藏血条')),
    (10, label((0, 318, 240, 2))),
    (11, label((0, 274, 40, 22), '攻击')),
    (12, label((40, 274, 40, 22), '技能')),
    (13, label((80, 274, 40, 22), '幻兽')),
    (15, label((120, 274, 40, 22), '道具')),
    (14, label((160, 274, 40, 22), '逃跑')),
    (16, label((200, 274, 40, 22), '自动')),
    (17, label((200, 274, 40, 22), '返回', attrs=0)),
    (19, text_box((20, 40, 200, 40), attrs=0))]))
# 26 skills in battle: list 2 (DialogHost.openDialog fills it with the skills' names).
write('26.ui', page(26, (20, 80, 200, 100), [(2, button_list((30, 90, 180, 80), (90, 20)))], focus=2))
# 6 NPC dialogue (Settings.handleNpcTalk): label 8 the portrait, 9 the NPC's name, text 4, option list 6
# (one option a row; DialogHost.npcPageAction sends the chosen one).
write('6.ui', page(6, (0, 160, 240, 160), [
    (8, label((4, 164, 40, 40))),
    (9, label((48, 164, 120, 16))),
    (4, text_box((48, 182, 188, 44))),
    (6, button_list((20, 230, 200, 88), (200, 22)))], focus=6))


def grid(rect, widths, heights, links=(-1, -1, -1, -1)):  # type 12 (PagedGrid): column widths, row heights, no preset cursor
    return (b'\x0c' + utf('') + widget(*rect, links=links) + struct.pack('>b', len(widths)) +
            b''.join(struct.pack('>h', w) for w in widths) + struct.pack('>b', len(heights)) + bytes(heights) + b'\0\0')


# Points and shop, tasks, rewards and ranking (DialogHost's page actions for 235, 165, 166, 304, 302, 303, 301, 249, 205, 237, 209).
# 235 points (HUD menu 6, grid 1 cell 1, button 6): labels 2 the points and 3 their level (1184), list 4 shop, back.
write('235.ui', page(235, (20, 80, 200, 120), [
    (2, label((30, 100, 180, 16))),
    (3, label((30, 120, 180, 16))),
    (4, button_list((40, 160, 160, 20), (80, 20), '商城_返回'))], focus=4, title='点券'))
# 165 shop (1182 mode 0): grid 1 the goods, a row each (a tap asks for the item, 1182 mode 1); list 2 back.
write('165.ui', page(165, (10, 30, 220, 250), [
    (1, grid((20, 50, 200, 160), (200,), (20,) * 8, links=(-1, -1, -1, 2))),
    (2, button_list((80, 240, 80, 20), (80, 20), '返回', links=(-1, -1, 1, -1)))], focus=1, title='商城'))
# 166 shop item (1182 mode 1): grid 1 its picture, text 2 name and price, list 3 buy (1403 mode 31 asks), back.
write('166.ui', page(166, (10, 60, 220, 200), [
    (1, grid((20, 70, 40, 40), (40,), (40,))),
    (2, text_box((70, 70, 150, 60))),
    (3, button_list((40, 220, 160, 20), (80, 20), '购买_返回'))], focus=3))
# 304 menu page (1403 modes 27-34): grid 1 its entries, text 2 its lines, list 3 confirm the purchase (1403 mode 36), back.
write('304.ui', page(304, (10, 60, 220, 200), [
    (1, grid((20, 70, 200, 40), (200,), (20, 20))),
    (2, text_box((20, 110, 200, 100))),
    (3, button_list((40, 220, 160, 20), (80, 20), '确认购买_返回'))], focus=3))
# 302 task list (2402 mode 0): grid 1 the tasks, a row each (a tap asks for the detail, 2402 mode 1); list 2 back.
write('302.ui', page(302, (0, 20, 240, 280), [
    (1, grid((20, 40, 200, 200), (200,), (20,) * 10, links=(-1, -1, -1, 2))),
    (2, button_list((80, 260, 80, 20), (80, 20), '返回', links=(-1, -1, 1, -1)))], focus=1, title='任务'))
# 303 task detail (2402 mode 1): text 1, grid 2 the reward items, lists 3 accept, 4 progress, 5 hand in
# (shown as the detail's flags say), 6 back.
write('303.ui', page(303, (10, 40, 220, 260), [
    (1, text_box((20, 50, 200, 100))),
    (2, grid((20, 160, 200, 40), (40,) * 5, (40,))),
    (3, button_list((20, 260, 50, 20), (50, 20), '接受')),
    (4, button_list((70, 260, 50, 20), (50, 20), '进度')),
    (5, button_list((120, 260, 50, 20), (50, 20), '完成')),
    (6, button_list((170, 260, 50, 20), (50, 20), '返回'))], focus=6))
# 301 task progress (2402 modes 2/4/6/7): text 2 progress/target, grid 1 the steps, list 3 back.
write('301.ui', page(301, (10, 40, 220, 260), [
    (2, text_box((20, 50, 200, 20))),
    (1, grid((20, 80, 200, 160), (200,), (20,) * 8)),
    (3, button_list((80, 260, 80, 20), (80, 20), '返回'))], focus=3))
# 249 rewards and activities (1609 mode 1): grid 1 name and state a row (a tap claims, 1609 mode 2);
# list 2 refresh (1609 mode 1), the ranking (1157), back.
write('249.ui', page(249, (10, 30, 220, 270), [
    (1, grid((20, 50, 200, 160), (140, 60), (20,) * 8, links=(-1, -1, -1, 2))),
    (2, button_list((20, 260, 198, 20), (66, 20), '刷新_排行_返回', links=(-1, -1, 1, -1)))], focus=1, title='活动'))
# 205 a reward's contents (1619 mode 1): grid 1 its texts, list 2 close. 237 (1619 mode 7): text 2, list 3 close.
write('205.ui', page(205, (20, 80, 200, 140), [
    (1, grid((30, 90, 180, 80), (180,), (20,) * 4)),
    (2, button_list((80, 190, 80, 20), (80, 20), '确定'))], focus=2))
write('237.ui', page(237, (20, 80, 200, 140), [
    (2, text_box((30, 90, 180, 80))),
    (3, button_list((80, 190, 80, 20), (80, 20), '确定'))], focus=3))
# 209 ranking (1157 mode 1): grid 1 a header row, then name, level, class a row; list 2 page back, on, close.
write('209.ui', page(209, (0, 20, 240, 280), [
    (1, grid((10, 40, 220, 220), (100, 50, 70), (20,) * 11)),
    (2, button_list((20, 270, 198, 20), (66, 20), '上一页_下一页_返回'))], focus=2, title='排行'))
# 255 activities (1183 mode 0): grid 1 a name a row (a tap asks the detail, 1183 mode 1), text 2 the
# detail and the crits noted (1183 modes 5/6), list 3 back.
write('255.ui', page(255, (10, 40, 220, 260), [
    (1, grid((20, 76, 200, 80), (200,), (20,) * 4, links=(-1, -1, -1, 3))),
    (2, text_box((20, 160, 200, 90))),
    (3, button_list((80, 270, 80, 20), (80, 20), '返回', links=(-1, -1, 1, -1)))], focus=1, title='活动'))
# 210 activity records (1618 mode 3, DialogHost.showRecords): grid 1 name and times a row (1618 mode 1's
# records); list 2 closes it.
write('210.ui', page(210, (20, 50, 200, 190), [
    (1, grid((30, 70, 180, 120), (130, 50), (20,) * 6, links=(-1, -1, -1, 2))),
    (2, button_list((80, 210, 80, 20), (80, 20), '返回', links=(-1, -1, 1, -1)))], focus=2, title='活动记录'))
# Links are (left, right, up, down). 10 server list (1073, DialogHost.applyPage): grid 1 the servers; a tap
# on one, or button 2 for the one under the cursor, picks it (DialogHost.serverPageAction).
write('10.ui', page(10, (0, 0, 240, 320), [
    (1, grid((20, 50, 200, 112), (200,), (28, 28, 28, 28), links=(-1, 2, -1, -1))),
    (2, button_list((80, 200, 80, 20), (80, 20), '进入', links=(1, -1, 1, -1)))], focus=1, title='选择服务器'))
# 29 characters (1080, DialogHost.setStatus): grid 1 the three slots; 29007-29009 name, level, race and
# class of the chosen one; buttons 15 enter, 16 create, 17 delete (DialogHost.rolePageAction).
write('29.ui', page(29, (0, 0, 240, 320), [
    (1, grid((20, 40, 200, 84), (200,), (28, 28, 28), links=(-1, 15, -1, -1))),
    (7, label((20, 140, 200, 16))),
    (8, label((20, 160, 200, 16))),
    (9, label((20, 180, 200, 16))),
    (15, button_list((15, 240, 70, 20), (70, 20), '进入游戏', links=(1, 16, 1, -1))),
    (16, button_list((85, 240, 70, 20), (70, 20), '创建角色', links=(15, 17, 1, -1))),
    (17, button_list((155, 240, 70, 20), (70, 20), '删除角色', links=(16, -1, 1, -1)))], focus=1, title='选择角色'))
# 114 character creation: name field 1, race list 2 and class list 3 (filled from Config when page 29
# opens it), label 5 the race and class chosen, buttons 4 back and create (DialogHost.createPageAction).
write('114.ui', page(114, (0, 0, 240, 320), [
    (1, text_field((30, 60, 180, 20), 12, 0, (-1, -1, -1, 2))),
    (5, label((30, 180, 180, 16))),
    (2, button_list((30, 110, 180, 20), (60, 20), links=(-1, -1, 1, 3))),
    (3, button_list((20, 150, 200, 20), (50, 20), links=(-1, -1, 2, 4))),
    (4, button_list((40, 210, 160, 20), (80, 20), '返回_创建', links=(-1, -1, 3, -1)))], focus=1, title='创建角色'))
# 21 (HUD menu entry 3 and control 10, battle button 18) and 271 (the HUD's key 1, sliding in): nothing
# fills them; list 1 closes them (DialogHost.onPageCommand).
write('21.ui', page(21, (20, 100, 200, 80), [
    (1, button_list((80, 150, 80, 20), (80, 20), '返回'))], focus=1, title='系统'))
write('271.ui', page(271, (20, 100, 200, 80), [
    (1, button_list((80, 150, 80, 20), (80, 20), '返回'))], focus=1, title='快捷菜单'))
# 23 settings (menu 50 entry 10): list 1, the HUD chat strip and the names over units on/off, and back
# (DialogHost.settingsPageAction; kept in record store LW_OL_SystemSet_New).
write('23.ui', page(23, (20, 100, 200, 60), [
    (1, button_list((30, 120, 180, 20), (60, 20), '聊天开关_名字开关_返回'))], focus=1, title='设置'))
# 3 HUD (Settings): menu 50 (hidden until the left soft key), and the controls the HUD shows or hides
# as the player's state and the map ask: 5 (DialogHost.refreshMainMenu), 8 the dungeon exit (its
# label set by Settings), 9, 16.
write('3.ui', page(3, (0, 0, 240, 320), frame=0, controls=[
    # menu 50's entries by index (Settings.handleTouch): 0 the bag (page 5), 1 the character window, 3 page 21,
    # 4 the team (page 15), 5 friends and mail (page 12), 9 the team's invitations tab, 10 the settings (page 23);
    # 2 and 8 the tasks (page 302), 6 the points (page 235), 7 the rewards (page 249)
    (50, button_list((20, 100, 100, 176), (100, 16), '背包_角色_任务_系统_队伍_好友_点券_活动_任务_组队邀请_设置', links=(-1, -1, -1, -1))),
    (4, label((200, 36, 36, 20), '角色')),  # 4 the character window (1006 mode 21)
    (5, label((200, 60, 36, 20))),
    (8, label((170, 280, 70, 20), attrs=0)),
    (9, label((200, 84, 36, 20))),
    (16, label((200, 108, 36, 20), '下一层', attrs=0)),  # 16 the dungeon's next floor (1170 mode 6)
    (17, label((50, 56, 140, 16), attrs=0)),  # 17 the route icon (1403 mode 52): a tap takes the player to its target
    (1, grid((30, 300, 140, 16), (28,) * 5, (16,))),  # 1 the HUD grid (Settings.handleTouch by cell): tasks, points, rewards, activities, tasks
    (2, grid((2, 282, 168, 16), (28,) * 6, (16,))),  # 2 the HUD panel grid (buttons 3 show/hide it): character, tasks, team, friends and mail, settings, settings
    (19, text_box((40, 100, 160, 20), attrs=0))]))  # 19 the server's notice (1176), hidden until one comes


# ---- character window, bag, pets, forging ----
# 5 character page and bag (HUD menu entry 0, DialogHost.openBagPage): text 5 name and level, text 11
# mana and money, label 15 the look's preview (1603), grid 1 the bag items, list 12 the item actions (filled from Config.itemActions),
# buttons 13 the pets (page 233), the warehouse (page 216), back (DialogHost.bagPageAction).
write('5.ui', page(5, (0, 0, 240, 320), [
    (5, text_box((10, 24, 150, 32))),
    (11, text_box((10, 58, 150, 48))),
    (15, label((170, 24, 60, 82))),
    (1, grid((10, 110, 220, 120), (110, 110), (24, 24, 24, 24, 24))),
    (12, button_list((10, 240, 220, 20), (44, 20))),
    (13, button_list((10, 270, 220, 20), (55, 20), '幻兽_仓库_返回'))], focus=1, title='背包'))
# 8 character window (1006 mode 21, DialogHost.fillEquipWindow): text 1 the character's lines, grid 2
# the equipped items (a tap asks their details), label 35 the title button, buttons 4 forge, gems, back;
# field 5 a new name for the character and label 36 the rename button (1015 mode 29).
write('8.ui', page(8, (0, 0, 240, 320), [
    (1, text_box((10, 24, 220, 100))),
    (2, grid((10, 130, 220, 72), (110, 110), (24, 24, 24))),
    (35, label((170, 4, 60, 16))),
    (5, text_field((10, 214, 150, 20), 12, 0, (-1, -1, 2, 4))),
    (36, label((170, 214, 60, 20), '改名')),
    (4, button_list((10, 270, 220, 20), (55, 20), '锻造_宝石_返回'))], focus=2, title='角色'))
# 9 item details (2401 mode 2): grid 1 the item's picture, text 2 its name, text 3 its state; a tap on
# text 3 closes the page.
write('9.ui', page(9, (10, 50, 220, 210), [
    (1, grid((20, 70, 40, 40), (40,), (40,))),
    (2, text_box((70, 70, 150, 40))),
    (3, text_box((20, 120, 200, 130), attrs=12))], title='物品'))
# 233 pet list: grid 1 the pets by name (DialogHost.refreshSkillList); a tap asks the pet's detail (1127).
write('233.ui', page(233, (0, 0, 240, 320), [
    (1, grid((10, 40, 220, 120), (220,), (24, 24, 24, 24, 24))),
    (2, button_list((80, 270, 80, 20), (80, 20), '返回'))], focus=1, title='幻兽'))
# 47 pet panel (DialogHost.refreshSkillPanel): grid 1 the pets, text 2 the chosen pet, grid 3 its items,
# field 5 a new name, buttons 4 summon, rename, release, back (DialogHost.petPageAction).
write('47.ui', page(47, (0, 0, 240, 320), [
    (1, grid((10, 30, 220, 48), (110, 110), (24, 24))),
    (2, text_box((10, 84, 220, 40))),
    (3, grid((10, 130, 220, 48), (110, 110), (24, 24))),
    (5, text_field((30, 200, 180, 20), 12, 0, (-1, -1, -1, 4))),
    (4, button_list((10, 270, 220, 20), (55, 20), '出战_改名_放生_返回', links=(-1, -1, 5, -1)))], focus=1, title='幻兽'))


# ---- team, friends and mail, the player picker, trade ----
# 15 team (HUD menu entry 4, button 5; DialogHost.setPageTab, teamPageAction): tab list 1 (invitations,
# team), grid 2 the tab's rows, buttons 3: invite (asks for the player picker 164), leave the team, back.
write('15.ui', page(15, (0, 0, 240, 320), [
    (1, button_list((20, 30, 200, 20), (100, 20), '邀请_队伍', links=(-1, -1, -1, 2))),
    (2, grid((20, 60, 200, 100), (200,), (20, 20, 20, 20, 20), links=(-1, -1, 1, 3))),
    (3, button_list((30, 280, 180, 20), (60, 20), '邀请_离队_返回', links=(-1, -1, 2, -1)))], focus=2, title='队伍'))
# 12 friends and mail (HUD menu entry 5; DialogHost.refreshFriends, showMail, friendsPageAction): grid 1
# the friends (name, online), 2 the blacklist, 3 the enemies, 4 the mails, text 5 the mail read, fields
# 7 (a name) and 8 (a mail's text); buttons 6: add friend, remove friend, mails, send, delete mail,
# trade (asks for the player picker 164), back.
write('12.ui', page(12, (0, 0, 240, 320), [
    (1, grid((10, 24, 220, 60), (150, 70), (20, 20, 20), links=(-1, -1, -1, 4))),
    (2, grid((10, 88, 105, 40), (105,), (20, 20))),
    (3, grid((125, 88, 105, 40), (105,), (20, 20))),
    (4, grid((10, 132, 220, 60), (220,), (20, 20, 20), links=(-1, -1, 1, 7))),
    (5, text_box((10, 196, 220, 40))),
    (7, text_field((10, 244, 100, 20), 12, 0, (-1, 8, 4, 6))),
    (8, text_field((115, 244, 115, 20), 40, 0, (7, -1, 4, 6))),
    (6, button_list((2, 280, 236, 22), (33, 22), '加友_删友_收信_写信_删信_交易_返回', links=(-1, -1, 7, -1)))],
    focus=1, title='好友'))
# 164 player picker (1010 event 186): grid 2 the players around (name, level), a tap picks one
# (DialogHost.pickerPageAction); button 3 back.
write('164.ui', page(164, (0, 0, 240, 320), [
    (2, grid((20, 40, 200, 120), (140, 60), (20, 20, 20, 20, 20, 20), links=(-1, -1, -1, 3))),
    (3, button_list((90, 280, 60, 20), (60, 20), '返回', links=(-1, -1, 2, -1)))], focus=2, title='选择玩家'))
# 19 trade (1181): grid 1 the offers (name, count), label 3 the partner's picture (1010 event 186),
# buttons 4: confirm, cancel (DialogHost.tradePageAction).
write('19.ui', page(19, (0, 0, 240, 320), [
    (3, label((20, 30, 40, 40))),
    (1, grid((20, 80, 200, 120), (140, 60), (20, 20, 20, 20, 20, 20))),
    (4, button_list((60, 280, 120, 20), (60, 20), '确定_取消'))], focus=4, title='交易'))
# 207 gem slots (1103 mode 11, DialogHost.showSlots): grid 1 a cell per slot (the gem's picture, its level or
# "锁"), text 2 the slot history (1103 mode 46), buttons 4 inlay, level up, back (DialogHost.gemPageAction).
write('207.ui', page(207, (0, 0, 240, 320), [
    (1, grid((10, 40, 220, 48), (72, 72, 72), (48,))),
    (2, text_box((10, 100, 220, 100))),
    (4, button_list((10, 270, 220, 20), (55, 20), '镶嵌_升级_返回'))], focus=1, title='宝石'))
# 216 warehouse (1147, DialogHost.refreshBagPanel): grid 1 its items' names, buttons 2 take out (the item
# action of Config.itemActions) and back (DialogHost.storePageAction).
write('216.ui', page(216, (0, 0, 240, 320), [
    (1, grid((10, 40, 220, 120), (110, 110), (24, 24, 24, 24, 24))),
    (2, button_list((10, 270, 220, 20), (55, 20), '提取_返回'))], focus=1, title='仓库'))
