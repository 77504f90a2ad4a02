/*
 * Static helpers for a MIDP game's user interface. They cover clipped and tiled image drawing,
 * translucent bars and framed panels, a sprite-based number display, and a bitmap-glyph text
 * renderer whose widths measureString reproduces. A rich-text parser (layoutRichText with
 * layoutSegment) turns marked-up strings into positioned MenuItem segments, and other parsers fill
 * grid cells and option lists from '@', '_@' and '^' separated data. Byte-order, length-prefixed
 * and XOR-masked stream readers sit beside record-store helpers for logins, servers and settings.
 * loadGlyphTable must run before drawRichString, measureString, charWidth or wrapLines, because
 * they read glyphTable and glyphSize without a null check. highlightedItems is scratch state that
 * layoutSegment fills and layoutRichText reads and clears, so the two are not reentrant.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
    /**
     * Captured once, in milliseconds, when the class is first initialized.
     */
    public static long startTime = System.currentTimeMillis();
    /**
     * Copied from Config.lineHeight at class initialization, so a later change to
     * Config.lineHeight does not reach this field.
     */
    public static int fontHeight = Config.lineHeight;
    // cached translucent images
    private static Image alphaTileImage = null;
    /**
     * Used by drawBackgroundBar and rebuilt only when it is narrower than minWidth. Its height
     * stays the h of the call that created it.
     */
    private static Image alphaBarImage = null;
    // global random number generator
    private static Random random = new Random();
    /**
     * Digit strip for drawNumber, which resets it to image 151 or 153 according to the style and
     * only when the current id differs.
     */
    private static GameImage numberDigits = new GameImage(151);
    private static GameImage spareDigits = null;
    /**
     * Keys are image id * 10000; see getCachedImage and getCachedImageOrNull.
     */
    public static ImageCache imageCache = new ImageCache();
    private static long lastTickTime = 0L;
    private static int tickCounter = 0;

    /**
     * Scratch list: layoutSegment appends every MenuItem it creates, and layoutRichText clears it
     * at each '*' section and reads it to link the items of one clickable run.
     */
    private static Vector highlightedItems = new Vector(2);
    public static String platformTag = "N73";
    // parsed glyph table (from x.f)
    private static Hashtable glyphTable;
    private static Hashtable stringCache = new Hashtable();
    /**
     * Pixel side of each square glyph, read from the first byte of the font data by
     * loadGlyphTable. It is zero until then.
     */
    private static byte glyphSize;
    /**
     * Set to glyphSize + 1 on load. The glyph buffers hold (glyphAdvance + 2) squared ints, e.g.
     * size 12 gives advance 13 and 15 * 15 = 225 pixels.
     */
    private static byte glyphAdvance = 12;
    // full-width punctuation map
    private static final char[][] fullWidthPunctuation = {{'\uff08', '('}, {'\uff09', ')'}, {'\u3008', '<'}, {'\u3009', '>'}, {'\uff1f', '?'},
            {'\uff01', '!'}, {'\uff0c', ','}, {'\uff1a', ':'}, {'\uff1b', ';'}};
    /**
     * ARGB pixels for one glyph. Before each render it is reset from glyphTemplate, then drawn
     * with drawRGB using glyphSize as the scan length.
     */
    private static int[] glyphBuffer;
    /**
     * Same length as glyphBuffer and only allocated here, so it stays all zero (fully
     * transparent); copying it over glyphBuffer erases the previous glyph.
     */
    private static int[] glyphTemplate;

    /**
     * Graphics.setClip replaces the current clip instead of intersecting it.
     */
    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    /**
     * Gives slots 0 through 3 of the page each a new DynamicValue.
     */
    public static void fillSlots(BaseScreen page, int start, int count) {
        for(int i = 0; i < 4; i++) {
            page.setSlot(i, new DynamicValue());
        }
    }
    /**
     * Restores the full-screen clip, which drawTiledBar and drawBackgroundBar leave narrowed to
     * their bar.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }
    /**
     * Draws cell number frame of width clipW from a horizontal strip, e.g. frame 2 and clipW 16
     * give source x 32. transform goes to Animation.draw as the sprite transform. A null image
     * draws nothing, and anchor 20 is TOP | LEFT.
     */
    public static void drawImageFrame(Graphics graphics, Image image, int x, int y, int frame, int clipW, int transform) {
        int s = frame * clipW;
        if(image == null) {
            return;
        }
        // The source rectangle always spans the full image height, so frames can be laid out only
        // horizontally in the strip.
        Animation.draw(graphics, image, s, 0, clipW, image.getHeight(), transform, x, y, 20);
    }
    /**
     * Skipping null lets callers pass an image that may not be loaded. Anchor 20 places the
     * image's top-left corner at x, y.
     */
    public static void drawImageIfPresent(Graphics graphics, Image image, int x, int y) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x, y, 20);
    }
    /**
     * Accepts only ASCII letters, digits and spaces; an empty string passes because the loop never
     * runs.
     */
    public static boolean isAlphanumeric(String string) {
        try {
            int n = string.length();
            for (int i = 0; i < n; ++i) {
                char ch;
                if ((ch = string.charAt(i)) != ' ' && (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception ex) {
            // Any exception, for example a null string, is reported through DialogHost.log() and
            // turned into false; the message is fetched and dropped.
            DialogHost.log();
            ex.getMessage();
            return false;
        }
    }
    /**
     * Chars 1..254 count one byte and all others, including '\0' and anything from 255 up, count
     * two: "ab" plus one CJK character gives 1 + 1 + 2 = 4. The sum is a short, so totals above
     * 32767 wrap negative.
     */
    public static short byteLength(String string) {
        short s = 0;
        int length = string.length();
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) > 0 && string.charAt(i) < 255) {
                ++s;
            }
            else {
                s += 2;
            }
        }
        return s;
    }
    public static boolean isEmail(String string) {
        try {
            String substring;
            int index;
            // The local part before the first '@' must be non-empty and alphanumeric; a missing
            // '@' or one at index 0 fails at once.
            if ((index = string.indexOf("@")) == 0 || index == -1 || !isAlphanumeric(string.substring(0, index))) {
                return false;
            }
            if (string.endsWith(".com")) {
                substring = string.substring(index + 1, string.length() - 4);
            }
            else {
                if (!string.endsWith(".cn")) {
                    return false;
                }
                substring = string.substring(index + 1, string.length() - 3);
            }
            if (substring.equals("") || !isAlphanumeric(substring)) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            DialogHost.log();
            ex.getMessage();
            return false;
        }
    }
    public static byte[] readBytes(InputStream inputStream, boolean b, int n, byte[] array) {
        // With no stream and no array there is nothing to read, so the result is null.
        if (inputStream == null && array == null) {
            return null;
        }
        try {
            byte[] source;
            // In stream mode the first n bytes are a length header; without a stream the caller's
            // array is the data itself.
            if (array == null) {
                byte[] readBytesFrom = new byte[n];
                try {
                    // A single read may fill fewer than n bytes. An IOException is printed and the
                    // still-zero header then yields length 0.
                    inputStream.read(readBytesFrom);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                source = readBytesFrom;
            }
            else {
                source = array;
            }
            // With b set, the header (or the caller's array) is unmasked in place by XOR with
            // 0x0F, e.g. masked bytes 0x0F 0x0A become 0x00 0x05.
            if (b) {
                for (int i = 0; i < source.length; i++) {
                    source[i] ^= 0xF;
                }
            }
            byte[] result = null;
            int length = 0;
            if (inputStream != null) {
                // Header widths of 1, 2 and 4 bytes are read big-endian; any other n leaves length
                // 0 and gives an empty array. A one-byte header is signed, so 0x80 means -128, the
                // array allocation throws, and the catch returns null.
                if (source.length == 1) {
                    length = source[0];
                }
                else if (source.length == 2) {
                    length = readShort(source, 0);
                }
                else if (source.length == 4) {
                    length = readInt(source, 0);
                }
                // Example: a two-byte header 0x00 0x05 allocates five bytes and then reads them
                // one by one.
                result = new byte[length];
                for (int j = 0; j < length; j++) {
                    // read() returns -1 at end of stream, which is stored as byte 0xFF, so a short
                    // stream pads the result instead of failing.
                    result[j] = (byte)inputStream.read();
                    if (b) {
                        result[j] ^= 0xF;
                    }
                }
                // Stream mode always closes the stream once the body is read, so a stream serves
                // only one call.
                inputStream.close();
            }
            else if (source != null) {
                // Without a stream the result is a new array of the same length as the source.
                result = new byte[source.length];
                for (int k = 0; k < result.length; k++) {
                    result[k] = source[k];
                    if (b) {
                        result[k] ^= 0xF;
                    }
                }
            }
            return result;
        }
        catch (Exception obj) {
            obj.printStackTrace();
            return null;
        }
    }
    /**
     * Resolved through this class, so names without a leading '/' would be looked up relative to
     * its package. Returns null when missing.
     */
    public static InputStream openResource(String s) {
        return UiUtil.class.getResourceAsStream(s);
    }
    /**
     * Note the order: bit index first. getBit(2, 6) gives 6 >>> 2 = 1, & 1 = 1.
     */
    public static int getBit(int n, int value) {
        return value >>> n & 0x1;
    }
    public static byte[] readResource(String s, boolean b, int n) {
        // The name is resolved under Config.resourcePaths[0], and the call always reads a two-byte
        // length header without XOR, whatever b and n are.
        String path = Config.resourcePaths[0] + s;
        try {
            return readBytes(openResource(path), false, 2, null);
        }
        catch (Exception obj) {
            obj.printStackTrace();
            return null;
        }
    }
    public static byte[] readBytesFrom(InputStream inputStream, int n) {
        try {
            byte[] array;
            // One read call may return fewer than n bytes, leaving the rest zero. A null stream
            // throws, and the catch returns null.
            inputStream.read(array = new byte[n], 0, n);
            return array;
        }
        catch (Exception obj) {
            obj.printStackTrace();
            return null;
        }
    }
    // split string by delimiter, return as array
    public static String[] splitString(String string, String delimiter) {
        // Null or "" returns a one-element array holding that same value, so such input gives
        // length 1. Input made only of the delimiter can still give length 0.
        if (string == null || string.equals("")) {
            return new String[]{string};
        }
        Vector vector = string.equals("") ? null : new Vector();
        String substring = string;
        int length = delimiter.length();
        // At most one leading delimiter is dropped, and a trailing delimiter adds no empty piece:
        // "&a&&b&" with "&" gives "a", "", "b".
        if (substring.length() >= length && substring.substring(0, length).equals(delimiter)) {
            substring = substring.substring(length, substring.length());
        }
        while (true) {
            int index;
            if ((index = substring.indexOf(delimiter)) == -1) {
                break;
            }
            vector.addElement(substring.substring(0, index));
            substring = substring.substring(index + delimiter.length(), substring.length());
        }
        if (substring.length() > 0) {
            vector.addElement(substring);
        }
        String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (String) vector.elementAt(i);
        }
        // The local vector is cleared after its contents are copied into the returned array.
        vector.removeAllElements();
        return array;
    }
    public static void drawShadowText(Graphics graphics, String text, int x, int y, Font font, int color, int shadowColor, boolean drawShadow) {
        // Text whose top is more than 20 pixels above the screen or below its bottom edge is
        // skipped.
        if (y < -20 || y > GameMain.screenHeight) {
            return;
        }
        graphics.setFont(font);
        // Without a shadow the text goes through the glyph renderer; the shadow path uses the
        // system font via drawString, so the two paths can differ in look and width.
        if (!drawShadow) {
            drawRichString(graphics, text, x, y, color, 0);
        }
        else {
            graphics.setColor(shadowColor);
            // The shadow is drawn first, one pixel right and down, so the main text lands on top.
            // Anchor 0 means top-left in MIDP.
            graphics.drawString(text, x + 1, y + 1, 0);
            graphics.setColor(color);
            graphics.drawString(text, x, y, 0);
        }
    }
    public static void drawColoredText(Graphics graphics, String text, int x, int y, Font font, int color1, int color2) {
        // Same vertical cull as drawShadowText; the text is drawn in color1 by drawRichString.
        if (y < -20 || y > GameMain.screenHeight) {
            return;
        }
        graphics.setFont(font);
        graphics.setColor(color2);
        drawRichString(graphics, text, x, y, color1, 0);
    }
    // draw tiled translucent bar
    public static void drawTiledBar(Graphics graphics, int x, int y, int w, int h, int alpha) {
        // The clip is left narrowed to the bar; resetClip restores it.
        graphics.setClip(x, y, w, h);
        if (alphaTileImage == null || alphaTileImage.getWidth() < alpha) {
            // The alpha argument is used as the tile width. The tile is 20 high, level 9 of 10,
            // mask 0: 9 * 255 / 10 = 229, so pixels are 0xE5000000, translucent black.
            alphaTileImage = createAlphaImage(alpha, 20, 9, 0);
        }
        // Rows are drawn every 20 pixels, each w wide from the tile's left edge. Each row is
        // wrapped so that a failing row is printed and the rest still draw.
        for (int i = 0; i < h; i += 20) {
            try {
                Animation.draw(graphics, alphaTileImage, 0, 0, w, alphaTileImage.getHeight(), 0, x, y + i, 20);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    // draw background bar
    public static void drawBackgroundBar(Graphics graphics, int x, int y, int w, int h, int minWidth) {
        graphics.setClip(x, y, w, h);
        if (alphaBarImage == null || alphaBarImage.getWidth() < minWidth) {
            // The bar image takes the first caller's h as its height; later calls draw only that
            // height, cut by the clip.
            alphaBarImage = createAlphaImage(minWidth, h, 9, 0);
        }
        Animation.draw(graphics, alphaBarImage, 0, 0, w, alphaBarImage.getHeight(), 0, x, y, 20);
    }
    // create image with alpha transparency
    public static final Image createAlphaImage(int width, int height, int alphaLevel, int colorMask) {
        // The level is clamped to 0..10 and mapped to alpha level * 255 / 10, e.g. 8 gives 204.
        if (alphaLevel < 0) {
            alphaLevel = 0;
        }
        else if (alphaLevel > 10) {
            alphaLevel = 10;
        }
        int[] rgb = new int[width * height];
        int pixel = alphaLevel * 255 / 10 << 24 | 0xffffff;
        // Mask -1 keeps the pixel white; any other mask keeps only the mask's RGB bits under the
        // alpha, e.g. mask 0 gives black.
        if (colorMask != -1) {
            pixel &= 0xff000000 | colorMask;
        }
        for (int i = 0; i < rgb.length; i++) {
            // ANDing -1 with pixel just copies pixel, so every entry ends up equal to it.
            rgb[i] = -1;
            rgb[i] &= pixel;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
    // read bytes from a stream as a UTF-8 string
    public static String readUtf8(InputStream inputStream, int n) {
        // A non-positive n returns "" without touching the stream. A short read leaves zero bytes,
        // which decode as NUL characters, and a failure returns null.
        if (n <= 0) {
            return "";
        }
        byte[] array;
        try {
            inputStream.read(array = new byte[n], 0, n);
            return new String(array, "UTF-8");
        }
        catch (Exception obj) {
            obj.printStackTrace();
            return null;
        }
    }
    /**
     * Big-endian: 0x12345678 is stored as 12 34 56 78 starting at offset.
     */
    public static void writeInt(byte[] array, int offset, int value) {
        array[offset] = (byte)(value >> 24);
        array[offset + 1] = (byte)(value >> 16 & 0xFF);
        array[offset + 2] = (byte)(value >> 8 & 0xFF);
        array[offset + 3] = (byte)value;
    }
    public static int readInt(byte[] array, int offset) {
        // Each byte is masked with 0xFF so sign extension cannot leak into the upper bits; FF FF
        // FF FE reads as -2.
        return (0xFF & array[offset]) << 24 | (0xFF & array[offset + 1]) << 16 | (0xFF & array[offset + 2]) << 8 | (0xFF & array[offset + 3]);
    }
    public static short readShort(byte[] array, int offset) {
        // The result is signed: bytes 80 00 give -32768; toUnsignedShort turns that into 32768.
        return (short)((0xFF & array[offset]) << 8 | (0xFF & array[offset + 1]));
    }
    public static void writeShort(byte[] array, int offset, short value) {
        // The inverse of readShort: the high byte goes first.
        array[offset] = (byte)(value >> 8 & 0xFF);
        array[offset + 1] = (byte)value;
    }
    /**
     * Argument order is x, y, then the two x bounds, then the two y bounds. x must lie strictly
     * between x1 and x2, while y may equal y1 or y2, so a point with x equal to x1 misses.
     */
    public static boolean inRect(int x, int y, int x1, int x2, int y1, int y2) {
        if (x > x1 && x < x2 && y >= y1 && y <= y2) {
            return true;
        }
        return false;
    }
    public static void fillRect(Graphics graphics, int x,int y,int w,int h) {
        graphics.fillRect(x, y, w, h);
    }
    /**
     * No scaling happens: the w by h region starting at the image's top-left corner is drawn at
     * destX, destY.
     */
    public static void drawImageScaled(Graphics graphics, Image image, int x, int y, int w, int h, int transform, int destX, int destY) {
        try {
            Animation.draw(graphics, image, 0, 0, w, h, transform, destX, destY, 20);
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
    }
    public static int randomInt(int bound) {
        // Shifting left then unsigned right clears the sign bit: -5 (0xFFFFFFFB) becomes
        // 0x7FFFFFFB. The result is in 0..bound-1, and bound 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }
    // save login name and password, keeping the other stored logins
    public static void saveLoginCredential(String name, String password) {
        try {
            // The new "name|password" pair always goes first, and loadStoredField falls back to
            // index 0, so the latest login becomes the default.
            String str = name + "|" + password;
            String readStringRecord;
            // A missing or empty record leaves just the new pair.
            if ((readStringRecord = RecordStoreHelper.readStringRecord("HX_OL_LOGIN_NAME_PASSWORD", 1)) != null && !"".equals(readStringRecord)) {
                String[] splitString;
                if ((splitString = splitString(readStringRecord, "&")) != null) {
                    for (String status : splitString) {
                        String[] fields;
                        // Older entries whose name field equals name are dropped. Example: stored
                        // "bob|1&amy|2" plus amy/3 gives "amy|3&bob|1".
                        if ((fields = splitString(status, "|")).length <= 0) {
                            str += status;
                        }
                        else if (fields != null && !fields[0].equals(name)) {
                            str = str + "&" + status;
                        }
                    }
                }
            }
            // The whole list is rewritten in one record, replacing what was there.
            RecordStoreHelper.writeStringRecord("HX_OL_LOGIN_NAME_PASSWORD", 1, str);
        }
        catch (Exception ex) {
            DialogHost.log();
            ex.getMessage();
        }
    }
    // save server entry
    public static void saveServerEntry(int id, int port, int status, String name, String host) {
        String entry;
        // A single entry, "id|port|status|name|host", is written, overwriting any earlier one.
        // rememberHost reads it back through loadStoredField.
        entry = "" + id + "|" + port + "|" + status + "|" + name + "|" + host;
        try {
            RecordStoreHelper.writeStringRecord("HX_OL_SERVERSLIST", 1, entry);
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
    }
    /**
     * The record's '&' list is split, one entry is chosen and split on '|'; the second parameter
     * is not read. An out-of-range index falls back to 0, so "a|1&b|2" with index 5 gives ["a",
     * "1"].
     */
    public static String[] loadStoredField(String key, int unused, int index) {
        String readStringRecord;
        if ((readStringRecord = RecordStoreHelper.readStringRecord(key, 1)) == null || "".equals(readStringRecord)) {
            return null;
        }
        String[] splitString;
        if (index >= (splitString = splitString(readStringRecord, "&")).length || index < 0) {
            index = 0;
        }
        return splitString(splitString[index], "|");
    }
    public static void saveCredentials(String first, String second, String third, int flag) {
        try {
            // The fourth field is always the literal 0; flag does not reach the record.
            String str = first + "|" + second + "|" + third + "|" + 0;
            // loadLastLogin reads the line from this record.
            RecordStoreHelper.writeStringRecord("HX_OL_Lastlogin", 1, str);
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
        }
    }
    // read last login record
    public static String[] loadLastLogin() {
        try {
            String readStringRecord;
            if ((readStringRecord = RecordStoreHelper.readStringRecord("HX_OL_Lastlogin", 1)) == null || "".equals(readStringRecord)) {
                return null;
            }
            // The fields come back in the order saveCredentials wrote them: first, second, third,
            // then "0".
            String[] splitString = splitString(readStringRecord, "|");

            return splitString;
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
            return null;
        }
    }
    /**
     * A server switch moves the game to another host; the saved server entry keeps it as its host
     * field. Nothing is written while no entry is saved.
     */
    public static void rememberHost(String host) {
        try {
            // Index 0 takes the first saved entry, and at least four fields are required before
            // the host is replaced. A non-numeric id, port or status is caught and logged.
            String[] fields = loadStoredField("HX_OL_SERVERSLIST", 1, 0);
            if (fields != null && fields.length >= 4) {
                saveServerEntry(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), fields[3], host);
            }
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
        }
    }
    /**
     * The role last chosen per account, as '|' separated pairs "name|slot|name|slot"; slot is
     * the role's index in DialogHost.characterList. A missing or empty record gives null.
     */
    public static String[] loadRoleChoices() {
        String stored = RecordStoreHelper.readStringRecord("HX_OL_RoleChoice", 1);
        if (stored == null || "".equals(stored)) {
            return null;
        }
        return splitString(stored, "|");
    }
    public static void saveSettings() {
        try {
            // Nine Settings values are joined by '|' in a fixed order, and any reader must split
            // in the same order. A value containing '|' would shift every later field.
            String str = Settings.serverUrl + "|" + Settings.ip + "|" + Settings.portNo + "|" + Settings.lang + "|" + Settings.cfg1 + "|" + Settings.cfg2 + "|" + Settings.cfg3 + "|" + Settings.cfg4 + "|" + Settings.gauge;
            RecordStoreHelper.writeStringRecord("LW_OL_SystemSet_New", 1, str);
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
        }
    }
    public static String[] splitStored(String key, int unused, String delimiter) {
        // A missing record reaches splitString as null and comes back as a one-element array
        // holding null.
        return splitString(RecordStoreHelper.readStringRecord(key, 1), delimiter);
    }
    public static void removeStoredEntry(String key, int unused, int index) {
        try {
            String readStringRecord = RecordStoreHelper.readStringRecord(key, 1);
            // The last login is loaded first so it can be cleared when its account appears in the
            // stored list.
            String[] lastLogin = loadLastLogin();
            int hasLastLogin = 0;
            if (lastLogin != null && lastLogin.length > 0) {
                hasLastLogin = 1;
            }
            if (readStringRecord != null) {
                String[] splitString = splitString(readStringRecord, "&");
                String str = "";
                // The list is rebuilt without the entry at index; an out-of-range index removes
                // nothing and rewrites the same list.
                for (int i = 0; i < splitString.length; i++) {
                    if (i != index) {
                        str = str + splitString[i] + "&";
                    }
                    String[] fields = splitString(splitString[i], "|");
                    // Once an entry's first field matches the last login's first field,
                    // HX_OL_Lastlogin is emptied and the check stops for the rest of the loop.
                    if (hasLastLogin != 0 && lastLogin[0].equals(fields[0])) {
                        RecordStoreHelper.writeStringRecord("HX_OL_Lastlogin", 1, "");
                        hasLastLogin = 0;
                    }
                }
                // The trailing '&' is trimmed: removing index 1 from a, b, c builds "a&c&" and
                // writes "a&c". Removing the only entry writes "".
                if (!"".equals(str)) {
                    str = str.substring(0, str.length() - 1);
                }
                RecordStoreHelper.writeStringRecord(key, 1, str);
            }
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
        }
    }
    /**
     * Turns a sign-extended byte back into 0..255: -1 gives 255. Non-negative input is returned
     * unchanged, even above 255.
     */
    public static int toUnsignedByte(int n) {
        if (n < 0) {
            return n + 256;
        }
        return n;
    }
    /**
     * Same for shorts: -1 gives 65535, -32768 gives 32768.
     */
    public static int toUnsignedShort(int n) {
        if (n < 0) {
            return n + 65536;
        }
        return n;
    }
    public static boolean isLongNumber(String str) {
        try {
            // Strings up to 19 characters must parse as one long. Longer ones are checked as the
            // first 18 characters and the part from index 19 on, each as its own long.
            if (str.length() > 19) {
                Long.parseLong(str.substring(0, 18));
                Long.parseLong(str.substring(19, str.length()));
            }
            else {
                Long.parseLong(str);
            }
            return true;
        }
        catch (Exception e) {
            DialogHost.log();
            e.getMessage();
            return false;
        }
    }
    public static void drawNumber(Graphics graphics, int x, int y, int value, int style) {
        // Style 1 draws nothing for zero or negative values.
        if (style == 1 && value <= 0) {
            return;
        }
        // The strip is reset only when its image id differs, so repeated calls with the same style
        // reuse the loaded strip.
        if (style == 1 && numberDigits.getImageId() != 153) {
           numberDigits.reset(153, 0);
        }
        else if (style == 0 && numberDigits.getImageId() != 151) {
            numberDigits.reset(151, 0);
        }
        // Only the last three decimal digits are drawn: 1234 shows as 234. Example 305 gives
        // hundreds 3, tens 0, ones 5.
        int hunds = value % 1000 / 100;
        int tens = value % 100 / 10;
        int ones = value % 10;
        // Leading zeros are suppressed by choosing the branch from the highest non-zero digit.
        // Digits sit 12 pixels apart, with the tens digit (or a lone ones digit) at x.
        if (hunds > 0) {
            if (style == 0) {
                numberDigits.setClipWidth(hunds);
                // Style 0 draws upward from y, so y is the bottom edge of the digits.
                numberDigits.draw(graphics, x - 12, y - numberDigits.getHeight(), 0);
                numberDigits.setClipWidth(tens);
                numberDigits.draw(graphics, x, y - numberDigits.getHeight(), 0);
                numberDigits.setClipWidth(ones);
                numberDigits.draw(graphics, x + 12, y - numberDigits.getHeight(), 0);
            }
            else if (style == 1) {
                // Style 1 shifts three-digit numbers 10 pixels lower than style 0 and adds the
                // strip's entry 10 just left of the first digit.
                numberDigits.setClipWidth(hunds);
                numberDigits.draw(graphics, x - 12, y - numberDigits.getHeight() + 10, 0);
                numberDigits.setClipWidth(tens);
                numberDigits.draw(graphics, x, y - numberDigits.getHeight() + 10, 0);
                numberDigits.setClipWidth(ones);
                numberDigits.draw(graphics, x + 12, y - numberDigits.getHeight() + 10, 0);
                // For three digits the extra entry goes at x - 24; for one or two digits it goes
                // at x - 12.
                numberDigits.setClipWidth(10);
                numberDigits.draw(graphics, x - 24, y - numberDigits.getHeight() + 10, 0);
            }
        }
        else if (tens > 0) {
            // Two-digit style 0 draws the tens digit at x and the ones digit at x + 12.
            if (style == 0) {
                numberDigits.setClipWidth(tens);
                numberDigits.draw(graphics, x, y - numberDigits.getHeight(), 0);
                numberDigits.setClipWidth(ones);
                numberDigits.draw(graphics, x + 12, y - numberDigits.getHeight(), 0);
            }
            else if (style == 1) {
                // Two-digit style 1 draws at y itself instead of y minus the strip height.
                numberDigits.setClipWidth(tens);
                numberDigits.draw(graphics, x, y, 0);
                numberDigits.setClipWidth(ones);
                numberDigits.draw(graphics, x + 12, y, 0);
                numberDigits.setClipWidth(10);
                numberDigits.draw(graphics, x - 12, y, 0);
            }
        }
        else if (style == 0) {
            // With no hundreds or tens, only the ones digit is drawn at x, so 0 in style 0 shows a
            // single 0.
            numberDigits.setClipWidth(ones);
            numberDigits.draw(graphics, x, y - numberDigits.getHeight(), 0);
        }
        else if (style == 1) {
            numberDigits.setClipWidth(ones);
            numberDigits.draw(graphics, x, y, 0);
            numberDigits.setClipWidth(10);
            numberDigits.draw(graphics, x - 12, y, 0);
        }
    }
    public static String starSuffix(long value) {
        long digit;
        String str;
        // The suffix depends on the last decimal digit and on which Item.isInRange group contains
        // value. A negative value has a negative last digit and falls to "*0".
        digit = value % 10L;
        str = "*";
        // In groups 100 and 110, digit 9 gives "*5", 8 or 4 "*7", 7 "*4", 6 "*3", and others "*0";
        // e.g. a value ending in 8 gives "*7".
        if (Item.isInRange(100, value) || Item.isInRange(110, value)) {
            if (digit == 9L) {
                return str + "5";
            }
            else if (digit == 8L || digit == 4L) {
                return str + "7";
            }
            else if (digit == 7L) {
                return str + "4";
            }
            else if (digit == 6L) {
                return str + "3";
            }
            else {
                return str + "0";
            }
        }
        else if (Item.isInRange(390, value)) {
            if (digit == 9L) {
                return str + "5";
            }
            else if (digit == 8L || digit == 7L) {
                return str + "7";
            }
            else if (digit == 6L || digit == 5L) {
                return str + "4";
            }
            else if (digit == 4L || digit == 3L) {
                return str + "3";
            }
            else {
                return str + "0";
            }
        }
        else {
            return str + "0";
        }
    }
    public static StringBuffer appendString(StringBuffer stringBuffer, String s) {
        // A null buffer is replaced by a new one, and the buffer is returned so calls can be
        // chained from null.
        if (stringBuffer == null) {
            stringBuffer = new StringBuffer();
        }
        stringBuffer.append(s);
        return stringBuffer;
    }
    public static StringBuffer appendNumber(StringBuffer stringBuffer, long n) {
        // Same null handling as appendString, for a number.
        if (stringBuffer == null) {
            stringBuffer = new StringBuffer();
        }
        stringBuffer.append(n);
        return stringBuffer;
    }
    public static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int alpha, int color) {
        // The alpha argument does not affect the fill, which is always opaque.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
    public static void drawBorderedBox(Graphics graphics, int x, int y, int w, int h, int color1, int color2, int color3) {
        // The interior is inset one pixel on every side, so the border lines do not overlap it.
        fillColorRect(graphics, x + 1, y + 1, w - 2, h - 2, 0, color1);
        graphics.setColor(color2);
        // Top and left edges use color2 and right and bottom edges use color3, giving a bevel.
        // With x 0 and w 10, the top line spans 0..8 and the right line sits at x 9.
        graphics.drawLine(x, y, x + w - 2, y);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.setColor(color3);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
    }
    // ============================================================
    // List/Vector conversion utilities
    // ============================================================
    public static DynamicValue[] sliceList(int count, int start, PacketSender list) {
        // The result always has count entries. Once start + i runs past the list's end the rest
        // stay null: size 5, start 3, count 4 fills entries 0 and 1 only.
        DynamicValue[] items = new DynamicValue[count];
        for (int i = 0; i < count; ++i) {
            if (i + start > list.values.size() - 1) {
                break;
            }
            items[i] = (DynamicValue) list.values.elementAt(i + start);
        }
        return items;
    }
    public static PacketSender readItems(PacketSender list) {
        int size = list.values.size();
        // The new list holds the same element references in the same order; the elements
        // themselves are not copied.
        PacketSender result = new PacketSender();
        for (int i = 0; i < size; ++i) {
            result.values.addElement(list.values.elementAt(i));
        }
        return result;
    }
    public static DynamicValue[] sliceVector(int count, int start, Vector vector) {
        DynamicValue[] array = new DynamicValue[count];
        for (int i = 0; i < count; ++i) {
            // There is no bounds check, so start + count beyond the vector's size throws
            // ArrayIndexOutOfBoundsException.
            array[i] = (DynamicValue)vector.elementAt(i + start);
        }
        return array;
    }
    public static void fillGroups(int groups, int size, int start, Vector v, Vector v2) {
        for(int i = 0; i < groups; i++) {
            // Group i starts at start + i * size: groups 2, size 3, start 0 append slices 0..2 and
            // 3..5 to v2 as arrays.
            v2.addElement(sliceVector(size, start + i * size, v));
        }
    }
    // ============================================================
    // Text processing utilities
    // ============================================================
    public static Vector wrapLines(Vector v, int w, int i) {
        // All strings in v are joined and split on '_' into paragraphs. Each paragraph is broken
        // into lines narrower than a fixed 100 pixels measured by glyph width; w and i do not
        // enter the loop.
        Vector tmpVector = new Vector();
        Vector result = new Vector();
        String concat = "";
        for(int j = 0; j < v.size(); j++) {
            concat += (String)v.elementAt(j);
        }
        String[] arrStrings = UiUtil.splitString(concat, "_");
        for(int j = 0; j < arrStrings.length; j++) {
            tmpVector.addElement(arrStrings[j]);
        }
        for(int j = 0; j < tmpVector.size(); j++) {
            String s = (String)tmpVector.elementAt(j);
            // When one sample full-width character is already wider than 100 pixels, no lines are
            // produced at all.
            if(100 >= UiUtil.measureString("国")) {
                for(int k = 0; k < s.length(); k++) {
                    // When the first k characters reach 100 pixels, the first k-1 become a line
                    // and scanning restarts on the rest. With 12-pixel glyphs, 9 characters give
                    // 108, so each line holds 8 characters (96 pixels).
                    if(UiUtil.measureString(s.substring(0, k)) >= 100) {
                        result.addElement(s.substring(0, k - 1));
                        s = s.substring(k - 1, s.length());
                        // Setting k to 0 makes the loop's increment resume at 1 on the shortened
                        // string.
                        k = 0;
                    }
                }
                result.addElement(s);
            }
        }
        return result;
    }
    // ============================================================
    // Config / global state utilities
    // ============================================================
    // read net settings and apply to GameNetwork
    public static int readNetSetting() {
        // A missing record returns 0; a non-numeric record throws NumberFormatException to the
        // caller.
        String readStringRecord = RecordStoreHelper.readStringRecord("PET_OL_NetSet", 1);
        int value = 0;
        if(readStringRecord != null) {
            value = Integer.parseInt(readStringRecord);
        }
        // Only value 1 changes GameNetwork.mode; other values leave the mode as it was.
        if(value == 1) {
            GameNetwork.mode = 1;
        }
        return value;
    }
    // ============================================================
    // Animation / image display utilities
    // ============================================================
    /** Get image from cache, loading it into the cache if missing. */
    public static synchronized Image getCachedImage(int id, boolean chunksMissing) {
        // id must stay at most 214748 for id * 10000 to fit in an int. id 0 gives key 0 and
        // returns null without touching the cache.
        int key = id * 10000;
        if(key == 0) {
            return null;
        }
        try {
            Image img;
            // Synchronized, so two threads asking for the same missing id cannot load it twice at
            // the same time.
            if((img = (Image)imageCache.get(key)) == null) {
                // With chunksMissing, loadDutuImage is tried first and the "m" file under
                // resourcePaths[7] second. Dividing the key by 10000 gives back the original id.
                if(chunksMissing) {
                    Image loaded;
                    if((loaded = GameImage.loadDutuImage(key / 10000, false)) == null) {
                        loaded = GameImage.loadImageFile(key / 10000, Config.resourcePaths[7] + "m");
                    }
                    imageCache.put(key, loaded);
                } else if(MapController.scriptData != null && MapController.chunks != null) {
                    // Without chunksMissing, loading happens only once MapController holds
                    // scriptData and chunks; before that, a cache miss returns null and loads
                    // nothing.
                    Image loaded;
                    if((loaded = GameImage.loadImageFile(key / 10000, Config.resourcePaths[7] + "m")) == null) {
                        loaded = GameImage.loadPackedImage(key / 10000);
                    }
                    // A failed load is logged and not cached, so the next call tries again.
                    if(loaded != null) {
                        imageCache.put(key, loaded);
                    } else {
                        DialogHost.log();
                        new StringBuffer().append("没有图片资源id==").append(key).toString();
                    }
                }
            }
            // a freshly loaded image is only returned from the cache on a later call
            return img;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /** Lookup image in cache by id * 10000. */
    public static Image getCachedImageOrNull(int id) {
        // Ids of zero or below return null. This lookup never loads anything; it only reads what
        // getCachedImage stored.
        if(id <= 0) {
            return null;
        }
        return (Image) imageCache.get(id * 10000);
    }
    /** Draw a frame panel with border. Uses GameImage 8/9/11 and 5. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, String[] s, byte b) {
        Image img = null;
        // Each piece is drawn only if its image exists; a missing piece ends the frame there,
        // leaving later pieces and the title undrawn.
        if((img = GameImage.getImage(8)) == null) {
            return;
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Image 8 is tiled horizontally from x to x + w inclusive, so the last tile may pass the
        // right edge by up to one tile width.
        for(int i = 0; i <= w; i += imgW) {
            // Styles 0, 1, 2, 4, 5 and 6 draw only the bottom strip. Style 3 also draws a
            // transformed copy along the top, and any other b draws no strip.
            if(b == 0 || b == 1 || b == 2 || b == 4 || b == 5 || b == 6) {
                drawImageIfPresent(g, img, i + x, -imgH + h + y);
            } else if(b == 3) {
                drawImageFrame(g, img, i + x, y, 0, imgW, 1);
                drawImageIfPresent(g, img, i + x, h + y - imgH);
            }
        }
        if((img = GameImage.getImage(9)) == null) {
            return;
        }
        int imgONEW = img.getWidth();
        int imgONEH = img.getHeight();
        // For the listed styles, side pieces start below image 5's height and continue while the
        // next tile ends within 4 pixels of the bottom. The right column reuses the left image
        // with transform 2.
        for(int i = GameImage.getImage(5).getHeight() + y; i + imgONEH <= h + y + 4; i += imgONEH) {
            if(b == 0 || b == 1 || b == 2 || b == 4 || b == 5 || b == 6) {
                drawImageIfPresent(g, img, x, i);
                drawImageFrame(g, img, -imgONEW + w + x, i, 0, imgONEW, 2);
            }
        }
        // Style 3 runs its side columns from the top, y, down through the height h.
        for(int i = 0; i < h; i += imgONEH) {
            if(b == 3) {
                drawImageIfPresent(g, img, x, i + y);
                drawImageFrame(g, img, -imgONEW + w + x, i + y, 0, imgONEW, 2);
            }
        }
        // Image 11 supplies the corners: bottom-left and transformed bottom-right for every listed
        // style, plus transformed top corners for style 3.
        if((img = GameImage.getImage(11)) == null) {
            return;
        }
        int imgTHREEW = img.getWidth();
        if(b == 0 || b == 1 || b == 2 || b == 4 || b == 5 || b == 6) {
            drawImageIfPresent(g, img, x, (h - img.getHeight()) + y);
            drawImageFrame(g, img, (-imgTHREEW + w + x), (h - img.getHeight()) + y, 0, imgTHREEW, 2);
        }
        if(b == 3) {
            drawImageIfPresent(g, img, x, y + h - imgTHREEW);
            drawImageFrame(g, img, (-imgTHREEW + w + x), y + h - imgTHREEW, 0, imgTHREEW, 2);
            drawImageFrame(g, img, (-imgTHREEW + w + x), y, 0, imgTHREEW, 3);
            drawImageFrame(g, img, x, y, 0, imgTHREEW, 1);
        }
        g.setColor(0xffffff);
        if(s != null) {
            int size = s.length;
            if(s[0] != null && size > 0 && s[0].length() > 0) {
                // The title is centred by glyph width: w 200 and a title 60 wide give x + 70,
                // drawn 5 pixels below y.
                drawRichString(g, s[0], x + (w - measureString(s[0]) >> 1), y + 5, Config.colorTable[9], 0);
            }
        }
    }
    // ============================================================
    // Resource text lookup
    // ============================================================
    /** Look up a key value in a text entry of a packed resource file. */
    public static String lookupValue(String dir, String key, String type) {
        return findKeyValue(dir, key, type);
    }
    /** Load a text entry from a packed resource file. */
    private static String readTextResource(String dir, String type) {
        // Returns null when the archive or the entry is missing, and "" when an IOException
        // occurs.
        String content = "";
        try {
            byte[] data = null;
            InputStream inputStream2;
            if((inputStream2 = openResource(Config.resourcePaths[0] + type + ".o")) == null) {
                return null;
            }
            ByteReader reader;
            // The archive named type + ".o" is indexed through ByteReader, and the first entry
            // whose name starts with dir + ".txt" is read.
            Vector names = (reader = new ByteReader(inputStream2)).names();
            inputStream2.close();
            for(int i = 0; i < names.size(); i++) {
                String name;
                if((name = (String)names.elementAt(i)).startsWith(dir + ".txt")) {
                    data = reader.read(name);
                    break;
                }
            }
            if(data == null) {
                return null;
            }
            // The entry's bytes are decoded as UTF-8.
            return new String(data, "utf-8");
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        return content;
    }
    /** Generic key-value lookup in resource content, entries look like "_key:value;". */
    private static String findKeyValue(String dir, String key, String type) {
        String content;
        String returnValue = null;
        // A missing or empty text gives null before any search.
        if((content = readTextResource(dir, type)) == null || content.length() <= 0) {
            return null;
        }
        // Only the first "_key:" occurrence counts, and the leading underscore keeps key "p" from
        // matching "_hp:".
        String s = "_" + key + ":";
        int index;
        if((index = content.indexOf(s)) != -1) {
            int index2;
            // The value runs to the next ';' and is trimmed: "_hp: 12 ;_mp:3;" with key "hp" gives
            // "12". Without a ';' the result is null.
            if((index2 = (content = content.substring(index + s.length(), content.length())).indexOf(";")) != -1) {
                returnValue = content.substring(0, index2).trim();
            }
        }
        return returnValue;
    }
    // ============================================================
    // Extended display utilities
    // ============================================================
    /** Draw panel with decorative border and fill. Uses GameImage 1/2/20. */
    public static void drawTitledPanel(Graphics g, int x, int y, int w, int h, int col, boolean bool, String s) {
        Image img = null;
        // With a title, a bar is drawn above y from image 1's caps, with the right cap drawn by
        // transform 2, and image 2 tiled between them.
        if(s != null) {
            if((img = GameImage.getImage(1)) == null) {
                return;
            }
            int img2Width = img.getWidth();
            // The tiles run from one cap width in from the left to one cap width in from the
            // right.
            int indexStart = x + img2Width;
            int ycenter = y - img.getHeight();
            int indexEnd = x + w - img2Width;
            drawImageIfPresent(g, img, x, ycenter);
            drawImageFrame(g, img, indexEnd, ycenter, 0, img2Width, 2);
            Image img2;
            if((img2 = GameImage.getImage(2)) == null) {
                return;
            }
            int img2Width2 = img2.getWidth();
            // Whole tiles are placed while they end at or before indexEnd.
            while(indexStart + img2Width2 <= indexEnd) {
                drawImageIfPresent(g, img2, indexStart, ycenter);
                indexStart += img2Width2;
            }
            // After the loop this test always holds, so one more tile is drawn at the last
            // position to cover the leftover gap.
            if(indexStart + img2Width2 > indexEnd) {
                drawImageIfPresent(g, img2, indexStart, ycenter);
            }
            g.setColor(0xffffff);
            // The title goes 2 pixels below the bar's top, centred by glyph width.
            drawRichString(g, s, x + (w - measureString(s) >> 1), ycenter + 2, 0, 0);
        }
        // With bool, the body is tiled with image 20; without it, col fills the body unless col is
        // -1.
        if(bool) {
            Image img3;
            if((img3 = GameImage.getImage(20)) == null) {
                // When image 20 is missing, a GameImage is built from a 30 by 30 level-8 alpha
                // image with id 20. This call then returns without drawing the fill or the border.
                new GameImage(createAlphaImage(30, 30, 8, 1910568), 20);
                return;
            }
            int imgHeight = img3.getHeight();
            int imgWidth = img3.getWidth();
            // Whole tiles cover as many full rows and columns as fit: w 100 with 30-pixel tiles
            // gives 3 columns, 90 pixels wide.
            int numberHeight = h / imgHeight;
            int numberWidth = w / imgWidth;
            int calculatedWidth = numberWidth * imgWidth;
            int calculatedHeight = numberHeight * imgHeight;
            for(int j = 0; j < numberHeight; j++) {
                for(int i = 0; i < numberWidth; i++) {
                    g.drawImage(img3, x + i * imgWidth, y + j * imgHeight, 0);
                }
            }
            // The remaining right strip is cut from each tile's left part: in that example, 10
            // pixels wide for every full row.
            if(calculatedWidth < w) {
                for(int jj = 0; jj < numberHeight; jj++) {
                    Animation.draw(g, img3, 0, 0, w - calculatedWidth, img3.getHeight(), 0, x + calculatedWidth, y + jj * imgHeight, 0);
                }
            }
            // The bottom remainder is likewise cut from each tile's top, once for each full
            // column.
            if(calculatedHeight < h) {
                for(int jj = 0; jj < numberWidth; jj++) {
                    Animation.draw(g, img3, 0, 0, img3.getWidth(), h - calculatedHeight, 0, x + jj * imgWidth, y + calculatedHeight, 0);
                }
            }
            // The bottom-right corner left by both remainders gets one cropped tile.
            if(calculatedWidth < w && calculatedHeight < h) {
                Animation.draw(g, img3, 0, 0, w - calculatedWidth, h - calculatedHeight, 0, x + calculatedWidth, y + calculatedHeight, 0);
            }
        } else if(col != -1) {
            // A flat opaque fill is used when tiling is off and col is not -1.
            g.setColor(col);
            g.fillRect(x, y, w, h);
        }
        // Four nested rectangles in fixed colours, each inset one more pixel, draw the border from
        // outside in over whatever fill was drawn.
        g.setColor(3422514);
        g.drawRect(x, y, w, h);
        g.setColor(5527893);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x0);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(4413521);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
    }
    // draw rounded corner panel
    public static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, boolean bool1, boolean bool2) {
        Image dialogImage = null;
        if((dialogImage = GameImage.getImage(1)) == null) {
            return;
        }
        try {
            // Image 1 holds corner pieces a quarter of its width wide. Frame 0 gives the top
            // corners and frame 1 the bottom corners; the right corners use transform 2.
            int corner = dialogImage.getWidth() / 4;
            drawImageFrame(g, dialogImage, x, y, 0, corner, 0);
            drawImageFrame(g, dialogImage, x + w - corner, y, 0, corner, 2);
            drawImageFrame(g, dialogImage, x, y + h - corner, 1, corner, 0);
            drawImageFrame(g, dialogImage, x + w - corner, y + h - corner, 1, corner, 2);
            // The edges are straight lines between the corners; bool1 and bool2 are not read.
            g.setColor(2044701);
            g.drawLine(x + corner, y, x + w - corner - 1, y);
            g.drawLine(x + corner, y + h - 1, x + w - corner, y + h - 1);
            g.drawLine(x, y + corner, x, y + h - corner);
            g.drawLine(x + w - 1, y + corner, x + w - 1, y + h - corner);
            g.setColor(5202515);
            // Two overlapping rectangles form a cross, filling the body without painting over the
            // corners: corner 8, w 100, h 50 gives (x+1, y+8, 98, 34) and (x+8, y+1, 84, 48).
            g.fillRect(x + 1, y + corner, w - 2, h - (corner << 1));
            g.fillRect(x + corner, y + 1, w - (corner << 1), h - 2);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    // ============================================================
    // Text layout / rich text rendering
    // ============================================================
    /** Layout rich text with color codes, returns Vector of MenuItem segments. */
    public static Vector layoutRichText(String s, int i, Font font, boolean bool) {
        // The string is split on '*' into sections. A section of one digit sets the colour for
        // later text, a section with '#' holds inline icons, and anything else is text split on
        // '|'. Example "*3*Hello" yields sections "3" and "Hello", so "Hello" is laid out in
        // Config.colorTable[3].
        String[] arrString = splitString(s, "*");
        int textColor = 16777215;
        int startX = 0;
        int startY = 0;
        Vector vector = new Vector(1);
        for (int i1 = 0; i1 < arrString.length; i1++) {
            // Each section starts with an empty highlight list, so a clickable run links only the
            // items created within its own section.
            highlightedItems.removeAllElements();
            String text;
            char c = (text = arrString[i1]).charAt(0);
            // "0" is tested separately, but a single digit already matches the range, so both give
            // colorTable of that digit.
            if (text.length() == 1 && c >= '/' && c < ':' || text.equals("0")) {
                textColor = Config.colorTable[Integer.parseInt(text)];
            }
            else {
                if (text.indexOf("#") == -1) {
                    // no '#', split by '|'
                    String[] orignalTextsSplitedByverticalBar = splitString(text, "|");
                    for (int j = 0; j < orignalTextsSplitedByverticalBar.length; j++) {
                        String orignalTextSplitedByverticalBar = orignalTextsSplitedByverticalBar[j];
                        // The full-width colon and '+' mark a name prefix; the '+' must come
                        // before the colon.
                        int index2 = orignalTextSplitedByverticalBar.indexOf("：");
                        int index3 = orignalTextSplitedByverticalBar.indexOf("+");

                        // "Tom+Tom：hi" gives name "Tom" and body "Tom：hi".
                        if (index3 != -1 && index2 != -1 && index2 > index3) {
                            String text2 = orignalTextsSplitedByverticalBar[j].substring(0, index3);
                            String text3 = orignalTextsSplitedByverticalBar[j].substring(index3 + 1, orignalTextsSplitedByverticalBar[j].length());

                            String dvStr2 = "";
                            // When the body repeats the name, it is split: "Tom" is laid out as
                            // its own item carrying the name as a hint, and "：hi" follows as plain
                            // text.
                            if (text3.startsWith(text2)) {
                                dvStr2 = text3.substring(text2.length(), text3.length());
                            }
                            if (!dvStr2.equals("")) {
                                text3 = text2;
                            }

                            int[] xywz = layoutSegment(vector, startX, startY, i, textColor, font, text3, bool);
                            startX = xywz[0];
                            startY = xywz[1];
                            textColor = xywz[2];
                            MenuItem status2 = (MenuItem)vector.elementAt(vector.size() - 1);
                            // The named item is made focusable with alignment -99 and the name as
                            // hint, except for an empty name or the one fixed literal tested here.
                            if (!text2.equals("") && !text2.equals("系统")) {
                                status2.setCursorIndex(0);
                                status2.alignment = -99;
                                status2.setHint(text2);
                            }
                            if (!dvStr2.equals("")) {
                                xywz = layoutSegment(vector, startX, startY, i, textColor, font, dvStr2, bool);
                                startX = xywz[0];
                                startY = xywz[1];
                                textColor = xywz[2];
                            }
                        }
                        else if (orignalTextsSplitedByverticalBar.length == 1) {
                            // A section with just one '|' part may start with a colour character,
                            // plus optional click data or right alignment.
                            int skip = 0;
                            String dvStr = orignalTextsSplitedByverticalBar[j].substring(0, 1);
                            int tempIndex = s.indexOf("*" + orignalTextsSplitedByverticalBar[j]);
                            char first;
                            // A leading digit counts as a colour only when the part directly
                            // follows a '*' in s, and 'a' always selects colorTable[10]. In "5
                            // apples" with no '*' before it, the 5 is drawn as text.
                            if (((first = dvStr.charAt(0)) >= '/' && first < ':' && tempIndex != -1) || first == 'a') {
                                skip = 1;
                                textColor = Config.colorTable[(first == 'a') ? 10 : Integer.parseInt((dvStr.charAt(0)) + "")];
                            }
                            String t = orignalTextsSplitedByverticalBar[j].substring(skip, orignalTextsSplitedByverticalBar[j].length());
                            int clickableIndex = t.indexOf("@");
                            int leftBracketIndex = t.indexOf("(");
                            int rightBracketIndex = t.indexOf(")");
                            int bangIndex = t.indexOf("!");
                            String dvStr2 = t;
                            String[] arr = null;
                            int x1 = startX;
                            int y1 = startY;
                            // "@" together with "(...)" makes a clickable run: the comma list
                            // inside the brackets is data, and only the text after ')' is drawn.
                            if (clickableIndex != -1 && leftBracketIndex != -1 && rightBracketIndex != -1) {
                                arr = splitString(t.substring(leftBracketIndex + 1, rightBracketIndex), ",");
                                dvStr2 = t.substring(rightBracketIndex + 1, t.length());
                            }
                            else if (bangIndex != -1 && clickableIndex != -1) {
                                t = t.substring(bangIndex + 1, t.length());
                                x1 = (bool ? (i - font.stringWidth(t) - 6) : (i - measureString(t) - 6));
                                dvStr2 = t;
                            }

                            int[] xywz = layoutSegment(vector, x1, y1, i, textColor, font, dvStr2, bool);
                            startX = xywz[0];
                            startY = xywz[1];
                            textColor = xywz[2];
                            // Every item layoutSegment created for this run, one per wrapped line,
                            // receives the same data.
                            if (clickableIndex != -1 && leftBracketIndex != -1 && rightBracketIndex != -1) {
                                int count = highlightedItems.size();
                                MenuItem status3 = null;
                                for (int k = 0; k < count; k++) {
                                    MenuItem item2 = (MenuItem)highlightedItems.elementAt(k);
                                    // Four values go straight to setData. Three values pack a
                                    // cursor index and an alignment in the first: "2005,7,9" gives
                                    // cursor 2, alignment 5, keyA 7, keyB 9. One value is just a
                                    // cursor index.
                                    if (arr.length == 4) {
                                        item2.setData(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]), Byte.parseByte(arr[3]));
                                    }
                                    if (arr.length == 3) {
                                        item2.setCursorIndex(Integer.parseInt(arr[0]) / 1000);
                                        item2.setKeyA(Long.parseLong(arr[1]));
                                        item2.setAlignment((byte)(Integer.parseInt(arr[0]) % 1000));
                                        item2.setKeyB(Long.parseLong(arr[2]));
                                    }
                                    if (arr.length == 1) {
                                        item2.setCursorIndex(Integer.parseInt(arr[0]));
                                    }
                                    // Linking: with two items, each one's next points at the
                                    // other. With more items, each item from the second on points
                                    // to the one before it.
                                    if (status3 == null) {
                                        if (count == 2) {
                                            item2.next = (MenuItem)highlightedItems.elementAt(k + 1);
                                        }
                                        status3 = item2;
                                    }
                                    else {
                                        item2.next = status3;
                                        status3 = item2;
                                    }
                                }
                            }
                        }
                        else {
                            // Parts of a multi-part section are laid out as plain text, one after
                            // another.
                            int[] xywz = layoutSegment(vector, startX, startY, i, textColor, font, orignalTextsSplitedByverticalBar[j], bool);
                            startX = xywz[0];
                            startY = xywz[1];
                            textColor = xywz[2];
                        }
                    }
                }
                else {
                    // split by '#'
                    String[] jjStrs = splitString(text, "#");
                    int i2 = 0;
                    // A '#' section that starts a line with a bracketed icon is indented 5 pixels.
                    if (startX == 0 && jjStrs[0].indexOf("(") != -1) {
                        startX += 5;
                    }
                    MenuItem jjstatus = null;
                    while (i2 < jjStrs.length) {
                        // Pieces of more than one character that do not directly follow a '*' hold
                        // "(code,value,...)" icon data and may have trailing text.
                        if (jjStrs[i2].length() != 1 && s.indexOf("*" + jjStrs[i2]) == -1) {
                            int leftBracketIndex = jjStrs[i2].indexOf("(");
                            int rightBracketIndex = jjStrs[i2].indexOf(")");
                            parse: {
                                if (leftBracketIndex != -1 && rightBracketIndex != -1) {
                                    String[] array = splitString(jjStrs[i2].substring(leftBracketIndex + 1, rightBracketIndex), ",");
                                    if (0 < array.length) {
                                        int itemCode;
                                        long value;
                                        // A bracket holding only one number fails the second
                                        // parse, skips the icon, and still lays out the text after
                                        // ')'.
                                        try {
                                            itemCode = (int)Long.parseLong(array[0]);
                                            value = Long.parseLong(array[1]);
                                        } catch (Exception e) {
                                            DialogHost.log();
                                            e.getMessage();
                                            break parse;
                                        }
                                        // Codes 20000..29999 with a value over 10000 build a
                                        // MenuItem from the value and code - 20000.
                                        if (itemCode >= 20000 && itemCode < 30000 && value > 10000L) {
                                            jjstatus = new MenuItem((int)value, itemCode - 20000);
                                        } else if (itemCode >= 10000 && itemCode < 10100) {
                                            // Codes 10000..10049 with small values split into two
                                            // sets of twelve: code 10015 gives index 15, hence
                                            // MenuItem(232, 3).
                                            if (value < 10100L && itemCode < 10050) {
                                                int index;
                                                if ((index = Integer.parseInt(array[0]) - 10000) < 12) {
                                                    jjstatus = new MenuItem(231, index);
                                                } else {
                                                    jjstatus = new MenuItem(232, index - 12);
                                                }
                                            }
                                            if (2 < array.length) {
                                                jjstatus.setHint(array[2]);
                                            }
                                        } else if (itemCode > 9999 && itemCode >= 0) {
                                            if (itemCode > 30000 && itemCode < 40000) {
                                                jjstatus = new MenuItem(5304848, Integer.parseInt(array[0]) - 30000);
                                                if (Integer.parseInt(array[1]) > 0) {
                                                    // A positive second value packs cursor index and
                                                    // alignment: 3002 gives cursor 3, alignment 2.
                                                    jjstatus.setCursorIndex(Integer.parseInt(array[1]) / 1000);
                                                    if (array.length > 2) {
                                                        jjstatus.setKeyA((long) Integer.parseInt(array[2]));
                                                    }
                                                    if (array.length > 3) {
                                                        jjstatus.setKeyB((long) Integer.parseInt(array[3]));
                                                    }
                                                    jjstatus.setAlignment((byte)(Integer.parseInt(array[1]) % 1000));
                                                }
                                            } else if (itemCode > 50000 && itemCode < 60000) {
                                                GameImage gameImage = Item.loadSprite(itemCode, true);
                                                jjstatus = new MenuItem(gameImage.getImageId(), gameImage.getClipWidth());
                                                if (Integer.parseInt(array[1]) > 0) {
                                                    jjstatus.setCursorIndex(Integer.parseInt(array[1]));
                                                }
                                                if (array.length > 2) {
                                                    jjstatus.setKeyA((long) Integer.parseInt(array[2]));
                                                }
                                            } else if (value > 1000000000L) {
                                                (jjstatus = new MenuItem(5304848, itemCode - 100)).setCursorIndex(0);
                                                // The large value is kept whole as keyB, with cursor
                                                // index 0.
                                                jjstatus.setKeyB(value);
                                            } else {
                                                jjstatus = new MenuItem(itemCode, (int)value);
                                            }
                                        } else {
                                            int itemId;
                                            // Codes below 10000 above 20 are first mapped through
                                            // Item.categoryOf; 20 and below are used directly as
                                            // the frame.
                                            if (itemCode > 20) {
                                                itemId = Item.categoryOf(itemCode);
                                            } else {
                                                itemId = itemCode;
                                            }
                                            GameImage gameImage = new GameImage(5782020, itemId);
                                            jjstatus = new MenuItem(gameImage.getImageId(), gameImage.getClipWidth());
                                            if (Integer.parseInt(array[1]) > 0) {
                                                // With exactly two values the whole second value is
                                                // the cursor index; with more, it is divided by 1000
                                                // and its remainder becomes the alignment.
                                                if (array.length != 2) {
                                                    jjstatus.setCursorIndex(Integer.parseInt(array[1]) / 1000);
                                                } else {
                                                    jjstatus.setCursorIndex(Integer.parseInt(array[1]));
                                                }
                                                if (array.length > 2) {
                                                    jjstatus.setKeyA(Long.parseLong(array[2]));
                                                }
                                                if (array.length > 3) {
                                                    jjstatus.setKeyB(Long.parseLong(array[3]));
                                                    // Cursor index 1032 gets a badge. If keyB ends in 6
                                                    // or more and lies in group 100 or 209, the
                                                    // "2020000" animation frame is that digit minus 6,
                                                    // so a keyB ending in 8 shows frame 2.
                                                    if (jjstatus.cursorIndex == 1032) {
                                                        jjstatus.badge = new Animation();
                                                        int grade;
                                                        if ((grade = (int)(jjstatus.keyB % 10L)) >= 6 && (Item.isInRange(100, jjstatus.keyB) || Item.isInRange(209, jjstatus.keyB))) {
                                                            jjstatus.badge = Animation.create("2020000", Config.resourcePaths[3], 0);
                                                            jjstatus.badge.setFrame(grade - 6, 0);
                                                        }
                                                        // A 1032 item with alignment 0 and keyA -1 has all
                                                        // its keys and its cursor reset to -1.
                                                        if (jjstatus.cursorIndex == 1032 && (byte)(Integer.parseInt(array[1]) % 1000) == 0 && jjstatus.keyA == -1L) {
                                                            jjstatus.setKeyB(-1L);
                                                            jjstatus.setCursorIndex(-1);
                                                            jjstatus.setKeyA(-1L);
                                                        }
                                                    }
                                                }
                                                jjstatus.setAlignment((byte)(Integer.parseInt(array[1]) % 1000));
                                            }
                                        }
                                        // An icon that would cross width i wraps to x 1 on the
                                        // next row, moving down by the icon's own height.
                                        if (startX + jjstatus.getContentWidth() > i) {
                                            startX = 1;
                                            startY += jjstatus.getContentHeight();
                                        }
                                        jjstatus.setOffsetX(startX);
                                        jjstatus.setOffsetY(startY);
                                        // Each icon is followed by a 4-pixel gap.
                                        startX += jjstatus.getContentWidth() + 4;
                                        vector.addElement(jjstatus);
                                    }
                                }
                            }
                            String dvStr;
                            // Text after ')' continues on the same row; a piece with no ')' uses
                            // index -1 here, so the whole piece is laid out as text.
                            if ((dvStr = jjStrs[i2].substring(rightBracketIndex + 1, jjStrs[i2].length())).length() > 0) {
                                int[] xywz = layoutSegment(vector, startX, startY, i, textColor, font, dvStr, bool);
                                startX = xywz[0];
                                startY = xywz[1];
                                textColor = xywz[2];
                            }
                        } else if (jjStrs[i2].length() == 1 && jjStrs[i2].indexOf("(") == -1) {
                            if (jjStrs[i2].equals(" ")) {
                                i2++;
                                continue;
                            }
                            textColor = Config.colorTable[Integer.parseInt(jjStrs[i2])];
                        } else {
                            // Remaining pieces begin with a colour digit that applies only to
                            // their own text. Pieces starting with '(' are skipped.
                            String charAt;
                            try {
                                charAt = String.valueOf(jjStrs[i2].charAt(0));
                            } catch (Exception e) {
                                DialogHost.log();
                                e.getMessage();
                                break;
                            }
                            if (charAt.indexOf("(") != -1) {
                                i2++;
                                continue;
                            }
                            int colorIndex = Config.colorTable[Integer.parseInt(charAt)];
                            jjStrs[i2] = jjStrs[i2].substring(1, jjStrs[i2].length());
                            int[] xywz = layoutSegment(vector, startX, startY, i, colorIndex, font, jjStrs[i2], bool);
                            startX = xywz[0];
                            startY = xywz[1];
                            textColor = xywz[2];
                        }
                        i2++;
                    }
                }
            }
        }
        // A string that produced no items gives null instead of an empty vector.
        if (vector.size() == 0) {
            return null;
        }
        // common y-coord
        int yCoord;
        // The total height is the last row's y plus one line height plus 4, chosen by bool between
        // the large and normal line height.
        if (bool) {
            yCoord = startY + (Config.largeLineHeight + 4);
        }
        else {
            yCoord = startY + (Config.lineHeight + 4);
        }
        byte slot = 0;
        for (int i3 = 0; i3 < vector.size(); i3++) {
            MenuItem jjstatus2 = (MenuItem)vector.elementAt(i3);
            String text2 = jjstatus2.getText();
            // Every item whose text contains "$(" adds 5 to the running height, so later items get
            // a larger layer value.
            if (text2 != null && !text2.trim().equals("") && text2.indexOf("$(") != -1) {
                yCoord += 5;
            }
            jjstatus2.setLayer(yCoord);
            // Items without text, such as icons, are measured as two full-width sample characters.
            if (text2 == null) {
                text2 = "国国";
            }
            jjstatus2.setWidth(measureString(text2) + 5);
            // Items with data get focus slots 0, 1, 2 and so on in layout order.
            if (jjstatus2.hasData()) {
                jjstatus2.setFocusedSlot(slot);
                slot++;
            }
        }
        highlightedItems.removeAllElements();
        return vector;
    }
    // layout one rich text segment, returns {x, y, color}
    private static int[] layoutSegment(Vector v, int x, int y, int maxWidth, int color, Font font, String s, boolean bool) {
        // The triple {x, y, color} is returned so callers keep placing from where this segment
        // ended; the colour comes back unchanged.
        int[] xywz = new int[3];
        xywz[0] = x;
        xywz[1] = y;
        xywz[2] = color;
        // With bool, the large line height and Config.font widths are used; otherwise glyph widths
        // via measureString.
        int lineHeight = Config.lineHeight;
        int textWidth = measureString(s);
        if(bool) {
            lineHeight = Config.largeLineHeight;
            textWidth = Config.font.stringWidth(s);
        }
        // A segment that fits on the current row becomes a single item.
        if(xywz[0] + textWidth <= maxWidth) {
            String s1 = s;
            String stripped = "";
            // a '\ufe4f' mark is removed and moves the next segment to mid-width
            for(int i = 0; i < s.length(); i++) {
                if(s.charAt(i) == '\ufe4f') {
                    stripped = s.substring(0, i) + s.substring(i + 1, s.length());
                    break;
                }
            }
            if(!stripped.equals("")) {
                s1 = stripped;
            }
            MenuItem item = new MenuItem(s1, xywz[2], font, bool);
            item.offsetX = xywz[0];
            item.offsetY = xywz[1];
            if(!stripped.equals("")) {
                xywz[0] = (ScreenManager.getInstance().getTop().width >> 1) - 10;
            } else {
                xywz[0] += textWidth;
            }
            v.addElement(item);
            highlightedItems.addElement(item);
            return xywz;
        }
        // Otherwise the text is wrapped character by character.
        int rowWidth = 0;
        int rowStart = 0;
        // When less than one line height is left on the row, wrapping starts on a fresh row.
        if(xywz[0] + lineHeight > maxWidth) {
            xywz[0] = 0;
            xywz[1] += lineHeight;
        }
        // The character that crosses the limit stays on the current row.
        for(int i = 0; i < s.length(); i++) {
            MenuItem item;
            if(bool) {
                char tc = s.charAt(i);
                rowWidth += Config.font.charWidth(tc);
            } else {
                rowWidth += charWidth(s.charAt(i));
            }
            // A row is cut when x + rowWidth + lineHeight - 6 exceeds maxWidth. With maxWidth 100,
            // x 0, lineHeight 16 and 12-pixel characters, the cut comes once rowWidth passes 90,
            // i.e. after 8 characters.
            if(xywz[0] + rowWidth + lineHeight - 6 > maxWidth) {
                item = new MenuItem(s.substring(rowStart, i + 1), xywz[2], font, bool);
                item.offsetX = xywz[0];
                item.offsetY = xywz[1];
                rowStart = i + 1;
                rowWidth = 0;
                xywz[0] = 0;
                xywz[1] += lineHeight;
            } else if(i == s.length() - 1) {
                item = new MenuItem(s.substring(rowStart, s.length()), xywz[2], font, bool);
                item.offsetX = xywz[0];
                item.offsetY = xywz[1];
                if(bool) {
                    xywz[0] += Config.font.stringWidth(item.text);
                } else {
                    xywz[0] += measureString(item.text);
                }
            } else {
                continue;
            }
            v.addElement(item);
            highlightedItems.addElement(item);
        }
        return xywz;
    }
    /** Parse "@"-separated cell data into a GridLabel. */
    public static void applyCellData(Icon cell, String s) {
        String[] parts;
        String prefix = (parts = splitString(s, "@"))[0].length() > 0 ? parts[0].substring(0, 1) : parts[0];
        // For prefixes other than the icon and skip markers, parts[1] is a count n, and params
        // receives parts[1] through parts[n + 1]: "5abc@2@7@9" gives params [2, 7, 9].
        if (parts.length > 1 && !prefix.equals("#") && !prefix.equals("^") && !prefix.equals("$") && !prefix.equals("%") && !prefix.equals("`")
                && !prefix.equals("*")) {
            cell.params = new int[Integer.parseInt(parts[1]) + 1];
            for (int i = 0; i < cell.params.length; i++) {
                cell.params[i] = Integer.parseInt(parts[i + 1]);
            }
        }
        // An empty first field clears the text.
        if (prefix.equals("")) {
            cell.setText("");
            return;
        }
        // "~" text starts at index 2, skipping the marker and one more character. The last field
        // is only parsed, so a malformed one still throws.
        if (prefix.equals("~")) {
            cell.setText(parts[0].substring(2, parts[0].length()));
            Byte.parseByte(parts[parts.length - 1]);
            return;
        }
        // "#" plus a number sets a sprite icon and applies an effect from the same id.
        if (prefix.equals("#")) {
            int id = (int) Long.parseLong(parts[0].substring(1, parts[0].length()));
            cell.setIcon(Item.loadSprite(id, false));
            cell.updateEffect((long) id);
            return;
        }
        // "*" and "`" leave the cell as it is.
        if (!prefix.equals("*")) {
            // "^" only parses fields 2 and 4, so malformed data throws without changing the cell.
            if (prefix.equals("^")) {
                if (parts.length >= 5) {
                    Integer.parseInt(parts[4]);
                }
                Integer.parseInt(parts[2]);
                return;
            }
            // "$id" sets an image icon, and "%id" with parts[1] sets an icon with that frame.
            if (prefix.equals("$")) {
                cell.setIcon(new GameImage(Integer.parseInt(parts[0].substring(1, parts[0].length()))));
                return;
            }
            if (prefix.equals("%")) {
                cell.setIcon(new GameImage(Integer.parseInt(parts[0].substring(1, parts[0].length())), Integer.parseInt(parts[1])));
                return;
            }
            if (!prefix.equals("`")) {
                // 'a' uses colorTable[10], a space keeps the current colour, and any other prefix
                // must be a colour digit; the text follows the prefix.
                if (prefix.equals("a")) {
                    cell.color = Config.colorTable[10];
                } else if (!prefix.equals(" ")) {
                    cell.color = Config.colorTable[Integer.parseInt(prefix)];
                }
                cell.setText(parts[0].substring(1, parts[0].length()));
            }
        }
    }
    /** Parse "_@"-separated cell data and fill a PagedGrid with labels, text views and images. */
    public static void fillGrid(BaseScreen page, PagedGrid grid, int gridId, String data, int unused) {
        int append = 0;
        int offset = 0;
        // "&#NN" prefix: keep existing cells and start at cell NN
        if (data.indexOf("&#") != -1) {
            // Append mode keeps the grid's existing cells and writes the new ones from the offset.
            append = 1;
            // The "&#" prefix must stand at the very start with exactly two digits. "&#05..."
            // gives offset 5, and the cell data begins at index 4.
            offset = Integer.parseInt(data.substring(2, 4));
            data = data.substring(4, data.length());
        }
        String[] cells;
        // Cells are separated by "_@"; input with no cells changes nothing.
        if ((cells = splitString(data, "_@")).length == 0) {
            return;
        }
        // These grid ids get fixed tile pairs and highlighting before the cells are filled.
        if (gridId == 239002 || gridId == 286013) {
            grid.setTiles(new short[]{43, 44});
            grid.highlighted = true;
        }
        if (gridId == 281001) {
            grid.setTiles(new short[]{155, 156});
            grid.highlighted = true;
        }
        // Group 286013 is always resized to the cell count. Group 217001 and types 196 and 253 are
        // resized only when cursorState[1] is below the cell count.
        resize: {
            if (grid.groupId != 286013) {
                if (grid.groupId != 217001 && grid.type != 196 && grid.type != 253) {
                    break resize;
                }
                if (grid.cursorState[1] >= cells.length) {
                    break resize;
                }
            }
            // Group 217001 rounds up to whole rows of 5 with at least two rows: 7 cells give 10,
            // and 12 cells give 15.
            if (grid.groupId == 217001) {
                grid.resizeRows((cells.length / 5 >= 2 ? cells.length % 5 > 0 ? cells.length / 5 + 1 : cells.length / 5 : 2) * 5);
            } else {
                grid.resizeRows(cells.length);
            }
        }
        // Without the "&#" prefix, old cells are cleared before new ones are placed.
        if (append == 0) {
            grid.clearCells();
        }
        for (int i = 0; i < cells.length; i++) {
            String[] fields = splitString(cells[i], "@");
            // Column and row come from i alone; the offset shifts only the cell's slot.
            int col = i % grid.columnWidths.length;
            int row = i / grid.columnWidths.length;
            // A blank label fills the slot first; the '&' and '~' branches then replace it.
            Icon cell = new Icon("", grid.columnWidth(col), grid.rowHeight(row), 0, 0);
            grid.setCell(cell, offset + i);
            String prefix = fields[0].substring(0, 1);
            int next = 1;
            // '&' leaves the slot empty.
            if (prefix.equals("&")) {
                grid.setCell((Widget) null, offset + i);
            } else if (prefix.equals("~")) {
                ScrollList view;
                (view = new ScrollList(grid.columnWidth(col), grid.rowHeight(row), 1000, 0, 0)).clear();
                // '~' makes a scroll list of the text, and grid style bit 0x10 selects the flagged
                // token variant.
                if ((grid.styleBits & 0x10) != 0) {
                    view.appendTokensWithFlag(fields[0].substring(1, fields[0].length()), true);
                } else {
                    view.appendTokens(fields[0].substring(1, fields[0].length()));
                }
                // A taller text grows its row, and grid.height is recomputed as the sum of all row
                // heights.
                if (view.getContentHeight() > grid.rowHeight(row)) {
                    int contentHeight = view.getContentHeight();
                    if (row < grid.rowHeights.length && contentHeight >= 0) {
                        grid.rowHeights[row] = contentHeight;
                    }
                    grid.height = 0;
                    for (int r = 0; r < grid.rowHeights.length; r++) {
                        grid.height += grid.rowHeights[r];
                    }
                }
                // Exactly five fields give the list's left, top, right and bottom padding.
                if (fields.length == 5) {
                    view.padLeft = Integer.parseInt(fields[1]);
                    view.padTop = Integer.parseInt(fields[2]);
                    view.padRight = Integer.parseInt(fields[3]);
                    view.padBottom = Integer.parseInt(fields[4]);
                }
                grid.setCell(view, offset + i);
                // The size is set after the list is placed, with width 0 and the content's height.
                view.setSize(0, view.getContentHeight());
            } else {
                // "#" sets a sprite and uses fields[1]: over 1000 and in group 100 gives an
                // effect, 0 or 1 nothing, and anything else a badge. Later options start at field
                // 2.
                if (prefix.equals("#")) {
                    next = 2;
                    cell.setIcon(Item.loadSprite((int) Long.parseLong(fields[0].substring(1, fields[0].length())), true));
                    int value;
                    if ((value = Integer.parseInt(fields[1])) > 1000 && Item.isInRange(100, value)) {
                        cell.updateEffect((long) value);
                    } else if (Integer.parseInt(fields[1]) != 0 && Integer.parseInt(fields[1]) != 1) {
                        grid.setBadge(i, Integer.parseInt(fields[1]));
                    }
                } else if (prefix.equals("^")) {
                    // "^" builds an animation from code, value and optional frame set fields[4];
                    // options start at field 4.
                    next = 4;
                    int frameSet = 0;
                    if (fields.length >= 5) {
                        frameSet = Integer.parseInt(fields[4]);
                    }
                    // Flag 16384 is set on every "^" cell.
                    cell.setFlag(16384, true);
                    int itemCode = Integer.parseInt(fields[0].substring(1, fields[0].length()));
                    int itemValue = Integer.parseInt(fields[1]);
                    Integer.parseInt(fields[2]);
                    cell.setEffect(buildItemImage(itemCode, itemValue, 0, frameSet));
                } else if (!prefix.equals("*")) {
                    if (prefix.equals("$")) {
                        cell.setIcon(new GameImage(Integer.parseInt(fields[0].substring(1, fields[0].length()))));
                    } else if (prefix.equals("%")) {
                        // "%" takes its frame from fields[1], so options start at field 2.
                        next = 2;
                        cell.setIcon(new GameImage(Integer.parseInt(fields[0].substring(1, fields[0].length())), Integer.parseInt(fields[1])));
                    } else if (prefix.equals("-")) {
                        // "-" creates the named animation at frame fields[1] and marks the cell
                        // with effect type 2.
                        next = 2;
                        Animation anim;
                        (anim = Animation.create(fields[0].substring(1, fields[0].length()), Config.resourcePaths[3], 0)).setFrame(Integer.parseInt(fields[1]), 0);
                        cell.effectType = 2;
                        cell.setEffect(anim);
                    } else if (!prefix.equals(" ")) {
                        // A digit prefix colours the text and 'a' uses colorTable[10]; the text is
                        // the rest of the first field.
                        if (prefix.equals("a")) {
                            cell.color = Config.colorTable[10];
                        } else {
                            cell.color = Config.colorTable[Integer.parseInt(prefix)];
                        }
                        cell.setText(fields[0].substring(1, fields[0].length()));
                    }
                }
                // remaining fields: flags by first letter, otherwise up to four paddings
                int padIndex = 0;
                // Options run from field next to the end. Each is a flag chosen by its first
                // letter, or otherwise the next of up to four paddings: "3Gold@M@s5@2@4" selects
                // the cell, sets subText "5", padLeft 2 and padTop 4.
                for (int k = next; k < fields.length; k++) {
                    if (fields[next].substring(0, 1).equals("M")) {
                        cell.selected = true;
                    } else if (fields[next].substring(0, 1).equals("p")) {
                        grid.pageIndex = (short) Integer.parseInt(fields[next].substring(1, fields[next].length()));
                    } else if (fields[next].substring(0, 1).equals("P")) {
                        grid.pageCount = (short) Integer.parseInt(fields[next].substring(1, fields[next].length()));
                    } else if (fields[next].substring(0, 1).equals("s")) {
                        cell.subText = fields[next].substring(1, fields[next].length());
                    } else if (fields[next].substring(0, 1).equals("t")) {
                        // "t" carries an icon id and a frame separated by '^', e.g. "t12^3".
                        String[] parts = splitString(fields[next], "^");
                        cell.setMainIcon(new GameImage(Integer.parseInt(parts[0].substring(1, parts[0].length())), Integer.parseInt(parts[1])));
                    } else if (fields[next].substring(0, 1).equals("q")) {
                        cell.setEffectByTick((byte) Integer.parseInt(fields[next].substring(1, fields[next].length())));
                    } else if (fields[next].substring(0, 1).equals("l")) {
                        if (Integer.parseInt(fields[next].substring(1, fields[next].length())) == 1) {
                            cell.locked = true;
                        }
                    } else {
                        // Paddings fill left, top, right, bottom in order; extra numeric fields
                        // are counted but ignored.
                        if (padIndex == 0) {
                            cell.padLeft = (int) Long.parseLong(fields[next]);
                        } else if (padIndex == 1) {
                            cell.padTop = (int) Long.parseLong(fields[next]);
                        } else if (padIndex == 2) {
                            cell.padRight = (int) Long.parseLong(fields[next]);
                        } else if (padIndex == 3) {
                            cell.padBottom = (int) Long.parseLong(fields[next]);
                        }
                        padIndex++;
                    }
                    next++;
                }
            }
        }
        // Types 196 and 253 also get flag 64 after filling.
        if (grid.type == 196 || grid.type == 253) {
            grid.setFlag(64, true);
        }
    }
    /** Parse string data and set into ItemList. */
    public static void setDataFromString(ItemList u, String s) {
        // Items are separated by "_@" and handed over as an array.
        String[] dataStrs = splitString(s, "_@");
        u.setItems(dataStrs);
    }
    /** Parse string data and set options into TextInputField. */
    public static void parseOptions(TextInputField list, String s) {
        // Format: "text^x@label@size^...". "Pick^a@Red@3^b@Blue@4" gives options [Red, Blue],
        // sizes [3, 4] and text "Pick".
        String[] strs2 = splitString(s, "^");
        for(int i = 1; i < strs2.length; i++) {
            String[] strs = splitString(strs2[i], "@");
            // Both arrays are allocated once, sized to the part count minus one, and reused when
            // they already exist.
            if(list.options == null) {
                list.options = new String[strs2.length - 1];
            }
            if(list.sizes == null) {
                list.sizes = new int[strs2.length - 1];
            }
            list.options[i - 1] = strs[1];
            list.sizes[i - 1] = Integer.parseInt(strs[2]);
        }
        // Style bit 16 replaces the field's text; otherwise the text is appended.
        if((list.styleBits & 16) != 0) {
            list.setText(strs2[0]);
        } else {
            list.appendText(strs2[0]);
        }
    }
    // ============================================================
    // Game-specific conversion and helpers
    // ============================================================
    /** Build an Animation from an item id. */
    public static Animation buildItemImage(int n, int n2, int n3, int n4) {
        // The id's digits drive the build. For 412345, kind is 4, variant 5, and the sub-id 123
        // gives base 1230000.
        int kind = n / 100000;
        byte variant = (byte)(n % 10);
        int group = 0;
        Animation cashTimer = null;
        // Kinds 1 and 2 share one base animation, kinds 3, 4 and 7 use their sub-id, kind 8 builds
        // an image list, and other kinds return null.
        if(kind != 1 && kind != 2) {
            if(kind != 4 && kind != 3 && kind != 7) {
                if(kind == 8) {
                    cashTimer = Animation.create(Integer.toString(n / 1000 * 1000), Config.resourcePaths[3], 1);
                    // Kind 8: the first 18 image slots are cleared and then filled from index 18.
                    // For 800345 that is 3 ids: 800500, 800501, 800502.
                    for(int i = 0; i < 18; i++) {
                        cashTimer.imageIds[i] = 0;
                    }
                    for(int i = 0; i < n % 1000 / 100; i++) {
                        cashTimer.imageIds[i + 18] = n / 1000 * 1000 + n % 10 * 100 + i;
                    }
                }
            } else {
                // group records kind 3, 4 or 7 for the frame override below.
                group = kind;
                byte sub;
                int base = (sub = (byte)(n % 100000 / 100)) * 10000;
                if(group == 3) {
                    cashTimer = Animation.create(Integer.toString(base), Config.resourcePaths[3], 1);
                } else if((cashTimer = Animation.create(n, n4, 7)).data == null && !attachItem(n, null, cashTimer)) {
                    // For kinds 4 and 7 with no data, attachItem copies Settings.autoFight's data
                    // into the animation and records the id. Only the first request per id
                    // therefore reaches requestImage.
                    Animation.requestImage(n, cashTimer.variant);
                }
                cashTimer.animId = n;
            }
        } else {
            (cashTimer = Animation.create(Integer.toString(101000), Config.resourcePaths[3], 1)).animId = 101000;
            // n3 of 1 returns the player's current display images instead of building new ones.
            if(n3 == 1) {
                if(GameWorld.player != null) {
                    cashTimer = GameWorld.player.display;
                }
                cashTimer.setImages(GameWorld.player.display.getImages());
                cashTimer.setFrame(0, 0);
                return cashTimer;
            }
            // Otherwise the base animation is adjusted for this kind, variant and id.
            Animation.applyBase(cashTimer, kind, variant, n);
        }
        if(cashTimer != null) {
            // Hundreds digit 2 selects frame 2, otherwise frame 0: 412345 has hundreds digit 3 and
            // gets frame 0.
            if(n / 100 % 10 - 1 == 1) {
                cashTimer.setFrame(2, 0);
            } else {
                cashTimer.setFrame(0, 0);
            }
            if(group != 3 && group == 4) {
                // Kind 4 may override the frame through indexMap key n * 1000 + 11. Kind-4 ids
                // stay below 500000, so the key fits in an int.
                int key = n * 1000 + 11;
                if(cashTimer != null && cashTimer.indexMap != null && cashTimer.indexMap.get(key) != null) {
                    cashTimer.setFrame(Integer.parseInt((String) cashTimer.indexMap.get(key)), 0);
                }
            }
        }
        return cashTimer;
    }
    // save flow data record
    public static void logFlowData(final long first, final long second, final int count) {
        try {
            // Each call overwrites the record, and any failure is ignored silently.
            RecordStoreHelper.writeStringRecord("PET_OL_FlowData", 1, first + "|" + second + "|" + count);
        }
        catch (Exception obj) {
        }
    }
    public static byte hitTestRegion(PagedGrid g, int x, int y) {
        // The zone is a 40-pixel strip under the grid, split into thirds, and is tested only when
        // style bit 0x2 is set.
        int tabWidth = g.width / 3;
        if ((g.styleBits & 0x2) != 0) {
            // Left third gives 1, right third 2, middle 3. inRect excludes the x bounds, so with
            // grid x 0 and width 90, x 30 falls in no third and gives -1.
            if (inRect(x, y, g.x, g.x + tabWidth, g.y + g.height, g.y + g.height + 40)) {
                return 1;
            }
            if (inRect(x, y, g.x + g.width - tabWidth, g.x + g.width, g.y + g.height, g.y + g.height + 40)) {
                return 2;
            }
            if (inRect(x, y, g.x + tabWidth, g.x + g.width - tabWidth, g.y + g.height, g.y + g.height + 40)) {
                return 3;
            }
        }
        return -1;
    }
    public static void loadGlyphTable() {
        InputStream stream = openResource(Config.resourcePaths[0] + "x.f");
        // The table is replaced before the resource check, so a missing file leaves it empty and
        // all text falls back to the system font.
        glyphTable = new Hashtable();
        if (stream == null) {
            return;
        }
        try {
            // The whole resource, sized by available(), is read at once and then decoded by
            // ByteReader.
            byte[] array = new byte[stream.available()];
            stream.read(array);
            stream.close();
            array = (new ByteReader(array)).read();
            DataInputStream in;
            // The first byte is the glyph size; the buffers are allocated with a one-pixel advance
            // plus a border of two.
            glyphBuffer = new int[((glyphAdvance = (byte)((glyphSize = (in = new DataInputStream(new ByteArrayInputStream(array))).readByte()) + 1)) + 2) * (glyphAdvance + 2)];
            glyphTemplate = new int[glyphBuffer.length];
            // Bytes per glyph: size 12 gives 144 / 6 = 24, i.e. 12 rows of 2 bytes, matching
            // renderGlyph's row width.
            int glyphBytes = glyphSize * glyphSize / (glyphSize / 2);
            // A short count follows, then for each glyph a short char code, used as the key, and
            // its bitmap.
            short readShort = in.readShort();
            for (int n = 0; n < readShort; n++) {
                Short keyc = new Short(in.readShort());
                byte[] glyph = new byte[glyphBytes];
                in.read(glyph);
                glyphTable.put(keyc, glyph);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    private static boolean isHalfWidth(final short n) {
        int code = n;
        // Negative shorts, i.e. chars from 0x8000 up, are shifted back into a positive range
        // before the comparisons.
        if (n < 0) {
            code = n + 65535;
        }
        // Four listed codes, among them 65288 (U+FF08 from fullWidthPunctuation), always count as
        // full width.
        if (65288 == code || 65371 == code || 12298 == code || 12304 == code) {
            return false;
        }
        // Codes up to 255 except 215 are half width, as are 12280..12300, which include U+3008
        // (12296).
        if (-255 <= code && code <= 255 && code != 215) {
            return true;
        }
        if (12280 <= code && code <= 12300) {
            return true;
        }
        return false;
    }
    public static int drawRichString(Graphics graphics, String ss, int x, int y, int color, int n4) {
        if (ss == null || "".equals(ss)) {
            return 0;
        }
        int raw = 0;
        // "$(" prefix draws with the system font instead of glyphs
        if (ss.indexOf("$(") != -1) {
            // When "$(" occurs anywhere, the first two characters are dropped, which removes the
            // marker when it leads the string, and every character uses the system font.
            ss = ss.substring(2, ss.length());
            raw = 1;
        }
        char[] chars = ss.toCharArray();
        int offset = 0;
        for (int i = 0; i < chars.length; i++) {
            if (i < chars.length) {
                char c = chars[i];
                // Only row 1 of fullWidthPunctuation is mapped here, matching charWidth so that
                // drawing and measuring agree.
                int code = fullWidthPunctuation[1][0] == c ? (int) fullWidthPunctuation[1][1] : (int) c;
                byte[] gly = (byte[]) glyphTable.get(new Short((short) code));
                byte size = glyphSize;
                if (gly != null && raw == 0) {
                    // The buffer is cleared from the all-zero template so pixels from the previous
                    // glyph do not show through.
                    System.arraycopy(glyphTemplate, 0, glyphBuffer, 0, glyphTemplate.length);
                    renderGlyph(gly, glyphSize, color, 0, glyphBuffer);
                    graphics.drawRGB(glyphBuffer, 0, size, x + offset, y, size, size, true);
                    // Glyphs advance a full size, half width ones then step back by half: with
                    // size 12, "A" plus one CJK character ends at 6 + 12 = 18.
                    offset += size;
                    if (isHalfWidth((short) code)) {
                        offset -= glyphSize / 2;
                    }
                }
                else {
                    graphics.setColor(color);
                    // Anchor 36 is BOTTOM | LEFT, so the fallback character's bottom sits one
                    // large line height below y.
                    graphics.drawChar((char) code, x + offset, y + Config.largeLineHeight, 36);
                    offset += Config.font.charWidth(chars[i]);
                }
            }
        }
        // The returned width equals measureString for the same text when no "$(" marker is
        // present.
        return offset;
    }
    // render a 1-bit glyph into ARGB pixels with an optional outline color
    private static void renderGlyph(byte[] glyph, int size, int color, int outline, int[] pixels) {
        // The fill is forced opaque. rowBytes is the size rounded up to whole bytes: 2 for size
        // 12.
        int fill = color | 0xff000000;
        int rowBytes = (size - 1) / 8 + 1;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < rowBytes; col++) {
                for (int bit = 0; bit < 8; bit++) {
                    // Bits run most significant first, and pixel p is row * size + col * 8 + bit:
                    // for size 12, row 1, byte 1, bit 2 gives 22. Padding bits past size would
                    // land on the next row, so they must be zero in the font data.
                    if ((glyph[row * rowBytes + col] & 128 >> bit) != 0) {
                        int p = row * size + (col << 3) + bit;
                        pixels[p] = fill;
                        // Any outline value except 1 draws an outline; drawRichString passes 0,
                        // which becomes opaque black. Only neighbours still zero (transparent)
                        // take it.
                        if (outline != 1) {
                            outline |= 0xff000000;
                            if (p - 1 > pixels.length && pixels[p - 1] == 0) {
                                pixels[p - 1] = outline;
                            }
                            if (p + 1 < pixels.length && pixels[p + 1] == 0) {
                                pixels[p + 1] = outline;
                            }
                            if (p - size > pixels.length && pixels[p - size] == 0) {
                                pixels[p - size] = outline;
                            }
                            if (p + size < pixels.length && pixels[p + size] == 0) {
                                pixels[p + size] = outline;
                            }
                        }
                    }
                }
            }
        }
    }
    public static int measureString(String str) {
        // The sum of charWidth over every character, so it matches drawRichString's advance for
        // text without a "$(" marker. A null string throws.
        int termival = 0;
        char[] cs3 = str.toCharArray();
        for(int i = 0; i < cs3.length; i++) {
            termival += charWidth((char)cs3[i]);
        }
        return termival;
    }
    public static int stringWidth(String str) {
        // System font width only; glyph widths are not used.
        return Config.font.stringWidth(str);
    }
    private static int charWidth(char t) {
        int i = glyphSize;
        int j = glyphSize;
        // The same row-1 mapping as drawRichString, so measuring and drawing pick the same glyph.
        char mapped = fullWidthPunctuation[1][0] == t ? fullWidthPunctuation[1][1] : t;
        byte[] buffer;
        int i1;
        if((buffer = (byte[]) glyphTable.get(new Short((short) mapped))) != null) {
            i1 = i;
            // A glyph counts as size pixels, or half that when half width: 12 or 6 for size 12.
            if(isHalfWidth((short) mapped)) {
                i1 -= j / 2;
            }
        } else {
            // A missing glyph is measured with Config.font using the original, unmapped character.
            i1 = Config.font.charWidth(t);
        }
        return i1;
    }
    /**
     * Before the lookup, sets the party's display, or else anim, from Settings.autoFight. Returns
     * true if id was already in UnitSprite.statTable; otherwise adds it and returns false, so the first
     * call for an id returns false.
     */
    public static boolean attachItem(int id, UnitSprite party, Animation anim) {
        if(party != null) {
            party.copyEffect(Settings.autoFight);
            // State 1 shows frame 1; any other state shows the display's default frame, and the
            // variant is reset to 0.
            if(party.state == 1) {
                party.display.setFrame(1, 0);
            } else {
                party.display.setFrame(party.display.defaultFrame, 0);
            }
            party.display.variant = 0;
        } else if(anim != null) {
            // Without a party, the animation takes Settings.autoFight's image ids and data arrays
            // directly.
            anim.imageIds = Settings.autoFight.imageIds;
            anim.data = Settings.autoFight.data;
        }
        // Linear scan over statTable's size entries.
        for(int i = 0; i < UnitSprite.statTable.size; i++) {
            if(UnitSprite.statTable.get(i) == id) {
                return true;
            }
        }
        UnitSprite.statTable.add(id);
        return false;
    }
    public static String loadClientString(int index, int fileId) {
        String result = "";
        // Reads clientStr plus fileId plus ".txt" under resourcePaths[0] in full on each call,
        // sized by available().
        InputStream in = openResource(Config.resourcePaths[0] + "clientStr" + fileId + ".txt");
        try {
            byte[] inArray = new byte[in.available()];
            in.read(inArray);
            String inString = new String(inArray, "UTF-8");
            // Lines split on CRLF. The chosen line's text after its first '=' up to any next '='
            // is returned: "0=Start\r\n1=Quit" with index 1 gives "Quit".
            String[] lines = UiUtil.splitString(inString, "\r\n");
            result = lines[index];
            result = UiUtil.splitString(result, "=")[1];
        } catch (Exception e) {
        }
        // A missing file, an index past the last line, or a line without '=' returns "".
        return result;
    }
}
