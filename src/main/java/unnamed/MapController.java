/*
 * Holds the current map and its on-screen objects as a lazily created shared instance. Map bytes
 * arrive either in pieces from the network through loadMapData and loadResource, or from the
 * record store through loadMap and initLevel. initLevel builds the TileMap and sets the flag bit
 * that paint needs before it draws anything. rebuildVisible and updateObject keep visibleObjects
 * ordered by secondaryKey, and paint draws them in that order over the wrapped background buffer.
 * Taps are resolved by findObjectAt and pickupAt against GameWorld lists and pendingActions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most map data is static, so it is shared by every instance; getInstance is the usual way in, and
 * it hands out one shared object.
 */
public final class MapController {

   /**
    * Set by enterMap and initLevel, and sent by sendInitPackets as the level being requested.
    */
   private int levelId;
   public String text = "";
   /**
    * mapHeader, tileData, scriptData, layoutData and extraData are filled piece by piece by
    * loadResource, or read from storage by loadMap and initLevel. loadMap nulls tileData,
    * layoutData and scriptData but leaves mapHeader and extraData as they are.
    */
   public static byte[] mapHeader;
   public static byte[] tileData;
   public static byte[] scriptData;
   public static byte[] layoutData;
   public static byte[] extraData;
   private static MapController instance;
   /**
    * Created only by the first constructor call. paint draws it at overlayX and overlayY, which
    * are map coordinates shifted by the current scroll, and only while it is playing.
    */
   public static Animation messageOverlay;
   public static int overlayX = 0;


   public static int overlayY = 0;
   public TileMap tileMap;
   /**
    * Bit 1 is set by initLevel once a TileMap exists; paint returns at once while this bit is
    * clear.
    */
   private byte flags;
   /**
    * Holds the first int of the stored header when loadMap finds it differs from the expected
    * value; otherwise it keeps its old value, initially 0.
    */
   private int mismatchValue;
   public int mapFlags;
   /**
    * The byte from element 0 of the pending action that pickupAt picked; 0 means none. startMap
    * and every pickupAt call reset it.
    */
   private static byte selectedValue;
   /**
    * Each element is a DynamicValue[] read by pickupAt as [0] a ByteValue, [1] x and [2] y. It is
    * created once and cleared by startMap.
    */
   public static Vector pendingActions = null;
   /**
    * Refilled on each findObjectAt call with every matching hit. The returned object is only the
    * first one.
    */
   private static Vector hitObjects = new Vector();
   /**
    * One byte array per chunk index. setMapLayer allocates the slots and loadMapData appends
    * pieces into them; loadMap resets it to null and initLevel then reads it from storage.
    */
   public static byte[][] chunks;
   private int chunkIndex;
   public int mapId;
   /**
    * The next write position for whichever array loadMapData or loadResource last appended to. It
    * goes back to 0 whenever an array is started fresh.
    */
   public static int writeOffset;
   /**
    * Kept in ascending secondaryKey order by insertSorted. Because paint walks it front to back,
    * sprites with a larger secondaryKey are painted later, over the others.
    */
   public Vector visibleObjects = null;
   private static Vector sortedObjects = new Vector();

   static {
      int[] zoomLevels = new int[]{2, 3, 4, 6};
      int[] altZoomLevels = new int[]{2, 3, 4, 8};
   }


/**
 * Creates the instance on the first call; every later call returns that same object.
 */
public static MapController getInstance() {
      if(instance == null) {
         instance = new MapController();
      }

      return instance;
   }

   /**
    * Each instance gets its own visibleObjects. pendingActions and messageOverlay are static, so
    * only the first construction creates them.
    */
   public MapController() {
      new Vector();
      this.visibleObjects = new Vector(5);
      if(pendingActions == null) {
         pendingActions = new Vector(5);
      }

      if(messageOverlay == null) {
         // Frame 0 of sequence 0 is set up front so the overlay has a defined frame before
         // anything plays it.
         messageOverlay = Animation.create("7520", Config.spriteNames[3], 0);
         messageOverlay.setFrame(0, 0);
      }

   }

   /**
    * Without a map, or outside its bounds, every cell counts as blocked. Inside, the answer is
    * hasObjectAt.
    */
   public final boolean isBlocked(int x, int y) {
      if(this.tileMap == null) {
         return true;
      } else if(y >= this.tileMap.getRows() || x >= this.tileMap.getCols() || x < 0 || y < 0) {
         return true;
      } else {
         return this.tileMap.hasObjectAt(x, y);
      }
   }

