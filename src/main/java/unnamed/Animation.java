package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays an animation stored in one byte array: header, slot image IDs, sprite entries, sprite
 * groups and records. Each sub-frame of the current record selects one group of sprites to draw.
 */
public final class Animation {
	/** Maps the key stored in each record to that record's index (as a string). */
	public ImageCache indexMap;
	/** Cache of loaded sprite images keyed by image ID. */
	private ImageCache imageCache = new ImageCache();
	/** Index of the current record, set by {@link #setFrame(int, int)}. */
	public int frameIndex = -1;
	/** Byte offset into {@link #data} where the current record begins. */
	private int frameOffset;
	/** Sub-frame progress counter (0..frameCount-1). Increments each tick; wraps to 0 after a full loop. */
	private byte subFrame;
	/** Raw animation data: header, slot image IDs, sprite entries, sprite groups and records. */
	public byte[] data;
	/** Decoded images, one per slot. */
	public Image[] images;
	/** Image ID per slot. */
	public int[] imageIds;
	/** Playback state flags. Bit 0 (0x01): playing. Bit 1 (0x02): mirrored rendering. Bit 3 (0x08): paused. */
	private byte flags;
	/**
	 * Loop counter. The thousands part is the loop limit, the rest the loops completed.
	 * When the completed loops reach the limit, playback stops (unless the limit is 999).
	 */
	public int loopCount = 0;
	/**
	 * Negated minimum sprite anchor Y of the current frame.
	 * Computed in {@link #computeExtent()}.
	 */
	public short extent;
	/** Largest right edge of the visible sprites seen by {@link #computeExtent()}. */
	public short maxExtent;
	/** Animation ID that owns this Animation instance. */
	public int animId = -1;
	public int secondaryId = 0;
	/** Packet version requested when this animation was created. */
	public int variant;
	public boolean ended = false;
	private byte defaultMode = 1;
	private byte defaultFlag = 0;
	private static int[] thresholds = new int[] { 200, 150, 100, 80, 50, 0 };
	/** A value the owner keeps with this animation, carried over when its display is swapped. */
	public int lastValue;
	/** Record index a display is set back to after its data was swapped; 0 unless set. */
	public int defaultFrame;
	/** Timestamp of the last sub-frame advance in {@link #tick(int)}. */
	private long lastTickTime = 0L;

	/**
	 * Returns the decoded frame images array.
	 * @return the current frame images
	 */
	public final Image[] getImages() {
		return this.images;
	}

	/**
	 * Looks up the record index stored for the given key.
	 * @param key the index map key
	 * @return the parsed record index, or 0 if not found
	 */
	public final int getIndexed(int key) {
		// A missing key gives 0, the same result as record 0.
		return this.indexMap != null && this.indexMap.get(key) != null ? Integer.parseInt((String) this.indexMap.get(key)) : 0;
	}

	/**
	 * Sets the decoded frame images array.
	 * @param images the new frame images
	 */
	public final void setImages(Image[] images) {
		this.images = images;
	}

	/**
	 * Returns bytes unsigned (0-255). With no data every header field reads 0, so counts are 0.
	 */
	private int byteAt(int offset) {
		return this.data == null ? 0
				: (this.data[offset] < 0 ? this.data[offset] + 256 : this.data[offset]);
	}

	/**
	 * Entry count, little-endian in bytes 1-2: 0x2C then 0x01 gives 300.
	 */
	private int readEntryCount() {
		return this.byteAt(1) | this.byteAt(2) << 8;
	}

	public final int getGroupCount() {
		return this.byteAt(3);
	}

	public final int getRecordCount() {
		return this.byteAt(4);
	}

	/**
	 * Entries start after the 7-byte header and the 4-byte slot IDs, and take 5 bytes each (slot,
	 * x, y, width, height in the source image). With 3 slots, entry 2 starts at 3*4 + 7 + 2*5 =
	 * 29.
	 */
	private int entryOffset(int index) {
		return (this.byteAt(0) << 2) + 7 + index * 5;
	}

	/**
	 * Groups follow the entries. Each group is a count byte plus 6 bytes per sprite (2 packed
	 * index/transform, 2 x, 2 y), so each earlier group adds count*6 + 1 bytes. An index past the
	 * last group is clamped to the last one.
	 */
	private int groupOffset(int index) {
		if (this.data == null) {
			return 0;
		}
		int i = index >= this.byteAt(3) ? this.byteAt(3) - 1 : index;
		int offset = (this.byteAt(0) << 2) + 7 + 5 * this.readEntryCount();
		for (int j = i; j > 0; j--) {
			offset += UiUtil.toUnsignedByte(this.data[offset]) * 6 + 1;
		}
		return offset;
	}

	/**
	 * Records follow the group block, whose byte length is stored little-endian in header bytes
	 * 5-6. A record is a sub-frame count byte, a 4-byte key, then 2 bytes per sub-frame, so a
	 * record with 3 sub-frames spans 1 + 4 + 6 = 11 bytes. An index past the last record is
	 * clamped to the last one.
	 */
	private int recordOffset(int index) {
		if (this.data == null) {
			return 0;
		}
		int i = index >= this.byteAt(4) ? this.byteAt(4) - 1 : index;
		int base = (this.byteAt(0) << 2) + 7 + 5 * this.readEntryCount();
		int offset = base + (this.byteAt(5) | this.byteAt(6) << 8);
		for (int j = i; j > 0; j--) {
			offset += (UiUtil.toUnsignedByte(this.data[offset]) << 1) + 1 + 4;
		}
		return offset;
	}

