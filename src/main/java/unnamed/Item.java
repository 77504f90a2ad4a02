/*
 * Holds an item's numeric code, levels and display fields, and classifies codes into numbered
 * types. isInRange maps a type number to one or more inclusive code ranges, and isTradable,
 * getEffectiveLevel and isInCategory build on it. loadSprite turns a sprite id into an image id
 * and either loads it at once, trying other sheet suffixes, or queues it with ImageLoader.
 * categoryOf is a separate mapping from a number's hundreds part to a category byte. Codes whose
 * ranges pass 2^31 are handled as unsigned 32-bit values.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Item {
	
	public int itemId, quantity;
	/**
	 * Constructors take code as an int, so a code above 2^31 - 1 is held here as a negative long;
	 * isInRange therefore tests some ranges through toUnsigned and others against negative bounds.
	 */
	public long code;
	
	public short level, starLevel, quality, durability, slot, strengthen;
	public byte flags, grade, category, mode, subType;
	public int spriteId;
	public long timestamp;

	public int expireTime;
	public int ownerId = -1;
	public String name = "", description = "", ownerName = "", extraInfo = "";
	public int price, sellPrice;
	public short bindType;

	/**
	 * level is cast to short, so values outside -32768..32767 wrap.
	 */
	public Item(int id, int code, int level) {
		this.itemId = id;
		this.code = code;
		this.level = (short) level;
	}
	
	public Item(int id, int code, int level, int spriteId) {
		this.itemId = id;
		this.code = code;
		this.level = (short) level;
		this.spriteId = spriteId;
	}

	public final long getCode() {
		return code;
	}

	// Reads a signed int as an unsigned 32-bit value
	public static long toUnsigned(int value) {
		// Adding 94967296 + 4200000000 = 2^32 maps a negative int to its unsigned value, e.g. -1
		// becomes 4294967295 and -2094967297 becomes 2199999999; non-negative values pass through
		// unchanged.
		long l = value;
		if (value < 0) l += 94967296L + 4200000000l;
		return l;
	}
	
	/**
	 * Returns true when code falls in the inclusive range or ranges listed for type, and false for
	 * any type without a case. Ranges can overlap, e.g. 30 and 31 share their lower bound and 100
	 * and 110 share one test, so one code can belong to several types.
	 */
	public static boolean isInRange(int type, long code) {
		switch (type) {
		case 0:
			if (code >= 0 && code <= 99999999) return true;
			break;
		case 1:
			if (code >= 100000000 && code <= 199999999) return true;
			break;
		case 2:
			if (code >= 200000000 && code <= 299999999) return true;
			break;
		case 3:
			if (code >= 300000000 && code <= 399999999) return true;
			break;
		case 4:
			if (code >= 400000000 && code <= 499999999) return true;
			break;
		case 5:
			if (code >= 500000000 && code <= 599999999) return true;
			break;
		case 6:
			if (code >= 600000000 && code <= 699999999) return true;
			break;
		case 7:
			if (code >= 700000000 && code <= 799999999) return true;
			break;
		case 8:
			if (code >= 800000000 && code <= 899999999) return true;
			break;
		case 9:
			if (code >= 900000000 && code <= 999999999) return true;
			break;
		case 10:
			if (code >= 1000000000 && code <= 1099999999) return true;
			break;
		case 12:
			// Compared signed: since code holds values above 2^31 - 1 as negatives,
			// -1794967296..-1294967297 is the unsigned span 2500000000..2999999999.
			if (code >= -1794967296L && code <= -1294967297L) return true;
			break;
		case 14:
			if (code >= 1200000000 && code <= 1299999999) return true;
			break;
		case 15:
			if (code >= 1100000000 && code <= 1199999999) return true;
			break;
		case 21:
			// Both sides go through toUnsigned so the test runs on 0..2^32 - 1; here the span is
			// 2100000000..2199999999.
			if (toUnsigned((int) code) >= toUnsigned(2100000000) && toUnsigned((int) code) <= toUnsigned(-2094967297)) return true;
			break;
		case 22:
			if (toUnsigned((int) code) >= toUnsigned(2000000000) && toUnsigned((int) code) <= toUnsigned(-1994967297)) return true;
			break;
		case 30:
			if (toUnsigned((int) code) >= toUnsigned(-1294967296) && toUnsigned((int) code) <= toUnsigned(-794967296)) return true;
			break;
		case 31:
			if (toUnsigned((int) code) >= toUnsigned(-1294967296) && toUnsigned((int) code) <= toUnsigned(-694967297)) return true;
			break;
		case 37:
			if (toUnsigned((int) code) >= toUnsigned(-594967296) && toUnsigned((int) code) <= toUnsigned(-494967297)) return true;
			break;
		case 38:
			if (code >= -1694967296L && code <= -1594967297L) return true;
			break;
		case 39:
			if (toUnsigned((int) code) >= toUnsigned(-494967296) && toUnsigned((int) code) <= toUnsigned(-294967296)) return true;
			break;
		case 40:
			if (toUnsigned((int) code) >= toUnsigned(-494967296) && toUnsigned((int) code) <= toUnsigned(-94967297)) return true;
			break;
		case 50:
			if (toUnsigned((int) code) >= toUnsigned(-874967296) && toUnsigned((int) code) <= toUnsigned(-872967297)) return true;
			break;
		case 53:
			if (code >= 2000000000 && code <= 2010000000 - 1) return true;
			break;
		case 60:
			if (toUnsigned((int) code) >= toUnsigned(2000000000) && toUnsigned((int) code) <= toUnsigned(-1894967297)) return true;
			break;
		case 62:
			// Both bounds are equal, so exactly one code matches.
			if (toUnsigned((int) code) >= toUnsigned(-844967166) && toUnsigned((int) code) <= toUnsigned(-844967166)) return true;
			break;
		case 71:
			// Two disjoint sub-ranges; a code in either one matches.
			if (toUnsigned((int) code) >= toUnsigned(-1294967296) && toUnsigned((int) code) <= toUnsigned(-1294967197) || toUnsigned((int) code) >= toUnsigned(-1294965296) && toUnsigned((int) code) <= toUnsigned(-1294964297)) return true;
			break;
		case 72:
			if (toUnsigned((int) code) >= toUnsigned(-1294966296) && toUnsigned((int) code) <= toUnsigned(-1294965297) || toUnsigned((int) code) >= toUnsigned(-1294964296) && toUnsigned((int) code) <= toUnsigned(-1294963297)) return true;
			break;
		case 73:
			if (toUnsigned((int) code) >= toUnsigned(-294967296) && toUnsigned((int) code) <= toUnsigned(-94967297)) return true;
			break;
		case 74:
			if (toUnsigned((int) code) >= toUnsigned(-392966393) && toUnsigned((int) code) <= toUnsigned(-392966381)) return true;
			break;
		case 75:
			if (toUnsigned((int) code) >= toUnsigned(-391967296) && toUnsigned((int) code) <= toUnsigned(-391967288)) return true;
			break;
		case 76:
			if (toUnsigned((int) code) >= toUnsigned(-822967295) && toUnsigned((int) code) <= toUnsigned(-822967225)) return true;
			break;
		case 77:
			if (toUnsigned((int) code) >= toUnsigned(-822867295) && toUnsigned((int) code) <= toUnsigned(-822867225)) return true;
			break;
		case 78:
			if (toUnsigned((int) code) >= toUnsigned(-821867296) && toUnsigned((int) code) <= toUnsigned(-821767297)) return true;
			break;
		case 79:
			if (toUnsigned((int) code) >= toUnsigned(1889000000) && toUnsigned((int) code) <= toUnsigned(1889999999)) return true;
			break;
		case 80:
			if (toUnsigned((int) code) >= toUnsigned(1800000000) && toUnsigned((int) code) <= toUnsigned(1800999999)) return true;
			break;
		case 81:
			if (toUnsigned((int) code) >= toUnsigned(1800000000) && toUnsigned((int) code) <= toUnsigned(1889999999)) return true;
			break;
		case 100:
		case 110:
			// Signed 0..1999999999, or unsigned 2000000000..2499999999.
			if (code >= 0 && code <= 2000000000-1 || toUnsigned((int) code) >= 2000000000 && toUnsigned((int) code) <= toUnsigned(-1794967297)) return true;
			break;
		case 111:
			// Only codes in 0..1999999999 whose last decimal digit is 9, e.g. 12345679 but not
			// 12345678.
			if (code >= 0 && code <= 2000000000-1 && (code % 10) == 9) return true;
			break;
		case 169:
			if (code >= 1300000000 && code <= 1800000000 - 1) return true;
			break;
		case 209:
			if (toUnsigned((int) code) >= toUnsigned(2000000000) && toUnsigned((int) code) <= toUnsigned(-1794967297)) return true;
			break;
		case 380:
			if (toUnsigned((int) code) >= toUnsigned(-392966396) && toUnsigned((int) code) <= toUnsigned(-392966297)) return true;
			break;
		case 381:
			if (toUnsigned((int) code) >= toUnsigned(-392966296) && toUnsigned((int) code) <= toUnsigned(-392966097)) return true;
			break;
		case 390:
			if (toUnsigned((int) code) >= toUnsigned(-394967296) && toUnsigned((int) code) <= toUnsigned(-393967297)) return true;
			break;
		case 391:
			if (toUnsigned((int) code) >= toUnsigned(-392967096) && toUnsigned((int) code) <= toUnsigned(-392966997)) return true;
			break;
		case 392:
			if (toUnsigned((int) code) >= toUnsigned(-392966996) && toUnsigned((int) code) <= toUnsigned(-392966897)) return true;
			break;
		case 393:
			if (toUnsigned((int) code) >= toUnsigned(-392966896) && toUnsigned((int) code) <= toUnsigned(-392966797)) return true;
			break;
		case 394:
			if (toUnsigned((int) code) >= toUnsigned(-392966796) && toUnsigned((int) code) <= toUnsigned(-392966697)) return true;
			break;
		case 395:
			if (toUnsigned((int) code) >= toUnsigned(-494967296) && toUnsigned((int) code) <= toUnsigned(-493967297) || toUnsigned((int) code) >= toUnsigned(-1293967296) && toUnsigned((int) code) <= toUnsigned(-1284967297)) return true;
			break;
		case 396:
			if (toUnsigned((int) code) >= toUnsigned(-1294967296) && toUnsigned((int) code) <= toUnsigned(-794967297)) return true;
			break;
		case 397:
			if (toUnsigned((int) code) >= toUnsigned(-392967296) && toUnsigned((int) code) <= toUnsigned(-392967197)) return true;
			break;
		case 398:
			if (toUnsigned((int) code) >= toUnsigned(-392967196) && toUnsigned((int) code) <= toUnsigned(-392967097)) return true;
			break;
		}
		return false;
	}
	
	public final boolean isTradable() {
		// Tradable only when code lies outside the ranges of types 100 and 209 and both starLevel
		// and level exceed 1.
		return !isInRange(100, code) && starLevel > 1 && !isInRange(209, code) && level > 1;
	}
    
    public final int getEffectiveLevel() {
        // Non-tradable items report level 1 whatever their stored level.
        return isTradable() ? level : 1;
    }
    
    public final GameImage getSprite() {
    	// loadNow is true, and that path of loadSprite always returns a new GameImage, falling
    	// back to image 17.
    	return loadSprite(spriteId, true);
    }
    
    /**
     * An item shown from its template alone: the template id doubles as the sprite id, and the
     * sprite is loaded now or queued as loadNow says.
     */
    public static Item fromTemplate(int templateId, boolean loadNow) {
    	Item item = new Item(0, templateId, 0, templateId);
    	// The returned GameImage is not kept; with loadNow false the call only queues the sheet
    	// when it is not cached.
    	loadSprite(templateId, loadNow);
    	return item;
    }
    
    public final boolean isInCategory(int type) {
    	return isInRange(type, code);
    }
    
    /**
     * Splits the unsigned sprite id into a group (thousands and hundreds digits) and a frame (last
     * two digits), then builds an image id of 5000000 + group * 10000 plus a suffix: 1818 for
     * group 79, 2020 for group 78, 3636 otherwise. E.g. 12345678 gives group 56, frame 78 and
     * image 5563636.
     */
    public static GameImage loadSprite(int spriteId, boolean loadNow) {
		final long spriteL = toUnsigned(spriteId);
		final int group = (int) (spriteL % 10000 / 100);
		int frame = (int) (spriteL % 100);
		int image = 5000000 + group * 10000;
		
		if (group == 79)
			image += 1818;
		else if (group == 78)
			image += 2020;
		else
			image += 3636;
		
		if (loadNow) {
			Image spriteImage = GameImage.getImage(image);
			if (spriteImage != null) {
				// A frame past the sheet's width, counted at 48 pixels per frame, falls back to
				// frame 0; e.g. frame 5 needs a width of at least 240.
				if (spriteImage.getWidth() < frame * 48)
					frame = 0;
				return new GameImage(image, frame);
				
			} else {
				// Fall back to the other sprite sheet sizes
				final short images[] = new short[] { 1010, 1818, 2020, 3030 };
				int i = 0;
				while (i < images.length) {
					// Keeps the group part of the id and swaps the last four digits for each
					// suffix in turn, e.g. 5563636 becomes 5561010, then 5561818.
					image = image / 10000 * 10000 + images[i];
					spriteImage = GameImage.getImage(image);
					if (spriteImage != null) {
						if (spriteImage.getWidth() < frame * images[i] % 100) {
							frame = 0;
						}
						return new GameImage(image, frame);
					}
					i++;
				}
				// No suffix found an image, so a GameImage built from id 17 is returned.
				return new GameImage(17);
			}
		} else {
            // Without loadNow there is no suffix fallback: an uncached sheet is requested from
            // ImageLoader and the method returns null, so callers must handle null until the sheet
            // arrives.
            if (GameImage.imageCache.get(image) == null) {
				ImageLoader.getInstance().request(image);
			} else {
				return new GameImage(image, frame);
			}
		}
		return null;
	}
	
	/**
	 * Uses value / 100 cast to a byte: 0..30 gives 1, 31..50 gives 0, 51..70 gives 3, and anything
	 * else returns value % 100. E.g. 4512 gives 0 and 7512 gives 12; a quotient above 127 wraps
	 * negative in the cast and takes the last branch, so 20005 gives 5.
	 */
	public static byte categoryOf(int value) {
		final byte type = (byte) (value / 100);
		byte category = 0;
		if (type >= 0 && type <= 30) {
			category = 1;
		} else if (type >= 31 && type <= 50) {
			category = 0;
		} else if (type >= 51 && type <= 70) {
			category = 3;
		} else {
			category = (byte) (value % 100);
		}
		return category;
	}
    
}
