package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's dialog and page controller: opens and fills the pages that packets and page
 * buttons ask for, keeps the dialog and guide state that other classes read.
 */
public final class DialogHost {

	private static DialogHost instance;

	public static DialogHost getInstance() {
		if (instance == null) {
			instance = new DialogHost();
		}
		return instance;
	}

	/**
	 * The buttons of the pages loaded from page files: each page's action, by page id.
	 */
	public void onPageCommand(BaseScreen page, int command, Widget source) {
		switch (page.getGroupId() / 1000) {
		// ---- page actions ----
		case 15:
			teamPageAction(page, command, source);
			break;
		case 12:
			friendsPageAction(page, command, source);
			break;
		case 164:
			pickerPageAction(page, command, source);
			break;
		case 19:
			tradePageAction(page, command, source);
			break;
		case 5:
			bagPageAction(page, command, source);
			break;
		case 8:
			equipPageAction(page, command, source);
			break;
		case 9:
			ScreenManager.getInstance().handleCommand(9);
			break;
		case 233:
			petListAction(page, command, source);
			break;
		case 47:
			petPageAction(page, command, source);
			break;
		case 207:
			gemPageAction(page, command, source);
			break;
		case 216:
			storePageAction(page, command, source);
			break;
		case 10:
			serverPageAction(page, command);
			break;
		case 29:
			rolePageAction(page, command, source);
			break;
		case 114:
			createPageAction(page, command, source);
			break;
		case 50:
			closeMessage();
			break;
		case 306:
			ScreenManager.getInstance().handleCommand(306);
			break;
		case 109:
			loginPageAction(page, command, source);
			break;
		case 26:
			skillPageAction(page, command, source);
			break;
		case 6:
			npcPageAction(page, command, source);
			break;
		case 280:
			ScreenManager.getInstance().handleCommand(280);
			break;
		case 23:
			settingsPageAction(command, source);
			break;
		case 235:
			pointsPageAction(command, source);
			break;
		case 165:
			shopPageAction(page, command, source);
			break;
		case 166:
			goodsPageAction(page, command, source);
			break;
		case 304:
			menuPageAction(command, source);
			break;
		case 302:
			taskPageAction(page, command, source);
			break;
		case 303:
			taskDetailAction(page, command, source);
			break;
		case 249:
			rewardPageAction(page, command, source);
			break;
		case 209:
			rankPageAction(page, command, source);
			break;
		case 255:
			activityPageAction(page, command, source);
			break;
		case 301:
		case 205:
		case 21:
		case 210:
		case 237:
		case 271:
			if (chosen(command, source) >= 0) {
				ScreenManager.getInstance().handleCommand(page.getGroupId() / 1000);
			}
			break;
		}
	}

	/** The entry of a button list a press or confirm chose; -1 for other events and controls. */
	private static int chosen(int command, Widget source) {
		return source instanceof ItemList && (command == 0 || command == 2) ? ((ItemList) source).selectedIndex : -1;
	}

	/** Opens points page 235 (HUD menu 6, grid 1 cell 1, button 6) with the points 1184 last told. */
	public void openPointsPage() {
		ScreenManager.getInstance().openPage(235);
		refreshPoints();
	}

	/**
	 * Page 235, list 4: 0 opens shop page 165 with no goods yet (slot 0 the list 1182 mode 0 fills,
	 * slot 2 the cursor) and asks for them (1182 [S 0]); 1 closes the page.
	 */
	private void pointsPageAction(int command, Widget source) {
		int choice = chosen(command, source);
		if (choice == 0) {
			BaseScreen shop = ScreenManager.getInstance().openPage(165);
			shop.setSlot(0, new Vector());
			shop.setSlot(2, new DynamicValue(0));
			PacketSender.sendPacket(1182, new ShortValue((short) 0), true);
		} else if (choice == 1) {
			ScreenManager.getInstance().handleCommand(235);
		}
	}

	/** Page 165: a tap on goods of grid 1 (slot 0, [0] the id) asks for the item (1182 [S 1, I id]); list 2 closes. */
	private void shopPageAction(BaseScreen page, int command, Widget source) {
		Vector goods = (Vector) page.getSlotObject(0);
		int index;
		if (source instanceof PagedGrid && (command == 0 || command == 2) && goods != null
				&& (index = ((PagedGrid) source).getCursor()) < goods.size()) {
			page.setSlot(2, new DynamicValue(index));
			PacketSender.sendPacket(1182, new ShortValue((short) 1), new IntItem(((DynamicValue[]) goods.elementAt(index))[0].intValue()), true);
		} else if (chosen(command, source) == 0) {
			ScreenManager.getInstance().handleCommand(165);
		}
	}

	/** Page 166 (slot 0 the item, [0] its id), list 3: 0 asks to buy it (1403 [S 31, I id], page 304 answers); 1 closes. */
	private void goodsPageAction(BaseScreen page, int command, Widget source) {
		int choice = chosen(command, source);
		DynamicValue[] item = (DynamicValue[]) page.getSlotObject(0);
		if (choice == 0 && item != null) {
			PacketSender.sendPacket(1403, new ShortValue((short) 31), new IntItem(item[0].intValue()), true);
		} else if (choice == 1) {
			ScreenManager.getInstance().handleCommand(166);
		}
	}

	/**
	 * Page 304, list 3: 0 buys the item of page 166 (1403 [S 36, I id]; the answer, 1403 mode 36, tells
	 * the result); both entries close the page.
	 */
	private void menuPageAction(int command, Widget source) {
		int choice = chosen(command, source);
		BaseScreen goods = ScreenManager.getInstance().findByPage(166);
		if (choice == 0 && goods != null && goods.getSlotObject(0) != null) {
			PacketSender.sendPacket(1403, new ShortValue((short) 36), new IntItem(((DynamicValue[]) goods.getSlotObject(0))[0].intValue()), true);
		}
		if (choice == 0 || choice == 1) {
			ScreenManager.getInstance().handleCommand(304);
		}
	}

	/**
	 * Page 302: a tap on a task of grid 1 makes it the page's task (slot 0, the one 2402 modes 2, 4, 6,
	 * 7 answer about) and asks for its detail (2402 [S 1, I task], page 303); list 2 closes.
	 */
	private void taskPageAction(BaseScreen page, int command, Widget source) {
		int index;
		if (source instanceof PagedGrid && (command == 0 || command == 2) && itemList != null
				&& (index = ((PagedGrid) source).getCursor()) < itemList.size()) {
			DynamicValue task = ((DynamicValue[]) itemList.elementAt(index))[1];
			page.setSlot(0, task);
			PacketSender.sendPacket(2402, new ShortValue((short) 1), new IntItem(task.intValue()), true);
		} else if (chosen(command, source) == 0) {
			ScreenManager.getInstance().handleCommand(302);
		}
	}

	/**
	 * Page 303 (slot 0 the detail, [0] the task): 3 accepts the task (2402 [S 3, I task], answered by
	 * its record), 4 asks for its progress (2402 [S 2, I task], page 301), 5 hands it in (2402 [S 13,
	 * I task]); 6 closes.
	 */
	private void taskDetailAction(BaseScreen page, int command, Widget source) {
		DynamicValue[] info = (DynamicValue[]) page.getSlotObject(0);
		int button = source.groupId % 1000;
		if (chosen(command, source) != 0) {
			return;
		}
		if (button == 6 || info == null) {
			ScreenManager.getInstance().handleCommand(303);
		} else {
			PacketSender.sendPacket(2402, new ShortValue((short) (button == 3 ? 3 : button == 4 ? 2 : 13)), new IntItem(info[0].intValue()), true);
		}
	}

	/**
	 * Page 249 (slot 0 the rewards of 1609 mode 1, a row of two cells each): a tap on a row claims
	 * that reward (1609 [S 2, I id]); list 2: 0 asks for the list again (1609 [S 1, I player]), 1
	 * opens the ranking, 2 closes.
	 */
	private void rewardPageAction(BaseScreen page, int command, Widget source) {
		Vector rows = (Vector) page.getSlotObject(0);
		int choice = chosen(command, source);
		int row;
		if (source instanceof PagedGrid && (command == 0 || command == 2) && rows != null
				&& (row = ((PagedGrid) source).getCursor() / 2) < rows.size()) {
			PacketSender.sendPacket(1609, new ShortValue((short) 2), new IntItem(((DynamicValue[]) rows.elementAt(row))[0].intValue()), true);
		} else if (choice == 0) {
			PacketSender.sendPacket(1609, new ShortValue((short) 1), new DynamicValue(GameWorld.player.getId()), true);
		} else if (choice == 1) {
			askRanking(0);
		} else if (choice == 2) {
			ScreenManager.getInstance().handleCommand(249);
		}
	}

	/**
	 * Page 255 (slot 0 the activities of 1183 mode 0, [0] the id): a tap on one of grid 1 asks for its
	 * detail (1183 [S 1, I id]; the crits, modes 5/6, and mode 1 answer, none ending a wait); list 3 closes.
	 */
	private void activityPageAction(BaseScreen page, int command, Widget source) {
		Vector rows = (Vector) page.getSlotObject(0);
		int row;
		if (source instanceof PagedGrid && (command == 0 || command == 2) && rows != null
				&& (row = ((PagedGrid) source).getCursor()) < rows.size()) {
			PacketSender.sendPacket(1183, new ShortValue((short) 1), new IntItem(((DynamicValue[]) rows.elementAt(row))[0].intValue()), false);
		} else if (chosen(command, source) == 0) {
			ScreenManager.getInstance().handleCommand(255);
		}
	}