	/**
	 * Sets or clears a playback state flag.
	 *
	 * @param mask  the bit to set or clear (0x01=playing, 0x02=mirrored, 0x08=paused)
	 * @param value true to set the flag, false to clear it
	 */
	public final void setFlag(int mask, boolean value) {
		if (value) {
			this.flags |= mask;
		} else {
			this.flags = (byte) (this.flags & ~mask);
		}
	}

	/**
	 * Whether the animation is actively playing.
	 *
	 * @return true if bit 0 of flags is set
	 */
	public final boolean isPlaying() {
		return (this.flags & 1) != 0 ? true : false;
	}

	/**
	 * Advances the sub-frame once at least {@code duration} ms have passed since
	 * the last advance. Does nothing while bit 3 (0x08) of {@link #flags} is set.
	 * Wraps the sub-frame at the end of the frame and counts the loop.
	 */
	public final void tick(int duration) {
		// Flag bit 3 = 0x08: check if paused
		if ((this.flags & 8) != 0) {
			return;
		}
		if (System.currentTimeMillis() - this.lastTickTime >= duration) {
			this.lastTickTime = System.currentTimeMillis();
			if (this.data == null || this.frameOffset > this.data.length) {
				return;
			}
			int frameTicks = UiUtil.toUnsignedByte(this.data[this.frameOffset]);
			this.subFrame++;
			// The record's first byte is its sub-frame count. A record with 0 sub-frames wraps on
			// every tick.
			if (this.subFrame >= frameTicks) {
				this.subFrame = 0;
				this.loopCount++;
				// A limit of 999 loops forever. Otherwise a loopCount of 2000 stops playback on
				// reaching 2002, after two loops. A limit of 0 stops after the first loop.
				if (this.loopCount / 1000 != 999) {
					if (this.loopCount % 1000 >= this.loopCount / 1000) {
						// -2 is ~1, so only the playing bit is cleared; the sub-frame is already
						// back at 0.
						this.flags = (byte) (this.flags & -2);
					}
				}
			}
		}
	}

	/**
	 * Steps one sub-frame at once: tick's step without its time check. Wraps at the end of the
	 * record and counts the loop the same way. Does nothing while paused (bit 3) or without data.
	 */
	public final void advance() {
		if ((this.flags & 8) != 0 || this.data == null || this.frameOffset > this.data.length) {
			return;
		}
		this.subFrame++;
		if (this.subFrame >= this.frameCount()) {
			this.subFrame = 0;
			this.loopCount++;
			if (this.loopCount / 1000 != 999 && this.loopCount % 1000 >= this.loopCount / 1000) {
				this.flags = (byte) (this.flags & -2);
			}
		}
	}

	/**
	 * Stores the extent of the current sub-frame, which callers read right after drawing.
	 */
	public final void updateFrame() {
		this.extent = this.computeExtent();
	}

	/**
	 * Whether the current sub-frame is the last one in this frame.
	 *
	 * @return true if subFrame >= frameCount - 1
	 */
	public final boolean isLastFrame() {
		// With no data or an empty record the count is 0, so this is always true.
		return this.subFrame >= this.frameCount() - 1;
	}

	public final int frameCount() {
		return this.data == null ? 0 : UiUtil.toUnsignedByte(this.data[this.frameOffset]);
	}

	/**
	 * Builds the index map from each record's key to the record index.
	 * Lazily creates the {@link #indexMap} on first call.
	 *
	 * @return the index map (never null)
	 */
	public final ImageCache buildIndexMap() {
		if (this.indexMap == null) {
			this.indexMap = new ImageCache();
		}
		this.indexMap.clear();
		int count = this.byteAt(4);
		for (int i = 0; i < count; i++) {
			// A record's key is the 4-byte value after its count byte.
			int offset = this.recordOffset(i);
			int imageId = UiUtil.readInt(this.data, offset + 1);
			this.indexMap.put(imageId, Integer.toString(i));
		}
		return this.indexMap;
	}

	/**
	 * Restarts the animation from the beginning (subFrame=0, bit 0 set to playing).
	 */
	public final void restart() {
		this.subFrame = 0;
		this.flags |= 1;
	}

	/**
	 * Sets the sub-frame to frameCount - 2 and resumes playback.
	 */
	public final void seekEnd() {
		// The next tick moves to the last sub-frame: a count of 5 gives 3, then 4.
		this.subFrame = (byte) (this.frameCount() - 2);
		this.flags |= 1;
	}

	/**
	 * Returns the current sub-frame index.
	 *
	 * @return the current sub-frame (0..frameCount-1)
	 */
	public final int getSubFrame() {
		return this.subFrame;
	}

	/**
	 * Sets the current record index and computes its offset.
	 * Resets sub-frame to 0.
	 *
	 * @param index   the record index to set
	 * @param groupId not used
	 */
	public final void setFrame(int index, int groupId) {
		this.frameIndex = index;
		this.frameOffset = this.recordOffset(index);
		this.subFrame = 0;
		if (this.data != null && this.subFrame >= this.frameCount()) {
			this.subFrame = 0;
		}
	}

