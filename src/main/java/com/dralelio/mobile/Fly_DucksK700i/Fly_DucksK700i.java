/*
 * Runs a phone game's front end: it keeps eight on/off settings in one 8-byte record, seeds and
 * holds a five-row high score table, and shows a menu canvas. The menu canvas runs a loop thread
 * that ticks about every 100 ms. The loop walks through loading, logo, splash and menu states, and
 * builds the game canvas once loading is done. Menu sounds, panel drawing and starting a game all
 * go through that game canvas, so they can only run after loading. When no key is pressed for a
 * while on the menu or options screen, an idle cursor flies between random screen-edge points,
 * driven by beginMove, randomizeTarget and stepCursor; any key stops it.
 */
package com.dralelio.mobile.Fly_DucksK700i;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AssetLoader;
import unnamed.GameCanvas;
import unnamed.HighScoreTable;

public class Fly_DucksK700i extends MIDlet {

	/**
	 * Set by the constructor and cleared by quit. getInstance hands it to the GameCanvas built
	 * after loading.
	 */
	private static Fly_DucksK700i instance;

	public MenuCanvas canvas = new MenuCanvas();
	public AssetLoader assets = new AssetLoader(this);
	/**
	 * Index 0 is the sound flag, and option n is stored at index n + 2. These are the values
	 * written to and read back from the settings record.
	 */
	public boolean[] settings = new boolean[8];

	private GameCanvas gameCanvas;
	public HighScoreTable highScores = null;
	public String tableName;

	/**
	 * True while the idle cursor animation runs. keyPressed clears it and uses up that key press.
	 */
	public boolean cursorMoving;
	/**
	 * Start point of the current flight segment. While the cursor rests, paint stores the resting
	 * sprite's top-left corner here, and beginMove shifts it to a centre point.
	 */
	public int homeX, homeY;
	/**
	 * Centre of the flying cursor, moved by stepCursor.
	 */
	public int cursorX, cursorY;
	/**
	 * End point of the current flight segment, chosen by randomizeTarget.
	 */
	public int targetX, targetY;
	/**
	 * Pixels moved per tick along the main axis, and also the distance within which the cursor
	 * counts as arrived.
	 */
	public int cursorSpeed = 6;
	public int screenWidth, screenHeight;
	/**
	 * Chooses whether startApp shows the game canvas or the menu.
	 */
	private boolean playing = false;

	public Fly_DucksK700i() {
		instance = this;
		loadSettings();

		// highScores
		highScores = new HighScoreTable("ducks", 5);
		tableName = highScores.getTableName();
		// A top score of zero is treated as an empty table, which is then filled with five default
		// rows, highest first.
		if (highScores.getScore(0) == 0) {
			highScores.add("Alice", 4999);
			highScores.add("Bob", 3999);
			highScores.add("Carol", 2999);
			highScores.add("Dave", 1999);
			highScores.add("Eve", 999);
		}
		return;
	}

	public void loadSettings() {
		// sound enabled/disabled
		// items enabled/disabled one bool per item
		try {
			// The second argument creates the store if it is missing. The settings live in record
			// ID 1, the first record saveSettings adds to a new store.
			RecordStore rs = RecordStore.openRecordStore("fly_ducks_setup", true);

			try {
				// Each of the first eight bytes is one flag: exactly 1 means true, and any other
				// value means false.
				byte[] data = rs.getRecord(1);
				for (int q = 0; q < 8; q++) {
					settings[q] = (data[q] == 1);
				}
			} catch (InvalidRecordIDException e) {
				// initialise default
				settings[0] = settings[1] = settings[2] = settings[3] = settings[4] = settings[5] = settings[6] = settings[7] = true;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException re) {
			// Store failures are only logged. If the store cannot be opened, the array keeps its
			// Java default of all false.
			System.out.println("RS exception: " + re);
		}
	}

	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("fly_ducks_setup", true);
			byte[] data = new byte[8];
			for (int q = 0; q < 8; q++)
				data[q] = settings[q] ? (byte) 1 : 0;

			try {
				// Overwrites record 1. On the first save it does not exist yet, so addRecord
				// creates it, and it becomes ID 1 in the new store.
				rs.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException re) {
			System.out.println("RS exception: " + re);
		}
	}

