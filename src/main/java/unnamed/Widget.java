/*
 * Base class for screen controls. It holds position, size, navigation links, style bits and child
 * widgets, and scales its layout from a 240 by 320 reference screen. readWidget fills a widget
 * from a binary record, taking its category and state from the packed id; setSize then runs
 * applyLayout, which scales size and position by the percentage difference between the real screen
 * and the reference. drawWidget paints the panel and background, each child, the top image row,
 * the frame, any tip and the active dialog. Subclasses fill in the empty paint and pointer hooks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
   /**
    * Bit 1 means enabled and bit 2 means selectable.
    */
   public byte flags;
   public int groupId;
   public byte layer;
   /**
    * Each link holds an absolute id (base plus stored index), or -1 for none; getLink picks one by
    * a key from Config.attrIds.
    */
   public int leftLink = -1;
   public int rightLink = -1;
   public int upLink = -1;
   public int downLink = -1;
   /**
    * Set and cleared through setFlag; 262144 is set for selectable widgets and linked icons, and
    * 4096 for category 5.
    */
   public int styleBits;
   public Font font;
   public short x;
   public short y;
   public int width;
   public int height;
   public int color;
   public int extra;
   public short styleFlag;
   public EventListener scene;
   /**
    * getTableValue indexes this by typeIndex / 1000, so typeIndex must be below 342000.
    */
   private static int[] tableData = new int[342];
   public int[] slots;
   private IndexedStore children;
   public Widget selectedChild;
   /**
    * Set by readWidget from the category; -1 suppresses the panel, the top image row and the frame
    * in drawWidget.
    */
   public byte state;
   public int dragOffset;
   public String[] labels;
   public int rawAttr;
   public int scrollY;
   public int type;
   /**
    * These four percents persist between applyLayout calls; measureWidth and measureHeight set
    * them.
    */
   private int widthPercent;
   private int heightPercent;
   private int xPercent;
   private int yPercent;
   public boolean enabled;
   public short[] tiles;
   public Image[] images;
   /**
    * Reference size that stored coordinates are scaled from: 240 wide and 320 high.
    */
   private int refWidth;
   private int refHeight;
   /** Inner margins that text cells take from their cell data. */
   public int padLeft;
   public int padTop;
   public int padRight;
   public int padBottom;
   /** A value the server sets on a control when it fills a page. */
   public int value;

   public Widget(int w, int h, int s) {
      this.font = Config.defaultFont;
      this.slots = new int[9];
      this.state = 0;
      this.dragOffset = 0;
      this.scrollY = 0;
      this.type = -1;
      this.widthPercent = 0;
      this.heightPercent = 0;
      this.xPercent = 0;
      this.yPercent = 0;
      this.refWidth = 240;
      this.refHeight = 320;
      // Stored through a short cast, so values above 32767 wrap.
      this.width = (short)w;
      this.height = (short)h;
      this.styleBits = s;
      this.children = new IndexedStore(1);
   }

   public void releaseTiles() {
      if (this.tiles != null) {
         for(int i = 0; i < this.tiles.length; ++i) {
            // Only positive tile ids are removed from the GameImage cache; zero and negative
            // entries are skipped.
            if (this.tiles[i] > 0) {
               GameImage.removeCached(this.tiles[i]);
            }
         }

         this.tiles = null;
      }

   }

   public final int getGroupId() {
      return this.groupId;
   }

   public final void setTiles(short[] tiles) {
      this.tiles = tiles;
   }

   public final void loadImages(int[] imageIds) {
      this.images = new Image[imageIds.length];

      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = GameImage.getImage(imageIds[i]);
      }

   }

   public final short[] getTiles() {
      return this.tiles;
   }

   public void applyLayout() {
      this.font = Config.defaultFont;
      // type chooses what scales: 1 height, 2 width, 3 height and y, 4 that plus width, 5 width
      // and x, 6 that plus height, 7 both sizes and positions, 8 both sizes. Type 0 returns before
      // applying any percent. Because the percents persist, each call scales the current values
      // again.
      switch(this.type) {
      case 0:
         return;
      case 1:
         this.measureHeight(false);
         break;
      case 2:
         this.measureWidth(false);
         break;
      case 3:
         this.measureHeight(true);
         break;
      case 4:
         this.measureHeight(true);
         this.measureWidth(false);
         break;
      case 5:
         this.measureWidth(true);
         break;
      case 6:
         this.measureWidth(true);
         this.measureHeight(false);
         break;
      case 7:
         this.measureWidth(true);
         this.measureHeight(true);
         break;
      case 8:
         this.measureWidth(false);
         this.measureHeight(false);
      }

      if (this.heightPercent != 0) {
         this.height += this.height * this.heightPercent / 100;
         // Example: a height of 40 with heightPercent 50 becomes 60; the result is never shorter
         // than one font line.
         this.height = this.height < this.font.getHeight() ? this.font.getHeight() : this.height;
      }

      if (this.widthPercent != 0) {
         this.width += this.width * this.widthPercent / 100;
      }

      if (this.yPercent != 0) {
         this.y = (short)(this.y + this.y * this.yPercent / 100);
         // A negative percent can move y up, but never above 0.
         this.y = this.y < 0 ? 0 : this.y;
      }

      if (this.xPercent != 0) {
         this.x = (short)(this.x + this.x * this.xPercent / 100);
         this.x = this.x < 0 ? 0 : this.x;
      }

   }

   private void measureWidth(boolean scalePosition) {
      int reference = this.refWidth;
      // Keeps the division below from failing if the reference is 0.
      if (reference == 0) {
         reference = 1;
      }

      // Example: a 176-wide screen gives (176-240)*100/240 = -26 after integer division, so width
      // shrinks by 26 percent.
      this.widthPercent = (GameMain.screenWidth - reference) * 100 / reference;
      if (scalePosition) {
         this.xPercent = this.widthPercent;
      }

   }

   private void measureHeight(boolean scalePosition) {
      int reference = this.refHeight;
      if (reference == 0) {
         reference = 1;
      }

      this.heightPercent = (GameMain.screenHeight - reference) * 100 / reference;
      if (scalePosition) {
         this.yPercent = this.heightPercent;
      }

   }

   public final byte getLayer() {
      return this.layer;
   }

   public void setSize(int w, int h) {
      // A zero argument keeps the current value; width takes any non-zero w, but height only
      // grows.
      if (w != 0) {
         this.width = (short)w;
      }

      if (h != 0 && this.height < h) {
         this.height = (short)h;
      }

      this.applyLayout();
   }

   public int getLink(int which) {
      // Returns -1 when which matches none of the four Config.attrIds keys or when the chosen link
      // is unset.
      int index = -1;
      if (which == Config.attrIds[2]) {
         index = this.leftLink;
      } else if (which == Config.attrIds[3]) {
         index = this.rightLink;
      } else if (which == Config.attrIds[4]) {
         index = this.upLink;
      } else if (which == Config.attrIds[5]) {
         index = this.downLink;
      }

      return index;
   }

   public void setFlag(int which, boolean value) {
      if (value) {
         this.styleBits |= which;
      } else {
         this.styleBits &= ~which;
      }

   }

   public void setPosition(int x, int y) {
      // Zero means keep the current coordinate, so this call cannot move a widget to 0.
      if (x != 0) {
         this.x = (short)x;
      }

      if (y != 0) {
         this.y = (short)y;
      }

   }

   public void paint(Graphics g) {
   }

   public final boolean isEnabled() {
      return (this.flags & 1) != 0;
   }

   /**
    * A page shows the controls that are enabled.
    */
   public final boolean isVisible() {
      return isEnabled();
   }

   public final void setEnabled(boolean data) {
      if (data) {
         this.flags |= 1;
      } else {
         this.flags &= -2;
      }

   }

   public void setSelectable(boolean data) {
      if (data) {
         this.flags |= 2;
         // Selecting also sets style bit 262144; deselecting clears only flag bit 2.
         this.styleBits |= 262144;
      } else {
         this.flags &= -3;
      }

   }

   public final boolean isSelectable() {
      return (this.flags & 2) != 0;
   }

   public final void setScene(EventListener scene) {
      this.scene = scene;
   }

   /**
    * Reads one widget record in this order: four link shorts (-1 for none), then x, y,
    * width and height shorts, then color and extra ints, a style short and an attribute byte.
    */
   public static void readWidget(Widget widget, int packed, byte layer, DataInputStream in) throws IOException {
      // the digits above the lowest eight select the widget category
      byte category;
      switch(category = (byte)(packed / 100000000)) {
      case 0:
         widget.state = -1;
         break;
      case 1:
         widget.state = 1;
         break;
      case 4:
         widget.state = 3;
         break;
      case 5:
         widget.setFlag(4096, true);
         widget.state = 0;
         break;
      case 7:
         widget.state = 5;
         break;
      case 8:
         widget.state = 4;
         break;
      case 9:
         widget.state = 6;
         break;
      // Categories 2, 3 and 6, and any other value, leave state as it was.
      default:
         break;
      }

      int id;
      // Example: packed 512345678 gives category 5, id 12345678 and base 12345000, so link
      // 7 becomes 12345007.
      int base = (id = packed % 100000000) / 1000 * 1000;
      short index;
      if ((index = in.readShort()) != -1) {
         widget.leftLink = base + index;
      }

      if ((index = in.readShort()) != -1) {
         widget.rightLink = base + index;
      }

      if ((index = in.readShort()) != -1) {
         widget.upLink = base + index;
      }

      if ((index = in.readShort()) != -1) {
         widget.downLink = base + index;
      }

      short posX = in.readShort();
      short posY = in.readShort();
      short w = in.readShort();
      short h = in.readShort();
      widget.groupId = id;
      // && binds tighter than ||. BaseScreens of category 7, 4 or 9, and any widget of category 8 or
      // 1, are centred and ignore the stored x. A 240-wide screen and width 100 give x 70.
      if (widget instanceof BaseScreen && (category == 7 || category == 4 || category == 9) || category == 8 || category == 1) {
         posX = (short)(GameMain.screenWidth - w >> 1);
      }

      int color = in.readInt();
      widget.extra = in.readInt();
      widget.styleFlag = in.readShort();
      // A style value of -1 means none; otherwise its absolute value is set as style bits.
      if (widget.styleFlag != -1) {
         widget.setFlag(Math.abs(widget.styleFlag), true);
      }

      byte attrs = in.readByte();
      widget.layer = layer;
      widget.x = posX;
      widget.y = posY;
      widget.color = color;
      if (widget instanceof Icon) {
         // An icon with no links gets color 16777215. With any link it gets another color and
         // style bit 262144.
         if (widget.leftLink == -1 && widget.rightLink == -1 && widget.upLink == -1 && widget.downLink == -1) {
            widget.color = 16777215;
         } else {
            widget.color = 16316576;
            widget.setFlag(262144, true);
         }
      } else if (widget instanceof ScrollList && (widget.styleBits & 128) != 0) {
         // Takes h directly, even when it is smaller than the current height, which setSize alone
         // would not allow.
         widget.height = h;
      }

      widget.setSize(w, h);
      // Attribute bit 8 enables the widget and bit 4 sets style bit 262144; other bits are
      // ignored.
      if ((attrs & 8) != 0) {
         widget.setEnabled(true);
      }

      if ((attrs & 4) != 0) {
         widget.setFlag(262144, true);
      }

   }

   public final void setColor(int color) {
      this.color = color;
   }

   public static int getTableValue(int typeIndex) {
      int slot = typeIndex / 1000;
      // Example: typeIndex 5123 reads slot 5 and keeps the slot value's last four decimal digits.
      return tableData[slot] % 10000;
   }

   public static int mapIndex(int value) {
      if (value == 1) {
         return 2;
      } else {
         // Maps 1 to 2 and 2 to 3; any other value gives 0.
         return value == 2 ? 3 : 0;
      }
   }

   public static boolean isOffscreen(int y, int itemHeight) {
      if (y > GameMain.screenHeight) {
         return true;
      } else {
         // An item that starts exactly at screenHeight, or ends exactly at 0, still counts as on
         // screen.
         return y + itemHeight < 0;
      }
   }

   public final void drawWidget(Graphics g) {
      byte st;
      // Types 9 and 10 get a rounded panel 30 pixels below y and screenHeight - 55 high; type 10
      // adds a divider 60 pixels below y.
      if ((st = this.state) != -1 && (this.type == 9 || this.type == 10)) {
         UiUtil.drawRoundedPanel(g, this.x + 2, this.y + 30, this.width - 6, GameMain.screenHeight - 55, false, false);
         if (this.type == 10) {
            g.setColor(206, 211, 189);
            g.drawLine(this.x + 2 + 30, this.y + 60, this.x + this.width - 6 - 30, this.y + 60);
         }
      }

      // The background bar is drawn for every state except 6, -1 and 4.
      if (st != 2 && st != 1) {
         if (st != 3 && st != 5) {
            if (st != 6 && st != 3 && st != -1 && st != 4) {
               UiUtil.drawBackgroundBar(g, this.x, this.y, this.width, this.height, this.width);
            }
         } else {
            UiUtil.drawBackgroundBar(g, this.x, this.y, this.width, this.height, this.width);
         }
      } else {
         UiUtil.drawBackgroundBar(g, this.x, this.y, this.width, this.height, this.width);
      }

      int count = this.children.store.size();

      for(int i = 0; i < count; ++i) {
         Widget child;
         if ((child = (Widget)this.children.peek(i)) != null) {
            child.paint(g);
            // The clip is reset to the full screen after each child, so one child's clip does not
            // limit the next.
            UiUtil.setClipRect(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
         }
      }

      UiUtil.setClipRect(g, this.x, this.y, this.width, this.height);
      if (st != 3 && st != -1) {
         Image image;
         // A missing image 5 or 6 returns from drawWidget at once, which also skips the frame, the
         // tip and the dialog.
         if ((image = GameImage.getImage(6)) == null) {
            return;
         }

         int pos = image.getWidth();
         int right = this.x + this.width - image.getWidth();
         int step = image.getWidth();

         // Repeats image 6 across the top, starting one image width in from x; image 5 then covers
         // the left end and, through drawImageFrame, the right end.
         while(pos < this.width) {
            if (st != 3) {
               UiUtil.drawImageIfPresent(g, image, pos + this.x, this.y);
            }

            pos += step;
         }

         Image corner;
         if ((corner = GameImage.getImage(5)) == null) {
            return;
         }

         if (st != 3) {
            UiUtil.drawImageIfPresent(g, corner, this.x, this.y);
            UiUtil.drawImageFrame(g, corner, right, this.y, 0, step, 2);
         }
      }

      if (st != -1) {
         UiUtil.setClipRect(g, this.x, this.y, this.width, this.height);
         UiUtil.drawFrame(g, this.x, this.y, this.width, this.height, this.labels, st);
         UiUtil.setClipRect(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
      }

      if (Settings.tipWidget != null) {
         UiUtil.drawBackgroundBar(g, 10, 70, Settings.tipWidget.width, Settings.tipWidget.height, Settings.tipWidget.width);
         Settings.tipWidget.paint(g);
         // The tip is painted on each frame and cleared once 3000 ms have passed since
         // Settings.tipTime.
         if (System.currentTimeMillis() - Settings.tipTime > 3000L) {
            Settings.tipWidget = null;
         }

         UiUtil.setClipRect(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
      }

      if (DialogHost.getInstance().dialog != null) {
         // The active dialog is drawn, then advanced with tick(100) on each frame.
         DialogHost.getInstance().dialog.draw(100, 200, g);
         DialogHost.getInstance().dialog.tick(100);
      }

   }

   public void onPointerUp(int x, int y) {
   }

   public void onPointerDown(int x, int y) {
   }

   public void onDrag(int x, int y) {
   }

   public void onEvent(int keyCode, int x, int y) {
   }

   public boolean canFocus() {
      return false;
   }

   public final Widget getChild(int index) {
      // Returns null for an empty store; otherwise index goes to IndexedStore.get with no range
      // check here.
      return this.children.store.size() == 0 ? null : (Widget)this.children.get(index);
   }

   public void notifyChild(int gameState) {
      // Passes gameState down the chain of selected children until one has no selected child.
      if (this.selectedChild != null) {
         this.selectedChild.notifyChild(gameState);
      }

   }

   public final Widget getSelectedChild() {
      return this.selectedChild;
   }

   public final void setSelectedChild(Widget widget) {
      // Deselects the previous child before selecting the new one; passing null only deselects.
      if (this.selectedChild != null) {
         this.selectedChild.setSelectable(false);
      }

      this.selectedChild = widget;
      if (widget != null) {
         this.selectedChild.setSelectable(true);
      }

   }

   public final IndexedStore getChildren() {
      return this.children;
   }

   public static String replaceText(String text, String searchText, String replaceText) {
      // The arguments are reordered: searchText comes first in UiUtil.lookupValue.
      return UiUtil.lookupValue(searchText, text, replaceText);
   }

   public int getFocusY() {
      return 0;
   }

   public int getHeight2() {
      return this.height;
   }

   public boolean isInteractive() {
      return true;
   }

   public static int getScrollY(EventListener node) {
      // Any node that is not a BaseScreen reads as 0, and setScrollY ignores writes to it.
      return node instanceof BaseScreen ? ((BaseScreen)node).scrollY : 0;
   }

   public static void setScrollY(EventListener node, int value) {
      if (node instanceof BaseScreen) {
         ((BaseScreen)node).scrollY = value;
      }

   }

   public final String getLabel(int index) {
      return "";
   }

   public final void drawImageStrip(Graphics g, int centerX, int y, int leftImageId, int rightImageId, Image[] customImages) {
      // When customImages is given, its first two entries replace both images. Nothing is drawn if
      // either image is null; otherwise middle is repeated across this.width between the two edge
      // pieces.
      Image edge = GameImage.getImage(leftImageId);
      Image middle = GameImage.getImage(rightImageId);
      if (customImages != null) {
         edge = customImages[0];
         middle = customImages[1];
      }

      if (edge != null && middle != null) {
         int edgeWidth = edge.getWidth();
         UiUtil.drawImageIfPresent(g, edge, centerX, y);
         int middleWidth = middle.getWidth();

         for(int pos = centerX + edgeWidth; pos < centerX + this.width; pos += middleWidth) {
            UiUtil.drawImageIfPresent(g, middle, pos, y);
         }

         UiUtil.drawImageFrame(g, edge, centerX + this.width - edgeWidth, y, 0, edgeWidth, 2);
      }
   }
}
