/*
 * Checks three helpers under the menu directly, without walking the screens: how wrapText splits
 * text against a pixel width, how the canvas maps key codes to actions on the default phone and
 * with platform 2, and how the eight option flags survive a save and load through the record
 * store. Each test uses the shared MIDlet from Phone.menu(), and the tests that change it restore
 * it in a finally block.
 */
package com.dralelio.mobile.Fly_DucksN60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Phone;

/**
 * The rules under the menu jobs: text wrapping, the key maps and the stored settings.
 */
public class MenuCanvasTest {

    @Test
    public void wrapTextBreaksAfterSpacesAndDashesAndAtNewlines() {
        Fly_DucksN60 game = Phone.menu();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertArrayEquals(new String[] {"ab cd"}, game.wrapText("ab cd", font, 1000));
        // A width exactly equal to the whole text's width still splits it after the space, and the
        // space stays at the end of the first piece.
        assertArrayEquals(new String[] {"ab ", "cd"}, game.wrapText("ab cd", font, font.stringWidth("ab cd")));
        // "ab-cd" is wider than "ab-c", so it breaks after the dash, which stays on its line; the
        // newline then forces its own break before "ef".
        assertArrayEquals(new String[] {"ab-", "cd", "ef"}, game.wrapText("ab-cd\nef", font, font.stringWidth("ab-c")));
        // Two newlines in a row give an empty line between them.
        assertArrayEquals(new String[] {"a", "", "b"}, game.wrapText("a\n\nb", font, 1000));
    }

    @Test
    public void keyMapsOfTheDefaultPhoneAndThe3650() {
        Fly_DucksN60 game = Phone.menu();
        // Arrow codes -1 to -4, the number keys 0 to 9 (48 to 57), then star (42) and pound (35).
        int[] keys = {-1, -2, -3, -4, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
        int[] standard = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, -1, 101, Canvas.UP, 102, Canvas.LEFT,
            Canvas.FIRE, Canvas.RIGHT, 103, Canvas.DOWN, 104, -1, -1};
        int[] nokia3650 = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.UP, 101, Canvas.LEFT,
            103, Canvas.DOWN, Canvas.DOWN, 104, Canvas.RIGHT, 102, Canvas.FIRE, Canvas.FIRE};
        try {
            for (int i = 0; i < keys.length; i++) {
                // A -1 in the default table means that key is not checked there.
                if (standard[i] >= 0) {
                    assertEquals("key " + keys[i], standard[i], game.canvas.mapKeyToAction(keys[i]));
                }
            }
            // Platform 2 selects the 3650 table, where all sixteen keys have an action, 0, star
            // and pound included.
            game.platform = 2;
            for (int i = 0; i < keys.length; i++) {
                assertEquals("3650 key " + keys[i], nokia3650[i], game.canvas.mapKeyToAction(keys[i]));
            }
        } finally {
            game.platform = 0;
        }
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws Exception {
        Fly_DucksN60 game = Phone.menu();
        boolean[] saved = game.options.clone();
        boolean[] pattern = {false, true, true, false, true, false, false, true};
        try {
            System.arraycopy(pattern, 0, game.options, 0, 8);
            game.saveSettings();
            // A fresh all-false array proves the loaded values come from the store, not from the
            // old array.
            game.options = new boolean[8];
            game.loadSettings();
            for (int i = 0; i < 8; i++) {
                assertEquals("option " + i, pattern[i], game.options[i]);
            }

            // With the store gone, loadSettings falls back to all eight options on.
            RecordStore.deleteRecordStore("fly_ducks_setup");
            game.loadSettings();
            for (int i = 0; i < 8; i++) {
                assertEquals("default " + i, true, game.options[i]);
            }
        } finally {
            game.options = saved;
            // Saving again rebuilds the store deleted above, with the original flags.
            game.saveSettings();
        }
    }
}