	/**
	 * Computes the extent (negative of minimum sprite anchor Y) across all sprites
	 * that are visible in the current frame, and widens {@link #maxExtent}.
	 *
	 * @return negated minimum anchor Y, or 0 if no sprites are visible
	 */
	public final short computeExtent() {
		// The pair for sub-frame s starts after the count byte and the key, at frameOffset + 5 +
		// 2*s. Its first byte is the group index.
		int startPos = 4 + this.frameOffset + 2 * this.subFrame + 1;
		if (this.data == null || startPos > this.data.length) {
			return 0;
		}
		// Tracks the smallest anchor Y. 0 doubles as unset, so a sprite at Y 0 is replaced by the
		// next sprite. The result is negated: offsets -30 and -12 give an extent of 30.
		short minY = 0;
		int pos = this.groupOffset(UiUtil.toUnsignedByte(this.data[startPos]));
		int spriteCount = this.data[pos++];
		while (spriteCount > 0) {
			int packed = UiUtil.toUnsignedByte(this.data[pos++]);
			packed = packed | UiUtil.toUnsignedByte(this.data[pos++]) << 8;
			int idx = packed & 0xFFF;
			short offsetX = UiUtil.readShort(this.data, pos);
			pos += 2;
			short offsetY = UiUtil.readShort(this.data, pos);
			pos += 2;
			int transform = packed >> 12;
			int entryPos = this.entryOffset(idx);
			if (entryPos <= this.data.length
					&& (idx = UiUtil.toUnsignedByte(this.data[entryPos++])) <= this.imageIds.length - 1
					&& this.imageIds[idx] != 0) {
				entryPos++;
				int height = UiUtil.toUnsignedByte(this.data[entryPos + 2]);
				entryPos++;
				int width = UiUtil.toUnsignedByte(this.data[entryPos]);
				if (minY == 0 || -offsetY > -minY) {
					minY = offsetY;
				}
				int left;
				if ((this.flags & 2) != 0) {
					left = directionOffset(offsetX, width, height, transform);
				} else {
					left = offsetX;
				}
				// maxExtent only grows here; nothing in this class lowers it.
				if (left + width > this.maxExtent) {
					this.maxExtent = (short) (left + width);
				}
			}
			spriteCount--;
		}
		return (short) (-minY);
	}

