/*
 * Plays whole games through the MIDlet: from the menu it reaches GameCanvas and drives it with key
 * presses, reading and setting its private fields through Phone.get and Phone.set to skip waiting
 * on timers and level time. The GameCanvas states used here are 0 goal screen, 9 briefing, 1 play,
 * 3 pause, 4 game over, 5 name entry, 6 won and 8 level clear. GameRulesTest also uses the helpers
 * sprite and clearView.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.colour;
import static unnamed.Phone.count;
import static unnamed.Phone.get;
import static unnamed.Phone.menu;
import static unnamed.Phone.play;
import static unnamed.Phone.press;
import static unnamed.Phone.screen;
import static unnamed.Phone.set;
import static unnamed.Phone.waitFor;

import com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60;

import java.util.Collections;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 8 to 13: a game from the goal screen to the high score table, driven through the MIDlet in
 * MicroEmulator.
 */
public class GameJobsTest {

    /** The first sprite of the given kind in the level. */
    static Target sprite(GameCanvas world, int kind) {
        // Scans the sprite list in order and returns the first match. When there is no match the
        // test fails instead of getting null.
        Vector sprites = get(world, "sprites");
        for (int i = 0; i < sprites.size(); i++) {
            Target target = (Target) sprites.elementAt(i);
            if (target.kind == kind) {
                return target;
            }
        }
        throw new AssertionError("no sprite of kind " + kind);
    }

    /** Moves every sprite far above the screen, out of the shot and out of attack range. */
    static void clearView(GameCanvas world) {
        Vector sprites = get(world, "sprites");
        // Used before placing one target under the crosshair, so that no other sprite takes the
        // shot or attacks.
        for (int i = 0; i < sprites.size(); i++) {
            ((Target) sprites.elementAt(i)).posY = -500;
        }
    }

    /** Waits for the game-over screen and moves its key guard on. */
    static void gameOver(final GameCanvas world) {
        waitFor("game over", 5000, () -> world.state == 4);
        final long frame = world.frameCount;
        // One more frame after state 4 makes sure the game-over screen has been painted. Setting
        // stateStartTime 600 ms back then lets it take keys at once.
        waitFor("game over shown", 2000, () -> world.frameCount > frame);
        set(world, "stateStartTime", System.currentTimeMillis() - 600);
    }

    @Test
    public void newGameShowsGoalThenBriefingThenPlay() throws Exception {
        Fly_DucksN60 game = menu();
        // Option 3 on shows the briefing pages after the goal screen.
        game.options[3] = true;
        game.canvas.keyPressed(SOFT_LEFT);
        final GameCanvas world = Fly_DucksN60.getWorld(game);
        waitFor("goal screen", 2000, () -> world.isShown());
        assertEquals(0, world.state);
        assertEquals(1, (int) get(world, "level"));
        int w = world.getWidth();
        assertTrue(count(screen(world), w, w / 2 - 57, 60, w / 2 + 57, 140, 0) > 0);
        // Key 0 leaves the goal screen for the briefing (state 9), and each key 5 turns a page;
        // play starts after the second.
        press(world, 48);
        assertEquals(9, world.state);
        int[] page1 = screen(world);
        press(world, 53);
        assertEquals(9, world.state);
        assertFalse(java.util.Arrays.equals(page1, screen(world)));
        press(world, 53);
        assertEquals(1, world.state);
        // After the briefing, isOptionOn(1) is false and byte 3 of the settings record is 0, so
        // the briefing is switched off and saved.
        assertFalse(game.isOptionOn(1));
        RecordStore store = RecordStore.openRecordStore("fly_ducks_setup", false);
        assertEquals(0, store.getRecord(1)[3]);
        store.closeRecordStore();
    }

    @Test
    public void playAimsScrollsAndShootsForPoints() {
        final GameCanvas world = play();
        Target duck = sprite(world, 1);
        clearView(world);
        int score = get(world, "score");
        duck.setPosition(get(world, "playerX"), get(world, "playerY"));
        // With the other sprites cleared, a duck under the crosshair shot with key 5 adds its 25
        // points, records 25 as lastScoreDelta and starts the popup.
        press(world, 53);
        assertEquals(score + 25, (int) get(world, "score"));
        assertEquals(25, (int) get(world, "lastScoreDelta"));
        assertTrue((int) get(world, "popupTimer") > 0);
        screen(world);

        final int y = get(world, "playerY");
        // Holding key 1 moves the aim up and left, more than 12 pixels each way.
        world.keyPressed(49);
        waitFor("aim up-left", 2000, () -> (int) get(world, "playerY") < y - 12 && (int) get(world, "playerX") < -12);
        world.keyReleased(49);
        // Holding key 6 pushes the aim right until the view scrolls and scrollX goes above 0.
        world.keyPressed(54);
        waitFor("view scrolls right", 5000, () -> world.scrollX > 0);
        world.keyReleased(54);
        final long frame = world.frameCount;
        // Waiting two frames after the release lets the last movement settle before x is read.
        waitFor("a frame", 2000, () -> world.frameCount > frame + 1);
        final int x = get(world, "playerX");
        // Key 8 moves the aim down only, so playerX stays where it was.
        world.keyPressed(56);
        waitFor("aim down", 2000, () -> (int) get(world, "playerY") > y);
        world.keyReleased(56);
        assertEquals(x, (int) get(world, "playerX"));
        screen(world);
    }

