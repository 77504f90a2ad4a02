/*
 * Holds the game's shared world state in static vectors and maps, together with helpers that find,
 * create and remove units, actors and items in them. initLists must run before the list helpers,
 * because it creates the vectors they read: npcs, entities, equipItems and the rest are null until
 * then. resetState later swaps the map-scoped lists for fresh empty ones and empties the image and
 * animation caches. Units and actors are matched by getLevel(). Creations register the object with
 * MapController.processObject(obj, false), and removals release it with processObject(obj, true).
 * loadDataFiles reads length-prefixed .dat resources into one Animation.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameWorld {

    static {
        // Only cache and history are kept from this block. The other objects built here are
        // created and then dropped.
        cache = new IntObjectMap();
        history = new Vector();
        new Vector();
        new Vector();
        new IntObjectMap();
        new IndexedStore();
        needsInit = true;
        UiUtil.measureString("\u56fd");
        // selectedIndex is a byte and starts at -1 when the class loads.
        selectedIndex = -1;
        new Vector();
        new IntObjectMap();
        new IntObjectMap();
        new IntList();
        new IntList();
    }

    public GameWorld() {
    }

    /**
     * Reads three resources from Config.resourcePaths[3]. Each starts with a two-byte
     * little-endian length j and is read into a buffer of j + 1 bytes. Example: header bytes 0x10
     * then 0x02 give j = 0x0210 = 528 and a 529-byte buffer. All three switch cases write the same
     * animsprite.data, so after the loop it holds the bytes of "102000". An IOException stops the
     * loop, leaves the remaining files unread and prints the stack trace.
     */
    public static void loadDataFiles() {
        Animation animsprite = Animation.create(101000, 0, 0);
        String fileIds[] = {
            "101000", "101000", "102000"
        };
        try {
            int i;
            for(i = 0; i < fileIds.length; i++) {
                InputStream inputstream = UiUtil.openResource((new StringBuffer()).append(Config.resourcePaths[3]).append(fileIds[i]).append(".dat").toString());
                // two-byte little-endian length header
                int j = inputstream.read() | inputstream.read() << 8;
                byte data[] = new byte[j + 1];
                inputstream.read(data);
                switch(i) {
                case 0:
                    animsprite.data = data;
                    break;

                case 1:
                    animsprite.data = data;
                    break;

                case 2:
                    animsprite.data = data;
                    break;
                }
                inputstream.close();
            }

            // A second Animation.create with the same arguments runs after the loop, and its
            // result is not kept.
            Animation.create(101000, 0, 0);
            return;
        }
        catch(IOException e) {
            Logger.getInstance();
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first equipped item with this itemId, so later duplicates stay. Nothing
     * happens when no item matches.
     */
    public static void discardItem(int itemId) {
        int j = equipItems.size();
        for(int k = 0; k < j; k++) {
            Item item = (Item)equipItems.elementAt(k);
            if(item.itemId == itemId) {
                equipItems.removeElementAt(k);
                return;
            }
        }

    }

    /**
     * Scans npcs from the end, so if two units share a level the most recently appended one is
     * returned. Returns null when no level matches.
     */
    public static PlayerCard findNpc(int level) {
        for(int j = npcs.size() - 1; j >= 0; j--) {
            PlayerCard playercard = (PlayerCard)npcs.elementAt(j);
            if(playercard.getLevel() == level) {
                return playercard;
            }
        }

        return null;
    }

    /**
     * Returns the existing unit for i if there is one. Otherwise it builds one from j, fills it
     * with the first 17 event values, hands it to DynamicValueLoader and appends it. eventqueue.values
     * must hold at least 17 entries.
     */
    public static PlayerCard createNpc(int i, int j, int k, PacketSender eventqueue) {
        PlayerCard playercard;
        if((playercard = findNpc(i)) == null) {
            playercard = new PlayerCard(j);
            // The constructor's attributes are cleared first so attrs ends up holding exactly the
            // 17 event values in queue order.
            playercard.attrs.removeAllElements();
            for(int l = 0; l < 17; l++) {
                playercard.attrs.addElement(eventqueue.values.elementAt(l));
            }

            // The card is queued with DynamicValueLoader before it is appended to npcs, using j
            // and k as the loader's first two arguments.
            DynamicValueLoader.getInstance().enqueue(j, k, playercard);
            npcs.addElement(playercard);
        }
        return playercard;
    }

    /**
     * Removes the first battle unit at this level and the first reserve unit at the same level,
     * releasing both. It also clears UnitSprite.selectedSprite when that sprite has the same level.
     */
    public static void removeNpc(int level) {
        int j = npcs.size();
        for(int k = 0; k < j; k++) {
            PlayerCard playercard = (PlayerCard)npcs.elementAt(k);
            if(playercard.getLevel() == level) {
                // The selection is cleared before the unit leaves the list, so
                // UnitSprite.selectedSprite never keeps pointing at a released unit.
                if(UnitSprite.selectedSprite != null && UnitSprite.selectedSprite.getLevel() == level) {
                    UnitSprite.selectedSprite = null;
                }
                npcs.removeElementAt(k);
                int i1 = reserveUnits.size();
                for(int j1 = 0; j1 < i1; j1++) {
                    PlayerCard reserveCard = (PlayerCard)reserveUnits.elementAt(j1);
                    if(reserveCard.getLevel() == level) {
                        reserveUnits.removeElementAt(j1);
                        // The matching reserve unit is released before the battle unit itself, and
                        // only the first reserve with this level is taken.
                        MapController.getInstance().processObject(reserveCard, true);
                        break;
                    }
                }

                MapController.getInstance().processObject(playercard, true);
                // Returning here means one call removes at most one battle unit, even if several
                // share the level.
                return;
            }
        }

    }

    /**
     * Linear scan of entities from the front. It returns the first actor with this level, or null.
     */
    public static GameUnit findActor(int level) {
        int j = entities.size();
        for(int k = 0; k < j; k++) {
            GameUnit npc = (GameUnit)entities.elementAt(k);
            if(npc.getLevel() == level) {
                return npc;
            }
        }

        return null;
    }

    /**
     * Returns the actor already registered under level. Otherwise it creates the actor, appends it and
     * registers it with MapController.
     */
    public static GameUnit createActor(int level, String label, int mapX, int mapY, int typeCode, int direction, int j1, int scaleParam) {
        GameUnit npc;
        if((npc = findActor(level)) == null) {
            npc = new GameUnit(mapX, mapY, (byte)0, typeCode, direction, level, label, scaleParam);
            entities.addElement(npc);
            MapController.getInstance().processObject(npc, false);
        }
        return npc;
    }

    /**
     * Each entity is cast to both UnitSprite and GameUnit, so every element of entities must be an instance
     * of both. Its skill is released only when its style is 1.
     */
    public static void removeActor(int level) {
        int j = entities.size();
        for(int k = 0; k < j; k++) {
            UnitSprite party = (UnitSprite)entities.elementAt(k);
            if(party.getLevel() == level) {
                entities.removeElementAt(k);
                // removeElement drops the first occurrence of this object from selectables, and
                // does nothing if it is not there.
                selectables.removeElement(party);
                if(((GameUnit)party).skill != null && ((GameUnit)party).skill.getStyle() == 1) {
                    MapController.getInstance().processObject(((GameUnit)party).skill, true);
                }
                MapController.getInstance().processObject(party, true);
                return;
            }
        }

    }

    /**
     * Releases only the skill object attached to a unit, never the unit itself. Level 0 is
     * ignored. The player's own level releases player.skill and sets GameMain.needsInit. Any other
     * level releases the skill of the first entity with that level.
     */
    public static void removeObject(int level) {
        if(level == 0) {
            return;
        }
        if(level == player.getLevel()) {
            MapController.getInstance().processObject(player.skill, true);
            player.skill = null;
            GameMain.needsInit = true;
            return;
        }
        int j = entities.size();
        for(int k = 0; k < j; k++) {
            GameUnit npc = (GameUnit)entities.elementAt(k);
            if(npc.getLevel() == level) {
                MapController.getInstance().processObject(npc.skill, true);
                npc.skill = null;
                return;
            }
        }
    }

    /**
     * Sets the type tag of each of the itemSlots entries to -1. Nothing happens while itemSlots is
     * still null, before initLists.
     */
    public static void refreshTeam() {
        if(itemSlots != null) {
            int i = itemSlots.length;
            for(int j = 0; j < i; j++) {
                itemSlots[j].setTypeTag(-1);
            }
        }
    }

    /**
     * The cache keeps the first item stored under code, because IntObjectMap.put never replaces. A
     * later item with the same code is added to the vector but not cached.
     */
    public static Item createItem(int itemId, int code, int level, Vector vector) {
        Item item = new Item(itemId, code, level);
        vector.addElement(item);
        cache.put(code, item);
        return item;
    }

    /**
     * Works on any vector of Items. It removes only the first match by itemId and leaves
     * duplicates in place.
     */
    public static void removeItem(int itemId, Vector vector) {
        int j = vector.size();
        for(int k = 0; k < j; k++) {
            Item item = (Item)vector.elementAt(k);
            if(item.itemId == itemId) {
                vector.removeElementAt(k);
                return;
            }
        }

    }

    /**
     * Returns the first Item in vector whose itemId matches, or null when there is none or the
     * vector is empty.
     */
    public static Item findItem(int itemId, Vector vector) {
        int j = vector.size();
        for(int k = 0; k < j; k++) {
            Item item = (Item)vector.elementAt(k);
            if(item.itemId == itemId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Creates every world list and must run before the find, create and remove helpers. It also
     * builds gameScreen and registers saved record-store numbers in UnitSprite.statTable.
     */
    public static void initLists() {
        heroReserves = new Vector();
        pendingList = new Vector(2);
        equipItems = new Vector(2);
        npcs = new Vector(2);
        entities = new Vector(2);
        battleUnits = new ImageCache();
        monsters = new Vector();
        selectables = new Vector(2);
        new Vector(2);
        skills = new Vector(2);
        cardList = new Vector(2);
        buffs = new Vector(2);
        slots = new Vector(7);
        reserveUnits = new Vector();
        teamMembers = new Vector();
        trades = new Vector();
        new Vector();
        new Vector(2);
        chests = new Vector(2);
        waitingList = new Vector(2);
        heroes = new Vector();
        inventory = new Vector(2);
        equipments = new Vector(2);
        quests = new Vector(2);
        shop = new Vector();
        mails = new Vector(2);
        // Five slots are allocated, and every entry is null until something fills it.
        itemSlots = new DynamicValue[5];
        notices = new Vector();
        messages = new Vector();
        // gameScreen is loaded from resource "6930" under resource path 3 and shown at frame 0.
        gameScreen = Animation.create("6930", Config.resourcePaths[3], 0);
        gameScreen.setFrame(0, 0);
        pendingRemovals = new Vector();
        spareList = new Vector();
        bagItems = new Vector(2);
        petItems = new Vector(2);
        mountItems = new Vector(2);
        battleRecords = new Vector();
        records = new Vector();
        targets = new Vector(2);
        skillQueue = new Vector(2);
        teamInfo = new Vector();
        friends = new Vector();
        blacklist = new Vector();
        enemies = new Vector();
        mailList = new Vector();
        Logger.getInstance().records = new Vector();
        String stores[] = RecordStore.listRecordStores();
        // prefixLength is the length of platformTag + "gp". The loop below compares only that many
        // leading characters of each store name.
        int prefixLength = (new StringBuffer()).append(UiUtil.platformTag).append("gp").toString().length();
        if(stores != null) {
            // record stores named platformTag + "gp" + number: register each number
            for(int j = 0; j < stores.length; j++) {
                String storeName = stores[j];
                // The length check requires at least one character after the prefix, so a store
                // named exactly with the prefix is skipped. Example: with a one-character tag t, a
                // store named t + "gp12" gives prefixLength 3 and registers 12.
                if(prefixLength < storeName.length() && (new StringBuffer()).append(UiUtil.platformTag).append("gp").toString().equals(storeName.substring(0, prefixLength))) {
                    // A suffix that is not a decimal number makes parseInt throw
                    // NumberFormatException, and nothing here catches it.
                    int index = Integer.parseInt(storeName.substring(prefixLength, storeName.length()));
                    UnitSprite.statTable.add(index);
                }
            }

        }
    }

    /**
     * Pending record stores are purged first. Then the map-scoped lists are replaced: npcs,
     * monsters, entities, selectables, reserveUnits, chests, waitingList, mails and notices.
     * heroes, inventory, equipItems and the other lists from initLists keep their contents.
     */
    public static void resetState(boolean flag) {
        RecordStoreHelper.purgePendingStores(false);
        battleUnits.clear();
        npcs = null;
        npcs = new Vector(2);
        monsters = null;
        monsters = new Vector(2);
        entities = null;
        entities = new Vector(2);
        selectables = null;
        selectables = new Vector(2);
        reserveUnits = null;
        reserveUnits = new Vector(2);
        chests = null;
        chests = new Vector(2);
        waitingList = null;
        waitingList = new Vector(2);
        waitingList.removeAllElements();
        // After the reset, network flag 1 is cleared and flag 128 is set.
        GameNetwork.getInstance().setFlag(1, false);
        GameNetwork.getInstance().setFlag(128, true);
        mails = null;
        MapController.getInstance();
        mails = new Vector(2);
        new Vector(2);
        // MapController's visible objects start again from an empty vector with capacity 5.
        MapController.getInstance().visibleObjects = null;
        MapController.getInstance().visibleObjects = new Vector(5);
        notices = new Vector(5);
        // All image and animation caches are emptied, so anything drawn next is loaded again.
        GameImage.evictAll();
        Animation.animationCache.clear();
        Animation.dataCache.clear();
        Animation.parsedCache.clear();
        Animation.intArrayCache.clear();
    }

    private static boolean needsInit;
    /**
     * removeObject compares this unit's level and uses its skill, so it must be set before
     * removeObject runs with a nonzero level.
     */
    public static AutoPathUnit player;
    public static Vector history;
    /**
     * Maps an item code to the first Item created with that code in createItem.
     */
    private static IntObjectMap cache;
    public static ImageCache battleUnits;
    public static Vector pendingList;
    /**
     * PlayerCards looked up by level. createNpc appends to it, and removeNpc removes from it.
     */
    public static Vector npcs;
    public static Vector monsters;
    public static Vector equipItems;
    /**
     * Every element is cast to both UnitSprite and GameUnit by removeActor, and to GameUnit by
     * findActor and removeObject.
     */
    public static Vector entities;
    public static Vector selectables;
    /**
     * removeNpc releases the first reserve unit here whose level matches the removed npc.
     */
    public static Vector reserveUnits;
    public static Vector cardList;
    public static Vector skills;
    public static Vector buffs;
    public static Vector chests;
    private static Vector waitingList;
    public static Vector heroes;
    public static Vector heroReserves;
    public static Vector slots;
    public static Vector shop;
    public static Vector inventory;
    public static Vector equipments;
    public static Vector quests;
    public static Vector mails;
    public static Vector notices;
    public static Vector messages;
    public static DynamicValue activeSlot;
    /**
     * Allocated with five entries in initLists, and each entry is reset to tag -1 by refreshTeam.
     */
    public static DynamicValue itemSlots[];
    public static DynamicValue secondarySlots[];
    private static Vector pendingRemovals;
    private static Vector spareList;
    public static Animation gameScreen;
    public static Vector teamMembers;
    public static Vector trades;
    // Items in the bag, on the pet and on the mount; equipItems holds what is worn.
    public static Vector bagItems;
    public static Vector petItems;
    public static Vector mountItems;
    // The round's action records (DynamicValue[]), handed to BattleScreen.loadRecords.
    public static Vector battleRecords;
    // Skill records of the player (DynamicValue[9] each).
    public static Vector records;
    // Units picked as targets; dropped when the first one leaves the map.
    public static Vector targets;
    public static Vector skillQueue;
    // Pairs of member id and that member's buff list.
    public static Vector teamInfo;
    // Social lists, DynamicValue[5] per entry.
    public static Vector friends;
    public static Vector blacklist;
    public static Vector enemies;
    // Mails: system mail (null until the first arrives) and the player's mail list.
    public static Vector systemMail;
    public static Vector mailList;
    // The team invitation being answered.
    public static DynamicValue inviteId;
    // Target of a pending 1023 request, sent with the next message.
    public static DynamicValue pendingTarget;
    // The record of the leader followed in follow mode 3.
    public static DynamicValue teamLeader[];

    public static byte selectedIndex;

}
