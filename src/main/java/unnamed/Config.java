/*
 * Holds the client's shared settings in static fields filled once by the static initializer:
 * colour values, name tables, key codes, path pieces, the small system font and the pixel metrics
 * for text and unit labels. Many metrics start as copies of lineHeight or of the small font's
 * height, and several colours copy colorTheme or palette entry 10. Ints are copied by value, so
 * changing a source field later does not reach the fields that were copied from it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Config {
    /**
     * Eleven colour values; colorNames has ten names, and entry 10 is the one lineColor and
     * cellColor copy.
     */
    public static final int[] colorPalette;
    public static final String[] colorNames;
    public static int sceneIndex;
    public static int selectedIndex;
    public static short[][] playerPos;
    public static short[][] enemyPos;
    public static short[][] offsetTable;
    public static String[] pathParts;
    public static byte fontSize;
    public static String versionCode;
    /**
     * Forty-six codes: 42, 35 and 48 to 57 equal MIDP's Canvas KEY_STAR, KEY_POUND and KEY_NUM0 to
     * KEY_NUM9, and a run from 49 to 74 and then -8 follow.
     */
    public static final short[] keyCodes;
    /**
     * Copied into focusColor, highlightColor and frameColor when the class loads; reassigning it
     * later leaves those three unchanged.
     */
    public static int colorTheme;
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int colorD;
    public static int colorE;
    public static int colorF;
    public static int colorG;
    public static int colorH;
    public static int colorI;
    public static final String[] raceNames;
    public static final String[] classNames;
    public static String[] tribeNames;
    public static short[] baseStats;
    public static short[] baseGrowth;
    public static int tick;
    public static String versionText;
    /**
     * Font.getFont(0, 0, 8) is MIDP's system face, plain style, small size; charWidth and
     * largeLineHeight are measured from it, so both depend on the handset.
     */
    public static final Font smallFont;
    /**
     * Pixel width of one full-width CJK character in the small font, narrowed to a byte.
     */
    public static final byte charWidth;
    public static int frameCount;
    public static int maxTeamSize;
    /**
     * Both flags are volatile, so a write made on one thread is seen by later reads on any other.
     */
    public static volatile boolean autoInviteOn;
    public static volatile boolean refuseOn;
    /**
     * Eighteen entries: nine full titles, then nine short marks.
     */
    public static final String[] rankNames;
    /** The item menu's actions, each after the digit key that chooses it: view, use, move, split, feed, send, drop, compare, take out, sell. */
    public static final String[] itemActions;
    // Other names the code reads the arrays above by: each points at the same array.
    public static final short[] moveCodes;
    public static final short[] directions;
    public static final short[] keys;
    public static final short[] attrIds;
    public static final String[] resourcePaths;
    public static final String[] resourceDirs;
    public static final String[] paths;
    public static final String[] animIds;
    public static final String[] palettes;
    public static final String[] imagePaths;
    public static final String[] names;
    public static final String[] spriteNames;
    public static final String[] uiPaths;
    public static final String[] serverUrls;
    public static final int[] colors;
    public static final int[] colorTable;
    public static final int[] animFrames;
    public static final int[] frameIds;
    public static final int[] fonts;
    public static final short[][] offsets;
    public static final Font font;
    public static final Font labelFont;
    public static final Font defaultFont;
    public static final String[] statusNames;
    public static final String[] genderNames;
    public static final String[] jobNames;
    /**
     * Line height of glyph text (the x.f font), in pixels.
     */
    public static int lineHeight;
    public static int rowHeight;
    public static int defaultFontHeight;
    /**
     * Line height of system-font text: drawRichString draws it BOTTOM | LEFT at y + this value.
     */
    public static int largeLineHeight;
    public static int highlightHeight;
    public static int iconHeight;
    /**
     * Advance of one glyph character; also the gap left above a sprite for its label.
     */
    public static int gap;
    /**
     * Label raises over a unit: glyph-font text by labelOffset / defaultAlign, system-font text
     * by altLabelOffset / highlightAlign, plus heightOffset above the sprite's extent.
     */
    public static int heightOffset;
    public static int labelOffset;
    public static byte altLabelOffset;
    public static int highlightAlign;
    public static int defaultAlign;
    /**
     * Pixels a walking sprite moves per step, and a follower's step.
     */
    public static int defaultStep;
    public static int followSpeed;
    public static boolean showLevels;
    public static boolean showMessages;
    public static int focusColor;
    public static int highlightColor;
    public static int lineColor;
    public static int frameColor;
    public static int cellColor;
    // Set at run time.
    public static int resetPage;
    public static int menuSourcePage;
    public static int clientVersion;
    public static int frameLimit;

    static {
        colorPalette = new int[]{16777215, 6776679, 16670570, 9559308, 5632764, 16742400, 16645996, 16345315, 15615, 16771508, 11053224};
        colorNames = new String[]{"纯白", "黑色", "深红", "草绿", "天蓝", "橙色", "黄色", "紫色", "深蓝", "淡黄"};
        sceneIndex = 0;
        selectedIndex = 0;
        playerPos = null;
        enemyPos = null;
        offsetTable = new short[][]{{30, -50, -50, 50}, {0, 0, 10, 10}};
        // Nine path pieces; Icon.updateEffect passes entry 3 to Animation.create when it builds an
        // effect.
        pathParts = new String[]{"/", "/", "/png", "/", "CMWAP1", "/", "/", "/", "/"};
        String[] keyLetters = new String[]{"0", "1", "2AaBbCc", "3DdEeFf", "4GgHhIi", "5JjKkLl", "6MmNnOo", "7PpQqRrSs", "8TtUuVv", "9WwXxYyZz"};
        // fontSize holds 10, while the small font is requested with MIDP's size constant 8, not
        // with this field.
        fontSize = 10;
        versionCode = "7490";
        keyCodes = new short[]{-7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, -8};
        colorTheme = 11730943;
        colorA = 2072236;
        colorB = 1951375;
        colorC = 4686754;
        colorD = 5742274;
        colorE = 3763592;
        colorF = 5551307;
        colorG = 10547957;
        colorH = 5022134;
        colorI = 8363650;
        raceNames = new String[]{"人类", "精灵", "魔族"};
        classNames = new String[]{"骑士", "战士", "法师", "牧师"};
        tribeNames = new String[]{"人族", "妖族", "海族", "羽族", "无双城", "影舞门", "碧云宫", "蜀山派", "昆仑派", "蓬莱派", "星魂殿", "天玄宗", "人形系", "飞行系", "海洋系", "灵兽系", "鬼魂系", "男", "野猪", "女", "恐兽", "灵狐"};
        baseStats = new short[]{126, 245, 35, 220, 126, 180, 218, 220};
        baseGrowth = new short[]{78, 110, 19, 79, 78, 45, 140, 80};
        tick = 0;
        versionText = "1.0";
        smallFont = Font.getFont(0, 0, 8);
        charWidth = (byte)smallFont.stringWidth("国");
        frameCount = 0;
        String[] autoInvite = new String[]{"您已开启了队伍的自动邀请功能", "您已关闭了队伍的自动邀请功能"};
        String[] refuse = new String[]{"您已开启了队伍的拒组功能", "您已关闭了队伍的拒组功能"};
        (new int[1][])[0] = new int[]{1};
        maxTeamSize = 5;
        autoInviteOn = false;
        refuseOn = false;
        rankNames = new String[]{"团长", "助理", "副团长", "副团长夫人", "军团精英", "正式团员", "正式团员", "普通团员", "见习团员", "*团", "助", "*副", "*亲", "*精", "*众", "*习", "*众", "*习"};
        itemActions = new String[]{"2查看", "1使用", "3移动", "4拆分", "6喂食", "7发送", "8丢弃", "9对比", "0提取", "0出售"};
        moveCodes = keyCodes;
        directions = keyCodes;
        keys = keyCodes;
        attrIds = keyCodes;
        resourcePaths = pathParts;
        resourceDirs = pathParts;
        paths = pathParts;
        animIds = pathParts;
        palettes = pathParts;
        imagePaths = pathParts;
        names = pathParts;
        spriteNames = pathParts;
        uiPaths = pathParts;
        serverUrls = pathParts;
        colors = colorPalette;
        colorTable = colorPalette;
        animFrames = colorPalette;
        frameIds = colorPalette;
        fonts = colorPalette;
        offsets = offsetTable;
        font = smallFont;
        labelFont = smallFont;
        defaultFont = smallFont;
        statusNames = rankNames;
        genderNames = raceNames;
        jobNames = classNames;
        // 12 is the glyph size UiUtil assumes until x.f is loaded.
        lineHeight = 12;
        // rowHeight, defaultFontHeight, gap and labelOffset, and defaultAlign through labelOffset,
        // all take the value 12 here; setting lineHeight later leaves each of them at 12 unless it
        // is set too.
        rowHeight = lineHeight;
        defaultFontHeight = lineHeight;
        // Taken from the small font at class load, so this value and every field copied from it
        // can differ between devices.
        largeLineHeight = smallFont.getHeight();
        highlightHeight = largeLineHeight;
        iconHeight = largeLineHeight;
        gap = lineHeight;
        heightOffset = 0;
        labelOffset = lineHeight;
        // Narrowed to a byte, so a font height above 127 would wrap negative here and in
        // highlightAlign.
        altLabelOffset = (byte)largeLineHeight;
        defaultAlign = labelOffset;
        highlightAlign = altLabelOffset;
        // Four pixels per step; followSpeed copies this once and does not follow later changes.
        defaultStep = 4;
        followSpeed = defaultStep;
        showLevels = true;
        showMessages = true;
        focusColor = colorTheme;
        highlightColor = colorTheme;
        frameColor = colorTheme;
        // Entry 10 is the palette's last, the one colour without a name in colorNames.
        lineColor = colorPalette[10];
        cellColor = colorPalette[10];
    }
}
