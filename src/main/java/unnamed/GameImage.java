/*
 * Loads game images by numeric id, caches them in the shared imageCache, and draws them either
 * whole or as one frame of a horizontal strip. getImage checks the cache first; on a miss
 * loadImage tries a raw .dt resource for certain id ranges, then a packed .p file. In a packed
 * file, a 25-byte header plus a palette and pixel body are turned back into PNG bytes by buildPng
 * and encodePng for Image.createImage. Packed data can also come from an in-memory index and chunk
 * table, or from a dutu index read once and kept in a static field. Frame width comes from
 * lookupWidth, falling back to the full image width when that yields 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image id. Images load on demand into imageCache. Kind 2 draws through
 * UiUtil.drawImageFrame using clipWidth and frameWidth; kind 1 draws the whole image.
 */
public final class GameImage {
    /**
     * Shared by every instance; the constructors, getImage and loadImage put into it, while
     * removeCached and evict drop entries.
     */
    public static ImageCache imageCache;
    public static ImageCache frameCache;
    private int imageId;
    /**
     * Width in pixels of one frame of the strip; set from loadWidth or lookupWidth, with the full
     * image width used when the table gives 0.
     */
    private int frameWidth;
    /**
     * Used as a frame number for kind 2: the constructor keeps it only when it is below the
     * strip's frame count; -1 marks whole-image kind 1.
     */
    private short clipWidth;
    /**
     * Bit 0x2 selects frame drawing through drawImageFrame; value 1 draws the whole image.
     */
    private byte kind;
    private static final byte[] pngSignature;
    private static final byte[] pngTrailer;
    public Image image;
    public IntList anim;
    /**
     * Filled on the first loadDutuImage call and reused by every later lookup.
     */
    private static byte[] dutuIndex;

    public GameImage() {
        this.image = null;
        this.anim = new IntList();
    }

    /**
     * Puts the image in imageCache under imageId, replacing any earlier entry.
     */
    public GameImage(final Image image, final int imageId) {
        this.image = null;
        this.anim = new IntList();
        this.imageId = imageId;
        // The assignment and the cache put share one Image, so this.image and the cache entry
        // refer to the same object.
        GameImage.imageCache.put(this.imageId, this.image = image);
        System.currentTimeMillis();
    }

    public GameImage(final int imageId, final int clipWidth) {
        this.image = null;
        this.anim = new IntList();
        this.kind = 2;
        this.imageId = imageId;
        // loadWidth must run before the checks below because it also fills this.image.
        this.frameWidth = this.loadWidth();
        // -1 switches to whole-image drawing; any other value is kept only below the frame count,
        // else 0. Example: a 120-pixel strip with frameWidth 12 has 10 frames, so 9 is kept and 10
        // becomes 0.
        if (clipWidth == -1) {
            this.kind = 1;
            this.clipWidth = -1;
        } else if (this.image != null && this.image.getWidth() / this.frameWidth > clipWidth) {
            this.clipWidth = (short)clipWidth;
        } else {
            this.clipWidth = 0;
        }
    }

    public GameImage(final int imageId) {
        this.image = null;
        this.anim = new IntList();
        this.kind = 1;
        this.imageId = imageId;
        this.clipWidth = -1;
        // frameWidth is computed even for whole-image use, which also loads the image into
        // this.image and the cache.
        this.frameWidth = this.loadWidth();
    }

    public final int getImageId() {
        return this.imageId;
    }

    public final int getClipWidth() {
        return this.clipWidth;
    }

    /**
     * Leaves kind, frameWidth and image as they were, so those keep the values worked out for the
     * previous id.
     */
    public final void reset(final int imageId, final int clipWidth) {
        this.imageId = imageId;
        this.clipWidth = (short)clipWidth;
    }

    /**
     * Switches to frame drawing; when the table gives 0 the frame width becomes the full image
     * width, which needs this.image already set.
     */
    public final void setClipWidth(final int clipWidth) {
        this.clipWidth = (short)clipWidth;
        this.kind = 2;
        this.frameWidth = lookupWidth(this.imageId);
        if (this.frameWidth == 0) {
            this.frameWidth = this.image.getWidth();
        }
    }

