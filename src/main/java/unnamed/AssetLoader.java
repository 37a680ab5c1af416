/*
 * Loads and holds the game's images, sprites and sound players. loadAssets decodes the duck sprite
 * sheets, icons and interface images and realizes one Player per sound clip; it must run before
 * playSound, which reads the players array it creates. loadLevelImages swaps between two per-level
 * image sets, nulling one set and calling System.gc before decoding the other so both are not in
 * memory together, and releaseImages drops the level images. playSound plays a clip on a
 * short-lived thread, locking the shared players so one thread at a time stops and starts them.
 */
package unnamed;

import com.dralelio.mobile.Fly_DucksK700i.Fly_DucksK700i;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AssetLoader {
    /**
     * Advances once per slot handled in loadAssets, including the skipped index 3 of the duck
     * loop, so after a full run it reaches 6 + 9 + 7 = 22.
     */
    public int loadedCount = 0;
    /**
     * Frames per duck image, indexed like duckImageNames; each sheet stacks its frames vertically,
     * so a frame is the image height divided by this count.
     */
    public static final byte[] frameCounts = {6, 6, 3, 11, 1, 11};
    
    public Sprite[] duckSprites = new Sprite[6];
    public Image[] icons = new Image[9];
    public Image gunPointer, heart, numbers, statusTable, powerUps, flag, background, shieldImage, armorImage, candeleerImage, pillar, window, projectile, flagBar, background2, redFill;
    public Sprite vampireSprite;
    public boolean loaded;
    
    private static final String[] duckImageNames = {"normalduck_flying", "vampireduck_flying", "civilianduck", "draculaduck", "holyduck", "kamikadzeduck"};
    private static final String[] iconNames = {"normalduck", "vampireduck", "civilianduck", "draculaduck", "holyduck", "kamikazeduck", "shield", "armor", "candeleer"};
    private static final String[] soundNames = {"menu", "kill", "attack", "shoot", "vampire"};
    
    private Player[] players;
    
    private Fly_DucksK700i midlet;

    public AssetLoader(Fly_DucksK700i midlet) {
        this.midlet = midlet;
        loaded = false;
    }
    
    public void loadAssets() {
        loaded = true;
            try {
            	
                // The fourth duck sprite is loaded per level in loadLevelImages
                for (int x = 0; x < duckImageNames.length; x++) {
                	if (x < duckImageNames.length) {
                	    Image img;
                        // Index 3 is left null here; loadLevelImages builds it only for levels
                        // from 5 up, and releaseImages drops it again.
                        if(x != 3) {
                            img = Image.createImage("/ducks/" + duckImageNames[x] + ".png");
                            // Example: a 6-frame sheet 120 pixels tall gives 20-pixel frames, each
                            // the full image width.
                            duckSprites[x] = new Sprite(img, img.getWidth(), img.getHeight() / frameCounts[x]);
                        }
                	    loadedCount ++;
                	}
                }
                for (int x = 0; x < iconNames.length; x++) {
                   icons[x] = Image.createImage("/icons/" + iconNames[x] + ".png");
                   loadedCount ++;
                }

                gunPointer = Image.createImage("/interface/gunpointer.png");
                loadedCount ++;
                heart = Image.createImage("/interface/heart.png");
                loadedCount ++;
                numbers = Image.createImage("/interface/numbers.png");
                loadedCount ++;
                statusTable = Image.createImage("/interface/statustable.png");
                loadedCount ++;
                powerUps = Image.createImage("/items/powerups.png");
                loadedCount ++;
                flagBar = Image.createImage("/level1/flag_bar.png");
                loadedCount ++;
                redFill = Image.createImage("/interface/red_fill.png");
                loadedCount ++;
                
                // Same Sprite object as duckSprites[1], not a copy, so frame or position changes
                // made through one show through the other.
                vampireSprite = duckSprites[1];

                // Load sounds
                players = new Player[soundNames.length];
                // Sound errors are caught here so the images stay loaded; any player after the
                // failing one stays null.
                try {
                    for (int x = 0; x < soundNames.length; x++) {
                        InputStream is = getClass().getResourceAsStream("/sounds/"+soundNames[x]+".amr");
                        players[x] = Manager.createPlayer(is, "audio/amr");
                        // Each clip plays once per start, and realize moves the player to the
                        // REALIZED state ahead of playback.
                        players[x].setLoopCount(1);
                        players[x].realize();
                        is = null;
                        System.gc();
                    }
                } catch (Exception exception) {
                    System.out.println("Sound  " + exception);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    
    /**
     * Does nothing when the midlet reports sound off. Otherwise a new thread deallocates every
     * player, which stops one that is playing, then starts the chosen clip; a negative index only
     * silences all. Errors are swallowed, so a failed clip just stays silent.
     */
    public void playSound(final int index) {
        if (midlet.isSoundEnabled()) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        // One playSound thread at a time works the shared players.
                        synchronized (players) {
                            for (int x = 0; x < players.length; x++) {
                                players[x].deallocate();
                            }
                            if (index >= 0) {
                                players[index].start();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            t.start();
        }
    }
    
    /**
     * Drops the level-specific images other than armorImage and shieldImage; with background null,
     * the next loadLevelImages call below level 5 loads the first set again.
     */
    public void releaseImages()
    {
        background = null;
        candeleerImage = null;
        flag = null;
        pillar = null;
        window = null;
        background2 = null;
        projectile = null;
        duckSprites[3] = null;
        System.gc();
    }
    
    public void loadLevelImages(int level)
    {
        // Levels below 5 share one image set, so once background is set, further calls in that
        // range return at once.
        if(level < 5)
        {
            if(background != null)
                return;
                try {
                    // The other level set is dropped and collected before these images are
                    // decoded, so the two sets are not held at once.
                    background2 = null;
                    projectile = null;
                    duckSprites[3] = null;
                    System.gc();
                    background = Image.createImage("/level1/background.png");
                    candeleerImage = Image.createImage("/level1/candeleer.png");
                    flag = Image.createImage("/level1/flag.png");
                    pillar = Image.createImage("/level1/pillar.png");
                    window = Image.createImage("/level1/window.png");
                    armorImage = Image.createImage("/level1/armor.png");
                    shieldImage = Image.createImage("/level1/shield.png");
                    System.gc();
                } catch (Exception ex) {}
        } else
        {
            // Levels 5 and above reload this set on every call after dropping the first set; on a
            // load error, fields already assigned keep their images and the rest stay null.
            try {
                background = null;
                candeleerImage = null;
                flag = null;
                pillar = null;
                window = null;
                armorImage = null;
                shieldImage = null;
                System.gc();
                background2 = Image.createImage("/level2/achtergrond.png");
                projectile = Image.createImage("/level2/projectile.png");
                // The fourth duck sprite exists only at these levels and is cut into
                // frameCounts[3] frames like the others.
                Image img = Image.createImage("/ducks/" + duckImageNames[3] + ".png");
                duckSprites[3] = new Sprite(img, img.getWidth(), img.getHeight() / frameCounts[3]);
                System.gc();
            } catch (Exception ex) {}
        }
    }
}
