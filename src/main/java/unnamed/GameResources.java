/*
 * Loads the game's images and sounds in one call to load and keeps them in public fields that
 * other code reads directly. Duck images and icons come from two parallel name tables in one loop,
 * and the remaining images are loaded one by one. The six sounds are then read into byte buffers
 * and wrapped as Nokia Sound objects. loadedCount rises after each duck image, fixed image and
 * sound, so it shows how far loading got. The constructor only stores the game, and nothing is
 * read until load is called.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class GameResources {
    private Fly_DucksN60 game;
    /**
     * Counts duck images, fixed images and sounds but not icons: 8 + 33 + 6 = 47 after a full
     * load, and lower if a load threw part way.
     */
    public int loadedCount = 0;
    public Image[] duckImages = new Image[8];
    public Image[] iconImages = new Image[11];
    /**
     * Eight names, each loaded from /ducks/ into duckImages at the same index.
     */
    private static final String[] duckImageNames = { "normalduck_flying", "vampireduck_flying", "vampireduck_attack", "civilianduck", "draculaduck", "ghoulduck", "holyduck", "kamikadzeduck" };
    /**
     * Eleven names for iconImages at the same index. The empty entry at index 2 is skipped, so
     * iconImages[2] stays null.
     */
    private static final String[] iconNames = { "normalduck", "vampireduck", "", "civilianduck", "draculaduck", "ghoulduck", "holyduck", "kamikazeduck", "shield", "armor", "candeleer" };
    public Image damageScreen;
    public Image gunPointer;
    public Image heart;
    public Image numbers;
    public Image statusTable;
    public Image powerups;
    public Image cursor;
    public Image level1Armor;
    public Image level1Background;
    public Image level1Candeleer;
    public Image level1Flag;
    public Image level1FlagBar;
    public Image level1PillarLeft;
    public Image level1PillarRight;
    public Image level1Shield;
    public Image level1WindowLeft;
    public Image level1WindowRight;
    public Image clearLevel;
    public Image level2Armor;
    public Image level2Background;
    public Image level2Candeleer;
    public Image level2Flash;
    public Image level2PillarLeft;
    public Image level2PillarRight;
    public Image level2Shield;
    public Image level2SpiralStairs;
    public Image level2Stairs;
    public Image level3Background;
    public Image level3Projectile;
    public Image logo;
    public Image splash;
    public Image youWon;
    public Image gameOver;
    /**
     * Set true at the start of load, before any resource is read, so it stays true even when
     * loading stops on an exception.
     */
    public boolean loaded;
    public Sound[] sounds;
    private static final String[] soundNames;
    private static final int[] soundSizes;
    
    static {
        soundNames = new String[] { "intro", "kill", "shot", "menu", "attack", "vampire" };
        // Byte sizes parallel to soundNames. Each one sizes that sound's read buffer.
        soundSizes = new int[] { 11302, 2086, 3142, 454, 1958, 582 };
    }
    
    public GameResources(final Fly_DucksN60 game) {
        this.game = game;
        this.loaded = false;
    }
    
    public void load() {
        this.loaded = true;
        try {
            // The loop runs over all eleven icon names, and only indexes 0 to 7 also load a duck
            // image because duckImageNames is shorter.
            for (int i = 0; i < GameResources.iconNames.length; ++i) {
                if (i < GameResources.duckImageNames.length) {
                    this.duckImages[i] = Image.createImage("/ducks/" + GameResources.duckImageNames[i] + ".png");
                    ++this.loadedCount;
                }
                if (GameResources.iconNames[i].length() > 0) {
                    this.iconImages[i] = Image.createImage("/icons/" + GameResources.iconNames[i] + ".png");
                }
            }
            // Each image below bumps loadedCount right after it loads, so a failure leaves the
            // count at the last success.
            this.damageScreen = Image.createImage("/interface/damage_screen.png");
            ++this.loadedCount;
            this.gunPointer = Image.createImage("/interface/gunpointer.png");
            ++this.loadedCount;
            this.heart = Image.createImage("/interface/heart.png");
            ++this.loadedCount;
            this.numbers = Image.createImage("/interface/numbers.png");
            ++this.loadedCount;
            this.statusTable = Image.createImage("/interface/statustable.png");
            ++this.loadedCount;
            this.powerups = Image.createImage("/items/powerups.png");
            ++this.loadedCount;
            this.cursor = Image.createImage("/interface/cursor.png");
            ++this.loadedCount;
            this.level1Armor = Image.createImage("/level1/armor.png");
            ++this.loadedCount;
            this.level1Background = Image.createImage("/level1/background.png");
            ++this.loadedCount;
            this.level1Candeleer = Image.createImage("/level1/candeleer.png");
            ++this.loadedCount;
            this.level1Flag = Image.createImage("/level1/flag.png");
            ++this.loadedCount;
            this.level1FlagBar = Image.createImage("/level1/flag_bar.png");
            ++this.loadedCount;
            this.level1PillarLeft = Image.createImage("/level1/pillar_left.png");
            ++this.loadedCount;
            this.level1PillarRight = Image.createImage("/level1/pillar_right.png");
            ++this.loadedCount;
            this.level1Shield = Image.createImage("/level1/shield.png");
            ++this.loadedCount;
            this.level1WindowLeft = Image.createImage("/level1/window_left.png");
            ++this.loadedCount;
            this.level1WindowRight = Image.createImage("/level1/window_right.png");
            ++this.loadedCount;
            this.clearLevel = Image.createImage("/clear_level.png");
            ++this.loadedCount;
            this.level2Armor = Image.createImage("/level2/armor.png");
            ++this.loadedCount;
            this.level2Background = Image.createImage("/level2/background.png");
            ++this.loadedCount;
            this.level2Candeleer = Image.createImage("/level2/candeleer.png");
            ++this.loadedCount;
            this.level2Flash = Image.createImage("/level2/flash.png");
            ++this.loadedCount;
            this.level2PillarLeft = Image.createImage("/level2/pillar_left.png");
            ++this.loadedCount;
            this.level2PillarRight = Image.createImage("/level2/pillar_right.png");
            ++this.loadedCount;
            this.level2Shield = Image.createImage("/level2/shield.png");
            ++this.loadedCount;
            this.level2SpiralStairs = Image.createImage("/level2/spiralstairs.png");
            ++this.loadedCount;
            this.level2Stairs = Image.createImage("/level2/stairs.png");
            ++this.loadedCount;
            this.level3Background = Image.createImage("/level3/achtergrond.png");
            ++this.loadedCount;
            this.level3Projectile = Image.createImage("/level3/projectile.png");
            ++this.loadedCount;
            this.logo = Image.createImage("/logo.png");
            ++this.loadedCount;
            this.splash = Image.createImage("/splash.png");
            ++this.loadedCount;
            this.youWon = Image.createImage("/youwon.png");
            ++this.loadedCount;
            this.gameOver = Image.createImage("/gameover.png");
            ++this.loadedCount;
            // Sounds are read only after every image has loaded. An image failure jumps to the
            // outer catch and leaves sounds null.
            this.sounds = new Sound[GameResources.soundNames.length];
            for (int i = 0; i < this.sounds.length; ++i) {
                final InputStream soundStream = this.getClass().getResourceAsStream("/sounds/" + GameResources.soundNames[i] + ".amr");
                // Known clip size plus one spare 512-byte chunk for the chunked read below
                byte[] soundData = new byte[GameResources.soundSizes[i] + 512];
                int totalRead = 0;
                int justRead = 0;
                try {
                    // justRead is added to totalRead before each read, so the first pass adds 0,
                    // and the loop ends when read returns -1. If each read returns a full 512
                    // bytes, a 2086-byte clip fills 512, 512, 512, 512 and 38 bytes, then gets -1
                    // at totalRead 2086, leaving the spare room unused.
                    while (justRead != -1) {
                        totalRead += justRead;
                        justRead = soundStream.read(soundData, totalRead, 512);
                    }
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The whole buffer, including its unused tail, goes to Sound, and init is then
                // called with the same data and format.
                this.sounds[i] = new Sound(soundData, 5);
                this.sounds[i].init(soundData, 5);
                soundStream.close();
                soundData = null;
                ++this.loadedCount;
            }
            // When platform is not 1, the kill, shot, attack and vampire sounds (indexes 1, 2, 4
            // and 5) get gain 50, while intro and menu keep their default.
            if (this.game.platform != 1) {
                this.sounds[1].setGain(50);
                this.sounds[2].setGain(50);
                this.sounds[4].setGain(50);
                this.sounds[5].setGain(50);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