   /**
    * Only stores the values. Loading the map itself is left to loadMap or initLevel.
    */
   public final void enterMap(int mapFlags, int mapId, int levelId, String text) {
      this.mapFlags = mapFlags;
      this.mapId = mapId;
      this.text = text;
      this.levelId = levelId;
   }

   /**
    * The result is always true; centering happens only when center is true.
    */
   public final boolean refresh(boolean center) {
      if(center) {
         this.centerCamera();
      }

      return true;
   }

   /**
    * Called when loadMap found no usable copy of the map: opens the loading page 223 and asks the
    * server for the map (sendInitPackets reports the level and the stored version).
    */
   public final void showLoading() {
      ScreenManager.getInstance().openPage(223);
      this.sendInitPackets();
   }

   /**
    * Ends the player's walk when the server stops it (unit events 105 and 130): the path is dropped
    * and the idle animation is played.
    */
   public static void stopMove() {
      AutoPathUnit player = GameWorld.player;
      if(player != null) {
         player.path = null;
         player.finishAction();
      }
   }

   /**
    * Puts the player in the middle of the view. Example: a 240x320 screen with the player at
    * primaryKey 500 and secondaryKey 400 gives half sizes 120 and 160, so scroll becomes 380 and
    * 240. The clamping below then keeps scroll inside 0..maxScroll.
    */
   public final void centerCamera() {
      if(this.tileMap == null) return;

      int playerX = GameWorld.player.primaryKey;
      int playerY = GameWorld.player.secondaryKey;
      int halfWidth = GameMain.screenWidth >> 1;
      int halfHeight = GameMain.screenHeight >> 1;
      if(halfWidth < 0) {
         halfWidth = 0;
      }

      // When the player is nearer the left edge than half a screen, scrollX keeps its previous
      // value and is not set from the player. The same holds for scrollY below.
      if(playerX >= halfWidth) {
         this.tileMap.scrollX = playerX - halfWidth;
      }

      if(halfHeight < 0) {
         halfHeight = 0;
      }

      if(playerY >= halfHeight) {
         this.tileMap.scrollY = playerY - halfHeight;
      }

      // clamp the scroll position to the map bounds
      TileMap target = this.tileMap;
      if(target.scrollX < 0) {
         target.scrollX = 0;
      }

      if(target.scrollY < 0) {
         target.scrollY = 0;
      }

      // maxScrollX and maxScrollY are the largest allowed scroll in each axis.
      if(target.scrollX > target.maxScrollX) {
         target.scrollX = target.maxScrollX;
      }

      if(target.scrollY > target.maxScrollY) {
         target.scrollY = target.maxScrollY;
      }

      // Runs after clamping, so the TileMap receives the final in-bounds values.
      target.scrollTo(target.scrollX, target.scrollY);
      // While needsInit is set, processObject skips its object updates.
      GameMain.needsInit = true;
   }

   /**
    * Allocates count slots only when chunks is null. A later call with a different count keeps the
    * existing array and does not reset chunkIndex.
    */
   public final void setMapLayer(int count) {
      if(chunks == null) {
         chunks = new byte[count][];
         this.chunkIndex = 0;
      }

   }

   /**
    * Appends one received piece to chunks[index]. Example: a 100-byte first piece is stored as is
    * and writeOffset becomes 100. A following 50-byte piece grows the slot to 150 bytes, copies
    * the old bytes to 0..99 and the new ones to 100..149, and leaves writeOffset at 150.
    * setMapLayer must run first with more slots than index. Any exception is caught, and step
    * records how far the method got.
    */
   public final void loadMapData(byte[] data, int index) {
      int step = 0;

      try {
         // writeOffset is shared with loadResource, so switching to another chunk index starts
         // counting again from 0.
         if(this.chunkIndex != index) {
            writeOffset = 0;
            this.chunkIndex = index;
         }

         step = 1;
         byte[] merged = chunks[index];
         step = 2;
         byte[] existing;
         if(merged != null) {
            existing = merged;
            merged = new byte[existing.length + data.length];
            // If the offset is at or past the grown length, the method returns after
            // Animation.resetState. The slot keeps its previous array.
            if(writeOffset >= merged.length) {
               Animation.resetState();
               return;
            }

            System.arraycopy(existing, 0, merged, 0, existing.length);
            System.arraycopy(data, 0, merged, writeOffset, data.length);
         } else {
            // The first piece is stored by reference, so the caller's array becomes the slot's
            // content.
            merged = data;
            writeOffset = 0;
         }

         step = 3;
         writeOffset += data.length;
         chunks[index] = merged;
      } catch (Exception e) {
         DialogHost.getInstance();
         (new StringBuffer()).append("load error:").append(e).append(" debug:").append(step).toString();
      }

   }

