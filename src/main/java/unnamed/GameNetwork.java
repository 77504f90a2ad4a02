/*
 * Runs the client's network side as a lazily created singleton. initChannels builds a primary
 * MessageSender and a secondary SocketClient that call back into this object; the send methods do
 * nothing before that. Incoming data is queued as DataInputStreams in pendingPackets by
 * receivePacket or loadFrom and drained oldest first by processQueue through
 * PacketRouter.readPackets. sendPosition sends packet 1005 and, after flush, packet 1074, while
 * handleServerMessage routes server replies by type to dialogs, notice lists or resetToLogin.
 * Static helpers share state for NPC patrols, the page 28 popup menu, lookups, server address
 * files and the frame-counted splash screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameNetwork implements EventListener {

	/**
	 * Bit set read by hasFlag and changed by setFlag; it starts with bit 4 set, and sendPosition
	 * sends nothing while bit 256 is set.
	 */
	private int flags = 4;
	public static byte mode = 1;
	public static boolean connectionLost = false;
	/**
	 * Picks how loadFrom parses input: when true the stream holds a counted batch of
	 * length-prefixed packets, when false the whole stream is queued as one packet.
	 */
	public static boolean batched = true;
	public static byte protocolMode = 0;

	private static int storedIndex = -1;
	public WorkerThread primaryChannel;
	public WorkerThread secondaryChannel;
	public boolean needsUpdate;
	private static boolean initialized = false;
	public static long receivedBytes;
	/** Time of the last sendPosition; GameMain sends it at most once a second. */
	public static long lastFlushTime;
	/** Cleared when connectToServer moves to a new game server. */
	public static boolean loggedIn;
	/** The session id from the login reply, written into packet 1052. */
	public static int sessionId;
	public Vector pendingPackets;
	private static GameNetwork instance;
	private static Vector messages = new Vector();
	/**
	 * drawSplash increments this before drawing, so starting at -10 gives nine black frames before
	 * the logo appears at frame 0.
	 */
	private static int splashFrame = -10;
	private static Image splashImage = null;
	private static int tileWidth = -1;
	private static int tileHeight = -1;
	private static int imageX = -1;
	private static int imageY = -1;
	private static int fontHeight = -1;
	private static int textX = -1;
	private static int textY = -1;
	private static int creditX = -1;
	private static Image[] tileImages = null;

	public static GameNetwork getInstance() {
		if (instance == null) {
			instance = new GameNetwork();
		}
		return instance;
	}

	/**
	 * readClientName runs here for its side effect of loading Config.clientVersion; the returned
	 * name is discarded.
	 */
	public GameNetwork() {
		this.primaryChannel = null;
		this.secondaryChannel = null;
		this.needsUpdate = false;
		readClientName();
		this.pendingPackets = new Vector();
	}

	public final boolean hasFlag(int flag) {
		if ((flag & this.flags) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A true second argument clears the bits, false sets them: setFlag(256, false) on the initial
	 * 4 gives 260.
	 */
	public final void setFlag(int flag, boolean clear) {
		if (clear) {
			this.flags &= ~flag;
		} else {
			this.flags |= flag;
		}
	}

	/**
	 * Replaces both channels with new instances that report to this object, then builds a
	 * PacketRouter bound to it; always returns true.
	 */
	public final boolean initChannels() {
		this.primaryChannel = new MessageSender();
		this.primaryChannel.listener = this;
		this.secondaryChannel = new SocketClient();
		this.secondaryChannel.listener = this;
		new PacketRouter(this);
		return true;
	}

	/**
	 * Failures inside the channel are printed and swallowed, so the caller never learns that a
	 * send failed.
	 */
	public final void sendToPrimary(byte[] data) {
		if (this.primaryChannel == null) {
			return;
		}
		try {
			this.primaryChannel.onData(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void sendToSecondary(byte[] data) {
		if (this.secondaryChannel == null) {
			return;
		}
		try {
			if (data != null) {
				// Counted before the send, so the bytes of a failed send still appear in
				// GameMain.bytesSent.
				GameMain.bytesSent += data.length;
			}
			this.secondaryChannel.onData(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void receivePacket(byte[] data) {
		if (data != null) {
			GameMain.bytesReceived += data.length;
		}
		this.pendingPackets.addElement(MessageSender.wrapInput(data));
	}

	public final void loadFrom(DataInputStream stream) throws IOException {
		if (batched) {
			// The first byte is the packet count; read returns -1 at end of stream, so an empty
			// stream queues nothing.
			int count = stream.read();
			int length;
			for (int j = 0; j < count; j++) {
				// the length prefix counts its own two bytes
				int high = stream.read();
				int low = stream.read();
				if ((high | low) < 0) {
					throw new EOFException();
				}
				// Big-endian: high 1 and low 4 give 260, so a 258-byte body is read.
				length = high << 8 | low;
				if (length < 2) {
					throw new IOException("invalid packet length " + length);
				}
				byte[] buffer = new byte[length - 2];
				MessageSender.readFully(stream, buffer);
				this.pendingPackets.addElement(MessageSender.wrapInput(
						buffer));
			}
		} else {
			this.pendingPackets.addElement(stream);
		}
	}

	/**
	 * Each stream is removed before it is routed and closed afterwards. An exception from routing
	 * or closing ends the drain, prints the trace and returns false, leaving later streams queued
	 * for the next call; true means the queue was emptied.
	 */
	public final boolean processQueue() {
		try {
			if ((this.pendingPackets == null)
					|| (this.pendingPackets.size() <= 0)) {
				return false;
			}
			while (this.pendingPackets.size() != 0) {
				if ((this.pendingPackets.size() <= 0)
						|| (this.pendingPackets.elementAt(0) == null)) {
					continue;
				}
				DataInputStream stream = (DataInputStream) this.pendingPackets
						.elementAt(0);
				this.pendingPackets.removeElementAt(0);
				PacketRouter.readPackets(stream);
				stream.close();
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public final void showText(String text) {
		if ((text.equals("TCP open"))
				|| (text.equals("error 10054 during TCP read"))) {
			ScreenManager.getInstance().openMessage("网络连接中断，请重新登陆！");
		}
	}

	/**
	 * Acts only on a selected sprite of type 8. Kinds 2, 3, 9, 10, 38, 200 and 201 turn on the
	 * network wait and send command 0 with the card's level and tile; other kinds turn the wait
	 * off again. Both return true; with no such selection the result is false.
	 */
	public final boolean handleActionResult() {
		if ((UnitSprite.selectedSprite != null)
				&& (UnitSprite.selectedSprite.type == 8)) {
			UnitSprite.selectedSprite.getLabel();
			UnitSprite.selectedSprite.getLevel();
			PlayerCard card = (PlayerCard) UnitSprite.selectedSprite;
			int level3 = card.getLevel3();
			GameMain.setNetworkWait(true, false);
			switch (level3) {
			case 2:
			case 3:
			case 9:
			case 10:
			case 38:
			case 200:
			case 201:
				PacketRouter.sendCommand(0, card.getLevel(), card.x, card.y,
						(short) 0);
				return true;
			default:
				GameMain.setNetworkWait(false, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs two passes: idle NPCs of kind 200 or 201 get a new patrol target, then every reserve
	 * unit moves on along its walk.
	 */
	public static void updateMobs() {
		for (int i = GameWorld.npcs.size() - 1; i >= 0; i--) {
			PlayerCard card = (PlayerCard) GameWorld.npcs.elementAt(i);
			if (card == null) {
				continue;
			}
			// Kinds 200 and 201 pick a new random target once they stand where isBlocked is
			// false, have a nonzero radius and have no queued path.
			if ((card.getLevel3() == 200) || (card.getLevel3() == 201)) {
				if (!MapController.getInstance().isBlocked(card.x, card.y)) {
					int patrolRadius = card.getIntAttr(7);
					if (patrolRadius == 0) {
						continue;
					}
					if (((card.path != null)
							&& (card.path.size() == 0))
							|| (card.path == null)) {
						short homeX = card.getShortAttr(1);
						short homeY = card.getShortAttr(2);
						int startX = card.x;
						int startY = card.y;

						// The offset on each axis is randomInt(radius * 2) minus radius, so a
						// radius of 3 uses randomInt(6) - 3 around the current tile.
						int curX = startX
								+ UiUtil.randomInt(patrolRadius << 1)
								- patrolRadius;
						int curY = startY
								+ UiUtil.randomInt(patrolRadius << 1)
								- patrolRadius;
						int counter = 0;

						// retry a random target near the home tile, at most 10 times
						while ((Math.abs(homeY - curY) > patrolRadius)
								|| (Math.abs(homeX - curX) > patrolRadius)
								|| MapController.getInstance().isBlocked(
										curX, curY)) {
							curX = startX
									+ UiUtil.randomInt(patrolRadius << 1)
									- patrolRadius;
							curY = startY
									+ UiUtil.randomInt(patrolRadius << 1)
									- patrolRadius;
							counter++;
							// On the tenth rejected candidate the home tile becomes the target
							// without an isBlocked check.
							if (counter >= 10) {
								curX = homeX;
								curY = homeY;
								break;
							}
						}

						if (((card.path == null) || (card.path
								.size() == 0))) {
							card.moveToTile((short) curX, (short) curY);
						}
					}
				}
			}
		}

		for (int i = 0; i < GameWorld.reserveUnits.size(); i++) {
			PlayerCard card = (PlayerCard) GameWorld.reserveUnits.elementAt(i);
			if (card == null) {
				continue;
			}
			// A changed path restarts the walk with updateWalk(false); otherwise the unit takes
			// its next step with advancePath.
			if (card.pathChanged) {
				card.updateWalk(false);
			} else {
				card.advancePath();
			}
		}
	}

	/**
	 * Only marks the request; the next sendPosition sends packet 1074 and clears the mark.
	 */
	public final void flush() {
		this.needsUpdate = true;
	}

	/**
	 * Packet 1005 is sent only when flag 256 is clear, the player can move, and the pixel
	 * position, converted to a cell, is not blocked (isBlocked). The sent position is then copied
	 * into sentX and sentY.
	 */
	public final void sendPosition() {
		AutoPathUnit player = GameWorld.player;
		if (player != null) {
			if ((!instance.hasFlag(256)) && (player.canMove(true))
					&& (!MapController.getInstance().isBlocked(
							player.primaryKey / TileSprite.cellWidth,
							player.secondaryKey / TileSprite.cellHeight))) {
				PacketSender.getInstance();
				PacketSender.sendPacket(1005,
						new IntItem(player.getLevel()), new ByteValue(
								player.direction), new ShortValue(
								(short) player.primaryKey), new ShortValue(
								(short) player.secondaryKey), new ByteValue(
								DialogHost.getInstance().sessionId));
				GameWorld.player.sentX = (short) player.primaryKey;
				GameWorld.player.sentY = (short) player.secondaryKey;
			}
		}
		// The flag is cleared even when nothing is sent, because the player is null or bit 0x2 of
		// portCheckFlags is clear. Such a request is dropped, not retried.
		if (this.needsUpdate) {
			player = GameWorld.player;
			if (player != null) {
				if ((this.needsUpdate) && ((MessageSender.portCheckFlags & 0x2) != 0)) {
					// Packet 1074 is the id written by beginShort followed by portCheckFlags as a
					// single byte.
					ValueWriter writer = new ValueWriter();
					writer.beginShort(1074);
					writer.writeByte(MessageSender.portCheckFlags);
					sendToSecondary(writer.buffer.toByteArray());
				}
			}
			this.needsUpdate = false;
		}
	}

	public static void handleServerMessage(short type, int value, String text,
			String param, String action, int code) {
		GameMain.setNetworkWait(false, false);
		switch (type) {
		default:
			break;
		case 1010:
		case 2000:
		case 2001:
		case 2003:
		case 2004:
		case 2005:
		case 2006:
		case 2009:
		case 2010:
		case 2021:
		case 2022:
		case 2026:
			DialogHost.getInstance().showDialog(param, 0, text, type, action);
			return;
		case 2018:
		case 2104:
			return;
		case 2023:
			if (code != 50) {
				ScreenManager.getInstance().openMessage(text);
				return;
			}
			break;
		case 2024:
		case 2025:
			GameWorld.notices.addElement(text);
			return;
		case 2011:
			GameWorld.notices.addElement("[GM]：" + text);
			return;
		case 2027:
			return;
		case 2028:
			return;
		case 2029:
			GameWorld.messages.addElement(text);
			return;
		case 2100:
			// ACCOK reports a new account and REREG_OK a changed password, which returns to the
			// login page; any other text is shown as it is.
			if (text.compareTo("ACCOK") == 0) {
				ScreenManager.getInstance().openMessage("注册成功");
				return;
			}
			if (text.equals("REREG_OK")) {
				resetToLogin("密码修改成功");
				return;
			}
			ScreenManager.getInstance().openMessage(text);
			return;
		case 2101:
			ScreenManager.getInstance().handleCommand(50);
			if (((param.compareTo("SYSTEM") != 0) || (text
					.compareTo("NEW_ROLE") != 0))
					&& (!text.startsWith("注册失败"))
					&& (!text.equals("ACCOK"))) {
				text.indexOf("激活");
			}
			// On ACCOK the account name and password are saved, together with a server entry built
			// from readNetSetting.
			if (text.compareTo("ACCOK") == 0) {
				ScreenManager.getInstance().openMessage("注册成功");
				UiUtil.saveLoginCredential(
						DialogHost.getInstance().accountName,
						DialogHost.getInstance().password);
				UiUtil.saveServerEntry(0, UiUtil.readNetSetting(), -1, "",
						"");
				return;
			}
			if (text.compareTo("PASSWDOK") == 0) {
				ScreenManager.getInstance().openMessage("密码修改成功");
				return;
			}
			// Any other reply except NEW_ROLE resets to the login page with the text plus "！！",
			// then shows the bare text as well.
			if (text.compareTo("NEW_ROLE") != 0) {
				resetToLogin(text + "！！");
				ScreenManager.getInstance().openMessage(text);
			}
		}
	}

	/**
	 * Screens are cleared before the secondary channel gets onInit and onPause. initChannels then
	 * builds fresh channels, and the new queue drops unread packets. Page 109 opens only after the
	 * world lists are reset; an empty message skips the popup.
	 */
	public static void resetToLogin(String message) {
		ScreenManager.getInstance().clearStack(0);
		GameMain.loadProgress = 100;
		ScreenManager.clearAll();
		getInstance().secondaryChannel.onInit();
		getInstance().secondaryChannel.onPause();
		getInstance().initChannels();
		getInstance().pendingPackets = new Vector();

		ScreenManager.getInstance().stack.removeAllElements();
		DialogHost.getInstance().reset(false, null);
		GameWorld.initLists();
		GameMain.setNetworkWait(false, false);
		ScreenManager.getInstance().openPage(109);
		if (!message.equals("")) {
			ScreenManager.getInstance().openMessage(message);
		}
	}

	public final void sendMenuOptions(int width, int index, String[] items,
			BaseScreen sourceScreen) {
		if (items == null) {
			return;
		}
		GameNetwork.storedIndex = index;
		byte total = (byte) items.length;
		String[] textItems = new String[total];
		byte[] values = new byte[total];
		for (int i = 0; i < total; i++) {
			String item = items[i];
			values[i] = (byte) (i + 1);
			// The width grows to the widest item plus 30 pixels: with width 100 and a 90-pixel
			// item it becomes 120.
			if (width - 30 < UiUtil.measureString(item)) {
				width = UiUtil.measureString(item) + 30;
			}
			textItems[i] = item;
		}
		// Remembers the source page as its group id divided by 1000, so 12003 gives 12;
		// handleClick later forwards taps there.
		Config.menuSourcePage = sourceScreen.getGroupId() / 1000;
		BaseScreen dialog;
		if ((dialog = ScreenManager.getInstance().findByPage(
				28)) == null) {
			dialog = ScreenManager.getInstance().openPage(28);
		}
		int y = 25 + dialog.y;
		DialogHost.getInstance();
		Icon menu = DialogHost.createMenu(textItems, dialog, y, 28002);
		dialog.showControl(28002);
		dialog.setSize(0, menu.y + menu.height + 15 - dialog.y);
	}

	public static int getStoredIndex() {
		return storedIndex;
	}

	/**
	 * Returns the menu's text and closes page 28 through command 28; if the page or its content is
	 * missing it returns an empty string and closes nothing.
	 */
	public static String fetchTextResult() {
		BaseScreen screen;
		if ((screen = ScreenManager.getInstance().findByPage(
				28)) == null) {
			return "";
		}
		Icon menu;
		if ((menu = (Icon) screen.getContent()) == null) {
			return "";
		}
		String value = menu.getText();
		ScreenManager.getInstance().handleCommand(28);
		return value;
	}

	/**
	 * Shows or hides the chat strip of the map page. Turning it on opens the phone's text form for
	 * a chat line: the channel (Settings.defaultChannel, another number switches to that channel)
	 * and the line; the HUD (Settings.storeRecord) sends it.
	 */
	public final void toggleChat() {
		Settings.showChat = !Settings.showChat;
		if (Settings.showChat) {
			TextInputForm.showWithLimits("频道", "内容", "", 2, 60, 0, 2, 0, 0,
					String.valueOf(Settings.defaultChannel), "", "", Settings.getInstance(), (byte) 0);
		}
	}

	/**
	 * Control 2 of page 1 must be an ItemList; the result is an empty string when page 1 is not
	 * open.
	 */
	public static String getSelectedLabel() {
		BaseScreen screen;
		if ((screen = ScreenManager.getInstance().findByPage(1)) == null) {
			return "";
		}
		ItemList list;
		String[] strings = (list = (ItemList) screen
				.getControl(2)).getItemStrings();
		return strings[list.selectedIndex];
	}

	/**
	 * A tap in the 54-pixel strip at the right edge, 5 to 49 pixels below the top, closes the menu
	 * page with its own group command, as does a missing source page or control list. Other taps
	 * go to the source page as event 1789450000.
	 */
	public static void handleClick(BaseScreen screen, int x, int y) {
		int pageId = Config.menuSourcePage;
		BaseScreen dialog;
		if ((dialog = ScreenManager.getInstance().findByPage(
				pageId)) == null || screen.controls == null) {
			ScreenManager.getInstance().handleCommand(screen.groupId / 1000);
			return;
		}
		if (UiUtil.inRect(x, y, screen.x + screen.width - 54, screen.x
				+ screen.width, screen.y + 5, screen.y + 49)) {
			ScreenManager.getInstance().handleCommand(screen.groupId / 1000);
			return;
		}
		dialog.onWidgetEvent(1789450000, screen, x, y);
	}

	/**
	 * Keys combine base and property as base * 10 + property, with property 3 stored under digit
	 * 1: base 12 with property 2 reads key 122, with property 3 key 121.
	 */
	public static int lookupValue(int baseId, int propId, ImageCache cache) {
		String raw;
		if (cache == null) {
			return 0;
		}
		if (propId == 3) {
			baseId = baseId * 10 + 1;
		} else {
			baseId = baseId * 10 + propId;
		}
		// On a miss, bases 1 up to the cache size are tried in turn and the first hit wins; if
		// none matches the result is 0. A found value must parse as an integer or parseInt throws
		// NumberFormatException.
		if (((raw = (String) cache.get(baseId)) == null) && (cache.size() > 0)) {
			int fallbackBase = 1;
			for (int k = 0; k < cache.size(); k++) {
				int fallbackId;
				if (propId == 3) {
					fallbackId = fallbackBase * 10 + 1;
				} else {
					fallbackId = fallbackBase * 10 + propId;
				}
				if ((raw = (String) cache.get(fallbackId)) != null) {
					break;
				}
				fallbackBase++;
			}
		}
		return ((cache == null) || (raw == null)) ? 0
				: Integer.parseInt(raw);
	}

	/**
	 * Concatenates the integers read from connect_b.o: the first three are followed by dots, the
	 * fourth by a colon, later ones appended bare, so a, b, c, d, p gives a.b.c.d:p.
	 */
	public static String buildServerUrl(String scheme, boolean withScheme) {
		String addr = "";
		try {
			ResourceReader buf = new ResourceReader(Config.serverUrls[0]
					+ "connect_b.o");
			int i = 0;
			while (buf.hasNext()) {
				addr = addr + Integer.toString(buf.readInt());
				if (i == 3) {
					addr = addr + ":";
				} else if (i < 3) {
					addr = addr + ".";
				}
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!addr.equals("")) {
			if (withScheme) {
				return scheme + addr;
			}
			return addr;
		}
		if (withScheme) {
			return "http://" + serverHost("account.server.example") + ":5918";
		}
		return serverHost("account.server.example") + ":5918";
	}

	/**
	 * The host of the addresses the code names, unless the setting server.host points them at
	 * another machine.
	 */
	public static String serverHost(String named) {
		String host = System.getProperty("server.host");
		return host != null ? host : named;
	}

	/**
	 * Reads client.o in order: a string name, two ints that are skipped, then an int stored as
	 * Config.clientVersion. A missing or empty name gives a fixed default.
	 */
	public static String readClientName() {
		String name = "";
		int i = 0;
		try {
			ResourceReader buf = new ResourceReader(Config.serverUrls[0]
					+ "client.o");
			while (buf.hasNext()) {
				i++;
				if (i == 1) {
					name = name + buf.readString();
				} else if (i == 2) {
					buf.readInt();
				} else if (i == 3) {
					buf.readInt();
				} else {
					if (i != 4) {
						continue;
					}
					Config.clientVersion = buf.readInt();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (name.equals("")) {
			return "NOKIA_5800";
		}
		return name;
	}

	public static void drawSplash(Graphics g) {
		// Frames before 0 are black, 0 to 64 show the logo under fading tile overlays, 66 to 94
		// type the first text line at two frames per character, and 95 to 129 the second line at
		// three. Frames 130 to 199 fade the screen. At 200, or once gameState leaves 0,
		// resetSplash ends it.
		if ((splashFrame >= 200) || (GameMain.gameState != 0)) {
			resetSplash();
			return;
		}
		try {
			if (splashImage == null) {
				splashImage = GameImage.getImage(5890000);
				if (splashImage == null) {
					return;
				}
				// The logo is split into a 3 by 3 grid; ten overlays of one tile's size are made,
				// with alpha argument 1 to 10 at indices 0 to 9.
				tileWidth = splashImage.getWidth() / 3;
				tileHeight = splashImage.getHeight() / 3;
				imageX = (GameMain.screenWidth >> 1)
						- (splashImage.getWidth() >> 1);
				imageY = (GameMain.screenHeight >> 1)
						- (splashImage.getHeight() >> 1) - 20;
				GameNetwork.tileImages = new Image[10];
				for (int i = 0; i < 10; i++) {
					tileImages[i] = UiUtil.createAlphaImage(tileWidth,
							tileHeight, i + 1, 0);
				}
				fontHeight = g.getFont().getHeight();
				textX = (GameMain.screenWidth >> 1)
						- (g.getFont().stringWidth("wap.portal.example") >> 1);
				textY = imageY + splashImage.getHeight() + 5;
				creditX = (GameMain.screenWidth >> 1)
						- (g.getFont().stringWidth("Example Studio") >> 1);
			}
			splashFrame += 1;
			if (splashFrame < 0) {
				g.setColor(0);
				UiUtil.setClipRect(g, 0, 0, GameMain.screenWidth,
						GameMain.screenHeight);
				g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else if ((splashFrame >= 0) && (splashFrame < 65)) {
				// logo revealed tile by tile over a fading overlay
				g.drawImage(splashImage, imageX, imageY, 0);
				for (int i = 0; i < 9; i++) {
					// Tile 8 - i keeps its overlay until splashFrame / 6 exceeds 9 - i, so the
					// top-left tile clears after frame 11 and the bottom-right after 59.
					if (splashFrame / 6 <= 9 - i) {
						// At frame 30 with i = 4: 9 + 8 - 10 = 7, then 7 - (2 * 5 / 3) = 4, so
						// overlay 4 is drawn over tile 4.
						int idx = 9 + (8 - i) * 2 - splashFrame / 3;

						idx = idx < 0 ? 0 : idx;
						idx = idx > 9 ? 9 : idx;
						if (idx != 9) {
							idx -= (9 - idx) * 5 / 3;
						}
						if (tileImages == null) {
							return;
						}
						g.drawImage(tileImages[idx], imageX + (8 - i) % 3
								* tileWidth, imageY + (8 - i) / 3 * tileHeight
								+ 2, 0);
					}
				}
			} else if (splashFrame == 65) {
			} else if ((splashFrame >= 66) && (splashFrame < 95)) {
				g.setColor(255, 255, 255);
				g.drawString("wap.portal.example".substring(0, (splashFrame - 66) / 2
						> "wap.portal.example".length() ? "wap.portal.example".length()
						: (splashFrame - 66) / 2), textX, textY, 0);
			} else if ((splashFrame >= 95) && (splashFrame < 130)) {
				g.setColor(255, 255, 255);
				g.drawString("Example Studio".substring(0, (splashFrame - 95) / 3 > "Example Studio"
						.length() ? "Example Studio".length() : (splashFrame - 95) / 3),
						creditX, textY + fontHeight, 0);
			} else {
				// fade the whole screen out and back through the overlay tiles
				int j = 0;
				if ((splashFrame >= 130) && (splashFrame < 170)) {
					// Frames 130 to 169 step through overlays 0 to 2, one every 14 frames; from
					// 170 the index starts at 9 and drops by one every two frames, reaching 0 at
					// frame 188.
					j = (splashFrame - 130) / 14;
					if (j > 9) {
						j = 9;
					}
				} else if ((splashFrame >= 170) && (splashFrame < 200)) {
					j = 9 - (splashFrame - 170) / 2;
					if (j < 0) {
						j = 0;
					}
				}
				for (int x = 0; x < GameMain.screenWidth; x += tileWidth) {
					for (int y = 0; y < GameMain.screenHeight; y += tileHeight) {
						if ((tileImages == null) && (tileImages[j] == null)) {
							return;
						}
						g.drawImage(tileImages[j], x, y + 2, 0);
					}
				}
			}
			// Each frame blocks the calling thread for 65 ms, so the 210 frames from -10 to 200
			// last about 14 seconds.
			Thread.sleep(65L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException ended) {
			// A key or tap ran resetSplash on its own thread while this frame was drawn: the
			// images are gone and the splash is over.
		}
	}

	/**
	 * Also sets gameState to 1 and elapsedMs to now, and drops the cached logo and overlays so a
	 * later splash reloads them.
	 */
	public static void resetSplash() {
		splashFrame = -10;
		tileImages = null;
		splashImage = null;
		GameMain.gameState = 1;
		GameMain.elapsedMs = System.currentTimeMillis();
		GameImage.removeCached(5890000);
		System.gc();
	}

	/**
	 * EventListener callbacks with empty bodies; hasRecord always answers false.
	 */
	public final void onWidgetEvent(int widgetId, Widget widget, int action,
			int data) {
	}

	public final boolean hasRecord(String key, int offset) {
		return false;
	}

	public final void storeRecord(String key, String value, byte data) {
	}

	public final void storeEntry(String key, String value, String addr,
			byte data) {
	}
}