    @Test
    public void pauseStopsTheLevelClock() {
        final GameCanvas world = play();
        final Fly_DucksN60 game = Fly_DucksN60.getInstance();
        waitFor("clock runs", 2000, () -> (int) get(world, "elapsedMillis") > 200);
        // Pause (the right soft key) freezes elapsedMillis. After 1.2 s paused and a resume, the
        // clock is less than one second ahead, so the paused time was not counted.
        press(world, SOFT_RIGHT);
        assertEquals(3, world.state);
        int paused = get(world, "elapsedMillis");
        screen(world);
        Phone.sleep(1200);
        press(world, SOFT_LEFT);
        assertEquals(1, world.state);
        waitFor("clock runs on", 2000, () -> (int) get(world, "elapsedMillis") > paused);
        assertTrue((int) get(world, "elapsedMillis") < paused + 1000);

        // Showing the menu canvas over the game pauses it by itself.
        Phone.show(game.canvas);
        waitFor("pause when hidden", 2000, () -> world.state == 3);
        Phone.show(world);
        // In pause, key 8 moves to the next entry, and Select on it ends the game and shows the
        // menu.
        press(world, 56);
        press(world, SOFT_LEFT);
        waitFor("menu", 2000, () -> game.canvas.isShown());
        game.canvas.keyPressed(SOFT_LEFT);
        // Starting again at once must leave exactly one thread in GameCanvas.run, the one in its
        // thread field, and the new game opens at the goal screen.
        waitFor("one game loop after End Game and Start at once", 2000, () -> Phone.loops(
                GameCanvas.class.getName()).equals(Collections.singletonList(get(world, "thread"))));
        assertEquals(0, world.state);
    }

    @Test
    public void levelEndClearsAtTargetAndEndsBelowIt() {
        final GameCanvas world = play();
        final Fly_DucksN60 game = Fly_DucksN60.getInstance();
        set(world, "score", 500);
        set(world, "timeLeft", 0);
        // With time up and 500 points, level 1 clears (state 8).
        waitFor("level clear", 5000, () -> world.state == 8);
        screen(world);
        // Keys are ignored early in level clear. With stateStartTime 1.1 s back, key 0 goes on to
        // the goal screen of level 2.
        press(world, 48);
        assertEquals(8, world.state);
        set(world, "stateStartTime", System.currentTimeMillis() - 1100);
        press(world, 48);
        assertEquals(0, world.state);
        assertEquals(2, (int) get(world, "level"));

        set(world, "stateStartTime", System.currentTimeMillis() - 200);
        // With stateStartTime 200 ms back, the goal screen takes key 0 and starts play.
        press(world, 48);
        assertEquals(1, world.state);
        set(world, "score", 0);
        set(world, "timeLeft", 0);
        // Zero points when time runs out ends the game instead of clearing the level.
        gameOver(world);
        assertEquals(colour(world.getResources().gameOver), screen(world)[0]);
        // Key 0 on game over leads back to the menu.
        press(world, 48);
        waitFor("menu", 2000, () -> game.canvas.isShown());
    }

    @Test
    public void drakulHitTenTimesWinsTheGame() {
        // Level 5 holds Drakul (kind 7). With playerY fixed at 30, it is moved under the crosshair
        // before each shot until hitsLeft reaches 0.
        final GameCanvas world = play(5);
        final Fly_DucksN60 game = Fly_DucksN60.getInstance();
        assertEquals(1, world.state);
        final Target drakul = sprite(world, 7);
        int score = get(world, "score");
        set(world, "playerY", 30);
        long end = System.currentTimeMillis() + 10000;
        while ((int) get(drakul, "hitsLeft") > 0 && System.currentTimeMillis() < end) {
            drakul.setPosition(get(world, "playerX"), 30);
            press(world, 53);
            Phone.sleep(20);
        }
        int won = (int) get(world, "score") - score;
        // Nine hits of 5 to 14 points plus the final 250 put the total between 295 and 376.
        assertTrue("score added " + won, won >= 250 + 9 * 5 && won <= 250 + 9 * 14);
        waitFor("you won", 5000, () -> world.state == 6);
        assertEquals(colour(world.getResources().youWon), screen(world)[0]);
        // The won screen lasts at least 2 s and then returns to the menu by itself.
        Phone.sleep(2000);
        assertEquals(6, world.state);
        waitFor("back to the menu", 3000, () -> game.canvas.isShown());
    }

    @Test
    public void nameEntryStoresNameAndScore() {
        final GameCanvas world = play();
        final Fly_DucksN60 game = Fly_DucksN60.getInstance();
        set(world, "score", 6000);
        set(world, "lives", 1);
        // With one life left, startHurt ends the game at 6000 points.
        world.startHurt();
        gameOver(world);
        // The right soft key from game over opens name entry (state 5).
        press(world, SOFT_RIGHT);
        assertEquals(5, world.state);
        set(world, "uppercase", false);
        // Eight presses of -8 delete any name already there, up to the eight-character limit.
        for (int i = 0; i < 8; i++) {
            press(world, -8);
        }
        // Key 2 twice gives "b", -50 switches to uppercase, and key 3 then starts a new letter
        // "D".
        press(world, 50);
        press(world, 50);
        press(world, -50);
        press(world, 51);
        screen(world);
        assertEquals("bD", game.playerName);
        // Select stores the name and score. A new table on "ducksh" reads them back, and its
        // getTableName returns the name added last.
        press(world, SOFT_LEFT);
        waitFor("menu", 2000, () -> game.canvas.isShown());
        assertEquals("bD", game.highscores.getEntryName(0));
        assertEquals(6000, game.highscores.getScore(0));
        HighScoreTable stored = new HighScoreTable("ducksh", 5);
        assertEquals("bD", stored.getTableName());
        assertEquals(6000, stored.getScore(0));
    }
}