   /**
    * Same append scheme as loadMapData, keyed by target: 0 header, 1 and 2 UnitSprite tables, 3
    * tiles, 4 layout, 7 extra, 8 script. It shares the static writeOffset, so pieces for different
    * targets must not be interleaved. There is no try here, so a bad offset makes arraycopy throw
    * to the caller.
    */
   public static void loadResource(byte[] data, int target) {
      byte[] merged = null;
      if(target == 0) {
         merged = mapHeader;
      } else if(target == 1) {
         merged = UnitSprite.modelHeader;
      } else if(target == 2) {
         merged = UnitSprite.sizeTable;
      } else if(target == 3) {
         merged = tileData;
      } else if(target == 4) {
         merged = layoutData;
      } else if(target != 5 && target != 6) {
         if(target == 7) {
            merged = extraData;
         } else if(target == 8) {
            merged = scriptData;
         }
      } else {
         merged = null;
      }

      if(merged != null) {
         // Example: a 20-byte mapHeader followed by an 8-byte piece, with writeOffset at 20, gives
         // 28 bytes and leaves writeOffset at 28.
         byte[] existing = merged;
         merged = new byte[merged.length + data.length];
         // Same guard as loadMapData: when the offset is past the grown array, the previous array
         // is kept unchanged.
         if(writeOffset >= merged.length) {
            Animation.resetState();
            return;
         }

         System.arraycopy(existing, 0, merged, 0, existing.length);
         System.arraycopy(data, 0, merged, writeOffset, data.length);
      } else {
         merged = data;
         writeOffset = 0;
      }

      writeOffset += data.length;
      if(target == 0) {
         mapHeader = merged;
      } else {
         if(target == 1) {
            UnitSprite.modelHeader = merged;
            return;
         }

         if(target == 2) {
            UnitSprite.sizeTable = merged;
            return;
         }

         if(target == 3) {
            tileData = merged;
            return;
         }

         if(target == 4) {
            layoutData = merged;
            return;
         }

         if(target == 5 || target == 6) {
            return;
         }

         if(target == 7) {
            extraData = merged;
            return;
         }

         if(target == 8) {
            scriptData = merged;
            return;
         }
      }

   }

