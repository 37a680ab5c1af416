/*
 * Runs a MIDlet that shows a menu canvas with an animated duck cursor and hands control to a
 * GameCanvas for play. The MIDlet holds state shared with the inner MenuCanvas: on/off flags saved
 * to a record store, a high-score table, the screen size, and the duck's flight coordinates.
 * MenuCanvas runs a 50 ms loop thread that starts a background resource loader and builds the
 * GameCanvas once 47 resources are counted. It then steps through logo, splash and menu states and
 * moves the duck with launchFlight and moveTowardTarget. startGame and every getWorld call need
 * the GameCanvas that the loader step stores through setWorld.
 */
package com.dralelio.mobile.Fly_DucksN60;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.GameResources;
import unnamed.HighScoreTable;

public class Fly_DucksN60 extends MIDlet {
	/**
	 * Set by the constructor and cleared by exitGame, so getInstance returns null after exit.
	 */
	private static Fly_DucksN60 instance;
	private GameCanvas world;
	public MenuCanvas canvas = new MenuCanvas();
	public GameResources assets = new GameResources(this);
	/**
	 * Slot 0 holds the sound flag; isOptionOn and disableOption reach slots from 2 upward. Each
	 * flag is stored as one byte by saveSettings.
	 */
	public boolean[] options = new boolean[8];
	/**
	 * 0 by default, or 1 to 3 when the constructor finds one of three substrings in
	 * microedition.platform. mapKeyToAction uses only the value 2.
	 */
	public byte platform = 0;
	public HighScoreTable highscores = null;
	public String playerName;
	/**
	 * True while the menu duck is moving; any key press clears it, and paint then snaps the cursor
	 * back to the selected row.
	 */
	public boolean flying;
	/**
	 * Start point of the current flight, shifted by launchFlight to the sprite's centre; it stays
	 * fixed until the duck reaches its target.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Position of the sprite centre on the current frame; paint subtracts half the sprite size to
	 * get the top-left corner.
	 */
	public int currentX;
	public int currentY;
	/**
	 * Flight target, chosen by randomizeTarget so that it never shares an x or y coordinate with
	 * the start point.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Pixels moved per loop frame along the axis with the longer remaining distance; at a 50 ms
	 * sleep that is about 120 pixels per second.
	 */
	public int speed = 6;
	/**
	 * Set by the MenuCanvas constructor and used by randomizeTarget to keep targets on screen.
	 */
	public int screenWidth,screenHeight;
	//
	// Public methods
	//
	public Fly_DucksN60() {
		instance = this;
		// Matches the platform string by substring, checking the three patterns in order, so the
		// first match sets the code.
		String platformName = System.getProperty("microedition.platform");
		if ( platformName.indexOf("7650") > -1 ) platform = 1;
		else if ( platformName.indexOf("3650") > -1 ) platform = 2;
		else if ( platformName.indexOf("N-Gage") > -1 ) platform = 3;
		// Settings load before any canvas is shown, so the sound flag is ready for the first
		// screen.
		loadSettings();
		highscores = new HighScoreTable("ducksh",5);
		playerName = highscores.getTableName();
		// A zero top score is taken to mean the table is empty, so five default entries are added
		// with falling scores from 4999 down to 999.
		if ( highscores.getScore(0) == 0 ) {
			highscores.add("Aldo",4999);
			highscores.add("Bente",3999);
			highscores.add("Corin",2999);
			highscores.add("Dario",1999);
			highscores.add("Elske",999);
		}
	}
	/**
	 * Reads record 1 of the settings store, one byte per flag, where only the byte value 1 means
	 * true.
	 */
	public void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("fly_ducks_setup", true);
			try {
				byte[] binaryData = rs.getRecord(1);
				for ( int i = 0; i < options.length; i++ ) options[i] = (binaryData[i] == 1 );
			} catch (InvalidRecordIDException iriex) {
				// When there is no record 1 yet, every flag becomes true; nothing is written until
				// saveSettings runs.
				options = new boolean[] {true,true,true,true,true,true,true,true};
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
	        System.out.println("RS exception: " + rse);
		}
	}
	/**
	 * Writes each flag as byte 1 or 0, in the same layout that loadSettings reads.
	 */
	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("fly_ducks_setup", true);
			byte[] binaryData = new byte[options.length];
			for ( int i = 0; i < options.length; i++ ) {
				if ( options[i] ) binaryData[i] = 1;
				else              binaryData[i] = 0;
			}
			// RMS throws InvalidRecordIDException when record 1 is missing; in an empty store the
			// added record then gets ID 1, which loadSettings reads back.
			try {
				/* Update the existing record */
				rs.setRecord(1, binaryData, 0, binaryData.length);
			} catch (InvalidRecordIDException iriex) {
				/* No old record found, create new */
				rs.addRecord(binaryData, 0, binaryData.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
	        System.out.println("RS exception: " + rse);
		}
	}
	public boolean isSoundOn() {
		return options[0];
	}
	/**
	 * Changes only memory; the menu saves the value when the user leaves the options screen with
	 * Back.
	 */
	public void toggleSound() {
		options[0] = !options[0];
	}
	/**
	 * Option i is kept in slot i+2, so for example option 0 reads options[2].
	 */
	public boolean isOptionOn(int i) {
		return options[i+2];
	}
	/**
	 * Unlike toggleSound, this saves at once.
	 */
	public void disableOption(int i) {
		options[i+2] = false;
		saveSettings();
	}
	public void startApp() {
		showMenu();
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean arg) {
	}
	/**
	 * Static, so the game can exit without holding a reference; it needs the constructor to have
	 * run.
	 */
	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	/**
	 * Needs world, which is only set after loading finishes; the menu reaches this only from the
	 * menu state, which comes after loading.
	 */
	public void startGame() {
		world.newGame();
		Display.getDisplay(this).setCurrent(world);
	}
	public void showMenu() {
		Display.getDisplay(this).setCurrent(canvas);
	}
	/**
	 * Breaks text at spaces, dashes and newlines and packs the pieces into lines narrower than
	 * width pixels. A space stays at the end of its word and a dash stays on the left piece. For
	 * example "ab cd\nef" gives "ab " then "cd" joined to "ab cd", the newline ends that line, and
	 * "ef" runs to the end of the text, giving the lines "ab cd" and "ef".
	 */
	public String[] wrapText(String text, Font font, int width) {
		int next = 0;
		int space = 0;
		int dash = 0;
		int newline = 0;
		int p = 0;
		String line = "";
		String word = "";
		Vector vctLines = new Vector();
		boolean newLine = false;
		// The next newline and dash are found once here and looked up again only after they are
		// used, not on every word.
		newline = text.indexOf("\n",p);
		dash = text.indexOf('-',p);
		//do until there is not any more text
		while (p < text.length()) {
			space = text.indexOf(' ',p);
			// A dash before the next space is treated as the break point; the search then moves
			// past it, so each dash is used once.
			if ( dash > -1 && (space == -1 || dash < space) ) {
				space = dash;
				dash = text.indexOf('-',space+1);
			}
			// A space at index 0 is not taken as a break here.
			if (space > 0 && (newline == -1 || space < newline) ) {
				next = space+1;
			}
			else if ( newline > -1 && (space == -1 || newline < space) ) {
				// The word ends just before the newline; the newline character itself is skipped
				// by the p++ below.
				next = newline;
				newLine = true;
			}
			else {
				// No break left, so the rest of the text is the final word and also ends the line.
				next = text.length();
				newLine = true;
			}
			word = text.substring(p,next);
			// The test is strict, so a line exactly width pixels wide moves its last word to a new
			// line.
			if (font.stringWidth(line + word) < width ) {
				line = line + word; 
			} else {
				vctLines.addElement(new String(line));
				line = word;
			}
			p = next;
			
			// A forced break stores the current line even when the word above has just started it;
			// a blank line in the text gives an empty entry.
			if (newLine) {
				p++;
				vctLines.addElement(new String(line));
				newline = text.indexOf("\n",p);
				line = "";
				newLine = false;
			}
		}
		String[] r = new String[vctLines.size()];
		vctLines.copyInto(r);
		return r;
	}
	/**
	 * Picks a random point inside the screen, inset by half the sprite, then moves one coordinate
	 * to a screen edge. With a width of 176 and a sprite width of 20, targetX first falls in
	 * 10..165 and may then become 10 or 166.
	 */
	public void randomizeTarget() {
		int w = assets.cursor.getWidth();
		int h = assets.cursor.getHeight()/8;
		// nextInt()%n lies between -(n-1) and n-1, so the absolute value gives 0..n-1.
		targetX  = Math.abs(world.random.nextInt()%(screenWidth-w));
		targetX += w/2;
		targetY  = Math.abs(world.random.nextInt()%(screenHeight-h));
		targetY += h/2;
		// One random bit picks the axis that is moved to an edge, and a second bit picks which
		// edge.
		if ( world.random.nextInt()%2 == 0 ) {
			if ( world.random.nextInt()%2 == 0 ) targetX = w/2;
			else targetX = screenWidth - (w/2);
		} else {
			if ( world.random.nextInt()%2 == 0 ) targetY = h/2;
			else targetY = screenHeight - (h/2);
		}
		// Tries again until neither coordinate matches the start point, so the dx and dy divisions
		// in moveTowardTarget never divide by zero.
		if ( targetX == cursorX || targetY == cursorY ) randomizeTarget();
	}
	/**
	 * Changes cursorX and cursorY from the sprite's top-left corner, as set by paint, to its
	 * centre, so the flight starts from where the duck is drawn.
	 */
	public void launchFlight() {
		int w = assets.cursor.getWidth();
		int h = assets.cursor.getHeight()/8;
		// The cursor image holds 8 frames stacked vertically, so one frame is a eighth of its
		// height.
		cursorX += w/2;
		cursorY += h/2;
		currentX = cursorX;
		currentY = cursorY;
		randomizeTarget();
		flying = true;
	}
	/**
	 * Moves the duck in a straight line from cursor to target, one step per loop frame, and picks
	 * a new target when it arrives.
	 */
	public void moveTowardTarget() {
		// Arrival means both remaining distances are under one step; the duck snaps to the target,
		// which becomes the start of the next leg.
		if ( Math.abs(targetX - currentX) < speed && Math.abs(targetY - currentY) < speed ) {
			cursorX = targetX;
			cursorY = targetY;
			currentX = cursorX;
			currentY = cursorY;
			randomizeTarget();
		} else {
			// Distances from the fixed start point, so each step is placed on the straight line
			// from start to target. Neither is zero, because of the check in randomizeTarget.
			int dx = Math.abs(targetX - cursorX);
			int dy = Math.abs(targetY - cursorY);
			if ( Math.abs(targetX - currentX) > Math.abs(targetY - currentY) ) {
				// TARGET X WAY
				if ( targetX > currentX ) currentX += speed;
				else                      currentX -= speed;
				// From (50,50) toward (110,80): dx=60 and dy=30, so x moves to 56 and j=6*30/60=3,
				// which gives y=53.
				int j = Math.abs(currentX - cursorX)*dy/dx;
				if ( targetY > cursorY ) currentY = cursorY + j;
				else                     currentY = cursorY - j;
			} else {
				// TARGET Y WAY
				if ( targetY > currentY ) currentY += speed;
				else                      currentY -= speed;
				// Mirrors the x case when y has the longer remaining distance, so the step on the
				// longer axis is always speed pixels.
				int j = Math.abs(currentY - cursorY)*dx/dy;
				if ( targetX > cursorX ) currentX = cursorX + j;
				else                     currentX = cursorX - j;
			}
		}
	}
	/**
	 * A full-screen canvas that runs the loading screen, logo, splash, main menu and sub-screens,
	 * with key handling and a repaint loop thread.
	 */
	public class MenuCanvas extends FullCanvas implements Runnable {
		//
		// Private fields
		//
		private long stateStartTime;
		private Thread thread;
		private boolean stopped;
		//
		// States
		//
		private final byte stateLoading       = -1;
		private final byte stateLogo          =  0;
		private final byte stateSplash        =  1;
		private final byte stateMenu          =  2;
		private final byte stateOptions       =  3;
		private final byte stateHighscore     =  4;
		private final byte stateHelp          =  5;
		private final byte stateAbout         =  6;
		/**
		 * The values are in sequence, so logo and splash move on with state += 1; options,
		 * highscore, help and about all return to the menu.
		 */
		public  byte state = stateLoading;
		private long frameCount;
		private String[] menuItems = {
			"Start",
			"Options",
			"Highscore",
			"Help","About","Exit"
		};
		private int menuIndex;
		private String[] aboutLines = wrapText(
			"Company: Sample Studio\n" +
			"Version: 1.3\n" +
			"Language: en\n" +
			"Info: www.samplestudio.example\n" +
			"Copyright \u00A9 2004 Sample Studio BV",
			Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL),165);
		/**
		 * Built with width 165 when the canvas is created; the help screen shows helpPageSize
		 * lines of it at a time.
		 */
		private String[] helpLines = wrapText(
			"From the dungeons below London vile beasts spawned by Lord Drakul himself are after you. Dark and deadly flying Vampire Slaves lust for your lifeblood and you have to defend yourself. With your silver bullets you must neutralize these flying blood vultures. Look out for the Red Vampires, they are out to get you first. Also beware of the Ghoul who will blind you and the deadly Kamikaze that will blow you away.\n\n" +
			"But watch out, not everyone in the dungeons is after you, some are innocent and if you shoot them it will cost you a part of your life. In all cases preserve the innocent Angel. He guards your live, and without your Angel you will be doomed forever. Every level you complete will bring you closer to Lord Drakul. If you manage to kill him, there will be only bliss for you. Explore the dungeons by pressing left or right and find powerups that will help you in your conquest.\n\n" +
			"Controls: Use the number keys to aim and the 5 or fire to shoot your gun. Use the soft buttons to pause the game.",
			Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL),165);
		private final byte helpPageSize = 9;
		/**
		 * Index of the first help line shown; keyPressed keeps it between 0 and helpLines.length -
		 * helpPageSize.
		 */
		private int helpScroll = 0;
		private final Fly_DucksN60 game = Fly_DucksN60.this;
		//
		// Public methods
		//
		public MenuCanvas() {
			state = stateLoading;
			// Stores the canvas size in the outer fields that randomizeTarget uses.
			screenWidth = this.getWidth();
			screenHeight= this.getHeight();
		}
		/**
		 * Starts from the platform's game action and then replaces it for listed raw key codes;
		 * digit keys arrive as their ASCII codes 48 to 57. Codes 101 to 104 are returned for four
		 * digit keys beyond the standard actions. For example, on platform 2 key 53 maps to DOWN,
		 * while elsewhere it maps to FIRE.
		 */
		public int mapKeyToAction(int key) {
			int action = this.getGameAction(key);
			if ( game.platform == 2 ) { // 3650
				switch ( key ) {
					case -1   : action = Canvas.UP; break; // navigation UP
					case 48   : action = Canvas.UP; break; // 0
					case 49   : action = Canvas.UP; break; // 1
					case -2   : action = Canvas.DOWN; break; // navigation DOWN
					case 53   : action = Canvas.DOWN; break; // 5
					case 54   : action = Canvas.DOWN; break; // 6
					case -3   : action = Canvas.LEFT; break; // navigation LEFT
					case 51   : action = Canvas.LEFT; break; // 3
					case -4   : action = Canvas.RIGHT; break; // navigation RIGHT
					case 56   : action = Canvas.RIGHT; break; // 8
					case 42   : action = Canvas.FIRE; break; // *
					case 35   : action = Canvas.FIRE; break; // #
					case 50   : action = 101; break; // 2
					case 57   : action = 102; break; // 9
					case 52   : action = 103; break; // 4
					case 55   : action = 104; break; // 7
				}
			} else {
				switch ( key ) {
					case -1   : action = Canvas.UP; break; // navigation UP
					case 50   : action = Canvas.UP; break; // 2
					case -2   : action = Canvas.DOWN; break; // navigation DOWN
					case 56   : action = Canvas.DOWN; break; // 8
					case -3   : action = Canvas.LEFT; break; // navigation LEFT
					case 52   : action = Canvas.LEFT; break; // 4
					case -4   : action = Canvas.RIGHT; break; // navigation RIGHT
					case 54   : action = Canvas.RIGHT; break; // 6
					case 53   : action = Canvas.FIRE; break; // 5
					case 49   : action = 101; break; // 1
					case 51   : action = 102; break; // 3
					case 55   : action = 103; break; // 7
					case 57   : action = 104; break; // 9
				}
			}
			return action;
		}
		public void keyPressed(int key) {
			int action = mapKeyToAction(key);
			// Every key restarts the state timer, which also delays the next duck flight by 4
			// seconds.
			stateStartTime = System.currentTimeMillis();
			// A key during a flight only lands the duck and does nothing else.
			if ( game.flying ) {
				game.flying = false;
			} else
			if ( state == stateLoading ) {
				// nothing
			} else
			if ( state == stateLogo || state == stateSplash ) {
				stateStartTime = System.currentTimeMillis();
				// Moves from the logo to the splash, and from the splash to the menu.
				state += 1;
				// Drops the logo reference once past the logo so its memory can be reclaimed.
				game.assets.logo = null;
			} else
			if ( state == stateMenu ) {
				// MENU CONTROL
				if ( key == -6 || action == Canvas.FIRE ) {
					switch (menuIndex) {
						// Stops the menu loop before switching screens; showNotify starts it again
						// when the menu comes back.
						case 0  : stopThread(); game.startGame(); break;
						case 1  : state = stateOptions; break;
						case 2  : state = stateHighscore; break;
						case 3  : helpScroll = 0; state = stateHelp; break;
						case 4  : state = stateAbout; break;
						case 5  : stopThread(); Fly_DucksN60.exitGame(); break;
					}
					// Exit returns here, so no sound is played after the MIDlet is told it is
					// destroyed.
					if ( menuIndex == 5 ) return;
					getWorld(game).playSound(3);
				} else if ( action == Canvas.UP ) {
					menuIndex -= ( menuIndex > 0 ? 1 : 0 );
					getWorld(game).playSound(3);
				} else if ( action == Canvas.DOWN ) {
					menuIndex += ( menuIndex < (menuItems.length-1) ? 1 : 0 );
					getWorld(game).playSound(3);
				}
			} else {
				if ( state == stateHelp ) {
					if ( action == Canvas.UP ) {
						helpScroll -= ( helpScroll > 0 ? 1 : 0 );
						getWorld(game).playSound(3);
					} else if ( action == Canvas.DOWN ) {
						helpScroll = ( helpScroll < ( helpLines.length - helpPageSize ) ? helpScroll + 1 : helpLines.length - helpPageSize );
						getWorld(game).playSound(3);
					}
				}
				// Key code -7 or RIGHT goes back; leaving the options screen this way saves the
				// sound flag.
				if ( key == -7 || action == Canvas.RIGHT ) {
					if ( state == stateOptions ) {
						game.saveSettings();
					}
					state = stateMenu;
					getWorld(game).playSound(3);
				}
				// On the options screen, select toggles sound; on the other sub-screens select
				// also returns to the menu.
				if ( state == stateOptions && (key == -6 || action == Canvas.FIRE) ) {
					game.toggleSound();
					getWorld(game).playSound(3);
				}
				if ( state != stateOptions && (key == -6 || action == Canvas.FIRE) ) {
					state = stateMenu;
					getWorld(game).playSound(3);
				}
			}
		}
		/**
		 * The loop checks that thread is its own thread, so replacing or clearing the field makes
		 * an older loop stop on its next pass.
		 */
		public void startThread() {
			if (thread != null) stopThread();
			stopped = false;
			thread = new Thread(this);
			thread.start();
		}
		public void stopThread() {
			stopped = true;
			thread = null;
			System.gc();
		}
		/**
		 * Runs each time the canvas is shown, including the return from the game, so the timer and
		 * the loop start again.
		 */
		public void showNotify() {
			stateStartTime = System.currentTimeMillis();
			startThread();
		}
		public void hideNotify() {
			// nothing
		}
		/**
		 * Paints the white background, then the loading screen, logo or splash (the splash for
		 * every later state), then the panel of the current state on top.
		 */
		public void paint(Graphics g) {
			// BG
			resetClip(g);
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,getWidth(),getHeight());
			// LOADING
			if ( state == stateLoading ) {
				// Nothing but the background is drawn until the loader has produced the first duck
				// image.
				if ( game.assets.duckImages[0] != null ) {
					Image img = game.assets.duckImages[0];
					int x = (getWidth() - img.getWidth())/2;
					int y = 40;
					setClipRect(g,x,y,img.getWidth(),img.getHeight()/10);
					// The duck image holds 10 stacked frames; the clip shows one, and frameCount%7
					// cycles through frames 0 to 6.
					g.drawImage(img,x,y-(img.getHeight()/10*((int)(frameCount%7))),Graphics.LEFT|Graphics.TOP);
					resetClip(g);
					
					g.setColor(0xFF0000);
					int w = 100;
					int h = 16;
					g.drawRect(getWidth()/2-w/2,100,w,h);
					// 47 resources have to be loaded
					int nw = (w*game.assets.loadedCount)/47;
					// With w = 100 the filled width equals the percentage, so 20 loaded resources
					// give nw = 42 and "LOADING - 42%".
					g.fillRect(getWidth()/2-w/2,100,nw,h);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
					String msg = "LOADING - " + nw + "%";
					// The label is drawn twice with opposite clips, white over the filled part and
					// red over the empty part, so it stays readable on both.
					setClipRect(g,getWidth()/2-w/2,100,nw,h);
					g.setColor(0xFFFFFF);
					g.drawString(msg,getWidth()/2,100+(h/2)-g.getFont().getHeight()/2+2,Graphics.HCENTER|Graphics.TOP);
					setClipRect(g,getWidth()/2-w/2+nw,100,w-nw,h);
					g.setColor(0xFF0000);
					g.drawString(msg,getWidth()/2,100+(h/2)-g.getFont().getHeight()/2+2,Graphics.HCENTER|Graphics.TOP);
				}
			} else if ( state == stateLogo ) {
				if ( game.assets.logo != null )
					g.drawImage(game.assets.logo,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
			} else {
				if ( game.assets.splash != null )
					g.drawImage(game.assets.splash,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
			}
			// MENU
			if ( state == stateMenu ) {
				// The last two arguments are the far corner (x+120, 165), not a width and height,
				// and match the 120 by 110 outline drawn next.
				getWorld(game).fillTranslucentRect(g,getWidth()/2-60,55,getWidth()/2+60,165);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-60,55,120,110);
				g.drawRect(getWidth()/2-60+1,55+1,120-2,110-2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				int xItems = 60;
				int yItems = 60;
				int deltaY = 17;
				for ( int i = 0; i < menuItems.length; i++ ) {
					g.drawString(menuItems[i],xItems,yItems+i*deltaY+2,Graphics.LEFT|Graphics.TOP);
				}
				// LEFT SOFT for every canvas
				drawLeftSoftKey(g,"Select");
				// The cursor sits left of the selected row; frame 0 is the resting pose.
				int x = xItems-8-game.assets.cursor.getWidth();
				int y = yItems+menuIndex*deltaY-4;
				int h = game.assets.cursor.getHeight()/8;
				int frame = 0;
				// At rest the drawn position is saved so launchFlight starts from it; in flight
				// the position comes from the centre point, and frames 1 to 7 animate.
				if ( !game.flying ) {
					game.cursorX = x;
					game.cursorY = y;
				} else {
					x = game.currentX - game.assets.cursor.getWidth()/2;
					y = game.currentY - game.assets.cursor.getHeight()/16;
					frame = ((int) (frameCount%7))+1;
				}
				getWorld(game).setClipRect(g,x-0,y,game.assets.cursor.getWidth(),h);
				// The sprite is mirrored when the target lies left of the start point or directly
				// above or below it.
				if ( game.flying && game.targetX <= game.cursorX ) {
					DirectUtils.getDirectGraphics(g).drawImage(game.assets.cursor,x,y-h*frame,Graphics.LEFT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
				} else {
					g.drawImage(game.assets.cursor,x,y-h*frame,Graphics.LEFT|Graphics.TOP);
				}
				getWorld(game).resetClip(g);
			}
			// OPTIONS
			if ( state == stateOptions ) {
				getWorld(game).fillTranslucentRect(g,getWidth()/2-60,55,getWidth()/2+60,165);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-60,55,120,110);
				g.drawRect(getWidth()/2-60+1,55+1,120-2,110-2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				int xItems = 60;
				int yItems = 60;
				int deltaY = 17;
				g.setColor(0x000000);
				g.drawString("Options",getWidth()/2,yItems,Graphics.HCENTER|Graphics.TOP);
				String msg = "Sound ";
				if ( game.isSoundOn() ) msg +="On";
				else msg += "Off";
				g.drawString(msg,xItems,yItems+2*deltaY+2,Graphics.LEFT|Graphics.TOP);
				// LEFT SOFT
				drawLeftSoftKey(g,"Select");
				// RIGHT SOFT
				drawRightSoftKey(g,"Back");
				// Only the sound line is shown here, on the third row, and the cursor sits beside
				// it.
				int x = xItems-8-game.assets.cursor.getWidth();
				int y = yItems+2*deltaY-4;
				int h = game.assets.cursor.getHeight()/8;
				int frame = 0;
				if ( !game.flying ) {
					game.cursorX = x;
					game.cursorY = y;
				} else {
					x = game.currentX - game.assets.cursor.getWidth()/2;
					y = game.currentY - game.assets.cursor.getHeight()/16;
					frame = ((int) (frameCount%7))+1;
				}
				getWorld(game).setClipRect(g,x-0,y,game.assets.cursor.getWidth(),h);
				if ( game.flying  && game.targetX <= game.cursorX ) {
					DirectUtils.getDirectGraphics(g).drawImage(game.assets.cursor,x,y-h*frame,Graphics.LEFT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
				} else {
					g.drawImage(game.assets.cursor,x,y-h*frame,Graphics.LEFT|Graphics.TOP);
				}
				getWorld(game).resetClip(g);
			}
			// HIGHSCORE
			if ( state == stateHighscore ) {
				getWorld(game).fillTranslucentRect(g,getWidth()/2-60,55,getWidth()/2+60,165);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-60,55,120,110);
				g.drawRect(getWidth()/2-60+1,55+1,120-2,110-2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				int x = 50;
				int y = 60;
				int deltaY = 17;
				g.setColor(0x000000);
				g.drawString("Highscore",getWidth()/2,y,Graphics.HCENTER|Graphics.TOP);
				// Rows with a score of 0 are skipped, so empty slots leave gaps rather than
				// showing zeros.
				for ( int i = 0; i < game.highscores.rows; i++ ) {
					if ( game.highscores.getScore(i) > 0 ) {
						g.drawString((i+1)+".",x-5,y+(i+1)*deltaY,Graphics.RIGHT|Graphics.TOP);
						g.drawString(game.highscores.getEntryName(i),x,y+(i+1)*deltaY,Graphics.LEFT|Graphics.TOP);
						g.drawString(""+game.highscores.getScore(i),getWidth()-30,y+(i+1)*deltaY,Graphics.RIGHT|Graphics.TOP);
					}
				}
				// RIGHT SOFT
				drawRightSoftKey(g,"Back");
			}
			// HELP
			if ( state == stateHelp ) {
				getWorld(game).fillTranslucentRect(g,getWidth()/2-85,35,getWidth()/2+85,185);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-85,35,170,150);
				g.drawRect(getWidth()/2-85+1,35+1,170-2,150-2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				int x = 60;
				int y = 40;
				int deltaY = 14;
				g.setColor(0x000000);
				g.drawString("Help",getWidth()/2,y,Graphics.HCENTER|Graphics.TOP);
				// Reads helpLines from helpScroll to helpScroll+8, which needs at least
				// helpPageSize lines in helpLines.
				for ( int i = 0; i < helpPageSize; i++ )
					g.drawString(helpLines[i+helpScroll],getWidth()/2,y+i*deltaY+18,Graphics.HCENTER|Graphics.TOP);
				// RIGHT SOFT
				drawRightSoftKey(g,"Back");
			}
			// ABOUT
			if ( state == stateAbout ) {
				getWorld(game).fillTranslucentRect(g,getWidth()/2-85,45,getWidth()/2+85,175);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-85,45,170,130);
				g.drawRect(getWidth()/2-85+1,45+1,170-2,130-2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				int x = 60;
				int y = 50;
				int deltaY = 16;
				g.setColor(0x000000);
				g.drawString("About",getWidth()/2,y,Graphics.HCENTER|Graphics.TOP);
				for ( int i = 0; i < aboutLines.length; i++ ) {
					g.drawString(aboutLines[i],getWidth()/2,y+i*deltaY+25,Graphics.HCENTER|Graphics.TOP);
				}
				// RIGHT SOFT
				drawRightSoftKey(g,"Back");
			}
		}
		/**
		 * Draws a 50 by 20 labelled box in the bottom-left corner.
		 */
		public void drawLeftSoftKey(Graphics g,String msg) {
			// LEFT SOFT
			getWorld(game).fillTranslucentRect(g,0,this.getHeight()-20,50,this.getHeight());
			g.setColor(0x000000);
			g.drawRect(0,this.getHeight()-20,50,19);
			g.drawRect(0+1,this.getHeight()-20+1,50-2,19-2);
			g.drawString(msg,25,this.getHeight()-3,Graphics.BOTTOM|Graphics.HCENTER);
		}
		/**
		 * Draws a 50 by 20 labelled box in the bottom-right corner.
		 */
		public void drawRightSoftKey(Graphics g,String msg) {
			// RIGHT SOFT
			getWorld(game).fillTranslucentRect(g,this.getWidth()-50,this.getHeight()-20,this.getWidth(),this.getHeight());
			g.setColor(0x000000);
			g.drawRect(this.getWidth()-51,this.getHeight()-20,50,19);
			g.drawRect(this.getWidth()-50,this.getHeight()-20+1,50-2,19-2);
			g.drawString(msg,this.getWidth()-25,this.getHeight()-3,Graphics.BOTTOM|Graphics.HCENTER);
		}
		//
		// Clip helpers
		//
		private void setClipRect(Graphics g,int x,int y,int w,int h) {
			// Setting and then intersecting the same rectangle leaves the clip exactly equal to
			// it.
			g.setClip(x,y,w,h);
			g.clipRect(x,y,w,h);
		}
		private void resetClip(Graphics g) {
			setClipRect(g,0,0,getWidth(),getHeight());
		}
		/**
		 * Each pass does the work of the current state, repaints, waits for painting to finish and
		 * sleeps 50 ms.
		 */
		public void run() {
			// main loop
			while (!stopped && thread == Thread.currentThread()) {
				frameCount+=1;
				if ( state == stateLoading ) {
					// Runs once: the flag is set at once, and the loader thread paints the first
					// frame before it calls load.
					if ( !game.assets.loaded ) {
						// Marked here, before the loader starts, so the next frame starts no second one.
						game.assets.loaded = true;
						(new Thread() {
							public void run() {
								repaint();
								serviceRepaints();
								game.assets.load();
							}
						}).start();
					}
					// 47 is the number of resources load is expected to count; only after this is
					// the GameCanvas created, and the game sounds and the getWorld calls in the
					// menu rely on it.
					if ( game.assets.loadedCount >= 47 ) {
						repaint();
						serviceRepaints();
						// now we know hopefully everything is loaded
						setWorld(game, new GameCanvas(Fly_DucksN60.getInstance()));
						try {
							// Keeps the full progress bar on screen for one second before the
							// logo appears.
							Thread.currentThread().sleep(1000);
						} catch ( Exception ex ) { }
						stateStartTime = System.currentTimeMillis();
						state = stateLogo;
						getWorld(game).playSound(0);
					}
				}
				// LOGO
				if ( state == stateLogo || state == stateSplash ) {
					// The logo and the splash each last 2 seconds unless a key skips them.
					if ( System.currentTimeMillis() - stateStartTime > 2000 ) {
						stateStartTime = System.currentTimeMillis();
						state += 1;
						game.assets.logo = null;
					}
				}
				// After 4 seconds with no key the duck takes off; while it is flying it moves one
				// step each pass.
				if ( state == stateMenu || state == stateOptions ) {
					// POSITION
					if ( !game.flying && System.currentTimeMillis() - stateStartTime  > 4000 ) {
						game.launchFlight();
					} else if ( game.flying ) {
						game.moveTowardTarget();
					}
				}
				repaint();
				serviceRepaints();
				try {
					Thread.currentThread().sleep(50);
				} catch ( Exception ex ) { }
			}
		}
	}
	/**
	 * Returns null before the constructor runs and after exitGame.
	 */
	public static Fly_DucksN60 getInstance() {
		return instance;
	}
	/**
	 * Returns null until the loading step has called setWorld.
	 */
	public static GameCanvas getWorld(Fly_DucksN60 t) {
		return t.world;
	}
	/**
	 * Returns the canvas that was stored.
	 */
	public static GameCanvas setWorld(Fly_DucksN60 t, GameCanvas sm) {
		return t.world = sm;
	}
}
