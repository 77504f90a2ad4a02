/*
 * Decodes each incoming server packet into a shared list of typed values and routes it by its
 * 16-bit id to a handler. Each handler updates the world model, screens or dialogs, and a few of
 * them build outgoing packets. readPackets fills the PacketSender singleton's value list, dispatch
 * picks the handler, and each handler reads its fields by position from that same list, so a
 * packet's layout is defined only by the index arithmetic in its handler. Static state links the
 * handlers: the network session used for every reply, pendingReload between a page request and its
 * answer, and GameUnit's model buffers, which fill chunk by chunk until a pack is saved. Many
 * handlers end by clearing the network wait or redrawing whichever related pages are open.
 */
package unnamed;

import elvodex.main.MyMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketRouter
{
    /**
     * Static, although the constructor is what sets it. Every outgoing packet in this class goes
     * through its sendToSecondary, and several handlers read or change its flags. A PacketRouter
     * must therefore be constructed before any packet that replies, sends or tests a flag is
     * handled; until then those calls dereference a null session.
     */
    public static GameNetwork session;
    /**
     * Taken from DialogHost.getInstance() when the class is first loaded. The login, route, rename
     * and character handlers below use this reference, while other handlers call getInstance()
     * each time.
     */
    private static DialogHost dialogHost = DialogHost.getInstance();
    /**
     * Counts the effect chunks of kinds 31 and 39 received in handleResourceChunk. saveEffectPack
     * sets it back to zero once a finished effect pack has been stored.
     */
    private static int eventCount = 0;
    /**
     * Gate checked first in readPackets. While it is false, a packet body is left unread in the
     * stream and nothing is dispatched.
     */
    private static boolean ready = true;
    /**
     * Set by handleDialogCreate mode 10 when no stored layout exists for a page, at the moment the
     * definition is requested from the server. The mode 1 answer then runs that page's command and
     * clears the flag, so one request leads to exactly one reload.
     */
    private static boolean pendingReload = false;
    /**
     * Each map completion (resource kind 60) replaces it with the current time minus its old
     * value. Because it starts at zero, the first completion stores the current time and the
     * second stores the milliseconds between the two completions.
     */
    private static long lastTimestamp = 0L;
    /**
     * Incremented once for each map, scenery, script or similar resource chunk loaded in
     * handleResourceChunk, and once for each map completion. Nothing in this class resets it.
     */
    private static int actionCount = 0;

    /**
     * Sets the shared static session for every handler. Constructing a second router replaces the
     * session for the whole class, not just for the new instance.
     */
    public PacketRouter(GameNetwork session)
    {
        this.session = session;
    }

    /**
     * Reads one packet body: a 16-bit id, then a run of tagged values until read() reports end of
     * stream. It then dispatches the packet and, for every id except 1052, clears the network
     * wait. If an IOException interrupts the body, the exception is printed and the values read so
     * far are still dispatched, so a handler can see fewer values than its layout expects.
     */
    public static void readPackets(DataInputStream reader) throws IOException
    {
        // With the gate shut, the method returns before even reading the id, so the whole body
        // stays in the stream.
        if (!ready)
        {
            return;
        }
        // The id is read as a signed short. Every id handled in this class is below 32768, so none
        // of them arrives negative.
        short header = reader.readShort();
        PacketSender sender = PacketSender.getInstance();
        // The PacketSender is a singleton shared by every packet, so its lists are emptied here.
        // Values a handler stored from an earlier packet stay valid, because only the vectors are
        // cleared and each value is a new object.
        sender.values.removeAllElements();
        sender.dataItems.removeAllElements();

        try
        {
            // read() returns -1 at end of stream, and the cast to byte keeps that -1. A tag byte
            // of 0xFF also becomes -1 after the cast and ends the loop in the same way.
            byte type = (byte) reader.read();

            while (type != -1)
            {
                // Tags 1 and 3 carry a short, 2 a byte, 4 and 5 an int, 6 a string and 7 a
                // length-prefixed byte array. An unknown tag consumes nothing further, so the byte
                // after it is read as the next tag.
                switch (type)
                {
                    case 1:
                        sender.values.addElement(new ShortValue(reader.readShort()));
                        break;
                    case 2:
                        sender.values.addElement(new ByteValue(reader.readByte()));
                        break;
                    case 3:
                        sender.values.addElement(new ShortValue(reader.readShort()));
                        break;
                    case 4:
                    case 5:
                        sender.values.addElement(new IntItem(reader.readInt()));
                        break;
                    case 6:
                        sender.values.addElement(new TextItem(MessageSender.readString(reader)));
                        break;
                    case 7:
                        short count = reader.readShort();
                        // the length is sent as an unsigned short
                        int size = UiUtil.toUnsignedShort(count);
                        // A length that readShort returns as -1 (bytes 0xFF 0xFF) becomes 65535
                        // after the conversion, so the array is never allocated with a negative
                        // size.
                        byte[] data = new byte[size];
                        reader.read(data);
                        // The array goes into values unwrapped, unlike every other tag, which is
                        // wrapped in a DynamicValue. Handlers fetch it with getByteArray at its
                        // position, as handleResourceChunk does for map and model data.
                        sender.values.addElement(data);
                        break;
                }

                type = (byte) reader.read();
            }

            // The stream is closed only after the loop ends normally. When an IOException cuts the
            // read short, control jumps to the catch and the close is skipped.
            reader.close();
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }

        // Dispatch runs even after a read error, using whatever values were collected before it.
        dispatch(header, sender);

        // Packet 1052 is the server switch. Its handler sets the wait state itself with
        // setNetworkWait(false, true), and resetting it here would undo that.
        if (header != 1052)
        {
            GameMain.setNetworkWait(false, false);
        }
    }

    /**
     * Maps a packet id to its handler. Ids whose case only returns are consumed with no effect,
     * and ids not listed fall to default and are dropped the same way. A few handlers are written
     * inline: a battle event, login page fills, a platform request, a money field, and a timer
     * event. Ids 1037, 1110 and 1533 also set a DialogHost timer, each with its own arguments,
     * before their handling.
     */
    private static void dispatch(int packetId, PacketSender packet)
    {
        DialogHost.getInstance();

        switch (packetId)
        {
            case 1004:
                handleNameChange(packet);
                return;
            case 1005:
                handleTeleport(packet);
                return;
            case 1006:
                handleWindowUpdate(packet);
                return;
            case 1008:
                handleItemSlots(packet);
                return;
            case 1009:
                handleInventoryUpdate(packet);
                return;
            case 1010:
                handleUnitEvent(packet);
                return;
            case 1012:
                handlePing(packet);
                return;
            case 1014:
                handleUnitPlace(packet);
                return;
            case 1015:
                handleNameUpdate(packet);
                return;
            case 1017:
                handleCharacterUpdate(packet);
                return;
            case 1019:
                handleResourceUpdate(packet);
                return;
            case 1022:
                return;
            case 1023:
                handleTeamInvite(packet);
                return;
            case 1026:
                handleGroupList(packet);
                return;
            case 1030:
                return;
            case 1031:
                return;
            case 1032:
                handleItemCreate(packet);
                return;
            case 1033:
                handleSystemNotice(packet);
                return;
            case 1037:
            {
                DialogHost.getInstance();
                // This id arms the timer with 20 and 5 before the activity handler runs. Ids 1110
                // and 1533 do the same with 10 and 4, and with 60 and 2.
                DialogHost.setTimer(20, 5);
                handleActivity(packet);
                return;
            }
            case 1038:
                handleAreaEffect(packet);
                return;
            case 1040:
                handleBattleTurn(packet);
                return;
            case 1041:
                handleUnitFlag(packet);
                return;
            case 1042:
                handleRecordList(packet);
                return;
            case 1044:
                handleDialogInfo(packet);
                return;
            case 1048:
                handleUnitSpawn(packet);
                return;
            case 1049:
                handleRevive(packet);
                return;
            case 1050:
                handleBattleEnd(packet);
                return;
            case 1052:
                handleServerSwitch(packet);
                return;
            case 1055:
                return;
            case 1056:
                return;
            case 1058:
                return;
            case 1059:
            {
                // A battle event. Value 0 is the event id, and every value after it goes to the
                // open battle screen (page 24) as the event's arguments. With no battle screen
                // open, the event is dropped.
                short eventId = packet.getShortValue(0);
                BattleScreen battle;
                if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) != null)
                {
                    // sliceList receives size - 1 values starting at index 1. For a packet of five
                    // values, the event therefore gets values 1 to 4.
                    battle.queueEvent(eventId, UiUtil.sliceList(packet.values.size() - 1, 1, packet));
                    return;
                }
                break;
            }
            case 1060:
                handleUnitUpdates(packet);
                return;
            case 1062:
                return;
            case 1063:
                handleListUpdate(packet);
                return;
            case 1066:
                handleUrlOpen(packet);
                return;
            case 1068:
                handleLoginInfo(packet);
                return;
            case 1073:
            {
                // Clears the wait and runs command 109 when page 109 is open. It then reuses the
                // page 10 screen, or opens it, and lets DialogHost fill that screen from this
                // packet. If page 10 can be neither found nor opened, the packet is dropped.
                GameMain.setNetworkWait(false, false);
                BaseScreen baseScreen;
                if ((baseScreen = ScreenManager.getInstance().findByPage(109)) != null)
                {
                    ScreenManager.getInstance().handleCommand(109);
                }
                BaseScreen loginScreen;
                if ((loginScreen = ScreenManager.getInstance().findByPage(10)) == null)
                {
                    loginScreen = ScreenManager.getInstance().openPage(10);
                }
                if (loginScreen != null)
                {
                    PacketRouter.dialogHost.applyPage(packet, loginScreen);
                    return;
                }
                break;
            }
            case 1077:
            {
                GameMain.setNetworkWait(false, false);
                BaseScreen loginScreen;
                if ((loginScreen = ScreenManager.getInstance().findByPage(10)) != null)
                {
                    return;
                }
                break;
            }
            case 1078:
            {
                PacketSender request = packet;
                // Byte 0 selects the action, and only 0 has one: string 1 is passed to the
                // platform request. The application exits afterwards even when that request
                // throws, because the catch only prints the exception.
                switch (packet.getByteValue(0))
                {
                    case 0:
                        try
                        {
                            MyMidlet.m_Midlet.platformRequest(request.getStringValue(1));
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                        MyMidlet.m_Midlet.exit(true);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 1080:
                handleRoleInfo(packet);
                return;
            case 1081:
                handleCharacterRemove(packet);
                return;
            case 1082:
            {
                PacketSender request = packet;
                // Opens page 11, runs command 109, then writes string 0 into control 5 of the page
                // just opened. This assumes openPage returns the screen and that control 5 is a
                // TextInputField.
                BaseScreen moneyPanel = ScreenManager.getInstance().openPage(11);
                ScreenManager.getInstance().handleCommand(109);
                String money = request.getStringValue(0);
                ((TextInputField) moneyPanel.getControl(5)).setText(money);
                return;
            }
            case 1101:
                return;
            case 1103:
                handleSkillSlots(packet);
                return;
            case 1107:
                handleShortAck(packet);
                return;
            case 1110:
            {
                DialogHost.getInstance();
                DialogHost.setTimer(10, 4);
                handleEnterMap(packet);
                return;
            }
            case 1126:
                handleSpawnUnits(packet);
                return;
            case 1127:
                handleSkillList(packet);
                return;
            case 1129:
                handleSpriteInit(packet);
                return;
            case 1130:
                handleSkillOperation(packet);
                return;
            case 1134:
                handleItemStack(packet);
                return;
            case 1136:
                handleEcho(packet);
                return;
            case 1137:
                handleTaskCheck(packet);
                return;
            case 1138:
                return;
            case 1140:
                return;
            case 1141:
                handleCardUpdate(packet);
                return;
            case 1142:
                handleNpcStates(packet);
                return;
            case 1144:
                return;
            case 1145:
                handleSearchRoute(packet);
                return;
            case 1147:
                handleBagUpdate(packet);
                return;
            case 1148:
                handleSubAction(packet);
                return;
            case 1157:
                handleRankList(packet);
                return;
            case 1158:
                refreshMainPanel();
                return;
            case 1160:
                return;
            case 1170:
                handleSkillUpdate(packet);
                return;
            case 1171:
                return;
            case 1175:
                return;
            case 1176:
                handleNoticeBar(packet);
                return;
            case 1179:
                return;
            case 1181:
                handleTradeList(packet);
                return;
            case 1182:
                handleShopUpdate(packet);
                return;
            case 1183:
                handleCritHit(packet);
                return;
            case 1184:
                handleCounterUpdate(packet);
                return;
            case 1185:
                handleMarkerAnim(packet);
                return;
            case 1186:
                handleStatusUpdate(packet);
                return;
            case 1302:
                return;
            case 1303:
                handleForgeUpdate(packet);
                return;
            case 1307:
                return;
            case 1308:
                return;
            case 1400:
                return;
            case 1403:
                handleOpenMenu(packet);
                return;
            case 1407:
                handleResourceChunk(packet);
                return;
            case 1500:
                handleMailUpdate(packet);
                return;
            case 1504:
                handleUpdateRequest(packet);
                return;
            case 1506:
                return;
            case 1507:
                return;
            case 1508:
                return;
            case 1514:
                return;
            case 1516:
                return;
            case 1517:
                return;
            case 1518:
                return;
            case 1519:
                handleNoop(packet);
                return;
            case 1520:
                return;
            case 1521:
                handleMapNotice(packet);
                return;
            case 1523:
                return;
            case 1524:
                return;
            case 1527:
                handleDialogMessage(packet);
                return;
            case 1530:
                handleBattleAction(packet);
                return;
            case 1531:
                return;
            case 1532:
                return;
            case 1533:
            {
                DialogHost.getInstance();
                DialogHost.setTimer(60, 2);
                PacketSender request = packet;
                short mode;
                // Only mode 0 is acted on, passing the whole packet to DialogHost's timer
                // handling. The timer above has already been reset, whatever the mode.
                switch (mode = packet.getShortValue(0))
                {
                    case 0:
                    {
                        DialogHost.getInstance();
                        DialogHost.handleTimerEvent(request);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 1601:
                return;
            case 1602:
                return;
            case 1603:
                handleEquipChange(packet);
                return;
            case 1604:
                return;
            case 1605:
                handleRoleUpdate(packet);
                return;
            case 1608:
                handleDialogCreate(packet);
                return;
            case 1609:
                handleDialogOpen(packet);
                return;
            case 1614:
                return;
            case 1615:
                return;
            case 1618:
                // Unlike its neighbours this case ends with break, which has the same effect
                // because nothing follows the switch.
                handleRecordLoad(packet);
                break;
            case 1619:
                handleRewardPanel(packet);
                return;
            case 1702:
                handleServerLine(packet);
                return;
            case 1703:
                handleGroupUpdate(packet);
                return;
            case 2030:
                handleUnitCreate(packet);
                return;
            case 2031:
                handleUnitRemove(packet);
                return;
            case 2032:
                handleConfigUpdate(packet);
                return;
            case 2401:
                handleCharacterInfo(packet);
                return;
            case 2402:
                handleTaskUpdate(packet);
                return;
            case 2403:
                return;
            case 2404:
                handleEmptyCheck(packet);
                return;
            case 2405:
                // The answer to a tap on an NPC or a choice on its page 6 (2405 out) comes under the
                // request's id: [0]B, [1]I npc, [2]I, [3]S, [4]B option id, [5]B kind, [6]T text.
                Settings.handleNpcTalk(packet);
                GameMain.setNetworkWait(false, false);
                return;
            case 2500:
                handleStatusText(packet);
                return;
            default:
                break;
        }
    }

    /**
     * Short 0 is a status code. Every code except 12 clears the screen stack and sets flag 50 on
     * the Settings screen of page 3, so page 3 must be open in those cases. Code 11 also runs
     * commands 216, 219 and 8. The code is stored in the player's facing byte, and
     * handleSearchRoute only follows a route while that byte is -1.
     */
    private static void handleStatusUpdate(PacketSender sender)
    {
        short status;
        if ((status = sender.getShortValue(0)) != 12)
        {
            ScreenManager.getInstance().clearStack(0);
        }
        GameWorld.player.facing = (byte) status;
        Settings settings = (Settings) ScreenManager.getInstance().findByPage(3);

        if (status != 9 && status == 11)
        {
            ScreenManager.getInstance().handleCommand(216);
            ScreenManager.getInstance().handleCommand(219);
            ScreenManager.getInstance().handleCommand(8);
        }

        if (status != 12)
        {
            settings.setFlag(50, true);
        }
        GameWorld.player.refresh();
    }

    /**
     * Mode 0 merges one batch of shop entries into the list held in page 165's slot 0. A batch
     * carries a currency byte (2), the expected total (3), a count (4), and five values per entry
     * from index 5. Mode 1 fills page 166 with one item's eighteen values. Either page is reused
     * when open and opened otherwise.
     */
    private static void handleShopUpdate(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 0:
            {
                BaseScreen shopScreen;
                if ((shopScreen = ScreenManager.getInstance().findByPage(165)) == null)
                {
                    shopScreen = ScreenManager.getInstance().openPage(165);
                }

                byte currency = sender.getByteValue(2);
                shopScreen.setSlot(1, new DynamicValue(currency));

                byte total = sender.getByteValue(3);
                byte count = sender.getByteValue(4);
                // The list object in slot 0 must already exist. Entries are appended to it, so it
                // grows across several packets until it holds the expected total.
                Vector list = (Vector) shopScreen.getSlotObject(0);

                for (int i = 0; i < count; i++)
                {
                    // Entry i starts at 5 + 5i. With count 3, the entries sit at values 5-9, 10-14
                    // and 15-19.
                    DynamicValue[] entry = UiUtil.sliceList(5, 5 + i * 5, sender);

                    for (int j = 0; j < list.size(); j++)
                    {
                        DynamicValue[] existing = (DynamicValue[]) list.elementAt(j);

                        // Two entries match when their first values are equal after integer
                        // division by 1000. For example, 12001 and 12999 both fall in group 12,
                        // and the newer entry replaces the older.
                        if (entry[0].intValue() / 1000 == existing[0].intValue() / 1000)
                        {
                            // A replacement redraws the list and returns at once, so entries after
                            // it in the same packet are not merged.
                            list.setElementAt(entry, j);
                            DialogHost.getInstance();
                            DialogHost.handleShopList(shopScreen, list, shopScreen.getSlot(2).intValue());
                            return;
                        }
                    }

                    list.addElement(entry);
                }

                // The list is drawn only when it holds the expected total. With a total of 12
                // delivered as 10 and then 2, the first packet only stores and the second one
                // draws.
                if (total == list.size())
                {
                    DialogHost.getInstance();
                    DialogHost.handleShopList(shopScreen, list, shopScreen.getSlot(2).intValue());
                    return;
                }

                break;
            }
            case 1:
            {
                BaseScreen itemScreen;
                if ((itemScreen = ScreenManager.getInstance().findByPage(166)) == null)
                {
                    itemScreen = ScreenManager.getInstance().openPage(166);
                }

                // Eighteen values starting at index 1, right after the mode, become the item
                // detail stored in slot 0 and shown.
                DynamicValue[] items = UiUtil.sliceList(18, 1, sender);
                itemScreen.setSlot(0, items);
                DialogHost.getInstance();
                DialogHost.handleShopItems(itemScreen, items);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Attaches a style-1 CharacterSprite that travels with a unit, or detaches it. The unit is the
     * player when int 1 is the player's id, and otherwise a known actor. Operation 1 creates the
     * sprite from ints 1 and 3 and string 4 at the unit's position. Operation 2 detaches whichever
     * of the unit's two sprite slots holds a style-1 sprite.
     */
    private static void handleGroupUpdate(PacketSender sender)
    {
        short operation = sender.getShortValue(0);
        int id;
        GameUnit unit;

        if ((id = sender.getIntValue(1)) == GameWorld.player.getId())
        {
            unit = GameWorld.player;
        }
        else
        {
            unit = GameWorld.findActor(id);
        }

        switch (operation)
        {
            case 1:
            {
                // Nothing is added for an unknown unit, or for a unit whose skill already has a
                // linked sprite. A unit therefore carries at most two sprites through this path.
                if (unit == null || unit.skill != null && unit.skill.linkedSprite != null)
                {
                    return;
                }

                sender.getIntValue(2);
                int skillId2 = sender.getIntValue(3);
                String skillName = sender.getStringValue(4);
                CharacterSprite skill;
                (skill = new CharacterSprite(id, skillId2, (byte) 1, skillName, 0)).setPosition(unit.x, unit.y);

                // The new sprite fills an empty skill slot first. Otherwise it becomes the linked
                // sprite, but only when the existing skill is not style 1 itself. When the
                // existing skill is style 1, the new sprite is placed on the map without being
                // attached to the unit.
                if (unit.skill == null)
                {
                    unit.skill = skill;
                }
                else if (unit.skill.linkedSprite == null && unit.skill.getStyle() != 1)
                {
                    unit.skill.linkedSprite = skill;
                }

                MapController.getInstance().updateObject(skill, false, false);

                if (id == GameWorld.player.getId())
                {
                    return;
                }

                break;
            }
            case 2:
            {
                if (unit == null)
                {
                    return;
                }

                if (unit.skill == null)
                {
                    return;
                }

                // Only a style-1 sprite is detached, checked in the skill slot first and then in
                // the linked slot. A sprite of another style stays in place. Each detach calls
                // updateObject with true as its second argument before the reference is cleared.
                if (unit.skill.getStyle() == 1)
                {
                    MapController.getInstance().updateObject(unit.skill, true, false);
                    unit.skill = null;
                }
                else if (unit.skill.linkedSprite != null && unit.skill.linkedSprite.getStyle() == 1)
                {
                    MapController.getInstance().updateObject(unit.skill.linkedSprite, true, false);
                    unit.skill.linkedSprite = null;
                }

                if (id == GameWorld.player.getId())
                {
                    Settings.getInstance().hideControl(8);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles task data by mode. Mode 0 merges task rows into DialogHost.itemList. Mode 1 shows
     * one task's detail with its rewards. Modes 2, 4, 6 and 7 fill the task page 301, mode 3
     * updates records, and mode 8 merges skill rows. Modes 9, 10, 11 and 13 pass the packet to
     * DialogHost. Modes 0 and 1 do nothing unless page 302 is open. Modes 2 to 7 read the current
     * task id from page 302, so that page must be open for them too.
     */
    private static void handleTaskUpdate(PacketSender sender)
    {
        short mode = sender.getShortValue(0);
        // start becomes the existing list size, so the loop counter runs upward from that size.
        // The counter only counts iterations; the read position in the packet is tracked
        // separately in index.
        int start = 0;

        switch (mode)
        {
            case 0:
            {
                BaseScreen listScreen;
                if ((listScreen = ScreenManager.getInstance().findByPage(302)) != null)
                {
                    if (DialogHost.getInstance().itemList == null)
                    {
                        DialogHost.getInstance().itemList = new Vector<>();
                    }
                    else
                    {
                        start = DialogHost.getInstance().itemList.size();
                    }

                    GameMain.setNetworkWait(false, false);
                    short count = sender.getShortValue(1);
                    byte refresh = sender.getByteValue(2);
                    int index = 3;

                    // Each task takes seven values from index 3: int id, byte state, byte, short,
                    // short, string, short. With count 2, the rows sit at values 3-9 and 10-16.
                    for (int i = start; i < count + start; i++)
                    {
                        int pos1 = index + 1;
                        int taskId = sender.getIntValue(index);
                        DialogHost.getInstance();
                        DynamicValue[] entry;

                        // A row that findEntry locates for this id is rewritten in place.
                        // Otherwise a fresh seven-column row is appended, so repeated ids never
                        // duplicate a row.
                        if ((entry = DialogHost.findEntry(taskId, DialogHost.getInstance().itemList, 0, 1)) == null)
                        {
                            entry = PacketSender.createItems(7);
                            DialogHost.getInstance().itemList.addElement(entry);
                        }

                        entry[1].setIntValue(taskId);
                        int pos2 = pos1 + 1;
                        short state;

                        // The state byte is unsigned on the wire. A read of -56 is corrected to
                        // 200 before it is stored.
                        if ((state = (short) sender.getByteValue(pos1)) < 0)
                        {
                            state += 256;
                        }

                        // The columns are not in wire order. State goes to column 0, the id to 1,
                        // the string to 2 and the plain byte to 3, and the three shorts go to
                        // columns 4, 6 and 5 in the order they arrive.
                        entry[0].setSmallValue(state);
                        DynamicValue field3 = entry[3];
                        int pos3 = pos2 + 1;
                        field3.setSmallValue(sender.getByteValue(pos2));
                        DynamicValue field4 = entry[4];
                        int pos4 = pos3 + 1;
                        field4.setValue(sender.getShortValue(pos3));
                        DynamicValue field6 = entry[6];
                        int pos5 = pos4 + 1;
                        field6.setValue(sender.getShortValue(pos4));
                        DynamicValue field2 = entry[2];
                        int pos6 = pos5 + 1;
                        field2.setValue(sender.getStringValue(pos5));
                        DynamicValue field5 = entry[5];
                        index = pos6 + 1;
                        field5.setValue(sender.getShortValue(pos6));
                    }

                    // Only a refresh byte of 1 redraws the list. A long list can therefore arrive
                    // over several packets and be drawn once at the end.
                    if (refresh == 1)
                    {
                        DialogHost.getInstance().handleTaskList(listScreen);
                    }

                    return;
                }

                break;
            }
            case 1:
            {
                BaseScreen listScreen;
                if ((listScreen = ScreenManager.getInstance().findByPage(302)) != null)
                {
                    DynamicValue[] info;
                    (info = PacketSender.createItems(9))[0].setIntValue(sender.getIntValue(1));
                    info[1].setSmallValue(sender.getByteValue(2));
                    info[2].setSmallValue(sender.getByteValue(3));
                    info[3].setValue(sender.getShortValue(4));
                    info[4].setValue(sender.getStringValue(5));
                    info[5].setValue(sender.getShortValue(6));
                    info[6].setValue(sender.getShortValue(7));
                    info[7].setValue(sender.getShortValue(8));
                    info[8].setValue(sender.getStringValue(9));
                    byte itemCount;
                    Item[] rewards = new Item[itemCount = sender.getByteValue(10)];

                    // Reward i is built from the ints at 11 + 2i and 12 + 2i, passed as the Item
                    // constructor's second and fourth arguments.
                    for (int i = 0; i < itemCount; i++)
                    {
                        rewards[i] = new Item(0, sender.getIntValue(11 + (i << 1)), 0, sender.getIntValue(12 + i * 2));
                    }

                    // The trailing fields follow the reward pairs. With two rewards the pairs
                    // occupy values 11-14, so money is at 15 and the three flag bytes are at 16,
                    // 17 and 18.
                    int money = sender.getIntValue(11 + (itemCount << 1));
                    byte flag1 = sender.getByteValue(12 + (itemCount << 1));
                    byte flag2 = sender.getByteValue(13 + (itemCount << 1));
                    byte flag3 = sender.getByteValue(14 + (itemCount << 1));
                    BaseScreen detailScreen = ScreenManager.getInstance().openPage(303);
                    DialogHost.getInstance().showTaskDetail(detailScreen, info, itemCount, rewards, money, flag1, flag2, flag3);
                    return;
                }

                break;
            }
            case 2:
            case 4:
            case 6:
            case 7:
            {
                BaseScreen taskScreen;

                // Mode 2 opens the task page 301. Modes 4, 6 and 7 update it only when it is
                // already open.
                if (mode == 2)
                {
                    taskScreen = ScreenManager.getInstance().openPage(301);
                }
                else
                {
                    taskScreen = ScreenManager.getInstance().findByPage(301);
                }

                if (taskScreen != null)
                {
                    Vector list = new Vector<>();
                    byte status = sender.getByteValue(1);
                    short progress = sender.getShortValue(2);
                    byte kind = sender.getByteValue(3);
                    short target = sender.getShortValue(4);
                    BaseScreen listScreen;
                    // The task id comes from slot 0 of page 302. That page must be open here, even
                    // though only page 301 was checked above.
                    int taskId = (listScreen = ScreenManager.getInstance().findByPage(302)).getSlot(0).intValue();
                    // The list's first row is a header made of the task id and the four fields
                    // read above. Entry rows follow it.
                    DynamicValue[] header = PacketSender.createItems(5);
                    list.addElement(header);
                    listScreen.getSlot(1);
                    header[0].setIntValue(taskId);
                    header[1].setSmallValue(status);
                    header[2].setIntValue(progress);
                    header[3].setSmallValue(kind);
                    header[4].setIntValue(target);
                    byte count = sender.getByteValue(5);
                    int index = 6;

                    // Each entry is four values: int id, byte state, string, byte flag. With count
                    // 2 they sit at values 6-9 and 10-13, and the mode byte read after the loop is
                    // at 14.
                    for (int i = 0; i < count; i++)
                    {
                        int entryId = sender.getIntValue(index++);
                        DynamicValue[] entry = PacketSender.createItems(5);
                        list.addElement(entry);
                        byte entryState = sender.getByteValue(index++);
                        String entryText = sender.getStringValue(index++);
                        byte entryFlag = sender.getByteValue(index++);
                        entry[0].setIntValue(taskId);
                        entry[1].setIntValue(entryId);
                        entry[2].setSmallValue(entryState);
                        entry[3].setValue(entryText);
                        entry[4].setSmallValue(entryFlag);
                    }

                    byte challengeMode = sender.getByteValue(index);
                    taskScreen.setSlot(1, new DynamicValue((int) challengeMode));
                    DialogHost.getInstance().applyTaskList(taskScreen, list);
                    return;
                }

                break;
            }
            case 3:
            {
                DialogHost.getInstance();
                DialogHost.handleRecordUpdate(sender);
                return;
            }
            case 8:
            {
                // Mode 8 keeps a persistent skill list, created on first use. Each row is an int
                // id, a byte level and an int value, read from 2 + 3i. A row that findEntry finds
                // for the same id is rewritten rather than added again.
                if (DialogHost.getInstance().skillList == null)
                {
                    DialogHost.getInstance().skillList = new Vector<>();
                }

                byte count = sender.getByteValue(1);
                int index = 2;

                for (int i = 0; i < count; i++)
                {
                    int skillId = sender.getIntValue(index++);
                    DialogHost.getInstance();
                    DynamicValue[] entry;

                    if ((entry = DialogHost.findEntry(skillId, DialogHost.getInstance().skillList, 0, 0)) == null)
                    {
                        entry = PacketSender.createItems(3);
                        DialogHost.getInstance().skillList.addElement(entry);
                    }

                    byte level = sender.getByteValue(index++);
                    int cooldown = sender.getIntValue(index++);
                    entry[0].setIntValue(skillId);
                    entry[1].setIntValue(level);
                    entry[2].setIntValue(cooldown);
                }

                break;
            }
            case 9:
                DialogHost.getInstance().handleItemBatch(sender);
                return;
            case 10:
                DialogHost.getInstance().handleTradeRequest(sender);
                return;
            case 11:
                DialogHost.getInstance().handleStoreList(sender);
                return;
            case 13:
                DialogHost.getInstance().handleQuestUpdate(sender);
                return;
            default:
                break;
        }
    }

    /**
     * Mode 1 rebuilds DialogHost.recordList from this packet, replacing its earlier contents; byte
     * 1 is the count given to fillGroups along with 3 and 2. Mode 3 opens page 210 and shows the
     * stored records. While page 210 is open, handleResourceChunk discards chunk kinds 45 to 48.
     */
    private static void handleRecordLoad(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 1:
            {
                GameMain.setNetworkWait(false, false);
                ScreenManager.getInstance().findByPage(210);
                byte count = sender.getByteValue(1);
                DialogHost.getInstance();
                DialogHost.getInstance().recordList.removeAllElements();
                UiUtil.fillGroups(count, 3, 2, sender.values, DialogHost.getInstance().recordList);
                GameMain.setNetworkWait(false, false);
                return;
            }
            case 3:
            {
                GameMain.setNetworkWait(false, false);
                ScreenManager.getInstance().openPage(210);
                DialogHost.getInstance().showRecords(ScreenManager.getInstance().findByPage(210));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes modes 1 to 3 to DialogHost's reward and rank handlers. The network wait is cleared
     * for every mode, including unknown ones.
     */
    private static void handleDialogOpen(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 1:
                DialogHost.getInstance().handleRewardList(sender);
                break;
            case 2:
                DialogHost.getInstance().handleRewardUpdate(sender);
                break;
            case 3:
            {
                DialogHost.getInstance();
                DialogHost.handleRankData(sender, 0);
                break;
            }
            default:
                break;
        }
        GameMain.setNetworkWait(false, false);
    }

    /**
     * Mode 2 stores the line byte that connectToServer later writes into the 1052 login packet.
     * handleLoginInfo stores the same field from its own packet.
     */
    private static void handleServerLine(PacketSender sender)
    {
        short mode;
        if ((mode = sender.getShortValue(0)) == 2)
        {
            DialogHost.serverLine = sender.getByteValue(1);
        }
    }

    /**
     * Applies a stream of control updates to open pages. From index 1 the values form records: an
     * int control id, a short packing visibility * 1000 + text count, then the texts. The page is
     * the id divided by 1000. Id 22999 shows a message instead, and an id equal to the page's
     * groupId + 999 ends the stream. An unknown page or control stops the loop, after which the
     * last page found is marked loaded. The two returns leave that flag untouched.
     */
    private static void handleStatusText(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        int size = sender.values.size();
        int index = 1;
        BaseScreen screen = null;

        while (index < size)
        {
            int controlId;

            // The message text is at index + 2, past the flags short, and the rest of the packet
            // is ignored.
            if ((controlId = sender.getIntValue(index)) == 22999)
            {
                String message = sender.getStringValue(index + 2);
                DialogHost.getInstance();
                DialogHost.showMessage(1, message);
                return;
            }

            if ((screen = ScreenManager.getInstance().findByPage(controlId / 1000)) == null)
            {
                break;
            }

            // A page whose groupId is 57000 ends at id 57999. That particular marker also sets
            // control 57004's down link to -1.
            if (controlId == screen.groupId + 999)
            {
                if (controlId == 57999)
                {
                    ((Widget) screen.getControl(57004)).downLink = -1;
                }
                return;
            }

            short flags;
            // Flags 2003 give visibility 2 and three texts, so this record's texts span index to
            // index + 3, which is end.
            int visibility = (flags = sender.getShortValue(index + 1)) / 1000;
            short textCount = (short) (flags % 1000);
            index += 2;
            int end = index + textCount;

            // An id ending in 000, such as 57000, addresses the page itself. Its single text is
            // split on "_@", and unless the first piece is "2", pieces 1 to 3 become the page
            // titles. The position then advances by one value.
            if (controlId % 1000 == 0)
            {
                String[] parts;

                if (!(parts = UiUtil.splitString(sender.getStringValue(index), "_@"))[0].equals("1") && parts[0].equals("2"))
                {
                    String[] subParts;
                    byte controlIndex = (byte) Integer.parseInt((subParts = UiUtil.splitString(parts[1], "@"))[0]);
                    screen.getControl(controlIndex);
                    Integer.parseInt(subParts[1]);
                    screen.getControl(controlIndex);
                    Integer.parseInt(subParts[2]);
                }
                else
                {
                    screen.setTitles(parts[1], parts[2], parts[3]);
                }

                index++;
                continue;
            }

            Widget widget;

            if ((widget = screen.getControl(controlId)) == null)
            {
                break;
            }

            // Pages with styleFlag -26858 handle visibility per record. Visibility 1 or 2 goes
            // through applyControl, with 2 meaning shown, and a positive text count is passed as
            // the second flag. Visibility 0 with no texts hides the control and skips one value.
            if (screen.styleFlag == -26858)
            {
                if (visibility > 0)
                {
                    if (!BaseScreen.applyControl(screen, controlId, visibility == 2, textCount > 0))
                    {
                        continue;
                    }
                }
                else if (textCount <= 0)
                {
                    screen.hideControl(controlId);
                    index++;
                    continue;
                }
            }

            // The control's layer decides how its texts are read. Layers 2, 7, 4 and 12 each take
            // one string, parsed as cell data, options, item rows or grid content. A layer-11
            // scroll list takes every text up to end.
            if (widget.layer == 2)
            {
                UiUtil.applyCellData((Icon) widget, sender.getStringValue(index));
                index++;
            }
            else if (widget.layer == 7)
            {
                UiUtil.parseOptions((TextInputField) widget, sender.getStringValue(index));
                index++;
            }
            else if (widget.layer == 11)
            {
                ((ScrollList) widget).clear();

                // A scroll list with style bit 0x20 set gets each text as a plain appended line;
                // other lists parse each string as tokens. After the loop, the list is resized to
                // its content height.
                for (; index < end; index++)
                {
                    if ((widget.styleBits & 0x20) != 0)
                    {
                        ((ScrollList) widget).appendText(sender.getStringValue(index), true);
                    }
                    else
                    {
                        ((ScrollList) widget).appendTokens(sender.getStringValue(index));
                    }
                }

                ((ScrollList) widget).setSize(0, ((ScrollList) widget).getContentHeight());
            }
            else if (widget.layer == 4)
            {
                UiUtil.setDataFromString((ItemList) widget, sender.getStringValue(index));
                index++;
            }
            else if (widget.layer == 12)
            {
                // The grid's cursor is reset to the first cell before it is refilled. The
                // visibility rules above are then applied a second time for this layer.
                PagedGrid grid;
                (grid = (PagedGrid) widget).cursorState[0] = 0;

                if (screen.styleFlag == -26858)
                {
                    if (visibility > 0)
                    {
                        if (!BaseScreen.applyControl(screen, controlId, visibility == 2, textCount > 0))
                        {
                            continue;
                        }
                    }
                    else if (textCount <= 0)
                    {
                        screen.hideControl(controlId);
                        index++;
                        continue;
                    }
                }

                String text;

                // An empty string clears every cell. Any other string is parsed by fillGrid into
                // cells, with -1 as the last argument.
                if ((text = sender.getStringValue(index)).equals(""))
                {
                    ((PagedGrid) widget).clearCells();
                }
                else
                {
                    UiUtil.fillGrid(screen, (PagedGrid) widget, controlId, text, -1);
                }

                index++;
            }

            // After each record, the page recomputes its scroll limits and lays out the group the
            // control belongs to.
            screen.updateScrollBounds();
            screen.layoutControls(widget.groupId, false, (byte) 0);
        }

        if (screen != null)
        {
            screen.loaded = true;
        }
    }

    /**
     * Builds and edits server-defined pages by mode. Mode 1 defines a page's option texts and
     * saves its layout, 3 appends one option, 5 runs a page command, and 2 applies a batch of
     * control changes. Modes 6 and 8 address one control, 7 scrolls a page, 10 opens a page from
     * storage or requests its definition, and 12 clears one grid cell or refills one list row.
     * index tracks the read position: it is 1 once the mode is read and advances with every value
     * consumed.
     */
    private static void handleDialogCreate(PacketSender sender)
    {
        int index = 0;
        index++;
        short mode;

        // Mode 1 layout: int page id at 1, byte count at 2, then count strings from index 3.
        if ((mode = sender.getShortValue(0)) == 1)
        {
            index++;
            int pageId = sender.getIntValue(1);
            BaseScreen screen = ScreenManager.getInstance().openPage(pageId);
            index++;
            byte count = sender.getByteValue(2);
            screen.optionTexts = new String[count];
            // The page is stamped with its creation time and marked not loaded. handleStatusText
            // sets loaded once the page's texts have been applied.
            screen.createdAt = System.currentTimeMillis();
            screen.loaded = false;

            for (int i = 0; i < count; i++)
            {
                screen.optionTexts[i] = sender.getStringValue(index++);
            }

            // The option texts are saved under this page id together with ScreenManager.savedData,
            // the layout bytes delivered earlier by resource chunk kind 44. Mode 10 can then
            // rebuild the page without asking again. savedData is cleared afterwards so it is not
            // saved with a later page.
            RecordStoreHelper.saveUi(pageId, 0, screen.optionTexts, ScreenManager.savedData);
            ScreenManager.savedData = null;

            // When this definition answers a mode 10 request, the page's command is run now and
            // the flag is cleared.
            if (pendingReload)
            {
                ScreenManager.getInstance().handleCommand(pageId);
                pendingReload = false;
            }
        }
        else if (mode == 3)
        {
            BaseScreen screen;

            // Mode 3 grows the page's option array by one: the old texts are copied and string 2
            // is added at the end. A page with no texts gets a one-element array. The page must be
            // open.
            if ((screen = ScreenManager.getInstance().findByPage(sender.getIntValue(1))).optionTexts != null)
            {
                String[] oldTexts = screen.optionTexts;
                screen.optionTexts = new String[oldTexts.length + 1];

                for (int i = 0; i < oldTexts.length; i++)
                {
                    screen.optionTexts[i] = oldTexts[i];
                }

                screen.optionTexts[oldTexts.length] = sender.getStringValue(2);
            }
            else
            {
                screen.optionTexts = new String[1];
                screen.optionTexts[0] = sender.getStringValue(2);
            }
        }
        else if (mode == 5)
        {
            ScreenManager.getInstance().handleCommand(sender.getIntValue(1));
        }
        else if (mode == 2)
        {
            // Mode 2 reads sections in a fixed order, each led by a byte count: controls to show,
            // hide and refresh (one int each), state changes, grid cursors, navigation links,
            // skipped pairs, then plain values. The page id is int 1 and the first count is at 2,
            // so the shown ids start at index 3.
            ScreenManager manager = ScreenManager.getInstance();
            index++;
            BaseScreen screen;

            if ((screen = manager.findByPage(sender.getIntValue(1))) == null)
            {
                return;
            }

            index++;
            byte showCount = sender.getByteValue(2);

            for (int i = 0; i < showCount; i++)
            {
                screen.showControl(sender.getIntValue(index++));
            }

            byte hideCount = sender.getByteValue(index++);

            for (int i = 0; i < hideCount; i++)
            {
                screen.hideControl(sender.getIntValue(index++));
            }

            byte refreshCount = sender.getByteValue(index++);

            for (int i = 0; i < refreshCount; i++)
            {
                screen.refreshControl(sender.getIntValue(index++));
            }

            byte stateCount = sender.getByteValue(index++);

            for (int i = 0; i < stateCount; i++)
            {
                Widget widget;

                // For a text input (layer 7), an entry is id, state flags, input parameter. Bit
                // 0x80 sets parameter 1 to 0 and bit 0x40 sets it to 2; 0x40 is applied last, so
                // it wins when both are set. For other controls an entry is id, flag number, and 1
                // for on or any other value for off.
                if ((widget = screen.getControl(sender.getIntValue(index++))).layer == 7)
                {
                    int state = sender.getIntValue(index++);
                    widget.setFlag(state, true);

                    if ((state & 0x80) != 0)
                    {
                        TextInputField field = (TextInputField) widget;
                        int value = 0;
                        field.inputParams[1] = value;
                    }

                    if ((state & 0x40) != 0)
                    {
                        TextInputField field = (TextInputField) widget;
                        int value = 2;
                        field.inputParams[1] = value;
                    }

                    // The third value of a text-input entry always goes to inputParams[0],
                    // whatever the state bits are.
                    TextInputField field = (TextInputField) widget;
                    int value = sender.getIntValue(index++);
                    field.inputParams[0] = value;
                }
                else
                {
                    widget.setFlag(sender.getIntValue(index++), sender.getIntValue(index++) == 1);
                }
            }

            byte gridCount = sender.getByteValue(index++);

            // Each grid entry is a control id and a cursor byte. The control is refreshed before
            // its cursor is set.
            for (int i = 0; i < gridCount; i++)
            {
                int controlId = sender.getIntValue(index++);
                screen.refreshControl(controlId);
                PagedGrid grid = (PagedGrid) screen.getControl(controlId);
                byte cursor = sender.getByteValue(index++);
                grid.cursorState[0] = cursor;
            }

            byte linkCount = sender.getByteValue(index++);

            // Each link entry is control id, direction and target. Targets are relative to the
            // page: id 57012 with target 4 links to 57004, and -1 clears the link. Directions 1 to
            // 4 set the up, down, left and right links.
            for (int i = 0; i < linkCount; i++)
            {
                int controlId = sender.getIntValue(index++);
                byte direction = sender.getByteValue(index++);
                // Integer division drops the low three digits: 57012 / 1000 * 1000 is 57000.
                int baseId = controlId / 1000 * 1000;
                byte target = sender.getByteValue(index++);

                if (direction == 1)
                {
                    if (target == -1)
                    {
                        screen.getControl(controlId).upLink = -1;
                    }
                    else
                    {
                        screen.getControl(controlId).upLink = baseId + target;
                    }
                }

                if (direction == 2)
                {
                    if (target == -1)
                    {
                        ((Widget) screen.getControl(controlId)).downLink = -1;
                    }
                    else
                    {
                        ((Widget) screen.getControl(controlId)).downLink = baseId + target;
                    }
                }

                if (direction == 3)
                {
                    if (target == -1)
                    {
                        screen.getControl(controlId).leftLink = -1;
                    }
                    else
                    {
                        screen.getControl(controlId).leftLink = baseId + target;
                    }
                }

                if (direction == 4)
                {
                    if (target == -1)
                    {
                        ((Widget) screen.getControl(controlId)).rightLink = -1;
                    }
                    else
                    {
                        ((Widget) screen.getControl(controlId)).rightLink = baseId + target;
                    }
                }
            }

            byte skipCount = sender.getByteValue(index++);

            // These int and byte pairs are read only to move index past them, keeping the value
            // section that follows aligned.
            for (int i = 0; i < skipCount; i++)
            {
                sender.getIntValue(index++);
                sender.getByteValue(index++);
            }

            byte valueCount = sender.getByteValue(index++);

            for (int i = 0; i < valueCount; i++)
            {
                Widget widget;

                // Each value entry is a control id and an int that is written into that control's
                // value field.
                if ((widget = screen.getControl(sender.getIntValue(index++))) != null)
                {
                    widget.value = sender.getIntValue(index++);
                }
            }
        }
        else if (mode == 6)
        {
            // Mode 6 refreshes one control. Its page is the control id divided by 1000, and that
            // page must be open.
            int controlId = sender.getIntValue(1);
            BaseScreen screen;
            (screen = ScreenManager.getInstance().findByPage(controlId / 1000)).getControl(controlId);
            screen.refreshControl(controlId);
        }
        else if (mode == 7)
        {
            int pageId = sender.getIntValue(1);
            BaseScreen screen = ScreenManager.getInstance().findByPage(pageId);
            // Mode 7 adds int 2 to the current scroll offset of the page with id int 1.
            screen.scrollY += sender.getIntValue(2);
        }
        else if (mode == 8)
        {
            int controlId = sender.getIntValue(1);
            ScreenManager.getInstance().findByPage(controlId / 1000);
        }
        else if (mode == 10)
        {
            int pageId = sender.getIntValue(1);
            Object[] record;

            // Mode 10 first looks for the layout saved by mode 1 under "ui" plus the page id, for
            // example "ui305". If there is no record, or either its texts or its bytes are
            // missing, it requests the definition with packet 1608 mode 1 and sets pendingReload.
            if ((record = RecordStoreHelper.loadRecord(new StringBuffer().append("ui").append(pageId).toString())) == null || record[1] == null
                    || record[2] == null)
            {
                PacketSender.getInstance();
                PacketSender.sendPacket(1608, new ShortValue((short) 1), new IntItem(pageId), true);
                pendingReload = true;
                return;
            }

            // The stored bytes are placed in savedData for the duration of openPage and cleared
            // right after. The stored texts are copied into a new array on the page.
            ScreenManager.savedData = (byte[]) record[2];
            BaseScreen screen = ScreenManager.getInstance().openPage(pageId);
            String[] texts;
            int length = (texts = (String[]) record[1]).length;
            screen.optionTexts = new String[length];

            for (int i = 0; i < length; i++)
            {
                screen.optionTexts[i] = texts[i];
            }

            ScreenManager.savedData = null;
        }
        else if (mode == 11)
        {
            int controlId = sender.getIntValue(1);
            BaseScreen screen;
            (screen = ScreenManager.getInstance().findByPage(controlId / 1000)).getControl(controlId);
            sender.getStringValue(2);
        }
        else if (mode == 12)
        {
            int controlId = sender.getIntValue(1);
            BaseScreen screen;

            if ((screen = ScreenManager.getInstance().findByPage(controlId / 1000)) == null)
            {
                return;
            }

            // Mode 12 addresses one cell. For a grid, the index must be below cursorState[1] and
            // the cell is emptied. For an item list (layer 4), the row at that index is cleared
            // and refilled with string 3 as tokens, and an index past the last row is ignored.
            byte cellIndex = sender.getByteValue(2);
            String text = sender.getStringValue(3);
            Widget widget;

            if ((widget = screen.getControl(controlId)) == null)
            {
                return;
            }

            if (widget.layer == 12)
            {
                PagedGrid grid;

                if (cellIndex >= (grid = (PagedGrid) widget).cursorState[1])
                {
                    return;
                }

                ((PagedGrid) widget).setCell((Widget) null, (int) cellIndex);
            }
            else if (widget.layer == 4)
            {
                ItemList list = (ItemList) widget;
                byte position = cellIndex;
                ScrollList panel;

                if ((panel = list.items.size() <= position ? null : (ScrollList) list.items.elementAt(position)) == null)
                {
                    return;
                }

                panel.clear();
                panel.appendTokens(text);
            }
        }

        // The wait is cleared here only when a mode reaches this point. The returns in modes 1 to
        // 12 that exit early leave the clearing to readPackets.
        GameMain.setNetworkWait(false, false);
    }

    /**
     * Shows a dialog built by the server. All values are sliced into one array. Value 0 is the
     * text and values 1 to 4 are the dialog parameters. Value 4 also counts the extra values that
     * follow, so when value 4 is 2 the extras are values 5 and 6.
     */
    private static void handleRoleUpdate(PacketSender sender)
    {
        DynamicValue[] values;
        int count;
        DynamicValue[] extras = new DynamicValue[count = (values = UiUtil.sliceList(sender.values.size(), 0, sender))[4].intValue()];

        for (int i = 0; i < count; i++)
        {
            extras[i] = values[i + 5];
        }

        DialogHost.getInstance();
        DialogHost.showDialog(values[0].toString(), values[1], values[2], values[3], values[4], extras, false, null, null);
        GameMain.setNetworkWait(false, false);
    }

    private static void handleUrlOpen(PacketSender sender)
    {
        String url = new StringBuffer().append("http://").append(sender.getStringValue(0)).toString();
        session.secondaryChannel.onInit();
        session.secondaryChannel.onFinish();
        session.secondaryChannel.stateFlags = 0;
        dialogHost.connectTo(true, url);
        // The game's packets (sendToSecondary) go over the HTTP channel from now on.
        session.secondaryChannel = session.primaryChannel;
    }

    /**
     * Routes slot changes to DialogHost by mode. Modes 3 and 7 share one handler that receives the
     * mode, and mode 4 fills page 212 when it can be opened.
     */
    private static void handleSkillUpdate(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 0:
                DialogHost.getInstance().handleSlotAdd(sender);
                return;
            case 1:
                DialogHost.getInstance().handleSlotRemove(sender);
                return;
            case 2:
            {
                DialogHost.getInstance();
                DialogHost.resetPanels();
                return;
            }
            case 3:
            case 7:
                DialogHost.getInstance().handleSlotAction(sender, mode);
                return;
            case 4:
            {
                BaseScreen slotScreen;
                if ((slotScreen = ScreenManager.getInstance().openPage(212)) != null)
                {
                    DialogHost.getInstance();
                    DialogHost.handleSlotPage(sender, slotScreen);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empties the slot of a deleted character. Each row of DialogHost.characterList is compared,
     * by column 0, with int 0. The match is replaced by a blank row that keeps only its slot byte
     * (column 6) and is written at that slot's index, the same placement fillCharacterList uses.
     * The name, level and class labels of the role page 29 are then cleared and a message is
     * shown. Page 29 must be open. Without a match the list is left unchanged.
     */
    private static void handleCharacterRemove(PacketSender sender)
    {
        int index = 0;

        while (true)
        {
            DialogHost.getInstance();

            if (index >= DialogHost.characterList.size())
            {
                return;
            }

            int characterId = sender.getIntValue(0);
            DialogHost.getInstance();

            if (characterId == ((DynamicValue[]) DialogHost.characterList.elementAt(index))[0].intValue())
            {
                DynamicValue[] empty;
                (empty = new DynamicValue[7])[0] = new IntItem(0);
                empty[1] = new IntItem(0);
                empty[2] = new IntItem(0);
                empty[3] = new ByteValue((byte) 0);
                // A look value of 1 marks a slot as empty: handleRoleInfo derives job 1 / 10 - 1 =
                // -1 from it and stops before drawing that slot's labels.
                empty[4] = new ShortValue((short) 1);
                empty[5] = new TextItem("");
                DialogHost.getInstance();
                empty[6] = new ByteValue((byte) ((DynamicValue[]) DialogHost.characterList.elementAt(index))[6].intValue());
                DialogHost.getInstance();
                DialogHost.characterList.setElementAt(empty, empty[6].intValue());
                BaseScreen roleScreen = ScreenManager.getInstance().findByPage(29);
                dialogHost.setStatus((byte) 2, roleScreen);
                ((Icon) roleScreen.getControl(29007)).setText("");
                ((Icon) roleScreen.getControl(29008)).setText("");
                ((Icon) roleScreen.getControl(29009)).setText("");
                ScreenManager.getInstance().openMessage("\u89d2\u8272\u5220\u9664\u6210\u529f");
                return;
            }

            index++;
        }
    }

    /**
     * Builds the three-slot character list. Three blank rows are added first, then count rows of
     * 19 values from index 1, each written over the blank whose index equals the row's column 6.
     * With count 2, the rows are read from values 1-19 and 20-38. The vector must start empty,
     * because the slot indexes assume the blanks are rows 0 to 2, and every slot byte must be 0, 1
     * or 2. The result replaces DialogHost.characterList.
     */
    public static void fillCharacterList(Vector characterList, int count, PacketSender sender)
    {
        // Blank rows have room for 20 columns, but only the first seven are set; the rest stay
        // null.
        for (int i = 0; i < 3; i++)
        {
            DynamicValue[] empty;
            (empty = new DynamicValue[20])[0] = new IntItem(0);
            empty[1] = new IntItem(0);
            empty[2] = new IntItem(0);
            empty[3] = new ByteValue((byte) 0);
            empty[4] = new ShortValue((short) 1);
            empty[5] = new TextItem("");
            empty[6] = new ByteValue((byte) 0);
            characterList.addElement(empty);
        }

        for (int i = 0; i < count; i++)
        {
            DynamicValue[] entry = UiUtil.sliceList(19, 1 + i * 19, sender);
            characterList.setElementAt(entry, entry[6].intValue());
        }

        DialogHost.getInstance();
        DialogHost.characterList = characterList;
    }

    /**
     * Shows the role selection page 29 once a character list arrives. It stores the sync time,
     * rebuilds the list, runs command 114 if page 114 is open, opens page 29 and runs commands 109
     * and 10. It then preselects the slot remembered for the current account and writes that
     * character's name, level and class. Nothing is preselected when no choices are stored, when
     * the account is not listed, or when the slot is blank.
     */
    private static void handleRoleInfo(PacketSender sender)
    {
        System.currentTimeMillis();
        GameMain.lastSyncTime = System.currentTimeMillis();
        byte count = sender.getByteValue(0);
        Vector charList;
        fillCharacterList(charList = new Vector(3), count, sender);
        BaseScreen oldScreen;

        if ((oldScreen = ScreenManager.getInstance().findByPage(114)) != null)
        {
            ScreenManager.getInstance().handleCommand(114);
        }

        BaseScreen roleScreen = ScreenManager.getInstance().openPage(29);
        ScreenManager.getInstance().handleCommand(109);
        ScreenManager.getInstance().handleCommand(10);

        if (roleScreen != null)
        {
            dialogHost.setStatus((byte) 2, roleScreen);
            // Stored choices are flat pairs: even entries are account names and odd entries are
            // slot numbers, so four entries describe two accounts.
            String[] settings = UiUtil.loadRoleChoices();
            DynamicValue[] selected = null;

            if (settings != null)
            {
                for (int i = 0; i < settings.length / 2; i++)
                {
                    if (DialogHost.getInstance().accountName != null && DialogHost.getInstance().accountName.equals(settings[i * 2]))
                    {
                        // Slots 1 and 2 also rewire the up links of controls 15 and 16, or 15 and
                        // 17. Slot 0 keeps the page's own links.
                        if (settings[i * 2 + 1].equals("1"))
                        {
                            roleScreen.getControl(16).upLink = 0;
                            roleScreen.getControl(15).upLink = 1;
                        }
                        else if (settings[i * 2 + 1].equals("2"))
                        {
                            roleScreen.getControl(17).upLink = 0;
                            roleScreen.getControl(15).upLink = 3;
                        }

                        DialogHost.getInstance();
                        selected = (DynamicValue[]) DialogHost.characterList.elementAt(Integer.parseInt(settings[i * 2 + 1]));
                        ((PagedGrid) roleScreen.getControl(1)).cursorState[0] = Integer.parseInt(settings[i * 2 + 1]);
                        break;
                    }
                }
            }

            if (settings == null || selected == null)
            {
                return;
            }

            short look;
            // Column 4 packs the look as job * 10 + gender, both 1-based. Look 23 gives gender 3 -
            // 1 = 2 and job 2 - 1 = 1, which are then used as indexes into the name tables.
            int gender = (look = ((ShortValue) selected[4]).value) % 10 - 1;
            int job;

            if ((job = look / 10 - 1) == -1)
            {
                return;
            }

            ((Icon) roleScreen.getControl(29007)).setText(((TextItem) selected[5]).getText());
            IntItem level;
            ((Icon) roleScreen.getControl(29008)).setText(new StringBuffer().append((level = (IntItem) selected[1]).value).append("\u7ea7").toString());

            // The class text is written only when both indexes fall inside their name tables.
            if (gender < Config.genderNames.length && job < Config.jobNames.length)
            {
                ((Icon) roleScreen.getControl(29009)).setText(new StringBuffer().append(Config.genderNames[gender]).append(Config.jobNames[job]).toString());
            }
        }
    }

    /**
     * Removes the NPC with id int 0, but only when short 4 is 2. Any other status leaves the NPC
     * in place.
     */
    private static void handleUnitRemove(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        sender.getIntValue(0);
        short status;

        if ((status = sender.getShortValue(4)) != 2)
        {
            return;
        }

        GameWorld.removeNpc(sender.getIntValue(0));
    }

    /**
     * Mode 1 opens page 306 and appends the pieces of string 1 split on "_", skipping the first
     * piece. Mode 4 reuses page 306 or opens it with three titles, then lists the client version
     * followed by the strings from index 3, whose count is byte 2.
     */
    private static void handleDialogMessage(PacketSender sender)
    {
        byte mode;

        if ((mode = sender.getByteValue(0)) == 1)
        {
            String text = sender.getStringValue(1);
            BaseScreen screen = ScreenManager.getInstance().openPage(306);
            String[] lines = UiUtil.splitString(text, "_");
            ScrollList panel = (ScrollList) screen.getControl(1);

            for (int i = 1; i < lines.length; i++)
            {
                panel.appendText(lines[i], false);
            }

            return;
        }

        if (mode == 4)
        {
            BaseScreen screen;

            if ((screen = ScreenManager.getInstance().findByPage(306)) == null)
            {
                (screen = ScreenManager.getInstance().openPage(306)).setTitles("\u7248\u672c\u66f4\u65b0", "\u66f4\u65b0", "\u8fd4\u56de");
            }

            ScrollList panel;
            (panel = (ScrollList) screen.getControl(1)).clear();
            panel.appendTokens(new StringBuffer().append("*9\u5f53\u524d\u5ba2\u6237\u7aef\u7248\u672c\u53f7:").append(Config.versionText)
                    .append("_").toString());

            for (int i = 0; i < sender.getByteValue(2); i++)
            {
                panel.appendTokens(sender.getStringValue(i + 3));
            }
        }
    }

    /**
     * Builds packet 1004 and sends it on the session's secondary channel. The fields are int 0,
     * userId as a short, short 0, int 0, then the three strings in reverse of the parameter order:
     * extra, password, name. Incoming packets with this id are handled by handleNameChange.
     */
    public static void sendCommand(int userId, String name, String password, String extra)
    {
        ValueWriter writer;
        (writer = new ValueWriter()).beginShort(1004);
        writer.writeInt(0);
        writer.writeShort(userId);
        writer.writeShort(0);
        writer.writeInt(0);
        writer.writeString(extra);
        writer.writeString(password);
        writer.writeString(name);
        PacketRouter.session.sendToSecondary(writer.buffer.toByteArray());
    }

    /**
     * Builds packet 2405, the NPC talk request described at that id in dispatch. The fields are
     * byte 1, int target, int 0, shorts x, y and type, then short 0. The last parameter is not
     * written.
     */
    public static void sendCommand(int type, int targetId, short x, short y, short unused)
    {
        ValueWriter writer;
        (writer = new ValueWriter()).beginShort(2405);
        writer.writeByte(1);
        writer.writeInt(targetId);
        writer.writeInt(0);
        writer.writeShort(x);
        writer.writeShort(y);
        writer.writeShort(type);
        writer.writeShort(0);
        PacketRouter.session.sendToSecondary(writer.buffer.toByteArray());
    }

    /**
     * Builds packet 1010: int 0, int unitId, short x, short y, short 0, int value, and the command
     * short last. This order matches what handleUnitEvent reads from incoming 1010 packets: unit
     * id at 1, x and y at 2 and 3, an int at 5 and the event at short 6. The fifth parameter is
     * not written.
     */
    public static void sendUnitCommand(short command, int unitId, short x, short y, short unused, int value)
    {
        ValueWriter writer;
        (writer = new ValueWriter()).beginShort(1010);
        writer.writeInt(0);
        writer.writeInt(unitId);
        writer.writeShort(x);
        writer.writeShort(y);
        writer.writeShort(0);
        writer.writeInt(value);
        writer.writeShort(command);
        PacketRouter.session.sendToSecondary(writer.buffer.toByteArray());
    }

    /**
     * Handles the account server's answer, whose eleven fields give account, password, server name
     * and info, session id, role id, port, host, two key bytes and the line. The credentials and
     * the server entry are saved before connectToServer switches the connection.
     */
    private static void handleLoginInfo(PacketSender sender)
    {
        String account = sender.getStringValue(0);
        String password = sender.getStringValue(1);
        String serverName = sender.getStringValue(2);
        String serverInfo = sender.getStringValue(3);
        int sessionId = sender.getIntValue(4);
        int roleId = sender.getIntValue(5);
        int port = sender.getIntValue(6);
        String host = sender.getStringValue(7);
        byte key1 = sender.getByteValue(8);
        byte key2 = sender.getByteValue(9);
        DialogHost.serverLine = sender.getByteValue(10);
        // The saving happens before the connection attempt, so the account and chosen server are
        // stored even if that attempt fails.
        UiUtil.saveLoginCredential(account, password);
        UiUtil.saveServerEntry(0, 1, DialogHost.serverLine, serverName, serverInfo);
        UiUtil.saveCredentials(account, password, serverName, 0);
        connectToServer(sessionId, roleId, port, host, key1, key2);
    }

    /**
     * Packet 1052 moves the client to another game server. The wait is set with a second argument
     * of true, and readPackets skips its own reset for this id, so that setting stays. The host is
     * remembered before connecting.
     */
    private static void handleServerSwitch(PacketSender sender)
    {
        GameMain.setNetworkWait(false, true);
        int sessionId = sender.getIntValue(0);
        int roleId = sender.getIntValue(1);
        int port = sender.getIntValue(2);
        String host;
        UiUtil.rememberHost(host = sender.getStringValue(3));
        byte key1 = sender.getByteValue(4);
        byte key2 = sender.getByteValue(5);
        sender.getStringValue(6);
        connectToServer(sessionId, roleId, port, host, key1, key2);
    }

    /**
     * Opens the game connection. Port 0 means there is no server: both channels are paused and
     * reinitialised, and nothing is sent. Otherwise the socket channel receives its address and
     * two key bytes, the 1052 login packet is handed to it, bit 1 of its state flags is set, and
     * start() is called last, once the address, keys and packet are all in place.
     */
    private static void connectToServer(int sessionId, int roleId, int port, String host, byte key1, byte key2)
    {
        ValueWriter writer = new ValueWriter();

        // Port 0 resets both channels without marking the session logged out or sending anything.
        if (port == 0)
        {
            PacketRouter.session.primaryChannel.onPause();
            PacketRouter.session.primaryChannel.onInit();
            PacketRouter.session.secondaryChannel.onPause();
            PacketRouter.session.secondaryChannel.onInit();
            return;
        }

        // The game server is reached over the socket, GameNetwork's secondaryChannel; the HTTP
        // primaryChannel is stopped, and so is the socket's account connection, which start()
        // then reopens at the game server's address.
        PacketRouter.session.primaryChannel.onPause();
        PacketRouter.session.primaryChannel.onInit();
        PacketRouter.session.secondaryChannel.onPause();
        // The session is marked logged out and given the new session id before the login packet
        // copies that id.
        GameNetwork.loggedIn = false;
        GameNetwork.sessionId = sessionId;
        PacketRouter.session.secondaryChannel.url = new StringBuffer().append("socket://").append(host).append(":").append(port).toString();
        PacketRouter.session.secondaryChannel.header[0] = key1;
        PacketRouter.session.secondaryChannel.header[1] = key2;
        // Login layout: session id, role id, line byte, client type byte, the client name string,
        // and the fixed int 310.
        writer.beginShort(1052);
        writer.writeInt(GameNetwork.sessionId);
        writer.writeInt(roleId);
        writer.writeByte(DialogHost.serverLine);
        writer.writeByte(Settings.clientType);
        GameNetwork.getInstance();
        writer.writeString(GameNetwork.readClientName());
        writer.writeInt(310);
        PacketRouter.session.sendToSecondary(writer.buffer.toByteArray());
        PacketRouter.session.secondaryChannel.stateFlags |= 1;
        PacketRouter.session.secondaryChannel.start();
    }

    /**
     * Clears the wait and routes notice modes to DialogHost. Mode 8 updates page 208 only when
     * byte 1 equals the page number kept in its slot 1: it stores int 2 in slot 2 and shows it in
     * control 10. Mode 9 sends packet 1006 with short 21, the id and mode that
     * handleWindowUpdate's case 21 handles on the way in.
     */
    private static void handleSystemNotice(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 3:
                DialogHost.getInstance().handleNoticeList(sender);
                return;
            case 4:
                DialogHost.getInstance().handleNoticeRemove(sender);
                return;
            case 5:
            {
                DialogHost.getInstance();
                DialogHost.handleNoticeOpen(sender);
                return;
            }
            case 6:
            {
                DialogHost.getInstance();
                DialogHost.handleNoticeClose(sender);
                return;
            }
            case 8:
            {
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(208)) == null)
                {
                    return;
                }

                byte page = (byte) screen.getSlot(1).intValue();

                if (sender.getByteValue(1) == page)
                {
                    screen.setSlot(2, new DynamicValue(sender.getIntValue(2)));
                    ((ScrollList) screen.getControl(10)).clear();
                    ((ScrollList) screen.getControl(10)).appendTokens(new StringBuffer().append("*2").append(sender.getIntValue(2)).toString());
                }

                break;
            }
            case 9:
            {
                PacketSender.getInstance();
                PacketSender.sendPacket(1006, new ShortValue((short) 21), true);
                return;
            }
            case 11:
                DialogHost.getInstance().handleNoticeExtra(sender);
                return;
            default:
                break;
        }
    }

    /**
     * Passes the result short 1, reason short 2, message string 6, name string 4 and password
     * string 5 to GameNetwork.handleServerMessage, with 0 as the second argument.
     */
    private static void handleNameChange(PacketSender sender)
    {
        sender.getIntValue(0);
        short result = sender.getShortValue(1);
        short reason = sender.getShortValue(2);
        String name = sender.getStringValue(4);
        String password = sender.getStringValue(5);
        GameNetwork.handleServerMessage(result, 0, sender.getStringValue(6), name, password, reason);
    }

    private static void handleListUpdate(PacketSender sender)
    {
        BaseScreen screen;

        if ((screen = ScreenManager.getInstance().openPage(58)) == null)
        {
            return;
        }

        Vector list = new Vector<>(5);
        int size = sender.values.size();

        for (int i = 0; i < size; i++)
        {
            list.addElement(sender.values.elementAt(i));
        }
    }

    /**
     * Stores one downloaded chunk of map, model or effect data; byte 0 gives the chunk kind. Many
     * kinds pass a byte array to MapController.loadResource with a type number. A few kinds
     * complete a sequence: kind 60 finishes a map and saves it, and kind 61 finishes a model or
     * effect pack. Unknown kinds are ignored. Any exception drops GameUnit.modelHeader, so a pack
     * that failed part-way is not saved later.
     */
    private static void handleResourceChunk(PacketSender sender)
    {
        byte kind = sender.getByteValue(0);
        int offset = 1;

        try
        {
            // Kinds 30 to 43, except 36 and 37, carry an extra int at index 1 and set offset to 2.
            // Every kind that reads at offset + 1 has offset 1, so its array sits at index 2.
            if (36 != kind && 37 != kind && kind >= 30 && kind <= 43)
            {
                sender.getIntValue(1);
                offset = 2;
            }

            switch (kind)
            {
                case 9:
                case 10:
                {
                    // Kinds 9 and 10 select a map layer from byte 1 and feed the array at index 4
                    // to loadMapData, with byte 2 as the part.
                    byte layer = sender.getByteValue(1);
                    byte part = sender.getByteValue(2);
                    sender.getShortValue(3);
                    MapController.getInstance().setMapLayer(layer);
                    MapController.getInstance().loadMapData(sender.getByteArray(4), part);
                    sender.getIntValue(5);
                    actionCount++;

                    if (kind == 10)
                    {
                        break;
                    }

                    return;
                }
                case 11:
                case 12:
                {
                    MapController.getInstance();
                    // Type numbers passed to loadResource: 3 for kinds 11-12, 8 for 13-14, 4 for
                    // 15-17, 2 for 28-31 and 38-39, 1 for 32-33 and 40-41, 7 for 36-37, 5 for
                    // 45-46 and 6 for 47-48.
                    MapController.loadResource(sender.getByteArray(offset + 1), 3);
                    actionCount++;
                    break;
                }
                case 13:
                case 14:
                {
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(offset + 1), 8);

                    if (kind == 14)
                    {
                        MapController.getInstance();
                        // Kind 14 also decodes MapController.scriptData with mode 1 after its own
                        // data has been loaded.
                        MapController.decodeScript(MapController.scriptData, 1);
                    }

                    actionCount++;
                    break;
                }
                case 15:
                case 16:
                case 17:
                {
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(2), 4);
                    sender.getIntValue(3);
                    BaseScreen loadingScreen;

                    // Kind 16 sets slot 2 of the loading page 223 to 2. handleEnterMap sets the
                    // same slot to 1 when it opens the loading display.
                    if (16 == kind && (loadingScreen = ScreenManager.getInstance().findByPage(223)) != null)
                    {
                        loadingScreen.setSlot(2, new ByteValue(2));
                    }

                    actionCount++;
                    break;
                }
                case 26:
                case 27:
                {
                    sender.getIntValue(1);
                    short length;
                    // The array read at index 3 replaces the one just sized from short 2 and is
                    // also kept in GameUnit.cache. saveModelPack later uses it to place each part
                    // in the model's image table.
                    GameUnit.partIndexes = new byte[length = sender.getShortValue(2)];
                    GameUnit.partIndexes = sender.getByteArray(3);
                    GameUnit.cache.addElement(GameUnit.partIndexes);

                    if (27 == kind)
                    {
                        break;
                    }

                    return;
                }
                case 28:
                case 29:
                {
                    sender.getIntValue(1);
                    Integer partId = new Integer(sender.getIntValue(2));
                    sender.getShortValue(3);
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(4), 2);

                    // Kind 29 pairs the part id (int 2) with GameUnit.sizeTable as it stands after
                    // the load, adds the pair to modelParts, and clears sizeTable for the next
                    // part. The pack savers read element 1 of each pair as that part's bytes, so
                    // parts must all arrive before kind 61.
                    if (29 == kind)
                    {
                        Object[] part;
                        (part = new Object[2])[0] = partId;
                        part[1] = GameUnit.sizeTable;
                        GameUnit.modelParts.addElement(part);
                        GameUnit.sizeTable = null;
                        break;
                    }

                    return;
                }
                case 30:
                case 31:
                case 38:
                case 39:
                {
                    sender.getIntValue(1);
                    sender.getShortValue(3);
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(4), 2);

                    if (39 != kind && 31 != kind)
                    {
                        return;
                    }

                    // Kinds 31 and 39 also count toward eventCount; kinds 30 and 38 load the same
                    // way without counting.
                    PacketRouter.eventCount++;
                    break;
                }
                case 32:
                case 33:
                case 40:
                case 41:
                {
                    sender.getIntValue(1);
                    sender.getShortValue(2);
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(3), 1);
                    break;
                }
                case 34:
                case 35:
                case 42:
                case 43:
                {
                    sender.getIntValue(1);
                    sender.getShortValue(3);

                    if (43 != kind && 35 == kind)
                    {
                        break;
                    }

                    return;
                }
                case 36:
                case 37:
                {
                    sender.getByteArray(offset + 1);
                    MapController.getInstance();
                    MapController.loadResource(sender.getByteArray(offset + 1), 7);

                    try
                    {
                        // Kind 37 also drops MapController.extraData.
                        if (kind == 37)
                        {
                            MapController.extraData = null;
                        }
                    }
                    catch (Exception error) {}

                    actionCount++;
                    break;
                }
                case 44:
                    // Kind 44 holds the layout bytes for the next page definition.
                    // handleDialogCreate mode 1 saves them with that page's texts and then clears
                    // them.
                    ScreenManager.savedData = sender.getByteArray(offset + 1);
                    break;
                case 45:
                case 46:
                    // Kinds 45 to 48 are discarded while page 210 is open. Kind 48 also clears the
                    // network wait once its data is loaded.
                    if (ScreenManager.getInstance().findByPage(210) == null)
                    {
                        MapController.getInstance();
                        MapController.loadResource(sender.getByteArray(offset + 1), 5);
                        break;
                    }

                    return;
                case 47:
                case 48:
                    if (ScreenManager.getInstance().findByPage(210) == null)
                    {
                        MapController.getInstance();
                        MapController.loadResource(sender.getByteArray(offset + 1), 6);

                        if (kind == 48)
                        {
                            GameMain.setNetworkWait(false, false);
                            break;
                        }
                    }

                    return;
                case 60:
                {
                    // Kind 60 completes a map: int 1 is its id and int 2 its version. The level is
                    // built, the player follows the team leader from where it stands, the four map
                    // buffers are saved under that id and version, and the buffers are released so
                    // the next map starts empty.
                    int mapId = sender.getIntValue(1);
                    int version = sender.getIntValue(2);
                    lastTimestamp = System.currentTimeMillis() - lastTimestamp;
                    actionCount++;
                    GameMain.setNetworkWait(false, false);

                    try
                    {
                        // A failure to build the level is printed, and the remaining steps still
                        // run, so the map is saved even then.
                        MapController.getInstance().initLevel(mapId);
                    }
                    catch (Exception error)
                    {
                        DialogHost.getInstance();
                        error.printStackTrace();
                    }

                    GameWorld.player.followTeamLeader(GameWorld.player.x, GameWorld.player.y);
                    // The record holds the same four buffers that handleEnterMap's loadMap looks
                    // for, so the next visit at this version needs no download.
                    RecordStoreHelper.saveMap(mapId, version, MapController.layoutData, MapController.scriptData, MapController.chunks, MapController.tileData);
                    MapController.layoutData = null;
                    MapController.scriptData = null;
                    MapController.chunks = null;
                    MapController.tileData = null;
                    // A route goes on on the downloaded map as on a stored one (handleEnterMap).
                    dialogHost.followRoute();
                    break;
                }
                case 61:
                {
                    BaseScreen loadingScreen;

                    if ((loadingScreen = ScreenManager.getInstance().findByPage(223)) != null)
                    {
                        loadingScreen.setSlot(2, new ByteValue(2));
                    }

                    // Kind 61 completes a pack: int 1 is the model or effect id, int 2 its
                    // version, and byte 3 selects model (0) or effect (any other value). Either
                    // way the loading page's slot 2 is set to 2 first.
                    int modelId = sender.getIntValue(1);
                    int version = sender.getIntValue(2);
                    byte packKind;

                    if ((packKind = sender.getByteValue(3)) == 0)
                    {
                        saveModelPack(modelId, version);
                        break;
                    }

                    saveEffectPack(modelId, version);
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception error)
        {
            // Dropping the header here makes a later saveModelPack return without saving a partial
            // model.
            GameUnit.modelHeader = null;
            error.printStackTrace();
        }
    }

    /**
     * Saves an effect pack under the platform tag + "ep" + the id, with type byte 1, the shared
     * header and the collected part bytes. It then loads the animation back from storage with mode
     * 7, resets eventCount and the shared header, name table and part list, and swaps the new
     * animation into every live object that uses this id.
     */
    private static void saveEffectPack(int effectId, int version)
    {
        int size;
        byte[][] parts = new byte[size = GameUnit.modelParts.size()][];

        for (int i = 0; i < size; i++)
        {
            parts[i] = (byte[]) ((Object[]) GameUnit.modelParts.elementAt(i))[1];
        }

        RecordStoreHelper.savePack(new StringBuffer().append(UiUtil.platformTag).append("ep").append(effectId).toString(), version, (byte) 1, GameUnit.modelHeader, parts, null);
        Animation animation = Animation.create(effectId, version, 7);
        eventCount = 0;
        GameUnit.modelHeader = null;
        GameUnit.nameTable = null;
        GameUnit.modelParts.removeAllElements();
        applyLoadedAnimation(effectId, animation);
        // The index map is rebuilt only after the animation has been applied, matching the order
        // saveModelPack uses.
        animation.indexMap = animation.buildIndexMap();
    }

    /**
     * Builds, caches and saves a model pack from buffers filled by earlier chunks: modelHeader,
     * modelParts (part id and bytes) and partIndexes (the image slot of each part). It returns at
     * once when no header is held. The record key is the platform tag + "gp" + the model id.
     * Afterwards the buffers are released and live objects are switched to the new animation.
     */
    private static void saveModelPack(int modelId, int version)
    {
        if (GameUnit.modelHeader == null)
        {
            return;
        }

        Animation animation = Animation.loadFromBytes(new StringBuffer().append("").append(modelId).toString(), GameUnit.modelHeader);
        int size;
        byte[][] parts = new byte[size = GameUnit.modelParts.size()][];
        int[] partIds = new int[size];

        for (int i = 0; i < size; i++)
        {
            Object[] part = (Object[]) GameUnit.modelParts.elementAt(i);
            partIds[i] = (Integer) part[0];
            parts[i] = (byte[]) part[1];

            // Part i goes into image slot partIndexes[i]. With indexes {3, 0} and part ids {501,
            // 502}, slot 3 gets 501 and slot 0 gets 502. Parts beyond the index table, or with i
            // or the slot outside the image table, are not placed.
            if (i < GameUnit.partIndexes.length)
            {
                byte slot = GameUnit.partIndexes[i];

                if (i < animation.imageIds.length && slot < animation.imageIds.length)
                {
                    animation.imageIds[slot] = partIds[i];
                }
            }
        }

        // Models whose id divided by 100000 is 8, that is ids 800000 to 899999, get image slots 0
        // to 33 cleared after placement.
        if (modelId / 100000 == 8)
        {
            for (int i = 0; i < animation.imageIds.length; i++)
            {
                if (i < 34)
                {
                    animation.imageIds[i] = 0;
                }
            }
        }

        DynamicValueLoader.loadImages(partIds, 1, parts, modelId, null, animation);
        Animation.animationCache.put(modelId, animation);
        RecordStoreHelper.savePack(new StringBuffer().append(UiUtil.platformTag).append("gp").append(modelId).toString(), version, (byte) 0, GameUnit.modelHeader, parts, GameUnit.partIndexes, partIds);
        GameUnit.modelHeader = null;
        GameUnit.partIndexes = null;
        GameUnit.modelParts.removeAllElements();
        applyLoadedAnimation(modelId, animation);
        animation.indexMap = animation.buildIndexMap();
    }

    /**
     * Swaps a newly loaded animation into every live object waiting on this id: NPCs by model id,
     * world entities by their display's animation id, battle units by model id, queued icons, and
     * the skill registry's sprite. NPCs restart on the frame given by their attribute 4 divided by
     * 10, so a value of 35 gives frame 3.
     */
    private static void applyLoadedAnimation(int modelId, Animation animation)
    {
        for (int i = GameWorld.npcs.size() - 1; i >= 0; i--)
        {
            PlayerCard npc;
            int npcModel;

            if ((npcModel = (npc = (PlayerCard) GameWorld.npcs.elementAt(i)).getModelId()) == modelId)
            {
                npc.setAnimation(animation);
                npc.display.setFrame(((DynamicValue) npc.attrs.elementAt(4)).intValue() / 10, 0);
                MapController.getInstance().updateObject(npc, false, false);
            }
        }

        for (int i = GameWorld.entities.size() - 1; i >= 0; i--)
        {
            GameUnit unit;
            int animationId;

            if ((animationId = (unit = (GameUnit) GameWorld.entities.elementAt(i)).display.animId) == modelId)
            {
                unit.setAnimation(animation);
                MapController.getInstance().updateObject(unit, false, false);
            }
        }

        if (GameWorld.battleUnits != null)
        {
            int count = GameWorld.battleUnits.size();

            for (int i = 0; i < count; i++)
            {
                BattleUnit battleUnit;

                // battleUnits is read through nextValue, called once per unit, so the loop visits
                // size() units in the container's own order.
                if ((battleUnit = (BattleUnit) GameWorld.battleUnits.nextValue()).getModelId() == modelId)
                {
                    battleUnit.copyDisplay(animation);
                    battleUnit.display.setFrame(0, 0);

                    // Units not on the player's side (BattleScreen.playerSide, set from the
                    // player's own unit in handleUnitSpawn) are put back in state 1, stopped, and
                    // their state animation is replayed.
                    if (battleUnit.getAttr(8) != BattleScreen.playerSide)
                    {
                        battleUnit.state = 1;
                        battleUnit.moving = false;
                        battleUnit.playStateAnim();
                    }
                }
            }
        }

        // The list is walked from the end because matching icons are removed during the walk;
        // walking backwards keeps the unvisited indexes valid. An icon matches when its effect
        // shows image 712001 and its animation id equals this id. It then receives the new effect,
        // starts playing and leaves the list.
        for (int i = ScreenManager.getInstance().screens.size() - 1; i >= 0; i--)
        {
            Icon box;

            if ((box = (Icon) ScreenManager.getInstance().screens.elementAt(i)) != null && box.effect.imageIds[0] == 712001 && box.effect.animId == modelId)
            {
                box.setEffect(animation);
                box.playEffect(0);
                ScreenManager.getInstance().screens.removeElement(box);
            }
        }

        SkillRegistry.getInstance();
        CharacterSprite skill;

        if ((skill = SkillRegistry.findByModel(modelId)) != null)
        {
            skill.display = animation;
            skill.display.setFrame(0, 0);
        }
    }

    /**
     * Mode 0 sets DialogHost's points, type and level from int 1, byte 2 and byte 3. Mode 1
     * changes only the level and refreshes. Mode 2 sets the points and, when page 235 is open,
     * shows them in its control 2.
     */
    private static void handleCounterUpdate(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 0:
                DialogHost.getInstance().points = sender.getIntValue(1);
                DialogHost.getInstance().pointType = sender.getByteValue(2);
                DialogHost.getInstance().pointLevel = sender.getByteValue(3);
                return;
            case 1:
                DialogHost.getInstance().pointLevel = sender.getByteValue(1);
                DialogHost.getInstance().refreshPoints();
                return;
            case 2:
            {
                DialogHost.getInstance().points = sender.getIntValue(1);
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(235)) != null)
                {
                    ((Icon) screen.getControl(2)).setText(new StringBuffer().append("").append(DialogHost.getInstance().points).toString());
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Window modes. Mode 2 creates the player and enters the game. Modes 21 and 22 pass every
     * value after the mode to the equipment views on page 8, opening that page if needed. Mode 12
     * goes to DialogHost, and the other modes are ignored.
     */
    private static void handleWindowUpdate(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 2:
            {
                GameMain.setNetworkWait(false, false);
                // The spawn tile is at shorts 35 and 36. The AutoPathUnit also takes ints 3, 34
                // and 2, short 1 and name string 4.
                short tileX = sender.getShortValue(35);
                short tileY = sender.getShortValue(36);
                AutoPathUnit player = new AutoPathUnit(tileX, tileY, (byte) 0, sender.getIntValue(3), sender.getShortValue(1), sender.getIntValue(34), sender.getIntValue(2), sender.getStringValue(4), 0);
                sender.getIntValue(3);
                int size = sender.values.size();

                // Every packet value is copied into attrs in order, so attribute n is packet value
                // n. handleCharacterUpdate's attribute numbers index this list directly.
                for (int i = 0; i < size; i++)
                {
                    player.attrs.addElement(sender.values.elementAt(i));
                }

                GameWorld.player = null;
                GameWorld.player = player;
                player.updateFrame();
                // The player announces itself with unit command 137. An incoming 1010 packet with
                // event 137 places the player on the map and continues any route.
                sendUnitCommand((short) 137, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 0);
                GameMain.loadStep = 0;
                // Page 3 is pushed with the Settings singleton; later handlers look it up with
                // findByPage(3) and cast it to Settings.
                ScreenManager.getInstance().pushPage(3, (byte) 2, Settings.getInstance());
                DialogHost.getInstance().refreshMainMenu();
                // primaryKey and secondaryKey hold the player's pixel position, which
                // handleTeleport divides by the cell width to get tiles. With a cell width of 60,
                // tile 10 gives 630, which maps back to tile 10.
                player.primaryKey = tileX * TileSprite.cellWidth + 30;
                player.secondaryKey = tileY * TileSprite.cellWidth + 30;
                player.reloadModel();
                player.getAttrValue(72);
                player.refresh();
                player.display.indexMap = player.display.buildIndexMap();
                MapController.getInstance();
                MapController.startMap();
                DialogHost.getInstance().readGuide(player);
                return;
            }
            case 10:
            {
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(8)) != null)
                {
                    return;
                }

                break;
            }
            case 12:
            {
                DialogHost.getInstance();
                DialogHost.handleWindowData(sender);
                return;
            }
            case 21:
            {
                GameMain.setNetworkWait(false, false);
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(8)) == null)
                {
                    screen = ScreenManager.getInstance().openPage(8);
                }

                int size;
                // The array drops value 0, the mode: a packet of six values gives five, values 1
                // to 5.
                DynamicValue[] values = new DynamicValue[(size = sender.values.size()) - 1];

                for (int i = 0; i < size - 1; i++)
                {
                    values[i] = (DynamicValue) sender.values.elementAt(i + 1);
                }

                DialogHost.getInstance().fillEquipWindow(values, screen);
                return;
            }
            case 22:
            {
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(8)) == null)
                {
                    screen = ScreenManager.getInstance().openPage(8);
                }

                int size;
                DynamicValue[] values = new DynamicValue[(size = sender.values.size()) - 1];

                for (int i = 0; i < size - 1; i++)
                {
                    values[i] = (DynamicValue) sender.values.elementAt(i + 1);
                }

                DialogHost.getInstance();
                DialogHost.fillEquipDetail(values, screen);
                break;
            }
            case 33:
                return;
            default:
                break;
        }
    }

    /**
     * Applies attribute changes for one unit. Int 1 is the unit id, int 2 the number of changes,
     * and change i is the attribute number and value at 3 + 2i and 4 + 2i, so two changes sit at
     * values 3-4 and 5-6. The player, other actors, NPCs and character-list rows store attributes
     * differently, so each has its own branch. Open equipment and team panels and the status
     * display are refreshed at the end.
     */
    private static void handleCharacterUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        BaseScreen attrScreen = ScreenManager.getInstance().findByPage(5);
        int unitId = sender.getIntValue(1);
        int count = sender.getIntValue(2);
        DialogHost.getInstance();
        DynamicValue[] character = DialogHost.findCharacter(unitId);
        int changed = 0;

        if (GameWorld.player != null && unitId == GameWorld.player.getId())
        {
            GameUnit player = GameWorld.player;

            for (int i = 0; i < count; i++)
            {
                // For the player the attribute number is the attrs index, so every in-range change
                // is written first and the cases below add side effects. Attributes 34 and 49 get
                // no side effect.
                int attr = sender.getIntValue(3 + i * 2);
                int value = sender.getIntValue(4 + i * 2);

                if (player.attrs != null && attr < player.attrs.size())
                {
                    ((DynamicValue) player.attrs.elementAt(attr)).setValue(value);
                }

                // Attributes 73 and 74 re-read the guide in addition to whatever the chain below
                // does.
                if (attr == 73 || attr == 74)
                {
                    DialogHost.getInstance().readGuide(GameWorld.player);
                }

                if (attr == 75)
                {
                    DialogHost.getInstance();
                    DialogHost.applyAppearance(player, value);
                }
                else if (attr == 1)
                {
                    GameWorld.player.updateState(value, 0, 0);
                }
                else if (attr == 39)
                {
                    int auraLevel;

                    // At aura level 3 or more, the player gets badge image 5862020 at frame level
                    // - 3, so level 5 shows frame 2. Below 3 the badge is left unchanged.
                    if ((auraLevel = player.getAuraLevel()) >= 3)
                    {
                        player.badge = new GameImage(5862020, auraLevel - 3);
                    }
                }
                else if (attr == 5)
                {
                    Settings.getInstance();
                    Settings.updateHud();

                    if (character != null)
                    {
                        // changed marks a change the team panel shows. When set, page 15's team
                        // panel is refreshed a second time at the end.
                        changed = 1;
                        character[8].setValue(value);
                    }
                }
                else if (attr == 10)
                {
                    changed = 1;
                }
                else if (attr == 11)
                {
                    changed = 1;
                    player.rank = value;
                    ((DynamicValue) player.attrs.elementAt(11)).setValue(value);
                }
                else if (attr == 12)
                {
                    changed = 1;
                    ((DynamicValue) player.attrs.elementAt(12)).setValue(value);
                }
                else if (attr == 13)
                {
                    ((DynamicValue) player.attrs.elementAt(13)).setValue(value);
                }
                else if (attr != 49 && attr != 34)
                {
                    // Attribute 9 re-lays out groups 5 and 11 of the attribute page 5. Attributes
                    // 15-17, 68 and 40 refresh that page's attribute view, 72 is written again and
                    // updates the badge, and 51-66 have no further effect.
                    if (attr == 9 && attrScreen != null)
                    {
                        attrScreen.layoutControls(5, false, (byte) 0);
                        attrScreen.layoutControls(11, false, (byte) 0);
                    }
                    else if (attr != 68 && attr != 15 && attr != 16 && attr != 17)
                    {
                        if (attr == 40)
                        {
                            if (attrScreen != null)
                            {
                                DialogHost.getInstance();
                                DialogHost.refreshAttributes(attrScreen);
                            }
                        }
                        else if (attr == 72)
                        {
                            ((DynamicValue) player.attrs.elementAt(72)).setValue(value);
                            int auraLevel;

                            if ((auraLevel = player.getAuraLevel()) >= 3)
                            {
                                player.badge = new GameImage(5862020, auraLevel - 3);
                            }
                        }
                        else if ((attr < 51 || attr > 60) && (attr < 61 || attr > 66))
                        {
                            if (attr == 67)
                            {
                                ScreenManager.getInstance().findByPage(5);
                            }
                            else if (attr == 33 && (player.getFlags() & 0x20010) != 0)
                            {
                                player.refresh();
                                player.mountEffect = null;
                            }
                        }
                    }
                    else if (attrScreen != null)
                    {
                        DialogHost.getInstance();
                        DialogHost.refreshAttributes(attrScreen);
                    }
                }
            }

            GameUnit.updateBadge(GameWorld.player);
            DialogHost.getInstance();
            DialogHost.refreshPlayer(unitId);
            MapController.getInstance().updateObject(GameWorld.player, false, false);
            DialogHost.getInstance();

            // When checkState reports 0 for the player's flags, control 5 of page 3 is hidden, so
            // page 3 must be open in that case.
            if (DialogHost.checkState(GameWorld.player.getFlags()) != 0)
            {
                ScreenManager.getInstance().findByPage(3);
            }
            else
            {
                BaseScreen mainScreen;
                (mainScreen = ScreenManager.getInstance().findByPage(3)).hideControl(5);
            }

            BaseScreen inventoryScreen;

            // An open inventory page 5 is refreshed and command 9 is run.
            if ((inventoryScreen = ScreenManager.getInstance().findByPage(5)) != null)
            {
                DialogHost.getInstance().refreshInventory(inventoryScreen);
                ScreenManager.getInstance().handleCommand(9);
            }
        }
        else
        {
            GameUnit actor;

            if ((actor = GameWorld.findActor(unitId)) != null)
            {
                // Other actors keep attributes in a layout that depends on getKind(). Kinds 2, 4
                // and 64 each map a wire attribute to a different attrs slot, and any other kind
                // uses slot 0 for the mapped attributes.
                changed = 0;

                for (int i = 0; i < count; i++)
                {
                    int attr = sender.getIntValue(3 + i * 2);
                    int value = sender.getIntValue(4 + i * 2);

                    if (attr == 5)
                    {
                        int slot = 0;

                        // Attribute 5 goes to slot 4 for kinds 2 and 64 and to slot 5 for kind 4.
                        // A character-list row also gets it in column 8.
                        if (actor.getKind() == 2)
                        {
                            slot = 4;
                        }

                        if (actor.getKind() == 4)
                        {
                            slot = 5;
                        }

                        if (actor.getKind() == 64)
                        {
                            slot = 4;
                        }

                        ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);

                        if (character != null)
                        {
                            changed = 1;
                            character[8].setValue(value);
                        }
                    }
                    else if (attr == 10)
                    {
                        changed = 1;

                        if (character != null)
                        {
                            character[3].setValue(value);
                        }
                    }
                    else if (attr == 75)
                    {
                        if (actor.getKind() == 64)
                        {
                            ((DynamicValue) actor.attrs.elementAt(29)).setValue(value);
                        }

                        DialogHost.getInstance();
                        DialogHost.applyAppearance(actor, value);
                    }
                    else if (attr == 11)
                    {
                        // Attribute 11 goes to slot 11, 7 or 23 for kinds 2, 4 and 64, and to
                        // column 4 of a character-list row.
                        int slot = 0;

                        if (actor.getKind() == 2)
                        {
                            slot = 11;
                        }
                        else if (actor.getKind() == 4)
                        {
                            slot = 7;
                        }
                        else if (actor.getKind() == 64)
                        {
                            slot = 23;
                        }

                        ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);

                        if (character != null)
                        {
                            changed = 1;
                            character[4].setValue(value);
                        }
                    }
                    else if (attr == 12)
                    {
                        int slot = 0;

                        if (actor.getKind() == 2)
                        {
                            slot = 12;
                        }
                        else
                        {
                            // Kind 4 has no slot for attributes 12 and 13. The method returns at
                            // once, skipping any later changes in the packet and the panel
                            // refreshes.
                            if (actor.getKind() == 4)
                            {
                                return;
                            }

                            if (actor.getKind() == 64)
                            {
                                slot = 24;
                            }
                        }

                        ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);

                        if (character != null)
                        {
                            changed = 1;
                            character[5].setValue(value);
                        }
                    }
                    else if (attr == 13)
                    {
                        int slot = 0;

                        if (actor.getKind() == 2)
                        {
                            slot = 13;
                        }

                        if (actor.getKind() == 4)
                        {
                            return;
                        }

                        if (actor.getKind() == 64)
                        {
                            slot = 25;
                        }

                        ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);

                        if (character != null)
                        {
                            changed = 1;
                            character[6].setValue(value);
                        }
                    }
                    else if (attr == 22)
                    {
                        ((DynamicValue) actor.attrs.elementAt(14)).setValue(value);
                    }
                    else if (attr == 1)
                    {
                        actor.updateState(value, 0, 0);
                    }
                    else if (attr != 34)
                    {
                        // Attributes 22, 8, 41, 44 and 37 use the fixed slots 14, 9, 19, 21 and 15
                        // for every kind. Attribute 39 goes to slot 18 and sets the badge from the
                        // raw value, so 4 gives frame 1. Other attributes go to their own index
                        // when in range.
                        if (attr == 8)
                        {
                            ((DynamicValue) actor.attrs.elementAt(9)).setValue(value);
                            GameUnit.updateBadge(actor);
                        }
                        else if (attr == 39)
                        {
                            ((DynamicValue) actor.attrs.elementAt(18)).setValue(value);

                            if (value >= 3)
                            {
                                actor.badge = new GameImage(5862020, value - 3);
                            }
                        }
                        else if (attr == 33)
                        {
                            // Attribute 33 goes to slot 3, 4 or 2 for kinds 2, 4 and 64. The title
                            // is then rebuilt and any accompanying sprite is moved to the actor
                            // and refreshed on the map.
                            int slot = 0;

                            if (actor.getKind() == 2)
                            {
                                slot = 3;
                            }

                            if (actor.getKind() == 4)
                            {
                                slot = 4;
                            }

                            if (actor.getKind() == 64)
                            {
                                slot = 2;
                            }

                            ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);
                            actor.refreshTitle();

                            if (actor.skill != null)
                            {
                                actor.skill.setPosition(actor.x, actor.y);
                                MapController.getInstance().updateObject(actor.skill, true, false);
                            }
                        }
                        else if (attr == 41)
                        {
                            ((DynamicValue) actor.attrs.elementAt(19)).setValue(value);
                        }
                        else if (attr == 44)
                        {
                            ((DynamicValue) actor.attrs.elementAt(21)).setValue(value);
                        }
                        else if (attr == 50)
                        {
                            // Attribute 50 goes to slot 9 for kind 2 and to slot 11 for kinds 4
                            // and 64, and the actor is refreshed on the map.
                            int slot = 0;

                            if (actor.getKind() == 2)
                            {
                                slot = 9;
                            }

                            if (actor.getKind() == 4)
                            {
                                slot = 11;
                            }

                            if (actor.getKind() == 64)
                            {
                                slot = 11;
                            }

                            ((DynamicValue) actor.attrs.elementAt(slot)).setValue(value);
                            MapController.getInstance().updateObject(actor, false, false);
                        }
                        else if (attr == 37)
                        {
                            ((DynamicValue) actor.attrs.elementAt(15)).setValue(value);
                        }
                        else if (attr < actor.attrs.size())
                        {
                            ((DynamicValue) actor.attrs.elementAt(attr)).setValue(value);
                        }
                    }

                    // The badge is recomputed after every change, not once per packet.
                    GameUnit.updateBadge(actor);
                }
            }
            else
            {
                PlayerCard npc;

                // An NPC takes only attribute 11, written into its attrs slot 11.
                if ((npc = GameWorld.findNpc(unitId)) != null)
                {
                    for (int i = 0; i < count; i++)
                    {
                        int attr = sender.getIntValue(3 + i * 2);
                        int value = sender.getIntValue(4 + i * 2);

                        if (attr == 11)
                        {
                            ((DynamicValue) npc.attrs.elementAt(11)).setValue(value);
                        }
                    }
                }
                else if (character != null)
                {
                    // A unit not on the map but present in the character list updates only that
                    // row: attributes 5, 10, 11, 12 and 13 go to columns 8, 3, 4, 5 and 6.
                    for (int i = 0; i < count; i++)
                    {
                        int attr = sender.getIntValue(3 + i * 2);
                        int value = sender.getIntValue(4 + i * 2);

                        if (attr == 5)
                        {
                            changed = 1;
                            character[8].setValue(value);
                        }
                        else if (attr == 10)
                        {
                            changed = 1;
                            character[3].setValue(value);
                        }
                        else if (attr == 11)
                        {
                            changed = 1;
                            character[4].setValue(value);
                        }
                        else if (attr == 12)
                        {
                            changed = 1;
                            character[5].setValue(value);
                        }
                        else if (attr == 13)
                        {
                            changed = 1;
                            character[6].setValue(value);
                        }
                    }
                }
            }
        }

        BaseScreen equipScreen;

        if ((equipScreen = ScreenManager.getInstance().findByPage(208)) != null)
        {
            DialogHost.getInstance().refreshEquipPanel(equipScreen);
        }

        BaseScreen teamScreen;

        if ((teamScreen = ScreenManager.getInstance().findByPage(15)) != null)
        {
            DialogHost.getInstance().refreshTeamPanel();
        }

        BaseScreen teamScreen2;

        if (changed != 0 && (teamScreen2 = ScreenManager.getInstance().findByPage(15)) != null)
        {
            DialogHost.getInstance().refreshTeamPanel();
        }

        DialogHost.getInstance();
        DialogHost.refreshStatus();
    }

    /**
     * Applies equipment image changes for a unit. Byte 0 is the mode, int 1 the unit, byte 2 the
     * profession and byte 3 the count; part i is a byte part and an int image id at 4 + 2i and 5 +
     * 2i. The changes go to the attribute page's preview when it shows the player, to the viewer
     * page 258 in mode 3 (which then ends the method), and otherwise to the unit's own display.
     * Part 19 is applied through applyModel with the profession; every other part sets one image
     * slot.
     */
    private static void handleEquipChange(PacketSender sender)
    {
        byte mode = sender.getByteValue(0);
        int unitId = sender.getIntValue(1);
        DialogHost.getInstance();
        new StringBuffer().append("idUser==").append(unitId).append("||||").append(GameWorld.player.getId()).toString();
        GameUnit actor;

        if (GameWorld.player != null && unitId == GameWorld.player.getId())
        {
            actor = GameWorld.player;
        }
        else
        {
            actor = GameWorld.findActor(unitId);
        }

        // While a battle runs (battleUnits non-empty), the battle unit with this id replaces the
        // world actor. It may be null when no battle unit has that id.
        if (GameWorld.battleUnits != null && GameWorld.battleUnits.size() > 0)
        {
            actor = (BattleUnit) GameWorld.battleUnits.get(unitId);
        }

        byte count = sender.getByteValue(3);
        byte profession = sender.getByteValue(2);
        BaseScreen attrScreen = ScreenManager.getInstance().findByPage(5);
        Icon preview;

        if (unitId == GameWorld.player.getId() && attrScreen != null && (preview = (Icon) attrScreen.getControl(15)).getEffect() != null)
        {
            for (int i = 0; i < count; i++)
            {
                byte part = sender.getByteValue(4 + i * 2);
                int partId = sender.getIntValue(5 + i * 2);

                if (part == 19)
                {
                    DialogHost.getInstance();
                    DialogHost.applyModel(preview.getEffect(), profession, partId);
                }
                else
                {
                    preview.getEffect().setImageId(partId, part);
                }
            }
        }

        BaseScreen viewScreen;

        // Mode 3 with page 258 open rebuilds that page's preview icon from its first image id and
        // applies the parts there only, leaving the live unit unchanged.
        if ((viewScreen = ScreenManager.getInstance().findByPage(258)) != null && mode == 3)
        {
            Icon viewBox;
            (viewBox = (Icon) viewScreen.getControl(15)).setEffect(UiUtil.buildItemImage(viewBox.imageIds[0], 0, 0, 0));

            for (int i = 0; i < count; i++)
            {
                byte part = sender.getByteValue(4 + i * 2);
                int partId = sender.getIntValue(5 + i * 2);

                if (part == 19)
                {
                    DialogHost.getInstance();
                    new StringBuffer().append("   profession==").append(profession).append("  imgid==").append(partId).toString();
                    DialogHost.getInstance();
                    DialogHost.applyModel(viewBox.getEffect(), profession, partId);
                }
                else
                {
                    viewBox.getEffect().setImageId(partId, part);
                }
            }

            return;
        }

        for (int i = 0; i < count; i++)
        {
            byte part = sender.getByteValue(4 + i * 2);
            int partId = sender.getIntValue(5 + i * 2);

            // Part 32 rebuilds the actor's display with a set of extra images. Image id 123456
            // gives base 123000 and 456 % 1000 / 100 = 4 images, numbered 123000 + 6 * 100 + j.
            // After the old images are copied over, 123600 to 123603 fill slots 18 to 21. Battle
            // units are not rebuilt.
            if (part == 32)
            {
                int[] oldParts = null;

                if (actor != null)
                {
                    oldParts = actor.display.imageIds;
                }

                if (partId != 0)
                {
                    if (actor != null && !(actor instanceof BattleUnit))
                    {
                        actor.display = UiUtil.buildItemImage(partId / 1000 * 1000, 0, 0, 0);

                        for (int j = 0; j < actor.display.imageIds.length; j++)
                        {
                            actor.display.imageIds[j] = 0;
                        }

                        for (int j = 0; j < oldParts.length; j++)
                        {
                            actor.display.imageIds[j] = oldParts[j];
                        }

                        for (int j = 0; j < partId % 1000 / 100; j++)
                        {
                            actor.display.imageIds[j + 18] = partId / 1000 * 1000 + partId % 10 * 100 + j;
                        }
                    }
                }
                else if (oldParts != null && oldParts.length > 18 && oldParts[18] != 0)
                {
                    // Id 0 removes the set. When slot 18 was in use, the display is rebuilt from
                    // the actor's model, slots 18 and above of the old table are zeroed, and the
                    // old table is copied into the new one.
                    actor.display = UiUtil.buildItemImage(actor.getModelId(), 0, 0, 0);

                    for (int j = 18; j < oldParts.length; j++)
                    {
                        oldParts[j] = 0;
                    }

                    for (int j = 0; j < actor.display.imageIds.length; j++)
                    {
                        actor.display.imageIds[j] = oldParts[j];
                    }
                }

                // The index map is rebuilt after any display change so it matches the new image
                // table.
                if (actor != null && actor.display != null)
                {
                    actor.display.indexMap = actor.display.buildIndexMap();
                }
            }

            if (actor != null)
            {
                // Parts 13 to 15 first clear image slots from 11: four of them, or three when the
                // model id's hundreds digit is 1. Model 2150 gives 2150 / 100 % 10 = 1, which
                // clears slots 11 to 13.
                if (part >= 13 && part < 16)
                {
                    int clearCount = 4;

                    if (actor.getModelId() / 100 % 10 - 1 == 0)
                    {
                        clearCount = 3;
                    }

                    for (int j = 0; j < clearCount; j++)
                    {
                        actor.display.imageIds[j + 11] = 0;
                    }
                }

                if (part == 19)
                {
                    DialogHost.getInstance();
                    new StringBuffer().append(actor.buildName()).append("   profession==").append(profession).append("  imgid==")
                            .append(partId).toString();
                    DialogHost.getInstance();
                    DialogHost.applyModel(actor.display, profession, partId);
                }
                else
                {
                    actor.display.setImageId(partId, part);
                }
            }
        }
    }

    /**
     * Mode 1 offers a two-choice dialog, with choices 0 and 1, bound to command 1049 and owned by
     * the Settings screen. Mode 3 builds the battle summary text into Settings.battleSummary.
     */
    private static void handleRevive(PacketSender sender)
    {
        short mode;
        switch (mode = sender.getShortValue(0))
        {
            case 1:
            {
                DynamicValue[] choices = {new DynamicValue(0), new DynamicValue(1)};
                DialogHost.getInstance();
                DialogHost.showDialog("\u60a8\u9635\u4ea1\u4e86\uff0c\u8bf7\u9009\u62e9\u590d\u6d3b\u65b9\u5f0f", new DynamicValue(1049),
                        new DynamicValue(100001), new DynamicValue(-1), new DynamicValue(2), choices, true,
                        new String[]{"\u6b63\u5e38\u590d\u6d3b", "\u539f\u5730\u590d\u6d3b"}, Settings.getInstance());
                return;
            }
            case 3:
            {
                // Seven reward amounts follow the mode at values 1 to 7 and are matched by
                // position with the seven labels. Only non-zero amounts are written, each as
                // label, value and "_".
                DynamicValue[] rewards = UiUtil.sliceList(7, 1, sender);
                String[] labels = {"\u7ecf\u9a8c + ", "\u5ba0\u7269\u7ecf\u9a8c + ", "\u5750\u9a91\u7ecf\u9a8c + ",
                        "\u91d1\u94b1 + ", "\u5b66\u8bc6 + ", "\u9605\u5386 + ", "\u7075\u80fd + "};
                new Vector<>();
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < labels.length; i++)
                {
                    if (rewards[i].intValue() != 0)
                    {
                        UiUtil.appendString(buffer, labels[i]);
                        UiUtil.appendString(buffer, new StringBuffer().append(rewards[i].toString()).append("_").toString());
                    }
                }

                UiUtil.appendString(buffer, new StringBuffer().append(sender.getStringValue(8)).append("_").toString());
                byte itemCount = sender.getByteValue(9);

                // Item entries are a name and a short amount at 10 + 2i and 11 + 2i.
                for (int i = 0; i < itemCount; i++)
                {
                    UiUtil.appendString(buffer, sender.getStringValue(10 + (i << 1)));
                    UiUtil.appendString(buffer, " + ");
                    UiUtil.appendString(buffer, new StringBuffer().append(sender.getShortValue(11 + (i << 1))).append("_").toString());
                }

                String line1 = sender.getStringValue(itemCount + 10);
                String line2 = sender.getStringValue(itemCount + 11);
                UiUtil.appendString(buffer, new StringBuffer().append(line1).append("_").toString());
                UiUtil.appendString(buffer, line2);
                (Settings.battleSummary = new ScrollList(120, 50, 1000, 0, 0))
                        .appendTokensWithFlag(new StringBuffer().append("*9\u6218\u6597\u80dc\u5229*0_").append(buffer.toString())
                        .toString(), false);

                // An empty summary is discarded rather than shown. Otherwise it is sized to its
                // content height plus 8, placed at 22, 72 and timestamped.
                if (Settings.battleSummary.getText().equals(""))
                {
                    Settings.battleSummary = null;
                    return;
                }

                int height = Settings.battleSummary.getContentHeight();
                Settings.battleSummary.setSize(0, height + 8);
                Settings.battleSummary.setPosition(22, 72);
                Settings.summaryTime = System.currentTimeMillis();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mode 1 fills the rank grid of page 209, if it can be opened. Mode 5 stores Settings.rankMode
     * from byte 1 and saves the settings.
     */
    private static void handleRankList(PacketSender sender)
    {
        short mode = sender.getShortValue(0);
        new StringBuffer("");

        switch (mode)
        {
            case 1:
            {
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().openPage(209)) == null)
                {
                    return;
                }

                PagedGrid grid = (PagedGrid) screen.getControl(1);
                byte count = sender.getByteValue(4);

                // Each row is three values from 5 + 3i: a name, a level byte and a 1-based job
                // byte. The row fills cells 3i + 3 to 3i + 5, leaving cells 0 to 2 as they are.
                for (int i = 0; i < count; i++)
                {
                    Icon nameBox;
                    (nameBox = new Icon(sender.getStringValue(5 + i * 3), 0, 0)).color = Config.colors[9];
                    grid.setCell(nameBox, i * 3 + 3);
                    Icon levelBox;
                    (levelBox = new Icon(String.valueOf(sender.getByteValue(6 + i * 3)), 0, 0)).color = Config.colors[5];
                    grid.setCell(levelBox, i * 3 + 4);
                    Icon jobBox;
                    (jobBox = new Icon(Config.jobNames[sender.getByteValue(7 + i * 3) - 1], 0, 0)).color = Config.colors[9];
                    grid.setCell(jobBox, i * 3 + 5);
                }

                // Ints 2 and 3 go to slots 0 and 1 of the page.
                screen.setSlot(0, new IntItem(sender.getIntValue(2)));
                screen.setSlot(1, new IntItem(sender.getIntValue(3)));
                break;
            }
            case 5:
                Settings.rankMode = sender.getByteValue(1);
                UiUtil.saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Handles unit events by the short at value 6, the command field of the 1010 layout that
     * sendUnitCommand writes. Events cover removal, stopping movement, the player's placement
     * (137), position sync for the player and team (142 and 181), exit (149) and opening pages
     * (186 and 250). The team panel on page 15 is refreshed afterwards unless the event returned
     * early.
     */
    private static void handleUnitEvent(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short event;

        switch (event = sender.getShortValue(6))
        {
            case 102:
                GameWorld.removeObject(sender.getIntValue(1));
                break;
            case 105:
            {
                MapController.getInstance();
                MapController.stopMove();
                break;
            }
            case 106:
                // Event 106 clears session flag 1 only while flag 256 is set.
                if (PacketRouter.session.hasFlag(256))
                {
                    PacketRouter.session.setFlag(1, false);
                }
                break;
            case 130:
            {
                MapController.getInstance();
                MapController.stopMove();
                break;
            }
            case 137:
            {
                // Event 137 places the player at shorts 2 and 3 and centres the tile map when one
                // is loaded. It moves any accompanying sprites along and drops their paths, shows
                // the player, then clears session flag 1 and sets flag 16384.
                short x = sender.getShortValue(2);
                short y = sender.getShortValue(3);
                GameWorld.player.setPosition(x, y);

                if (MapController.getInstance().tileMap != null)
                {
                    MapController.getInstance().tileMap.centerOn(GameWorld.player);
                }

                if (GameWorld.player.skill != null)
                {
                    GameWorld.player.skill.setPosition(x, y);
                    GameWorld.player.skill.path = null;
                }

                if (GameWorld.player.skill != null && GameWorld.player.skill.linkedSprite != null)
                {
                    GameWorld.player.skill.linkedSprite.setPosition(x, y);
                    GameWorld.player.skill.linkedSprite.path = null;
                }

                DialogHost.centerCamera(GameWorld.player.getId());
                GameWorld.player.setVisibility(true);
                GameWorld.player.refresh();
                PacketRouter.session.setFlag(1, false);
                PacketRouter.session.setFlag(16384, true);
                // The reply command 105 is sent with the fixed unit id 1062598.
                sendUnitCommand((short) 105, 1062598, (short) 0, (short) 0, (short) 0, 0);

                // One route step is consumed per placement, and the route continues only once a
                // tile map exists.
                if (DialogHost.getInstance().routeSteps != null && DialogHost.getInstance().routeSteps.size() != 0)
                {
                    DialogHost.getInstance().routeSteps.removeElementAt(0);
                    DialogHost.getInstance();
                }

                if (MapController.getInstance().tileMap != null)
                {
                    DialogHost.getInstance().followRoute();
                }

                break;
            }
            case 138:
                // Events 138 to 140 are answered with commands 270 to 272 for the player.
                sendUnitCommand((short) 270, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 0);
                break;
            case 139:
                sendUnitCommand((short) 271, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 0);
                break;
            case 140:
                sendUnitCommand((short) 272, GameWorld.player.getId(), (short) 0, (short) 0, (short) 0, 0);
                break;
            case 141:
            {
                int unitId;

                // Id ranges decide the kind of unit. Ids 1 to 299999 are NPCs. Ids 400001 to
                // 999999999, and any id a known actor holds, are actors. Other ids that no actor
                // holds, such as 300000 to 400000, are ignored.
                if ((unitId = sender.getIntValue(1)) > 0 && unitId <= 299999)
                {
                    GameWorld.removeNpc(unitId);
                    break;
                }

                if (unitId >= 400001 && unitId <= 999999999 || GameWorld.findActor(unitId) != null)
                {
                    GameWorld.removeActor(unitId);
                    GameUnit target;

                    // When the removed actor is the first of more than one target, the whole
                    // target list is cleared.
                    if (GameWorld.targets.size() > 1 && (target = (GameUnit) GameWorld.targets.elementAt(0)).getId() == unitId)
                    {
                        GameWorld.targets.removeAllElements();
                    }
                }

                break;
            }
            case 142:
            case 181:
            {
                int unitId = sender.getIntValue(1);
                GameUnit unit = null;

                // Only the player is handled; any other unit's id returns before the team refresh.
                if (unitId == GameWorld.player.getId())
                {
                    unit = GameWorld.player;
                }

                if (unit == null)
                {
                    return;
                }

                unit.setPosition(sender.getShortValue(2), sender.getShortValue(3));

                // Every team member present on the map is moved to the same position, and its tile
                // fields are set.
                for (int i = GameWorld.teamMembers.size() - 1; i >= 0; i--)
                {
                    DynamicValue[] member;
                    GameUnit memberActor;

                    if ((memberActor = GameWorld.findActor((member = (DynamicValue[]) GameWorld.teamMembers.elementAt(i))[1].intValue())) != null)
                    {
                        memberActor.setPosition(sender.getShortValue(2), sender.getShortValue(3));
                        memberActor.tileX = sender.getShortValue(2);
                        memberActor.tileY = sender.getShortValue(3);
                        memberActor.refresh();
                    }
                }

                // For an AutoPathUnit player, the tile map's scroll is zeroed and the camera is
                // re-centred.
                if (unit instanceof AutoPathUnit)
                {
                    MapController.getInstance().tileMap.scrollX = 0;
                    MapController.getInstance().tileMap.scrollY = 0;
                    MapController.getInstance().centerCamera();
                }

                break;
            }
            case 149:
                MyMidlet.m_Midlet.exit(true);
                break;
            case 186:
            {
                // Event 186 opens page int 5; an exception there is printed and the page is left
                // null. When short 3 is 1024, a request is forwarded whose packet id and two
                // arguments come from the packet's data items.
                int pageId = sender.getIntValue(5);
                BaseScreen screen = null;

                try
                {
                    screen = ScreenManager.getInstance().openPage(pageId);
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                }

                short flag = sender.getShortValue(3);
                int targetId = sender.getIntValue(0);
                sender.getShortValue(4);

                if (flag == 1024)
                {
                    DynamicValue[] request;
                    (request = PacketSender.createItems(2))[0].setValue(sender.getDataByte(4));
                    request[1].setIntValue(sender.getDataInt(5));
                    PacketSender.getInstance();
                    PacketSender.sendPacket(sender.getDataInt(3), request);
                }

                // Page 19 shows the target id as its image. Page 164 lists units in two grid cells
                // per row and keeps the matching GameUnit objects in its slot 1 vector, in the
                // same order.
                switch (pageId)
                {
                    case 19:
                        ((Icon) screen.getControl(3)).imageIds = new int[]{targetId};
                        break;
                    case 164:
                    {
                        int size = GameWorld.entities.size();
                        screen.setSlot(0, new DynamicValue(targetId));
                        screen.setSlot(1, new Vector());
                        int row = 0;

                        for (int i = 0; i < size; i++)
                        {
                            GameUnit actor = (GameUnit) GameWorld.entities.elementAt(i);

                            // With target id 0 only units outside the player's team are listed;
                            // any other target id lists every unit.
                            if (targetId != 0 || actor.getTeamId() != GameWorld.player.getTeamId())
                            {
                                Icon nameBox = new Icon(actor.buildName(), Config.colors[9], 0);
                                ((PagedGrid) screen.getControl(2)).setCell(nameBox, row * 2);
                                Icon levelBox = new Icon(new StringBuffer().append(actor.getAttackBonus()).append("\u7ea7").toString(),
                                        Config.colors[9], 0);
                                ((PagedGrid) screen.getControl(2)).setCell(levelBox, row * 2 + 1);
                                ((Vector) screen.getSlotObject(1)).addElement(actor);
                                row++;
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }

                break;
            }
            case 250:
            {
                ScreenManager.getInstance().openPage(sender.getIntValue(5));
                sender.getIntValue(5);
                sender.getShortValue(3);
                break;
            }
            default:
                break;
        }

        BaseScreen teamScreen;

        if ((teamScreen = ScreenManager.getInstance().findByPage(15)) != null)
        {
            DialogHost.getInstance().refreshTeamPanel();
        }
    }

    /**
     * Moves the player to a new map: ints 0 and 1 are map ids, int 2 the entry, string 3 the name
     * and int 4 the version. If loadMap has no stored copy of this version, the loading display is
     * shown and page 223's slot 2 is set to 1; the map then arrives as resource chunks and kind 60
     * finishes it. A stored map is used at once and the route resumes.
     */
    private static void handleEnterMap(PacketSender sender)
    {
        UnitSprite.selectedSprite = null;
        // The old tile map is dropped first, so checks for a null tileMap see no map until the new
        // one is built.
        MapController.getInstance().tileMap = null;
        int mapId = sender.getIntValue(0);
        int targetMap = sender.getIntValue(1);
        int entryId = sender.getIntValue(2);
        String mapName = sender.getStringValue(3);
        int version = sender.getIntValue(4);
        DialogHost.getInstance();
        sender.getByteValue(5);
        DialogHost.getInstance();
        new StringBuffer().append("88888888888888888888888").append(sender.getByteValue(5)).toString();
        MapController.getInstance().enterMap(entryId, mapId, targetMap, mapName);

        if (!MapController.getInstance().loadMap(targetMap, version))
        {
            MapController.getInstance().showLoading();
            BaseScreen loadingScreen;
            (loadingScreen = ScreenManager.getInstance().findByPage(223)).setSlot(2, new ByteValue(1));
        }
        else
        {
            GameWorld.player.refresh();
            dialogHost.followRoute();
        }

        Settings.getInstance().hideControl(8);
        Settings.getInstance().hideControl(16);
        System.gc();
    }

    /**
     * Mode 0 replaces the map's portal list and markers. Byte 1 is the count, then four values per
     * portal from 2 + 4i, so with count 2 they sit at values 2-5 and 6-9. Values 1 and 2 of a
     * portal position its marker and value 3 labels it, and the four values are queued in
     * MapController.pendingActions.
     */
    private static void handleSpawnUnits(PacketSender sender)
    {
        switch (sender.getByteValue(0))
        {
            case 0:
            {
                MapController.pendingActions.removeAllElements();
                // The markers of the portals before (another map's) go with them.
                GameWorld.mails.removeAllElements();
                MapController.getInstance();
                byte count = sender.getByteValue(1);

                for (int i = 0; i < count; i++)
                {
                    DynamicValue[] portal;
                    (portal = new DynamicValue[4])[0] = (DynamicValue) sender.values.elementAt(2 + (i << 2));
                    portal[1] = (DynamicValue) sender.values.elementAt(3 + (i << 2));
                    portal[2] = (DynamicValue) sender.values.elementAt(4 + (i << 2));
                    portal[3] = (DynamicValue) sender.values.elementAt(5 + (i << 2));
                    MapController.pendingActions.addElement(portal);
                    UnitSprite marker;
                    (marker = new UnitSprite(0, 0, (byte) 0, -1, 0)).label = portal[3].toString();
                    marker.display = Animation.create(Config.versionCode, Config.resourcePaths[3], 0);
                    marker.display.setFrame(0, 0);
                    marker.setPosition(portal[1].intValue(), portal[2].intValue());
                    GameWorld.mails.addElement(marker);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Updates NPC ranks from pairs at 1 + 2i (int id) and 2 + 2i (rank byte). NPCs not on the map
     * are skipped, and each updated NPC redraws its badges.
     */
    private static void handleNpcStates(PacketSender sender)
    {
        byte count = sender.getByteValue(0);

        for (int i = 0; i < count; i++)
        {
            PlayerCard npc;

            if ((npc = GameWorld.findNpc(sender.getIntValue(1 + (i << 1)))) != null)
            {
                npc.setRank(sender.getByteValue(2 + (i << 1)));
                npc.updateBadges();
            }
        }
    }

    /**
     * Appends count records of nine values each, read from 1 + 9i, to GameWorld.records. Value 0
     * is the count, and 0 returns at once.
     */
    private static void handleCardUpdate(PacketSender sender)
    {
        int count;

        if ((count = ((DynamicValue) sender.values.elementAt(0)).intValue()) == 0)
        {
            return;
        }

        for (int i = 0; i < count; i++)
        {
            DynamicValue[] record = UiUtil.sliceList(9, 1 + i * 9, sender);
            GameWorld.records.addElement(record);
            int recordId;

            if ((recordId = sender.getIntValue(i * 9 + 1)) != 0)
            {
                new PlayerCard(9999);
            }
        }

        for (int i = 0; i < count; i++)
        {
            GameWorld.records.elementAt(i);
        }
    }

    /**
     * Places another unit that has come into view. Packets about the player are ignored, and so is
     * every packet before the player exists. Every value is kept as the actor's attrs, so
     * attribute n is value n.
     */
    private static void handleUnitPlace(PacketSender sender)
    {
        DialogHost.getInstance();
        new StringBuffer().append("op:").append(sender.dataItems).toString();

        if (GameWorld.player == null)
        {
            return;
        }

        if (sender.getIntValue(0) != GameWorld.player.getId())
        {
            // For client type 1, value 1 is overwritten in place with int 17 before it is read as
            // the model id, so the model id and the kept attrs both see the replacement.
            if (Settings.clientType == 1)
            {
                ((IntItem) sender.values.elementAt(1)).value = sender.getIntValue(17);
            }

            int unitId = sender.getIntValue(0);
            // Positions arrive in hundredths of a cell and are rounded to the nearest pixel. A raw
            // 250 with a cell of 24 gives (6000 + 50) / 100 = 60, which is tile 2.
            int pixelX = (sender.getShortValue(5) * TileSprite.cellWidth + 50) / 100;
            int pixelY = (sender.getShortValue(6) * TileSprite.cellHeight + 50) / 100;
            int tileX = pixelX / TileSprite.cellWidth;
            int tileY = pixelY / TileSprite.cellWidth;
            byte state = sender.getByteValue(8);
            short direction = sender.getShortValue(4);
            String name = sender.getStringValue(10);
            int modelId = sender.getIntValue(1);
            byte kind = sender.getByteValue(13);
            int flags = sender.getIntValue(3);
            int extra = sender.getIntValue(26);
            sender.getIntValue(28);
            sender.getByteValue(29);
            GameUnit actor;
            ((GameUnit) (actor = GameWorld.createActor(unitId, name, tileX, tileY, modelId, kind, flags, extra))).direction = (byte) direction;
            int size = sender.values.size();
            actor.attrs.removeAllElements();

            for (int i = 0; i < size; i++)
            {
                actor.attrs.addElement(sender.values.elementAt(i));
            }

            actor.refreshTitle();
            actor.updateFrame();
            actor.setPosition(tileX, tileY);
            actor.reloadModel();

            // Units with flag 0x4000 take state byte 8 and are refreshed. Without flag 0x40,
            // tryMoveFallback is also called with their position and 3.
            if ((actor.getFlags() & 0x4000) != 0)
            {
                if ((actor.getFlags() & 0x40) == 0)
                {
                    GameUnit.tryMoveFallback(actor.x, actor.y, 3);
                }

                actor.state = (byte) state;
                actor.refresh();
            }

            actor.display.indexMap = actor.display.buildIndexMap();
        }
    }

    /**
     * Shows tip string 2 on the battle screen for any code at int 1 except 1105 to 1110. Without
     * an open battle screen, nothing happens.
     */
    private static void handleDialogInfo(PacketSender sender)
    {
        BattleScreen battle;

        if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) == null)
        {
            return;
        }

        sender.getIntValue(0);
        int code = sender.getIntValue(1);
        String tip = sender.getStringValue(2);
        sender.getIntValue(3);

        switch (code)
        {
            case 1105:
            case 1106:
            case 1107:
            case 1108:
            case 1109:
                return;
            case 1110:
                return;
            default:
                battle.showTip(tip);
                return;
        }
    }

    /**
     * Applies battle value changes. Short 1 counts records of nine values from 2 + 9i: unit,
     * source, skill, event type, amount, text, one skipped value and two extra ints; two records
     * sit at 2-10 and 11-19. Type 22 queues damage with an HP animation and damage numbers when
     * positive, 23 raises HP, 31 queues damage with an MP animation and 32 raises MP. Every record
     * for a known unit is also added to its messages, and records for unknown units are skipped.
     */
    private static void handleUnitUpdates(PacketSender sender)
    {
        sender.getIntValue(0);
        short count = sender.getShortValue(1);

        for (int i = 0; i < count; i++)
        {
            int unitId = sender.getIntValue(2 + i * 9);
            int sourceId = sender.getIntValue(3 + i * 9);
            int skillId = sender.getIntValue(4 + i * 9);
            short eventType = sender.getShortValue(5 + i * 9);
            int amount = sender.getIntValue(6 + i * 9);
            String text = sender.getStringValue(7 + i * 9);
            BattleUnit unit = (BattleUnit) GameWorld.battleUnits.get(unitId);
            int extra1 = sender.getIntValue(9 + i * 9);
            int extra2 = sender.getIntValue(10 + i * 9);

            if (unit != null)
            {
                unit.updated = true;

                if (eventType == 22)
                {
                    unit.queueDamage(amount, BattleScreen.hasStatusFlag(unit));
                    BattleScreen.animateHp(unit, 0, amount);

                    if (amount > 0)
                    {
                        unit.addDamageNumbers();
                    }
                }
                else if (eventType == 23)
                {
                    BattleScreen.animateHp(unit, amount, 0);
                }
                else if (eventType == 31)
                {
                    unit.queueDamage(amount, BattleScreen.hasStatusFlag(unit));
                    BattleScreen.animateMp(unit, 0, amount);
                }
                else if (eventType == 32)
                {
                    BattleScreen.animateMp(unit, amount, 0);
                }

                unit.addMessage(eventType, sourceId, amount, text, skillId, sourceId, extra1, extra2);
            }
        }
    }

    /**
     * Keeps the whole packet as a battle record when int 5 is -1 to 8 or 99; any other value drops
     * it. Records gather until phase 2 of a battle turn loads them, and phase 0 clears them.
     */
    private static void handleRecordList(PacketSender sender)
    {
        switch (sender.getIntValue(5))
        {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 99:
            {
                DynamicValue[] record = UiUtil.sliceList(sender.values.size(), 0, sender);
                GameWorld.battleRecords.addElement(record);
                break;
            }
            default:
                break;
        }
    }

    private static void refreshMainPanel()
    {
        ScreenManager.getInstance().findByPage(3);
    }

    /**
     * Flag 101 marks the battle unit with id int 1 as selected. Other flags and unknown units
     * change nothing.
     */
    private static void handleUnitFlag(PacketSender sender)
    {
        short flag = sender.getShortValue(0);
        int unitId = sender.getIntValue(1);
        BattleUnit unit;

        if ((unit = (BattleUnit) GameWorld.battleUnits.get(unitId)) != null && flag == 101)
        {
            unit.selected2 = true;
        }
    }

    /**
     * Drives the battle by phase (short 0). Phase 0 ends the battle and tells the server, 1 starts
     * a round and opens the battle screen on first use, 2 plays the recorded actions, 4 enters
     * battle mode, 5 leaves after the waiting page, and 6 removes a unit or closes the battle when
     * the unit is the player. Int 1 is the unit for phase 6.
     */
    private static void handleBattleTurn(PacketSender sender)
    {
        short phase = sender.getShortValue(0);
        int unitId = sender.getIntValue(1);
        sender.getByteValue(2);
        sender.getIntValue(3);
        sender.getIntValue(4);
        sender.getIntValue(5);
        sender.getIntValue(6);
        BattleScreen current = (BattleScreen) ScreenManager.getInstance().findByPage(24);

        // Phase 0 clears units and records, refreshes the player, turns battle mode off on page 3
        // (which must be open) and sends 1056 with byte 6 and int 0.
        if (phase == 0)
        {
            GameWorld.battleUnits.clear();
            GameMain.leaveBattle();
            GameWorld.battleRecords.removeAllElements();
            Settings settings = (Settings) ScreenManager.getInstance().findByPage(3);
            GameWorld.player.refresh();
            settings.setBattleMode(false);
            PacketSender.getInstance();
            PacketSender.sendPacket(1056, new ByteValue(6), new IntItem(0), true);
            return;
        }

        if (phase == 1)
        {
            BattleScreen battle;

            // The battle page is built only when it is missing: it is pushed as page 24, control 3
            // is given an image and colour, and control 2 is shown in auto mode.
            if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) == null)
            {
                ScreenManager.getInstance().setVisibility(true);
                (battle = (BattleScreen) ScreenManager.getInstance().pushPage(24, (byte) 3, new BattleScreen())).attachControl(-1);
                battle.refreshUnits();
                battle.state2 = 3;
                battle.showControl(3);
                ((Icon) battle.getControl(3)).setIcon(new GameImage(37));
                ((Icon) battle.getControl(3)).color = Config.colors[9];
                if (Settings.autoMode)
                {
                    battle.showControl(2);
                }
            }

            ScreenManager.getInstance().clearStack(0);

            // playerSlot counts rounds. The initial -1 becomes 0 and each round adds one, so the
            // first round shows 1/30 in control 3.
            if (battle.playerSlot == -1)
            {
                battle.playerSlot = 0;
            }

            battle.playerSlot++;

            if (!battle.getControl(3).isVisible())
            {
                battle.showControl(3);
            }

            battle.resetBattle();
            // Every round restarts the countdown at 30 and gives each battle unit a fresh
            // action-target cache.
            battle.setCountdown(30);
            battle.state2 = 3;
            int count = GameWorld.battleUnits.size();

            for (int i = 0; i < count; i++)
            {
                BattleUnit unit;
                (unit = (BattleUnit) GameWorld.battleUnits.nextValue()).actionTargets = new ImageCache();
            }

            ((Icon) battle.getControl(3)).setText(new StringBuffer().append("\u56de\u5408 ").append(battle.playerSlot).append("/30").toString());
            return;
        }

        if (phase == 2)
        {
            BattleScreen battle;

            if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) != null)
            {
                // Phase 2 stamps the playback start time, loads the records gathered by
                // handleRecordList, hides controls 4 and 5 if shown, and hides control 17.
                battle.elapsedMs = System.currentTimeMillis();
                battle.loadRecords(GameWorld.battleRecords);

                if (battle.getControl(4).isVisible())
                {
                    battle.hideControl(4);
                    battle.hideControl(5);
                }

                battle.hideControl(17);
                return;
            }
        }
        else
        {
            // Phase 4 returns early without a player. Otherwise it sets session flag 16384, closes
            // any open battle and turns battle mode on for page 3, which must be open.
            if (phase == 4)
            {
                if (GameWorld.player == null)
                {
                    return;
                }

                PacketRouter.session.setFlag(16384, true);

                if (current != null)
                {
                    current.closeBattle(true);
                }

                Settings settings;
                (settings = (Settings) ScreenManager.getInstance().findByPage(3)).setBattleMode(true);
                return;
            }

            // A leaving unit that is the player closes the battle. Any other unit is removed from
            // battleUnits and the display is rebuilt. Nothing happens without the battle screen.
            if (phase == 6)
            {
                BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);

                if (unitId == GameWorld.player.getId())
                {
                    if (battle != null)
                    {
                        battle.closeBattle(true);
                        return;
                    }
                }
                else if (battle != null)
                {
                    GameWorld.battleUnits.remove(unitId);
                    battle.refreshUnits();
                    return;
                }
            }
            else if (phase == 5)
            {
                // Phase 5 runs command 108 when page 108 is open, clears session flag 128 and
                // leaves the battle.
                BaseScreen waitScreen;

                if ((waitScreen = ScreenManager.getInstance().findByPage(108)) != null)
                {
                    ScreenManager.getInstance().handleCommand(108);
                }

                PacketRouter.session.setFlag(128, false);
                GameMain.leaveBattle();
            }
        }
    }

    /**
     * Creates or rebuilds an NPC from a long packet: int 0 is the id, int 3 the template, int 9
     * the model code and int 16 an extra value. The first 17 values become its attrs, and byte 17
     * counts part pairs at 18 + 2i and 19 + 2i. Three more values follow the pairs, then its hover
     * dialog. With two parts, the pairs sit at 18-21, the three values at 22-24 and the dialog at
     * 25.
     */
    private static void handleUnitCreate(PacketSender sender)
    {
        int npcId = sender.getIntValue(0);
        int modelCode = sender.getIntValue(9);
        int templateId = sender.getIntValue(3);
        sender.getShortValue(5);
        int extra = sender.getIntValue(16);

        // For client type 1, value 3 is overwritten with the model code only after templateId was
        // read, so the template id keeps the original value while the stored attrs get the model
        // code.
        if (Settings.clientType == 1)
        {
            ((IntItem) sender.values.elementAt(3)).value = modelCode;
        }

        PlayerCard existing;

        // An existing NPC of type 200 or 201 with a non-zero attribute 7 is kept as it is and the
        // packet is ignored.
        if ((existing = GameWorld.findNpc(npcId)) != null && (existing.getNpcType() == 200 || existing.getNpcType() == 201) && existing.getAttrValue(7) != 0)
        {
            return;
        }

        if (existing != null)
        {
            existing.getNpcType();
        }

        PlayerCard npc;
        (npc = GameWorld.createNpc(npcId, templateId, extra, sender)).attrs.removeAllElements();

        for (int i = 0; i < 17; i++)
        {
            npc.attrs.addElement(sender.values.elementAt(i));
        }

        try
        {
            npc.showDetails();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        byte partCount = sender.getByteValue(17);
        npc.attrs.addElement(sender.values.elementAt(partCount));
        // Template 201003 gives family 2 and variant 3. Only families 1 and 2 get a base model.
        int family = templateId / 100000;
        byte variant = (byte) (templateId % 10);

        if (family == 1 || family == 2)
        {
            Animation.applyBase(npc.display, family, variant, templateId);
        }

        for (int i = 0; i < partCount; i++)
        {
            byte part = sender.getByteValue(18 + i * 2);
            int partId = sender.getIntValue(19 + i * 2);

            if (part == 19)
            {
                DialogHost.getInstance();
                DialogHost.applyModel(npc.display, npc.getTypeGroup(), partId);
            }
            else
            {
                npc.display.setImageId(partId, part);
            }
        }

        for (int i = 0; i < 3; i++)
        {
            npc.attrs.addElement(sender.values.elementAt(i + 18 + (partCount << 1)));
        }

        String dialog;

        // A non-empty dialog becomes hover lines wrapped at width 100.
        if (!(dialog = sender.values.elementAt(20 + (partCount << 1) + 1).toString()).equals(""))
        {
            npc.hoverLines = new Vector<>();
            npc.hoverLines.addElement(dialog);
            npc.hoverLines = UiUtil.wrapLines(npc.hoverLines, -1, 100);
        }

        // Short 5 equal to 9 plays animation 0 with display flag 8; any other value updates the
        // name instead.
        if (sender.getShortValue(5) == 9)
        {
            npc.resetState();
            npc.playAnim(0);
            npc.display.setFlag(8, true);
        }
        else
        {
            npc.resetState();
            npc.updateName();
        }

        npc.label = sender.getStringValue(6);
        MapController.getInstance().updateObject(npc, false, true);
        npc.primaryKey += 10;
        npc.secondaryKey += 10;
        npc.updateBadges();
        short action;

        // Short 4 packs a frame and an option: 31 shows frame 3 and sets display flag 2, because
        // 31 % 10 is not 0. The frame index is set even when the value is 0.
        if ((action = sender.getShortValue(4)) != 0)
        {
            npc.display.setFrame(action / 10, 0);

            if (action % 10 != 0)
            {
                npc.display.setFlag(2, true);
            }
        }

        npc.display.frameIndex = action / 10;
        npc.display.indexMap = npc.display.buildIndexMap();

        // While the player has flag 0x200, an NPC of type 200 or 201 gets status icon animation
        // 7162, created once and reset to its first frame.
        if ((GameWorld.player.getFlags() & 0x200) != 0)
        {
            for (int i = 0; i < GameWorld.npcs.size(); i++)
            {
                if (npc.getNpcType() == 200 || npc.getNpcType() == 201)
                {
                    if (npc.statusIcon == null)
                    {
                        npc.statusIcon = Animation.create("7162", Config.resourcePaths[3], 0);
                    }

                    npc.statusIcon.setFrame(0, 0);
                }
            }
        }
    }

    /**
     * Moves another unit to new coordinates, given in hundredths of a cell at shorts 1 and 2.
     * Within 12 tiles of the player on both axes, a known actor walks to the tile, and an unknown
     * one is requested with packet 1014, the id handleUnitPlace handles. Farther away the actor is
     * removed: with the player at tile 40 and the target at tile 55, they are 15 apart.
     */
    private static void handleTeleport(PacketSender sender)
    {
        int unitId = sender.getIntValue(0);

        if (GameWorld.player != null && GameWorld.player.getId() == unitId)
        {
            return;
        }

        GameUnit actor = GameWorld.findActor(unitId);
        short rawX = sender.getShortValue(1);
        short rawY = sender.getShortValue(2);
        int pixelX = (rawX * TileSprite.cellWidth + 50) / 100;
        int pixelY = (rawY * TileSprite.cellWidth + 50) / 100;

        if (Math.abs(GameWorld.player.primaryKey / TileSprite.cellWidth - pixelX / TileSprite.cellWidth) <= 12 && Math.abs(GameWorld.player.secondaryKey / TileSprite.cellWidth - pixelY / TileSprite.cellWidth) <= 12)
        {
            if (actor != null)
            {
                byte moveState = actor.moveState;
                actor.moveToTile((short) (pixelX / TileSprite.cellWidth), (short) (pixelY / TileSprite.cellWidth));
                MapController.getInstance().updateObject(actor, false, false);
                return;
            }

            PacketSender.getInstance();
            PacketSender.sendPacket(1014, new IntItem(unitId), false);
            return;
        }

        GameWorld.removeActor(unitId);
    }

    /**
     * Only mode 3 has a visible effect: it writes string 1 into control 4 of the loading page 223
     * when that page is open.
     */
    private static void handleActivity(PacketSender sender)
    {
        byte mode;
        switch (mode = sender.getByteValue(0))
        {
            case 1:
                return;
            case 2:
                return;
            case 3:
            {
                String text = sender.getStringValue(1);
                BaseScreen loadingScreen;

                if ((loadingScreen = ScreenManager.getInstance().findByPage(223)) != null)
                {
                    ((ScrollList) loadingScreen.getControl(4)).clear();
                    ((ScrollList) loadingScreen.getControl(4)).appendTokens(text);
                    return;
                }

                break;
            }
            case 4:
            {
                sender.getDataShort(1);
                return;
            }
            case 5:
            {
                BaseScreen mainScreen;

                if ((mainScreen = ScreenManager.getInstance().findByPage(3)) == null)
                {
                    return;
                }

                break;
            }
            case 6:
            {
                DynamicValue[] values;
                (values = PacketSender.createItems(7))[0].setIntValue(sender.getDataInt(1));
                values[1].setValue(sender.getDataShort(2));
                values[2].setValue(sender.getDataShort(3));
                values[3].setIntValue(sender.getDataInt(4));
                values[4].setValue(sender.getDataByte(5));
                values[5].setValue(sender.getDataByte(6));
                values[6].setSmallValue(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Updates the player's items. In modes 1 and 3, byte 5 is the slot: 1 to 15 puts the item in
     * the bag, 0 in the equipment (taking it out of the bag, pet and mount lists), -55 reports a
     * failure, and other slots change nothing. Mode 12 updates an equipped item in place, and
     * modes 15 and 16 go to DialogHost. Item fields then come from fixed positions 3 to 22, and
     * the inventory, equipment and item views are refreshed.
     */
    private static void handleItemSlots(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        Item item = null;
        byte mode;

        switch (mode = sender.getByteValue(0))
        {
            case 1:
            case 3:
                // Modes 1 and 3 apply only when int 2 is the player's id.
                if (sender.getIntValue(2) == GameWorld.player.getId())
                {
                    byte slot;

                    if ((slot = sender.getByteValue(5)) > 0 && slot <= 15)
                    {
                        // The item is discarded first, then found again or created in the bag list
                        // with template int 10 and count short 3.
                        GameWorld.discardItem(sender.getIntValue(1));

                        if ((item = GameWorld.findItem(sender.getIntValue(1), GameWorld.bagItems)) == null)
                        {
                            item = GameWorld.createItem(sender.getIntValue(1), sender.getIntValue(10), sender.getShortValue(3), GameWorld.bagItems);
                        }

                        break;
                    }

                    if (slot != -55 && slot != -51 && slot != -50 && slot != -49)
                    {
                        if (slot == 0)
                        {
                            GameWorld.removeItem(sender.getIntValue(1), GameWorld.bagItems);
                            GameWorld.removeItem(sender.getIntValue(1), GameWorld.petItems);
                            GameWorld.removeItem(sender.getIntValue(1), GameWorld.mountItems);

                            if ((item = GameWorld.findItem(sender.getIntValue(1), GameWorld.equipItems)) == null)
                            {
                                item = GameWorld.createItem(sender.getIntValue(1), sender.getIntValue(10), sender.getShortValue(3), GameWorld.equipItems);
                            }
                        }

                        break;
                    }

                    if (slot == -55)
                    {
                        DialogHost.getInstance().handleItemFailure(sender);
                    }
                }

                break;
            case 12:
            {
                Item found = null;
                int size = GameWorld.equipItems.size();
                int i = 0;

                // The loop stops at the first equipped item whose id is int 1. The update clause
                // sets found to null before moving on, so found stays null when nothing matches.
                for (; i < size && (found = (Item) GameWorld.equipItems.elementAt(i)).itemId != sender.getIntValue(1); found = null, i++) {}

                if (found != null)
                {
                    sender.getIntValue(2);
                    found.quantity = sender.getShortValue(3);
                    found.durability = sender.getShortValue(4);
                    found.quality = sender.getByteValue(5);
                    found.slot = sender.getShortValue(6);
                    sender.getShortValue(7);
                    found.price = sender.getIntValue(8);
                    found.sellPrice = sender.getIntValue(9);
                    found.category = Item.categoryOf(sender.getIntValue(10));
                    found.name = sender.getStringValue(11);
                    found.bindType = sender.getShortValue(12);
                    found.level = sender.getShortValue(13);
                    found.grade = sender.getByteValue(14);
                    found.expireTime = sender.getIntValue(15);
                    found.strengthen = sender.getShortValue(16);
                    sender.getStringValue(17);
                    found.starLevel = sender.getByteValue(18);
                    found.description = sender.getStringValue(19);
                    found.ownerName = sender.getStringValue(20);
                    found.extraInfo = sender.getStringValue(21);
                    found.flags = sender.getByteValue(22);
                }

                break;
            }
            case 15:
            case 16:
                DialogHost.getInstance().handleItemTransfer(sender);
                break;
            default:
                break;
        }

        // Field layout shared with mode 12: short 3 quantity, 4 durability, byte 5 quality, short
        // 6 slot, ints 8 and 9 prices, int 10 template for the category, string 11 name, shorts 12
        // and 13, byte 14, int 15, short 16, byte 18, strings 19 to 21 and byte 22. Values 2, 7
        // and 17 are skipped.
        if (item != null && mode != 15 && mode != 16)
        {
            sender.getIntValue(2);
            item.quantity = sender.getShortValue(3);
            item.durability = sender.getShortValue(4);
            item.quality = sender.getByteValue(5);
            item.slot = sender.getShortValue(6);
            sender.getShortValue(7);
            item.price = sender.getIntValue(8);
            item.sellPrice = sender.getIntValue(9);
            item.category = Item.categoryOf(sender.getIntValue(10));
            item.name = sender.getStringValue(11);
            item.bindType = sender.getShortValue(12);
            item.level = sender.getShortValue(13);
            item.grade = sender.getByteValue(14);
            item.expireTime = sender.getIntValue(15);
            item.strengthen = sender.getShortValue(16);
            sender.getStringValue(17);
            item.starLevel = sender.getByteValue(18);
            item.description = sender.getStringValue(19);
            item.ownerName = sender.getStringValue(20);
            item.extraInfo = sender.getStringValue(21);
            item.flags = sender.getByteValue(22);
        }

        BaseScreen inventoryScreen;

        if ((inventoryScreen = ScreenManager.getInstance().findByPage(5)) != null)
        {
            DialogHost.getInstance().refreshInventory(inventoryScreen);
            ScreenManager.getInstance().handleCommand(9);
        }

        BaseScreen equipScreen;

        if ((equipScreen = ScreenManager.getInstance().findByPage(208)) != null)
        {
            DialogHost.getInstance().refreshEquipPanel(equipScreen);
        }

        DialogHost.getInstance();
        DialogHost.refreshItemViews();
    }

    private static void handleConfigUpdate(PacketSender sender)
    {
        Settings.getInstance();
        Settings.applyConfig(sender);
        GameMain.setNetworkWait(false, false);
    }

    /**
     * Keeps the CharacterSprite lists GameWorld.heroes and heroReserves, and related item lists,
     * up to date by mode, then redraws page 47 if it is open. Mode 1 adds or replaces one sprite
     * owned by the player. Mode 13 shows one in detail or gives another actor its sprite. Modes 14
     * and 19 rebuild the pet or mount item list.
     */
    private static void handleSkillList(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 1:
            {
                if (sender.values.size() <= 1)
                {
                    return;
                }

                short listKind;
                Vector list;

                // Short 11 equal to 1 selects heroReserves. Any other value selects heroes, which
                // is created here on first use.
                if ((listKind = sender.getShortValue(11)) == 1)
                {
                    list = GameWorld.heroReserves;
                }
                else
                {
                    if (GameWorld.heroes == null)
                    {
                        GameWorld.heroes = new Vector<>(5);
                    }

                    list = GameWorld.heroes;
                }

                int size = sender.values.size();
                int skillId = sender.getIntValue(1);
                int templateId = sender.getIntValue(2);
                sender.getIntValue(3);
                sender.getIntValue(10);
                int extra = sender.getIntValue(14);
                CharacterSprite skill;
                (skill = new CharacterSprite(skillId, templateId, (byte) 0, "", extra)).setLevel(sender.getIntValue(6));

                // Entries for units other than the player are built but not stored.
                if (sender.getIntValue(3) == GameWorld.player.getId())
                {
                    // attrs receives every value after the mode, so attrs[k] holds packet value k
                    // + 1.
                    for (int i = 1; i < size; i++)
                    {
                        skill.attrs.addElement(sender.values.elementAt(i));
                    }

                    if (list.size() != 0)
                    {
                        int listSize = list.size();

                        // An entry with the same id is replaced in place. If the scan reaches the
                        // last element without a match, the new entry is appended, so ids {5, 7}
                        // plus a new 9 end with 9 last.
                        for (int i = 0; i < listSize; i++)
                        {
                            CharacterSprite existing;

                            if (skill.getId() == (existing = (CharacterSprite) list.elementAt(i)).getId())
                            {
                                skill.getLevel();
                                existing.getLevel();
                                list.setElementAt(skill, i);
                                break;
                            }

                            if (i == listSize - 1)
                            {
                                list.addElement(skill);
                                list.size();
                            }
                        }
                    }
                    else
                    {
                        list.addElement(skill);
                    }

                    // Value 8 equal to 1 opens the detail view of the new entry.
                    if (((DynamicValue) sender.values.elementAt(8)).intValue() == 1)
                    {
                        DialogHost.getInstance();
                        DialogHost.showSkillDetail(skill);
                    }
                }

                break;
            }
            case 8:
                for (int i = 1; i < sender.dataItems.size(); i++) {}
                break;
            case 13:
            {
                if (GameWorld.player == null)
                {
                    return;
                }

                CharacterSprite skill = null;
                GameUnit owner = null;

                if (sender.getIntValue(3) == GameWorld.player.getId())
                {
                    if ((skill = SkillRegistry.findOwned(sender.getIntValue(1))) != null)
                    {
                        owner = GameWorld.player;
                        DialogHost.getInstance();
                        DialogHost.showSkillDetail(skill);
                    }
                }
                else if ((owner = GameWorld.findActor(sender.getIntValue(3))) != null)
                {
                    int skillId = sender.getIntValue(1);
                    sender.getIntValue(3);
                    int templateId = sender.getIntValue(2);
                    sender.getIntValue(5);
                    owner.skill = new CharacterSprite(skillId, templateId, (byte) 0, sender.getStringValue(4), 0);
                    owner.skill.setPosition(owner.x, owner.y);
                    MapController.getInstance().updateObject(owner, false, false);
                }

                // For the player's own entry, five values from index 9 become GameWorld.itemSlots,
                // with element 4 reset to 0.
                if (owner != null && skill != null)
                {
                    (GameWorld.itemSlots = UiUtil.sliceList(5, 9, sender))[4] = new DynamicValue(0);
                    GameWorld.itemSlots[4] = new DynamicValue(0);
                }

                break;
            }
            case 14:
            case 19:
            {
                CharacterSprite skill;
                Vector items;

                if (mode == 19)
                {
                    skill = SkillRegistry.findMount(sender.getIntValue(1));
                    items = GameWorld.mountItems;
                }
                else
                {
                    skill = SkillRegistry.findOwned(sender.getIntValue(1));
                    items = GameWorld.petItems;
                }

                if (skill == null)
                {
                    return;
                }

                if (mode == 14)
                {
                    GameWorld.itemSlots = UiUtil.sliceList(5, 2, sender);
                }

                // Each item is twelve values from 7 + 12i: id, template, count, durability,
                // quality, slot, bind type, level, grade and name at positions 0, 1, 3, 4, 5, 6,
                // 7, 8, 9 and 10. With two items they sit at 7-18 and 19-30.
                byte count = sender.getByteValue(6);
                items.removeAllElements();

                for (int i = 0; i < count; i++)
                {
                    DynamicValue[] values;
                    Item item;
                    (item = GameWorld.createItem((values = UiUtil.sliceList(12, 7 + i * 12, sender))[0].intValue(), values[1].intValue(), values[3].intValue(), items)).quantity = ((ShortValue) values[3]).value;
                    item.durability = ((ShortValue) values[4]).value;
                    item.quality = ((ByteValue) values[5]).value;
                    item.slot = ((ShortValue) values[6]).value;
                    item.bindType = ((ShortValue) values[7]).value;
                    item.level = ((ShortValue) values[8]).value;
                    item.grade = ((ByteValue) values[9]).value;
                    item.name = ((TextItem) values[10]).getText();
                }

                break;
            }
            case 24:
            {
                Vector list = new Vector<>();
                byte count = sender.getByteValue(1);

                for (int i = 0; i < count; i++)
                {
                    list.addElement(UiUtil.sliceList(5, 2 + i * 5, sender));
                }

                for (int i = 0; i < GameWorld.heroes.size(); i++)
                {
                    CharacterSprite skill = (CharacterSprite) GameWorld.heroes.elementAt(i);
                    DynamicValue[] entry;
                    (entry = new DynamicValue[5])[0] = (DynamicValue) skill.attrs.elementAt(0);
                    entry[1] = (DynamicValue) skill.attrs.elementAt(3);
                    entry[2] = (DynamicValue) skill.attrs.elementAt(1);
                    entry[3] = (DynamicValue) skill.attrs.elementAt(4);
                    entry[4] = (DynamicValue) skill.attrs.elementAt(11);
                    list.addElement(entry);
                }

                break;
            }
            case 33:
            {
                sender.getShortValue(1);
                break;
            }
            case 43:
            {
                byte result;

                if ((result = sender.getByteValue(5)) == 1)
                {
                    SkillRegistry.getInstance();
                    break;
                }

                SkillRegistry.getInstance();
                break;
            }
            case 52:
                for (int i = 0; i < sender.values.size(); i++) {}
                break;
            default:
                break;
        }

        BaseScreen skillScreen;

        if ((skillScreen = ScreenManager.getInstance().findByPage(47)) == null)
        {
            return;
        }

        DialogHost.getInstance();
        DialogHost.refreshSkillPanel(skillScreen);
    }

    /**
     * Writes attribute changes to a CharacterSprite the player owns, looked up first among owned
     * entries and then among mounts. Int 1 counts (attribute, value) pairs from 2 + 2i. Attribute
     * 5 also decides whether the sprite is the player's active one. Open pages 233 and 47 are
     * redrawn afterwards; without page 233 the method ends before either.
     */
    private static void handleItemStack(PacketSender sender)
    {
        SkillRegistry.getInstance();
        CharacterSprite skill;

        if ((skill = SkillRegistry.findOwned(sender.getIntValue(0))) == null)
        {
            SkillRegistry.getInstance();
            skill = SkillRegistry.findMount(sender.getIntValue(0));
        }

        if (skill == null)
        {
            return;
        }

        int count = sender.getIntValue(1);

        for (int i = 0; i < count; i++)
        {
            int attr = sender.getIntValue(2 + i * 2);
            int value = sender.getIntValue(3 + i * 2);

            if (attr < skill.attrs.size())
            {
                ((DynamicValue) skill.attrs.elementAt(attr)).setValue(value);
            }

            if (attr != 4 && attr == 5)
            {
                // A value of 1 while the player's leader flag is positive sets the frame colour.
                if (value == 1 && GameWorld.player.getLeaderFlag() > 0)
                {
                    skill.frame = Config.colors[3];
                }

                BaseScreen skillScreen = ScreenManager.getInstance().findByPage(47);

                // Sprites whose speed ends in 1 are never made active here. For other sprites,
                // range 1 makes it the player's sprite, and any other range removes it if it was,
                // clearing the queue, the pet items and the team view.
                if (skill.getSpeed() % 10 != 1)
                {
                    if (skill.getRange() == 1)
                    {
                        GameWorld.player.skill = skill;
                    }
                    else if (GameWorld.player.skill != null && GameWorld.player.skill.getId() == skill.getId())
                    {
                        GameWorld.player.skill = null;
                        GameWorld.entities.removeElement(GameWorld.player.skill);
                        GameWorld.skillQueue.removeAllElements();
                        GameWorld.petItems.removeAllElements();
                        GameWorld.refreshTeam();
                    }
                }

                if (skillScreen != null)
                {
                    if (skillScreen.getSlot(1).intValue() != 0)
                    {
                        skillScreen.getSlot(1);
                    }

                    SkillRegistry.getInstance();
                    SkillRegistry.refreshList();
                }
            }
        }

        BaseScreen listScreen;

        if ((listScreen = ScreenManager.getInstance().findByPage(233)) == null)
        {
            return;
        }

        DialogHost.getInstance().refreshSkillList(listScreen);
        BaseScreen skillScreen;

        if ((skillScreen = ScreenManager.getInstance().findByPage(47)) == null)
        {
            return;
        }

        DialogHost.getInstance();
        DialogHost.refreshSkillPanel(skillScreen);
    }

    /**
     * Modes 1, 10 and 15 act on the sprite with id int 1 found by findAny. Its list is heroes when
     * its speed ends in 0 and heroReserves otherwise. Mode 1 removes it from that list, 15
     * replaces attribute 3 with value 2 and relabels it, and 10 sets its active state from value
     * 2. Pages 233 and 47 and the groups are redrawn afterwards. Other modes go to DialogHost.
     */
    private static void handleSkillOperation(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 1:
            case 10:
            case 15:
            {
                int skillId = sender.getIntValue(1);
                SkillRegistry.getInstance();
                CharacterSprite skill;

                if ((skill = SkillRegistry.findAny(skillId)) == null)
                {
                    return;
                }

                Vector list;

                if (skill.getSpeed() % 10 == 0)
                {
                    list = GameWorld.heroes;
                }
                else
                {
                    list = GameWorld.heroReserves;
                }

                if (mode == 1)
                {
                    for (int i = list.size() - 1; i >= 0; i--)
                    {
                        CharacterSprite existing;

                        if ((existing = (CharacterSprite) list.elementAt(i)).getId() == skillId)
                        {
                            list.removeElementAt(i);
                            SkillRegistry.getInstance();
                            SkillRegistry.refreshList();
                            break;
                        }
                    }
                }
                else if (mode == 15)
                {
                    skill.attrs.setElementAt(sender.values.elementAt(2), 3);
                    skill.label = skill.getLabel();

                    if (skill.getSpeed() % 10 == 0)
                    {
                        SkillRegistry.getInstance();
                        SkillRegistry.refreshList();
                    }
                    else
                    {
                        SkillRegistry.getInstance();
                        SkillRegistry.refreshList();
                    }
                }
                else if (mode == 10)
                {
                    // Any state other than 1 clears the sprite when it is currently active;
                    // otherwise states 1 and 3 make it active at the player's position. So state 3
                    // activates an inactive sprite but clears the active one. The state is stored
                    // as attribute 5 either way.
                    if (((DynamicValue) sender.values.elementAt(2)).intValue() != 1 && GameWorld.player.skill != null && GameWorld.player.skill.getId() == skill.getId())
                    {
                        GameWorld.player.skill = null;
                        GameWorld.petItems.removeAllElements();
                        GameWorld.refreshTeam();
                    }
                    else if (((DynamicValue) sender.values.elementAt(2)).intValue() == 1 || ((DynamicValue) sender.values.elementAt(2)).intValue() == 3)
                    {
                        GameWorld.player.skill = skill;
                        skill.setPosition(GameWorld.player.x, GameWorld.player.y);
                    }

                    skill.attrs.setElementAt(sender.values.elementAt(2), 5);
                }

                if (ScreenManager.getInstance().findByPage(233) != null)
                {
                    DialogHost.getInstance().refreshSkillList(ScreenManager.getInstance().findByPage(233));
                }

                DialogHost.getInstance().refreshGroups();

                if (ScreenManager.getInstance().findByPage(47) != null)
                {
                    DialogHost.getInstance();
                    DialogHost.refreshSkillPanel(ScreenManager.getInstance().findByPage(47));
                    return;
                }

                break;
            }
            case 92:
                DialogHost.getInstance().handleSkillLearn(sender);
                return;
            case 95:
            case 96:
                DialogHost.getInstance().handleSkillTrade(mode, UiUtil.readItems(sender));
                return;
            case 98:
                DialogHost.getInstance().handleSkillUpgrade(sender);
                return;
            case 99:
            {
                DialogHost.getInstance();
                DialogHost.handleRankData(sender, 2);
                break;
            }
            case 100:
            case 102:
            case 107:
            {
                DialogHost.getInstance();
                DialogHost.handleSkillEvents(sender);
                return;
            }
            case 101:
            {
                DialogHost.getInstance();
                ScreenManager.getInstance().handleCommand(275);
                ScreenManager.getInstance().handleCommand(233);
                return;
            }
            case 103:
                DialogHost.getInstance().handleSkillReset(sender);
                return;
            case 106:
                DialogHost.getInstance().handleSkillSwap(sender);
                return;
            default:
                break;
        }
    }

    /**
     * Modes 1, 2 and 8 show an item notice. Mode 2 passes int 3 as the Item constructor's second
     * argument and the others pass it as the first; int 5 is the fourth. String 4 is the name,
     * string 1 the description and string 2 the owner name.
     */
    private static void handleItemCreate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        byte mode;

        switch (mode = sender.getByteValue(0))
        {
            case 1:
            case 2:
            case 8:
            {
                Item item;

                if (mode == 2)
                {
                    item = new Item(0, sender.getIntValue(3), 1, sender.getIntValue(5));
                }
                else
                {
                    item = new Item(sender.getIntValue(3), 0, 1, sender.getIntValue(5));
                }

                item.name = sender.getStringValue(4);
                item.description = sender.getStringValue(1);
                item.ownerName = sender.getStringValue(2);
                DialogHost.getInstance();
                DialogHost.showItemNotice(item, (short) mode);
                break;
            }
            default:
                break;
        }
    }

    private static void handleMapNotice(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 63:
                DialogHost.getInstance().handleMapEvent(sender);
                break;
            case 41:
                ScreenManager.getInstance().handleCommand(215);
                ScreenManager.getInstance().handleCommand(236);
                return;
            case 49:
            case 50:
            case 61:
                ScreenManager.getInstance().handleCommand(213);
                return;
            case 83:
                DialogHost.getInstance().handleMapReward(sender);
                return;
            case 86:
            {
                DialogHost.getInstance();
                DialogHost.handleMapResult(sender);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Mode 3 removes item int 1 unless byte 2 is -55, which marks it failed. Mode 56 moves items
     * to new slots from pairs at 2 + 2i. Modes 150 and 154 go to DialogHost and 152 shows a
     * message. The views are refreshed for every mode.
     */
    private static void handleInventoryUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 3:
            {
                int itemId = sender.getIntValue(1);
                byte result;

                if ((result = sender.getByteValue(2)) == -55)
                {
                    DialogHost.getInstance().markItemFailed(itemId);
                    break;
                }

                DialogHost.getInstance();
                DialogHost.removeItem(itemId);
                break;
            }
            case 56:
            {
                short count = sender.getShortValue(1);

                for (int i = 0; i < count; i++)
                {
                    DialogHost.getInstance();
                    Item item;

                    if ((item = DialogHost.findItem(sender.getIntValue(i * 2 + 2))) != null)
                    {
                        item.slot = sender.getShortValue(i * 2 + 3);
                    }
                }

                break;
            }
            case 150:
                DialogHost.getInstance().handleItemSort(sender);
                break;
            case 152:
            {
                ScreenManager.getInstance().openMessage("\u4ed3\u5e93\u6574\u7406\u6210\u529f\uff01");
                break;
            }
            case 154:
                DialogHost.getInstance().handleItemMerge(sender);
                break;
            default:
                break;
        }

        BaseScreen inventoryScreen;

        if ((inventoryScreen = ScreenManager.getInstance().findByPage(5)) != null)
        {
            DialogHost.getInstance().refreshInventory(inventoryScreen);
            ScreenManager.getInstance().handleCommand(9);
        }

        BaseScreen equipScreen;

        if ((equipScreen = ScreenManager.getInstance().findByPage(208)) != null)
        {
            DialogHost.getInstance().refreshEquipPanel(equipScreen);
        }

        DialogHost.getInstance();
        DialogHost.refreshItemViews();
    }

    private static void handleForgeUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);

        switch (sender.getByteValue(0))
        {
            case 1:
                DialogHost.getInstance().handleForgeResult(sender);
                return;
            case 12:
                DialogHost.getInstance().handleForgeList(sender);
                break;
            default:
                break;
        }
    }

    private static void handleEcho(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        sender.getByteValue(0);
    }

    private static void handleShortAck(PacketSender sender)
    {
        sender.getShortValue(0);
    }

    private static void handleTaskCheck(PacketSender sender)
    {
        byte mode;

        switch (mode = sender.getByteValue(0))
        {
            case 2:
            {
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(53)) == null)
                {
                    return;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Menu modes. 27 and 30 go to DialogHost, 31 opens page 304 and fills it, and 32 to 34 refill
     * it only when it is open. 40 floats gain numbers over a unit, 41 builds the blessing text,
     * and 52 updates the wish display on page 3.
     */
    private static void handleOpenMenu(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        BaseScreen menuScreen = ScreenManager.getInstance().findByPage(304);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 27:
            {
                DialogHost.getInstance();
                DialogHost.handleMenuList(sender);
                return;
            }
            case 30:
            {
                DialogHost.getInstance();
                DialogHost.handleMenuRefresh(sender);
                GameMain.setNetworkWait(false, false);
                return;
            }
            case 31:
            case 32:
            case 33:
            case 34:
                if (mode == 31)
                {
                    BaseScreen newScreen = ScreenManager.getInstance().openPage(304);
                    DialogHost.getInstance().fillMenuPage(sender, newScreen);
                    return;
                }

                if (menuScreen != null)
                {
                    DialogHost.getInstance().fillMenuPage(sender, menuScreen);
                }

                break;
            case 35:
                DialogHost.getInstance().handleMenuExchange(sender);
                return;
            case 36:
                DialogHost.getInstance().handleMenuPurchase(sender);
                return;
            case 38:
                ScreenManager.getInstance().handleCommand(155);
                return;
            case 40:
            {
                int unitId;
                GameUnit actor;

                if ((unitId = sender.getIntValue(3)) == GameWorld.player.getId())
                {
                    actor = GameWorld.player;
                }
                else
                {
                    actor = GameWorld.findActor(unitId);
                }

                if (actor == null)
                {
                    return;
                }

                // A fresh effects list replaces any earlier numbers. Each non-zero amount adds one
                // label at the unit's screen position moved 5 left and 100 up.
                actor.effects = new Vector<>();
                int experience = sender.getIntValue(1);
                int knowledge = sender.getIntValue(2);

                if (experience != 0)
                {
                    NumberLabel number;
                    (number = new NumberLabel(12, 12, 2, 0, 0)).setValue(experience, true);
                    number.setLabel("\u7ecf\u9a8c");
                    number.setPosition(actor.getScreenX() - 5, actor.getScreenY() - 100);
                    actor.effects.addElement(number);
                }

                if (knowledge != 0)
                {
                    NumberLabel number;
                    (number = new NumberLabel(12, 12, 1, 0, 0)).setValue(knowledge, true);
                    number.setLabel("\u5b66\u8bc6");
                    number.setPosition(actor.getScreenX() - 5, actor.getScreenY() - 100);
                    actor.effects.addElement(number);
                    return;
                }

                break;
            }
            case 41:
            {
                short knowledge = sender.getShortValue(1);
                short experience = sender.getShortValue(2);
                Settings.getInstance().blessingText = new StringBuffer()
                        .append("      \u751f\u547d\u4e4b\u6811\u7684\u795d\u798f_ _\u83b7\u5f97\u603b\u5b66\u8bc6:")
                        .append(knowledge).append("_ _\u83b7\u5f97\u603b\u7ecf\u9a8c:").append(experience).toString();
                return;
            }
            case 42:
            {
                DialogHost.getInstance();
                DialogHost.handleMenuGift(sender);
                return;
            }
            case 50:
            {
                DialogHost.getInstance();
                DialogHost.handleMenuBonus(sender);
                return;
            }
            case 52:
            {
                BaseScreen mainScreen = ScreenManager.getInstance().findByPage(3);
                String text = new StringBuffer().append("\u3010\u5df2\u6295\u5165\u8bb8\u613f\u5e01")
                        .append(sender.getIntValue(1)).append("/").append(sender.getIntValue(2)).append("\u3011").toString();

                // Control 17 shows the amounts when int 2 is above 0 and is hidden otherwise.
                // Either way it keeps the target map int 3 and position shorts 4 and 5, with state
                // 100. Page 3 must be open.
                if (sender.getIntValue(2) > 0)
                {
                    mainScreen.showControl(17);
                    ((Icon) mainScreen.getControl(17)).setText(text);
                    ((Icon) mainScreen.getControl(17)).setColor(Config.colors[6]);
                }
                else
                {
                    mainScreen.hideControl(17);
                }

                DialogHost.getInstance().wishPosX = sender.getShortValue(4);
                DialogHost.getInstance().wishPosY = sender.getShortValue(5);
                ((Icon) mainScreen.getControl(17)).state = 100;
                ((Icon) mainScreen.getControl(17)).targetMapId = sender.getIntValue(3);
                ((Icon) mainScreen.getControl(17)).targetX = sender.getShortValue(4);
                ((Icon) mainScreen.getControl(17)).targetY = sender.getShortValue(5);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Mode 1 hands the result to DialogHost. Any other mode calls sendStart, but only while the
     * battle screen is open, page 6 is closed and no result dialog is showing.
     */
    private static void handleBattleEnd(PacketSender sender)
    {
        short mode;

        if ((mode = sender.getShortValue(0)) == 1)
        {
            DialogHost.getInstance().handleBattleResult(sender, (BattleUnit) null);
            return;
        }

        BattleScreen battle;

        if ((battle = (BattleScreen) ScreenManager.getInstance().findByPage(24)) != null && ScreenManager.getInstance().findByPage(6) == null && battle.resultDialog == null)
        {
            BattleScreen.sendStart(battle);
        }
    }

    /**
     * Adds a battle unit. Short 13 picks its kind: 4, 1 (given a base animation from template int
     * 2) or 2; other kinds are ignored. Every value is kept as an attribute. Unless mode is 2, the
     * unit is stored under int 15. Mode 1 requires the battle screen to be open, and mode 2 passes
     * the unit to the battle result instead.
     */
    private static void handleUnitSpawn(PacketSender sender)
    {
        BattleScreen battle = (BattleScreen) ScreenManager.getInstance().findByPage(24);
        short mode = sender.getShortValue(0);
        short unitKind = sender.getShortValue(13);
        int slot = sender.getIntValue(15);
        sender.getByteValue(19);
        BattleUnit unit = null;

        if (unitKind == 4)
        {
            unit = new BattleUnit(0, 0, (byte) 1, sender.getIntValue(2), 0, 4, 2, sender.getIntValue(1), sender.getStringValue(11));
        }
        else if (unitKind == 1)
        {
            (unit = new BattleUnit(0, 0, (byte) 3, sender.getIntValue(2), sender.getShortValue(7), 1, sender.getIntValue(4), sender.getIntValue(1), sender.getStringValue(11))).display = Animation.create("102000",
                    Config.resourcePaths[3], 0);
            Animation.applyBase(unit.display, unit.getTypeGroup(), unit.getSubType(), sender.getIntValue(2));
        }
        else if (unitKind == 2)
        {
            unit = new BattleUnit(0, 0, (byte) 3, sender.getIntValue(2), 0, 2, sender.getIntValue(4), sender.getIntValue(1), sender.getStringValue(11));
        }

        if (unit == null)
        {
            return;
        }

        for (int i = 0; i < sender.values.size(); i++)
        {
            unit.attrs.addElement(sender.values.elementAt(i));
        }

        // The unit whose attribute 15 is the player's id sets BattleScreen.playerSide to its
        // attribute 8.
        if (unit.getAttrValue(15) == GameWorld.player.getId())
        {
            BattleScreen.playerSide = unit.getAttr(8);
        }

        if (mode != 2)
        {
            GameWorld.battleUnits.put(slot, unit);
        }

        unit.playStateAnim();

        switch (mode)
        {
            case 0:
                if (battle != null)
                {
                    battle.refreshUnits();
                }
                break;
            case 1:
                battle.refreshUnits();
                return;
            case 2:
                DialogHost.getInstance().handleBattleResult(sender, unit);
                return;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Team messages by mode; page 15's team panel is redrawn after any of them. Invitations (mode
     * 2) and applications (mode 6) ask the player with a dialog bound to command 1023 that carries
     * the other player's id. An invitation that arrives while page 91 is open is answered at once
     * with 1023 mode 4.
     */
    private static void handleTeamInvite(PacketSender sender)
    {
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 1:
                DialogHost.getInstance().showTeamMember(sender.getIntValue(1));
                break;
            case 2:
            {
                int inviterId = sender.getIntValue(1);

                if (ScreenManager.getInstance().findByPage(91) != null)
                {
                    PacketSender.getInstance();
                    PacketSender.sendPacket(1023, new ShortValue((short) 4), new IntItem(inviterId), true);
                    break;
                }

                String inviterName = sender.getStringValue(2);
                sender.getByteValue(5);
                short level = sender.getShortValue(3);
                UiUtil.splitString(Widget.replaceText("Menpai", "str3", "data1"), ",");
                String[] labels = {inviterName, new StringBuffer().append("Lv").append(level).toString()};
                // The id value object from the packet itself is kept in GameWorld.inviteId and
                // passed as the dialog's parameter.
                GameWorld.inviteId = (DynamicValue) sender.values.elementAt(1);
                sender.getByteValue(6);
                StringBuffer buffer;
                StringBuffer message = UiUtil.appendString(buffer = UiUtil.appendString((StringBuffer) null,
                        new StringBuffer().append("*6").append(inviterName).toString()),
                        "\u9080\u8bf7\u4f60\u8fdb\u5165\u961f\u4f0d,\u662f\u5426\u540c\u610f\uff1f");
                DynamicValue[] params = new DynamicValue[1];
                params[0] = (DynamicValue) sender.values.elementAt(1);
                DynamicValue[] command = {new DynamicValue(1023), new DynamicValue(400003), new DynamicValue(-1), new DynamicValue(1)};
                DialogHost.getInstance();
                DialogHost.showDialog(message.toString(), command[0], command[1], command[2], command[3], params, true, null, null);
                break;
            }
            case 4:
            {
                int memberId = sender.getIntValue(1);
                DialogHost.getInstance().invitations.addElement(new DynamicValue(memberId));
                break;
            }
            case 6:
            {
                int applicantId = sender.getIntValue(1);
                String applicantName = sender.getStringValue(2);
                short level = sender.getShortValue(3);
                StringBuffer buffer;
                StringBuffer message = UiUtil.appendString(buffer = UiUtil.appendString((StringBuffer) null,
                        new StringBuffer().append("*6").append(applicantName).append(" LEV:").append(level)
                        .append(" \u95e8\u6d3e\uff1a").toString()),
                        "\u7533\u8bf7\u52a0\u4eba\u4f60\u7684\u961f\u4f0d,\u662f\u5426\u540c\u610f\uff1f");
                DynamicValue[] params;
                (params = new DynamicValue[1])[0] = new DynamicValue(applicantId);
                DynamicValue[] command = {new DynamicValue(1023), new DynamicValue(400003), new DynamicValue(-1), new DynamicValue(1)};
                DialogHost.getInstance();
                DialogHost.showDialog(message.toString(), command[0], command[1], command[2], command[3], params, true, null, null);
                break;
            }
            case 11:
                // Mode 11 sets the team size to 5, which also sizes the member array in
                // handleAreaEffect.
                Config.maxTeamSize = 5;
                DialogHost.getInstance().openTeamPanel();
                break;
            case 12:
            {
                int memberId = sender.getIntValue(1);
                DialogHost.getInstance();
                DialogHost.removeMember(memberId);
                break;
            }
            case 13:
                Settings.teamMode = sender.getByteValue(1);
                UiUtil.saveSettings();
                break;
            case 17:
                GameWorld.player.autoPathing = true;
                break;
            case 18:
                // Mode 18 turns on auto pathing only when DialogHost reports no movement; mode 17
                // turns it on in every case.
                if (!DialogHost.getInstance().isMoving())
                {
                    GameWorld.player.autoPathing = true;
                }
                break;
            case 19:
            {
                int memberId = sender.getIntValue(1);
                byte state = sender.getByteValue(2);
                DialogHost.getInstance().updateMemberState(memberId, state);
                break;
            }
            case 34:
                DialogHost.getInstance().handleTeamData(sender);
                break;
            case 35:
                DialogHost.getInstance().handleTeamData(sender);
                break;
            case 63:
            {
                sender.getByteValue(1);
                break;
            }
            default:
                break;
        }

        BaseScreen teamScreen;

        if ((teamScreen = ScreenManager.getInstance().findByPage(15)) != null)
        {
            DialogHost.getInstance().refreshTeamPanel();
        }
    }

    private static void handleRewardPanel(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 1:
            {
                BaseScreen screen;
                (screen = ScreenManager.getInstance().openPage(205)).setSlot(0, UiUtil.readItems(sender));
                screen.setSlot(1, new DynamicValue(sender.getIntValue(1)));
                screen.setSlot(2, new DynamicValue(0));
                DialogHost.getInstance().showRewardPanel(screen);
                return;
            }
            case 6:
                return;
            case 7:
            {
                BaseScreen screen = ScreenManager.getInstance().openPage(237);
                DialogHost.getInstance().fillRewardPage(screen, sender);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Maintains the friend, blacklist and enemy lists by mode and redraws the friend view. Friend
     * rows are five values. Mode 7 adds rows from 2 + 5i, first removing any row with the same id
     * so each id appears once. Mode 8 sets column 2 of every row with the id, and mode 9 sets
     * column 4 of the first. Modes 10 and 11 append rows to the blacklist and enemy lists without
     * checking for repeats.
     */
    private static void handleResourceUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode = sender.getShortValue(0);
        ScreenManager.getInstance().findByPage(12);

        switch (mode)
        {
            case 1:
            {
                int friendId = sender.getIntValue(1);
                String friendName = sender.getStringValue(2);
                DialogHost.getInstance().addFriend(friendId, friendName);
                break;
            }
            case 4:
            {
                DialogHost.getInstance();
                DialogHost.removeFriend(sender.getIntValue(1));
                break;
            }
            case 6:
            {
                DialogHost.getInstance();
                DialogHost.setFriendOnline(sender.getIntValue(1));
                break;
            }
            case 7:
            {
                byte count = sender.getByteValue(1);

                for (byte i = 0; i < count; i++)
                {
                    DynamicValue[] friend = UiUtil.sliceList(5, 2 + i * 5, sender);
                    DialogHost.getInstance();
                    DialogHost.removeFriend(friend[0].intValue());
                    GameWorld.friends.addElement(friend);
                }

                break;
            }
            case 8:
            {
                int friendId = sender.getIntValue(1);
                int status = sender.getIntValue(2);
                int size = GameWorld.friends.size();

                for (int i = 0; i < size; i++)
                {
                    DynamicValue[] friend = (DynamicValue[]) GameWorld.friends.elementAt(i);

                    if (friendId == friend[0].intValue())
                    {
                        friend[2] = new DynamicValue(status);
                    }
                }

                break;
            }
            case 9:
            {
                int size = GameWorld.friends.size();
                int friendId = sender.getIntValue(1);
                int i = 0;

                while (true)
                {
                    if (i >= size)
                    {
                        DialogHost.getInstance().refreshFriends();
                        return;
                    }

                    DynamicValue[] friend;

                    if (((IntItem) (friend = (DynamicValue[]) GameWorld.friends.elementAt(i))[0]).value == friendId)
                    {
                        ((IntItem) friend[4]).value = sender.getIntValue(2);
                        DialogHost.getInstance().refreshFriends();
                        return;
                    }

                    i++;
                }
            }
            case 10:
            {
                byte count = sender.getByteValue(1);

                for (byte i = 0; i < count; i++)
                {
                    DynamicValue[] entry = UiUtil.sliceList(5, 2 + i * 5, sender);
                    GameWorld.blacklist.addElement(entry);
                }

                break;
            }
            case 11:
            {
                byte count = sender.getByteValue(1);

                for (byte i = 0; i < count; i++)
                {
                    DynamicValue[] entry = UiUtil.sliceList(5, 2 + i * 5, sender);
                    GameWorld.enemies.addElement(entry);
                }

                break;
            }
            case 12:
            {
                DialogHost.getInstance();
                DialogHost.removeEnemy(sender.getIntValue(1));
                break;
            }
            default:
                break;
        }

        DialogHost.getInstance().refreshFriends();
    }

    /**
     * Moves a group. Int 0 is the leader, byte 5 counts member ids from value 6, byte 2 is the
     * mode, and shorts 3 and 4 are the target in hundredths of a cell. Mode 3 teleports the leader
     * and each member found to the target tile; other modes hand the group to DialogHost.moveTeam.
     * The member count must not exceed Config.maxTeamSize, which sizes the array.
     */
    private static void handleAreaEffect(PacketSender sender)
    {
        byte count = sender.getByteValue(5);
        IntItem[] members = new IntItem[Config.maxTeamSize];

        for (int i = 0; i < count; i++)
        {
            members[i] = (IntItem) sender.values.elementAt(i + 5 + 1);
        }

        byte mode = sender.getByteValue(2);
        int pixelX = (sender.getShortValue(3) * TileSprite.cellWidth + 50) / 100;
        int pixelY = (sender.getShortValue(4) * TileSprite.cellWidth + 50) / 100;

        if (mode == 3)
        {
            // Index -1 stands for the leader, so the loop covers count + 1 units.
            for (int i = -1; i < count; i++)
            {
                int unitId;

                if (i == -1)
                {
                    unitId = sender.getIntValue(0);
                }
                else
                {
                    IntItem member;
                    unitId = (member = members[i]).value;
                }

                GameUnit actor;

                if (unitId == GameWorld.player.getId())
                {
                    actor = GameWorld.player;
                }
                else
                {
                    actor = GameWorld.findActor(unitId);
                }

                if (actor != null)
                {
                    int tileX = pixelX / TileSprite.cellWidth;
                    int tileY = pixelY / TileSprite.cellWidth;
                    sender.getByteValue(1);
                    GameUnit.teleport(actor, tileX, tileY);
                }
            }

            return;
        }

        DialogHost.getInstance().moveTeam(sender.getIntValue(0), sender.getByteValue(1), pixelX / TileSprite.cellWidth, pixelY / TileSprite.cellHeight, members);
    }

    /**
     * Builds the team lists. Mode 0 reads members of twelve values, a buff count, and two values
     * per buff. GameWorld.teamInfo receives the id and the buff array in turn, and teamMembers
     * receives the twelve values. A member whose actor has flag 0x40 goes to the front, and each
     * insertion is followed by sortMembers. Mode 2 adds ten-value members, mode 5 sets column 10
     * of one member, and page 15 is redrawn afterwards.
     */
    private static void handleGroupList(PacketSender sender)
    {
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 0:
            {
                byte count = sender.getByteValue(1);
                int offset = 0;

                for (byte i = 0; i < count; i++)
                {
                    DynamicValue[] member = new DynamicValue[12];

                    for (int j = 0; j < 12; j++)
                    {
                        // Positions shift by the buffs of earlier members. Member 0 occupies
                        // values 2-13 with its buff count at 14; with one buff its pair is at
                        // 15-16, and member 1 starts at 13 + 2 + 2 = 17.
                        member[j] = (DynamicValue) sender.values.elementAt(i * 13 + offset * 2 + 2 + j);
                    }

                    int buffCount = ((DynamicValue) sender.values.elementAt(i * 13 + offset * 2 + 2 + 12)).intValue();
                    // The buff array holds the count first, then the value pairs, so one buff
                    // gives three elements.
                    DynamicValue[] buffs;
                    (buffs = new DynamicValue[buffCount * 2 + 1])[0] = new ByteValue(buffCount);

                    for (int j = 0; j < buffCount << 1; j++)
                    {
                        buffs[j + 1] = (DynamicValue) sender.values.elementAt(i * 13 + offset * 2 + 2 + 13 + j);
                    }

                    offset += buffCount;
                    GameUnit actor;

                    if ((actor = GameWorld.findActor(member[0].intValue())) != null && (actor.getFlags() & 0x40) != 0)
                    {
                        GameWorld.teamInfo.insertElementAt(member[0], 0);
                        GameWorld.teamInfo.insertElementAt(buffs, 1);
                        GameWorld.teamMembers.insertElementAt(member, 0);
                    }
                    else
                    {
                        GameWorld.teamInfo.addElement(member[0]);
                        GameWorld.teamInfo.addElement(buffs);
                        GameWorld.teamMembers.addElement(member);
                    }

                    DialogHost.getInstance();
                    DialogHost.sortMembers(GameWorld.teamMembers);
                }

                break;
            }
            case 1:
            {
                int memberId = sender.getIntValue(1);
                byte state = sender.getByteValue(2);
                DialogHost.getInstance().updateMemberState(memberId, state);
                break;
            }
            case 2:
            {
                byte count = sender.getByteValue(1);

                for (byte i = 0; i < count; i++)
                {
                    // Mode 2 members fill only the first ten of twelve columns, and the actor for
                    // each id must be on the map.
                    DynamicValue[] member = new DynamicValue[12];

                    for (int j = 0; j < 10; j++)
                    {
                        member[j] = (DynamicValue) sender.values.elementAt(i * 10 + 2 + j);
                    }

                    GameUnit actor;

                    if (((actor = GameWorld.findActor(member[0].intValue())).getFlags() & 0x40) != 0)
                    {
                        GameWorld.teamMembers.insertElementAt(member, 0);
                    }
                    else
                    {
                        GameWorld.teamMembers.addElement(member);
                    }

                    DialogHost.getInstance();
                    DialogHost.sortMembers(GameWorld.teamMembers);
                }

                break;
            }
            case 4:
                DialogHost.getInstance().handleMemberLeave(sender);
                break;
            case 5:
            {
                int size = GameWorld.teamMembers.size();
                int i = 0;

                while (true)
                {
                    if (i >= size)
                    {
                        break;
                    }

                    DynamicValue[] member;

                    if ((member = (DynamicValue[]) GameWorld.teamMembers.elementAt(i))[0].intValue() == sender.getIntValue(1))
                    {
                        member[10] = new DynamicValue(sender.getByteValue(2));
                        break;
                    }

                    i++;
                }

                break;
            }
            default:
                break;
        }

        BaseScreen teamScreen;

        if ((teamScreen = ScreenManager.getInstance().findByPage(15)) != null)
        {
            DialogHost.getInstance().refreshTeamPanel();
        }
    }

    /**
     * Updates names and titles by mode, for the player or another actor, each kept in its own
     * attrs slot. Mode 28 sets a title (slot 42 for the player, 20 for others) and reloads the
     * model. Mode 1 sets the player's slot 20. Mode 3 sets a guild name in slot 16, or slot 38 for
     * the player when no actor matches. Mode 27 replaces slot 8 and rebuilds the label, and mode
     * 29 renames a unit.
     */
    private static void handleNameUpdate(PacketSender sender)
    {
        byte mode;

        if ((mode = sender.getByteValue(0)) == 28)
        {
            String title = sender.getStringValue(2);
            GameUnit actor;

            if (GameWorld.player.getId() == sender.getIntValue(1))
            {
                ((TextItem) (actor = GameWorld.player).attrs.elementAt(42)).setValue(title);
                BaseScreen equipScreen = ScreenManager.getInstance().findByPage(8);

                // Control 35 on page 8 switches between two labels depending on whether the new
                // title is empty.
                if (title.equals("") && equipScreen != null)
                {
                    ((Icon) equipScreen.getControl(35)).setText("\u4f7f\u7528");
                }
                else if (equipScreen != null)
                {
                    ((Icon) equipScreen.getControl(35)).setText("\u505c\u7528");
                }
            }
            else
            {
                ((TextItem) (actor = GameWorld.findActor(sender.getIntValue(1))).attrs.elementAt(20)).setValue(title);
            }

            sender.getIntValue(3);
            actor.reloadModel();
            return;
        }

        if (mode == 1)
        {
            String title = sender.getStringValue(1);
            ((TextItem) GameWorld.player.attrs.elementAt(20)).setValue(title);
            return;
        }

        if (mode == 3)
        {
            GameUnit actor = GameWorld.findActor(sender.getIntValue(1));
            String guildName = sender.getStringValue(2);

            if (actor == null)
            {
                if (sender.getIntValue(1) == GameWorld.player.getId())
                {
                    GameWorld.player.attrs.setElementAt(new TextItem(guildName), 38);
                }

                return;
            }

            actor.attrs.setElementAt(new TextItem(guildName), 16);
        }
        else
        {
            if (mode == 28)
            {
                String title = sender.getStringValue(1);
                ((TextItem) GameWorld.player.attrs.elementAt(42)).setValue(title);
                GameWorld.player.reloadModel();
                return;
            }

            if (mode == 27)
            {
                int unitId;
                GameUnit actor;

                if ((actor = GameWorld.findActor(unitId = sender.getIntValue(1))) != null)
                {
                    actor.attrs.setElementAt(sender.values.elementAt(2), 8);
                    actor.label = actor.buildName();
                }

                return;
            }

            if (mode == 29)
            {
                int unitId = sender.getIntValue(1);
                GameMain.setNetworkWait(false, false);

                if (GameWorld.player.getId() == unitId)
                {
                    GameWorld.player.label = sender.getStringValue(2);
                    ((TextItem) GameWorld.player.attrs.elementAt(4)).setValue(sender.getStringValue(2));
                    // After the player is renamed, the saved login credentials are written again
                    // from DialogHost.
                    UiUtil.saveLoginCredential(dialogHost.accountName, dialogHost.password);
                    return;
                }

                // Other units are searched from the end of the entity list, and only the first
                // match is renamed.
                for (int i = GameWorld.entities.size() - 1; i >= 0; i--)
                {
                    GameUnit actor;

                    if ((actor = (GameUnit) GameWorld.entities.elementAt(i)).getId() == unitId)
                    {
                        actor.label = sender.getStringValue(2);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Modes 0 to 4 merge records of thirteen values into GameWorld.mailList, or into systemMail
     * for mode 4, created when missing. Modes 15 and 16 build the two lists on page 8. Many other
     * modes pass to DialogHost, some with a value extracted first.
     */
    private static void handleSkillSlots(PacketSender sender)
    {
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            {
                Vector mail;

                if (mode == 4)
                {
                    if ((mail = GameWorld.systemMail) == null)
                    {
                        mail = new Vector<>();
                    }
                }
                else
                {
                    mail = GameWorld.mailList;
                }

                sender.getIntValue(1);
                sender.getByteValue(2);
                byte count;

                // A count of 0 returns at once. Records start at value 4, one every 13 values.
                if ((count = sender.getByteValue(3)) == 0)
                {
                    return;
                }

                DynamicValue[] first = UiUtil.sliceVector(13, 4, sender.values);

                // A single record replaces the one with the same column 1 and returns, or is
                // appended. Several records are all appended without that check; count 3 reads
                // values 4-16, 17-29 and 30-42.
                if (count == 1)
                {
                    for (int i = 0; i < mail.size(); i++)
                    {
                        DynamicValue[] existing;

                        if ((existing = (DynamicValue[]) mail.elementAt(i))[1].intValue() == first[1].intValue())
                        {
                            mail.setElementAt(first, i);
                            return;
                        }
                    }

                    mail.addElement(first);
                }
                else
                {
                    for (int i = 0; i < count; i++)
                    {
                        mail.addElement(UiUtil.sliceVector(13, 4 + i * 13, sender.values));
                    }
                }

                if (mode == 4)
                {
                    GameWorld.systemMail = mail;
                    return;
                }

                GameWorld.mailList = mail;
                return;
            }
            case 6:
            case 7:
            case 8:
                DialogHost.getInstance().handleSlotEquip(sender);
                return;
            case 11:
                DialogHost.getInstance().handleSlotInfo(sender);
                return;
            case 12:
                DialogHost.getInstance().handleSlotUpgrade(sender);
                return;
            case 14:
            {
                int slotId = sender.getIntValue(1);
                int value = sender.getIntValue(2);
                DialogHost.getInstance().selectSlot(slotId);
                BaseScreen screen;

                if ((screen = ScreenManager.getInstance().findByPage(207)) != null)
                {
                    DialogHost.getInstance().updateSlot(slotId, value, (int) mode);
                    return;
                }

                break;
            }
            case 15:
            case 16:
            {
                BaseScreen equipScreen = ScreenManager.getInstance().findByPage(8);
                byte total = sender.getByteValue(1);
                byte count = sender.getByteValue(2);
                Vector list;

                // Mode 15 uses slot 0 and mode 16 slot 1 of page 8, which must be open. Records
                // are seven values from 3 + 7i, and the list is shown once it reaches the total in
                // byte 1.
                if ((list = mode == 15 ? (Vector) equipScreen.getSlotObject(0) : (Vector) equipScreen.getSlotObject(1)) == null)
                {
                    list = new Vector<>();
                }

                for (int i = 0; i < count; i++)
                {
                    list.addElement(UiUtil.sliceList(7, 3 + i * 7, sender));
                }

                equipScreen.setSlot(mode == 15 ? 0 : 1, list);

                if (total == list.size())
                {
                    DialogHost.getInstance().showRecordList(equipScreen, list);
                    return;
                }

                break;
            }
            case 18:
            {
                DialogHost.getInstance();
                DialogHost.handleSlotGroup(sender);
                return;
            }
            case 19:
                DialogHost.getInstance().handleSlotSwap(sender);
                return;
            case 21:
            case 23:
            case 24:
            case 25:
            {
                int slotId = sender.getIntValue(1);
                int value = 0;

                // Mode 24 passes byte 2, mode 23 passes int 2, and modes 21 and 25 pass 0 to
                // updateSlot together with the mode.
                if (mode == 24)
                {
                    value = sender.getByteValue(2);
                }
                else if (mode == 23)
                {
                    value = sender.getIntValue(2);
                }

                DialogHost.getInstance().updateSlot(slotId, value, (int) mode);
                return;
            }
            case 22:
                DialogHost.getInstance().handleSlotLock(sender);
                return;
            case 26:
                DialogHost.getInstance().handleSlotUnlock(sender);
                return;
            case 29:
            {
                DialogHost.getInstance();
                DialogHost.handleSlotReset(sender);
                return;
            }
            case 30:
                DialogHost.getInstance().handleSlotBuy(sender);
                return;
            case 31:
                DialogHost.getInstance().handleSlotSell(sender);
                return;
            case 32:
                DialogHost.getInstance().handleSlotRefresh(sender);
                return;
            case 35:
            {
                byte state1 = sender.getByteValue(1);
                byte state2 = sender.getByteValue(2);
                int value1 = sender.getIntValue(3);
                int value2 = sender.getIntValue(4);
                DialogHost.getInstance().updateSlotState(state1, state2, value1, value2);
                return;
            }
            case 41:
            {
                DialogHost.getInstance();
                DialogHost.handleRankData(sender, 1);
                return;
            }
            case 42:
            {
                DialogHost.getInstance();
                DialogHost.handleRankData(sender, 3);
                break;
            }
            case 45:
            {
                DialogHost.getInstance();
                DialogHost.handleSlotGift(sender);
                return;
            }
            case 46:
                DialogHost.getInstance().handleSlotHistory(sender);
                return;
            case 47:
            {
                ScreenManager.getInstance().openMessage(new StringBuffer().append("\u83b7\u5f97").append(sender.getStringValue(3)).toString());
                return;
            }
            default:
                break;
        }
    }

    /**
     * Offers a client update. When no screen exists for top id 1, the application exits. Otherwise
     * string 1 is stored as the update address, and a dialog with client strings 253 to 255 is
     * shown over the current screen.
     */
    private static void handleUpdateRequest(PacketSender sender)
    {
        BaseScreen current;

        if ((current = ScreenManager.getInstance().findByPage(ScreenManager.getInstance().getTopId(1))) == null)
        {
            MyMidlet.m_Midlet.exit(true);
            return;
        }

        String[] buttons = {UiUtil.loadClientString(254, 0), UiUtil.loadClientString(255, 0)};
        MyMidlet.m_Midlet.UpdateAddr = sender.getStringValue(1);
        DialogHost.getInstance();
        DialogHost.showDialog(UiUtil.loadClientString(253, 0), null, null, null, null, null, false, buttons, new DialogHost.UpdateOffer(current));
        GameMain.setNetworkWait(false, false);
    }

    /**
     * Gives the player, or a known actor, a fresh particle holder with animation 7458 at its first
     * frame and display flag 1 set. The animation is added only when the holder's item list
     * exists.
     */
    private static void handleSpriteInit(PacketSender sender)
    {
        int unitId = sender.getIntValue(0);
        GameUnit actor;

        if (GameWorld.player != null && GameWorld.player.getId() == unitId)
        {
            actor = GameWorld.player;
        }
        else
        {
            GameUnit found;
            actor = found = GameWorld.findActor(unitId);
        }

        if (actor != null)
        {
            actor.particles = new ItemHolder();
            ItemHolder group = actor.particles;
            String animationId = "7458";
            Animation animation = Animation.create(animationId, Config.resourcePaths[3], 0);

            if (group.items != null && animation != null)
            {
                animation.setFrame(0, 0);
                animation.setFlag(1, true);
                group.items.addElement(animation);
            }
        }
    }

    /**
     * Answers with packet 1012: int 0 echoed, the low 32 bits of the current time XOR int 0, and
     * int 6. With int 0 equal to 5 and time bits of 12, the token is 12 ^ 5 = 9.
     */
    private static void handlePing(PacketSender sender)
    {
        int now;
        int token = (now = (int) System.currentTimeMillis()) ^ sender.getIntValue(0);
        ValueWriter writer;
        (writer = new ValueWriter()).beginShort(1012);
        writer.writeInt(sender.getIntValue(0));
        writer.writeInt(token);
        writer.writeInt(sender.getIntValue(6));
        PacketRouter.session.sendToSecondary(writer.buffer.toByteArray());
    }

    /**
     * Clears the wait only when page 102 is open.
     */
    private static void handleEmptyCheck(PacketSender sender)
    {
        BaseScreen screen;

        if ((screen = ScreenManager.getInstance().findByPage(102)) == null)
        {
            return;
        }

        String text;
        (text = sender.getStringValue(1)).equals("");
        GameMain.setNetworkWait(false, false);
    }

    /**
     * Mode 1 goes to DialogHost. Mode 2 opens page 9, shows the item for template int 2 in its
     * grid, and fills two text lists from strings 4, 5 and 6.
     */
    private static void handleCharacterInfo(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode = sender.getShortValue(0);
        ScreenManager.getInstance().findByPage(8);

        switch (mode)
        {
            case 1:
            {
                DialogHost.getInstance();
                DialogHost.handleCharacterDetail(sender);
                return;
            }
            case 2:
            {
                BaseScreen infoScreen = ScreenManager.getInstance().openPage(9);
                Icon itemBox;
                (itemBox = new Icon("", 0, 0)).setInfo(Item.fromTemplate(sender.getIntValue(2), true));
                ((PagedGrid) infoScreen.getControl(1)).setCell(itemBox, 0);
                ((ScrollList) infoScreen.getControl(2)).clear();
                ((ScrollList) infoScreen.getControl(3)).clear();
                ((ScrollList) infoScreen.getControl(2)).appendTokens(sender.getStringValue(4));
                ((ScrollList) infoScreen.getControl(3))
                        .appendTokens(new StringBuffer().append("\u72b6\u6001\u63cf\u8ff0:_").append(sender.getStringValue(5)).append("_")
                        .append(sender.getStringValue(6)).toString());
                break;
            }
            default:
                break;
        }
    }

    private static void handleBagUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 0:
                DialogHost.getInstance().handleBagList(sender);
                return;
            case 1:
            {
                BaseScreen bagScreen;
                (bagScreen = ScreenManager.getInstance().findByPage(216)).setSlot(0, UiUtil.readItems(sender));
                DialogHost.getInstance();
                DialogHost.refreshBagPanel();
                break;
            }
            default:
                break;
        }
    }

    private static void handleMailUpdate(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 2:
                DialogHost.getInstance().handleMailList(sender);
                return;
            case 3:
            {
                DialogHost.getInstance();
                DialogHost.handleMailRead(sender);
                return;
            }
            case 4:
                DialogHost.getInstance().handleMailDelete(sender);
                return;
            case 5:
            {
                DialogHost.getInstance();
                DialogHost.handleMailSend(sender);
                return;
            }
            case 9:
            {
                DialogHost.getInstance();
                sender.getByteValue(1);
                DialogHost.getInstance().lastMailTime = System.currentTimeMillis();
                break;
            }
            default:
                break;
        }
    }

    private static void handleBattleAction(PacketSender sender)
    {
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                ScreenManager.getInstance().handleCommand(91);
                break;
            case 8:
                if (session.hasFlag(128))
                {
                    return;
                }
                break;
            case 13:
            {
                DialogHost.getInstance();
                DialogHost.handleBattleReward(sender);
                return;
            }
            default:
                break;
        }
    }

    private static void handleTradeList(PacketSender sender)
    {
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 0:
                DialogHost.getInstance().handleTradeOpen(sender);
                return;
            case 1:
                DialogHost.getInstance().handleTradeOffer(sender);
                return;
            case 2:
                DialogHost.getInstance().handleTradeClose(sender);
                break;
            default:
                break;
        }
    }

    private static void handleCritHit(PacketSender sender)
    {
        BaseScreen critScreen = ScreenManager.getInstance().findByPage(255);
        short mode;

        switch (mode = sender.getShortValue(0))
        {
            case 0:
                DialogHost.getInstance().handleCritList(sender);
                return;
            case 1:
            {
                DialogHost.getInstance();
                DialogHost.handleCritDetail(sender);
                return;
            }
            case 5:
            {
                if (critScreen == null)
                {
                    return;
                }

                int amount = sender.getIntValue(1);
                Vector list;
                (list = (Vector) critScreen.getSlotObject(2))
                        .addElement(new TextItem(new StringBuffer().append("\u5c0f\u7206\u51fb+").append(amount).toString()));
                return;
            }
            case 6:
            {
                if (critScreen == null)
                {
                    return;
                }

                int amount = sender.getIntValue(1);
                Vector list;
                (list = (Vector) critScreen.getSlotObject(2))
                        .addElement(new TextItem(new StringBuffer().append("\u5927\u7206\u51fb+").append(amount).toString()));
                break;
            }
            default:
                break;
        }
    }

    private static void handleMarkerAnim(PacketSender sender)
    {
        DialogHost.getInstance().lastMarkerTime = System.currentTimeMillis();

        if (DialogHost.getInstance().markerAnim != null && DialogHost.getInstance().markerAnim.animId != -1 && DialogHost.getInstance().markerAnim.animId == sender.getShortValue(0) % 5 + 7452)
        {
            DialogHost.getInstance().markerAnim.setFrame(0, 0);
            return;
        }

        DialogHost.getInstance().markerAnim = Animation.create(Integer.toString(sender.getShortValue(0) % 5 + 7452), Config.resourcePaths[3], 0);
        DialogHost.getInstance().markerAnim.setFrame(0, 0);
    }

    private static void handleSubAction(PacketSender sender)
    {
        switch (sender.getShortValue(0))
        {
            case 9:
                DialogHost.getInstance().handleSubActionResult(sender);
                break;
            default:
                break;
        }
    }

    private static void handleSearchRoute(PacketSender sender)
    {
        switch (sender.getShortValue(0))
        {
            case 1:
            case 2:
            {
                if (GameWorld.player.facing != -1)
                {
                    return;
                }

                dialogHost.routeSteps = new Vector<>(5);
                byte count = sender.getByteValue(1);

                for (int i = 0; i < count; i++)
                {
                    DynamicValue[] step = UiUtil.sliceList(4, 2 + (i << 2), sender);
                    dialogHost.routeSteps.addElement(step);
                }

                DialogHost.getInstance();
                new StringBuffer().append("\u5bfb\u8def==").append(sender.values).toString();
                ScreenManager.getInstance().clearStack(0);
                dialogHost.followRoute();
                return;
            }
            case 5:
                return;
            case 6:
            {
                PacketSender.getInstance();
                PacketSender.sendPacket(1608, new ShortValue((short) 2), new IntItem(210001), new IntItem(2), new IntItem(sender.getIntValue(1)), new IntItem(sender.getIntValue(2)));
                return;
            }
            case 8:
            {
                sender.getByteValue(1);
                break;
            }
            default:
                break;
        }
    }

    private static void handleNoop(PacketSender sender)
    {
        GameMain.setNetworkWait(false, false);
        sender.getShortValue(0);
    }

    private static void handleNoticeBar(PacketSender sender)
    {
        BaseScreen mainScreen = ScreenManager.getInstance().findByPage(3);

        switch (sender.getByteValue(0))
        {
            case 5:
                if (mainScreen == null)
                {
                    return;
                }

                mainScreen.hideControl(19);
                Settings.getInstance().noticeText = "";
                Settings.getInstance().noticeId = 0;
                break;
            case 7:
                if (mainScreen == null)
                {
                    return;
                }

                mainScreen.showControl(19);
                Settings.getInstance().noticeText = sender.getStringValue(2);
                ((ScrollList) mainScreen.getControl(19)).clear();
                ((ScrollList) mainScreen.getControl(19)).appendText(Settings.getInstance().noticeText, true);
                Settings.getInstance().noticeId = sender.getIntValue(1);
                Settings.getInstance().noticeTime = System.currentTimeMillis();
                return;
            default:
                break;
        }
    }
}