   /**
    * Reads the level's secondRecord as a big-endian int length followed by that many bytes.
    * Example: a 10-byte record starting with length 6 gives a 6-byte array. It returns null when
    * the record is missing, has 4 bytes or fewer, or an exception occurs.
    */
   private static byte[] loadScriptData(int level) {
      byte[] record = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;

      byte[] result;
      try {
         record = RecordStoreHelper.readMapRecord(level, RecordStoreHelper.secondRecord);
         if(record == null) {
            return null;
         }

         if(record.length <= 4) {
            return null;
         }

         byteStream = new ByteArrayInputStream(record);
         dataStream = new DataInputStream(byteStream);
         result = new byte[dataStream.readInt()];
         dataStream.read(result);
      } catch (Exception e) {
         DialogHost.getInstance();
         (new StringBuffer()).append("load data error:").append(e).toString();
         e.printStackTrace();
         return null;
      } finally {
         try {
            if(byteStream != null) {
               byteStream.close();
            }

            if(dataStream != null) {
               dataStream.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      return result;
   }

   /**
    * The thirdRecord holds a chunk count, then a length and the bytes for each chunk. Example:
    * count 2 with lengths 3 and 5 takes 4+4+3+4+5 = 20 bytes. Failures give null, which initLevel
    * treats as incomplete.
    */
   private static byte[][] loadChunks(int level) {
      byte[] record = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;

      byte[][] result;
      try {
         record = RecordStoreHelper.readMapRecord(level, RecordStoreHelper.thirdRecord);
         if(record == null) {
            return null;
         }

         if(record.length <= 4) {
            return null;
         }

         byteStream = new ByteArrayInputStream(record);
         dataStream = new DataInputStream(byteStream);
         result = new byte[dataStream.readInt()][];

         for(int i = 0; i < result.length; ++i) {
            result[i] = new byte[dataStream.readInt()];
            dataStream.read(result[i]);
         }

         return result;
      } catch (Exception e) {
         DialogHost.getInstance();
         (new StringBuffer()).append("load data error:").append(e).toString();
         e.printStackTrace();
         return null;
      } finally {
         try {
            if(byteStream != null) {
               byteStream.close();
            }

            if(dataStream != null) {
               dataStream.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Acts only while needsUpdate is set. The packet goes out only if the player exists and bit 2
    * of portCheckFlags is set, yet needsUpdate is cleared either way, so a skipped send is not
    * tried again on a later call.
    */
   public static void sendPendingPacket() {
      if(GameNetwork.getInstance().needsUpdate) {
         AutoPathUnit player = GameWorld.player;
         if(player != null && GameNetwork.getInstance().needsUpdate && (MessageSender.portCheckFlags & 2) != 0) {
            ValueWriter writer;
            (writer = new ValueWriter()).beginShort(1074);
            writer.writeByte(MessageSender.portCheckFlags);
            GameNetwork network = GameNetwork.getInstance();
            byte[] packet = writer.buffer.toByteArray();
            network.sendToSecondary(packet);
         }

         GameNetwork.getInstance().needsUpdate = false;
      }

   }

   /**
    * Uses the fourthRecord with the same length-prefixed layout as loadScriptData. An exception
    * while closing also yields null, because a return in finally replaces the result.
    */
   private static byte[] loadTiles(int level) {
      byte[] record = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;

      byte[] result;
      try {
         record = RecordStoreHelper.readMapRecord(level, RecordStoreHelper.fourthRecord);
         if(record == null) {
            return null;
         }

         if(record.length <= 4) {
            return null;
         }

         byteStream = new ByteArrayInputStream(record);
         dataStream = new DataInputStream(byteStream);
         result = new byte[dataStream.readInt()];
         dataStream.read(result);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if(byteStream != null) {
               byteStream.close();
            }

            if(dataStream != null) {
               dataStream.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

      }

      return result;
   }

   /**
    * Reads the firstRecord with the same length-prefixed layout. The null checks cover only
    * records of 4 bytes or fewer and exceptions.
    */
   private static byte[] loadLayoutData(int level) {
      byte[] record = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;

      byte[] result;
      try {
         record = RecordStoreHelper.readMapRecord(level, RecordStoreHelper.firstRecord);
         if(record.length <= 4) {
            return null;
         }

         byteStream = new ByteArrayInputStream(record);
         dataStream = new DataInputStream(byteStream);
         result = new byte[dataStream.readInt()];
         dataStream.read(result);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if(byteStream != null) {
               byteStream.close();
            }

            if(dataStream != null) {
               dataStream.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

      }

      return result;
   }

   /**
    * Rebuilds the map from storage when the stored header matches expectedValue. A missing header
    * counts as 0, so expectedValue 0 passes even with no header record. Layout and tiles must both
    * load, or the result is false; chunks and script are left to initLevel, which only marks the
    * map incomplete when they are missing.
    */
   public final boolean loadMap(int level, int expectedValue) {
      // These arrays are cleared first so initLevel reads them for this level and does not reuse
      // pieces left by loadResource or an earlier map.
      layoutData = null;
      tileData = null;
      chunks = null;
      scriptData = null;
      byte[] header = RecordStoreHelper.readMapRecord(level, RecordStoreHelper.headerRecord);
      int value = 0;
      if(header == null) {
         value = 0;
      } else {
         value = UiUtil.readInt(header, 0);
      }

      if(value != expectedValue) {
         // Kept for sendInitPackets when the stored copy does not match.
         this.mismatchValue = value;
         return false;
      } else if((layoutData = loadLayoutData(level)) == null) {
         return false;
      } else if((tileData = loadTiles(level)) == null) {
         return false;
      } else {
         this.initLevel(level);
         // Runs only after initLevel has built the TileMap for this level.
         GameWorld.player.followTeamLeader(GameWorld.player.x, GameWorld.player.y);
         return true;
      }
   }

   /**
    * Loads only the arrays that are still null, so data already filled by loadMap or loadResource
    * is kept. If script or chunks are missing, the TileMap is built with incomplete set to true.
    */
   public final void initLevel(int level) {
      this.levelId = level;
      if(tileData == null) {
         tileData = loadTiles(level);
      }

      if(layoutData == null) {
         layoutData = loadLayoutData(level);
      }

      if(chunks == null) {
         chunks = loadChunks(level);
      }

      if(scriptData == null) {
         scriptData = loadScriptData(level);
      }

      boolean incomplete = false;
      if(scriptData == null || chunks == null) {
         incomplete = true;
      }

      this.tileMap = new TileMap(GameMain.screenWidth, GameMain.screenHeight, tileData, layoutData, incomplete);
      // Setting bit 1 lets paint start drawing.
      this.flags = (byte)(this.flags | 1);
      DialogHost.getInstance().updateView();
   }

   /**
    * Drops the first two bytes of what ByteReader.readAll returns and passes the rest to
    * UiUtil.readBytes. The result replaces scriptData. Input shorter than two bytes gives a
    * negative array size and throws. The index argument is not read.
    */
   public static void decodeScript(byte[] data, int index) {
      byte[] raw = (new ByteReader(data)).readAll();
      // skip the two leading bytes
      byte[] body = new byte[raw.length - 2];
      System.arraycopy(raw, 2, body, 0, raw.length - 2);
      scriptData = UiUtil.readBytes((java.io.InputStream)null, false, 0, body);
   }

   /**
    * Converts a map pixel x to a screen x. Example: with scrollX 380, x 500 maps to 120. It
    * returns 0 when no map is loaded.
    */
   public final int toScreenX(int x) {
      return this.tileMap == null?0:x - this.tileMap.scrollX;
   }

   public final int toScreenY(int y) {
      return this.tileMap == null?0:y - this.tileMap.scrollY;
   }

   /**
    * Both axes use cellWidth, so cells are square. Example: with cellWidth 16, col 3 and row 5
    * give (48, 80). Scroll is not applied here.
    */
   public static Node tileToPixel(int col, int row) {
      col = TileSprite.cellWidth * col;
      row = TileSprite.cellWidth * row;
      return new Node(col, row);
   }

   /**
    * The inverse of tileToPixel for screen points, with scroll added first. Example: screen (120,
    * 160) with scroll (380, 240) and cellWidth 16 gives (31, 25), since integer division drops the
    * remainder. tileMap must not be null.
    */
   public final Node pixelToTile(int x, int y) {
      x += this.tileMap.scrollX;
      y += this.tileMap.scrollY;
      int col = x / TileSprite.cellWidth;
      int row = y / TileSprite.cellWidth;
      return new Node(col, row);
   }

   /**
    * Resets the UI and world state before entering a map: it closes any open text input, trims the
    * screen stack, ends the player's current action and empties pendingActions. The TileMap and
    * the static map arrays are left untouched.
    */
   public static void startMap() {
      if(TextInputForm.current != null) {
         TextInputForm.current.onBack(false);
      }

      ScreenManager.getInstance().clearStack(3);
      GameWorld.player.finishAction();
      GameMain.loadProgress = 0;
      DialogHost.getInstance().resetView();
      pendingActions.removeAllElements();
      Settings.getCurrent().pageIndex = 0;
      Settings.getCurrent().dirty = false;
      GameWorld.resetState(false);
      selectedValue = 0;
   }

   /**
    * Does nothing while bit 8 of the player's defense is set. Otherwise it scans pendingActions
    * from the last element to the first.
    */
   public final void pickupAt(short x, short y) {
      if((GameWorld.player.getDefense() & 8) != 0) {
         return;
      }

      int count = pendingActions.size();
      selectedValue = 0;

      for(int i = count - 1; i >= 0; --i) {
         DynamicValue[] action;
         if((action = (DynamicValue[])pendingActions.elementAt(i)) != null) {
            int searching = 1;
            // A match within 1 in both axes selects the action. A match within 3 stops the search
            // without selecting. Example: a tap at (10,10) selects an action at (11,9), but stops
            // on an action at (13,10), leaving selectedValue at 0.
            if(x + 1 >= action[1].asInt() && x - 1 <= action[1].asInt() && y + 1 >= action[2].asInt() && y - 1 <= action[2].asInt()) {
               selectedValue = ((ByteValue)action[0]).value;
               searching = 0;
            } else {
               searching = 1;
               if(x + 3 >= action[1].asInt() && x - 3 <= action[1].asInt() && y + 3 >= action[2].asInt() && y - 3 <= action[2].asInt()) {
                  searching = 0;
               }
            }

            if(searching == 0) {
               break;
            }
         }
      }

      // Only a positive byte sends unit command 130. The player's path is then dropped and
      // auto-pathing is turned off.
      if(selectedValue > 0) {
         PacketRouter.sendUnitCommand((short)130, GameWorld.player.getLevel(), x, y, (short)0, (short)selectedValue);
         GameNetwork.getInstance().setFlag(16384, false);
         GameWorld.player.path = null;
         GameWorld.player.autoPathing = false;
      }
   }

   /**
    * Uses the larger of the x and y gaps, the Chebyshev distance. Example: (0,0) and (2,1) are 2
    * apart, so range 2 gives true and range 1 gives false. It reads the x and y fields, not
    * primaryKey.
    */
   public static boolean isWithinRange(UnitSprite first, UnitSprite second, int range) {
      return Math.max(Math.abs(first.x - second.x), Math.abs(first.y - second.y)) > range?false:true;
   }

   /**
    * Rebuilds visibleObjects from scratch in this order: npcs, entities from last to first, mails,
    * the player, then the map's solid tiles. Each unit passes through updateObject, which can also
    * remove out-of-range units from GameWorld. With no player, updateObject adds nothing and the
    * solid tiles are skipped.
    */
   public final void rebuildVisible() {
      this.visibleObjects.removeAllElements();
      sortedObjects.removeAllElements();
      GameWorld.history.removeAllElements();

      for(int i = 0; i < GameWorld.npcs.size(); ++i) {
         UnitSprite unit = (UnitSprite)GameWorld.npcs.elementAt(i);
         this.updateObject(unit, false, false);
      }

      DialogHost.getInstance();
      DialogHost.clearCache();

      for(int i = GameWorld.entities.size() - 1; i >= 0; --i) {
         UnitSprite entity = (UnitSprite)GameWorld.entities.elementAt(i);
         this.updateObject(entity, false, false);
      }

      for(int i = 0; i < GameWorld.mails.size(); ++i) {
         UnitSprite mail = (UnitSprite)GameWorld.mails.elementAt(i);
         this.updateObject(mail, false, false);
      }

      if(GameWorld.player == null) {
         return;
      }

      this.updateObject(GameWorld.player, false, false);
      if(this.tileMap != null) {
         for(int i = 0; i < this.tileMap.solidObjects.size(); ++i) {
            TileSprite tile = (TileSprite)this.tileMap.solidObjects.elementAt(i);
            insertSorted(this.visibleObjects, tile);
         }
      }

   }

   /**
    * Removing the sprite first means a reinsertion never duplicates it and always lands in a
    * position that matches its current secondaryKey.
    */
   public final void updateObject(UnitSprite sprite, boolean hide, boolean force) {
      if(sprite == null) {
         return;
      }

      this.visibleObjects.removeElement(sprite);
      if(GameWorld.player == null) {
         return;
      }
      boolean onScreen;
      if(sprite == null) {
         onScreen = false;
      } else {
         // screen area around the player, widened by 400 on each side
         int left = GameWorld.player.primaryKey - (GameMain.screenWidth >> 1) - 400;
         int top = GameWorld.player.secondaryKey - (GameMain.screenHeight >> 1) - 400;
         int right = GameWorld.player.primaryKey + (GameMain.screenWidth >> 1) + 400;
         int bottom = GameWorld.player.secondaryKey + (GameMain.screenHeight >> 1) + 400;
         onScreen = sprite.primaryKey >= left && sprite.primaryKey <= right && sprite.secondaryKey >= top && sprite.secondaryKey <= bottom;
      }

      // force bypasses the window test, but hide always wins.
      if(!hide && (onScreen || force)) {
         if(!(sprite instanceof AutoPathUnit)) {
            int dx = Math.abs(sprite.primaryKey - GameWorld.player.primaryKey);
            int dy = Math.abs(sprite.secondaryKey - GameWorld.player.secondaryKey);
            // A sprite that is not an AutoPathUnit is skipped only when it is beyond half a screen
            // in both axes at once. Being far in one axis alone is not enough.
            if(dx > GameMain.screenWidth >> 1 && dy > GameMain.screenHeight >> 1) {
               return;
            }
         }

         // Some types also update their attached sprites before being inserted. Type 1 hides its
         // skill when the player's defense flag lookup is nonzero and the skill's style is not 1.
         switch(sprite.type) {
         case 1:
            CharacterSprite skill;
            if((skill = ((GameUnit)sprite).skill) != null) {
               DialogHost.getInstance();
               if(DialogHost.lookupFlag(GameWorld.player.getDefense()) != 0 && skill.getStyle() != 1) {
                  this.updateObject(skill, true, false);
               } else {
                  this.updateObject(skill, false, false);
               }
            }
            break;
         case 2:
            CharacterSprite linked;
            if((linked = ((CharacterSprite)sprite).linkedSprite) != null) {
               this.updateObject(linked, false, false);
            }
            break;
         case 8:
            // Selects this sprite once it is within 1 of the player.
            if((UnitSprite.selectedSprite == null || sprite.type == 8) && isWithinRange(sprite, GameWorld.player, 1)) {
               UnitSprite.select(sprite);
            }

            // The selection is dropped when the selected sprite has this sprite's level value but
            // is more than 3 from the player.
            if(UnitSprite.selectedSprite != null && UnitSprite.selectedSprite.getLevel() == sprite.getLevel() && !isWithinRange(UnitSprite.selectedSprite, GameWorld.player, 3)) {
               UnitSprite.select((UnitSprite)null);
               UnitSprite.sharedEffect = null;
            }
            break;
         case 64:
            // In Settings mode 3, type 64 sprites are never inserted into visibleObjects.
            if(Settings.mode == 3) {
               return;
            }

            {
               GameUnit unit = (GameUnit)sprite;
               boolean handled = false;
               if(unit.skill != null) {
                  DialogHost.getInstance();
                  if(DialogHost.lookupFlag(unit.getDefense()) == 0) {
                     this.updateObject(unit.skill, false, false);
                     handled = true;
                  }
               }

               // A skill with style 1 is still shown when the defense flag lookup is nonzero.
               if(!handled && unit.skill != null && unit.skill.getStyle() == 1) {
                  this.updateObject(unit.skill, false, false);
               }

               UnitSprite player = GameWorld.player;
               if(Math.max(Math.abs(sprite.secondaryKey - player.secondaryKey), Math.abs(sprite.primaryKey - player.primaryKey)) <= 1) {
                  UnitSprite.select(sprite);
               }
            }
            break;
         default:
            break;
         }

         insertSorted(this.visibleObjects, sprite);
      } else {
         // Only categories 64 and 4 are removed as actors, and category 8 as an npc. Any other
         // category just drops out of the visible list.
         if(sprite.getCategory() != 64 && sprite.getCategory() != 4) {
            if(sprite.getCategory() == 8) {
               GameWorld.removeNpc(sprite.getLevel());
            }

            return;
         }

         GameWorld.removeActor(sprite.getLevel());
         // A null skill is harmless here, because updateObject returns immediately on null.
         this.updateObject(((GameUnit)sprite).skill, false, false);
      }

   }

   /**
    * Skipped entirely while needsInit is set after a camera move.
    */
   public final void processObject(UnitSprite sprite, boolean hide) {
      if(GameMain.needsInit) {
         return;
      }

      this.updateObject(sprite, hide, false);
   }

   /**
    * Finds the object under a map point. Npcs are tested first with a box of 40 around their
    * position, skipping those whose getLevel3 is 300 or 0 or whose rank is 100. Entities come next
    * with a box 16 to each side, 20 above and 5 below, and only if they are currently in
    * visibleObjects. The player is tried last, and only when nothing else was found and bit 32 of
    * defense is clear.
    */
   public static UnitSprite findObjectAt(int x, int y) {
      UnitSprite found = null;
      hitObjects.removeAllElements();

      try {
         Vector units = GameWorld.npcs;

         for(int i = units.size() - 1; i >= 0; --i) {
            UnitSprite unit = (UnitSprite)units.elementAt(i);
            getInstance();
            int level;
            if(UiUtil.inRect(x, y, unit.primaryKey - 40, unit.primaryKey + 40, unit.secondaryKey - 40, unit.secondaryKey + 40) && (level = ((PlayerCard)unit).getLevel3()) != 300 && level != 0 && ((PlayerCard)unit).getRank() != 100) {
               // The first hit is the one returned; hitObjects collects every npc hit but only
               // category-64 entity hits.
               if(found == null) {
                  found = unit;
               }

               hitObjects.addElement(unit);
            }
         }

         for(int i = GameWorld.entities.size() - 1; i >= 0; --i) {
            UnitSprite entity = (UnitSprite)GameWorld.entities.elementAt(i);
            getInstance();
            int left = entity.primaryKey - 16;
            int right = entity.primaryKey + 16;
            int top = entity.secondaryKey - 20;
            int bottom = entity.secondaryKey + 5;
            if(UiUtil.inRect(x, y, left, right, top, bottom) && getInstance().visibleObjects.contains(entity)) {
               if(found == null) {
                  found = entity;
               }

               if(entity.getCategory() == 64) {
                  hitObjects.addElement(entity);
               }
            }
         }

         if((GameWorld.player.getDefense() & 32) == 0 && found == null) {
            getInstance();
            int left = GameWorld.player.primaryKey - 16;
            int right = GameWorld.player.primaryKey + 16;
            int top = GameWorld.player.secondaryKey - 20;
            int bottom = GameWorld.player.secondaryKey + 5;
            if(UiUtil.inRect(x, y, left, right, top, bottom)) {
               found = GameWorld.player;
            }
         }

         // Objects more than 2 from the player are not returned. If an exception ends the search
         // early, this check is skipped and the earlier result is returned.
         if(found != null && !isWithinRange(found, GameWorld.player, 2)) {
            found = null;
         }
      } catch (Exception e) {
         DialogHost.getInstance();
         (new StringBuffer()).append("getMapObjectAtPosition:").append(e).toString();
      }

      return found;
   }

   /**
    * Draws only after initLevel has set bit 1, a TileMap exists and the screen manager reports
    * free.
    */
   public final void paint(Graphics g) {
      if((this.flags & 1) == 0) {
         return;
      }

      if(this.tileMap == null) {
         return;
      }

      boolean free = ScreenManager.getInstance().isFree();
      if(free) {
         if(this.tileMap != null) {
            // draw the wrapped background buffer in four parts
            TileMap map = this.tileMap;
            // Example: with pixelWidth 256 and scrollX 300, srcX is 44 and width is 212. Buffer
            // columns 44..255 go to screen x 0, and columns 0 onward fill from screen x 212. The y
            // axis is split the same way, which makes four rectangles.
            int srcX = map.scrollX % map.pixelWidth;
            int srcY = map.scrollY % map.pixelHeight;
            int width = map.pixelWidth - srcX;
            int height = map.pixelHeight - srcY;
            map.drawRegion(g, map.buffer, srcX, srcY, width, height, 0, 0, 0, 0);
            map.drawRegion(g, map.buffer, 0, srcY, map.viewWidth - width, height, 0, 0 + width, 0, 0);
            map.drawRegion(g, map.buffer, srcX, 0, width, map.viewHeight - height, 0, 0, 0 + height, 0);
            map.drawRegion(g, map.buffer, 0, 0, map.viewWidth - width, map.viewHeight - height, 0, width + 0, height + 0, 0);
         }

         if(this.tileMap != null) {
            for(int i = 0; i < this.tileMap.decorations.size(); ++i) {
               TileSprite tile = (TileSprite)this.tileMap.decorations.elementAt(i);
               int screenX = getInstance().toScreenX(tile.primaryKey);
               int screenY = getInstance().toScreenY(tile.secondaryKey);
               // Decorations are culled against the screen extended by 6 cells to the left and
               // above, and by 2 cells below.
               if(screenX <= GameMain.screenWidth && screenX + TileSprite.cellWidth * 6 >= 0 && screenY <= GameMain.screenHeight + (TileSprite.cellWidth << 1) && screenY + TileSprite.cellWidth * 6 >= 0 && tile != null) {
                  tile.paint(g);
               }
            }
         }

         UiUtil.setClipRect(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
         g.setColor(16711680);

         for(int i = 0; i < this.visibleObjects.size(); ++i) {
            Sprite object = (Sprite)this.visibleObjects.elementAt(i);
            // While page 24 is open, only TileSprites are painted.
            if(ScreenManager.getInstance().findByPage(24) == null || object instanceof TileSprite) {
               object.paint(g);
            }
         }

         if(messageOverlay.isPlaying()) {
            messageOverlay.draw(overlayX - this.tileMap.scrollX, overlayY - this.tileMap.scrollY, g);
            // The overlay advances by 100 per painted frame, so it stops advancing whenever paint
            // returns early.
            messageOverlay.tick(100);
         }

         ++TileSprite.animTick;
      }

   }

   /**
    * Moves each non-null selectable one path step per call.
    */
   public final void tickObjects() {
      for(int i = 0; i < GameWorld.selectables.size(); ++i) {
         UnitSprite sprite;
         if((sprite = (UnitSprite)GameWorld.selectables.elementAt(i)) != null) {
            sprite.advancePath();
         }
      }

   }

   /**
    * Inserts before the first element whose secondaryKey is greater than or equal to the new one,
    * so among equal keys the newest comes first. Example: keys [10,20,30] with a new 20 become
    * [10, new 20, 20, 30].
    */
   private static void insertSorted(Vector list, Sprite sprite) {
      int size = list.size();

      int i;
      for(i = 0; i < size; ++i) {
         Sprite other = (Sprite)list.elementAt(i);
         if(sprite.secondaryKey <= other.secondaryKey) {
            list.insertElementAt(sprite, i);
            break;
         }
      }

      if(i >= size) {
         list.addElement(sprite);
      }

   }

   /**
    * Reports the level and the header value that loadMap found, which stays 0 until a mismatch
    * is seen.
    */
   public final void sendInitPackets() {
      DynamicValue[] values;
      (values = new DynamicValue[6])[0] = new DynamicValue(1407);
      values[1] = new DynamicValue((byte)51);
      values[2] = new DynamicValue(this.levelId);
      values[3] = new DynamicValue(Settings.serverId);
      values[4] = new DynamicValue(310);
      values[5] = new DynamicValue(this.mismatchValue);
      PacketSender.getInstance();
      PacketSender.sendPacket(values);
   }
}
