/*
 * Queues party display reloads and works through them one at a time on a single background thread.
 * It also fills a shared image cache for animation frames. enqueue appends one entry to each of
 * four parallel lists and starts the worker if none is running. run handles the head entry every
 * 40 ms until the kind list is empty. The lists must stay aligned, so that one index refers to the
 * same request in all four.
 */
package unnamed;

import java.util.Vector;

public final class DynamicValueLoader implements Runnable
{

	private Vector pendingObjects;
	private IntList pendingSlots;
	private IntObjectMap pendingA;
	private IntObjectMap pendingMapB;
	private IntObjectMap pendingMapC;
	// queued request kinds, processed in order by the dispatch thread
	private IntList pendingKinds;
	private IntList pendingIds;
	private static DynamicValueLoader instance;
	/**
	 * Doubles as the running flag: run sets it back to null when the queue empties, so the next
	 * enqueue starts a fresh thread.
	 */
	private static Thread dispatchThread = null;

	public DynamicValueLoader()
	{
		new IntList();
		new IntList();
		this.pendingObjects = new Vector();
		this.pendingSlots = new IntList();
		this.pendingA = new IntObjectMap();
		this.pendingMapB = new IntObjectMap();
		new IntObjectMap();
		this.pendingMapC = new IntObjectMap();
		new IntList();
		this.pendingKinds = new IntList();
		new IntList();
		this.pendingIds = new IntList();
	}

	public static DynamicValueLoader getInstance()
	{
		if (instance == null)
		{
			instance = new DynamicValueLoader();
		}
		return instance;
	}

	public final void enqueue(int id, int slot, UnitSprite party)
	{
		this.pendingIds.add(id);
		this.pendingObjects.addElement(party);
		this.pendingSlots.add(slot);
		// Kind 2 is the only kind run's switch acts on.
		this.pendingKinds.add(2);
		if (dispatchThread == null)
		{
			(dispatchThread = new Thread(this)).start();
		}
	}

	public final void run()
	{
		while (dispatchThread != null)
			try
			{
				System.currentTimeMillis();
				if (this.pendingKinds.size > 0)
				{
					switch (this.pendingKinds.get(0))
					{
					default:
						break;
					case 2:
						// reload a party's display, keeping its last value
						try
						{
							int id = this.pendingIds.get(0);
							UnitSprite target = (UnitSprite) this.pendingObjects.elementAt(0);
							UnitSprite loaded = new UnitSprite();

							int slot = this.pendingSlots.get(0);
							// Saved before copyDisplay and written back after it, so a reload
							// keeps the party's last value.
							int lastValue = target.display.lastValue;
							loaded.setTypeCode(id, slot);
							// If no display data was loaded, the target keeps its current display.
							if (loaded.display.data != null)
							{
								target.copyDisplay(loaded.display);

								target.display.lastValue = lastValue;
							}
							int mp = ((DynamicValue) target.attrs.elementAt(4)).asInt();
							// The attribute is divided by ten to pick a frame, so 57 selects frame
							// 5.
							target.display.setFrame(mp / 10, 0);

							this.pendingIds.removeAt(0);
							this.pendingSlots.removeAt(0);
							this.pendingObjects.removeElementAt(0);
						}
						catch (Exception e)
						{
							// The head entries are removed even on failure, so the lists stay
							// aligned and the same request is not retried.
							this.pendingIds.removeAt(0);
							this.pendingSlots.removeAt(0);
							this.pendingObjects.removeElementAt(0);
						}

						break;
					}
					this.pendingKinds.removeAt(0);
					Thread.sleep(40L);
					continue;
				}
				dispatchThread = null;
				return;
			} catch (Exception e)
			{
				e.printStackTrace();

				this.pendingKinds.removeAt(0);
			}

		this.pendingA.clear();
		this.pendingMapB.clear();
		this.pendingMapC.clear();
	}

	/**
	 * Returns without setting target.ended when ids is null.
	 */
	public static void loadImages(final int[] ids, final int type, final byte[][] images, final int quality, final byte[] palette, final Animation target)
	{
		if (ids == null)
		{
			return;
		}

		int count = ids.length;
		for (int index = 0; index < count; index++) {
			int id = ids[index];
			if (id == 0){
				continue;
			}
			// Lookup and insert happen under the cache's lock.
			synchronized (GameImage.frameCache)
			{
			GameImage image = (GameImage) GameImage.frameCache.get(id);
			if (image == null)
			{

				if (type == 0)
				{
					// An index past the end of images yields no image, so that id is not cached.
					if (index < images.length)
					{
						image = GameImage.createRoleImage(id, images[index], palette);
					}
				} else if (type == 1)
				{
					if (index < images.length)
					{
					   image = GameImage.createSingleImage(id, images[index]);
					}
				}

				if (image != null)
				{
					image.anim.add(quality);
					GameImage.frameCache.put(id, image);
					System.currentTimeMillis();
				}
			} else
			{
				image.anim.add(quality);
				System.currentTimeMillis();
			}
			}
		}
		target.ended = true;
	}
}