    /**
     * Draws frame 0 of the strip whatever the kind; any exception is printed and the draw is
     * skipped.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int transform, final int scale) {
        try {
            final Image image = getImage(this.imageId);
            if (image == null) {
                return;
            }
            UiUtil.drawImageFrame(graphics, image, x, y, 0, this.frameWidth, transform);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null image (id 0 or a failed load) draws nothing; failures are not cached, so getImage
     * tries the load again on the next call.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int transform) {
        try {
            final Image image = getImage(this.imageId);
            if (image == null) {
                return;
            }
            if ((this.kind & 0x2) != 0x0) {
                // A negative value, such as the -1 a whole-image instance keeps after
                // setClipWidth(-1) or reset, is clamped to frame 0 and stored.
                if (this.clipWidth < 0) {
                    this.clipWidth = 0;
                }
                UiUtil.drawImageFrame(graphics, image, x, y, this.clipWidth, this.frameWidth, transform);
            } else {
                // Kind 1 copies the full source rectangle to x, y with the given transform.
                UiUtil.drawImageScaled(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the frame width for kind 2 and the full width otherwise; 0 when the image cannot be
     * loaded.
     */
    public final int getWidth() {
        final Image image = getImage(this.imageId);
        if (image == null) {
            return 0;
        }
        if ((this.kind & 0x2) != 0x0) {
            return this.loadWidth();
        }
        return image.getWidth();
    }

    /**
     * Refreshes this.image from the cache or loader as a side effect, then prefers the table width
     * and uses the real width when the table gives 0.
     */
    public final int loadWidth() {
        this.image = getImage(this.imageId);
        if (this.image == null) {
            return 0;
        }
        final int lookupWidth = lookupWidth(this.imageId);
        if (lookupWidth == 0) {
            return this.image.getWidth();
        }
        return lookupWidth;
    }

    /**
     * Non-blocking lookup: on a miss it only asks ImageLoader to fetch the id and returns null, so
     * the caller has to try again later.
     */
    public static Image getCachedImage(final int id, final int flags) {
        final Image image = (Image)GameImage.imageCache.get(id);
        if (image == null) {
            ImageLoader.getInstance().request(id);
            return null;
        }
        return image;
    }

    public final int getHeight() {
        final Image image = getImage(this.imageId);
        if (image == null) {
            return 0;
        }
        return image.getHeight();
    }

    /**
     * A few ids have fixed widths, some ranges return 0 meaning use the image width, and the rest
     * take the hundreds and tens digits of id modulo 10000. Example: 1234567 gives 4567 / 100 =
     * 45; 1000000 gives 0, so the full width is used.
     */
    private static int lookupWidth(final int id) {
        if (id == 151 || id == 152 || id == 153) {
            return 12;
        }
        if (id == 154) {
            return 6;
        }
        if (id >= 500 && id <= 1000) {
            return 0;
        }
        if (id == 224 || id == 228) {
            return 0;
        }
        if (id == 231 || id == 232) {
            return 20;
        }
        if (id == 5870000) {
            return 110;
        }
        return id % 10000 / 100;
    }