	/** Page 210 (1618 mode 3) lists recordList, the records of 1618 mode 1: name and times a row of grid 1. */
	public void showRecords(BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < recordList.size(); i++) {
			DynamicValue[] record = (DynamicValue[]) recordList.elementAt(i);
			grid.setCell(new Icon(record[1].toString(), Config.colors[9], 0), i * 2);
			grid.setCell(new Icon(record[2].toString(), Config.colors[5], 0), i * 2 + 1);
		}
	}

	/** Page 209 with its header row (name, level, class) asks for ranking page number (1157 [S 1, I page]). */
	private static void askRanking(int number) {
		PagedGrid grid = (PagedGrid) ScreenManager.getInstance().openPage(209).getControl(1);
		grid.clearCells();
		String[] header = {"\u540d\u5b57", "\u7b49\u7ea7", "\u804c\u4e1a"};
		for (int i = 0; i < header.length; i++) {
			grid.setCell(new Icon(header[i], Config.colors[5], 0), i);
		}
		PacketSender.sendPacket(1157, new ShortValue((short) 1), new IntItem(number), true);
	}

	/** Page 209 (slot 0 the page shown, slot 1 the pages, as 1157 mode 1 sets them), list 2: the page before, the next, close. */
	private void rankPageAction(BaseScreen page, int command, Widget source) {
		int choice = chosen(command, source);
		if (choice == 2) {
			ScreenManager.getInstance().handleCommand(209);
		} else if ((choice == 0 || choice == 1) && page.getSlot(1) != null) {
			int number = page.getSlot(0).intValue() + (choice == 0 ? -1 : 1);
			if (number >= 0 && number < page.getSlot(1).intValue()) {
				askRanking(number);
			}
		}
	}

	/** The item actions the bag offers, as indexes of Config.itemActions: view, use, split, drop, sell. */
	private static final int[] BAG_ACTIONS = {0, 1, 3, 6, 9};

	/** Opens the character page 5 with the player's name and numbers, the bag items and the item actions. */
	public void openBagPage() {
		BaseScreen page = ScreenManager.getInstance().openPage(5);
		String[] actions = new String[BAG_ACTIONS.length];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = Config.itemActions[BAG_ACTIONS[i]].substring(1);
		}
		((ItemList) page.getControl(12)).setItems(actions);
		refreshAttributes(page);
		refreshInventory(page);
	}

	/**
	 * Page 5: an action of list 12 on the bag item under grid 1's cursor: view asks its details
	 * (2401 [S 2, I item], page 9), use sends 1008 [B 3, I item], split 1008 [B 1, I item], drop 1009
	 * [S 3, I item] and sell 1009 [S 3, I item, B 1], which the server answers under the same ids (the
	 * item changed, moved to the equipment, a new item split off (mode 1), or gone, a sale's money by
	 * 1017; -55 the failure). Buttons 13: the pet list (page 233), the warehouse (1147 [S 0], answered by its
	 * list on page 216), back.
	 */
	private void bagPageAction(BaseScreen page, int command, Widget source) {
		if (command != 0 && command != 2) {
			return;
		}
		int choice = source instanceof ItemList ? ((ItemList) source).selectedIndex : -1;
		if (source.groupId % 1000 == 13) {
			if (choice == 0) {
				refreshSkillList(ScreenManager.getInstance().openPage(233));
			} else if (choice == 1) {
				PacketSender.sendPacket(1147, new ShortValue((short) 0), true);
			} else {
				ScreenManager.getInstance().handleCommand(5);
			}
			return;
		}
		int index = ((PagedGrid) page.getControl(1)).getCursor();
		if (source.groupId % 1000 != 12 || choice < 0 || index >= GameWorld.bagItems.size()) {
			return;
		}
		IntItem item = new IntItem(((Item) GameWorld.bagItems.elementAt(index)).itemId);
		switch (BAG_ACTIONS[choice]) {
		case 0:
			PacketSender.sendPacket(2401, new ShortValue((short) 2), item, true);
			break;
		case 1:
			PacketSender.sendPacket(1008, new ByteValue((byte) 3), item, true);
			break;
		case 3:
			PacketSender.sendPacket(1008, new ByteValue((byte) 1), item, true);
			break;
		case 6:
			PacketSender.sendPacket(1009, new ShortValue((short) 3), item, true);
			break;
		case 9:
			PacketSender.sendPacket(1009, new ShortValue((short) 3), item, new ByteValue((byte) 1), true);
			break;
		}
	}

	/**
	 * Page 8: a tap on an equipped item of grid 2 asks its details (2401 [S 2, I item]); buttons 4:
	 * forge asks the items that can be forged (1303 [B 12], answered by the forge list), gems asks
	 * the gem slots (1103 [S 11], answered by the slots on page 207), back. Title button 35 puts the
	 * title on or takes it off (1015 [B 28], answered by 1015 mode 28 with the title worn). Button 36
	 * renames the character to field 5's text (1015 [B 29, I player, T name], answered by 1015 mode
	 * 29 with the new name, which re-saves the remembered login).
	 */
	private void equipPageAction(BaseScreen page, int command, Widget source) {
		if (command != 0 && command != 2) {
			return;
		}
		int index = ((PagedGrid) page.getControl(2)).getCursor();
		if (source.groupId % 1000 == 35) {
			PacketSender.sendPacket(1015, new ByteValue((byte) 28), false);
		} else if (source.groupId % 1000 == 36) {
			String name = fieldText(page, 5);
			if (name.length() > 0) {
				PacketSender.sendPacket(1015, new ByteValue((byte) 29), new IntItem(GameWorld.player.getId()), new TextItem(name), true);
			}
		} else if (source.groupId % 1000 == 2 && index < GameWorld.equipItems.size()) {
			PacketSender.sendPacket(2401, new ShortValue((short) 2), new IntItem(((Item) GameWorld.equipItems.elementAt(index)).itemId), true);
		} else if (source.groupId % 1000 == 4) {
			if (((ItemList) source).selectedIndex == 0) {
				PacketSender.sendPacket(1303, new ByteValue((byte) 12), true);
			} else if (((ItemList) source).selectedIndex == 1) {
				PacketSender.sendPacket(1103, new ShortValue((short) 11), false);
			} else {
				ScreenManager.getInstance().handleCommand(8);
			}
		}
	}

	/**
	 * Page 207, buttons 4 for the gem slot under grid 1's cursor: inlay a gem of the bag (1103 [S 6,
	 * I slot]), level the slot up (1103 [S 12, I slot]), back; the server answers under 1103.
	 */
	private void gemPageAction(BaseScreen page, int command, Widget source) {
		int index = ((PagedGrid) page.getControl(1)).getCursor();
		if (source.groupId % 1000 != 4 || command != 0 && command != 2) {
			return;
		}
		int choice = ((ItemList) source).selectedIndex;
		if (choice == 2) {
			ScreenManager.getInstance().handleCommand(207);
		} else if (index < slotRows.size()) {
			PacketSender.sendPacket(1103, new ShortValue((short) (choice == 0 ? 6 : 12)), ((DynamicValue[]) slotRows.elementAt(index))[0], false);
		}
	}

	/**
	 * Page 216, buttons 2: take out the item under grid 1's cursor (1147 [S 1, B index], answered by
	 * the item in the bag, 1008, and the list left, 1147 mode 1), back.
	 */
	private void storePageAction(BaseScreen page, int command, Widget source) {
		if (source.groupId % 1000 != 2 || command != 0 && command != 2) {
			return;
		}
		if (((ItemList) source).selectedIndex == 0) {
			PacketSender.sendPacket(1147, new ShortValue((short) 1), new ByteValue((byte) ((PagedGrid) page.getControl(1)).getCursor()), true);
		} else {
			ScreenManager.getInstance().handleCommand(216);
		}
	}

	/**
	 * Page 233: a tap on a pet of grid 1 (the owned pets, then the reserve, as refreshSkillList lists
	 * them) asks its record with the detail flag (1127 [S 1, I pet]), which opens pet panel 47; button 2 back.
	 */
	private void petListAction(BaseScreen page, int command, Widget source) {
		if (command != 0 && command != 2) {
			return;
		}
		if (source.groupId % 1000 == 2) {
			ScreenManager.getInstance().handleCommand(233);
			return;
		}
		int index = ((PagedGrid) page.getControl(1)).getCursor();
		Vector list = GameWorld.heroes;
		if (index >= list.size()) {
			index -= list.size();
			list = GameWorld.heroReserves;
		}
		if (source.groupId % 1000 == 1 && index < list.size()) {
			PacketSender.sendPacket(1127, new ShortValue((short) 1), new IntItem(((CharacterSprite) list.elementAt(index)).getId()), true);
		}
	}

	/**
	 * Pet panel 47, buttons 4 for the pet of slot 1: summon or send back (1130 [S 10, I pet]), rename
	 * to field 5's text (1130 [S 15, I pet, T name]), release (1130 [S 1, I pet]), back; the server
	 * answers under 1130 with the new state.
	 */
	private void petPageAction(BaseScreen page, int command, Widget source) {
		DynamicValue pet = page.getSlot(1);
		if (source.groupId % 1000 != 4 || command != 0 && command != 2 || pet == null) {
			return;
		}
		IntItem id = new IntItem(pet.intValue());
		switch (((ItemList) source).selectedIndex) {
		case 0:
			PacketSender.sendPacket(1130, new ShortValue((short) 10), id, true);
			break;
		case 1:
			String name = fieldText(page, 5);
			if (name.length() > 0) {
				PacketSender.sendPacket(1130, new ShortValue((short) 15), id, new TextItem(name), true);
			}
			break;
		case 2:
			PacketSender.sendPacket(1130, new ShortValue((short) 1), id, true);
			break;
		default:
			ScreenManager.getInstance().handleCommand(47);
			break;
		}
	}

	/**
	 * Page 23: an item of list 1 turns its display option over (Settings.cfg1 / cfg2, shown through
	 * Settings.applyDisplayFlags) and the system settings are saved at once; item 2 closes the page.
	 */
	private void settingsPageAction(int command, Widget source) {
		if (!(source instanceof ItemList) || command != 0 && command != 2) {
			return;
		}
		int choice = ((ItemList) source).selectedIndex;
		if (choice == 0) {
			Settings.cfg1 = (byte) (Settings.showChat ? 1 : 0);
		} else if (choice == 1) {
			Settings.cfg2 = (byte) (Settings.showNames ? 1 : 0);
		} else {
			ScreenManager.getInstance().handleCommand(23);
			return;
		}
		Settings.applyDisplayFlags();
		UiUtil.saveSettings();
	}

	/**
	 * Page 10: a tap on a server of grid 1, or button 2 for the one under its cursor, picks it:
	 * 1080 with its row of the list [T name, T info, B line], the values 1068 hands back; the
	 * answer is the line (1702) and the account's characters (1080).
	 */
	private void serverPageAction(BaseScreen page, int command) {
		Vector rows = (Vector) page.getSlotObject(0);
		int index = ((PagedGrid) page.getControl(1)).getCursor();
		if ((command == 0 || command == 2) && rows != null && index < rows.size()) {
			PacketSender.sendPacket(1080, (DynamicValue[]) rows.elementAt(index));
			GameMain.setNetworkWait(true, false);
		}
	}

	/**
	 * Page 29, the slot under the cursor of grid 1: a tap on a slot shows its character (name,
	 * level, race and class); 15 enters the world with it (1068 [I id], answered by 1068 with the
	 * game server, and kept as the account's choice for the next list); 16 opens the creation
	 * page 114; 17 asks before deleting it (1081 [S 1, I id], answered by 1081).
	 */
	private void rolePageAction(BaseScreen page, int command, Widget source) {
		if (command != 0 && command != 2) {
			return;
		}
		int slot = ((PagedGrid) page.getControl(1)).getCursor();
		DynamicValue[] role = (DynamicValue[]) characterList.elementAt(slot);
		switch (source.groupId % 1000) {
		case 1:
			int look = role[4].intValue();
			// As 1080 shows the account's last choice: name, level, race and class.
			((Icon) page.getControl(29007)).setText(role[5].toString());
			((Icon) page.getControl(29008)).setText(look / 10 < 1 ? "" : new StringBuffer().append(role[1].intValue()).append("\u7ea7").toString());
			((Icon) page.getControl(29009)).setText(look / 10 < 1 ? "" : new StringBuffer().append(Config.genderNames[look % 10 - 1]).append(Config.jobNames[look / 10 - 1]).toString());
			break;
		case 15:
			saveRoleChoice(slot);
			PacketSender.sendPacket(1068, new DynamicValue[]{role[0]});
			GameMain.setNetworkWait(true, false);
			break;
		case 16:
			BaseScreen create = ScreenManager.getInstance().openPage(114);
			((ItemList) create.getControl(2)).setItems(Config.genderNames);
			((ItemList) create.getControl(3)).setItems(Config.jobNames);
			showLook(create);
			break;
		case 17:
			showDialog(new StringBuffer().append("\u5220\u9664\u89d2\u8272").append(role[5].toString()).append("\uff1f").toString(),
					new IntItem(1081), new IntItem(1), role[0], new IntItem(0), null, true, null, null);
			break;
		}
	}

	/** The account's character slot, kept for the next list (HX_OL_RoleChoice, "account|slot" pairs). */
	private void saveRoleChoice(int slot) {
		String[] pairs = UiUtil.loadRoleChoices();
		StringBuffer stored = new StringBuffer().append(accountName).append("|").append(slot);
		for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
			if (!pairs[i].equals(accountName)) {
				stored.append("|").append(pairs[i]).append("|").append(pairs[i + 1]);
			}
		}
		RecordStoreHelper.writeStringRecord("HX_OL_RoleChoice", 1, stored.toString());
	}

	/**
	 * Page 114, buttons 4: back closes it; create sends 1004 code 2105 [name, look as text
	 * (class*10+race, both 1-based), "" for the first free slot], answered by 1004 "NEW_ROLE" and
	 * the new list 1080, which closes this page.
	 */
	private void createPageAction(BaseScreen page, int command, Widget source) {
		showLook(page);
		if (source.groupId % 1000 != 4 || command != 0 && command != 2) {
			return;
		}
		if (((ItemList) source).selectedIndex == 0) {
			ScreenManager.getInstance().handleCommand(114);
			return;
		}
		int look = (((ItemList) page.getControl(3)).selectedIndex + 1) * 10 + ((ItemList) page.getControl(2)).selectedIndex + 1;
		PacketRouter.sendCommand(2105, fieldText(page, 1), String.valueOf(look), "");
		GameMain.setNetworkWait(true, false);
	}

	/** Page 114: the race and class chosen in lists 2 and 3, in label 5. */
	private static void showLook(BaseScreen page) {
		((Icon) page.getControl(5)).setText(new StringBuffer().append(Config.genderNames[((ItemList) page.getControl(2)).selectedIndex])
				.append(Config.jobNames[((ItemList) page.getControl(3)).selectedIndex]).toString());
	}

	/**
	 * Page 6: choosing option i of list 6 sends its id (data 5 holds id, label pairs) as the type of
	 * a 2405 on the selected NPC, the request a tap on it sends with type 0; the answer comes back
	 * under 2405 (handleNpcTalk) or as a 1605 dialog.
	 */
	private void npcPageAction(BaseScreen page, int command, Widget source) {
		Vector options = (Vector) page.getData(5);
		int choice;
		if (!(source instanceof ItemList) || command != 0 && command != 2 || UnitSprite.selectedSprite == null
				|| (choice = ((ItemList) source).selectedIndex) < 0 || 2 * choice >= options.size()) {
			return;
		}
		UnitSprite npc = UnitSprite.selectedSprite;
		GameMain.setNetworkWait(true, false);
		PacketRouter.sendCommand(((DynamicValue) options.elementAt(2 * choice)).intValue(), npc.getLevel(), npc.x, npc.y, (short) 0);
	}

	/**
	 * A skill chosen on page 26 (list 2; slot 0 the skill records): it becomes the battle's pending
	 * skill (Settings.pendingEvent), the page closes and the first living enemy is the target, as
	 * button 11 aims an attack; choosing that target (a tap on it or the OK key) sends the skill.
	 */
	private void skillPageAction(BaseScreen page, int command, Widget source) {
		Vector skills = (Vector) page.getSlotObject(0);
		int choice;
		if (!(source instanceof ItemList) || command != 0 && command != 2 || skills == null
				|| (choice = ((ItemList) source).selectedIndex) < 0 || choice >= skills.size()) {
			return;
		}
		BattleScreen.setPendingEvent((DynamicValue[]) skills.elementAt(choice));
		ScreenManager.getInstance().handleCommand(26);
		BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);
		if (battle != null) {
			battle.setTarget(battle.findEnemy());
			battle.advanceTurn();
		}
	}

	/** A tap on the message box (page 50, ScreenManager.openMessage) closes it. */
	private static void closeMessage() {
		ScreenManager.getInstance().handleCommand(50);
	}

	/** The account server check run before the login page asks for a missing field. */
	private final ConnectionThread lobbyCheck = new ConnectionThread();

	/**
	 * Page 109 offers the remembered account at the start: the last one that entered a server
	 * (HX_OL_Lastlogin, account|password|server|0), else the latest saved login
	 * (HX_OL_LOGIN_NAME_PASSWORD, name|password first), in fields 3 and 10.
	 */
	public void offerLogin(BaseScreen page) {
		String[] login = UiUtil.loadLastLogin();
		if (login == null) {
			login = UiUtil.loadStoredField("HX_OL_LOGIN_NAME_PASSWORD", 1, 0);
		}
		if (page != null && login != null && login.length > 1) {
			page.storeRecord(login[0], login[1], (byte) 0);
		}
	}

	/**
	 * The buttons of page 109 (list 14): 0 logs in (1004 code 2101: account, password), 1 registers
	 * (2100: account, password, password again), 2 changes the password (2102: account, old
	 * password, new password in field 12). The replies are 1004 types 2100/2101 (ACCOK, REREG_OK,
	 * a refusal) or, for a login, the server list 1073. A field the choice needs that is empty is
	 * asked for after the account server check: focused (1 account, 2 password, 4 field 12), or
	 * for registering the three-field form fills fields 3, 10 and 12 (3).
	 */
	private void loginPageAction(BaseScreen page, int command, Widget source) {
		if (!(source instanceof ItemList) || command != 0 && command != 2) {
			return;
		}
		int choice = ((ItemList) source).selectedIndex;
		String name = fieldText(page, 3);
		String first = fieldText(page, 10);
		String second = fieldText(page, 12);
		byte ask = 0;
		if (choice == 1 && (name.length() == 0 || first.length() == 0 || second.length() == 0)) {
			ask = 3;
		} else if (name.length() == 0) {
			ask = 1;
		} else if (first.length() == 0) {
			ask = 2;
		} else if (choice == 2 && second.length() == 0) {
			ask = 4;
		}
		if (ask != 0) {
			GameMain.setNetworkWait(true, false);
			lobbyCheck.setPendingAction(ask);
			lobbyCheck.startConnect(true);
			return;
		}
		accountName = name;
		password = first;
		// The account server is reached over the socket (the code's senders all write to it),
		// opened once at GameNetwork.buildServerUrl's address with the default header "B1"; 1068 later
		// moves the same channel to the game server.
		WorkerThread channel = GameNetwork.getInstance().secondaryChannel;
		if (channel.url == null) {
			channel.url = "socket://" + channel.serverAddress;
			channel.stateFlags |= 1;
			channel.start();
		}
		PacketRouter.sendCommand(choice == 0 ? 2101 : choice == 1 ? 2100 : 2102, name, first, choice == 0 ? "" : second);
		GameMain.setNetworkWait(true, false);
	}

	private static String fieldText(BaseScreen page, int id) {
		return ((TextInputField) page.getControl(id)).flushAndGetText().toString();
	}

	/**
	 * Page 15: a tab of list 1 shows its rows; buttons 3: invite asks for the player picker for a
	 * team invitation (1010 command 186, value 1023, answered by 1010 event 186), leave sends 1023
	 * [S 12, I self] (answered by 1023 mode 12 for each member dropped), back closes the page.
	 */
	private void teamPageAction(BaseScreen page, int command, Widget source) {
		if (!(source instanceof ItemList) || command != 0 && command != 2) {
			return;
		}
		int choice = ((ItemList) source).selectedIndex;
		if (source.groupId % 1000 == 1) {
			setPageTab(choice, page);
		} else if (choice == 0) {
			PacketRouter.sendUnitCommand((short) 186, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 1023);
			GameMain.setNetworkWait(true, false);
		} else if (choice == 1) {
			PacketSender.sendPacket(1023, new ShortValue((short) 12), new IntItem(GameWorld.player.getId()), false);
		} else {
			ScreenManager.getInstance().handleCommand(15);
		}
	}

	/**
	 * Page 12, buttons 6 (the answers come under 1019 and 1500, or as a 1010 event 186 picker):
	 * add the friend named in field 7 (1019 [S 1, T name]), remove the friend under grid 1's
	 * cursor (1019 [S 4, I id]), list the mails (1500 [S 2]), send field 8 to the one named in
	 * field 7 (1500 [S 5, T to, T text]), delete the mail under grid 4's cursor (1500 [S 4, I
	 * mail]), trade (the picker, 1010 command 186 with value 1181), back. A tap on a mail of grid
	 * 4 reads it (1500 [S 3, I mail]).
	 */
	private void friendsPageAction(BaseScreen page, int command, Widget source) {
		if (command != 0 && command != 2) {
			return;
		}
		int control = source.groupId % 1000;
		int mail = ((PagedGrid) page.getControl(4)).getCursor();
		int friend = ((PagedGrid) page.getControl(1)).getCursor() / 2;
		int choice = control == 6 ? ((ItemList) source).selectedIndex : control == 4 ? -1 : -2;
		if (choice == -1 && mail < GameWorld.mailList.size() || choice == 4 && mail < GameWorld.mailList.size()) {
			PacketSender.sendPacket(1500, new ShortValue((short) (choice == -1 ? 3 : 4)), ((DynamicValue[]) GameWorld.mailList.elementAt(mail))[1], true);
		} else if (choice == 0 && fieldText(page, 7).length() > 0) {
			PacketSender.sendPacket(1019, new ShortValue((short) 1), new TextItem(fieldText(page, 7)), true);
		} else if (choice == 1 && friend < GameWorld.friends.size()) {
			PacketSender.sendPacket(1019, new ShortValue((short) 4), ((DynamicValue[]) GameWorld.friends.elementAt(friend))[0], true);
		} else if (choice == 2) {
			PacketSender.sendPacket(1500, new ShortValue((short) 2), true);
		} else if (choice == 3) {
			PacketSender.sendPacket(1500, new ShortValue((short) 5), new TextItem(fieldText(page, 7)), new TextItem(fieldText(page, 8)), true);
		} else if (choice == 5) {
			PacketRouter.sendUnitCommand((short) 186, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 1181);
			GameMain.setNetworkWait(true, false);
		} else if (choice == 6) {
			ScreenManager.getInstance().handleCommand(12);
		}
	}

	/**
	 * Page 164: a tap on a player (a row of two cells in grid 2) sends what the picker was opened
	 * for (slot 0): a team invitation (1023 [S 2, I player], which the invited player gets as
	 * 1023 mode 2) or a trade (1181 [S 0, I player], answered by 1181 mode 0); the page closes.
	 */
	private void pickerPageAction(BaseScreen page, int command, Widget source) {
		Vector players = (Vector) page.getSlotObject(1);
		int row = ((PagedGrid) page.getControl(2)).getCursor() / 2;
		if (command != 0 && command != 2) {
			return;
		}
		if (source.groupId % 1000 == 2 && (players == null || row >= players.size())) {
			return;
		}
		if (source.groupId % 1000 == 2) {
			int purpose = ((DynamicValue) page.getSlotObject(0)).intValue();
			IntItem player = new IntItem(((GameUnit) players.elementAt(row)).getId());
			PacketSender.sendPacket(purpose, new ShortValue((short) (purpose == 1023 ? 2 : 0)), player, false);
		}
		ScreenManager.getInstance().handleCommand(164);
	}

	/** Page 19, buttons 4: confirm (1181 [S 2, B 1]) or cancel (1181 [S 2, B 0]) the trade; 1181 mode 2 closes it. */
	private void tradePageAction(BaseScreen page, int command, Widget source) {
		if (source instanceof ItemList && (command == 0 || command == 2)) {
			PacketSender.sendPacket(1181, new ShortValue((short) 2), new ByteValue((byte) (((ItemList) source).selectedIndex == 0 ? 1 : 0)), false);
		}
	}

	/** Account name of the login or registration in progress (saved with password). */
	public String accountName;
	/** The three character slots of the account (1080), a DynamicValue[] each, by slot. */
	public static Vector characterList = new Vector(3);
	/** Drawn over every page while set (Widget.drawWidget). */
	public Animation dialog;
	/** Packet id and page of the dialog being shown; -1 when none. */
	public int dialogId = -1;
	public int dialogPage = -1;
	/** The arrow of the running guide step. */
	public Animation guideAnimation;
	/** Control (id % 100) and entry the guide points at: the only ones the HUD accepts meanwhile. */
	public int guideControl = -1;
	public int guideIndex = -1;
	/** Hint drawn under the guide arrow. */
	public static String guideText;
	/** The HUD page, which binds itself on every frame. */
	private Settings hudPage;

	/** 1019 mode 1: a new friend in the friend list's entry form (I id, T name, I status, I, I). */
	public void addFriend(int id, String name) {
		removeFriend(id);
		GameWorld.friends.addElement(new DynamicValue[]{new IntItem(id), new TextItem(name), new IntItem(0), new IntItem(0), new IntItem(0)});
	}

	/**
	 * 1073, the server list: [0]B n, n x (T name, T info, B line), the values 1068 hands back for
	 * the chosen server. Rows in slot 0, names in grid 1 of page 10.
	 */
	public void applyPage(PacketSender sender, BaseScreen page) {
		listRows(page, readRows(sender, 0, 3), 0);
	}

	/**
	 * 2402 modes 2/4/6/7 on task page 301: list[0] is {task, status, progress, kind, target}, then
	 * one {task, id, state, text, flag} a step. Steps in slot 0 and grid 1, progress in text 2.
	 */
	public void applyTaskList(BaseScreen page, Vector list) {
		DynamicValue[] head = (DynamicValue[]) list.elementAt(0);
		Vector steps = new Vector();
		for (int i = 1; i < list.size(); i++) {
			steps.addElement(list.elementAt(i));
		}
		listRows(page, steps, 3);
		putText(page, 2, new StringBuffer().append(head[2].intValue()).append("/").append(head[4].intValue()).toString());
	}

	/** The HUD page binds itself on every frame; handleIdle acts on it. */
	public void bindPage(Settings page) {
		hudPage = page;
	}

	/** The map's objects are rebuilt: the guide arrow is loaded again when next drawn. */
	public static void clearCache() {
		getInstance().guideAnimation = null;
	}

	/** Points the HTTP channel at url and starts it; poll keeps it asking the server when nothing is queued. */
	public void connectTo(boolean poll, String url) {
		WorkerThread channel = GameNetwork.getInstance().primaryChannel;
		channel.url = url;
		if (poll) {
			channel.stateFlags |= 1;
		}
		channel.start();
	}

	/**
	 * A popup menu: one button an entry under one another from y, 20 px each, centred on page; the
	 * first gets controlId, the next the ids after it, and starts focused. A press reaches the
	 * page; the focused button's text is the choice. Returns the last button, whose bottom is the
	 * menu's.
	 */
	public static Icon createMenu(String[] items, BaseScreen page, int y, int controlId) {
		int width = 0;
		for (int i = 0; i < items.length; i++) {
			width = Math.max(width, UiUtil.measureString(items[i]) + 30);
		}
		// A reused menu page drops the buttons of its last menu first.
		for (int id = controlId; page.getControl(id) != null; id++) {
			page.hideControl(id);
			page.getControlMap().remove(id);
		}
		Icon button = null;
		for (int i = 0; i < items.length; i++) {
			button = new Icon(items[i], width, 0, 0, (short) (page.x + (page.width - width >> 1)), (short) (y + i * 20), null, 0);
			button.groupId = controlId + i;
			button.scene = page;
			// The up and down keys move between the entries.
			button.upLink = controlId + i - 1;
			button.downLink = controlId + i + 1;
			page.addControl(button);
		}
		page.attachControl(controlId);
		return button;
	}

	/** Notes a debug event in the log. */
	public static void debug() {
		Logger.log();
	}

	/**
	 * Draws guide arrow animId at entry index of control controlId of the HUD (moved by offsetX,
	 * offsetY) with guideText under it, and makes that control and entry the guided ones.
	 */
	public void drawGuide(Settings page, int controlId, int animId, int offsetX, int offsetY, Graphics g, int index) {
		guideControl = controlId % 100;
		guideIndex = index;
		Widget target;
		if ((target = page.getControl(controlId)) == null) {
			return;
		}
		int x = target.x;
		int y = target.y;
		if (target instanceof ItemList && index < ((ItemList) target).items.size()) {
			Widget entry = (Widget) ((ItemList) target).items.elementAt(index);
			x = entry.x;
			y = entry.y;
		} else if (target instanceof PagedGrid) {
			x = ((PagedGrid) target).cellX(index, true, false, 0);
			y = ((PagedGrid) target).cellY(index, true, 0);
		}
		if (guideAnimation == null || guideAnimation.animId != animId) {
			guideAnimation = Animation.create(Integer.toString(animId), Config.imagePaths[3], 0);
		}
		guideAnimation.draw(x + offsetX, y + offsetY, g);
		guideAnimation.tick(100);
		if (guideText != null) {
			UiUtil.drawRichString(g, guideText, x + offsetX, y + offsetY + 20, 0xFFFFFF, 0);
		}
	}

	/**
	 * The guide fields of the player record (1006 mode 2, changed by 1017): [73] the guide step
	 * (player.targetIndex, -1 none), [74] the guide state (player.facing, -1 free; 1186 sets it
	 * too). The HUD points at and hints the new step when it next draws (Settings.paint).
	 */
	public void readGuide(AutoPathUnit player) {
		if (player.attrs.size() > 74) {
			player.targetIndex = (byte) ((DynamicValue) player.attrs.elementAt(73)).intValue();
			player.facing = (byte) ((DynamicValue) player.attrs.elementAt(74)).intValue();
			guideControl = -1;
			guideIndex = -1;
			guideText = null;
		}
	}

	/** 1006 mode 22: an equipped item's detail, its text values one line each in text 3 of page 8. */
	public static void fillEquipDetail(DynamicValue[] values, BaseScreen page) {
		putText(page, 3, textsOf(values, 0, "_"));
	}

	/**
	 * 1006 mode 21: the character window on page 8, its text values one line each in text 1, the
	 * equipped items in grid 2; title button 35 reads "停用" while the player wears a title, else
	 * "使用" (as 1015 mode 28 sets it).
	 */
	public void fillEquipWindow(DynamicValue[] values, BaseScreen page) {
		putText(page, 1, textsOf(values, 0, "_"));
		listItems(page, 2, GameWorld.equipItems);
		((Icon) page.getControl(35)).setText(GameWorld.player.getStringAttr(42).equals("") ? "\u4f7f\u7528" : "\u505c\u7528");
	}

	/** 1403 modes 31-34: the texts of menu page 304, one line each, in its text 2. */
	public void fillMenuPage(PacketSender sender, BaseScreen page) {
		putText(page, 2, packetText(sender));
	}

	/** 1619 mode 7: the texts of reward page 237, one line each, in its text 2. */
	public void fillRewardPage(BaseScreen page, PacketSender sender) {
		putText(page, 2, packetText(sender));
	}

	/** The team member record ([0] is the id) of that unit, or null. */
	public static DynamicValue[] findCharacter(int unitId) {
		for (int i = 0; i < GameWorld.teamMembers.size(); i++) {
			DynamicValue[] member;
			if ((member = (DynamicValue[]) GameWorld.teamMembers.elementAt(i))[0].intValue() == unitId) {
				return member;
			}
		}
		return null;
	}

	/** The player's item with that id, in the bag, equipped, or with the pet or the mount; null if none. */
	public static Item findItem(int itemId) {
		Item item;
		if ((item = GameWorld.findItem(itemId, GameWorld.bagItems)) == null
				&& (item = GameWorld.findItem(itemId, GameWorld.equipItems)) == null
				&& (item = GameWorld.findItem(itemId, GameWorld.petItems)) == null) {
			item = GameWorld.findItem(itemId, GameWorld.mountItems);
		}
		return item;
	}

	/**
	 * Walks the first step of the route (1145 modes 1/2: I map, S x, S y, I) when the player is on
	 * its map; a step on another map waits for the map change. The route flag shows while steps remain.
	 */
	public void followRoute() {
		GameWorld.player.autoPathing = routeSteps != null && routeSteps.size() != 0;
		if (!GameWorld.player.autoPathing) {
			return;
		}
		DynamicValue[] step = (DynamicValue[]) routeSteps.elementAt(0);
		if (step[0].intValue() == MapController.getInstance().mapId) {
			GameWorld.player.walkTo((short) step[1].intValue(), (short) step[2].intValue());
		}
	}

	/**
	 * The player's team follow mode, from the status flags (the test checkState makes): 0 no team,
	 * 1 leading, 2 a member following the leader (auto-follow, 1023 modes 17/18, is on), 3 a member
	 * not following, whom Settings.notifyChild leaves where it is.
	 */
	public int getFollowMode() {
		int mode = checkState(GameWorld.player.getIntAttr(33));
		return mode == 2 && !GameWorld.player.autoPathing ? 3 : mode;
	}

	/**
	 * The battle's item choice (button 15) on the dialog page (page 1): the bag items by name
	 * after "返回"; the chosen one becomes the battle page's pending action (ItemChoice).
	 */
	public static BaseScreen getPage(int id) {
		String[] names = new String[GameWorld.bagItems.size() + 1];
		names[0] = "\u8fd4\u56de";
		for (int i = 1; i < names.length; i++) {
			names[i] = ((Item) GameWorld.bagItems.elementAt(i - 1)).name;
		}
		showDialog("\u9009\u62e9\u7269\u54c1", null, null, null, null, null, false, names, new ItemChoice());
		return ScreenManager.getInstance().findByPage(id);
	}

	/** The bag item chosen on the item dialog is aimed by the battle page's next target tap. */
	private static final class ItemChoice extends BaseScreen {

		ItemChoice() {
			super(0, 0, 0, -1);
		}

		public void onWidgetEvent(int eventType, Widget widget, int param1, int param2) {
			int index = ((ItemList) widget).selectedIndex - 1;
			BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);
			if (battle != null && index >= 0 && index < GameWorld.bagItems.size()) {
				battle.setPendingAction((Item) GameWorld.bagItems.elementAt(index));
				battle.advanceTurn();
			}
		}
	}

	/** 1147 mode 0: the bag list, kept in slot 0 of bag page 216 as mode 1 keeps it. */
	public void handleBagList(PacketSender sender) {
		ScreenManager.getInstance().openPage(216).setSlot(0, UiUtil.readItems(sender));
		refreshBagPanel();
	}

	/**
	 * 1048 mode 2 queues a unit that walks into the battle later; 1050 mode 1 (no unit) starts the
	 * queue as the battle page goes on with it: the next entry walks in, and with none left the
	 * entry is reported done (sendStart).
	 */
	public void handleBattleResult(PacketSender sender, BattleUnit unit) {
		BattleScreen battle;
		if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) == null) {
			return;
		}
		if (battle.queueMap == null) {
			battle.queueMap = new ImageCache();
		}
		if (unit != null) {
			battle.queueMap.put(battle.spawnIndex++, unit);
			return;
		}
		Object next;
		if ((next = battle.queueMap.get(battle.queueIndex)) == null) {
			BattleScreen.sendStart(battle);
			return;
		}
		battle.queueMap.remove(battle.queueIndex++);
		if (next instanceof Vector) {
			showList((Vector) next);
		} else {
			showUnit((BattleUnit) next);
		}
	}

	/** 1530 mode 13: the battle reward's texts in the message box. */
	public static void handleBattleReward(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 2401 mode 1: a character's detail texts in text 2 of info page 9 (mode 2 fills it for an item). */
	public static void handleCharacterDetail(PacketSender sender) {
		putText(ScreenManager.getInstance().openPage(9), 2, packetText(sender));
	}

	/** 1183 mode 1: [1]I id, [2]T text. The text and the crits noted so far (modes 5/6) in text 2 of page 255. */
	public static void handleCritDetail(PacketSender sender) {
		BaseScreen page = ScreenManager.getInstance().openPage(255);
		StringBuffer text = new StringBuffer(sender.getStringValue(2));
		Vector crits;
		for (int i = 0; (crits = (Vector) page.getSlotObject(2)) != null && i < crits.size(); i++) {
			text.append("_").append(crits.elementAt(i).toString());
		}
		putText(page, 2, text.toString());
	}

	/** 1183 mode 0: [1]B n, n x (I id, T name) on page 255 (slot 0, grid 1); slot 2 starts the crit notes. */
	public void handleCritList(PacketSender sender) {
		BaseScreen page = ScreenManager.getInstance().openPage(255);
		listRows(page, readRows(sender, 1, 2), 1);
		page.setSlot(2, new Vector());
	}

	/**
	 * 1303 mode 12: [1]B n, n x (I id, T name), the items that can be forged. No page file is named for
	 * them: the dialog (page 1) offers them after "返回", and the one chosen is forged (1303 [S 1, I id]).
	 */
	public void handleForgeList(PacketSender sender) {
		Vector rows = readRows(sender, 1, 2);
		String[] names = new String[rows.size() + 1];
		DynamicValue[] ids = new DynamicValue[names.length];
		names[0] = "\u8fd4\u56de";
		ids[0] = new IntItem(0);
		for (int i = 1; i < names.length; i++) {
			names[i] = ((DynamicValue[]) rows.elementAt(i - 1))[1].toString();
			ids[i] = ((DynamicValue[]) rows.elementAt(i - 1))[0];
		}
		showDialog(rows.size() == 0 ? "\u6ca1\u6709\u53ef\u953b\u9020\u7684\u88c5\u5907" : "\u9009\u62e9\u8981\u953b\u9020\u7684\u88c5\u5907",
				new IntItem(1303), new IntItem(1), new IntItem(-1), new IntItem(ids.length), ids, true, names, null);
	}

	/** 1303 mode 1: [1]B result, [2]T text. Tells the forging result. */
	public void handleForgeResult(PacketSender sender) {
		ScreenManager.getInstance().openMessage(sender.getStringValue(2));
	}

	/**
	 * Three minutes without input: back to the map (pages above the HUD close, its menu hides);
	 * the idle time counts again from the next input.
	 */
	public void handleIdle() {
		GameMain.lastActionTime = 0L;
		ScreenManager.getInstance().clearStack(0);
		if (hudPage != null) {
			hudPage.hideControl(50);
		}
	}

	/** 2402 mode 9: [1]B n, n x (I task, B state). New states of several tasks; page 302 is relisted. */
	public void handleItemBatch(PacketSender sender) {
		byte count = sender.getByteValue(1);
		for (int i = 0; itemList != null && i < count; i++) {
			DynamicValue[] entry;
			if ((entry = findEntry(sender.getIntValue(2 + i * 2), itemList, 0, 1)) != null) {
				entry[0].setSmallValue(sender.getByteValue(3 + i * 2) & 0xff);
			}
		}
		BaseScreen page;
		if (itemList != null && (page = ScreenManager.getInstance().findByPage(302)) != null) {
			handleTaskList(page);
		}
	}

	/** 1008 with slot -55: the action on item [1] failed. */
	public void handleItemFailure(PacketSender sender) {
		markItemFailed(sender.getIntValue(1));
	}

	/** 1009 mode 154: [1]I item, [2]I merged item, [3]S count. The second item went into the first. */
	public void handleItemMerge(PacketSender sender) {
		Item item;
		if ((item = findItem(sender.getIntValue(1))) != null) {
			item.quantity = sender.getShortValue(3);
		}
		removeItem(sender.getIntValue(2));
	}

	/** 1009 mode 150: [1]S n, n x (I item, S slot), as mode 56 reads them; the bag is put in slot order. */
	public void handleItemSort(PacketSender sender) {
		short count = sender.getShortValue(1);
		for (int i = 0; i < count; i++) {
			Item item;
			if ((item = findItem(sender.getIntValue(i * 2 + 2))) != null) {
				item.slot = sender.getShortValue(i * 2 + 3);
			}
		}
		Vector bag = GameWorld.bagItems;
		for (int i = 1; i < bag.size(); i++) {
			Item item = (Item) bag.elementAt(i);
			int j = i;
			while (j > 0 && ((Item) bag.elementAt(j - 1)).slot > item.slot) {
				j--;
			}
			bag.removeElementAt(i);
			bag.insertElementAt(item, j);
		}
	}

	/**
	 * 1008 modes 15 (to the pet) and 16 (to the mount): the item record of modes 1/3 ([1]I id, [3]S
	 * count, [6]S slot, [10]I template, [11]T name); the item leaves the bag for that list.
	 */
	public void handleItemTransfer(PacketSender sender) {
		Vector list = sender.getByteValue(0) == 15 ? GameWorld.petItems : GameWorld.mountItems;
		int itemId = sender.getIntValue(1);
		GameWorld.removeItem(itemId, GameWorld.bagItems);
		Item item;
		if ((item = GameWorld.findItem(itemId, list)) == null) {
			item = GameWorld.createItem(itemId, sender.getIntValue(10), sender.getShortValue(3), list);
		}
		item.quantity = sender.getShortValue(3);
		item.slot = sender.getShortValue(6);
		item.name = sender.getStringValue(11);
	}

	/** 1500 mode 4: [1]I mail. The mail is dropped, the open mail list relisted and its reading pane emptied. */
	public void handleMailDelete(PacketSender sender) {
		int mailId = sender.getIntValue(1);
		for (int i = GameWorld.mailList.size() - 1; i >= 0; i--) {
			if (((DynamicValue[]) GameWorld.mailList.elementAt(i))[1].intValue() == mailId) {
				GameWorld.mailList.removeElementAt(i);
			}
		}
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(12)) != null) {
			showMail(page);
			putText(page, 5, "");
		}
	}

	/** 1500 mode 2: the mails of 1103 modes 0-3 (GameWorld.mailList) on the mail page. */
	public void handleMailList(PacketSender sender) {
		showMail(ScreenManager.getInstance().openPage(12));
	}

	/** 1500 mode 3: [1]I mail, then its texts, one line each in text 5 of the mail page. */
	public static void handleMailRead(PacketSender sender) {
		putText(ScreenManager.getInstance().openPage(12), 5, packetText(sender));
	}

	/** 1500 mode 5: the sending result's texts in the message box. */
	public static void handleMailSend(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1521 modes 30-40 and 63: the map notice's texts in the message box. */
	public void handleMapEvent(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1521 mode 86: the map result's texts in the message box. */
	public static void handleMapResult(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1521 mode 83: the map reward's texts in the message box. */
	public void handleMapReward(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1026 mode 4: [1]I member. That member left the team. */
	public void handleMemberLeave(PacketSender sender) {
		removeMember(sender.getIntValue(1));
	}

	/** 1403 mode 50: the bonus texts in the message box. */
	public static void handleMenuBonus(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1403 mode 35, the answer to leaving the instance (1403 [S 35]): its texts in the message box. */
	public void handleMenuExchange(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1403 mode 42: the gift texts in the message box. */
	public static void handleMenuGift(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1403 mode 27: [1]B n, n x (I id, T name), the entries of menu page 304 (slot 0, grid 1). */
	public static void handleMenuList(PacketSender sender) {
		listRows(ScreenManager.getInstance().openPage(304), readRows(sender, 1, 2), 1);
	}

	/** 1403 mode 36: the purchase result's texts in the message box. */
	public void handleMenuPurchase(PacketSender sender) {
		ScreenManager.getInstance().openMessage(packetText(sender));
	}

	/** 1403 mode 30: the entries as mode 27 sends them, shown only if page 304 is open. */
	public static void handleMenuRefresh(PacketSender sender) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(304)) != null) {
			listRows(page, readRows(sender, 1, 2), 1);
		}
	}

	/** The mails, their texts a cell each, in grid 4 of the mail page (slot 0 the mails). */
	private static void showMail(BaseScreen page) {
		page.setSlot(0, GameWorld.mailList);
		PagedGrid grid = (PagedGrid) page.getControl(4);
		grid.clearCells();
		for (int i = 0; i < GameWorld.mailList.size(); i++) {
			grid.setCell(new Icon(textsOf((DynamicValue[]) GameWorld.mailList.elementAt(i), 0, " "), Config.colors[9], 0), i);
		}
	}

	/** [countIndex]B n, then n rows of size values each, read as PacketRouter reads its lists. */
	private static Vector readRows(PacketSender sender, int countIndex, int size) {
		Vector rows = new Vector();
		UiUtil.fillGroups(sender.getByteValue(countIndex), size, countIndex + 1, sender.values, rows);
		return rows;
	}

	/** Keeps rows in slot 0 of page and shows value textIndex of each row as a cell of grid 1. */
	private static void listRows(BaseScreen page, Vector rows, int textIndex) {
		page.setSlot(0, rows);
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < rows.size(); i++) {
			grid.setCell(new Icon(((DynamicValue[]) rows.elementAt(i))[textIndex].toString(), Config.colors[9], 0), i);
		}
	}

	/** The texts among values from start on, joined by separator. */
	private static String textsOf(DynamicValue[] values, int start, String separator) {
		StringBuffer text = new StringBuffer();
		for (int i = start; i < values.length; i++) {
			if (values[i] instanceof TextItem) {
				text.append(text.length() > 0 ? separator : "").append(values[i].toString());
			}
		}
		return text.toString();
	}

	/** The texts of a packet after its mode value, one line each. */
	private static String packetText(PacketSender sender) {
		return textsOf(UiUtil.sliceList(sender.values.size(), 0, sender), 1, "_");
	}

	/** Team invitations of 1023 mode 4 (the inviter ids), oldest first. */
	public Vector invitations = new Vector();
	/** Tasks of list page 302, one DynamicValue[7] each as 2402 mode 0 reads them ([1] is the id, [2] the name). */
	public Vector itemList;
	/** When the last new-mail notice (1500 mode 9) came. */
	public long lastMailTime;
	/** When the last map marker (1185) came. */
	public long lastMarkerTime;
	/** The map marker animation of 1185. */
	public Animation markerAnim;
	/** When the HUD opened page 271. */
	public long openTime;
	/** Password of the account being logged in or registered (saved with accountName). */
	public String password = "";
	/** Notices of 1033, one DynamicValue[]{I id, T title, T text} each. */
	private Vector notices = new Vector();
	/** Gem slots of 1103 (page 207), one DynamicValue[]{I slot, I item, B locked, S level} each. */
	private Vector slotRows = new Vector();

	/** 1033 mode 3: [1]B n, n x (I id, T title, T text). Keeps the notices and lists their titles. */
	public void handleNoticeList(PacketSender sender) {
		notices.removeAllElements();
		UiUtil.fillGroups(sender.getByteValue(1), 3, 2, sender.values, notices);
		showNotices(ScreenManager.getInstance().openPage(306));
	}

	/** 1033 mode 4: [1]I id. Drops that notice from the list. */
	public void handleNoticeRemove(PacketSender sender) {
		notices.removeElement(findEntry(sender.getIntValue(1), notices, 0, 0));
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(306)) != null) {
			showNotices(page);
		}
	}

	/** 1033 mode 5: [1]I id. Shows that notice on page 306, its title in the frame. */
	public static void handleNoticeOpen(PacketSender sender) {
		DynamicValue[] notice;
		if ((notice = findEntry(sender.getIntValue(1), getInstance().notices, 0, 0)) != null) {
			BaseScreen page = ScreenManager.getInstance().openPage(306);
			page.setTitles(notice[1].toString(), "", "\u8fd4\u56de");
			putText(page, 1, notice[2].toString());
		}
	}

	/** 1033 mode 6: [1]I id. The notice has ended: it is dropped and page 306 closed. */
	public static void handleNoticeClose(PacketSender sender) {
		getInstance().notices.removeElement(findEntry(sender.getIntValue(1), getInstance().notices, 0, 0));
		ScreenManager.getInstance().handleCommand(306);
	}

	/** 1033 mode 11: [1]I id, [2]T text. Adds a line to that notice. */
	public void handleNoticeExtra(PacketSender sender) {
		DynamicValue[] notice;
		if ((notice = findEntry(sender.getIntValue(1), notices, 0, 0)) != null) {
			notice[2] = new DynamicValue(new StringBuffer().append(notice[2].toString()).append("_")
					.append(sender.getStringValue(2)).toString());
		}
	}

	/** The notice titles, one line each, in text control 1 of page 306. */
	private void showNotices(BaseScreen page) {
		StringBuffer titles = new StringBuffer();
		for (int i = 0; i < notices.size(); i++) {
			titles.append(((DynamicValue[]) notices.elementAt(i))[1].toString()).append("_");
		}
		putText(page, 1, titles.toString());
	}

	/** 2402 mode 13: [1]I task, [2]B state, [3]T text. Sets the task's state and tells the text. */
	public void handleQuestUpdate(PacketSender sender) {
		DynamicValue[] entry;
		if (itemList != null && (entry = findEntry(sender.getIntValue(1), itemList, 0, 1)) != null) {
			entry[0].setSmallValue(sender.getByteValue(2) & 0xff);
		}
		ScreenManager.getInstance().openMessage(sender.getStringValue(3));
		BaseScreen page;
		if (itemList != null && (page = ScreenManager.getInstance().findByPage(302)) != null) {
			handleTaskList(page);
		}
	}

	/**
	 * A ranking on page 209, laid out like 1157 mode 1: [1]I page, [2]I pages, [3]B n, n x (T name,
	 * B level, I value) from [4], one row of grid 1 each under its header row. kind (0 reward, 1
	 * and 3 slot, 2 pet ranking) goes to slot 2.
	 */
	public static void handleRankData(PacketSender sender, int kind) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().openPage(209)) == null) {
			return;
		}
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		byte count = sender.getByteValue(3);
		for (int i = 0; i < count; i++) {
			grid.setCell(new Icon(sender.getStringValue(4 + i * 3), Config.colors[9], 0), i * 3 + 3);
			grid.setCell(new Icon(String.valueOf(sender.getByteValue(5 + i * 3)), Config.colors[5], 0), i * 3 + 4);
			grid.setCell(new Icon(String.valueOf(sender.getIntValue(6 + i * 3)), Config.colors[9], 0), i * 3 + 5);
		}
		page.setSlot(0, new IntItem(sender.getIntValue(1)));
		page.setSlot(1, new IntItem(sender.getIntValue(2)));
		page.setSlot(2, new IntItem(kind));
	}

	/**
	 * 2402 mode 3: one task from [1], read as mode 0 reads each: I id, B state (unsigned), B, S, S,
	 * T name, S. Updates or adds it in itemList and relists page 302 when open.
	 */
	public static void handleRecordUpdate(PacketSender sender) {
		DialogHost host = getInstance();
		if (host.itemList == null) {
			host.itemList = new Vector();
		}
		DynamicValue[] entry;
		if ((entry = findEntry(sender.getIntValue(1), host.itemList, 0, 1)) == null) {
			entry = PacketSender.createItems(7);
			host.itemList.addElement(entry);
		}
		entry[1].setIntValue(sender.getIntValue(1));
		entry[0].setSmallValue(sender.getByteValue(2) & 0xff);
		entry[3].setSmallValue(sender.getByteValue(3));
		entry[4].setValue(sender.getShortValue(4));
		entry[6].setValue(sender.getShortValue(5));
		entry[2].setValue(sender.getStringValue(6));
		entry[5].setValue(sender.getShortValue(7));
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(302)) != null) {
			host.handleTaskList(page);
		}
	}

	/** 1609 mode 1: [1]B n, n x (I id, T name, B state). The reward list on page 249 (grid 1, rows in slot 0). */
	public void handleRewardList(PacketSender sender) {
		BaseScreen page = ScreenManager.getInstance().openPage(249);
		Vector rows = new Vector();
		UiUtil.fillGroups(sender.getByteValue(1), 3, 2, sender.values, rows);
		page.setSlot(0, rows);
		showRewards(page);
	}

	/** 1609 mode 2: [1]I id, [2]B state. A reward's new state, shown when page 249 is open. */
	public void handleRewardUpdate(PacketSender sender) {
		BaseScreen page;
		DynamicValue[] row;
		if ((page = ScreenManager.getInstance().findByPage(249)) != null
				&& (row = findEntry(sender.getIntValue(1), (Vector) page.getSlotObject(0), 0, 0)) != null) {
			row[2] = new DynamicValue(sender.getByteValue(2));
			showRewards(page);
		}
	}

	/** Name and state of each reward row of page 249, two cells a row. */
	private static void showRewards(BaseScreen page) {
		Vector rows = (Vector) page.getSlotObject(0);
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < rows.size(); i++) {
			DynamicValue[] row = (DynamicValue[]) rows.elementAt(i);
			grid.setCell(new Icon(row[1].toString(), Config.colors[9], 0), i * 2);
			grid.setCell(new Icon(row[2].intValue() != 0 ? "\u5df2\u9886\u53d6" : "\u672a\u9886\u53d6", Config.colors[5], 0), i * 2 + 1);
		}
	}

	/**
	 * 1182 mode 1: the 18 values of one shop item, in 1008's item order ([0]I id, [7]I price, [9]I
	 * template, [10]T name, [12]S level). Its picture goes to grid 1, name and price to text 2 of
	 * page 166.
	 */
	public static void handleShopItems(BaseScreen page, DynamicValue[] items) {
		Item item = new Item(items[0].intValue(), items[9].intValue(), items[12].intValue(), items[9].intValue());
		item.name = items[10].toString();
		Icon box = new Icon("", 0, 0);
		box.setInfo(item);
		((PagedGrid) page.getControl(1)).setCell(box, 0);
		putText(page, 2, new StringBuffer().append(item.name).append("_\u4ef7\u683c:").append(items[7].intValue()).toString());
	}

	/** 1130 modes 100, 102, 107: [1]I pet, [2]T text. Tells the text and refreshes the pet pages. */
	public static void handleSkillEvents(PacketSender sender) {
		ScreenManager.getInstance().openMessage(sender.getStringValue(2));
		refreshPets();
	}

	/** 1130 mode 92: [1]I pet, [2]I skill, [3]T skill name. The pet learnt a skill. */
	public void handleSkillLearn(PacketSender sender) {
		ScreenManager.getInstance().openMessage(new StringBuffer().append("\u5b66\u4f1a\u4e86").append(sender.getStringValue(3)).toString());
		refreshPets();
	}

	/** 1130 mode 103: [1]I pet. The pet's skills were reset. */
	public void handleSkillReset(PacketSender sender) {
		ScreenManager.getInstance().openMessage("\u6280\u80fd\u5df2\u91cd\u7f6e");
		refreshPets();
	}

	/** 1130 mode 106: [1]I pet, [2]I other pet. The two pets changed places in the owned list. */
	public void handleSkillSwap(PacketSender sender) {
		CharacterSprite first = SkillRegistry.findInHeroes(sender.getIntValue(1));
		CharacterSprite second = SkillRegistry.findInHeroes(sender.getIntValue(2));
		int a = GameWorld.heroes.indexOf(first);
		int b = GameWorld.heroes.indexOf(second);
		if (a >= 0 && b >= 0) {
			GameWorld.heroes.setElementAt(second, a);
			GameWorld.heroes.setElementAt(first, b);
		}
		refreshPets();
	}

	/** 1130 mode 98: [1]I pet, [2]T skill name, [3]B level. A pet skill went up a level. */
	public void handleSkillUpgrade(PacketSender sender) {
		ScreenManager.getInstance().openMessage(new StringBuffer().append(sender.getStringValue(2)).append("\u5347\u5230")
				.append(sender.getByteValue(3)).append("\u7ea7").toString());
		refreshPets();
	}

	/** Relists the open pet list (page 233) and pet panel (page 47). */
	private static void refreshPets() {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(233)) != null) {
			getInstance().refreshSkillList(page);
		}
		if ((page = ScreenManager.getInstance().findByPage(47)) != null) {
			refreshSkillPanel(page);
		}
	}

	/**
	 * 1170 modes 3 and 7: [1]I id, [2]T text. Asks the text; the chosen button answers 1170 with
	 * the same mode and id.
	 */
	public void handleSlotAction(PacketSender sender, short mode) {
		showDialog(sender.getStringValue(2), new DynamicValue(1170), new DynamicValue(mode), new DynamicValue(sender.getIntValue(1)),
				new DynamicValue(0), null, true, null, null);
	}

	/** 1170 mode 0: [1]I id, [2]T name, [3]S level. One more member on the open instance page 212. */
	public void handleSlotAdd(PacketSender sender) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(212)) != null) {
			((Vector) page.getSlotObject(0)).addElement(UiUtil.sliceList(3, 1, sender));
			showMembers(page);
		}
	}

	/** 1170 mode 1: [1]I id. That member left the instance page 212. */
	public void handleSlotRemove(PacketSender sender) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(212)) != null) {
			((Vector) page.getSlotObject(0)).removeElement(findEntry(sender.getIntValue(1), (Vector) page.getSlotObject(0), 0, 0));
			showMembers(page);
		}
	}

	/** 1170 mode 4: [1]B n, n x (I id, T name, S level). The members of instance page 212 (slot 0). */
	public static void handleSlotPage(PacketSender sender, BaseScreen page) {
		Vector rows = new Vector();
		UiUtil.fillGroups(sender.getByteValue(1), 3, 2, sender.values, rows);
		page.setSlot(0, rows);
		showMembers(page);
	}

	/** Name and level of each member row of page 212 in grid 1, two cells a row. */
	private static void showMembers(BaseScreen page) {
		Vector rows = (Vector) page.getSlotObject(0);
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < rows.size(); i++) {
			DynamicValue[] row = (DynamicValue[]) rows.elementAt(i);
			grid.setCell(new Icon(row[1].toString(), Config.colors[9], 0), i * 2);
			grid.setCell(new Icon(new StringBuffer().append(row[2].intValue()).append("\u7ea7").toString(), Config.colors[9], 0), i * 2 + 1);
		}
	}

	/** 1103 mode 11: [1]B n, n x (I slot, I item, B locked, S level). All gem slots; opens page 207. */
	public void handleSlotInfo(PacketSender sender) {
		slotRows.removeAllElements();
		UiUtil.fillGroups(sender.getByteValue(1), 4, 2, sender.values, slotRows);
		ScreenManager.getInstance().openPage(207);
		showSlots();
	}

	/** 1103 mode 32: the gem slots as mode 11 sends them, shown only if page 207 is open. */
	public void handleSlotRefresh(PacketSender sender) {
		slotRows.removeAllElements();
		UiUtil.fillGroups(sender.getByteValue(1), 4, 2, sender.values, slotRows);
		showSlots();
	}

	/** 1103 mode 18: [1]B n, n x (I slot, I item, B locked, S level). Replaces or adds these slots. */
	public static void handleSlotGroup(PacketSender sender) {
		DialogHost host = getInstance();
		Vector rows = new Vector();
		UiUtil.fillGroups(sender.getByteValue(1), 4, 2, sender.values, rows);
		for (int i = 0; i < rows.size(); i++) {
			DynamicValue[] row = (DynamicValue[]) rows.elementAt(i);
			host.slotRows.removeElement(findEntry(row[0].intValue(), host.slotRows, 0, 0));
			host.slotRows.addElement(row);
		}
		host.showSlots();
	}

	/** 1103 modes 6, 7, 8: [1]I slot, [2]I item (0 = empty). The gem now in that slot. */
	public void handleSlotEquip(PacketSender sender) {
		slotRow(sender.getIntValue(1))[1] = new DynamicValue(sender.getIntValue(2));
		showSlots();
	}

	/** 1103 mode 12: [1]I slot, [2]S level. The slot went up a level. */
	public void handleSlotUpgrade(PacketSender sender) {
		slotRow(sender.getIntValue(1))[3] = new DynamicValue(sender.getShortValue(2));
		showSlots();
		ScreenManager.getInstance().openMessage("\u5347\u7ea7\u6210\u529f");
	}

	/** 1103 mode 19: [1]I slot, [2]I slot. The two slots swapped their gems. */
	public void handleSlotSwap(PacketSender sender) {
		DynamicValue[] first = slotRow(sender.getIntValue(1));
		DynamicValue[] second = slotRow(sender.getIntValue(2));
		DynamicValue item = first[1];
		first[1] = second[1];
		second[1] = item;
		showSlots();
	}

	/** 1103 mode 22: [1]I slot. The slot is locked. */
	public void handleSlotLock(PacketSender sender) {
		slotRow(sender.getIntValue(1))[2] = new DynamicValue((byte) 1);
		showSlots();
	}

	/** 1103 mode 26: [1]I slot. The slot is unlocked. */
	public void handleSlotUnlock(PacketSender sender) {
		slotRow(sender.getIntValue(1))[2] = new DynamicValue((byte) 0);
		showSlots();
	}

	/** 1103 mode 29: [1]I slot. The slot is emptied back to level 0. */
	public static void handleSlotReset(PacketSender sender) {
		DynamicValue[] row = getInstance().slotRow(sender.getIntValue(1));
		row[1] = new DynamicValue(0);
		row[3] = new DynamicValue((short) 0);
		getInstance().showSlots();
	}

	/** 1103 mode 30: [1]I slot, [2]I item. A bought gem was put in the slot. */
	public void handleSlotBuy(PacketSender sender) {
		slotRow(sender.getIntValue(1))[1] = new DynamicValue(sender.getIntValue(2));
		showSlots();
		ScreenManager.getInstance().openMessage("\u8d2d\u4e70\u6210\u529f");
	}

	/** 1103 mode 31: [1]I slot, [2]I money. The slot's gem was sold for the money. */
	public void handleSlotSell(PacketSender sender) {
		slotRow(sender.getIntValue(1))[1] = new DynamicValue(0);
		showSlots();
		ScreenManager.getInstance().openMessage(new StringBuffer().append("\u51fa\u552e\u83b7\u5f97\u91d1\u94b1").append(sender.getIntValue(2)).toString());
	}

	/** 1103 mode 45: [1]T giver, [2]T gem. Tells who gave the player a gem. */
	public static void handleSlotGift(PacketSender sender) {
		ScreenManager.getInstance().openMessage(new StringBuffer().append(sender.getStringValue(1)).append("\u8d60\u9001\u7ed9\u4f60")
				.append(sender.getStringValue(2)).toString());
	}

	/** 1103 mode 46: [1]B n, n x T. The slot history lines in text 2 of page 207. */
	public void handleSlotHistory(PacketSender sender) {
		StringBuffer lines = new StringBuffer();
		byte count = sender.getByteValue(1);
		for (int i = 0; i < count; i++) {
			lines.append(sender.getStringValue(2 + i)).append("_");
		}
		putText(ScreenManager.getInstance().openPage(207), 2, lines.toString());
	}

	/** The row of that slot in slotRows, added empty if there is none yet. */
	private DynamicValue[] slotRow(int slot) {
		DynamicValue[] row;
		if ((row = findEntry(slot, slotRows, 0, 0)) == null) {
			row = new DynamicValue[]{new DynamicValue(slot), new DynamicValue(0), new DynamicValue((byte) 0), new DynamicValue((short) 0)};
			slotRows.addElement(row);
		}
		return row;
	}

	/** Each gem slot as a cell of grid 1 on the open page 207: the gem's picture, its level, "锁" when locked. */
	private void showSlots() {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(207)) == null) {
			return;
		}
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < slotRows.size(); i++) {
			DynamicValue[] row = (DynamicValue[]) slotRows.elementAt(i);
			Icon cell = new Icon(row[2].intValue() != 0 ? "\u9501" : row[3].toString(), Config.colors[9], 0);
			if (row[1].intValue() != 0) {
				cell.setIcon(Item.loadSprite(row[1].intValue(), true));
			}
			grid.setCell(cell, i);
		}
	}

	/**
	 * 2402 mode 11: a task shop, laid out like 1182 mode 0: [1]B currency, [2]B n, n x 5 values from
	 * [3]. Fills shop page 165 (slot 0 the entries, slot 1 the currency).
	 */
	public void handleStoreList(PacketSender sender) {
		BaseScreen page = ScreenManager.getInstance().openPage(165);
		Vector list = new Vector();
		UiUtil.fillGroups(sender.getByteValue(2), 5, 3, sender.values, list);
		page.setSlot(0, list);
		page.setSlot(1, new DynamicValue(sender.getByteValue(1)));
		page.setSlot(2, new DynamicValue(0));
		handleShopList(page, list, 0);
	}

	/** 1148 mode 9: [1]B result, [2]T text. Tells the result's text. */
	public void handleSubActionResult(PacketSender sender) {
		ScreenManager.getInstance().openMessage(sender.getStringValue(2));
	}

	/**
	 * The task names of itemList in grid 1 of task page 302. Slot 0 keeps the first task's id, the
	 * task that 2402 modes 2, 4, 6, 7 answer about.
	 */
	public void handleTaskList(BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < itemList.size(); i++) {
			grid.setCell(new Icon(((DynamicValue[]) itemList.elementAt(i))[2].toString(), Config.colors[9], 0), i);
		}
		if (itemList.size() > 0) {
			page.setSlot(0, ((DynamicValue[]) itemList.elementAt(0))[1]);
		}
	}

	/**
	 * 1023 modes 34 and 35: [1]B on. Switches automatic team invitation (34) or refusal of teams
	 * (35) and tells which.
	 */
	public void handleTeamData(PacketSender sender) {
		boolean on = sender.getByteValue(1) != 0;
		if (sender.getShortValue(0) == 34) {
			Config.autoInviteOn = on;
			ScreenManager.getInstance().openMessage(on ? "\u60a8\u5df2\u5f00\u542f\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u9080\u8bf7\u529f\u80fd"
					: "\u60a8\u5df2\u5173\u95ed\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u9080\u8bf7\u529f\u80fd");
		} else {
			Config.refuseOn = on;
			ScreenManager.getInstance().openMessage(on ? "\u60a8\u5df2\u5f00\u542f\u4e86\u961f\u4f0d\u7684\u62d2\u7ec4\u529f\u80fd"
					: "\u60a8\u5df2\u5173\u95ed\u4e86\u961f\u4f0d\u7684\u62d2\u7ec4\u529f\u80fd");
		}
	}

	/** 1533 mode 0: [1]T text. The activity timer's notice. */
	public static void handleTimerEvent(PacketSender sender) {
		ScreenManager.getInstance().openMessage(sender.getStringValue(1));
	}

	/** 1181 mode 0: [1]I partner, [2]T name. Opens trade page 19 (slot 0 the partner) with no offers yet. */
	public void handleTradeOpen(PacketSender sender) {
		GameWorld.trades.removeAllElements();
		BaseScreen page = ScreenManager.getInstance().openPage(19);
		page.setSlot(0, sender.values.elementAt(1));
		page.setTitles(sender.getStringValue(2), "\u786e\u5b9a", "\u53d6\u6d88");
		showTrades(page);
	}

	/** 1181 mode 1: [1]I owner, [2]I item, [3]T name, [4]S count. An item put up for the trade. */
	public void handleTradeOffer(PacketSender sender) {
		GameWorld.trades.addElement(UiUtil.sliceList(4, 1, sender));
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(19)) != null) {
			showTrades(page);
		}
	}

	/** 1181 mode 2: [1]B done. The trade ended (1 done, else cancelled); page 19 closes. */
	public void handleTradeClose(PacketSender sender) {
		GameWorld.trades.removeAllElements();
		ScreenManager.getInstance().handleCommand(19);
		ScreenManager.getInstance().openMessage(sender.getByteValue(1) == 1 ? "\u4ea4\u6613\u6210\u529f" : "\u4ea4\u6613\u53d6\u6d88");
	}

	/** Name and count of each offered item in grid 1 of trade page 19, two cells a row. */
	private static void showTrades(BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < GameWorld.trades.size(); i++) {
			DynamicValue[] offer = (DynamicValue[]) GameWorld.trades.elementAt(i);
			grid.setCell(new Icon(offer[2].toString(), Config.colors[9], 0), i * 2);
			grid.setCell(new Icon(new StringBuffer().append("x").append(offer[3].intValue()).toString(), Config.colors[5], 0), i * 2 + 1);
		}
	}

	/**
	 * 2402 mode 10: [1]I task, [2]T text. Asks whether to hand the task's items in; the chosen
	 * button answers 2402 mode 10 with the task id.
	 */
	public void handleTradeRequest(PacketSender sender) {
		showDialog(sender.getStringValue(2), new DynamicValue(2402), new DynamicValue((short) 10), new DynamicValue(sender.getIntValue(1)),
				new DynamicValue(0), null, true, null, null);
	}

	/** 1006 mode 12: [1]B n, n x (T name, I value). The named values, one line each, in text 2 of page 8. */
	public static void handleWindowData(PacketSender sender) {
		StringBuffer lines = new StringBuffer();
		byte count = sender.getByteValue(1);
		for (int i = 0; i < count; i++) {
			lines.append(sender.getStringValue(2 + i * 2)).append(":").append(sender.getIntValue(3 + i * 2)).append("_");
		}
		putText(ScreenManager.getInstance().openPage(8), 2, lines.toString());
	}

	/** Whether the player's own walking is locked (status bits 0x20010), so a lone follower waits. */
	public boolean isFollowLocked() {
		return (GameWorld.player.getIntAttr(33) & 0x20010) != 0;
	}

	/** Whether the player leads the team (status bit 0x40, the bit that puts a member first in the team list). */
	public static boolean isLeader() {
		return (GameWorld.player.getIntAttr(33) & 0x40) != 0;
	}

	/** Whether the player is walking a path. */
	public boolean isMoving() {
		return GameWorld.player.path != null;
	}

	/** Whether a dialog is open (dialogId or dialogPage set), as BattleScreen's close test reads them. */
	public static boolean isOpen() {
		return getInstance().dialogId != -1 || getInstance().dialogPage != -1;
	}

	/** Hands a caught error to the log. */
	public static void log() {
		Logger.log();
	}

	/** The hidden bit (8) of a unit's status flags: a hidden unit's label and follower are not shown. */
	public static int lookupFlag(int flags) {
		return flags & 8;
	}

	/** 1009 mode 3 with result -55: the action on that item failed, and the item stays. */
	public void markItemFailed(int itemId) {
		Item item;
		ScreenManager.getInstance().openMessage(new StringBuffer().append((item = findItem(itemId)) != null ? item.name : "")
				.append("\u64cd\u4f5c\u5931\u8d25").toString());
	}

	/**
	 * Lists the skills on skill page 26: the player's (pet 0, GameWorld.records) or the pet's (pet
	 * 1, GameWorld.shop) skill records, DynamicValue[9] with [2] the name, in list control
	 * controlId. Slot 0 keeps the records for the choice, slot 1 whose they are.
	 */
	public void openDialog(BaseScreen page, int controlId, byte pet, BattleUnit unit) {
		Vector skills = pet == 1 ? GameWorld.shop : GameWorld.records;
		String[] names = new String[skills.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((DynamicValue[]) skills.elementAt(i))[2].toString();
		}
		((ItemList) page.getControl(controlId)).setItems(names);
		page.setSlot(0, skills);
		page.setSlot(1, new DynamicValue(pet));
	}

	/** Opens tab tab of page 15 (its tab list is control 1) and fills it, as HUD button 5 does for tab 1. */
	public void openTab(int tab) {
		BaseScreen page = ScreenManager.getInstance().openPage(15);
		((ItemList) page.getControl(1)).setSelectedIndex(tab);
		setPageTab(tab, page);
	}

	/** Opens the task list page 302 and asks for the tasks (2402 [S 0, B 0]), as the HUD menu does. */
	public void openTaskPanel() {
		ScreenManager.getInstance().openPage(302);
		PacketSender.sendPacket(2402, new ShortValue((short) 0), new DynamicValue((byte) 0), false);
	}

	/** Opens the team tab (1) of page 15 with the team listed. */
	public void openTeamPanel() {
		openTab(1);
		refreshTeamPanel();
	}

	/** Clears text control controlId of the page and writes the text into it, "_" starting a line. */
	private static void putText(BaseScreen page, int controlId, String text) {
		ScrollList list;
		(list = (ScrollList) page.getControl(controlId)).clear();
		list.appendTokens(text);
	}

	/**
	 * The packet the open dialog (page 1) answers with: {packet id, button modes, value, count,
	 * values...} as showDialog got them; null when the dialog sends nothing. Closing page 302
	 * drops it (ScreenManager.handleCommand).
	 */
	public DynamicValue[] pendingDialog;
	/** Whether the dialog's answer raises the network wait. */
	private boolean dialogWait;
	/** Told about the dialog's chosen button (the dialog's listener). Closing page 304 drops it. */
	public EventListener pendingPage;
	/** The route request (1145) requestMove sent; AutoPathUnit drops it once a tap is handled. */
	public DynamicValue[] pendingRequest;
	/** Points of 1184 (page 235), their kind and the points level. */
	public int points;
	public byte pointType;
	public byte pointLevel;
	/** The battle's tutorial portrait, created and drawn by BattleScreen while a dialog is open. */
	public Animation portrait;
	/** Records of 1618 mode 1 ([0] id, [1] name, [2] times), filled by UiUtil.fillGroups; page 210 lists them. */
	public Vector recordList = new Vector();
	/** The route of 1145 modes 1/2, one DynamicValue[4] step each; 1010 event 137 drops the first. */
	public Vector routeSteps;
	/** The server line (1068, 1702), sent again in 1052. */
	public static byte serverLine;
	/** Counts the maps entered; every 1005 position carries it, so the server can tell the map's positions apart. */
	public byte sessionId;
	/** Pet skills of 2402 mode 8, one DynamicValue[]{I skill, I level, I cooldown} each. */
	public Vector skillList;
	/** Frames left of page 271's slide-in, which the HUD starts at 8 when it opens the page. */
	public int transitionFrames;
	/** Where the wish coins lie on their map (1403 mode 52). */
	public short wishPosX;
	public short wishPosY;
	/** End times of the network waits setTimer armed, by kind. */
	private static long[] timers = new long[8];
	/** Takes the events of the dialog's button list (control 2 of page 1). */
	private static DialogButtons dialogButtons;
	/** The guide text last shown as a tip, and the newest mail notice told. */
	private String shownTip;
	private long shownMailTime;

	/** Gets the choice of page 1's button list: a confirm (0) or a press (2) answers the dialog. */
	private static final class DialogButtons extends BaseScreen {

		DialogButtons() {
			super(0, 0, 0, -1);
		}

		public void onWidgetEvent(int eventType, Widget widget, int param1, int param2) {
			if (eventType == 0 || eventType == 2) {
				getInstance().answerDialog(eventType, (ItemList) widget, param1, param2);
			}
		}
	}

	/**
	 * The choice on 1504's update offer: its first button (as 1527's version page puts 更新 before
	 * 返回) takes the kept MyMidlet.UpdateAddr through MyMidlet.update(); another button goes on to
	 * the page the offer came over.
	 */
	static final class UpdateOffer extends BaseScreen {
		private final BaseScreen page;

		UpdateOffer(BaseScreen page) {
			super(0, 0, 0, -1);
			this.page = page;
		}

		public void onWidgetEvent(int eventType, Widget widget, int param1, int param2) {
			if (((ItemList) widget).selectedIndex == 0) {
				elvodex.main.MyMidlet.m_Midlet.update();
			} else {
				page.onWidgetEvent(eventType, widget, param1, param2);
			}
		}
	}

	/**
	 * Attr 75 of a unit changed: its figure is rebuilt from the new appearance code (read as
	 * UnitSprite.setTypeCode reads type codes).
	 */
	public static void applyAppearance(GameUnit unit, int code) {
		unit.setTypeCode(code, 0);
		MapController.getInstance().updateObject(unit, false, false);
	}

	/**
	 * Part 19 (the body model) of 1603 and 2030: partId's family (partId / 100000) and the
	 * profession as its level set the base images, as Animation.applyBase lays them out.
	 */
	public static void applyModel(Animation animation, byte profession, int partId) {
		Animation.applyBase(animation, partId / 100000, profession, partId);
	}

	/** Puts the map camera on that unit (the player or another unit on the map). */
	public static void centerCamera(int unitId) {
		GameUnit unit = unitId == GameWorld.player.getId() ? GameWorld.player : GameWorld.findActor(unitId);
		MapController map = MapController.getInstance();
		if (unit != null && map.tileMap != null) {
			map.tileMap.centerOn(unit);
		}
	}

	/**
	 * The team state in status flags: 0 outside a team (bit 0x4000 clear), 1 for its leader (bit
	 * 0x40), 2 for a member, who follows the leader and so cannot route on his own.
	 */
	public static int checkState(int flags) {
		if ((flags & 0x4000) == 0) {
			return 0;
		}
		return (flags & 0x40) != 0 ? 1 : 2;
	}

	/**
	 * Draws a bar width percent of image backId's width long: backId repeated over it, then image
	 * frontId over the part value/max of it; images (back, front) replace the two when given.
	 * showValue writes "value/max" after it.
	 */
	public void drawBar(Graphics g, int backId, int frontId, int x, int y, long value, long max, int width, boolean showValue, Image[] images) {
		Image back = GameImage.getImage(backId);
		Image front = GameImage.getImage(frontId);
		if (images != null) {
			back = images[0];
			front = images[1];
		}
		if (back == null || front == null) {
			return;
		}
		width = back.getWidth() * width / 100;
		int filled = max <= 0L ? 0 : (int) (width * (value < max ? value : max) / max);
		UiUtil.setClipRect(g, x, y, width, back.getHeight());
		for (int pos = x; pos < x + width; pos += back.getWidth()) {
			UiUtil.drawImageIfPresent(g, back, pos, y);
		}
		UiUtil.setClipRect(g, x, y, filled, front.getHeight());
		for (int pos = x; pos < x + filled; pos += front.getWidth()) {
			UiUtil.drawImageIfPresent(g, front, pos, y);
		}
		UiUtil.resetClip(g);
		if (showValue) {
			g.setColor(0xFFFFFF);
			g.drawString(new StringBuffer().append(value).append("/").append(max).toString(), x + width + 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The first entry of list, from index start on, whose value field is id; null if none. */
	public static DynamicValue[] findEntry(int id, Vector list, int start, int field) {
		for (int i = start; i < list.size(); i++) {
			DynamicValue[] entry;
			if ((entry = (DynamicValue[]) list.elementAt(i))[field].intValue() == id) {
				return entry;
			}
		}
		return null;
	}

	/** 1130 modes 95/96: a pet trade's packet on trade page 275 (slot 0 the packet, slot 1 the mode), its texts in grid 1. */
	public void handleSkillTrade(short mode, PacketSender items) {
		BaseScreen page = ScreenManager.getInstance().openPage(275);
		page.setSlot(0, items);
		page.setSlot(1, new DynamicValue(mode));
		listTexts(page, items);
	}

	/**
	 * The shop entries of page 165 (1182 mode 0, 5 values each) as cells of grid 1, their texts in
	 * each; the cursor goes to cell selected (slot 2 of the page).
	 */
	public static void handleShopList(BaseScreen page, Vector list, int selected) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < list.size(); i++) {
			grid.setCell(new Icon(textsOf((DynamicValue[]) list.elementAt(i), 0, " "), Config.colors[9], 0), i);
		}
		grid.cursorState[0] = selected;
	}

	/**
	 * 1038 (not a jump): the unit and the team members with it walk to tile (tileX, tileY). The
	 * members array ends at its first empty place.
	 */
	public void moveTeam(int unitId, byte kind, int tileX, int tileY, IntItem[] members) {
		for (int i = -1; i < members.length && (i == -1 || members[i] != null); i++) {
			int id = i == -1 ? unitId : members[i].value;
			GameUnit unit = id == GameWorld.player.getId() ? GameWorld.player : GameWorld.findActor(id);
			if (unit != null) {
				unit.moveToTile((short) tileX, (short) tileY);
			}
		}
	}

	/** A unit's attributes changed (1017): for the player, page 5 shows them anew when open. */
	public static void refreshPlayer(int unitId) {
		BaseScreen page;
		if (unitId == GameWorld.player.getId() && (page = ScreenManager.getInstance().findByPage(5)) != null) {
			refreshAttributes(page);
		}
	}

	/**
	 * The player's name and level (record value 5, as the HUD shows it) in text 5 of page 5, mana and
	 * money in its text 11 (values 2 and 3, which getHp and getMaxHp read, are the id and the model
	 * until 1017 sends HP and max HP).
	 */
	public static void refreshAttributes(BaseScreen page) {
		AutoPathUnit player = GameWorld.player;
		putText(page, 5, new StringBuffer().append(player.getName()).append("_\u7b49\u7ea7 ").append(player.getCharLevel()).toString());
		putText(page, 11, new StringBuffer().append("\u6cd5\u529b ").append(player.getMp()).append("/").append(player.getMaxMp())
				.append("_\u91d1\u94b1 ").append(player.getMoney()).toString());
	}

	/** The bag packet kept in slot 0 of bag page 216: its texts, a cell each, in grid 1. */
	public static void refreshBagPanel() {
		BaseScreen page = ScreenManager.getInstance().findByPage(216);
		listTexts(page, (PacketSender) page.getSlotObject(0));
	}

	/** The equipped items in grid 1 of equipment page 208. */
	public void refreshEquipPanel(BaseScreen page) {
		listItems(page, GameWorld.equipItems);
	}

	/** The bag items in grid 1 of character page 5. */
	public void refreshInventory(BaseScreen page) {
		listItems(page, GameWorld.bagItems);
	}

	/** After the bag and equipment pages: the pet pages, which show the pet's items too. */
	public static void refreshItemViews() {
		refreshPets();
	}

	/** Friends (name and online state), blacklist and enemies in grids 1, 2 and 3 of page 12 when it is open. */
	public void refreshFriends() {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(12)) == null) {
			return;
		}
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < GameWorld.friends.size(); i++) {
			DynamicValue[] friend = (DynamicValue[]) GameWorld.friends.elementAt(i);
			grid.setCell(new Icon(friend[1].toString(), Config.colors[9], 0), i * 2);
			grid.setCell(new Icon(friend[2].intValue() != 0 ? "\u5728\u7ebf" : "\u79bb\u7ebf", Config.colors[5], 0), i * 2 + 1);
		}
		listRowsIn(page, 2, GameWorld.blacklist);
		listRowsIn(page, 3, GameWorld.enemies);
	}

	/** The rows' names (value 1), a cell each, in grid gridId of page. */
	private static void listRowsIn(BaseScreen page, int gridId, Vector rows) {
		PagedGrid grid = (PagedGrid) page.getControl(gridId);
		grid.clearCells();
		for (int i = 0; i < rows.size(); i++) {
			grid.setCell(new Icon(((DynamicValue[]) rows.elementAt(i))[1].toString(), Config.colors[9], 0), i);
		}
	}

	/** A pet was summoned or sent back: the map's units are gathered again, so its follower shows or goes. */
	public void refreshGroups() {
		MapController.getInstance().rebuildVisible();
	}

	/** Page 15 shows its chosen tab (tab list control 1) anew. */
	public void refreshItems() {
		BaseScreen page = ScreenManager.getInstance().findByPage(15);
		setPageTab(((ItemList) page.getControl(1)).selectedIndex, page);
	}

	/** The team changed: page 15 (open) shows its tab anew, the team on tab 1. */
	public void refreshTeamPanel() {
		refreshItems();
	}

	/**
	 * Fills page 15 for a tab: tab 1 the team members (rows of GameWorld.teamMembers), tab 0 the
	 * invitations (the inviters' names where they stand on the map). Rows in slot 0, a cell each
	 * in grid 2.
	 */
	public void setPageTab(int tab, BaseScreen page) {
		Vector rows = tab == 1 ? GameWorld.teamMembers : invitations;
		page.setSlot(0, rows);
		PagedGrid grid = (PagedGrid) page.getControl(2);
		grid.clearCells();
		for (int i = 0; i < rows.size(); i++) {
			String label;
			if (tab == 1) {
				label = textsOf((DynamicValue[]) rows.elementAt(i), 0, " ");
			} else {
				GameUnit inviter = GameWorld.findActor(((DynamicValue) rows.elementAt(i)).intValue());
				label = inviter != null ? inviter.getLabel() : rows.elementAt(i).toString();
			}
			grid.setCell(new Icon(label, Config.colors[9], 0), i);
		}
	}

	/** 1023 mode 1: the team tab of page 15 with the cursor on that member. */
	public void showTeamMember(int memberId) {
		openTeamPanel();
		Vector members = GameWorld.teamMembers;
		for (int i = 0; i < members.size(); i++) {
			if (((DynamicValue[]) members.elementAt(i))[0].intValue() == memberId) {
				((PagedGrid) ScreenManager.getInstance().findByPage(15).getControl(2)).cursorState[0] = i;
			}
		}
	}

	/** The HUD entered anew: its menu (control 50) starts closed, the team button (5) shows only in a team. */
	public void refreshMainMenu() {
		BaseScreen hud = ScreenManager.getInstance().findByPage(3);
		hud.hideControl(50);
		if (checkState(GameWorld.player.getIntAttr(33)) != 0) {
			hud.showControl(5);
		} else {
			hud.hideControl(5);
		}
	}

	/** The points and their level on points page 235 (Icons 2 and 3) when it is open. */
	public void refreshPoints() {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(235)) != null) {
			((Icon) page.getControl(2)).setText(String.valueOf(points));
			((Icon) page.getControl(3)).setText(String.valueOf(pointLevel));
		}
	}

	/** The pets of list page 233: the owned ones, then the reserve, a name cell each in grid 1. */
	public void refreshSkillList(BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		int cell = 0;
		for (int i = 0; i < GameWorld.heroes.size(); i++) {
			grid.setCell(new Icon(((CharacterSprite) GameWorld.heroes.elementAt(i)).getLabel(), Config.colors[9], 0), cell++);
		}
		for (int i = 0; i < GameWorld.heroReserves.size(); i++) {
			grid.setCell(new Icon(((CharacterSprite) GameWorld.heroReserves.elementAt(i)).getLabel(), Config.colors[5], 0), cell++);
		}
	}

	/**
	 * Pet panel 47: the owned pets in grid 1, the pet of slot 1 (its id) by name and whether it is
	 * out with the player in text 2, the pet's items in grid 3.
	 */
	public static void refreshSkillPanel(BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < GameWorld.heroes.size(); i++) {
			grid.setCell(new Icon(((CharacterSprite) GameWorld.heroes.elementAt(i)).getLabel(), Config.colors[9], 0), i);
		}
		DynamicValue petId = page.getSlot(1);
		CharacterSprite pet;
		if (petId != null && (pet = SkillRegistry.findInHeroes(petId.intValue())) != null) {
			putText(page, 2, new StringBuffer().append(pet.getLabel()).append(GameWorld.player.skill != null && GameWorld.player.skill.getId() == pet.getId() ? "_\u51fa\u6218\u4e2d" : "_\u4f11\u606f\u4e2d").toString());
		}
		listItems(page, 3, GameWorld.petItems);
	}

	/** 1127 with the detail flag, or 1127 mode 13: the pet on pet panel 47. */
	public static void showSkillDetail(CharacterSprite pet) {
		BaseScreen page = ScreenManager.getInstance().openPage(47);
		page.setSlot(1, new DynamicValue(pet.getId()));
		refreshSkillPanel(page);
	}

	/** The player's level on the HUD, after his attributes changed. */
	public static void refreshStatus() {
		Settings.updateHud();
	}

	/** Unfriends: the friend with that id leaves the friend list. */
	public static void removeFriend(int friendId) {
		GameWorld.friends.removeElement(findEntry(friendId, GameWorld.friends, 0, 0));
	}

	/** The enemy with that id leaves the enemy list. */
	public static void removeEnemy(int enemyId) {
		GameWorld.enemies.removeElement(findEntry(enemyId, GameWorld.enemies, 0, 0));
	}

	/** 1019 mode 6: the friend with that id came online (value 2 of its entry, as 1019 mode 8 sets it). */
	public static void setFriendOnline(int friendId) {
		DynamicValue[] friend;
		if ((friend = findEntry(friendId, GameWorld.friends, 0, 0)) != null) {
			friend[2] = new IntItem(1);
		}
	}

	/** 1009 mode 3: the item is gone from whichever of the player's lists held it. */
	public static void removeItem(int itemId) {
		GameWorld.removeItem(itemId, GameWorld.bagItems);
		GameWorld.removeItem(itemId, GameWorld.equipItems);
		GameWorld.removeItem(itemId, GameWorld.petItems);
		GameWorld.removeItem(itemId, GameWorld.mountItems);
	}

	/** 1023 mode 12: that member left the team (its row and its buff pair in GameWorld.teamInfo). */
	public static void removeMember(int memberId) {
		GameWorld.teamMembers.removeElement(findCharacter(memberId));
		for (int i = GameWorld.teamInfo.size() - 2; i >= 0; i -= 2) {
			if (((DynamicValue) GameWorld.teamInfo.elementAt(i)).intValue() == memberId) {
				GameWorld.teamInfo.removeElementAt(i + 1);
				GameWorld.teamInfo.removeElementAt(i);
			}
		}
	}

	/** Keeps the team in follow order: the leader (status bit 0x40) first, the others as they came. */
	public static void sortMembers(Vector members) {
		for (int i = 1; i < members.size(); i++) {
			DynamicValue[] member = (DynamicValue[]) members.elementAt(i);
			if (isTeamLeader(member[0].intValue())) {
				members.removeElementAt(i);
				members.insertElementAt(member, 0);
			}
		}
	}

	/** Whether the unit with that id leads its team (status bit 0x40). */
	private static boolean isTeamLeader(int unitId) {
		if (unitId == GameWorld.player.getId()) {
			return isLeader();
		}
		GameUnit unit = GameWorld.findActor(unitId);
		return unit != null && (unit.getFlags() & 0x40) != 0;
	}

	/** 1023 mode 19, 1026 mode 1: a member's state, value 10 of its row as 1026 mode 5 sets it. */
	public void updateMemberState(int memberId, byte state) {
		DynamicValue[] member;
		if ((member = findCharacter(memberId)) != null) {
			member[10] = new DynamicValue(state);
		}
	}

	/**
	 * Steps the unit's pixel position (primaryKey, secondaryKey) toward (x, y), at most speed
	 * pixels an axis, and the map takes the new place in.
	 */
	public void requestMove(UnitSprite unit, int speed, int x, int y) {
		unit.primaryKey += step(x - unit.primaryKey, speed);
		unit.secondaryKey += step(y - unit.secondaryKey, speed);
		MapController.getInstance().updateObject(unit, false, false);
	}

	/** delta cut to at most speed either way. */
	private static int step(int delta, int speed) {
		return delta > speed ? speed : delta < -speed ? -speed : delta;
	}

	/**
	 * The player goes to tile (col, row) of map mapId as the HUD's route icon sends him: on this
	 * map he walks there, for another map the server is asked for a route (1145 [S 0, I map, B x,
	 * B y]); the answer comes as 1145 modes 1/2.
	 */
	public void requestMove(int mapId, int col, int row, boolean wait) {
		pendingRequest = new DynamicValue[]{new ShortValue((short) 0), new IntItem(mapId), new ByteValue((byte) col), new ByteValue((byte) row)};
		if (mapId == MapController.getInstance().mapId) {
			GameWorld.player.walkTo((short) col, (short) row);
			return;
		}
		PacketSender.sendPacket(1145, pendingRequest[0], pendingRequest[1], pendingRequest[2], pendingRequest[3], wait);
	}

	/** The tap or the battle that ended leaves no battle portrait behind. */
	public void reset() {
		portrait = null;
	}

	/**
	 * Back to login: the game state kept here starts empty; the account name becomes account
	 * unless keepAccount.
	 */
	public void reset(boolean keepAccount, String account) {
		if (!keepAccount) {
			accountName = account;
		}
		resetState();
		skillList = null;
		recordList.removeAllElements();
		points = 0;
		pointType = 0;
		pointLevel = 0;
		dialogId = -1;
		dialogPage = -1;
		for (int i = 0; i < timers.length; i++) {
			timers[i] = 0L;
		}
	}

	/** The HUD starts (entering the world): no route, request, dialog answer, wish place or transition is left. */
	public void resetState() {
		routeSteps = null;
		pendingRequest = null;
		pendingDialog = null;
		pendingPage = null;
		wishPosX = 0;
		wishPosY = 0;
		transitionFrames = 0;
		reset();
	}

	/** 1170 mode 2: the instance page 212 closes. */
	public static void resetPanels() {
		ScreenManager.getInstance().handleCommand(212);
	}

	/** A map starts loading: a route request made on the old map is void. */
	public void resetView() {
		pendingRequest = null;
	}

	/**
	 * A map was built: one more map counts for the positions (sessionId), the loading page 223
	 * closes, and the camera goes to the player.
	 */
	public void updateView() {
		sessionId++;
		ScreenManager.getInstance().handleCommand(223);
		MapController.getInstance().centerCamera();
	}

	/** 1103 mode 14: the cursor of slot grid 1 on page 207 goes to that slot when the page is open. */
	public void selectSlot(int slotId) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(207)) != null) {
			((PagedGrid) page.getControl(1)).cursorState[0] = slotId;
		}
	}

	/**
	 * 1103 modes 14, 21, 23, 24, 25: a slot's value on the open page 207, as the count of its cell
	 * in grid 1; mode 24's byte is the cell's state marker.
	 */
	public void updateSlot(int slotId, int value, int mode) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(207)) == null) {
			return;
		}
		if (mode == 24) {
			((PagedGrid) page.getControl(1)).setMarker(slotId, value);
		} else {
			((PagedGrid) page.getControl(1)).setBadge(slotId, value);
		}
	}

	/** 1103 mode 35: [B slot, B state, I value, I max] on the open page 207: the cell's marker, "value/max" in text 2. */
	public void updateSlotState(byte slot, byte state, int value, int max) {
		BaseScreen page;
		if ((page = ScreenManager.getInstance().findByPage(207)) != null) {
			((PagedGrid) page.getControl(1)).setMarker(slot, state);
			putText(page, 2, new StringBuffer().append(value).append("/").append(max).toString());
		}
	}

	/** The character slots of page 29 (characterList), name and level a cell each in grid 1; the mode status in slot 1. */
	public void setStatus(byte status, BaseScreen page) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		for (int i = 0; i < characterList.size(); i++) {
			DynamicValue[] role = (DynamicValue[]) characterList.elementAt(i);
			grid.setCell(new Icon(role[5].toString().equals("") ? "" : new StringBuffer().append(role[5].toString()).append(" ")
					.append(role[1].intValue()).append("\u7ea7").toString(), Config.colors[9], 0), i);
		}
		page.setSlot(1, new DynamicValue(status));
	}

	/**
	 * Bounds the network wait for the packet kind kind (1110: 4, 1037: 5, 1533: 2): seconds from now
	 * update() ends the wait if it still runs, one deadline a kind.
	 */
	public static void setTimer(int seconds, int kind) {
		timers[kind] = System.currentTimeMillis() + seconds * 1000L;
	}

	/** Every HUD frame: due network waits end, and page 271 slides in while transitionFrames last. */
	public void update() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < timers.length; i++) {
			if (timers[i] != 0L && now >= timers[i]) {
				timers[i] = 0L;
				GameMain.setNetworkWait(false, false);
			}
		}
		BaseScreen page;
		if (transitionFrames > 0 && (page = ScreenManager.getInstance().findByPage(271)) != null) {
			transitionFrames--;
			page.scrollY = page.height * transitionFrames / 8;
		}
	}

	/** A new guide text shows as a tip (Settings.tipWidget) for its 3 seconds. */
	public void updateTips() {
		if (guideText != null && !guideText.equals(shownTip) && Settings.tipWidget == null) {
			ScrollList tip = new ScrollList(GameMain.screenWidth - 20, 40, 1000, 0, -1);
			tip.appendTokens(guideText);
			tip.setPosition(10, 70);
			Settings.tipWidget = tip;
			Settings.tipTime = System.currentTimeMillis();
			shownTip = guideText;
		}
	}

	/** The map marker of 1185 shows (drawn as dialog over the pages) for 3 seconds after it came. */
	public void updateEffects() {
		if (markerAnim != null && System.currentTimeMillis() - lastMarkerTime > 3000L) {
			markerAnim = null;
		}
		dialog = markerAnim;
	}

	/** A new-mail notice (1500 mode 9) goes to the message bar once. */
	public void updateMessages() {
		if (lastMailTime > shownMailTime) {
			shownMailTime = lastMailTime;
			GameWorld.messages.addElement("\u60a8\u6709\u65b0\u7684\u90ae\u4ef6");
		}
	}

	/** Battle entry: the units of the list walk into their places (BattleScreen's animQueue). */
	public static void showList(Vector units) {
		BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);
		battle.animQueue = new Vector();
		for (int i = 0; i < units.size(); i++) {
			queueEntry(battle, (BattleUnit) units.elementAt(i));
		}
	}

	/** Battle entry of one unit. */
	public static void showUnit(BattleUnit unit) {
		BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);
		battle.animQueue = new Vector();
		queueEntry(battle, unit);
	}

	/**
	 * The unit starts 40 px beside its place (right of it on the player's side, mode 3) and walks in;
	 * a queued unit (1048 mode 2) is in no refreshUnits, so it takes its side's mode and facing here.
	 */
	private static void queueEntry(BattleScreen battle, BattleUnit unit) {
		unit.mode = unit.getAttr(8) == BattleScreen.playerSide ? (byte) 3 : (byte) 1;
		unit.updateLayout();
		int slot = unit.getAttr(14) - 1;
		short[][] places = unit.mode == 3 ? Config.playerPos : Config.enemyPos;
		battle.animQueue.addElement(unit);
		battle.animQueue.addElement(new DynamicValue[]{new DynamicValue(places[0][slot] + (unit.mode == 3 ? 40 : -40)), new DynamicValue((int) places[1][slot])});
	}

	/** 1032: an item notice ("text [item]") on the notice bar. */
	public static void showItemNotice(Item item, short mode) {
		GameWorld.notices.addElement(new StringBuffer().append(item.description).append("[").append(item.name).append("]").toString());
	}

	/** A status text meant for the message box (control 22999 of 1608). */
	public static void showMessage(int kind, String text) {
		ScreenManager.getInstance().openMessage(text);
	}

	/**
	 * Brings the page to the top of the stack and shows it, keeping the focus its caller set.
	 */
	public void showPage(BaseScreen page) {
		ScreenManager manager = ScreenManager.getInstance();
		manager.stack.removeElement(page);
		manager.stack.addElement(page);
		page.setEnabled(true);
	}

	/** Shows the page with control controlId focused. */
	public void showPage(BaseScreen page, int controlId) {
		page.attachControl(controlId);
		showPage(page);
	}

	/** The record lists of page 8 (1103 modes 15/16, 7 values each), their texts a cell each in grid 4. */
	public void showRecordList(BaseScreen page, Vector list) {
		PagedGrid grid = (PagedGrid) page.getControl(4);
		grid.clearCells();
		for (int i = 0; i < list.size(); i++) {
			grid.setCell(new Icon(textsOf((DynamicValue[]) list.elementAt(i), 0, " "), Config.colors[9], 0), i);
		}
	}

	/** Reward page 205: the reward packet of slot 0, its texts a cell each in grid 1. */
	public void showRewardPanel(BaseScreen page) {
		listTexts(page, (PacketSender) page.getSlotObject(0));
	}

	/**
	 * Task page 303: name ([4]) and text ([8]) of the task with the money in text 1, the reward
	 * items in grid 2, buttons 3 to 5 shown as the three flags say. Slot 0 keeps the task.
	 */
	public void showTaskDetail(BaseScreen page, DynamicValue[] info, byte count, Item[] rewards, int money, byte flag1, byte flag2, byte flag3) {
		page.setSlot(0, info);
		putText(page, 1, new StringBuffer().append(info[4].toString()).append("_").append(info[8].toString())
				.append("_\u91d1\u94b1 ").append(money).toString());
		PagedGrid grid = (PagedGrid) page.getControl(2);
		grid.clearCells();
		for (int i = 0; i < count; i++) {
			Icon cell = new Icon("", 0, 0);
			cell.setInfo(rewards[i]);
			grid.setCell(cell, i);
		}
		byte[] flags = {flag1, flag2, flag3};
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] != 0) {
				page.showControl(3 + i);
			} else {
				page.hideControl(3 + i);
			}
		}
	}

	/** The items of list, a cell each with the item's picture and text, in grid 1 of page. */
	private static void listItems(BaseScreen page, Vector list) {
		listItems(page, 1, list);
	}

	private static void listItems(BaseScreen page, int gridId, Vector list) {
		PagedGrid grid = (PagedGrid) page.getControl(gridId);
		if (grid.cursorState[1] < list.size()) {
			grid.resizeRows(list.size());
		}
		grid.clearCells();
		for (int i = 0; i < list.size(); i++) {
			Icon cell = new Icon("", 0, 0);
			cell.setInfo((Item) list.elementAt(i));
			grid.setCell(cell, i);
		}
	}

	/** The texts of a kept packet after its mode value, a cell each, in grid 1 of page. */
	private static void listTexts(BaseScreen page, PacketSender packet) {
		PagedGrid grid = (PagedGrid) page.getControl(1);
		grid.clearCells();
		int cell = 0;
		for (int i = 1; i < packet.values.size(); i++) {
			if (packet.values.elementAt(i) instanceof TextItem) {
				grid.setCell(new Icon(packet.getStringValue(i), Config.colors[9], 0), cell++);
			}
		}
	}

	/**
	 * Opens the dialog page 1: text in its text control 1, the buttons in its list 2 ({"返回",
	 * "确定"} when none). The chosen button sends the dialog's packet, when it has one (packetId):
	 * button 0 with mode modes / 100000, the others with mode modes % 100000 (so 400003 answers 4
	 * on the left and 3 on the right), and no packet for mode 0. The packet is packetId [S mode,
	 * value unless -1, values], where a dialog with one value per button sends the chosen one.
	 * wait raises the network wait after sending. count is the number of values (1605's [4]).
	 * listener is then told of the choice as the button list's scene, page 1 still open.
	 */
	public static void showDialog(String text, DynamicValue packetId, DynamicValue modes, DynamicValue value, DynamicValue count,
			DynamicValue[] values, boolean wait, String[] buttons, EventListener listener) {
		BaseScreen page = ScreenManager.getInstance().openPage(1);
		ScrollList body;
		(body = (ScrollList) page.getControl(1)).clear();
		body.appendTokens(text);
		ItemList list = (ItemList) page.getControl(2);
		list.setItems(buttons != null ? buttons : new String[]{"\u8fd4\u56de", "\u786e\u5b9a"});
		if (dialogButtons == null) {
			dialogButtons = new DialogButtons();
		}
		list.scene = dialogButtons;
		DialogHost host = getInstance();
		host.pendingDialog = null;
		if (packetId != null) {
			host.pendingDialog = new DynamicValue[4 + (values != null ? values.length : 0)];
			host.pendingDialog[0] = packetId;
			host.pendingDialog[1] = modes;
			host.pendingDialog[2] = value;
			host.pendingDialog[3] = count;
			for (int i = 4; i < host.pendingDialog.length; i++) {
				host.pendingDialog[i] = values[i - 4];
			}
		}
		host.pendingPage = listener;
		host.dialogWait = wait;
		host.dialogId = packetId != null ? packetId.intValue() : 0;
		host.dialogPage = 1;
	}

	/** ScreenManager.showDialog: title and message on the dialog page it opened, moved to (x, y) when not 0. */
	public static void showDialog(String title, String message, int x, int y, boolean wait, EventListener listener, BaseScreen page, String[] buttons) {
		page.setPosition(x, y);
		showDialog(new StringBuffer().append(title).append("_").append(message).toString(), null, null, null, null, null, wait, buttons, listener);
	}

	/**
	 * 1004 channel messages (types 1010, 2000-2026). A line of channel type 2000 + c goes on the
	 * HUD chat strip as "sender：text" when c is Settings.defaultChannel; the strip shows no other
	 * channel. Type 1010: the sender's text in a dialog; like ScreenManager.showDialog it shows
	 * nothing while a dialog is open, whose answer would be lost.
	 */
	public static void showDialog(String sender, int value, String text, short type, String target) {
		if (type >= 2000 && type <= 2026) {
			if (type - 2000 == Settings.defaultChannel) {
				Settings.getInstance().updateChat(new StringBuffer().append(sender).append("\uff1a").append(text).toString(), false);
			}
			return;
		}
		if (ScreenManager.getInstance().findByPage(1) != null) {
			return;
		}
		showDialog(new StringBuffer().append(sender).append("\uff1a").append(text).toString(), null, null, null, null, null, false, null, null);
	}

	/**
	 * A button of the dialog was chosen (list's selectedIndex): the dialog's packet goes out as
	 * showDialog says, the listener is told while page 1 is still open, then page 1 closes.
	 */
	private void answerDialog(int eventType, ItemList list, int param1, int param2) {
		DynamicValue[] packet = pendingDialog;
		EventListener listener = pendingPage;
		int button = list.selectedIndex;
		pendingDialog = null;
		pendingPage = null;
		dialogId = -1;
		dialogPage = -1;
		int mode;
		if (packet != null && (mode = button == 0 ? packet[1].intValue() / 100000 : packet[1].intValue() % 100000) != 0) {
			Vector sent = new Vector();
			if (packet[2].intValue() != -1) {
				sent.addElement(packet[2]);
			}
			int count = packet.length - 4;
			if (count > 1 && count == list.itemCount) {
				sent.addElement(packet[4 + button]);
			} else {
				for (int i = 4; i < packet.length; i++) {
					sent.addElement(packet[i]);
				}
			}
			DynamicValue[] rest = new DynamicValue[sent.size()];
			sent.copyInto(rest);
			PacketSender.sendPacket(packet[0].intValue(), new ShortValue((short) mode), rest);
			if (dialogWait) {
				GameMain.setNetworkWait(true, false);
			}
		}
		if (listener != null) {
			listener.onWidgetEvent(eventType, list, param1, param2);
		}
		ScreenManager.getInstance().handleCommand(1);
	}
}