	/**
	 * Renders the current animation frame.
	 * Iterates all sprite sub-entries for the active frame,
	 * looks up/loads each sprite image, applies optional horizontal mirror
	 * (controlled by bit 1 / 0x02 of flags), checks overlap with the clip
	 * area and calls {@link #drawClipped}.
	 * Exceptions are caught and their stack trace printed.
	 *
	 * @param x   anchor X
	 * @param y   anchor Y
	 * @param g   the MIDP Graphics context for drawing
	 */
	public final void draw(int x, int y, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		try {
			if (this.data == null) {
				return;
			}
			int startPos = 4 + this.frameOffset + 2 * this.subFrame + 1;
			if (startPos > this.data.length) {
				return;
			}
			int pos = this.groupOffset(UiUtil.toUnsignedByte(this.data[startPos]));
			int spriteCount = this.data[pos++];
			while (spriteCount > 0) {
				int packed = UiUtil.toUnsignedByte(this.data[pos++]);
				packed = packed | UiUtil.toUnsignedByte(this.data[pos++]) << 8;
				int idx = packed & 0xFFF;
				int flipDir = packed >> 12;
				short offsetX = UiUtil.readShort(this.data, pos);
				pos += 2;
				short offsetY = UiUtil.readShort(this.data, pos);
				pos += 2;
				int entryPos = this.entryOffset(idx);
				if (entryPos <= this.data.length
						&& (idx = UiUtil.toUnsignedByte(this.data[entryPos++])) <= this.imageIds.length - 1
						&& this.imageIds[idx] != 0) {
					int dx;
					int dy;
					// Images are cached per instance by image ID. A sprite whose image cannot be
					// found yet is skipped in this frame and looked up again on the next draw.
					Image img = (Image) this.imageCache.get(this.imageIds[idx]);
					if (img == null) {
						if (img == null) {
							img = GameImage.getCachedImage(this.imageIds[idx], this.animId);
						}
						if (img != null) {
							this.imageCache.put(this.imageIds[idx], img);
						}
					}
					if (img == null) {
						spriteCount--;
						continue;
					}
					int rx = UiUtil.toUnsignedByte(this.data[entryPos++]);
					int ry = UiUtil.toUnsignedByte(this.data[entryPos++]);
					int rw = UiUtil.toUnsignedByte(this.data[entryPos++]);
					int rh = UiUtil.toUnsignedByte(this.data[entryPos]);
					// Flag bit 1 = 0x02: horizontal mirror
					if ((this.flags & 2) != 0) {
						dx = directionOffset(offsetX, rw, rh, flipDir) + x;
						dy = offsetY + y;
						// Each MIDP Sprite transform is swapped for its horizontally mirrored
						// counterpart (0 none and 2 mirror, 1 and 3, 4 and 5, 6 and 7), so
						// mirroring the animation also flips every sprite. Unknown codes fall back
						// to 0.
						switch (flipDir) {
						case 0:
							flipDir = 2;
							break;
						case 1:
							flipDir = 3;
							break;
						case 2:
							flipDir = 0;
							break;
						case 3:
							flipDir = 1;
							break;
						case 4:
							flipDir = 5;
							break;
						case 5:
							flipDir = 4;
							break;
						case 6:
							flipDir = 7;
							break;
						case 7:
							flipDir = 6;
							break;
						default:
							flipDir = 0;
							break;
						}
					} else {
						dx = offsetX + x;
						dy = offsetY + y;
					}
					// Inclusive overlap test against the clip rectangle using the unrotated region
					// size. Sprites that only touch the clip edge are still drawn.
					boolean visible = clipY + clipH >= dy && clipY <= dy + rh
							&& clipX + clipW >= dx && clipX <= dx + rw;
					if (visible) {
						// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
						draw(g, img, rx, ry, rw, rh, flipDir, dx, dy, 20);
					}
				}
				spriteCount--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes a negated horizontal offset based on the sprite's transform.
	 * Transforms 4 to 7 swap width and height, so the height is used for them.
	 *
	 * @param srcX    source X position
	 * @param width   sprite width
	 * @param height  sprite height (used for transforms 4 to 7)
	 * @param flipDir transform index
	 * @return the computed horizontal offset value
	 */
	private static int directionOffset(int srcX, int width, int height, int flipDir) {
		// Mirroring reflects the sprite about the anchor. A sprite at x 10 with width 20 covers
		// 10..30; mirrored, it covers -30..-10. Transforms 4-7 rotate by 90 degrees, so their
		// drawn width is the source height.
		return flipDir == 5 || flipDir == 6 || flipDir == 7 || flipDir == 4
				? -srcX - height
				: -srcX - width;
	}

	/**
	 * Draws a clipped region of an image at the given screen position.
	 * Clamps width/height to image bounds and start coordinates to 0.
	 * Calls {@code Graphics.drawRegion} for MIDP rendering.
	 * Catches all exceptions and prints stack trace.
	 *
	 * @param g      the Graphics context
	 * @param img    the source image
	 * @param srcX   source X offset within the image
	 * @param srcY   source Y offset within the image
	 * @param width  width to draw
	 * @param height height to draw
	 * @param flipMode  sprite rotation/mirror transform code
	 * @param x      destination X on screen
	 * @param y      destination Y on screen
	 * @param anchor anchor/alignment flags
	 */
	public static void draw(Graphics g, Image img, int srcX, int srcY, int width, int height, int flipMode, int x, int y, int anchor) {
		if (width > img.getWidth()) {
			width = img.getWidth();
		}
		if (height > img.getHeight()) {
			height = img.getHeight();
		}
		if (srcX > img.getWidth()) {
			srcX = img.getWidth();
		}
		if (srcX < 0) {
			srcX = 0;
		}
		if (srcY > img.getHeight()) {
			srcY = img.getHeight();
		}
		if (srcY < 0) {
			srcY = 0;
		}
		drawRegionClamped(g, img, srcX, srcY, width, height, flipMode, x, y, anchor);
	}

	/**
	 * Clamps the region so it stays inside the image,
	 * then renders it via g.drawRegion().
	 */
	private static void drawRegionClamped(Graphics g, Image img, int srcX, int srcY, int width, int height, int flipMode, int x, int y, int anchor) {
		try {
			if (width > img.getWidth()) {
				width = img.getWidth();
			}
			if (height > img.getHeight()) {
				height = img.getHeight();
			}
			if (srcX > img.getWidth()) {
				srcX = img.getWidth();
			}
			if (srcX < 0) {
				srcX = 0;
			}
			if (srcY > img.getHeight()) {
				srcY = img.getHeight();
			}
			// Graphics.drawRegion throws IllegalArgumentException when the region leaves the
			// source image, so the size is cut to what remains after srcX/srcY. For an image 32
			// wide, srcX 20 with width 16 draws 12 columns.
			if (srcX + width > img.getWidth()) {
				width = img.getWidth() - srcX;
			}
			if (srcY + height > img.getHeight()) {
				height = img.getHeight() - srcY;
			}
			if (srcY < 0) {
				srcY = 0;
			}
			g.drawRegion(img, srcX, srcY, width, height, flipMode, x, y, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an image ID in the slot mapped from the given index.
	 * Index 0, index 32 and index 3 with a value below 40 are ignored;
	 * slots below 5 are not overwritten with 0.
	 *
	 * @param value the image ID to store
	 * @param index the logical slot index
	 */
	public final void setImageId(int value, int index) {
		// Logical indexes are mapped to slots. 14 and 16 both land in slot 13, and 21 and 22 in
		// slot 17. Indexes not listed (1, 3, 8, 9, and above 24 except 32) keep their own number.
		if (index == 3 && value < 40 || index == 0) {
			return;
		}
		switch (index) {
		case 2:
			index = 14;
			break;
		case 4:
			index = 5;
			break;
		case 5:
			index = 8;
			break;
		case 6:
			index = 6;
			break;
		case 7:
			index = 10;
			break;
		case 10:
			index = 7;
			break;
		case 11:
			index = 9;
			break;
		case 12:
			index = 1;
			break;
		case 13:
			index = 11;
			break;
		case 14:
			index = 13;
			break;
		case 15:
			index = 12;
			break;
		case 16:
			index = 13;
			break;
		case 17:
			index = 2;
			break;
		case 18:
			index = 4;
			break;
		case 19:
			index = 15;
			break;
		case 20:
			index = 16;
			break;
		case 21:
		case 22:
			index = 17;
			break;
		case 23:
			index = 18;
			break;
		case 24:
			index = 19;
			break;
		case 32:
			return;
		}
		// This check uses the mapped slot, so a 0 never clears slots 0-4. Slots beyond the array
		// are ignored.
		if (index < 5 && value == 0) {
			return;
		}
		if (index > this.imageIds.length - 1) {
			return;
		}
		this.imageIds[index] = value;
	}

	/**
	 * Applies image-remap rules to an animation. Clears image IDs in slots 5-16,
	 * clears slots 17+ except those kept for the hundreds digit of {@code classPel},
	 * then stamps base/level image IDs into slots 0-4.
	 *
	 * @param anim the animation to remap
	 * @param imgSet image set identifier base
	 * @param level     level modifier (1-based)
	 * @param classPel  value whose hundreds digit selects the kept high slots
	 */
	public static void applyBase(Animation anim, int imgSet, int level, int classPel) {
		int slotCount = anim.byteAt(0);
		for (int i = 0; i < slotCount; i++) {
			short imageCount = (short) anim.imageIds.length;
			// Clear slots 5-16
			if (i >= 5 && i < 17) {
				anim.imageIds[i] = 0;
			}
			if (i >= 17 && i < imageCount) {
				// The hundreds digit of classPel picks which high slots survive: 1 keeps 24, 2
				// keeps 25, 3 keeps 20 and 21, 4 keeps 22 and 23. Any other digit clears them all.
				// For example, 312 gives 3.
				byte power = (byte) (classPel / 100 % 10);
				if (power == 1) {
					if (i != 24) {
						anim.imageIds[i] = 0;
					}
				} else if (power == 2) {
					if (i != 25) {
						anim.imageIds[i] = 0;
					}
				} else if (power == 3) {
					if (i != 20 && i != 21) {
						anim.imageIds[i] = 0;
					}
				} else if (power != 4 || i != 22 && i != 23) {
					anim.imageIds[i] = 0;
				}
			}
		}
		int[] baseImages = new int[] { 7001, 7002, 7003, 7005, 7006 };
		for (int idx = 0; idx < baseImages.length; idx++) {
			// Slot ID = base*100 + 2*(level-1) + imgSet. Base 7001, level 3 and imgSet 1 give
			// 700105. The animation needs at least 5 slots.
			anim.imageIds[idx] = (baseImages[idx] * 100 + 2 * (level - 1)) + imgSet;
		}
	}

	/**
	 * Resets shared loader state in {@link MapController} and {@link UnitSprite}.
	 */
	public static void resetState() {
		MapController.writeOffset = 0;
		UnitSprite.sizeTable = null;
		UnitSprite.nameTable = null;
	}

	/**
	 * Parses animation data bytes and creates an Animation instance.
	 * Skips the first 2 bytes, then caches the data in
	 * {@link #dataCache} and {@link #parsedCache}. Sets up index map,
	 * reads image IDs from slot array, and computes initial extents.
	 *
	 * @param animKey the cache key (and numeric animation ID)
	 * @param rawData the raw animation bytes (including 2-byte header)
	 * @return a new Animation instance with {@link #images} as an empty array
	 */
	public static Animation loadFromBytes(String animKey, byte[] rawData) {
		Animation animation = new Animation();
		if (Animation.dataCache == null) {
			Animation.dataCache = new Hashtable(2);
			Animation.parsedCache = new Hashtable(2);
		}
		// Cached arrays are shared by every instance with the same key. rawData is not read on
		// this path.
		if (Animation.dataCache.containsKey(animKey)) {
			animation.data = (byte[]) Animation.dataCache.get(animKey);
			animation.animId = Integer.parseInt(animKey);
			animation.indexMap = (ImageCache) Animation.parsedCache.get(animKey);
			int slotCount = animation.byteAt(0);
			animation.images = new Image[slotCount];
			animation.imageIds = new int[slotCount];
			for (int i = 0; i < slotCount; i++) {
				animation.images[i] = null;
				animation.imageIds[i] = UiUtil.readInt(animation.data, 7 + (i << 2));
			}
			animation.extent = animation.computeExtent();
			return animation;
		}
		ByteReader reader = new ByteReader(rawData);
		// Packet bytes still carry the 2-byte length prefix that loadAnimation consumes from the
		// stream. It is dropped here so that byte 0 is the slot count.
		byte[] cleaned = new byte[reader.getBytes().length - 2];
		System.arraycopy(reader.getBytes(), 2, cleaned, 0, reader.getBytes().length - 2);
		animation.data = cleaned;
		Animation.dataCache.put(animKey, cleaned);
		int fc = animation.byteAt(0);
		animation.imageIds = new int[fc];
		animation.images = new Image[fc];
		for (int i = 0; i < fc; i++) {
			animation.imageIds[i] = UiUtil.readInt(animation.data, 7 + (i << 2));
		}
		animation.animId = Integer.parseInt(animKey);
		ImageCache idx = animation.buildIndexMap();
		animation.indexMap = idx;
		Animation.parsedCache.put(animKey, idx);
		animation.extent = animation.computeExtent();
		return animation;
	}

	/**
	 * Main animation loading method. Loads animation binary data either from cache
	 * or from a resource file. Reads the file with the 2-byte
	 * length header format, initializes image arrays, and builds the index map.
	 *
	 * @param animKey   the animation ID as a string (or "101000")
	 * @param resDir the resource path prefix
	 * @param mode     loading mode: 2 = no file is read, 3 = skip the cache and fall back to the base ID file
	 * @return a loaded Animation, or null if a 7401-7499 file is missing or loading failed
	 */
	public static Animation create(String animKey, String resDir, int mode) {
		try {
			Animation animation = new Animation();
			if (Animation.dataCache == null) {
				Animation.dataCache = new Hashtable(2);
				Animation.parsedCache = new Hashtable(2);
			}
			// Mode 3 always reads the file again and replaces the cache entry.
			if (Animation.dataCache.containsKey(animKey) && mode != 3) {
				animation.data = (byte[]) Animation.dataCache.get(animKey);
				animation.indexMap = (ImageCache) Animation.parsedCache.get(animKey);
				int slotCount = animation.byteAt(0);
				animation.images = new Image[slotCount];
				animation.imageIds = new int[slotCount];
				for (int i = 0; i < slotCount; i++) {
					// In mode 2 the slot IDs stay 0.
					if (mode != 2) {
						animation.images[i] = null;
						animation.imageIds[i] = UiUtil.readInt(animation.data, 7 + (i << 2));
					}
				}
				if (mode == 2) {
					Animation.resetState();
				}
				animation.animId = Integer.parseInt(animKey);
				return animation;
			}
			InputStream stream = null;
			byte[] rawData = null;
			// Mode 2 reads nothing. data stays null, both arrays come out empty because byteAt
			// returns 0, and no index map is built.
			if (mode != 2) {
				stream = UiUtil.openResource(resDir + animKey + ".dat");
				if (stream == null && mode == 3) {
					// Fallback file for mode 3: key 1234567 gives 34567, then 345, then 3450000.
					int baseId = Integer.parseInt(animKey) % 100000 / 100 * 10000;
					stream = UiUtil.openResource(resDir + baseId + ".dat");
				}
				// Outside mode 3, a missing file in 7401-7499 yields null. Any other missing file
				// yields an instance with null data, which draws nothing.
				if (stream == null && mode != 3 && Integer.parseInt(animKey) >= 7401 && Integer.parseInt(animKey) <= 7499) {
					return null;
				}
				if (stream == null) {
					animation.data = null;
					return animation;
				}
				// Files start with a 2-byte little-endian length. The buffer then begins at the
				// slot count byte.
				int len = stream.read() | stream.read() << 8;
				rawData = new byte[len + 1];
				stream.read(rawData);
			}
			int animId;
			if (animKey.equals("101000")) {
				animId = 101000;
			} else {
				animId = Integer.parseInt(animKey);
			}
			animation.animId = animId;
			animation.data = rawData;
			if (rawData != null) {
				Animation.dataCache.put(animKey, rawData);
			}
			Animation.initArrays(animation, mode);
			if (animation.data != null && (mode == 1 || mode == 2)) {
				ImageCache idx = animation.buildIndexMap();
				animation.indexMap = idx;
				Animation.parsedCache.put(animKey, idx);
			}
			// The stream is only opened outside mode 2.
			if (mode != 2) {
				stream.close();
			} else {
				Animation.resetState();
			}
			return animation;
		} catch (Exception e) {
			Animation.resetState();
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Initializes the image ID and image arrays from the animation data.
	 * For each slot, reads the image ID from data[7 + i*4].
	 *
	 * @param animation the animation to initialize
	 * @param mode     the loading mode
	 */
	private static void initArrays(Animation animation, int mode) {
		int fc = animation.byteAt(0);
		animation.imageIds = new int[fc];
		for (int i = 0; i < fc; i++) {
			if (mode == 2) {
				int imgId = UiUtil.readInt(animation.data, 7 + (i << 2));
				animation.imageIds[i] = imgId;
			} else {
				animation.imageIds[i] = UiUtil.readInt(animation.data, 7 + (i << 2));
			}
		}
		animation.images = new Image[fc];
	}

	/**
	 * Factory method that creates an Animation for a given animation ID.
	 * Uses the cache first; if not cached, calls {@link #loadInternal(int, int)}.
	 * In mode 7 the slot image IDs are taken from the cached group-packet animation,
	 * or reassigned from the cached ID arrays when the group packet can be read.
	 *
	 * @param animId the animation ID to create
	 * @param style      minimum packet version
	 * @param mode       loading mode (7 = restore group-packet images)
	 * @return the Animation instance
	 */
	public static Animation create(int animId, int style, int mode) {
		Animation result = null;
		if (Animation.dataCache == null) {
			Animation.dataCache = new Hashtable(2);
			Animation.parsedCache = new Hashtable(2);
		}
		try {
			if (Animation.dataCache.containsKey("" + animId)) {
				result = new Animation();
				Animation.restoreCached(result, animId);
				// Mode 7 copies slot IDs from the instance cached by loadInternal after a
				// group-packet load. They go into a new array, so later setImageId calls leave the
				// cached instance unchanged.
				if (mode == 7) {
					Animation cached = (Animation) Animation.animationCache.get(animId);
					if (cached == null) {
						int[] imageIds = (int[]) Animation.intArrayCache.get(animId);
						byte[] indexes = (byte[]) Animation.byteArrayCache.get(animId);
						IntObjectMap packetData = new IntObjectMap();
						// The cached ID and slot arrays are applied only when the group packet can
						// still be read at the requested version.
						if (Animation.readGroupPacket(UiUtil.platformTag + "gp" + animId, style, packetData)) {
							Animation.assignImages(result, imageIds, indexes);
						}
						return result;
					}
					result.imageIds = new int[cached.imageIds.length];
					for (int i = 0; i < result.imageIds.length; i++) {
						result.imageIds[i] = cached.imageIds[i];
					}
				}
				return result;
			}
			result = Animation.loadInternal(animId, style);
			result.animId = animId;
			result.variant = style;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.data = null;
			return result;
		}
	}

	/**
	 * Loads an animation from a resource file by ID. Tries the exact ID first, then the
	 * bundle-level variant (id % 100000 / 100 * 10000). Falls back to the
	 * packet-based internal loader if neither file is found.
	 *
	 * @param id numeric animation/sprite ID
	 * @return loaded Animation
	 */
	public static Animation loadById(int id) throws IOException {
		InputStream stream = UiUtil.openResource(Config.resourceDirs[3] + id + ".dat");
		if (stream == null) {
			int bundle = id % 100000 / 100 * 10000;
			stream = UiUtil.openResource(Config.resourceDirs[3] + bundle + ".dat");
		}
		Animation result;
		if (stream != null) {
			result = new Animation();
			int len = stream.read() | stream.read() << 8;
			byte[] rawData = new byte[len + 1];
			stream.read(rawData);
			result.animId = id;
			result.data = rawData;
			// Requires dataCache to have been created by an earlier load.
			Animation.dataCache.put(id + "", rawData);
			ImageCache idx = result.buildIndexMap();
			result.indexMap = idx;
			Animation.parsedCache.put(id + "", idx);
			// Re-reads the array just cached to size images and imageIds from its header.
			Animation.restoreCached(result, id);
			stream.close();
		} else {
			result = Animation.loadInternal(id, 0);
		}
		return result;
	}

	/**
	 * Clears all image and imageId references for an animation.
	 *
	 * @param anim the Animation to wipe
	 */
	public static void clearImages(Animation anim) {
		int slotCount = anim.byteAt(0);
		for (int i = 0; i < slotCount; i++) {
			anim.images[i] = null;
			anim.imageIds[i] = 0;
		}
	}

	/**
	 * Loads an animation from the stored sprite data packets.
	 * First tries the group packet (gp + animId) format; if not found,
	 * falls back to readPacketGroup (ep + animId). Version-checks the
	 * packet against the requested minimum version.
	 *
	 * @param animId          the animation ID to load
	 * @param minVersion   minimum packet version required
	 * @return the loaded Animation
	 */
	private static Animation loadInternal(int animId, int minVersion) {
		Animation result = new Animation();
		try {
			IntObjectMap packetData = new IntObjectMap();
			// Group packet entries: 0 animation bytes, 1 image byte arrays, 2 slot index per
			// image, 3 image IDs. Entries 2 and 3 are cached for create mode 7.
			if (Animation.readGroupPacket(UiUtil.platformTag + "gp" + animId, minVersion, packetData)) {
				result = Animation.loadFromBytes("" + animId, (byte[]) packetData.get(0));
				Animation.assignImages(result, (int[]) packetData.get(3), (byte[]) packetData.get(2));
				DynamicValueLoader.loadImages((int[]) packetData.get(3), 1, (byte[][]) packetData.get(1), result.animId, null, result);
				result.setFrame(0, 0);
				Animation.intArrayCache.put(animId, (int[]) packetData.get(3));
				Animation.byteArrayCache.put(animId, (byte[]) packetData.get(2));
				Animation.animationCache.put(animId, result);
			} else if (Animation.readPacketGroup(UiUtil.platformTag + "ep" + animId, minVersion, packetData)) {
				result = Animation.loadFromBytes("" + animId, (byte[]) packetData.get(0));
				DynamicValueLoader.loadImages((int[]) packetData.get(3), 0, (byte[][]) packetData.get(1), result.animId, (byte[]) packetData.get(2), result);
			} else {
				result = new Animation();
				result.data = null;
			}
			packetData.clear();
			result.animId = animId;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.data = null;
			return result;
		}
	}

	/**
	 * Restores a previously cached Animation from the static caches.
	 * Used when the animation data was already cached and just needs
	 * to be wired up with the index map and image arrays.
	 *
	 * @param animation the Animation to restore
	 * @param animId    the animation ID key
	 */
	private static void restoreCached(Animation animation, int animId) {
		animation.data = (byte[]) Animation.dataCache.get("" + animId);
		animation.indexMap = (ImageCache) Animation.parsedCache.get("" + animId);
		int fc = animation.byteAt(0);
		animation.images = new Image[fc];
		animation.imageIds = new int[fc];
		for (int i = 0; i < fc; i++) {
			animation.images[i] = null;
			animation.imageIds[i] = UiUtil.readInt(animation.data, 7 + (i << 2));
		}
	}

	/**
	 * Wires image IDs into an Animation's slots, then passes the owning
	 * animation ID to each matching cached {@link GameImage}.
	 *
	 * @param animation  the target Animation
	 * @param imageIds   image IDs to assign
	 * @param imageIndex slot index for each image ID
	 */
	private static void assignImages(Animation animation, int[] imageIds, byte[] imageIndex) {
		if (imageIds == null || imageIndex == null) {
			return;
		}
		int len = animation.imageIds.length;
		animation.images = new Image[animation.imageIds.length];
		// Every slot is cleared first, so a slot not named in imageIndex stays 0 and its sprites
		// are skipped when drawing.
		for (int i = 0; i < len; i++) {
			animation.imageIds[i] = 0;
		}
		for (int i = 0; i < len; i++) {
			if (i < imageIds.length && i < imageIndex.length) {
				// imageIndex[i] is the slot for imageIds[i]. The owning animation ID is registered
				// on the matching cached GameImage.
				byte idx = imageIndex[i];
				if (idx < animation.imageIds.length) {
					animation.imageIds[idx] = imageIds[i];
					GameImage img = (GameImage) GameImage.frameCache.get(imageIds[i]);
					if (img != null) {
						img.anim.add(animation.animId);
					}
				}
			}
		}
	}

	/**
	 * Reads a group packet from the record store. If the version is at least the
	 * requested one, fills the output with the animation data bytes, image data,
	 * slot index data and image IDs.
	 *
	 * @param recordName record storage name
	 * @param minVersion        minimum version required (or 0 to skip version check)
	 * @param output        output map to fill with 4 entries
	 * @return true if the packet was found and version matched, false otherwise
	 */
	private static boolean readGroupPacket(String recordName, int minVersion, IntObjectMap output) {
		ByteArrayInputStream rawData = null;
		DataInputStream in = null;
		try {
			byte[] data = RecordStoreHelper.readFirstRecord(recordName);
			if (data == null) {
				return false;
			}
			rawData = new ByteArrayInputStream(data);
			in = new DataInputStream(rawData);
			int version = in.readInt();
			// A minVersion of 0, or of 1000000000 and above, skips the version check.
			if (minVersion != 0 && minVersion < 1000000000 && version < minVersion) {
				return false;
			}
			// Layout: int version, one skipped byte, int length plus animation bytes, int count
			// plus (int length plus bytes) per image, int length plus slot indexes, int count plus
			// image IDs. DataInputStream reads big-endian, unlike the little-endian animation
			// header.
			in.readByte();
			int len = in.readInt();
			byte[] palette = new byte[len];
			in.read(palette);
			output.put(0, palette);
			int imgCount = in.readInt();
			byte[][] images = new byte[imgCount][];
			for (int i = 0; i < images.length; i++) {
				images[i] = new byte[in.readInt()];
				in.read(images[i]);
			}
			output.put(1, images);
			len = in.readInt();
			byte[] indexData = new byte[len];
			in.read(indexData);
			output.put(2, indexData);
			int idCount = in.readInt();
			int[] imageIds = new int[idCount];
			for (int i = 0; i < imageIds.length; i++) {
				imageIds[i] = in.readInt();
			}
			output.put(3, imageIds);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance();
			new StringBuffer().append("load group png data error:").append(e).toString();
			return false;
		} finally {
			try {
				if (rawData != null) {
					rawData.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads an extended packet (ep) from the record store. Same layout as a group
	 * packet without the trailing image ID list; the index block is only read
	 * when it is not empty.
	 *
	 * @param recordName record storage name
	 * @param minVersion        minimum version required
	 * @param output        output map to fill with 3 entries
	 * @return true if the packet was found and version matched, false otherwise
	 */
	private static boolean readPacketGroup(String recordName, int minVersion, IntObjectMap output) {
		ByteArrayInputStream rawData = null;
		DataInputStream in = null;
		try {
			byte[] data = RecordStoreHelper.readFirstRecord(recordName);
			if (data == null) {
				return false;
			}
			rawData = new ByteArrayInputStream(data);
			in = new DataInputStream(rawData);
			int version = in.readInt();
			if (minVersion != 0 && minVersion < 1000000000 && version < minVersion) {
				return false;
			}
			in.readByte();
			int len = in.readInt();
			byte[] palette = new byte[len];
			in.read(palette);
			output.put(0, palette);
			int imgCount = in.readInt();
			byte[][] images = new byte[imgCount][];
			for (int i = 0; i < images.length; i++) {
				images[i] = new byte[in.readInt()];
				in.read(images[i]);
			}
			output.put(1, images);
			len = in.readInt();
			byte[] indexData = new byte[len];
			// Here the index block may be empty, and the packet ends after it.
			if (len > 0) {
				in.read(indexData);
			}
			output.put(2, indexData);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (rawData != null) {
					rawData.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a request to the server to load art for a specific ID.
	 * IDs 0 and 9999 are ignored.
	 *
	 * @param imgId     the numeric image/animation ID to request
	 * @param requestType request type sent as the last value
	 */
	public static void requestImage(int imgId, int requestType) {
		// IDs 0 and 9999 are never requested.
		if (imgId == 9999 || imgId == 0) {
			return;
		}
		DynamicValue[] params = new DynamicValue[6];
		params[0] = new DynamicValue(1407);
		params[1] = new DynamicValue((byte) 50);
		params[2] = new DynamicValue(imgId);
		params[3] = new DynamicValue(Settings.stress);
		params[4] = new DynamicValue(310);
		params[5] = new DynamicValue(requestType);
		PacketSender.getInstance();
		PacketSender.sendPacket(params);
	}

	/** Global static cache: maps animation ID → image ID array (from group packets). */
	public static IntObjectMap intArrayCache;
	/** Global static cache: maps animation ID → slot index byte array (from group packets). */
	public static IntObjectMap byteArrayCache;
	/** Global static cache: maps animation ID → loaded Animation instance. */
	public static IntObjectMap animationCache;
	/** Global animation data cache: maps animId string → raw animation byte data. */
	public static Hashtable dataCache;
	/** Global parsed cache: maps animId string → index map. */
	public static Hashtable parsedCache;

	static {
		// These three maps exist from class load. dataCache and parsedCache are created lazily by
		// the loaders.
		Animation.intArrayCache = new IntObjectMap();
		Animation.byteArrayCache = new IntObjectMap();
		Animation.animationCache = new IntObjectMap();
	}
}