    // Reads a 25-byte packed header at the offset, followed by palette and pixel data, and rebuilds a PNG.
    private static byte[] buildPng(final byte[] data, final short offset) {
        final byte[] header = new byte[25];
        System.arraycopy(data, offset, header, 0, header.length);
        // The body holds the palette then the pixels; its length is the unsigned short at header
        // offset 20, so lengths above 32767 stay positive.
        final byte[] body = new byte[unsignedShort(unsignedShort(UiUtil.readShort(header, 20)))];
        System.arraycopy(data, offset + header.length, body, 0, body.length);
        final short width = UiUtil.readShort(header, 0);
        final short height = UiUtil.readShort(header, 2);
        final byte bitDepth = header[4];
        final byte transparentIndex = header[5];
        final int paletteCrc = UiUtil.readInt(header, 6);
        final int alphaCrc = UiUtil.readInt(header, 10);
        final int headerCrc = UiUtil.readInt(header, 14);
        final short paletteLength = UiUtil.readShort(header, 18);
        final short totalLength = UiUtil.readShort(header, 20);
        final byte colorType = header[22];
        final boolean hasPalette = header[23] != 0;
        final boolean hasAlpha = header[24] != 0;
        final byte[] palette = new byte[paletteLength];
        System.arraycopy(body, 0, palette, 0, palette.length);
        // Pixels are whatever follows the palette in the body; a total of 500 with a 32-byte
        // palette leaves 468 pixel bytes.
        final byte[] pixels = new byte[totalLength - paletteLength];
        System.arraycopy(body, palette.length, pixels, 0, pixels.length);
        // The three CRCs are passed through as stored in the header; encodePng computes none of
        // them.
        return encodePng(width, height, bitDepth, transparentIndex, colorType, hasPalette, hasAlpha, headerCrc, paletteCrc, alphaCrc, palette, pixels);
    }

    // Index entries are 7 bytes: int id, byte chunk number, short offset.
    private static short[] findIndexEntry(final int id, final byte[] index) {
        // Steps through the index 7 bytes at a time and returns null when no entry matches;
        // entry[0] keeps the raw signed byte, so chunk numbers above 127 come back negative.
        int pos;
        for (pos = 0; pos < index.length && UiUtil.readInt(index, pos) != id; pos += 7) {}
        if (pos >= index.length) {
            return null;
        }
        final short[] entry = new short[2];
        entry[0] = index[pos + 4];
        entry[1] = UiUtil.readShort(index, pos + 5);
        return entry;
    }

    /**
     * Reads the resource prefix + id + ".p" into a buffer sized by available() and decodes it from
     * offset 0; a missing resource gives null, and any Throwable is rethrown unchecked.
     */
    public static Image loadImageFile(final int id, final String prefix) {
        try {
            final InputStream resource = UiUtil.openResource(new StringBuffer().append(prefix).append(id).append(".p").toString());
            if (resource == null) {
                return null;
            }
            final byte[] data = new byte[resource.available()];
            resource.read(data);
            resource.close();
            final Image image;
            if ((image = decodeImage(id, data)) == null) {
                return null;
            }
            return image;
        } catch (Throwable t) {
            // rethrow lets a checked exception leave this method without a throws clause.
            throw rethrow(t);
        }
    }

