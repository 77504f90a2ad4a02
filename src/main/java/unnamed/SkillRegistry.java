/*
 * Looks up CharacterSprite entries in GameWorld.heroes and then GameWorld.heroReserves. The lookup
 * is either by level or by the animId of the sprite's display. The other finders are thin aliases
 * that forward to these scans. showPanel asks ScreenManager for page 47 and discards the result.
 */
package unnamed;

/**
 * Lookups over GameWorld.heroes and heroReserves, which must already exist.
 */
public final class SkillRegistry
{

    static
    {
        String category[] = {
            "\u5269\u4f59\u5bb9\u91cf", "\u8bc4\u5206", "\u653e\u751f", "\u5f85\u547d", "\u51fa\u6218", "\u865a\u5f31", "\u661f\u7ea7", "\u661f", "\u5269\u4f59\u70b9\u6570", "\u57fa\u672c\u5c5e\u6027", 
            "\u7269\u7406\u5c5e\u6027", "\u9b54\u6cd5\u5c5e\u6027", "\u94ed\u724c", "\u5408\u6210\u5ea6", "\u6b7b\u4ea1"
        };
    }

    public static SkillRegistry getInstance()
    {
        if(instance == null)
            instance = new SkillRegistry();
        return instance;
    }

    public static void showPanel()
    {
        ScreenManager.getInstance().findByPage(47);
    }

    /**
     * Heroes are searched first, so when a level appears in both lists the hero entry wins.
     * Returns null when neither list matches.
     */
    public static CharacterSprite findItem(int i)
    {
        CharacterSprite character;
        if((character = findInHeroes(i)) == null)
            character = findInReserves(i);
        return character;
    }

    /**
     * Entries without a display are skipped. The first match in heroes is returned before reserves
     * are looked at, and null is returned when neither list has the animId.
     */
    public static CharacterSprite findByNumber(int i)
    {
        for(int j = 0; j < GameWorld.heroes.size(); j++)
        {
            CharacterSprite character;
            if((character = (CharacterSprite)GameWorld.heroes.elementAt(j)).display != null && character.display.animId == i)
                return character;
        }

        for(int k = 0; k < GameWorld.heroReserves.size(); k++)
        {
            CharacterSprite reserve;
            if((reserve = (CharacterSprite)GameWorld.heroReserves.elementAt(k)).display != null && reserve.display.animId == i)
                return reserve;
        }

        return null;
    }

    /**
     * Returns the first hero with this level, or null.
     */
    public static CharacterSprite findInHeroes(int i)
    {
        for(int j = 0; j < GameWorld.heroes.size(); j++)
            if(((CharacterSprite)GameWorld.heroes.elementAt(j)).getLevel() == i)
                return (CharacterSprite)GameWorld.heroes.elementAt(j);

        return null;
    }

    /**
     * Returns the first reserve with this level, or null.
     */
    public static CharacterSprite findInReserves(int i)
    {
        for(int j = 0; j < GameWorld.heroReserves.size(); j++)
            if(((CharacterSprite)GameWorld.heroReserves.elementAt(j)).getLevel() == i)
                return (CharacterSprite)GameWorld.heroReserves.elementAt(j);

        return null;
    }

    /**
     * Owned pets are the heroes list.
     */
    public static CharacterSprite findOwned(int i)
    {
        return findInHeroes(i);
    }

    /**
     * Mounts are the hero reserves list.
     */
    public static CharacterSprite findMount(int i)
    {
        return findInReserves(i);
    }

    public static CharacterSprite findAny(int i)
    {
        return findItem(i);
    }

    /**
     * The pet whose display was built from this model id.
     */
    public static CharacterSprite findByModel(int i)
    {
        return findByNumber(i);
    }

    /**
     * Touches the pet panel, page 47, after a list changed.
     */
    public static void refreshList()
    {
        showPanel();
    }

    private static SkillRegistry instance;
}
