/*
 * Drives the main menu of the running MIDlet in MicroEmulator the way a user would, sending key
 * codes to MenuCanvas and painting it into an image through Phone to check pixels and fields. The
 * canvas states used here are -1 loading, 0 logo, 1 splash and 2 main menu, then 3 to 6 for the
 * Options, High score, Help and About items that Select opens. Item 5, the sixth, ends the MIDlet.
 * All tests but the start-up one begin from Phone.menu(), which leaves the first item selected, so
 * open() only has to count Down presses.
 */
package com.dralelio.mobile.Fly_DucksN60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.colour;
import static unnamed.Phone.count;
import static unnamed.Phone.get;
import static unnamed.Phone.menu;
import static unnamed.Phone.screen;
import static unnamed.Phone.waitFor;

import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Phone;

/**
 * Jobs 1 to 7: start-up and the menu screens, driven through the MIDlet in MicroEmulator.
 */
public class MenuJobsTest {

    /**
     * DOWN is an arrow code and UP is number key 2, so the tests use both the arrow and the keypad
     * maps.
     */
    private static final int DOWN = -2;
    private static final int UP = 50;

    /** The menu canvas with the given item of the main menu opened by Select. */
    private static Fly_DucksN60.MenuCanvas open(int item) {
        Fly_DucksN60.MenuCanvas canvas = menu().canvas;
        // From the first item, each Down press moves the selection one row, and the left soft key
        // then opens it.
        for (int i = 0; i < item; i++) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(SOFT_LEFT);
        return canvas;
    }

    @Test
    public void startUpShowsLoadingBarLogoSplashThenMenu() {
        final Fly_DucksN60 game = Phone.start();
        final Fly_DucksN60.MenuCanvas canvas = game.canvas;
        int w = canvas.getWidth();
        // The loading bar is checked only once all 47 resources have loaded, while the state is
        // still -1.
        waitFor("47 resources", 10000, () -> game.assets.loadedCount >= 47);
        assertEquals(-1, canvas.state);
        int[] loading = screen(canvas);
        // Row 101, 48 pixels to either side of the centre, must be pure red, at both ends of the
        // bar.
        assertEquals(0xFF0000, loading[101 * w + w / 2 - 48]);
        assertEquals(0xFF0000, loading[101 * w + w / 2 + 48]);

        waitFor("logo", 3000, () -> canvas.state == 0);
        assertNotNull(Fly_DucksN60.getWorld(game));
        int centre = canvas.getHeight() / 2 * w + w / 2;
        assertEquals(colour(game.assets.logo), screen(canvas)[centre]);
        // Key 0 skips the logo, and the logo image is released (null) as the splash shows.
        canvas.keyPressed(48);
        assertEquals(1, canvas.state);
        assertNull(game.assets.logo);
        assertEquals(colour(game.assets.splash), screen(canvas)[centre]);
        // The splash moves on to the menu by itself.
        waitFor("menu after 2 s of splash", 3000, () -> canvas.state == 2);
    }

    @Test
    public void menuMovesSelectionAndCursorFliesWhenIdle() {
        final Fly_DucksN60 game = menu();
        final Fly_DucksN60.MenuCanvas canvas = game.canvas;
        // Hiding and showing again must restart the menu loop without leaving the old one running:
        // exactly one thread runs MenuCanvas.run, and it is the one in the canvas's thread field.
        canvas.hideNotify();
        canvas.showNotify();
        waitFor("one menu loop after showing the menu again", 2000, () -> Phone.loops(
                Fly_DucksN60.MenuCanvas.class.getName()).equals(Collections.singletonList(get(canvas, "thread"))));
        // Each check paints with screen(canvas) before reading cursorY. Rows are 17 pixels apart.
        screen(canvas);
        int top = game.cursorY;
        // Key 8 and the Down arrow each move one row, so the cursor ends two rows down.
        canvas.keyPressed(56);
        canvas.keyPressed(DOWN);
        screen(canvas);
        assertEquals(top + 2 * 17, game.cursorY);
        canvas.keyPressed(UP);
        screen(canvas);
        assertEquals(top + 17, game.cursorY);
        // From row 1, eight more Down presses stop at row 5, not row 3 as wrapping would give, so
        // the selection is clamped at the last item.
        for (int i = 0; i < 8; i++) {
            canvas.keyPressed(DOWN);
        }
        screen(canvas);
        assertEquals(top + 5 * 17, game.cursorY);

        // Left idle, the cursor starts flying by itself within six seconds.
        waitFor("cursor flight", 6000, () -> game.flying);
        screen(canvas);
        // A key ends the flight, stays in state 2 and leaves the selection on the last row.
        canvas.keyPressed(UP);
        assertFalse(game.flying);
        assertEquals(2, canvas.state);
        screen(canvas);
        assertEquals(top + 5 * 17, game.cursorY);
    }

