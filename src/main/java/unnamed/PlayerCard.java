/*
 * Represents a map unit whose data sits in the attrs vector and is read through typed getters by
 * index. The constructor loads its Animation from a graphics id, trying a named resource, then a
 * numeric one, then an attached item, and otherwise asks for the image to be fetched. paint
 * converts the unit's map keys to screen coordinates and draws a selection effect, the sprite, the
 * name, a rank badge, a status icon and, while the player stands within 70 pixels, a box of
 * hoverLines. updateBadges and updateName build the icons and the name from attributes, and paint
 * shows what they last produced.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCard extends UnitSprite
{

	private int blinkToggle = 0;
	private String nameText = "";
	private boolean hovering = false;
	private long hoverStartTime;
	public Vector hoverLines;
	private Animation badgeIcon;
	public Animation statusIcon;


	public final int getLevel3()
	{
	  // Short attribute at index 5; paint hides the name when it is 300 and updateBadges checks it
	  // for 201.
	  return getShortAttr(5);
	}

	// The value showDetails reads from the display's table (key attr 3 * 1000 + 11); 0 after resetState.
	private int tableValue;

	public final void setValue(int value)
	{
	  this.tableValue = value;
	}

	// Kind of NPC, attribute 5: 200 and 201 patrol, 300 shows no name.
	public final int getNpcType()
	{
	  return getLevel3();
	}

	public final byte getRank()
	{
	  return getByteAttr(10);
	}

	/**
	 * Writes straight into attrs, so index 10 must already hold a ByteValue or the cast fails.
	 */
	public final void setRank(byte rank)
	{
	  ((ByteValue) attrs.elementAt(10)).value = rank;
	}

	public PlayerCard(int gfxId)
	{
		attrs=new Vector(10);

		this.type = 8;
		this.frame = Config.colors[4];
		this.colorIndex = 0;

		// The hundred-thousands digit picks the type: 512345 gives 5 and type 16, while 412345
		// gives 4 and stays type 8.
		int graphics = gfxId / 100000;
		if (graphics==5){
			this.type = 16;
		}


		this.display = Animation.create(Integer.toString(gfxId), Config.palettes[3], 1);
		if (display.data == null)
		{
			// art the server sent earlier (1407) is kept in record store gp<id> / ep<id>
			this.display = Animation.create(gfxId, 0, 0);
		}
		// Still empty after both loaders: an attached item supplies the frames, otherwise the
		// image is requested for the display's variant and drawing waits for it.
		if (display.data == null)
		{

			boolean attached = UiUtil.attachItem(gfxId, this, this.display);

			if (!attached)
			{

				Animation.requestImage(gfxId, this.display.variant);
			} else {
			this.display.setFrame(this.display.defaultFrame, 0);
			}
		}

		// Both fields keep the graphics id so the display and the card can be matched to it later.
		this.display.lastValue = gfxId;

		this.typeCode = gfxId;
	}

	public final void paint(Graphics graphics)
	{
		int screenX = MapController.getInstance().toScreenX(this.primaryKey);
		int screenY = MapController.getInstance().toScreenY(this.secondaryKey);

		MapController.getInstance();

		// highlight when this is the selected sprite
		if (selectedSprite!=null)
		{
			// Compares the selection's level against attribute 0, so any sprite sharing that value
			// is also highlighted.
			if (selectedSprite.getLevel() == getIntAttr(0))
			{
				drawEffect(graphics, screenX, screenY);
			}
		}
		short extent = 0;
		if (this.display != null)
		{
			extent = this.display.extent;
		}

		// labels and icons sit above the sprite
		int labelY = screenY - extent - Config.gap;


		// Type 16 stops after the selection effect, so no sprite, name or icons appear.
		if (this.type == 16)
		{
			return;
		}
		drawSprite(graphics, screenX, screenY);

		if (Settings.showNames)
		{
			if (getShortAttr(5)!=300){

				// Forces white text for every name drawn here, whatever colorIndex held before.
				colorIndex=0xffffff;
				if (!nameText.equals(""))
				{
					UiUtil.drawShadowText(graphics, nameText, screenX - (this.labelWidth >> 1),
							labelY, Config.font, this.frame, this.colorIndex,false);
				}

				else if (this.display != null)
				{
					drawLabel(graphics, screenX, labelY);
				} else
				{
					drawLabel(graphics, screenX, labelY);
				}
			}
		}

		getIntAttr(12);

		if (badgeIcon != null)
		{
			badgeIcon.draw(screenX, labelY, graphics);
			badgeIcon.tick(100);
		}

		// Drawn only while the player's facing is -1 and its defense has bit 4 clear or bit 0x200
		// set.
		if (statusIcon != null
				&& (((GameWorld.player.getDefense() & 4) == 0) || ((GameWorld.player.getDefense() & 0x200) != 0))
				&& GameWorld.player.facing == -1)
		{
			statusIcon.draw(screenX+30, labelY+extent/2+20, graphics);
			statusIcon.tick(100);
		}

		if (this.blinkToggle > 0)
		{
			this.blinkToggle = 0;
		} else
		{
			this.blinkToggle = 1;
		}

		// show the hover box while the player is near this card
		int playerX=GameWorld.player.getScreenX();
		int playerY=GameWorld.player.getScreenY();
		// For example, player at (100,100) and card at (150,130) differ by 50 and 30, so the box
		// is shown; the early return means hovering resets only on a paint made while the player
		// is away.
		if ((Math.abs(playerX-screenX)<70)&&(Math.abs(playerY-screenY)<70)){
			if (!hovering)
			{
				hoverStartTime = System.currentTimeMillis();
				hovering = true;
			}

			System.currentTimeMillis();
			int hoverY = screenY - 150;
			int hoverX = screenX;

			if (hoverLines != null)
			{
				Image hoverBg = GameImage.getImage(158);
				UiUtil.drawImageFrame(graphics, hoverBg, hoverX, hoverY, 0, hoverBg.getWidth(), 0);
				for (int i = 0; i < hoverLines.size(); i++)
				{
					// Each hover line sits 18 pixels below the one before, starting 10 pixels into
					// the frame.
					UiUtil.drawRichString(graphics, (String) hoverLines.elementAt(i), hoverX + 14, hoverY + 10 + i * 18, Config.colors[6], 0);
				}
			}
			return;
		}
		if (hovering)
		{
			hovering = false;
		}
	}

	public final void showDetails()
	{
		// Attribute 3 of 7 gives key 7011; a missing entry leaves the value unchanged, and
		// non-numeric text throws NumberFormatException.
		int key = getIntAttr(3) * 1000 + 11;
		if (this.display==null)
		{
			return;
		}

		if (this.display.indexMap != null)
		{
			String sizeStr = (String)this.display.indexMap.get(key);
			if (sizeStr == null)
			{
				return;
			}

			setValue(Integer.parseInt(sizeStr));
		}
	}

	public final void updateBadges()
	{
		int badgeFrame = 0;
		byte rank = getByteAttr(10);
		// Ranks 1, 2 and 3 use badge frames 2, 3 and 1; every other nonzero rank keeps frame 0.
		switch (rank)
		{
		case 1:
			badgeFrame = 2;
			break;
		case 2:
			badgeFrame = 3;
			break;
		case 3:
			badgeFrame = 1;
			break;
		case 4:
			badgeFrame = 0;
			break;
		case 7:
			badgeFrame = 0;
			break;
		}

		if (rank != 0)
		{

			badgeIcon = Animation.create("7130", Config.palettes[3], 0);
			badgeIcon.setFrame(badgeFrame, 0);
			if (rank == 3)
			{
				boolean isLeader=false;
				DialogHost.getInstance();
				isLeader=DialogHost.isLeader();
				if (isLeader)
				{
					if (statusIcon == null)
					{

						statusIcon = Animation.create("7162", Config.palettes[3], 0);
					}
					statusIcon.setFrame(0, 0);
				} else
				{
					statusIcon = null;
				}

			} else
			{
				statusIcon = null;
			}
			// Even when the leader check cleared it, rank 3 brings the icon back if the player has
			// defense bit 0x200 and the card has type 201 or attribute 0 in 20251 to 20254.
			if ((rank == 3) &&
					((GameWorld.player.getDefense() & 0x200) != 0) &&
					(getShortAttr(5) == 201 ||
					((getIntAttr(0) >= 20251) &&
					(getIntAttr(0) <= 20254))))
			{
				if (statusIcon == null)
				{
					statusIcon = Animation.create("7162", Config.palettes[3], 0);
				}
				statusIcon.setFrame(0, 0);
			}
		} else
		{
			this.badgeIcon = null;
			this.statusIcon = null;
		}
	}

	public final void updateName()
	{
		String name=getStringAttr(14);

		// An empty attribute 14 keeps the previous name; otherwise a label "Guard" with "North"
		// gives "Guard[North]", measured once for centring.
		if (!name.equals(""))
		{
			this.nameText = this.getStringAttr(6)+"[" + name + "]";
			this.labelWidth = UiUtil.measureString(this.nameText);
		}
	}

	public final void resetState()
	{
		this.getIntAttr(3);
		// Moves back to the coordinates in attributes 1 and 2, restarts the animation and zeroes
		// the table value; display must not be null here.
		this.setPosition(this.getShortAttr(1), this.getShortAttr(2));
		this.display.restart();
		this.setValue(0);
	}


	public final int getLevel()
	{
	     return getIntAttr(0);
	}

	public final String getLabel()
	{
	     return getStringAttr(6);
	}

	public final short getAttackBonus()
	{
	    return getShortAttr(15);
	}

	public final boolean tryMove(byte direction, boolean isSequenced, int currentFrameNum, int oldY)
	{
		return super.tryMove(direction, isSequenced, currentFrameNum, oldY);
	}

}
