/*
 * Runs a side-scrolling shooting game on a full-screen canvas. A background thread calls
 * updateGame about every 120 ms, then repaints, while keyPressed sets movement, fires shots and
 * drives the byte field state. loadLevel fills a Vector of Target sprites for the current level
 * and enters state 0. Key presses then lead through an optional briefing (9) into play (1), the
 * pause menu (3), level end (8) or the end screens 4 to 7 with name entry. Public hooks such as
 * addScore, startHurt, startFlash, startAngelDeath, showBubble and applyBonus set countdown fields
 * that both updateGame and paint read. Play time is measured from levelStartTime, and markPause
 * and updateElapsed move that start forward over pauses.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run is the game loop. startThread creates the thread, and stopThread
 * ends it by clearing the reference that the loop compares against the current thread.
 */
public class GameCanvas
extends FullCanvas
implements Runnable
{
    /**
     * Supplies assets, the sound and option flags, the high score table, the player name, menu
     * switching and the pause-menu cursor flight fields that paint and run read.
     */
    private Fly_DucksN60 game;
    /**
     * The loop in run keeps going only while this equals the running thread, so setting it to null
     * makes that thread exit at its next check.
     */
    private Thread thread;
    private boolean stopRequested;
    /**
     * Set by pause and cleared by startThread.
     */
    private boolean paused;
    /**
     * Clock time that elapsedMillis is measured from during play; updateElapsed moves it forward
     * by the length of each pause.
     */
    private long levelStartTime;
    private long pauseStartTime;
    /**
     * Set when entering states 0, 4 and 8, so keyPressed can ignore keys that arrive too soon
     * after the screen appears.
     */
    private long stateStartTime;
    /**
     * Milliseconds played in the current level. Zero means the level clock has not started yet,
     * which setState(1), markPause and updateElapsed each test.
     */
    private int elapsedMillis;
    public Random random;
    /**
     * Counts loop ticks; paint uses it to pick the animation frame of the flying menu cursor.
     */
    public long frameCount = 0L;
    private long frameStart = 0L;
    private long frameEnd = 0L;
    private long frameTime = 0L;
    public byte state;
    private byte previousState;
    /**
     * World x shown at the screen centre: a world x maps to screen x - scrollX + getWidth() / 2.
     */
    public int scrollX;
    private Vector sprites;
    /**
     * World x and screen y of the aiming pointer; updateGame clamps both each tick.
     */
    private int playerX;
    private int playerY;
    /**
     * Ranges from 0 to 2. It selects the pointer frame and is multiplied by 10 for the shot
     * strength passed to shoot.
     */
    private int power;
    /**
     * Per-tick pointer step set by direction keys; any key release clears both components.
     */
    private int moveX;
    private int moveY;
    /**
     * One-based, so every per-level array here is read at level - 1.
     */
    private int level;
    /**
     * Half-width of each level in world units: the pointer is kept within plus or minus (length -
     * 20).
     */
    private int[] levelLengths = new int[]{250, 320, 355, 355, 88};
    /**
     * Seconds allowed per level. Its length, 5, also serves as the number of levels.
     */
    private int[] levelTimes = new int[]{60, 120, 180, 180, 60};
    /**
     * Seconds available in the current level; bonus type 2 adds 60.
     */
    private int timeLeft;
    /**
     * Score needed when the level timer ends. The last entry is also passed to spawn for kind 7
     * targets.
     */
    private int[] scoreTargets = new int[]{500, 2000, 4000, 6000, 10};
    private int score;
    private int lives;
    /**
     * Signed score change from the last addScore. Its sign picks the popup glyph and its magnitude
     * the digits drawn.
     */
    private int lastScoreDelta;
    private int popupX;
    private int popupY;
    /**
     * Ticks of the score popup left. paint counts it down, so it lasts 20 repaints.
     */
    private int popupTimer;
    /**
     * Countdowns of 16 ticks each. While any of them, or flashTimer, is positive, firing is
     * blocked.
     */
    private int hurtTimer;
    private int angelDeathTimer;
    private int timeoutTimer;
    /**
     * Seconds into the level after which the bonus cannon may appear.
     */
    private int spawnTime;
    /**
     * A single Target reused on every level. It sits at x 1000 when waiting to spawn and at 999
     * once its bonus is taken, and updateGame spawns it only at 1000 or more.
     */
    private Target cannon;
    private int flashTimer;
    /**
     * Ticks left on the projectile animation. When it runs out, updateGame calls startHurt.
     */
    private int bubbleTimer;
    private int bubbleX;
    private int bubbleY;
    /**
     * Time of the last key press. Multi-tap name entry and the 4000 ms idle check in the pause
     * menu both compare against it.
     */
    private long lastKeyTime = 0L;
    /**
     * Digit of the previous name-entry key, or -1 when the last key was not a digit.
     */
    private int lastDigit;
    /**
     * Position within the current digit key's letter list during multi-tap entry.
     */
    private int letterIndex;
    /**
     * Letters cycled by each digit key in multi-tap order. The last entry of each row is the digit
     * itself and is never lower-cased.
     */
    private byte[][] keyLetters = new byte[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Toggled by keyCode -50. When false, letters are turned to lower case by adding 32 to their
     * upper-case code.
     */
    private boolean uppercase = false;
    /**
     * Longest player name. At this length a new letter replaces the last one instead of being
     * appended.
     */
    private byte maxNameLength = (byte)8;
    private String[] menuItems = new String[]{"Continue Game", "End Game"};
    private int menuIndex;
    /**
     * Wrapped text for each enemy description of the current level, rebuilt each time state 9 is
     * entered.
     */
    private String[][] briefingLines;
    /**
     * Number of briefing pages for each level; FIRE on the last page starts play.
     */
    private int[] briefingPageCounts = new int[]{2, 2, 1, 1, 1};
    private int briefingPage;

    /**
     * Creates the reusable cannon once, with frame 0 of the power-up strip and kind 10, before any
     * level is loaded.
     */
    public GameCanvas(Fly_DucksN60 game) {
        this.game = game;
        this.cannon = new Target(this, 0);
        this.cannon.setFrames(this.getResources().powerups, 3, new byte[]{0}, new byte[]{0});
        this.cannon.kind = 10;
        this.random = new Random();
    }

    /**
     * Stops every sound first so that only one plays at a time. Index 0 is played with argument 0
     * and any other index with 1. Any exception is swallowed, so a sound failure never interrupts
     * the caller, and nothing plays while sound is switched off.
     */
    public void playSound(int index) {
        if (!this.game.isSoundOn()) {
            return;
        }
        try {
            for (int i = 0; i < this.game.assets.sounds.length; ++i) {
                this.game.assets.sounds[i].stop();
            }
            if (index == 0) {
                this.game.assets.sounds[index].play(0);
                return;
            }
            this.game.assets.sounds[index].play(1);
        }
        catch (Exception ex) {
            return;
        }
    }

    public GameResources getResources() {
        return this.game.assets;
    }

    /**
     * Draws in a fixed back-to-front order: white fill, level scenery, sprites, status table,
     * pointer, damage overlay, messages, flash, projectile, then the overlay for the current
     * state. Each later layer covers the earlier ones.
     */
    public void paint(Graphics g) {
        this.resetClip(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.level == 1) {
            // Tiles the background across the screen, with the tile offset set by scrollX modulo
            // the tile width. For a width of 40 and scrollX 55 the tiles start at -55, -15, 25 and
            // so on. For scrollX -15 the remainder is -15, so the tiles shift right and the i = -1
            // tile fills the left edge.
            for (int i = -1; i < 6; ++i) {
                g.drawImage(this.getResources().level1Background, i * this.getResources().level1Background.getWidth() - this.scrollX % this.getResources().level1Background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            Image image = this.getResources().level1WindowLeft;
            // Screen extents of an image centred on world x 0. The window is drawn only when this
            // span overlaps the screen.
            int left = 0 - this.scrollX + this.getWidth() / 2 - this.getResources().level1WindowLeft.getWidth() / 2;
            int right = 0 - this.scrollX + this.getWidth() / 2 + this.getResources().level1WindowLeft.getWidth() / 2;
            if (left < this.getWidth() && right > 0) {
                g.drawImage(this.getResources().level1WindowLeft, 0 - this.scrollX + this.getWidth() / 2, 16, Graphics.HCENTER | Graphics.TOP);
            }
            for (int i = 0; i < 4; ++i) {
                image = this.getResources().level1PillarLeft;
                if (i > 1) {
                    image = this.getResources().level1PillarRight;
                }
                // Gives world x positions -220, -110, 110 and 220: the i / 2 term adds an extra
                // 110 from i = 2 on, which skips the centre.
                int x = -220 + 110 * i + i / 2 * 110;
                left = x - this.scrollX + this.getWidth() / 2 - image.getWidth() / 2;
                right = x - this.scrollX + this.getWidth() / 2 + image.getWidth() / 2;
                if (left >= this.getWidth() || right <= 0) continue;
                g.drawImage(image, x - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.level == 2) {
            for (int i = -1; i < 6; ++i) {
                g.drawImage(this.getResources().level1Background, i * this.getResources().level1Background.getWidth() - this.scrollX % this.getResources().level1Background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(this.getResources().level1FlagBar, -this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 2; ++i) {
                Image image = this.getResources().level1WindowLeft;
                if (i > 0) {
                    image = this.getResources().level1WindowRight;
                }
                // Places the two windows at world x -200 and 200.
                int x = -200 + 400 * i;
                int left = x - this.scrollX + this.getWidth() / 2 - image.getWidth() / 2;
                int right = x - this.scrollX + this.getWidth() / 2 + image.getWidth() / 2;
                if (left >= this.getWidth() || right <= 0) continue;
                g.drawImage(image, x - this.scrollX + this.getWidth() / 2, 16, Graphics.HCENTER | Graphics.TOP);
            }
            for (int i = 0; i < 4; ++i) {
                Image image = this.getResources().level1PillarLeft;
                if (i > 1) {
                    image = this.getResources().level1PillarRight;
                }
                // Places pillars at world x -300, -100, 100 and 300; the first two use the left
                // image and the last two the right one.
                int x = -300 + 200 * i;
                int left = x - this.scrollX + this.getWidth() / 2 - image.getWidth() / 2;
                int right = x - this.scrollX + this.getWidth() / 2 + image.getWidth() / 2;
                if (left >= this.getWidth() || right <= 0) continue;
                g.drawImage(image, x - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.level == 3) {
            for (int i = -1; i < 9; ++i) {
                g.drawImage(this.getResources().level2Background, i * this.getResources().level2Background.getWidth() - this.scrollX % this.getResources().level2Background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            // Anchored by its left edge at world x -length, the left end of the level.
            g.drawImage(this.getResources().level2SpiralStairs, -this.levelLengths[this.level - 1] - this.scrollX + this.getWidth() / 2, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 4; ++i) {
                Image image = this.getResources().level2PillarLeft;
                if (i > 1) {
                    image = this.getResources().level2PillarRight;
                }
                // Places pillars at world x -140, 0, 140 and 280.
                int x = -140 + 140 * i;
                int left = x - this.scrollX + this.getWidth() / 2 - image.getWidth() / 2;
                int right = x - this.scrollX + this.getWidth() / 2 + image.getWidth() / 2;
                if (left >= this.getWidth() || right <= 0) continue;
                g.drawImage(image, x - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.level == 4) {
            for (int i = -1; i < 9; ++i) {
                g.drawImage(this.getResources().level2Background, i * this.getResources().level2Background.getWidth() - this.scrollX % this.getResources().level2Background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(this.getResources().level2Stairs, 0 - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.getResources().level2SpiralStairs, -this.levelLengths[this.level - 1] - this.scrollX + this.getWidth() / 2, 0, Graphics.LEFT | Graphics.TOP);
            // This mirrored stair is anchored by its right
            // edge at +length, opposite the left one anchored at -length.
            DirectUtils.getDirectGraphics(g).drawImage(this.getResources().level2SpiralStairs, this.levelLengths[this.level - 1] - this.scrollX + this.getWidth() / 2, 0, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            for (int i = 0; i < 2; ++i) {
                Image image = this.getResources().level2PillarLeft;
                if (i > 0) {
                    image = this.getResources().level2PillarRight;
                }
                // Places the two pillars at world x -120 and 120.
                int x = -120 + 240 * i;
                int left = x - this.scrollX + this.getWidth() / 2 - image.getWidth() / 2;
                int right = x - this.scrollX + this.getWidth() / 2 + image.getWidth() / 2;
                if (left >= this.getWidth() || right <= 0) continue;
                g.drawImage(image, x - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.level == 5) {
            // The last level uses one centred background image and no tiling.
            g.drawImage(this.getResources().level3Background, 0 - this.scrollX + this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        // Sprites are drawn in Vector order, so later elements appear on top. The fire code in
        // keyPressed tests them from the end, so the topmost sprite is hit first.
        Enumeration e = this.sprites.elements();
        while (e.hasMoreElements()) {
            Target target = (Target)e.nextElement();
            target.draw(g);
        }
        g.drawImage(this.getResources().statusTable, this.getWidth() / 2, this.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        // The pointer image holds three frames stacked vertically, chosen by power. Its height / 2
        // / 3 is half a frame, so the visible frame is centred on playerY. For an image 60 high, y
        // is playerY - 10 and the clip is 20 high.
        int x = this.playerX - this.getResources().gunPointer.getWidth() / 2 - this.scrollX + this.getWidth() / 2;
        int y = this.playerY - this.getResources().gunPointer.getHeight() / 2 / 3;
        this.setClipRect(g, x, y, this.getResources().gunPointer.getWidth(), this.getResources().gunPointer.getHeight() / 3);
        g.drawImage(this.getResources().gunPointer, x, y - this.getResources().gunPointer.getHeight() / 3 * this.power, Graphics.LEFT | Graphics.TOP);
        this.resetClip(g);
        // Tiles the damage image in a 2 by 3 grid over the screen while a hurt or angel-death
        // countdown runs.
        if (this.hurtTimer > 0 || this.angelDeathTimer > 0) {
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 3; ++j) {
                    g.drawImage(this.getResources().damageScreen, i * this.getResources().damageScreen.getWidth(), j * this.getResources().damageScreen.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Only one message set shows at a time. The drained text shows when a hurt will use up the
        // last life, then the angel-death text, then the time-up text.
        if (this.hurtTimer > 0 && this.lives == 1) {
            for (int i = 0; i < GameMessages.drainedMessages.length; ++i) {
                this.drawOutlinedString(g, GameMessages.drainedMessages[i], this.getWidth() / 2, 75 + i * 20, Graphics.HCENTER | Graphics.TOP, 0);
            }
        } else if (this.angelDeathTimer > 0) {
            for (int i = 0; i < GameMessages.angelDeadMessages.length; ++i) {
                this.drawOutlinedString(g, GameMessages.angelDeadMessages[i], this.getWidth() / 2, 75 + i * 20, Graphics.HCENTER | Graphics.TOP, 0);
            }
        } else if (this.timeoutTimer > 0) {
            for (int i = 0; i < GameMessages.timeUpMessages.length; ++i) {
                this.drawOutlinedString(g, GameMessages.timeUpMessages[i], this.getWidth() / 2, 75 + i * 20, Graphics.HCENTER | Graphics.TOP, 0);
            }
        }
        if (this.flashTimer > 0) {
            g.drawImage(this.getResources().level2Flash, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (this.bubbleTimer > 0) {
            // The projectile image has 4 frames. Counting bubbleTimer down from 7 to 1 gives
            // frames 0, 0, 1, 1, 2, 2, 3.
            int frame = 3 - this.bubbleTimer / 2;
            int count = 4;
            Image image = this.getResources().level3Projectile;
            x = this.bubbleX - image.getWidth() / 2 - this.scrollX + this.getWidth() / 2;
            y = this.bubbleY - image.getHeight() / 2 / count;
            this.setClipRect(g, x, y, image.getWidth(), image.getHeight() / count);
            g.drawImage(image, x, y - image.getHeight() / count * frame, Graphics.LEFT | Graphics.TOP);
            this.resetClip(g);
        }
        if (this.state == 0) {
            this.fillTranslucentRect(g, this.getWidth() / 2 - 60, 55, this.getWidth() / 2 + 60, 150);
            g.setColor(0);
            g.drawRect(this.getWidth() / 2 - 60, 55, 120, 95);
            g.drawRect(this.getWidth() / 2 - 60 + 1, 55 + 1, 118, 93);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            int textX = this.getWidth() / 2;
            int textY = 60;
            int dy = 17;
            // Formats the level time as m:ss. For 60 seconds the minutes are 1 and the seconds 0,
            // which is below 10, so a "0" is put in front and the text is "1:00".
            String[] lines = GameMessages.getGoalText(this.level, this.scoreTargets[this.level - 1], this.levelTimes[this.level - 1] / 60 + ":" + (this.levelTimes[this.level - 1] % 60 < 10 ? "0" : "") + this.levelTimes[this.level - 1] % 60);
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], textX, textY + i * dy, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Briefing box. Each level and page pair draws an icon beside a block of wrapped text, and
        // text blocks are moved sideways so they do not cover the icon.
        if (this.state == 9) {
            this.fillTranslucentRect(g, this.getWidth() / 2 - 88, 35, this.getWidth() / 2 + 88, 190);
            g.setColor(0);
            g.drawRect(this.getWidth() / 2 - 88, 35, 175, 155);
            g.drawRect(this.getWidth() / 2 - 88 + 1, 35 + 1, 173, 153);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            int lineX = 60;
            int lineY = 39;
            int dy = 14;
            g.setColor(0);
            g.drawString("Level " + this.level, this.getWidth() / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            lineY += 18;
            // The two blocks of a page sit one below the other, with their icons on opposite sides
            // of the box.
            if (this.level == 1 && this.briefingPage == 0) {
                g.drawImage(this.game.assets.iconImages[0], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[0].length; ++i) {
                    g.drawString(this.briefingLines[0][i], this.getWidth() / 2 + 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
                lineY += 8;
                DirectUtils.getDirectGraphics(g).drawImage(this.game.assets.iconImages[1], this.getWidth() - 17, lineY, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                for (int i = 0; i < this.briefingLines[1].length; ++i) {
                    g.drawString(this.briefingLines[1][i], this.getWidth() / 2 - 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 1 && this.briefingPage == 1) {
                g.drawImage(this.game.assets.iconImages[3], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[2].length; ++i) {
                    g.drawString(this.briefingLines[2][i], this.getWidth() / 2 + 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
                lineY += 8;
                g.drawImage(this.game.assets.iconImages[8], this.getWidth() - 17, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[3].length; ++i) {
                    g.drawString(this.briefingLines[3][i], this.getWidth() / 2 - 5, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 2 && this.briefingPage == 0) {
                lineY += 8;
                g.drawImage(this.game.assets.iconImages[9], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[0].length; ++i) {
                    g.drawString(this.briefingLines[0][i], this.getWidth() / 2 + 5, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
                lineY += 16;
                g.drawImage(this.game.assets.iconImages[10], this.getWidth() - 17, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[1].length; ++i) {
                    g.drawString(this.briefingLines[1][i], this.getWidth() / 2 - 5, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 2 && this.briefingPage == 1) {
                lineY += 16;
                g.drawImage(this.game.assets.iconImages[6], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[2].length; ++i) {
                    g.drawString(this.briefingLines[2][i], this.getWidth() / 2 + 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 3) {
                lineY += 16;
                g.drawImage(this.game.assets.iconImages[7], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[0].length; ++i) {
                    g.drawString(this.briefingLines[0][i], this.getWidth() / 2 + 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 4) {
                lineY += 16;
                DirectUtils.getDirectGraphics(g).drawImage(this.game.assets.iconImages[5], this.getWidth() - 17, lineY, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                for (int i = 0; i < this.briefingLines[0].length; ++i) {
                    g.drawString(this.briefingLines[0][i], this.getWidth() / 2 - 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
            if (this.level == 5) {
                lineY += 16;
                g.drawImage(this.game.assets.iconImages[4], 0 + lineX - 43, lineY, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < this.briefingLines[0].length; ++i) {
                    g.drawString(this.briefingLines[0][i], this.getWidth() / 2 + 10, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += dy;
                }
            }
        }
        // Pause menu. The cursor image holds 8 frames stacked vertically, and frame 0 is drawn
        // beside the selected item.
        if (this.state == 3) {
            this.fillTranslucentRect(g, this.getWidth() / 2 - 65, 75, this.getWidth() / 2 + 65, 130);
            g.setColor(0);
            g.drawRect(this.getWidth() / 2 - 65, 75, 130, 55);
            g.drawRect(this.getWidth() / 2 - 65 + 1, 75 + 1, 128, 53);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            int itemX = 55;
            int itemY = 85;
            int dy = 17;
            for (int i = 0; i < this.menuItems.length; ++i) {
                g.drawString(this.menuItems[i], itemX, itemY + i * dy + 2, Graphics.LEFT | Graphics.TOP);
            }
            itemX = itemX - 8 - this.game.assets.cursor.getWidth();
            itemY = itemY + this.menuIndex * dy - 4;
            int frameHeight = this.game.assets.cursor.getHeight() / 8;
            int frame = 0;
            // While no flight runs, the cursor's resting spot is saved in game.cursorX and
            // cursorY. During a flight it is drawn at game.currentX and currentY with frames 1 to
            // 7 cycling on frameCount.
            if (!this.game.flying) {
                this.game.cursorX = itemX;
                this.game.cursorY = itemY;
            } else {
                itemX = this.game.currentX - this.game.assets.cursor.getWidth() / 2;
                // Subtracting height / 16, half of a frame, centres the frame vertically on
                // currentY.
                itemY = this.game.currentY - this.game.assets.cursor.getHeight() / 16;
                frame = (int)(this.frameCount % 7L) + 1;
            }
            this.setClipRect(g, itemX, itemY, this.game.assets.cursor.getWidth(), frameHeight);
            // Mirrors the cursor while the flight target lies at or left of the resting spot.
            if (this.game.flying && this.game.targetX <= this.game.cursorX) {
                DirectUtils.getDirectGraphics(g).drawImage(this.game.assets.cursor, itemX, itemY - frameHeight * frame, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(this.game.assets.cursor, itemX, itemY - frameHeight * frame, Graphics.LEFT | Graphics.TOP);
            }
            this.resetClip(g);
        }
        // In-play status bar. The numbers strip has 14 frames; frames 10 and 11 are chosen by the
        // sign of the score change, and 13 and 12 are drawn around the minutes.
        if (this.state == 1) {
            if (this.popupTimer > 0) {
                --this.popupTimer;
                int popupScreenX = this.popupX - this.scrollX + this.getWidth() / 2;
                int popupScreenY = this.popupY - 16;
                if (this.lastScoreDelta > 0) {
                    this.drawDigit(g, 10, popupScreenX, popupScreenY);
                } else {
                    this.drawDigit(g, 11, popupScreenX, popupScreenY);
                }
                // Draws one, two or three digits by size. A change of 1000 or more is cut to its
                // last three digits, for example 1234 shows as 234.
                if (Math.abs(this.lastScoreDelta) < 10) {
                    this.drawNumber(g, Math.abs(this.lastScoreDelta), popupScreenX + 12, popupScreenY, 1);
                } else if (Math.abs(this.lastScoreDelta) < 100) {
                    this.drawNumber(g, Math.abs(this.lastScoreDelta), popupScreenX + 12, popupScreenY, 2);
                } else {
                    this.drawNumber(g, Math.abs(this.lastScoreDelta), popupScreenX + 12, popupScreenY, 3);
                }
            }
            // Hearts are laid out from the right edge leftwards, one per life.
            for (int i = 0; i < this.lives; ++i) {
                g.drawImage(this.getResources().heart, this.getWidth() - 4 - (this.getResources().heart.getWidth() + 2) * i, 193, Graphics.RIGHT | Graphics.TOP);
            }
            this.drawNumber(g, this.score, 2, 193, 4);
            // Seconds left, floored at 0. With timeLeft 120 and 75,500 ms played, 120 - 75 = 45
            // shows as minutes 0 and seconds 45.
            int timeRemaining = this.timeLeft - this.elapsedMillis / 1000;
            if (timeRemaining < 0) {
                timeRemaining = 0;
            }
            this.drawDigit(g, 13, 60, 193);
            this.drawNumber(g, timeRemaining / 60, 74, 193, 1);
            this.drawDigit(g, 12, 84, 193);
            this.drawNumber(g, timeRemaining % 60, 93, 193, 2);
        }
        // Level-complete screen. It prints one fewer line than levelCompleteMessages holds. On
        // level 4 the second-to-last slot shows the last message instead, and message 2 has the
        // level number and "!" added.
        if (this.state == 8) {
            g.drawImage(this.getResources().clearLevel, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0);
            int i = 0;
            while (i < GameMessages.levelCompleteMessages.length - 1) {
                int messageIndex = i;
                if (this.level == 4 && messageIndex == GameMessages.levelCompleteMessages.length - 2) {
                    ++messageIndex;
                }
                String message = GameMessages.levelCompleteMessages[messageIndex];
                if (messageIndex == 2) {
                    message = message + this.level + "!";
                }
                g.drawString(message, this.getWidth() / 2, 56 + i * 20, Graphics.HCENTER | Graphics.TOP);
                ++i;
            }
        }
        if (this.state == 4) {
            g.drawImage(this.getResources().gameOver, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // States 5 and 7 show the name being typed over the end image, with a Select soft key that
        // commits it in keyPressed.
        if (this.state == 5) {
            g.drawImage(this.getResources().gameOver, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            this.drawOutlinedString(g, "Enter your name:", this.getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP, 0);
            this.drawOutlinedString(g, this.game.playerName, this.getWidth() / 2, 100, Graphics.HCENTER | Graphics.TOP, 0);
            this.game.canvas.drawLeftSoftKey(g, "Select");
        }
        if (this.state == 6) {
            g.drawImage(this.getResources().youWon, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (this.state == 7) {
            g.drawImage(this.getResources().youWon, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            this.drawOutlinedString(g, "Enter your name:", this.getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP, 0);
            this.drawOutlinedString(g, this.game.playerName, this.getWidth() / 2, 100, Graphics.HCENTER | Graphics.TOP, 0);
            this.game.canvas.drawLeftSoftKey(g, "Select");
        }
    }

    /**
     * Writes n as a fixed count of digits, padding with leading zeros and dropping higher digits.
     * For n = 345 and 3 digits the divisors are 100, 10 and 1, giving 3, 4 and 5; n = 7 with 2
     * digits shows as 07. Glyphs are spaced at the strip width minus 2 pixels.
     */
    private void drawNumber(Graphics g, int n, int x, int y, int digits) {
        for (int i = 0; i < digits; ++i) {
            int power = 1;
            for (int j = 0; j < digits - i - 1; ++j) {
                power *= 10;
            }
            this.drawDigit(g, n / power % 10, x + (this.getResources().numbers.getWidth() - 2) * i, y);
        }
    }

    /**
     * The numbers image is 14 glyphs stacked vertically. It is clipped to one glyph height and
     * shifted up by digit glyph heights so only that glyph shows.
     */
    public void drawDigit(Graphics g, int digit, int x, int y) {
        this.setClipRect(g, x, y, this.getResources().numbers.getWidth(), this.getResources().numbers.getHeight() / 14);
        g.drawImage(this.getResources().numbers, x, y - this.getResources().numbers.getHeight() / 14 * digit, Graphics.LEFT | Graphics.TOP);
        this.resetClip(g);
    }

    /**
     * Takes two corners rather than a width and height, and fills the rectangle as a four-point
     * polygon so the colour's alpha can be used.
     */
    public void fillTranslucentRect(Graphics g, int x1, int y1, int x2, int y2) {
        int[] x = new int[]{x1, x2, x2, x1};
        int[] y = new int[]{y1, y1, y2, y2};
        // ARGB 0xBBFFFFFF: semi-transparent white
        DirectUtils.getDirectGraphics(g).fillPolygon(x, 0, y, 0, 4, 0xBBFFFFFF);
    }

    /**
     * Draws the text four times in the given colour, each offset one pixel diagonally, then
     * restores the previous colour for the centred copy on top, which gives an outline.
     */
    public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color) {
        int color2 = g.getColor();
        g.setColor(color);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color2);
        g.drawString(text, x, y, anchor);
    }

    /**
     * setClip sets the rectangle and clipRect intersects it with the same rectangle, so the clip
     * ends up as exactly this rectangle.
     */
    public void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    /**
     * Restores a full-screen clip; every clipped sprite draw here is followed by this call.
     */
    public void resetClip(Graphics g) {
        this.setClipRect(g, 0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Key handling runs as a chain of state checks, and several of them do not return. A key that
     * moves state 4 to state 5, for example, also reaches the name-entry block below in the same
     * press.
     */
    public void keyPressed(int keyCode) {
        int action = this.game.canvas.mapKeyToAction(keyCode);
        long previousKeyTime = this.lastKeyTime;
        this.lastKeyTime = System.currentTimeMillis();
        // While the pause-menu cursor is flying, any key only stops the flight. lastKeyTime has
        // already been updated, which restarts the 4000 ms idle wait in run.
        if (this.game.flying) {
            this.game.flying = false;
            return;
        }
        // Keys within 500 ms of entering state 4 are ignored. stateStartTime is set in
        // showGameOver.
        if (this.state == 4 && System.currentTimeMillis() - this.stateStartTime > 500L) {
            // Goes to name entry if the score qualifies for the high score table; otherwise the
            // loop stops and the main menu is shown.
            if (this.game.highscores.qualifies(this.score)) {
                this.setState((byte)5);
            } else {
                this.stopThread();
                this.playSound(0);
                this.game.showMenu();
            }
        }
        // From the goal screen, a level whose option is on shows the briefing first. Otherwise
        // play starts, provided more than 100 ms have passed since the screen appeared.
        if (this.state == 0) {
            if (!this.game.isOptionOn(this.level)) {
                if (System.currentTimeMillis() - this.stateStartTime > 100L) {
                    this.setState((byte)1);
                }
            } else {
                this.setState((byte)9);
            }
            return;
        }
        if (this.state == 9) {
            // Moves between briefing pages and stays within 0..briefingPageCounts[level-1]-1.
            if ((action == Canvas.DOWN || action == Canvas.RIGHT) && this.briefingPage < this.briefingPageCounts[this.level - 1] - 1) {
                ++this.briefingPage;
            }
            if ((action == Canvas.UP || action == Canvas.LEFT) && this.briefingPage > 0) {
                --this.briefingPage;
            }
            // FIRE also moves to the next page. With 2 pages, FIRE on page 0 goes to page 1 and
            // FIRE on page 1 reaches 2, which disables the level's option so later visits skip the
            // briefing, then starts play.
            if (action == Canvas.FIRE && ++this.briefingPage >= this.briefingPageCounts[this.level - 1]) {
                this.game.disableOption(this.level);
                this.setState((byte)1);
            }
            return;
        }
        // updateGame enters state 8 only when level is below 5, so this increment never goes past
        // 5; loadLevel then shows the next level's goal screen.
        if (this.state == 8 && System.currentTimeMillis() - this.stateStartTime > 1000L) {
            ++this.level;
            if (this.level <= this.levelTimes.length) {
                this.loadLevel();
            }
        }
        if (this.state == 5 || this.state == 7) {
            // multi-tap name entry on the number keys
            if (keyCode == -50) {
                this.uppercase = !this.uppercase;
            }
            String name = this.game.playerName;
            // keyCode -8 deletes the last character, if there is one.
            if (keyCode == -8 && name.length() > 0) {
                name = name.substring(0, name.length() - 1);
            }
            int previousDigit = this.lastDigit;
            this.lastDigit = -1;
            // Key codes 48 to 57 are the characters '0' to '9'.
            if (keyCode >= 48 && keyCode < 58) {
                this.lastDigit = keyCode - 48;
            }
            if (this.lastDigit >= 0) {
                boolean insert;
                // A new letter starts on the first key ever, after a gap of more than 1000 ms, or
                // when the digit differs from the last one. Otherwise the same key cycles its
                // letters. Pressing 2 quickly gives a, then b, then c, then 2, then wraps to a.
                if (previousKeyTime == 0L || System.currentTimeMillis() - previousKeyTime > 1000L || this.lastDigit != previousDigit) {
                    this.letterIndex = -1;
                }
                if (++this.letterIndex >= this.keyLetters[this.lastDigit].length) {
                    this.letterIndex = 0;
                }
                insert = true;
                // Not inserting means the last character is replaced. This happens while cycling a
                // key and also when the name is already 8 long.
                if (name.length() == this.maxNameLength) {
                    insert = false;
                }
                if (System.currentTimeMillis() - previousKeyTime <= 1000L && this.lastDigit == previousDigit) {
                    insert = false;
                }
                if (!insert) {
                    name = name.substring(0, name.length() - 1);
                }
                if (this.uppercase || this.letterIndex == this.keyLetters[this.lastDigit].length - 1) {
                    name = name + (char)this.keyLetters[this.lastDigit][this.letterIndex];
                } else {
                    name = name + (char)(this.keyLetters[this.lastDigit][this.letterIndex] + 32);
                }
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.game.playerName = name;
            // keyCode -6 stores the name and score in the high score table, stops the loop and
            // returns to the main menu.
            if (keyCode == -6) {
                this.game.highscores.add(this.game.playerName, this.score);
                this.stopThread();
                this.playSound(0);
                this.game.showMenu();
            }
        }
        // keyCode -7 during play opens the pause menu with its first item selected.
        if (keyCode == -7 && this.state == 1) {
            this.menuIndex = 0;
            this.setState((byte)3);
            return;
        }
        if (this.state == 3) {
            // Item 0 resumes play; setState(1) restarts the clock offset and the thread. Item 1
            // stops the loop and shows the main menu.
            if (keyCode == -6 || action == Canvas.FIRE) {
                switch (this.menuIndex) {
                    case 0: {
                        this.setState((byte)1);
                        break;
                    }
                    case 1: {
                        this.stopThread();
                        this.playSound(0);
                        this.game.showMenu();
                    }
                }
            } else if (action == Canvas.UP) {
                // UP and DOWN move the selection and stop at the first and last items.
                this.menuIndex = this.menuIndex > 0 ? this.menuIndex - 1 : 0;
            } else if (action == Canvas.DOWN) {
                this.menuIndex = this.menuIndex < this.menuItems.length - 1 ? this.menuIndex + 1 : this.menuItems.length - 1;
            }
            return;
        }
        if (this.state == 1) {
            // Direction keys give a step of 9 pixels per tick on one axis. Actions 101 to 104 give
            // diagonal steps of 6 on each axis.
            if (action == Canvas.LEFT) {
                this.moveX = -9;
                this.moveY = 0;
            }
            if (action == Canvas.RIGHT) {
                this.moveX = 9;
                this.moveY = 0;
            }
            if (action == Canvas.UP) {
                this.moveX = 0;
                this.moveY = -9;
            }
            if (action == Canvas.DOWN) {
                this.moveX = 0;
                this.moveY = 9;
            }
            if (action == 101) {
                this.moveX = -6;
                this.moveY = -6;
            }
            if (action == 102) {
                this.moveX = 6;
                this.moveY = -6;
            }
            if (action == 103) {
                this.moveX = -6;
                this.moveY = 6;
            }
            if (action == 104) {
                this.moveX = 6;
                this.moveY = 6;
            }
            // Fire does nothing during any hurt, angel death, time-up or flash countdown. The power
            // passed to shoot is 0, 10 or 20.
            if (this.hurtTimer <= 0 && this.angelDeathTimer <= 0 && this.timeoutTimer <= 0 && this.flashTimer <= 0 && action == Canvas.FIRE) {
                this.playSound(2);
                // Once one shoot call returns true, the remaining sprites are skipped, so a shot
                // hits at most one target and the last-drawn one is tried first.
                boolean hit = false;
                for (int i = 0; i < this.sprites.size(); ++i) {
                    if (hit) continue;
                    hit = ((Target)this.sprites.elementAt(this.sprites.size() - i - 1)).shoot(this.playerX, this.playerY, this.power * 10);
                }
            }
        }
    }

    /**
     * Any release stops the pointer, even if another direction key is still held.
     */
    public void keyReleased(int keyCode) {
        this.moveX = 0;
        this.moveY = 0;
    }

    /**
     * Resets score, lives and power for a new run and loads level 1. The loop itself is started by
     * showNotify or setState(1).
     */
    public void newGame() {
        this.state = 0;
        this.level = 1;
        this.score = 0;
        this.lives = 3;
        this.power = 0;
        this.loadLevel();
    }

    /**
     * Resets every per-level field, then builds a new sprite Vector for the current level and
     * enters state 0, which spawns each sprite.
     */
    public void loadLevel() {
        int i;
        this.timeLeft = this.levelTimes[this.level - 1];
        this.elapsedMillis = 0;
        this.scrollX = 0;
        this.playerX = 0;
        this.playerY = 100;
        this.moveX = 0;
        this.moveY = 0;
        this.popupTimer = 0;
        this.hurtTimer = 0;
        this.angelDeathTimer = 0;
        this.flashTimer = 0;
        this.bubbleTimer = 0;
        this.timeoutTimer = 0;
        // (r % T) / 3 lies between -(T-1)/3 and (T-1)/3 before Math.abs. For T = 60 this gives 15
        // plus 0 to 19, so the bonus appears between 15 and 34 seconds in.
        this.spawnTime = this.levelTimes[this.level - 1] / 4 + Math.abs(this.random.nextInt() % this.levelTimes[this.level - 1] / 3);
        // Moving the cannon back to 1000 lets it spawn again this level, even after a bonus was
        // taken on the previous one.
        this.cannon.setPosition(1000, this.cannon.posY);
        if (this.level == 1) {
            // Sprites are added in drawing order: fixed scenery targets first, then the cannon,
            // then the moving figures, so the figures are drawn on top and are tested first when
            // firing.
            this.sprites = new Vector();
            int[] shieldTargets = new int[]{-220, -110, 110, 220};
            for (i = 0; i < shieldTargets.length; ++i) {
                Target shield = new Target(this, -25, 25);
                shield.setPosition(shieldTargets[i], 95);
                shield.setFrames(this.getResources().level1Shield, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(shield);
            }
            this.cannon.setPosition(1000, 170);
            this.sprites.addElement(this.cannon);
            for (i = 0; i < 3; ++i) {
                Target duck = new Target(this, 25);
                duck.kind = 1;
                duck.setFrames(this.getResources().duckImages[0], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
                this.sprites.addElement(duck);
            }
            Target vampire = new Target(this, 50);
            vampire.kind = 2;
            vampire.setFrames(this.getResources().duckImages[1], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
            this.sprites.addElement(vampire);
            Target peasant = new Target(this, -25);
            peasant.kind = 3;
            peasant.setFrames(this.getResources().duckImages[3], 4, new byte[]{0}, new byte[]{1, 2, 3});
            this.sprites.addElement(peasant);
        }
        if (this.level == 2) {
            this.sprites = new Vector();
            Target flag = new Target(this, 5);
            flag.setPosition(0, 48);
            flag.setFrames(this.getResources().level1Flag, 2, new byte[]{0}, new byte[]{1});
            this.sprites.addElement(flag);
            // The two shields use the inner pair, -65 and 65, higher up, while the armour uses all
            // six positions lower down.
            int[] shieldTargets = new int[]{-290, -135, -65, 65, 135, 290};
            for (i = 0; i < 2; ++i) {
                Target shield = new Target(this, -25, 25);
                shield.setPosition(shieldTargets[i + 2], 65);
                shield.setFrames(this.getResources().level1Shield, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(shield);
            }
            for (i = 0; i < shieldTargets.length; ++i) {
                Target armor = new Target(this, -25, 25);
                armor.setPosition(shieldTargets[i], 137);
                armor.setFrames(this.getResources().level1Armor, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(armor);
            }
            for (i = 0; i < 4; ++i) {
                Target candeleer = new Target(this, 0, 25);
                candeleer.setPosition(-300 + 200 * i, 80);
                candeleer.setFrames(this.getResources().level1Candeleer, 6, new byte[]{0, 1, 2, 3, 4}, new byte[]{5});
                this.sprites.addElement(candeleer);
            }
            this.cannon.setPosition(1000, 170);
            this.sprites.addElement(this.cannon);
            for (i = 0; i < 4; ++i) {
                Target duck = new Target(this, 25);
                duck.kind = 1;
                duck.setFrames(this.getResources().duckImages[0], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
                this.sprites.addElement(duck);
            }
            Target vampire = new Target(this, 50);
            vampire.kind = 2;
            vampire.setFrames(this.getResources().duckImages[1], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
            this.sprites.addElement(vampire);
            for (i = 0; i < 2; ++i) {
                Target peasant = new Target(this, -50);
                peasant.kind = 3;
                peasant.setFrames(this.getResources().duckImages[3], 4, new byte[]{0}, new byte[]{1, 2, 3});
                this.sprites.addElement(peasant);
            }
            Target angel = new Target(this, 0);
            angel.kind = 4;
            angel.setFrames(this.getResources().duckImages[6], 1, new byte[]{0}, new byte[]{0});
            this.sprites.addElement(angel);
        }
        if (this.level == 3) {
            this.sprites = new Vector();
            int[] shieldTargets = new int[]{-210, -70, 70, 210};
            for (i = 0; i < shieldTargets.length; ++i) {
                Target shield = new Target(this, -25, 25);
                shield.setPosition(shieldTargets[i], 105);
                shield.setFrames(this.getResources().level2Shield, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(shield);
            }
            for (i = 0; i < shieldTargets.length; ++i) {
                Target armor = new Target(this, -25, 25);
                // The armour sits at -140, 0, 140 and 280, the same world x positions as this
                // level's pillars.
                armor.setPosition(-140 + 140 * i, 137);
                armor.setFrames(this.getResources().level2Armor, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(armor);
            }
            for (i = 0; i < 2; ++i) {
                Target candeleer = new Target(this, 0, 25);
                candeleer.setPosition(-140 + 140 * i, 80);
                candeleer.setFrames(this.getResources().level2Candeleer, 6, new byte[]{0, 1, 2, 3, 4}, new byte[]{5});
                this.sprites.addElement(candeleer);
            }
            this.cannon.setPosition(1000, 170);
            this.sprites.addElement(this.cannon);
            for (i = 0; i < 4; ++i) {
                Target duck = new Target(this, 25);
                duck.kind = 1;
                duck.setFrames(this.getResources().duckImages[0], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
                this.sprites.addElement(duck);
            }
            Target vampire = new Target(this, 50);
            vampire.kind = 2;
            vampire.setFrames(this.getResources().duckImages[1], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
            this.sprites.addElement(vampire);
            for (i = 0; i < 3; ++i) {
                Target peasant = new Target(this, -75);
                peasant.kind = 3;
                peasant.setFrames(this.getResources().duckImages[3], 4, new byte[]{0}, new byte[]{1, 2, 3});
                this.sprites.addElement(peasant);
            }
            Target angel = new Target(this, 0);
            angel.kind = 4;
            angel.setFrames(this.getResources().duckImages[6], 1, new byte[]{0}, new byte[]{0});
            this.sprites.addElement(angel);
            Target kamikaze = new Target(this, 10);
            kamikaze.kind = 5;
            // This kind is given three frame lists instead of two.
            kamikaze.setFrames(this.getResources().duckImages[7], 11, new byte[]{0, 1, 2, 3}, new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 5, 6, 5, 6, 5, 6, 7, 8}, new byte[]{9, 10});
            this.sprites.addElement(kamikaze);
        }
        if (this.level == 4) {
            this.sprites = new Vector();
            int[] shieldTargets = new int[]{-210, 210};
            for (i = 0; i < shieldTargets.length; ++i) {
                Target shield = new Target(this, -25, 25);
                shield.setPosition(shieldTargets[i], 105);
                shield.setFrames(this.getResources().level2Shield, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(shield);
            }
            shieldTargets = new int[]{-160, -90, 90, 160};
            for (i = 0; i < shieldTargets.length; ++i) {
                Target armor = new Target(this, -25, 25);
                armor.setPosition(shieldTargets[i], 137);
                armor.setFrames(this.getResources().level2Armor, 2, new byte[]{0}, new byte[]{1});
                this.sprites.addElement(armor);
            }
            for (i = 0; i < 2; ++i) {
                Target candeleer = new Target(this, 0, 25);
                candeleer.setPosition(-120 + 240 * i, 80);
                candeleer.setFrames(this.getResources().level2Candeleer, 6, new byte[]{0, 1, 2, 3, 4}, new byte[]{5});
                this.sprites.addElement(candeleer);
            }
            this.cannon.setPosition(1000, 170);
            this.sprites.addElement(this.cannon);
            for (i = 0; i < 5; ++i) {
                Target duck = new Target(this, 25);
                duck.kind = 1;
                duck.setFrames(this.getResources().duckImages[0], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
                this.sprites.addElement(duck);
            }
            Target vampire = new Target(this, 50);
            vampire.kind = 2;
            vampire.setFrames(this.getResources().duckImages[1], 10, new byte[]{0, 1, 2, 3, 4, 5, 6}, new byte[]{7, 8, 9});
            this.sprites.addElement(vampire);
            for (i = 0; i < 3; ++i) {
                Target peasant = new Target(this, -100);
                peasant.kind = 3;
                peasant.setFrames(this.getResources().duckImages[3], 4, new byte[]{0}, new byte[]{1, 2, 3});
                this.sprites.addElement(peasant);
            }
            for (i = 0; i < 2; ++i) {
                Target angel = new Target(this, 0);
                angel.kind = 4;
                angel.setFrames(this.getResources().duckImages[6], 1, new byte[]{0}, new byte[]{0});
                this.sprites.addElement(angel);
                Target ghoul = new Target(this, 25, 50);
                ghoul.kind = 6;
                ghoul.setFrames(this.getResources().duckImages[5], 1, new byte[]{0}, new byte[]{0});
                this.sprites.addElement(ghoul);
            }
            Target kamikaze = new Target(this, 10);
            kamikaze.kind = 5;
            kamikaze.setFrames(this.getResources().duckImages[7], 11, new byte[]{0, 1, 2, 3}, new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 5, 6, 5, 6, 5, 6, 7, 8}, new byte[]{9, 10});
            this.sprites.addElement(kamikaze);
        }
        // The last level holds a single kind 7 target. setState(0) spawns it with the last
        // scoreTargets entry rather than 1.
        if (this.level == 5) {
            this.sprites = new Vector();
            Target drakul = new Target(this, 250);
            drakul.kind = 7;
            drakul.setFrames(this.getResources().duckImages[4], 11, new byte[]{0, 1, 2, 3}, new byte[]{4, 4, 5, 5, 6, 6}, new byte[]{7, 8, 9, 10, 10, 10, 10});
            this.sprites.addElement(drakul);
        }
        // Must come after the Vector is built, because state 0 spawns and resets every sprite in
        // it.
        this.setState((byte)0);
    }

    public int getLevelLength() {
        return this.levelLengths[this.level - 1];
    }

    /**
     * Adds the target's picked value, which may be negative, and floors the score at 0. A popup is
     * shown for 20 repaints beside the target only when the value is not zero.
     */
    public void addScore(Target target) {
        this.lastScoreDelta = target.pickRandomValue();
        this.score += this.lastScoreDelta;
        if (this.score < 0) {
            this.score = 0;
        }
        this.popupX = target.posX + 10;
        this.popupY = target.posY - 10;
        if (this.lastScoreDelta != 0) {
            this.popupTimer = 20;
        }
    }

    /**
     * 16 ticks at about 120 ms each is roughly 1.9 s. When it runs out, updateGame removes a life
     * and resets power.
     */
    public void startHurt() {
        this.hurtTimer = 16;
        this.playSound(4);
    }

    public void startFlash() {
        this.flashTimer = 16;
    }

    public void startAngelDeath() {
        this.angelDeathTimer = 16;
    }

    /**
     * Shows the projectile at the target's position for 7 ticks. When that countdown ends,
     * updateGame calls startHurt.
     */
    public void showBubble(Target t) {
        this.bubbleTimer = 7;
        this.bubbleX = t.posX;
        this.bubbleY = t.posY;
    }

    /**
     * Type 0 raises power up to the cap of 2, type 1 adds a life and type 2 adds 60 seconds.
     */
    public void applyBonus(byte type) {
        switch (type) {
            case 0: {
                if (this.power < 2) {
                    ++this.power;
                    break;
                }
                break;
            }
            case 1: {
                ++this.lives;
                break;
            }
            case 2: {
                this.timeLeft += 60;
            }
        }
        // Pushes spawnTime past the level's time and parks the cannon at 999, below the 1000 that
        // updateGame requires. Either change alone stops the bonus from spawning again this level.
        this.spawnTime = this.levelTimes[this.level - 1] + 10;
        this.cannon.setPosition(999, this.cannon.posY);
    }

    /**
     * Stamps the time after entering state 4 so keyPressed ignores keys for 500 ms, and repaints
     * at once so the screen changes before the loop's next tick.
     */
    public void showGameOver() {
        this.markPause();
        this.setState((byte)4);
        this.stateStartTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Shows the win screen, then blocks the calling thread for 3 seconds before choosing name
     * entry or the main menu.
     */
    public void showWin() {
        this.markPause();
        this.setState((byte)6);
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(3000L);
        }
        catch (Exception ex) {}
        if (this.game.highscores.qualifies(this.score)) {
            this.setState((byte)7);
        } else {
            this.stopThread();
            this.playSound(0);
            this.game.showMenu();
        }
    }

    /**
     * Runs the entry actions for state s and stores s only at the end, so code inside still sees
     * the old state.
     */
    public void setState(byte s) {
        switch (s) {
            case 0: {
                this.stateStartTime = System.currentTimeMillis();
                Enumeration e = this.sprites.elements();
                while (e.hasMoreElements()) {
                    Target target = (Target)e.nextElement();
                    // Kind 7 is spawned with the last scoreTargets entry and every other kind with
                    // 1. Each sprite's motion is reset as well.
                    if (target.kind == 7) {
                        target.spawn(this.scoreTargets[this.scoreTargets.length - 1]);
                    } else {
                        target.spawn(1);
                    }
                    target.resetMotion();
                }
                break;
            }
            case 1: {
                // On the first entry to play the level clock starts now. On a resume,
                // elapsedMillis is non-zero, the thread is started if needed and updateElapsed
                // skips the paused time.
                if (this.elapsedMillis == 0) {
                    this.levelStartTime = System.currentTimeMillis();
                } else {
                    this.startThread();
                }
                this.updateElapsed();
                break;
            }
            case 3: {
                this.pause();
                this.markPause();
                break;
            }
            case 8: {
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            // Wraps each description of the level to 160 pixels with a small bold proportional
            // font, one entry per description.
            case 9: {
                this.briefingPage = 0;
                this.briefingLines = new String[GameMessages.enemyDescriptions[this.level - 1].length][];
                for (int i = 0; i < this.briefingLines.length; ++i) {
                    this.briefingLines[i] = this.game.wrapText(GameMessages.enemyDescriptions[this.level - 1][i], Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 160);
                }
            }
        }
        this.state = s;
    }

    /**
     * One game tick. A running time-up countdown freezes everything else, and otherwise movement,
     * scrolling, timers and sprites advance only in state 1.
     */
    private void updateGame() {
        if (this.timeoutTimer > 0) {
            --this.timeoutTimer;
            // When time-up ends, a score below target ends the run and one at or above target
            // completes the level. On the last level with the target reached, state is left
            // unchanged here.
            if (this.timeoutTimer <= 0) {
                if (this.score < this.scoreTargets[this.level - 1]) {
                    this.showGameOver();
                } else if (this.level < this.levelTimes.length) {
                    this.setState((byte)8);
                }
            }
            return;
        }
        if (this.state == 1) {
            this.elapsedMillis = (int)(System.currentTimeMillis() - this.levelStartTime);
            // The bonus appears once spawnTime has passed and the cannon is parked at 1000 or
            // beyond. With fewer than 2 lives it is always type 1.
            if (this.elapsedMillis / 1000 >= this.spawnTime && this.cannon.posX >= 1000) {
                byte bonusType = (byte)Math.abs(this.random.nextInt() % 3);
                if (this.lives < 2) {
                    bonusType = 1;
                }
                this.cannon.setFrames(this.getResources().powerups, 3, new byte[]{bonusType}, new byte[]{bonusType});
                // random % (length - 50) lies within plus or minus (length - 51). For level 1,
                // with length 250, the cannon lands between -199 and 199.
                this.cannon.setPosition(this.random.nextInt() % (this.levelLengths[this.level - 1] - 50), this.cannon.posY);
            }
            // Starts the 16-tick time-up countdown only once; the timeoutTimer == 0 test stops it
            // from restarting.
            if (this.timeLeft - this.elapsedMillis / 1000 <= 0 && this.timeoutTimer == 0) {
                this.timeoutTimer = 16;
            }
            this.playerX += this.moveX;
            this.playerY += this.moveY;
            // Clamps the pointer to 20 units inside each end of the level.
            if (this.playerX < -this.levelLengths[this.level - 1] + 20) {
                this.playerX = -this.levelLengths[this.level - 1] + 20;
            }
            if (this.playerX > this.levelLengths[this.level - 1] - 20) {
                this.playerX = this.levelLengths[this.level - 1] - 20;
            }
            // Scrolls by 10 per tick while the pointer is within 10 pixels of either screen edge.
            // Since the pointer moves at most 9 per tick, the view catches up over a few ticks.
            int pointerScreenX = this.playerX - this.scrollX + this.getWidth() / 2;
            if (pointerScreenX < 10) {
                this.scrollX -= 10;
            }
            if (pointerScreenX > this.getWidth() - 10) {
                this.scrollX += 10;
            }
            if (this.playerY < 10) {
                this.playerY = 10;
            }
            // Keeps the pointer between y 10 and 183, above the status bar at 193.
            if (this.playerY > 183) {
                this.playerY = 183;
            }
            if (this.hurtTimer > 0) {
                --this.hurtTimer;
                // The end of a hurt costs one life and resets power to 0; losing the last life
                // ends the run.
                if (this.hurtTimer <= 0) {
                    --this.lives;
                    if (this.lives <= 0) {
                        this.showGameOver();
                    }
                    this.power = 0;
                }
            }
            // The end of the angel death countdown always ends the run on the state 4 screen.
            if (this.angelDeathTimer > 0 && --this.angelDeathTimer <= 0) {
                this.showGameOver();
            }
            if (this.flashTimer > 0) {
                --this.flashTimer;
            }
            // An expired projectile hurts the player.
            if (this.bubbleTimer > 0 && --this.bubbleTimer <= 0) {
                this.startHurt();
            }
            Enumeration e = this.sprites.elements();
            while (e.hasMoreElements()) {
                Target s = (Target)e.nextElement();
                s.update();
            }
        }
    }

    /**
     * Clears paused, and creates and starts a new thread only when none is held, so repeated calls
     * do not start a second loop.
     */
    public void startThread() {
        this.paused = false;
        if (this.thread == null) {
            this.stopRequested = false;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Does not wait for the thread. The loop sees the flag or the changed reference at its next
     * check and exits.
     */
    public void stopThread() {
        this.stopRequested = true;
        this.thread = null;
    }

    public void pause() {
        this.paused = true;
        this.markPause();
    }

    /**
     * Remembers the current state, then opens the pause menu.
     */
    public void pauseGame() {
        this.previousState = this.state;
        this.setState((byte)3);
    }

    /**
     * Starts the loop whenever the canvas becomes visible.
     */
    public void showNotify() {
        this.startThread();
    }

    /**
     * Moves levelStartTime forward by the time since pauseStartTime, so elapsedMillis resumes
     * where it stopped. A pause from 10,000 to 13,000 ms adds 3,000. Before the level clock starts
     * it does nothing.
     */
    public void updateElapsed() {
        if (this.elapsedMillis != 0) {
            this.levelStartTime += System.currentTimeMillis() - this.pauseStartTime;
            this.pauseStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Records when a pause began. Before the level clock starts there is nothing to pause, so it
     * does nothing.
     */
    public void markPause() {
        if (this.elapsedMillis != 0) {
            this.pauseStartTime = System.currentTimeMillis();
        }
    }

    /**
     * The game loop: one update, a forced repaint and a sleep per tick, until stopThread is called
     * or another thread replaces this one.
     */
    public void run() {
        boolean wasShown = false;
        while (!this.stopRequested && this.thread == Thread.currentThread()) {
            this.frameStart = System.currentTimeMillis();
            ++this.frameCount;
            // Opens the pause menu only at the moment the canvas goes from shown to hidden during
            // play.
            if (wasShown != this.isShown() && this.state == 1 && !this.isShown()) {
                this.pauseStartTime = System.currentTimeMillis();
                this.pauseGame();
            }
            wasShown = this.isShown();
            this.updateGame();
            // In the pause menu, 4000 ms without a key starts the cursor flight, and each later
            // tick moves the cursor toward its target.
            if (this.state == 3) {
                if (!this.game.flying && System.currentTimeMillis() - this.lastKeyTime > 4000L) {
                    this.game.launchFlight();
                } else if (this.game.flying) {
                    this.game.moveTowardTarget();
                }
            }
            this.repaint();
            this.serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            this.frameTime = this.frameEnd - this.frameStart;
            // Aims for 120 ms per tick with at least 5 ms of sleep. A 30 ms frame sleeps 90 ms,
            // and a 200 ms frame still sleeps 5 ms.
            long sleep = 120L - this.frameTime;
            if (sleep < 5L) {
                sleep = 5L;
            }
            try {
                    Thread.sleep(sleep);
            }
            catch (Exception ex) {
                // An interrupted sleep just goes on to the next tick.
                continue;
            }
        }
    }
}