    @Test
    public void optionsToggleSoundAndBackSavesIt() throws Exception {
        Fly_DucksN60 game = menu();
        boolean before = game.isSoundOn();
        Fly_DucksN60.MenuCanvas canvas = open(1);
        assertEquals(3, canvas.state);
        // Select in Options flips the sound option.
        canvas.keyPressed(SOFT_LEFT);
        assertEquals(!before, game.isSoundOn());
        screen(canvas);
        // Back returns to the menu and writes the settings.
        canvas.keyPressed(SOFT_RIGHT);
        assertEquals(2, canvas.state);

        RecordStore store = RecordStore.openRecordStore("fly_ducks_setup", false);
        // Byte 0 of record 1 holds option 0 as 1 or 0, and it now holds the flipped value.
        assertEquals(before ? 0 : 1, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Setting the field back and reloading proves that the flipped value came from the store.
        game.options[0] = before;
        game.loadSettings();
        assertEquals(!before, game.isSoundOn());
        // Flipping and saving again leaves the sound setting as it was before the test.
        game.toggleSound();
        game.saveSettings();
    }

    @Test
    public void highscoreListsTheSeededTable() {
        // Restarting gives the seeded table: five names with 4999, 3999 and so on down to 999.
        Phone.start();
        Fly_DucksN60 game = menu();
        String[] names = {"Aldo", "Bente", "Corin", "Dario", "Elske"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], game.highscores.getEntryName(i));
            assertEquals(4999 - 1000 * i, game.highscores.getScore(i));
        }
        Fly_DucksN60.MenuCanvas canvas = open(2);
        assertEquals(4, canvas.state);
        int w = canvas.getWidth();
        int[] shown = screen(canvas);
        for (int i = 1; i <= 5; i++) {
            // Each row, from y 77 in 17-pixel steps, must hold some black text between x 31 and w
            // - 31.
            assertTrue("row " + i, count(shown, w, 31, 60 + i * 17, w - 31, 60 + i * 17 + 10, 0) > 0);
        }
        canvas.keyPressed(SOFT_RIGHT);
        assertEquals(2, canvas.state);
    }

    @Test
    public void helpScrollsNineLinesAtATime() {
        Fly_DucksN60.MenuCanvas canvas = open(3);
        assertEquals(5, canvas.state);
        int[] first = screen(canvas);
        canvas.keyPressed(56);
        // One press of key 8 scrolls one line, and the painted screen changes.
        assertEquals(1, (int) get(canvas, "helpScroll"));
        assertFalse(java.util.Arrays.equals(first, screen(canvas)));
        for (int i = 0; i < 100; i++) {
            canvas.keyPressed(DOWN);
        }
        String[] lines = get(canvas, "helpLines");
        // A hundred Down presses stop where the last nine lines fill the page, at helpScroll =
        // lines.length - 9.
        assertEquals(lines.length - 9, (int) get(canvas, "helpScroll"));
        screen(canvas);
        for (int i = 0; i < 100; i++) {
            canvas.keyPressed(UP);
        }
        // A hundred Up presses return to the top, and the screen matches the first paint pixel for
        // pixel.
        assertArrayEquals(first, screen(canvas));
        canvas.keyPressed(SOFT_RIGHT);
        assertEquals(2, canvas.state);
    }

    @Test
    public void aboutShowsAndSelectReturns() {
        Fly_DucksN60.MenuCanvas canvas = open(4);
        assertEquals(6, canvas.state);
        int w = canvas.getWidth();
        // Black pixels in the band from y 75 to 150 show that the About text was drawn.
        assertTrue(count(screen(canvas), w, 6, 75, w - 6, 150, 0) > 0);
        canvas.keyPressed(SOFT_LEFT);
        assertEquals(2, canvas.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        open(5);
        // Exit ends the MIDlet and clears the instance, so the next call to menu() starts a new
        // one.
        assertNull(Fly_DucksN60.getInstance());
    }
}