    public static Image loadPackedImage(final int id) {
        // Finds the id in MapController.scriptData and builds the PNG from the matching loaded
        // chunk; a null from buildPng falls back to a .p file named id / 10000 under the paths[7]
        // + "m" prefix.
        final short[] entry = findIndexEntry(id, MapController.scriptData);
        if (MapController.chunks[entry[0]] == null) {
            Logger.flush();
            new StringBuffer().append("没有图片ＩＤ＝＝").append(id).toString();
        }
        final byte[] png;
        if ((png = buildPng(MapController.chunks[entry[0]], entry[1])) == null) {
            return loadImageFile(id / 10000, new StringBuffer().append(Config.paths[7]).append("m").toString());
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Builds from a caller-supplied data block and index; any failure, including an id missing
     * from the index, is logged and gives null. On success the two-argument constructor also
     * caches the image.
     */
    public static GameImage createRoleImage(final int id, final byte[] data, final byte[] index) {
        Image image;
        try {
            final byte[] png;
            image = Image.createImage(png = buildPng(data, findIndexEntry(id, index)[1]), 0, png.length);
        } catch (Exception ex) {
            Logger.flush();
            new StringBuffer().append("create role image error id:").append(id).toString();
            ex.printStackTrace();
            return null;
        }
        return new GameImage(image, id);
    }

    /**
     * Decodes a standalone packed block starting at offset 0 and caches the result under id.
     */
    public static GameImage createSingleImage(final int id, final byte[] data) {
        try {
            final Image image;
            if ((image = decodeImage(id, data)) == null) {
                return null;
            }
            return new GameImage(image, id);
        } catch (Exception ex) {
            Logger.flush();
            new StringBuffer().append("create single image error:").append(ex).append(" id:").append(id).toString();
            return null;
        }
    }

    /**
     * Shared by loadImageFile and createSingleImage; any exception during build or decode gives
     * null.
     */
    private static Image decodeImage(final int id, final byte[] data) {
        try {
            final byte[] png;
            final Image image;
            if ((image = Image.createImage(png = buildPng(data, (short)0), 0, png.length)) == null) {
                Logger.flush();
                new StringBuffer().append("create image error id:").append(id).toString();
            }
            return image;
        } catch (Exception ex) {
            Logger.flush();
            new StringBuffer().append("create single image error:").append(ex).append(" id:").append(id).toString();
            return null;
        }
    }

    public static Image loadDutuImage(final int id, final boolean flag) {
        // Streams one image from a dutu chunk file: the 7-byte index entry gives the chunk number
        // and offset, the stream skips there, reads the 25-byte header and then only the body.
        // Returns null when the id is absent or on any exception.
        if (GameImage.dutuIndex == null) {
            GameImage.dutuIndex = UiUtil.readResource("dutu_i.o", false, 2);
        }
        final byte[] dutuIndex = GameImage.dutuIndex;
        int pos;
        for (pos = 0; pos < dutuIndex.length && UiUtil.readInt(dutuIndex, pos) != id; pos += 7) {}
        if (pos >= dutuIndex.length) {
            return null;
        }
        try {
            final byte[] header = new byte[25];
            short chunk = dutuIndex[pos + 4];
            // The chunk number is stored as a byte; adding 256 makes 128..255 usable in the file
            // name, e.g. -2 becomes 254.
            if (chunk < 0) {
                chunk += 256;
            }
            final InputStream resource = UiUtil.openResource(new StringBuffer().append(Config.paths[7]).append("dutu_").append(chunk).append(".p").toString());
            resource.skip(UiUtil.readShort(dutuIndex, pos + 5));
            resource.read(header);
            // Only the body bytes named by the header are read, so the rest of the chunk file is
            // left untouched.
            final byte[] body = UiUtil.readBytesFrom(resource, unsignedShort(UiUtil.readShort(header, 20)));
            final short width = UiUtil.readShort(header, 0);
            final short height = UiUtil.readShort(header, 2);
            final byte bitDepth = header[4];
            final byte transparentIndex = header[5];
            final int paletteCrc = UiUtil.readInt(header, 6);
            final int alphaCrc = UiUtil.readInt(header, 10);
            final int headerCrc = UiUtil.readInt(header, 14);
            final short paletteLength = UiUtil.readShort(header, 18);
            final short totalLength = UiUtil.readShort(header, 20);
            final byte colorType = header[22];
            final boolean hasPalette = header[23] != 0;
            final boolean hasAlpha = header[24] != 0;
            final byte[] palette = new byte[paletteLength];
            System.arraycopy(body, 0, palette, 0, palette.length);
            final byte[] pixels = new byte[totalLength - paletteLength];
            System.arraycopy(body, palette.length, pixels, 0, pixels.length);
            final byte[] png = encodePng(width, height, bitDepth, transparentIndex, colorType, hasPalette, hasAlpha, headerCrc, paletteCrc, alphaCrc, palette, pixels);
            final Image image = Image.createImage(png, 0, png.length);
            resource.close();
            return image;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.flush();
            new StringBuffer().append("png:").append(id).toString();
            return null;
        }
    }

    /**
     * Maps a value read as a signed short to 0..65535, e.g. -1 to 65535.
     */
    private static int unsignedShort(final int value) {
        if (value < 0) {
            return value + 65536;
        }
        return value;
    }

    /**
     * Assembles a PNG in memory: signature, header chunk, optional palette and alpha chunks, one
     * data chunk, then the fixed trailer. Each chunk is length, type, data and CRC; totalLength
     * tracks the running size so the output array is allocated once.
     */
    private static byte[] encodePng(final int width, final int height, final byte bitDepth, final int transparentIndex, final byte colorType, final boolean hasPalette, final boolean hasAlpha, final int headerCrc, final int paletteCrc, final int alphaCrc, final byte[] palette, final byte[] pixels) {
        final byte[] pngSignature = GameImage.pngSignature;
        final int signatureLength = pngSignature.length;
        // IHDR chunk
        final byte[] headerChunk = new byte[25];
        // Header data is 13 bytes; with length, type and CRC the chunk fills all 25 bytes.
        UiUtil.writeInt(headerChunk, 0, 13);
        int pos = 0;
        UiUtil.writeInt(headerChunk, pos + 4, 1229472850);
        pos += 8;
        UiUtil.writeInt(headerChunk, pos, width);
        pos += 4;
        UiUtil.writeInt(headerChunk, pos, height);
        pos += 4;
        headerChunk[pos++] = bitDepth;
        headerChunk[pos++] = colorType;
        // Compression, filter and interlace methods are written as 0.
        headerChunk[pos++] = 0;
        headerChunk[pos++] = 0;
        headerChunk[pos++] = 0;
        UiUtil.writeInt(headerChunk, pos, headerCrc);
        pos += 4;
        int totalLength = signatureLength + headerChunk.length;
        byte[] paletteChunk = null;
        if (hasPalette) {
            // PLTE chunk, expanded from RGB565 entries
            pos = 0;
            // Each 2-byte RGB565 entry becomes 3 bytes: a 32-byte palette gives 48 bytes of data
            // plus 12 bytes of length, type and CRC.
            final int paletteSize = palette.length / 2 * 3;
            final byte[] chunk = new byte[paletteSize + 8 + 4];
            UiUtil.writeInt(chunk, pos, paletteSize);
            pos += 4;
            UiUtil.writeInt(chunk, pos, 1347179589);
            pos += 4;
            for (int i = 0; i < palette.length / 2; ++i) {
                final short rgb565 = UiUtil.readShort(palette, i << 1);
                // Each channel is scaled up to 0..255: red 31 gives 255, green 32 gives 32 * 255 /
                // 63 = 129.
                chunk[pos++] = (byte)((rgb565 >> 11 & 0x1F) * 255 / 31);
                chunk[pos++] = (byte)((rgb565 >> 5 & 0x3F) * 255 / 63);
                chunk[pos++] = (byte)((rgb565 & 0x1F) * 255 / 31);
            }
            UiUtil.writeInt(chunk, paletteSize + 8, paletteCrc);
            paletteChunk = chunk;
            totalLength += paletteChunk.length;
        }
        byte[] alphaChunk = null;
        if (hasAlpha) {
            // tRNS chunk marking the transparent palette entry
            final int entryCount = (paletteChunk.length - 12) / 3;
            // With transparentIndex -1 no alpha chunk is written even when hasAlpha is set.
            if (transparentIndex != -1) {
                pos = 0;
                final byte[] chunk = new byte[entryCount + 8 + 4];
                UiUtil.writeInt(chunk, pos, entryCount);
                pos += 4;
                UiUtil.writeInt(chunk, pos, 1951551059);
                pos += 4;
                // Entries before the transparent index get 255 (written as -1) and the transparent
                // one gets 0; the loop stops there, and later entries keep the 0 left by
                // allocation.
                for (int j = 0; j < entryCount; ++j) {
                    chunk[pos] = -1;
                    if (transparentIndex != -1 && transparentIndex == j) {
                        chunk[pos] = 0;
                        break;
                    }
                    ++pos;
                }
                UiUtil.writeInt(chunk, entryCount + 8, alphaCrc);
                alphaChunk = chunk;
            }
            if (alphaChunk != null) {
                totalLength += alphaChunk.length;
            }
        }
        // IDAT chunk; the pixel data already ends with its CRC
        final int dataLength = pixels.length - 4;
        final byte[] dataChunk = new byte[dataLength + 8 + 4];
        UiUtil.writeInt(dataChunk, 0, dataLength);
        UiUtil.writeInt(dataChunk, 4, 1229209940);
        System.arraycopy(pixels, 0, dataChunk, 8, pixels.length);
        final int bodyLength = totalLength + dataChunk.length;
        final byte[] png = new byte[bodyLength + GameImage.pngTrailer.length];
        System.arraycopy(GameImage.pngSignature, 0, png, 0, GameImage.pngSignature.length);
        int writePos = 0;
        writePos += GameImage.pngSignature.length;
        System.arraycopy(headerChunk, 0, png, writePos, headerChunk.length);
        writePos += headerChunk.length;
        if (hasPalette) {
            System.arraycopy(paletteChunk, 0, png, writePos, paletteChunk.length);
            writePos += paletteChunk.length;
        }
        if (hasAlpha && alphaChunk != null) {
            System.arraycopy(alphaChunk, 0, png, writePos, alphaChunk.length);
            writePos += alphaChunk.length;
        }
        System.arraycopy(dataChunk, 0, png, writePos, dataChunk.length);
        writePos += dataChunk.length;
        System.arraycopy(GameImage.pngTrailer, 0, png, writePos, GameImage.pngTrailer.length);
        return png;
    }

    public static void removeCached(final int id) {
        GameImage.imageCache.remove(id);
    }

    /**
     * Id 0 means no image and returns null without loading. On a miss loadImage fetches and
     * caches; failures are not remembered, so each later call tries again.
     */
    public static Image getImage(final int id) {
        if (id == 0) {
            return null;
        }
        final Image image = (Image)GameImage.imageCache.get(id);
        if (image == null) {
            final Image loaded;
            if ((loaded = loadImage(id)) == null) {
                return null;
            }
            GameImage.imageCache.put(id, loaded);
            return loaded;
        } else {
            return image;
        }
    }

    private static Image loadImage(final int id) {
        Image image = null;
        try {
            // Ids in the listed ranges, apart from the five excluded ones, try the raw .dt
            // resource first; any id still without an image falls back to the packed file under
            // the paths[8] + "p" prefix.
            if (((id >= 100000 && id <= 100004) || id == 5810000 || (id >= 704000 && id <= 704999) || (id >= 186 && id <= 192) || (id >= 500 && id <= 1000) || (id >= 717001 && id <= 717003) || (id >= 2270000 && id <= 3049999) || id == 716001 || id == 716101 || id == 716201) && id != 745201 && id != 745301 && id != 745401 && id != 745501 && id != 745601) {
                image = loadRawImage(id);
            }
            if (image == null) {
                image = loadImageFile(id, new StringBuffer().append(Config.paths[8]).append("p").toString());
            }
            if (image == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        GameImage.imageCache.put(id, image);
        return image;
    }

    private static Image loadRawImage(final int id) {
        try {
            // The .dt resource goes straight to Image.createImage, so it must already be in a
            // format the platform decodes.
            final InputStream resource = UiUtil.openResource(new StringBuffer().append(Config.paths[6]).append(id).append(".dt").toString());
            if (resource == null) {
                return null;
            }
            final Image image = Image.createImage(resource);
            if (image != null) {
                return image;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Evicts four id families in steps of 10000: 50 ids each from 1000000, 8000000 and 3020000,
     * and 9 ids from 2010000, skipping i == 2 (2030000).
     */
    public static void evictAll() {
        for (int i = 0; i < 1000; ++i) {
            if (i < 50) {
                evict(1000000 + i * 10000);
                evict(8000000 + i * 10000);
                evict(3020000 + i * 10000);
            }
            if (i < 10 && i != 2) {
                evict(2010000 + i * 10000);
            }
        }
    }

    /**
     * Removes the id from imageCache and from both Animation maps, which key it by its decimal
     * string. frameCache is untouched.
     */
    private static void evict(final int id) {
        GameImage.imageCache.remove(id);
        Animation.dataCache.remove(Integer.toString(id));
        Animation.parsedCache.remove(Integer.toString(id));
    }

    /**
     * The cast to the type parameter T lets a checked exception pass unchecked; callers write
     * throw rethrow(t) so the compiler sees the method end there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    static {
        // The caches exist before any instance is built, since constructors and getImage write to
        // imageCache.
        GameImage.imageCache = new ImageCache();
        GameImage.frameCache = new ImageCache();
        pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }
}