	public boolean isSoundOn() {
		return settings[0];
	}

	/**
	 * Changes the flag in memory only. The options screen saves it when the user leaves with Back.
	 */
	public void toggleSound() {
		settings[0] = !settings[0];
	}

	/**
	 * Option n reads settings[n + 2], so which must be 0 to 5 to stay inside the 8-slot array.
	 */
	public boolean isOptionEnabled(int which) {
		return settings[which + 2];
	}

	/**
	 * Unlike toggleSound, this writes the record straight away.
	 */
	public void disableOption(int which) {
		settings[which + 2] = false;
		saveSettings();
	}

	/**
	 * Called at launch and on every resume, so it brings back whichever screen was active.
	 */
	public void startApp() {
		if (playing) {
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else {
			showMenu();
		}
	}

	/**
	 * Forwards the pause to the game canvas as if that canvas had been hidden.
	 */
	public void pauseApp() {
		if (playing)
			gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Destroys and ends the MIDlet. After this call getInstance returns null.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Needs gameCanvas, which exists only once loading has finished. The menu item that calls this
	 * can only be chosen after that point.
	 */
	public void startGame() {
		playing = true;
		gameCanvas.newGame();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void showMenu() {
		playing = false;
		if (canvas.state > 0)
			// past the logo screen, make sure the splash image is loaded
			canvas.loadSplash();
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Menu canvas with a state machine. Its state numbers are consecutive, so logo, splash and
	 * menu each advance with state + 1.
	 */
	public class MenuCanvas extends Canvas implements Runnable {
		public byte state;
		/**
		 * Reset on every key press and state change. It times the 2-second auto-advance and the
		 * 4-second idle delay.
		 */
		private long stateStartTime; // when this state was entered
		private Thread thread;
		private boolean stopRequested;

		/**
		 * Incremented once per loop tick; taking it modulo 4 picks the animation frame.
		 */
		private long frameCounter; // counts processed frames

		// states
		private final byte stateLoading = -1;
		private final byte stateLogo = 0;
		private final byte stateSplash = 1;
		private final byte stateMenu = 2;
		private final byte stateOptions = 3;
		private final byte stateHighscore = 4;
		private final byte stateHelp = 5;
		private final byte stateAbout = 6;

		/**
		 * The order must match the case numbers in keyPressed: index 0 starts the game and index 5
		 * exits.
		 */
		private String[] menuItems = { "Start", "Options", "Highscore", "Help", "About", "Exit" };

		private int menuIndex;
		private String[] aboutLines;
		private String[] helpLines;
		/**
		 * Number of help lines shown at once. It also limits how far helpScroll can go.
		 */
		private final byte helpPageSize = 5;
		private int helpScroll = 0;

		private Image splash;
		/**
		 * Key codes tested for the left and right soft keys.
		 */
		private int softLeftKey = -6;
		private int softRightKey = -7;

		public MenuCanvas() {
			state = stateLoading;
			// Text is split into lines narrower than 158 pixels in the small bold proportional
			// font. The help text below uses 155.
			aboutLines = wrapText("Company: Example Games\nVersion: 1.1\nLanguage: en\nInfo: www.examplegames.example\n" + "Copyright \u00a9 2004 Example Games BV", Font.getFont(
					Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 158);

			helpLines = wrapText(
					"From the dungeons below London vile beasts created by Lord Drakul himself are after you. "
							+ "Dark and deadly flying Vampire Slaves lust for your lifeblood and you have to defend yourself. With your silver bullets you must "
							+ "neutralize these flying blood vultures. Look out for the Red Vampires, they are out to get you first. Also beware of the deadly "
							+ "Kamikaze that will blow you away.\n\nBut watch out, not everyone in the dungeons is after you, some are innocent and if you "
							+ "shoot them it will cost you a part of your life. In all cases preserve the innocent Angel. He guards your live, and without your "
							+ "Angel you will be doomed forever. Every level you complete will bring you closer to Lord Drakul. If you manage to kill him, there "
							+ "will be only bliss for you. Explore the dungeons by pressing left or right and find powerups that will help you in your conquest.\n\n"
							+ "Controls: Use the number keys to aim and the 5 or fire to shoot your gun. Use the soft buttons to pause the game.", Font
							.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 155);

			// Full-screen mode is switched on before the size is read, so screenWidth and
			// screenHeight cover the whole display.
			setFullScreenMode(true);

			// Canvas values
			Fly_DucksK700i.this.screenWidth = getWidth();
			Fly_DucksK700i.this.screenHeight = getHeight();
		}

		/**
		 * Loads the image once and caches it. If loading fails, splash stays null and paint draws
		 * no background.
		 */
		public void loadSplash() {
			if (splash != null)
				return;
			try {
				splash = Image.createImage("/splash.png");
			} catch (Exception e) {
			}
		}

		/**
		 * Before entering the splash state, the image is loaded. Every other state is just
		 * assigned.
		 */
		public void setState(byte nextState) {
			try {
				switch (nextState) {
				case stateSplash:
					if (splash == null) {
						loadSplash();
					}
					break;
				}
			} catch (Exception e) {
			}

			state = nextState;
		}

		public void keyPressed(int ev) {

			// Any key restarts the idle timer, so the cursor only starts flying after 4 seconds
			// with no key pressed.
			stateStartTime = System.currentTimeMillis();
			// The key that stops the flying cursor does nothing else.
			if (cursorMoving) {
				cursorMoving = false;
				return;
			}

			// Keys are ignored while loading. As a result, the playSound calls below, which need
			// the game canvas, are only reached after loading has created it.
			if (state == stateLoading)
				return;
			else if (state == stateLogo || state == stateSplash) {
				stateStartTime = System.currentTimeMillis();
				// A key skips the rest of the logo or splash delay.
				setState((byte) (state + 1));
				return;
			} else if (state == stateMenu) {
				// Keypad 5, the left soft key or fire confirm the highlighted item.
				if (ev == Canvas.KEY_NUM5 || ev == softLeftKey || getGameAction(ev) == FIRE) {
					switch (menuIndex) {
					case 0:
						// The menu loop is stopped before the display passes to the game canvas;
						// showNotify starts it again when the menu is shown later.
						stopThread();
						startGame();
						break;

					case 1:
						setState(stateOptions);
						break;

					case 2:
						setState(stateHighscore);
						break;

					case 3:
						helpScroll = 0;
						setState(stateHelp);
						break;

					case 4:
						setState(stateAbout);
						break;

					case 5:
						// Returns without playing a sound, because the app is already ending.
						Fly_DucksK700i.quit();
						return;
					}
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				} else if (ev == Canvas.KEY_NUM2 || getGameAction(ev) == UP) {
					// Keeps menuIndex between 0 and 5, the last menu index.
					menuIndex = menuIndex > 0 ? menuIndex - 1 : 0;
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				} else if (ev == Canvas.KEY_NUM8 || getGameAction(ev) == DOWN) {
					menuIndex = menuIndex < menuItems.length - 1 ? menuIndex + 1 : menuItems.length - 1;
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				}
			} else {
				if (state == stateHelp) {
					if (ev == Canvas.KEY_NUM2 || getGameAction(ev) == UP) {
						helpScroll = helpScroll > 0 ? helpScroll - 1 : 0;
						getGameCanvas(Fly_DucksK700i.this).playSound(0);
					} else if (ev == Canvas.KEY_NUM8 || getGameAction(ev) == DOWN) {
						helpScroll = helpScroll < helpLines.length - helpPageSize ? helpScroll + 1 : helpLines.length - helpPageSize;
						getGameCanvas(Fly_DucksK700i.this).playSound(0);
					}
				}
				// The right soft key or right returns to the menu, and only the options screen
				// saves before leaving.
				if (ev == softRightKey || getGameAction(ev) == RIGHT) {
					if (state == stateOptions)
						saveSettings();
					setState((byte) stateMenu);
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				}
				// In options, confirm flips sound. On the other sub-screens, the next check sends
				// confirm back to the menu.
				if (state == stateOptions && (ev == Canvas.KEY_NUM5 || ev == softLeftKey || getGameAction(ev) == FIRE)) {
					toggleSound();
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				}
				if (state != stateOptions && (ev == Canvas.KEY_NUM5 || ev == softLeftKey || getGameAction(ev) == FIRE)) {
					setState((byte) stateMenu);
					getGameCanvas(Fly_DucksK700i.this).playSound(0);
				}
			}
		}

		/**
		 * A new Thread object replaces the old one. The old loop sees that thread is no longer its
		 * own thread and ends.
		 */
		public void startThread() {
			if (thread != null)
				stopThread();
			stopRequested = false;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Does not wait for the thread: the loop ends at its next check of stopRequested.
		 */
		public void stopThread() {
			stopRequested = true;
			thread = null;
			System.gc();
		}

		/**
		 * Runs each time the canvas becomes visible, including on return from the game, so the
		 * loop restarts then.
		 */
		public void showNotify() {
			stateStartTime = System.currentTimeMillis();
			startThread();
		}

		public void hideNotify() {
		}

		public void paint(Graphics g) {
			int menuX, menuY;

			resetClip(g);
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (state == stateLoading) {
				// Display loading icon...
				if (assets.duckSprites[0] != null) {
					// The loading animation needs the first duck sprite; until that sprite exists,
					// only the bar is drawn.
					int x = (getWidth() - assets.duckSprites[0].getWidth()) / 2;
					int y = 40;
					assets.duckSprites[0].setFrame((int) (frameCounter % 4L));
					assets.duckSprites[0].setPosition(x, y);
					assets.duckSprites[0].paint(g);
				}

				// Display progress bar
				resetClip(g);
				g.setColor(0xff0000);

				final int x = 100, y = 100;
				int height = 20;
				g.drawRect(getWidth() / 2 - x / 2, y, x, height);

				// Treats 22 loaded items as complete and caps the value at 100. The bar is 100 px
				// wide, so percent equals filled pixels: 11 items gives 50%, 50 px.
				int percent = 100 * assets.loadedCount / 22;
				if (percent > 100)
					percent = 100;
				g.fillRect(getWidth() / 2 - x / 2, y, percent, height);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				String barText = "LOADING - " + percent + "%";
				// The label is drawn twice with opposite clip areas: white over the filled part
				// and red over the empty part.
				setClipRect(g, getWidth() / 2 - x / 2, y, percent, height);
				g.setColor(0xffffff);
				g.drawString(barText, getWidth() / 2, y + height / 2 - g.getFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);
				setClipRect(g, getWidth() / 2 - x / 2 + percent, y, x - percent, height);
				g.setColor(0xff0000);
				g.drawString(barText, getWidth() / 2, y + height / 2 - g.getFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);

			} else {
				if (state == stateLogo) {
					try {
						// The logo is loaded on each paint and then released, not kept in memory.
						Image image = Image.createImage("/logo.png");
						g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

						image = null;
						System.gc();
					} catch (Exception e) {
					}
				} else {
					// Every state after the logo draws the splash as its background.
					if (splash != null) {
						g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				if (state == stateMenu) {
					getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() / 2 - 80, 40, getWidth() / 2 + 80, 170);
					g.setColor(0);
					g.drawRect(getWidth() / 2 - 80, 40, 160, 130);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

					menuX = 60;
					menuY = 43;
					int menuHeight = 20;

					for (int q = 0; q < menuItems.length; q++)
						g.drawString(menuItems[q], menuX, menuY + q * menuHeight + 5, Graphics.TOP | Graphics.LEFT);

					drawLeftSoftKey(g, "Select");

					Sprite s;
					// Rests the cursor left of the highlighted item. This spot is stored in homeX
					// and homeY so a flight can start there.
					int moveX = menuX - 8 - assets.vampireSprite.getWidth();
					int moveY = menuY + menuIndex * menuHeight - 10;
					int moveFrame = 0;

					s = assets.vampireSprite; // default
					// At rest, the duck sprite sits on the menu row. In flight, the vampire sprite
					// is centred on the cursor and its frame changes with frameCounter.
					if (!cursorMoving) {
						s = assets.duckSprites[0];
						homeX = moveX;
						homeY = moveY;
					} else {
						moveX = cursorX - s.getWidth() / 2;
						moveY = cursorY - s.getHeight() / 2;
						moveFrame = (int) (0 + frameCounter % 4);

					}

					getGameCanvas(Fly_DucksK700i.this).resetClip(g);
					// The sprite is drawn untransformed when flying toward a target at or left of
					// home; otherwise it is mirrored.
					if (cursorMoving && targetX <= homeX)
						s.setTransform(Sprite.TRANS_NONE);
					else
						s.setTransform(Sprite.TRANS_MIRROR);
					s.setFrame(moveFrame);
					s.setPosition(moveX, moveY);
					s.paint(g);
				}

				if (state == stateOptions) {
					getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() / 2 - 80, 40, getWidth() / 2 + 80, 120);
					g.setColor(0);
					g.drawRect(getWidth() / 2 - 80, 40, 160, 80);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

					menuX = 60;
					menuY = 43;
					int menuHeight = 20;

					g.drawString("Options", getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);

					// The sound line sits in row 2, the same row the resting cursor points at
					// below.
					g.drawString("Sound " + (isSoundOn() ? "On" : "Off"), menuX, menuY + 2 * menuHeight + 5, Graphics.TOP | Graphics.LEFT);

					drawLeftSoftKey(g, "Select");
					drawRightSoftKey(g, "Back");

					Sprite s;
					int moveX = menuX - 8 - assets.vampireSprite.getWidth();
					int moveY = menuY + 2 * menuHeight - 10;
					int moveFrame = 0;

					s = assets.vampireSprite; // default
					if (!cursorMoving) {
						s = assets.duckSprites[0];
						homeX = moveX;
						homeY = moveY;
					} else {
						moveX = cursorX - s.getWidth() / 2;
						moveY = cursorY - s.getHeight() / 2;
						moveFrame = (int) (0 + frameCounter % 4);

					}

					getGameCanvas(Fly_DucksK700i.this).resetClip(g);
					if (cursorMoving && targetX <= homeX)
						s.setTransform(Sprite.TRANS_NONE);
					else
						s.setTransform(Sprite.TRANS_MIRROR);
					s.setFrame(moveFrame);
					s.setPosition(moveX, moveY);
					s.paint(g);
				}

				if (state == stateHighscore) {
					getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() / 2 - 80, 40, getWidth() / 2 + 80, 175);
					g.setColor(0);
					g.drawRect(getWidth() / 2 - 80, 40, 160, 135);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

					menuX = 35;
					menuY = 43;
					int menuHeight = 20;

					g.setColor(0);
					g.drawString("Highscore", getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
					menuY += 5;
					// Rows whose score is not above zero are not drawn.
					for (int q = 0; q < highScores.rows; q++) {
						if (highScores.getScore(q) > 0) {
							g.drawString((q + 1) + ".", menuX - 5, menuY + (q + 1) * menuHeight, Graphics.TOP | Graphics.RIGHT);
							g.drawString(highScores.getEntryName(q), menuX, menuY + (q + 1) * menuHeight, Graphics.TOP | Graphics.LEFT);
							g.drawString("" + highScores.getScore(q), getWidth() - 20, menuY + (q + 1) * menuHeight, Graphics.TOP
									| Graphics.RIGHT);
						}
					}

					drawRightSoftKey(g, "Back");
				}

				if (state == stateHelp) {
					getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() / 2 - 80, 40, getWidth() / 2 + 80, 175);
					g.setColor(0);
					g.drawRect(getWidth() / 2 - 80, 40, 160, 135);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

					menuX = 30;
					menuY = 43;
					int menuHeight = 20;

					g.setColor(0);
					g.drawString("Help", getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
					menuY += 5;
					// Draws helpLines[helpScroll] through helpLines[helpScroll + 4], so the help
					// text must wrap to at least helpPageSize lines.
					for (int q = 0; q < helpPageSize; q++) {
						g.drawString(helpLines[q + helpScroll].trim(), getWidth() / 2, menuY + (q + 1) * menuHeight, Graphics.TOP
								| Graphics.HCENTER);
					}
					drawRightSoftKey(g, "Back");
				}

				if (state == stateAbout) {
					getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() / 2 - 80, 40, getWidth() / 2 + 80, 180);
					g.setColor(0);
					g.drawRect(getWidth() / 2 - 80, 40, 160, 140);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

					menuX = 30;
					menuY = 43;
					int menuHeight = 19;

					g.setColor(0);
					g.drawString("About", getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
					for (int q = 0; q < aboutLines.length; q++) {
						g.drawString(aboutLines[q], getWidth() / 2, menuY + (q + 1) * menuHeight, Graphics.TOP | Graphics.HCENTER);
					}

					drawRightSoftKey(g, "Back");

					return;
				}
			}
		}

		/**
		 * Box and caption use fixed coordinates in the bottom-left corner. Only the panel's bottom
		 * edge follows the screen height.
		 */
		public void drawLeftSoftKey(Graphics g, String caption) {
			getGameCanvas(Fly_DucksK700i.this).drawPanel(g, 0, 199, 55, getHeight());
			g.setColor(0);
			g.drawRect(0, 199, 55, 20);
			g.drawString(caption, 27, 219, Graphics.BOTTOM | Graphics.HCENTER);
		}

		/**
		 * The same box as the left soft key, mirrored to the right edge using the screen width.
		 */
		public void drawRightSoftKey(Graphics g, String caption) {
			getGameCanvas(Fly_DucksK700i.this).drawPanel(g, getWidth() - 56, 199, getWidth(), getHeight());
			g.setColor(0);
			g.drawRect(getWidth() - 56, 199, 55, 20);
			g.drawString(caption, getWidth() - 27, 219, Graphics.BOTTOM | Graphics.HCENTER);
		}

		private void setClipRect(Graphics g, int x, int y, int width, int height) {
			// setClip replaces the clip, and intersecting it with the same rectangle leaves it
			// unchanged.
			g.setClip(x, y, width, height);
			g.clipRect(x, y, width, height);
		}

		private void resetClip(Graphics g) {
			setClipRect(g, 0, 0, getWidth(), getHeight());
		}

		/**
		 * Each tick advances the state, moves the idle cursor, repaints synchronously and then
		 * sleeps for 100 ms.
		 */
		public void run() {
			while (!stopRequested && thread == Thread.currentThread()) {
				frameCounter++;
				if (state == stateLoading) {
					if (!assets.loaded) {
						// Loading runs on a separate thread so this loop keeps repainting the
						// progress bar meanwhile. Marked loaded first, so the next frame starts no
						// second loader.
						assets.loaded = true;
						Thread loaderThread = new Thread() {
							public void run() {
								repaint();
								serviceRepaints();
								assets.loadAssets();
							}
						};
						loaderThread.start();
					}
					// State done, we loaded everything..
					if (assets.loadedCount >= 22) {
						repaint();
						serviceRepaints();
						setGameCanvas(Fly_DucksK700i.this, new GameCanvas(Fly_DucksK700i.getInstance()));
					
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						stateStartTime = System.currentTimeMillis();
						setState((byte) stateLogo);
					}
				}

				// Logo and splash each advance on their own after 2 seconds: 0 to 1, then 1 to 2,
				// the menu.
				if ((state == stateLogo || state == stateSplash) && (System.currentTimeMillis() - stateStartTime > 2000)) {
					stateStartTime = System.currentTimeMillis();
					setState((byte) (state + 1));
				}
				if ((state == stateMenu || state == stateOptions)) {
					// After 4 seconds with no key on the menu or options screen, a flight starts;
					// after that, each tick moves it one step.
					if (!cursorMoving && System.currentTimeMillis() - stateStartTime > 4000) {
						beginMove();
					} else {
						if (cursorMoving)
							stepCursor();
					}
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Splits text into lines that fit within width pixels in font. A piece ends just after a space
	 * or dash, and each newline forces a line end. For example, "ab cd" with a wide limit gives
	 * the pieces "ab " and "cd", which join into one line.
	 */
	public String[] wrapText(String text, Font font, int width) {
		int lastSpace = 0;
		boolean eolFound = false;
		String token = "";
		String tmp = "";
		Vector vec = new Vector();

		int spaceIndex = 0;
		int lineEolIndex = 0;
		int dashIndex = 0;

		int eolIndex = 0;

		int pos = 0;

		// Check the max row length and see where cuts need to be made
		eolFound = false;

		lineEolIndex = text.indexOf("\n", lastSpace);
		dashIndex = text.indexOf('-', lastSpace);

		// Go through the text and determine where to place the line breaks, space, new line or dashes
		while (pos < text.length()) {
			spaceIndex = text.indexOf(' ', pos);
			// A dash before the next space becomes the break point, and the dash stays with the
			// word before it because the piece ends one character after it.
			if (dashIndex > -1 && (spaceIndex == -1 || dashIndex < spaceIndex)) {
				spaceIndex = dashIndex;
				dashIndex = text.indexOf('-', spaceIndex + 1);
			}

			// Check for new line
			if (spaceIndex > 0 && (lineEolIndex == -1 || spaceIndex < lineEolIndex))
				eolIndex = spaceIndex + 1;
			else if (lineEolIndex > -1 && (spaceIndex == -1 || lineEolIndex < spaceIndex)) {
				// A newline before the next space ends the line. The newline character itself is
				// skipped by pos++ below.
				eolIndex = lineEolIndex;
				eolFound = true;
			} else {
				// With no space, dash or newline left, the rest of the text is the last piece and
				// ends the line.
				eolIndex = text.length();
				eolFound = true;
			}

			// Now get the token
			token = text.substring(pos, eolIndex);

			// Now are we still able to fit the text in the tmp row?
			if (font.stringWidth(tmp + token) < width) {
				tmp += token;
			} else {
				// New row required
				vec.addElement(new String(tmp));
				// A piece that does not fit starts a new row after the current row is stored. If
				// the very first piece is too wide, the stored row is empty.
				tmp = token;
			}

			// Check for new line
			pos = eolIndex;
			if (eolFound == true) {
				// Steps past the newline, stores the row, and looks up the next newline from the
				// new position.
				pos++;
				// Add the tmp string seeing it is a new line
				vec.addElement(new String(tmp));
				tmp = "";
				lineEolIndex = text.indexOf("\n", pos);
				eolFound = false;
			}
		} // while

		String result[] = new String[vec.size()];

		vec.copyInto(result);

		return result;

	}

	static public Fly_DucksK700i getInstance() {
		return instance;
	}

	public void randomizeTarget() {
		int width = assets.vampireSprite.getWidth();
		int height = assets.vampireSprite.getHeight() / 6;

		// Math.abs of the remainder gives 0 to range minus 1, which keeps half the sprite on
		// screen. For example, with width 176 and sprite width 20, targetX falls between 10 and
		// 165.
		targetX = Math.abs(gameCanvas.random.nextInt() % (screenWidth - width)) + width / 2;
		targetY = Math.abs(gameCanvas.random.nextInt() % (screenHeight - height)) + height / 2;

		// The point is then snapped to one random screen edge, so each flight ends at a border.
		if (gameCanvas.random.nextInt() % 2 == 0) {
			if (gameCanvas.random.nextInt() % 2 == 0)
				targetX = width / 2;
			else
				targetX = screenWidth - width / 2;
		} else {
			if (gameCanvas.random.nextInt() % 2 == 0)
				targetY = height / 2;
			else
				targetY = screenHeight - height / 2;
		}

		// Chooses again until the target differs from home on both axes. This keeps moveXDistance
		// and moveYDistance in stepCursor non-zero.
		if (targetX == homeX || targetY == homeY)
			randomizeTarget();
	}

	/**
	 * Turns the resting top-left home point into a centre point, using the vampire width and one
	 * sixth of its image height. It then starts a flight from there.
	 */
	public void beginMove() {

		int width = assets.vampireSprite.getWidth();
		int height = assets.vampireSprite.getHeight() / 6;

		homeX += width / 2;
		homeY += height / 2;
		cursorX = homeX;
		cursorY = homeY;
		randomizeTarget();
		cursorMoving = true;
	}

	/**
	 * Within cursorSpeed of the target on both axes, the cursor snaps to it and a new segment
	 * starts there. Otherwise it moves cursorSpeed along the longer axis and sets the other axis
	 * from the straight line between home and target. For example, from home (0,0) toward (60,30),
	 * x goes to 6 and y to 6*30/60 = 3.
	 */
	public void stepCursor() {
		int moveXDistance, moveYDistance;

		// we follow the line
		if (Math.abs(targetX - cursorX) < cursorSpeed && Math.abs(targetY - cursorY) < cursorSpeed) {
			homeX = targetX;
			homeY = targetY;
			cursorX = homeX;
			cursorY = homeY;

			randomizeTarget();
		} else {
			moveXDistance = Math.abs(targetX - homeX);
			moveYDistance = Math.abs(targetY - homeY);

			if (Math.abs(targetX - cursorX) > Math.abs(targetY - cursorY)) {
				// move in X direction
				if (targetX > cursorX)
					cursorX += cursorSpeed;
				else
					cursorX -= cursorSpeed;

				int newOffset = (Math.abs(cursorX - homeX) * moveYDistance) / moveXDistance;

				if (targetY > homeY)
					cursorY = homeY + newOffset;
				else
					cursorY = homeY - newOffset;
			} else {
				// move in Y direction
				if (targetY > cursorY)
					cursorY += cursorSpeed;
				else
					cursorY -= cursorSpeed;

				int newOffset = (Math.abs(cursorY - homeY) * moveXDistance) / moveYDistance;

				if (targetX > homeX)
					cursorX = homeX + newOffset;
				else
					cursorX = homeX - newOffset;
			}
		}
	}

	/**
	 * Static accessors for the game canvas, which stays null until loading finishes.
	 */
	public static GameCanvas getGameCanvas(Fly_DucksK700i x) {
		return x.gameCanvas;
	}

	public static GameCanvas setGameCanvas(Fly_DucksK700i x, GameCanvas gameCanvas) {
		x.gameCanvas = gameCanvas;
		return x.gameCanvas;
	}
}
