/*
 * Runs the game on a full-screen canvas with one background thread that loops over a small state
 * machine held in gameState: 0 draws the splash, 3 drops the splash image and moves to 1, 1 opens
 * the first page and moves to 2, and 2 runs the frame loop. Each frame passes the current action
 * to the screen manager, ticks the map and mobs, paints the map, screens, network-wait overlay,
 * scrolling notices and tip, then flushes and services the network. The platform key and pointer
 * callbacks fill the shared action, heldKey and lastKey fields that the loop reads, and inputState
 * lets a press survive until the loop has seen it. While a network wait is active, key presses and
 * all pointer events are ignored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMain extends GameCanvas implements Runnable{
	/**
	 * Holds 45 slots filled by loadKeyMap; keyPressed matches raw codes against slots 0–18 and
	 * maps each hit to Config.keyCodes at the same index.
	 */
	private short[] keyMap = new short[45];
	public static short screenWidth=360;
	public static short screenHeight=640;
	private static Thread gameThread;
	public short action;
	public short heldKey;
	/**
	 * 0 means idle; a press or drag sets 1; a release that arrives while still 1 sets 2. The frame
	 * loop returns 1 to 0, and for 2 it also clears the input after the frame has used it.
	 */
	private byte inputState=0;
	public static short lastKey;
	public static byte inputFlags;
	private ScreenManager controller;
	private Graphics graphics;
	public static boolean needsInit=true;
	private static boolean networkBusy=false;
	private static boolean networkPending=false;
	private static long networkWaitMs=4000;
	private static long lastTapTime=0;
	private static long networkWaitStart=0;
	public static byte gameState=0;
	private static boolean shiftToggled=false;
	private long frameStart=0;

	public static long statTime1=0;
	public static long bytesSent=0;
	public static long bytesReceived=0;
	/**
	 * Slots written by the frame loop: 10 is the event broadcast, 6 is the object and mob tick, 5
	 * is map paint, 8 is screen paint, 7 is the whole paint phase, and 13 is frames per second.
	 */
	public static int[] frameTimings=new int[15];
	public static byte stage=0;
	private static GameMain instance;
	public static long elapsedMs;
	/** Time of the last key or pointer press; 0 until the first one. */
	public static long lastActionTime=0;
	/** Time the role list last arrived. */
	public static long lastSyncTime=0;
	/** Loading step of the world entry; 0 when the main page is entered. */
	public static int loadStep=0;
	public static Image splashImage=null;
	private static int selectedIndex=-1;
	
	private ScrollList msgPanel;
	private ScrollList chatPanel=null;
	public static int loadProgress=100;

	public GameMain(){
		 super(false);

		 chatPanel=null;
		 
		 UiUtil.loadGlyphTable();
		 Config.frameCount = UiUtil.measureString("国");
		 setFullScreenMode(true);
		 graphics = getGraphics();
		 screenWidth = (short)getWidth();
		 screenHeight = (short)getHeight();
		 controller = ScreenManager.getInstance();
		 GameWorld.initLists();
		 GameWorld.loadDataFiles();
		 GameWorld.initLists();
		 Settings.loadSettings();

		 // gameThread is static, so the loop thread is started only by the first instance.
		 if(gameThread==null){

			 gameThread=new Thread(this);
			 gameThread.start();

		 }
		 this.keyMap=loadKeyMap();
		 
		UiUtil.loadClientString(11, 0);
	 }
	

	/**
	 * Built lazily, so the first call also loads data, settings and the key map and starts the
	 * loop thread.
	 */
	public static GameMain getInstance(){
		if (instance==null){
			instance=new GameMain();
		}
		return instance;
	}

	/**
	 * The frame loop reads these statics for its clip, fill and overlay position.
	 */
	public final void sizeChanged(int w, int h)
	{
		screenWidth=(short)w;
		screenHeight=(short)h;
	}

	public final void run(){
		GameNetwork network=GameNetwork.getInstance();
		
		network.initChannels();
		
		 while (gameThread!=null) {											
			 switch(gameState){
			 	case 3:
			 		Graphics gc = graphics;
			 		
			 		gameState=1;
			 		splashImage=null;
			 		flushGraphics();
			 		break;
			 	case 0:
					GameNetwork.drawSplash(graphics);
					flushGraphics();
					break;
			 	case 4:
			 		gc = graphics;
			 		gc.setColor(0);
			 		gc.setColor(0xff0000);
			 		flushGraphics();
			 		
			 		break;
			 	// Clears input, opens page 109 and offers it to the login dialog. When stage is 4
			 	// the state becomes -1, which falls to default, so the loop keeps spinning without
			 	// painting.
			 	case 1:
			 		action=0;
			 		heldKey=0;
			 		
			 		if(stage!=4)
			 			gameState=2;
			 		else
			 			gameState=-1;
			 		DialogHost.getInstance().offerLogin(controller.openPage(109));

			 		break;
			 	case 2:
			 		try{
			 						 			
			 			frameStart = System.currentTimeMillis();
			 			
			 			long now = System.currentTimeMillis();
			 			controller.broadcastEvent(action);
			 			
			 			// A zero reading leaves the slot's previous value in place; the same holds
			 			// for every timing below.
			 			long elapsed=(int)(System.currentTimeMillis() - now);

			 			if(elapsed!=0)
			 				frameTimings[10]=(int)elapsed;
			 			
			 			// needsInit is raised by leaveBattle, so the visible map is rebuilt once
			 			// on the first frame after a battle.
			 			if (needsInit) {
			 				MapController.getInstance().rebuildVisible();
			 				needsInit = false;
			 			}
			 			
			 			now = System.currentTimeMillis();
			 			
			 			MapController.getInstance().tickObjects();
			 			GameNetwork.updateMobs();
			 						 			
			 			elapsed = System.currentTimeMillis() - now;
			 			
			 			if(elapsed!=0)
			 				frameTimings[6]=(int)elapsed;
			 			
			 			if (inputState == 1) {
			 				inputState = 0;
			 			} else if (inputState == 2) {
			 				inputState = 0;
			 				resetInput();
			 			}
			 			
			 			
			 			long paintStart = System.currentTimeMillis();
			 			
			 			
			 			gc = graphics;
			 			
			 			UiUtil.setClipRect(gc, 0, 0, screenWidth, screenHeight);
			 			gc.setColor(0);
			 			gc.setFont(Config.font);
			 			UiUtil.fillRect(gc, 0, 0, screenWidth, screenHeight);
			 			
			 			now = System.currentTimeMillis();
			 						 			
			 			MapController.getInstance().paint(gc);
			 			
			 			elapsed = System.currentTimeMillis() - now;
			 			
			 			if(elapsed!=0)
			 				frameTimings[5]=(int)elapsed;
			 			
			 			now = System.currentTimeMillis();

			 			controller.paint(gc);
			 			
			 			elapsed = System.currentTimeMillis() - now;
			 			
			 			if(elapsed!=0)
			 				frameTimings[8]=(int)elapsed;
			 						 			
			 			// The overlay is drawn at ((screenWidth+24)>>1, screenHeight>>1); a width
			 			// of 360 gives x 192, which is 12 px right of centre. The pending flag
			 			// expires after networkWaitMs, and the busy flag ends in a return to login
			 			// after 60 s.
			 			if (networkBusy||networkPending){
			 				
			 				if(System.currentTimeMillis()-lastTapTime>100){
			 					lastTapTime=System.currentTimeMillis();
			 				}
			 				
			 				GameWorld.gameScreen.draw(screenWidth + 24 >> 1, screenHeight >> 1, gc);
			 				GameWorld.gameScreen.tick(100);

			 				if((System.currentTimeMillis()-networkWaitStart)>=networkWaitMs){
			 					networkWaitMs=4000;
			 					networkPending = false;
			 				}
			 				
			 				if(networkBusy&&System.currentTimeMillis()-networkWaitStart>=60000){
			 					GameNetwork.resetToLogin("网络连接超时！！");
			 					networkBusy=false;
			 				}
			 			}
			 			// Notices scroll at y 55 and messages at y 80, each in its own panel.
			 			msgPanel=drawNotice(gc, GameWorld.notices, msgPanel, 0, screenWidth, 55);
			 			chatPanel=drawNotice(gc, GameWorld.messages, chatPanel, 0, screenWidth, 80);
			 			
			 			gc.setColor(0xffffff);
			 			UiUtil.setClipRect(gc, 0, 0, screenWidth, screenHeight);
			 			
			 			// Caps the previous frame's reading before it is recomputed at the end of
			 			// this frame.
			 			if(frameTimings[13]>30)frameTimings[13]=30;
			 			
			 			if(Logger.getInstance().tip!=null) {
			 				Logger.getInstance().tip.draw(80,130,gc);
			 				Logger.getInstance().tip.tick(150);

			 				long currentTime=System.currentTimeMillis();
			 				// The tip is dropped once more than 1000 ms have passed since
			 				// tipStartTime.
			 				if(currentTime-Logger.getInstance().tipStartTime>1000)
			 					Logger.getInstance().tip=null;
			 			}
			 			
			 			elapsed = (int)(System.currentTimeMillis() - paintStart);
			 			
			 			if(elapsed!=0)
			 				frameTimings[7]=(int)elapsed;
			 			
			 			flushGraphics();
			 			network.processQueue();
			 			
			 			// Position is sent at most once per second, using the shared
			 			// GameNetwork.lastFlushTime.
			 			if(System.currentTimeMillis()-GameNetwork.lastFlushTime>1000){
			 				network.sendPosition();
			 				GameNetwork.lastFlushTime=System.currentTimeMillis();
			 			}
			 			
			 			elapsed=System.currentTimeMillis()-frameStart;
			 			
			 			if(elapsed!=0)
			 				frameTimings[13]=(int)(1000/elapsed);
			 			

			 			Thread.sleep(20);
			 			
			 			// Raises Config.frameLimit to 8 above 30 fps; this loop never lowers it
			 			// again.
			 			if(elapsed!=0&&(1000/elapsed)>30)
			 				Config.frameLimit=1*8;
			 			}  
			 		
			 		catch(Exception e){
			 			// Clearing the flag stops a failing map rebuild from being retried every
			 			// frame; the loop then goes on with the next frame.
			 			needsInit = false;
			 			e.printStackTrace();
			 		}
			 		break;
			 	default:
			 		break;
			 }
		 }
}

	/**
	 * Restarts the wait timer. pending sets the pending flag (cleared after networkWaitMs); busy
	 * sets the busy flag (60 s limit).
	 */
	public static void setNetworkWait(boolean pending,boolean busy) {
		// Both flags share this start time, so each call restarts the 4 s pending limit and the 60
		// s busy limit together.
		networkWaitStart=System.currentTimeMillis();
		networkPending=pending;
		networkBusy=busy;
	}

	// 滚动显示队首公告，完全移出左侧后将其出队
	private static ScrollList drawNotice(Graphics g, Vector notices, ScrollList description, int i, int right, int top)
	{
		// An empty or null queue returns null, so the caller's panel is dropped.
		if (notices != null && notices.size() > 0){
			if (description == null){
				String text = (String) notices.elementAt(0);
				// The head notice is copied into a new panel at x = right. Its width is the text
				// width plus the width of "[GM]:".
				description = new ScrollList(3000, 0, 300, 4, -1);
				description.textColor=0x55ef;
				description.appendText(text, true);
				description.setPosition(right, top);
				int textWidth=Config.font.stringWidth("[GM]:");
				description.setSize(UiUtil.stringWidth(description.getText())+textWidth, 0);
			}
			// Moves 3 px left per frame from x = right. Once fully past 0, the notice is dequeued and
			// null is returned, so the next call builds the next notice. Callers must store the
			// result.
			int newX = description.x - 3;
			
			if (newX + description.width > 0){
				// The bar covers only the visible span: posX 100 and width 200 give newX 97 and a bar
				// from 97 to 297.
				int barX = newX;
				if (barX < 0)
					barX = 0;
				int barWidth = newX + description.width;
				// Clips the bar at the right edge so it never extends past the screen.
				if (barWidth > right)
					barWidth = right;
				barWidth -= barX;
				UiUtil.drawTiledBar(g,barX,top ,barWidth,Config.font.getHeight(),barWidth);
				
				description.x =(short)newX;
				description.y =(short)top;
				description.paint(g);
				return description;
			} else{
				notices.removeElementAt(0);
			}
		}
		return null;
	}
	
	public final void setProgress(int percent){
		// Zero leaves the progress unchanged. Values above 100 become 100. This paints and flushes
		// at once, outside the frame loop.
		if(percent==0)
		return;
		// 获取当前屏幕的图形句柄
        Graphics g = graphics;
 
        loadProgress=percent;
        loadProgress=loadProgress>100?100:loadProgress;
		
		// Only page 223 is painted, and only if it is currently open.
		BaseScreen progressScreen = ScreenManager.getInstance().findByPage(223);
		if(progressScreen!=null){
			progressScreen.paint(g);
		}
		
		
		MapController.getInstance();
		
		  // 刷新屏幕以显示绘制内容
        flushGraphics();
        // Keeps network traffic flowing while loading blocks the frame loop.
        GameNetwork.getInstance().processQueue();
        try {
        	Thread.sleep(10);
        }catch(InterruptedException e){
        	// 捕获InterruptedException，并进行相应的处理
            e.printStackTrace();
        }
	}
	/**
	 * Back from a battle: held input is dropped and the map view is set up anew on the next frame.
	 */
	public static void leaveBattle(){
		getInstance().resetInput();
		needsInit=true;
	}
	private void resetInput(){
		lastKey=0;
		heldKey=0;
		action=0;
	}
	public final void keyReleased(int k){ 
		
		
		// If the loop has already consumed the press, input is cleared now; otherwise state 2
		// defers the clear until after the frame.
		if(inputState==0){
			resetInput();
		}else
			inputState=2;
		heldKey=0;
		action=0;
		
	 }

		public final void keyPressed(int key)
	 {
		
		
		// Presses during a network wait are dropped entirely, so they never reach the screens.
		if(networkBusy||networkPending)
			return;
		
		
		// On the splash, a key only resets the splash and is not passed on.
		if (gameState==0){
			GameNetwork.resetSplash();
			return;
		}

		// Bit value 2 stays set only while the key is being mapped and is cleared at the end of
		// this method; bit value 1 belongs to pointer presses.
		inputFlags=(byte)(inputFlags|2);
		lastActionTime=System.currentTimeMillis();
		
		// 42 is the MIDP KEY_STAR code; each press flips shiftToggled.
		if(key==42){
			if(shiftToggled)
				shiftToggled=false;
			else
				shiftToggled=true;
		}
		short action=0;
		
		// Slots 9–18 set both lastKey and action. Because lastKey is static and persists between
		// presses, when it equals keyCodes[14] the next press yields keyCodes[6]. Otherwise slots
		// 0–8 decide the action; for example, a hit on keyMap[3] gives keyCodes[3].
		for(int q=9;q<=18;q++){
			if(key==this.keyMap[q]){
				lastKey=Config.keyCodes[q];
				action=Config.keyCodes[q];
				break;
			}
		}
		
	    if(key==-8) {
	    	lastKey=-8;
	    	action=-8;
	    }
	    if(this.lastKey!=Config.keyCodes[14]){
	    for(int q=0;q<=8;q++){
			if(key==keyMap[q]){
				action=Config.keyCodes[q];
				break;
			}
	    }
	    }else {
	    	action=Config.keyCodes[6];
	    }
		
		this.action=action;
		inputFlags=(byte)(inputFlags&0xfffd);
		
		this.inputState=1;

		
		try{
		// Screen errors are printed so they do not propagate out of the platform key callback.
		controller.keyDown(this.action,0,0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
		/**
		 * Clears the singleton's input, creating the canvas first if it does not yet exist.
		 */
		public final static void resetGame(){
			GameMain.getInstance();
			GameMain.getInstance();
		    GameMain.getInstance().resetInput();

		}
		
	protected final void pointerDragged(int x, int y)
	{
		if(networkBusy||networkPending){
			return;
		}
		this.controller.pointerDrag(x,y);
		this.inputState=1;
	}

	protected final void pointerPressed(int x, int y)
	{	
		if(networkBusy||networkPending)
			return;
		
	// Unlike a key press, a pointer press on the splash is still passed to the controller.
	if (gameState==0){
		GameNetwork.resetSplash();
	}
	this.inputState=1;
	inputFlags|=1;
	lastActionTime=System.currentTimeMillis();
	controller.pointerDown(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		if(networkBusy||networkPending)
			return;
		if(this.inputState==0){
			resetInput();
		}else
			this.inputState=2;
		
		
		try{
			controller.pointerUp(x,y);
			}
			catch(Exception e){
				e.printStackTrace();
			}
	}
	/**
	 * Each int from /keys.o is cut to a byte and then widened, so 300 becomes 44. An entry past
	 * slot 44 throws, the exception is caught, and the slots already read are kept.
	 */
	private static short[] loadKeyMap() {
	    short[] map = new short[45];
	    int index = 0;
	    try {
	        ResourceReader reader = new ResourceReader("/keys.o");
	        while (reader.hasNext()) {
	            map[index++] = (byte) reader.readInt();
	        }
	    } catch (Exception ex) {
	        Logger.getInstance();
	        ex.getMessage();
	    }
	    // 没有读到按键映射时使用默认键值
	    if (index == 0) {
	        // Used only when nothing was read; slots 0–18 take the Config defaults and the
	        // remaining slots stay 0.
	        for (int i = 0; i < 19; i++) {
	            map[i] = Config.keyCodes[i];
	        }
	    }
	    return map;
	}
}
