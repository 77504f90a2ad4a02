/*
 * Shows text as a vertical list of rows, each a Vector of MenuItem pieces wrapped to the list
 * width by UiUtil.layoutRichText. A row's height is its first item's layer, and recalculate()
 * caches the total in contentHeight after each append, prepend or trim. Focus is the pair
 * selectedRow and cursorIndex, which selectCurrentItem() turns into the item of that row whose
 * focusedSlot equals cursorIndex. Key, pointer and drag handlers move that pair and scrollOffset,
 * and paintItems draws the styled frame and then every row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Widget
{
	public int    selectedRow  = 0;
	/**
	 * Compared with MenuItem.focusedSlot in the selected row; 0 is the first slot and the reset
	 * value.
	 */
	int           cursorIndex  = 0;
	public Vector pendingRows;
	public Vector rows         = new Vector(1);
	public int    maxRows;
	/**
	 * Added to y for row tops and hit tests; onDrag and the up key hold it at 0 or below.
	 */
	public int    scrollOffset;
	private int   pageNumber   = 1;
	public MenuItem      selectedItem = null;
	private String        text         = "";
	private int           textWidth    = 0;
	public int    width2;
	/**
	 * Total of row heights, raised to Config.rowHeight + 2 by getContentHeight() when below
	 * Config.rowHeight.
	 */
	private int           contentHeight;
	private int           lastTouchY;
	/** Colour the owner asks for its text (notice bars, chat). */
	public int    textColor;
	/** Chat channel the panel shows. */
	public byte   channel;
	
	public ScrollList(int width, int height, int maxRows, int style, int extra)
	{
		super(width, height, style);
		pendingRows = new Vector(1);
		this.maxRows = maxRows;
		this.width2 = width;
		super.applyLayout();
		layer = 11;
		applyLayout();
	}
	
	public final void applyLayout()
	{
		if(x < 4) { x = 4; }
		recalculate();
	}
	
	public final void setChannel(byte channel)
	{
		this.channel = channel;
	}
	
	public final boolean canFocus()
	{
		// Style bit 0x80 marks a scrolling list: it can take focus, reacts to drags, extends its
		// clip by the scene offset and keeps its height in setSize.
		if ((styleBits & 0x80) != 0) { return true; }
		return false;
	}
	
	public final void clear()
	{
		releaseTiles();
		pendingRows.removeAllElements();
		rows.removeAllElements();
	}
	
	public final void prependText(String s, boolean styled)
	{
		// Wrap width is width2 - 4, and 8 less with style bit 2, so width2 100 gives 88. A width
		// of 0 or less drops the text.
		int maxWidth = width2 - 4;
		if((2 & styleBits) != 0) { maxWidth -= 8; }
		
		if(maxWidth > 0 && s != null && s.length() > 0)
		{
			try
			{
				// Always lays out styled, whatever the argument; a failure is printed and leaves
				// rows as it was, yet trimming and recalculate() still run.
				Vector lines = UiUtil.layoutRichText(s, maxWidth, font, true);
				rows.insertElementAt(lines, 0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// pendingRows is trimmed from the front and rows from the back, down to maxRows.
			while(pendingRows.size() > maxRows)
			{
				// One pass drops all excess, e.g. 7 entries with maxRows 5 lose their first 2, so
				// the outer loop runs once.
				int excess = pendingRows.size() - maxRows;
				int removed = 0;
				
				while(removed < excess)
				{
					pendingRows.removeElementAt(0);
					++removed;
				}
			}
			
			while(rows.size() > maxRows)
			{
				int excess = rows.size() - maxRows;
				
				for(int removed = 0; removed < excess; ++removed)
				{
					rows.removeElementAt(rows.size() - 1);
				}
			}
			
			recalculate();
		}
	}
	
	public final void appendText(String s, boolean styled)
	{
		int i = 0;
		String str = s;
		ScrollList scrollLists = this;
		int maxWidth = scrollLists.width2 - 4;
		if((2 & scrollLists.styleBits) != 0) { maxWidth -= 8; }
		
		if(maxWidth > 0 && str != null && str.length() > 0)
		{
			Vector lines = null;
			UiUtil.measureString(str);
			if(styled) { UiUtil.stringWidth(str); }
			
			try
			{
				lines = UiUtil.layoutRichText(str, maxWidth, scrollLists.font, styled);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// A failed layout adds no row, and appendText applies no maxRows cap.
			if(lines != null)
			{
				scrollLists.rows.addElement(lines);
				scrollLists.recalculate();
			}
		}
	}
	
	/**
	 * Joins every item's text row by row with no separator, skipping null text; no rows give an
	 * empty string.
	 */
	public final String getText()
	{
		String str = "";
		
		int itemIndex;
		for(int rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
		{
			Vector rowItems = (Vector)rows.elementAt(rowIndex);
			
			for(itemIndex = 0; itemIndex < rowItems.size(); ++itemIndex)
			{
				MenuItem item;
				if((item = (MenuItem)rowItems.elementAt(itemIndex)).text != null)
				{
					str = (new StringBuffer()).append(str).append(item.text).toString();
				}
			}
		}
		
		return str;
	}
	
	/**
	 * Takes the right edge of each row's last item, so every row needs at least one item; returns
	 * the full width as soon as a last item's layer exceeds Config.rowHeight + 8.
	 */
	public final int getMaxRowWidth(boolean flag)
	{
		int maxRight;
		if(rows.size() > 0)
		{
			maxRight = 0;
			
			for(int rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
			{
				Vector rowItems;
				MenuItem last = (MenuItem)(rowItems = (Vector)rows.elementAt(rowIndex)).elementAt(rowItems.size() - 1);
				byte lineHeight = (byte)Config.rowHeight;
				
				if(last.layer > lineHeight + 8) { return width; }
				
				if((last.offsetX + last.width) > maxRight)
				{
					maxRight = last.offsetX + last.width;
				}
			}
			
			return maxRight;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Floor for short content: rowHeight 14 with contentHeight 0 gives 16, while a value equal to
	 * rowHeight stays.
	 */
	public final int getContentHeight()
	{
		if(contentHeight < Config.rowHeight)
		{
			contentHeight = Config.rowHeight + 2;
		}
		return contentHeight;
	}
	
	public final void recalculate()
	{
		contentHeight = sumRowHeights(rows.size());
		width = width2;
		getContentHeight();
	}
	
	public final int getFirstRowWidth(int index)
	{
		int result;
		int bottom;
		Vector firstRow;
		
		if(rows.size() == 0)
		{
			 result = 0;
			 return result;	
		}
		
		MenuItem last;
		if((last = (MenuItem)(firstRow = (Vector)rows.elementAt(0)).elementAt(firstRow.size() - 1)) != null && firstRow != null)
		{
			bottom = last.offsetX + last.width;
		}
		else
		{
			bottom = 0;
		}
		
		result = bottom;
		return result;
	}
	
	/**
	 * Maps the four direction keys to the control they link to, or -1 when unset or for any other key.
	 */
	public final int getLink(int key)
	{
		int link;
		if(key == Config.keys[2] && leftLink != -1)
		{
			link = leftLink;
		}
		else if(key == Config.keys[3] && rightLink != -1)
		{
				link = rightLink;
		}
		else if(key == Config.keys[4] && upLink != -1)
		{
				link = upLink;
		}
		else if(key == Config.keys[5] && downLink != -1)
		{
				link = downLink;
		}
		else
		{
				link = -1;
		}
		return link;
	}
	
	public final void selectCurrentItem()
	{
		if(rows.size() == 0)
		{
			selectedItem = null;
			return;
		}
		
		// When the content overflows, touch each row's first item up to the selected row.
		if(height < contentHeight)
		{
			for(int rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
			{
				((Vector)rows.elementAt(rowIndex)).elementAt(0);
				if(rowIndex == selectedRow)
				{
					break;
				}
			}
		}
		
		MenuItem found;
		// Picks the first item in the selected row whose focusedSlot equals cursorIndex; an
		// out-of-range row or no match leaves selectedItem null.
		if(rows != null && rows.size() > 0 && rows.size() > selectedRow)
		{
			Vector rowItems = (Vector)rows.elementAt(selectedRow);
			int index = 0;
			
			while(true)
			{
				if(index >= rowItems.size())
				{
					found = null;
					break;
				}
				
				MenuItem item;
				if((item = (MenuItem)rowItems.elementAt(index)).focusedSlot == cursorIndex)
				{
					found = item;
					break;
				}
				
				index++;
			}
		}
		else
		{
			found = null;
		}
		
		selectedItem = found;
	}
	
	public final void paint(Graphics graphics)
	{
		if(contentHeight == 0) { return; }
		
		paintItems(graphics, 0, 0);
	}
	
	public final void setText(String str)
	{
		text = str;
		textWidth = UiUtil.measureString(text);
	}
	
	public final void paintItems(Graphics graphics, int dx, int dy)
	{
		int sceneOffset = getScrollY(scene);
		int top = this.y - sceneOffset;
		int contentTop = top;
		
		// A nonzero dy clips at y + dy without the scene offset, otherwise at the scene-relative
		// top; a height of 0 sets no clip here.
		if(dy != 0 && height != 0)
		{
			UiUtil.setClipRect(graphics, x, y + dy, width, height);				
		}
		else
			if(height != 0)
			{
				UiUtil.setClipRect(graphics, x, y - sceneOffset, width, height);				
			}
		
		if(((styleBits & 0x80) != 0))
		{
			UiUtil.setClipRect(graphics, x, y - sceneOffset, width, height + sceneOffset);				
		}
		
		if((styleBits & 64) != 0)
		{	
			// Style bit 64 draws a panel 2 px wider on each side, shifted by scrollOffset, and
			// moves content down 3 px.
			UiUtil.drawRoundedPanel(graphics, x - 2 + dx, top - 2 + dy - scrollOffset, width + 4, height + 4, false,false);
			contentTop = top + 2 + 1;			
		}
		
		if((2 & styleBits) != 0)
		{
			graphics.setColor(color);
			graphics.fillRoundRect(x, contentTop, width - 2, height - 2, 4, 4);
		}
		
		if((8 & styleBits) != 0)
		{
			UiUtil.drawTiledBar(graphics, x, contentTop - 2 + dy, width, height, width);			
		}
		
		if((8192 & styleBits) != 0)
		{
			UiUtil.drawTitledPanel(graphics, x - 2 + dx, contentTop - 2 + dy, width, height, -1, true, text);
		}
		
		if(rows != null)
		{
			int itemHeight = 0;
			
			for(int row = 0; row < rows.size(); ++row)
			{
				Vector rowItems = (Vector)rows.elementAt(row);
				boolean highlighted = isSelectable() && row == selectedRow;
				if(((row == selectedRow) && highlighted))
				{
					graphics.setColor(6849386);
					// A cursor past the row's last item wraps back to slot 0.
					if(cursorIndex > rowItems.size() - 1)
					{
						cursorIndex = 0;
					}
				}
				
				for(int index = 0; index < rowItems.size(); ++index)
				{
					MenuItem item = (MenuItem)rowItems.elementAt(index);
					if(!highlighted)
					{
						item.tick = 0;
					}
					
					// itemHeight ends as the row's last item layer, which becomes the row's
					// vertical step.
					itemHeight = item.layer;
					if((row == selectedRow && highlighted))
					{
						graphics.setColor(6849386);
						graphics.drawRect(x, dy + contentTop, width - 6, itemHeight);						
					}
					
					item.draw(graphics, x + dx, contentTop + 2, dy, cursorIndex, isSelectable(), highlighted, item.useFont);
					if(item.focusedSlot == cursorIndex && item.next != null)
					{
						MenuItem next = item.next;
						int nextX = x + dx;
						byte nextSlot = item.next.focusedSlot;
						boolean selectable = isSelectable();
						UiUtil.measureString(item.text);
						next.draw(graphics, nextX, contentTop + 2, dy, nextSlot, selectable, highlighted, item.useFont);
					}
				
					int lineHeight = Config.rowHeight;
					if(item.useFont)
					{
						lineHeight = Config.highlightHeight;						
					}
					
					// An item with a cursorIndex, no icon and an empty hint underlines the item
					// before it, so it must not come first in its row. The line sits at y +
					// offsetY + (row + 1) * (3 + lineHeight): row 0 with rowHeight 14 gives 17 px
					// below y plus offsetY.
					if(item.cursorIndex != -1 && item.icon == null)
					{
						MenuItem previous = (MenuItem)rowItems.elementAt(index - 1);
						if(item.hint.equals(""))
						{
							graphics.drawLine(x + previous.offsetX, this.y + previous.offsetY + (row + 1) * (3 + lineHeight), x + previous.offsetX + previous.width, this.y + previous.offsetY + (row + 1) * (3 + lineHeight));
						}
					}
					
					if((styleBits & 128) == 0)
					{
						// Without style bit 0x80 the clip returns to the full screen after each
						// item, so only the first item drawn is held to the list area.
						graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
					}
				}
			
				// Rows of height 16 and 20 put the second row's dy 16 past the first.
				dy += itemHeight;
			}
		}
			
		if((styleBits & 0x20) != 0)
		{
			graphics.setColor(16776960);
			// (width - textWidth) >> 1 centres the title: width 120 and textWidth 40 place it 40
			// px in; a rule follows at rowHeight - 2.
			graphics.drawString(text, x + dx + (width - textWidth >> 1), 1 + this.y - sceneOffset + dy, 0);
			graphics.setColor(2964016);
			int lineY = this.y + Config.rowHeight - sceneOffset - 2;
			graphics.drawLine(x + 5 + dx, lineY + dy, x + width - 10 + dx, this.y + Config.rowHeight - sceneOffset - 2 + dy);			
        }        
		
	}
				
	
	/**
	 * Splits on underscores and appends each token as its own row, skipping empty tokens and "*0":
	 * "a__b_*0" adds "a" and "b".
	 */
	public final void appendTokensWithFlag(String s, boolean styled)
	{
		int index = 0;
		if(s != null && s.length() > 0)
		{
			String[] tokens = UiUtil.splitString(s, "_");
			
			for(index = 0; index < tokens.length; ++index)
			{
				if(tokens[index].length() > 0 && !tokens[index].equals("*0"))
				{
					appendText(tokens[index], styled);					
				}
			}
		}
	}
	
	public final void appendTokens(String s)
	{
		int index = 0;
		if(s != null && s.length() > 0)
		{
			String[] tokens = UiUtil.splitString(s, "_");
			
			for(index = 0; index < tokens.length; ++index)
			{
				if(tokens[index].length() > 0 && !tokens[index].equals("*0"))
				{
					appendText(tokens[index], false);
				}
			}
		}
	}
	
	/**
	 * Adds the first item's layer of rows 0 to count - 1; count must not exceed the row count.
	 */
	public final int sumRowHeights(int count)
	{
		int total = 0;
		
		if(count == 0 || rows.size() == 0)
		{
			return total;
		}
		
		for(int rowIndex = 0; rowIndex < count; ++rowIndex)
		{
			MenuItem first;
			if((first = (MenuItem)(((Vector)rows.elementAt(rowIndex)).elementAt(0))) != null)
			{
				total += first.layer;
			}
		}
		
		return total;
	}
	
	/**
	 * Top of a row is y + scrollOffset + heights above, so y 10, offset -20 and two rows of 16
	 * above give 22. Row 0 or less counts nothing above; the result is cut to short.
	 */
	public final short getRowY(int row)
	{
		short above = 0;
		if(row > 0)
		{
			above = (short)sumRowHeights(row);
		}
		
		short rowY = (short)(y + scrollOffset + above);
		return rowY;
	}
	
	public final void trimRows(int maxCount)
	{
		while(rows.size() > maxCount)
		{
			rows.removeElementAt(0);
			recalculate();
		}
	}
	
	public final void onPointerUp(int px, int py)
	{
		if((styleBits & 0x40000) != 0 && scene != null)
		{
			scene.onWidgetEvent(2, this, px, py);
		}
	}
	
	public final void onPointerDown(int touchX, int touchY)
	{
		int bottom = 0;
		int rowTop = 0;
		int rowCount = rows.size();
		Vector hitRow = null;
		
		for(int row = 0; row < rowCount; ++row)
		{
			Vector rowItems;
			MenuItem first = (MenuItem)(rowItems = (Vector)rows.elementAt(row)).elementAt(0);
			short left = x;
			int top = y + scrollOffset;
			bottom += first.layer;
			// The tested span runs from the list top to the current row's bottom, so the first row
			// whose bottom passes touchY wins: heights 16 and 16 at y 0 with touch y 20 pick row
			// 1, with rowTop 16.
			if(UiUtil.inRect(touchX, touchY, left, left + width, top, top + bottom))
			{
				selectedRow = row;
				hitRow = rowItems;
				break;
			}
			
			rowTop += first.layer;
		}
		
		if(hitRow != null)
		{
			int itemCount = hitRow.size();
			boolean hit = false;
			
			for(int index = 0; index < itemCount; ++index)
			{
				MenuItem item = (MenuItem)hitRow.elementAt(index);
				int itemX = x + item.offsetX;
				int itemY = y + item.offsetY + rowTop + scrollOffset;
				if(item.focusedSlot != -1 && UiUtil.inRect(touchX, touchY, itemX, itemX + item.width, itemY, itemY + item.height))
				{
					cursorIndex = item.focusedSlot;
					hit = true;
				}
			}
			
			// A hit row with no hit item resets the cursor; a touch below every row changes
			// neither row nor cursor, and items with slot -1 never take it.
			if(!hit) { cursorIndex = 0; }
		}
		
		lastTouchY = touchY;
		selectCurrentItem();
	}
	
	public final void onDrag(int touchX, int touchY)
	{
		if(!canFocus()) { return; }
		
		if(touchY - lastTouchY > 0) { scrollOffset += 10; }
		else                        { scrollOffset -= 10; }
		
		// Lowest offset is height - contentHeight - rowHeight: height 100, contentHeight 150 and
		// rowHeight 14 give -64, so -70 becomes -64.
		if(contentHeight < (super.height - scrollOffset - Config.rowHeight))
		{
			scrollOffset = -(contentHeight - super.height) - Config.rowHeight;
		}
		
		if(scrollOffset > 0) { scrollOffset = 0; }
		
		lastTouchY = touchY;
		System.currentTimeMillis();
	}
	
	public final void onEvent(int key, int arg1, int arg2)
	{
		byte max;
		int pages;
		
		if(this.cursorIndex == 0 && this.selectedRow == 0)
		{
			this.selectCurrentItem();
		}
		if((key != Config.keys[6] &&  key != Config.keys[1]))
		{
			if(key == Config.keys[2] && pageNumber > 1)
			{
				--pageNumber;
				
				if(pageNumber <= 0)
				{ pageNumber = 1; }
			}
			else if(key == Config.keys[3])
			{
				// Page count rounds up: contentHeight 250 over height 100 gives 3 pages.
				pages = contentHeight % height == 0
						?contentHeight / height
						:contentHeight / height + 1;
			
			if(pages > 1)
			{
				++pageNumber;
				
				if(pageNumber > pages)
				{
					pageNumber = pages;
				}
			}
		}
		}
		
		
		if(key == Config.keys[2] && rows.size() > 0)
		{
			// Steps by 2 when cursorIndex is at least 2 and the item one step left matches in
			// hasMatchingNeighbor, otherwise by 1, stopping at 0.
			if(cursorIndex - 1 > 0 && hasMatchingNeighbor(selectedRow, -1))
			{
				cursorIndex -= 2;
				selectCurrentItem();
			}
			else if(cursorIndex > 0)
				{
					--cursorIndex;
					selectCurrentItem();
				}
		}
		else if(key == Config.keys[3] && rows.size() > 0)
		{
			Vector rowItems = (Vector)rows.elementAt(selectedRow);
			max = 0;
			
			for(int index = 0; index < rowItems.size(); ++index)
			{
				MenuItem item;
				
				// max ends as the slot of the last item holding data, the farthest the cursor may
				// go.
				if((item = (MenuItem)rowItems.elementAt(index)).hasData())
				{
					max = item.focusedSlot;
				}
			}
			
			if((cursorIndex + 1) < max && hasMatchingNeighbor(selectedRow, 1))
			{
				cursorIndex += 2;
				selectCurrentItem();
			}
			else if(cursorIndex < max)
				{
					++cursorIndex;
					selectCurrentItem();
				}
		}
		else if(key == Config.keys[5])
		{
			if(contentHeight > height)
			{
				// The sum of getRowY(selectedRow), the heights of rows 0 to selectedRow and 20 is
				// compared with the list bottom; past it, content shifts up 20.
				if(getRowY(selectedRow) + sumRowHeights(selectedRow + 1) + 20 > (y + height))
				{
					scrollOffset -= 20;			
				}
			}
			
			// Holds the content end at the list bottom: contentHeight 150 in height 100 allows an
			// offset down to -50.
			if(contentHeight > height && contentHeight < (height - scrollOffset))
			{
				scrollOffset = -(contentHeight - height);
			}
			
			System.currentTimeMillis();
			short nextRowY = (short)getRowY(selectedRow + 1);
			if(rows.size() > 1 && selectedRow < rows.size() - 1)
			{
				// Moves down only while the next row's top is at least 20 px above the list
				// bottom, resetting the cursor to slot 0.
				if((nextRowY <= y + height - 20))
				{
					cursorIndex = 0;
					selectedRow++;
					selectCurrentItem();
				}
			}
		}
		else
			if(key == Config.keys[4])
			{
				// A selected row whose top is less than 10 px below y shifts content down 20.
				if((getRowY(selectedRow) - y) - 10 < 0)
				{
					scrollOffset += 20;
					
				}
				
				short previousRowY = getRowY(selectedRow - 1);
				
				short previousHeight = 0;
				
				if(selectedRow - 1 >= 0 && rows.size() > selectedRow - 1)
				{
					Vector previousRow = (Vector)rows.elementAt(selectedRow - 1);
					Object first = previousRow.elementAt(0);
					if(first != null)
					{
						MenuItem firstItem = (MenuItem)first;
						previousHeight = (short)(firstItem).layer;	
					}
				}

				if(rows.size() > 1 && selectedRow > 0)
				{
					// Steps up only while the previous row's bottom is more than 5 px below y.
					if((previousRowY + previousHeight) > y + 5)
					{
						cursorIndex = 0;
						--selectedRow;
						selectCurrentItem();									
					}
				}

				scrollOffset = scrollOffset>0?0:scrollOffset;
				System.currentTimeMillis();			
			 }
		}
	
	// Whether the item at the given step from the focused one shares its link data.
	private boolean hasMatchingNeighbor(int row, int step)
	{
		Vector rowItems = (Vector)rows.elementAt(row);
		short count = (short)rowItems.size();
		if(cursorIndex + 1 < count)
		{
			for(int index = 0; index < count; ++index)
			{
				MenuItem item = (MenuItem)rowItems.elementAt(index);
				if(item.focusedSlot == cursorIndex)
				{
					MenuItem neighbor = (MenuItem)rowItems.elementAt(index + step);
					// cursorIndex, keyA, keyB and hint each match when unset on the focused item
					// (-1 or empty) or equal on the neighbour.
					if(((item.cursorIndex == -1 || item.cursorIndex == neighbor.cursorIndex)) && ((item.keyA == -1L || item.keyA == neighbor.keyA)) && ((item.keyB == -1L || item.keyB == neighbor.keyB)) && (("".equals(item.hint) || item.hint.equals(neighbor.hint))))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public final boolean isAtLastRow()
	{
		if(selectedRow == rows.size() - 1) { return true; }
		else                               { return false;}
	}
	
	/**
	 * Bottom of the selected row after the scene offset: y + offsetY + heights above + row height
	 * - scene offset, so y 20, 32 above, height 16, offsetY 0 and scene offset 10 give 58. The row
	 * height is negated when keys[4] is 0.
	 */
	public final int getFocusY()
	{
		if(rows.size() == 0) { return y; }
		
		int above = sumRowHeights(selectedRow);
		Vector rowItems = (Vector)rows.elementAt(selectedRow);
		MenuItem first = (MenuItem)rowItems.elementAt(0);
		
		int rowHeight = first.layer;
		
		GameMain.getInstance();
		
		if(0 == Config.keys[4]) { rowHeight = -rowHeight; }
		
		int padding = 0;
		int sceneOffset = getScrollY(scene);
		
		if(first != null)
		{
			padding = first.offsetY + y + above + rowHeight - sceneOffset;
		}
		
		return padding;
	}
	
	public final boolean isAtEnd()
	{
		return isAtLastRow();
	}
	
	public final void setSize(int newWidth, int newHeight)
	{
		// 0 keeps the current size; scrolling lists keep their height.
		if(newWidth != 0)
		{
			width = (short)newWidth;
			width2 = (short)newWidth;
		}
		
		if(newHeight != 0 && (styleBits & 0x80) == 0)
		{
			height = (short)newHeight;
		}
	}
	
	public final int getHeight2()
	{
		if(rows.size() == 0) { return super.height; }
		
		Vector rowItems = (Vector)(rows.elementAt(selectedRow));
		MenuItem first = (MenuItem)rowItems.elementAt(0);
		return first.layer;
	}
	
	public final void releaseTiles()
	{
		MenuItem item;
		super.releaseTiles();
		
		for(int rowIndex = 0; rowIndex < rows.size(); ++rowIndex)
		{
			Vector rowItems = (Vector)rows.elementAt(rowIndex);
			
			for(int index = 0; index < rowItems.size(); ++index)
			{
				if((item = (MenuItem)rowItems.elementAt(index)).icon != null)
				{
					// Frees the cached image behind each item icon, after the widget's own tiles.
					GameImage.removeCached(item.icon.getImageId());
				}
			}
		}
	}
}
