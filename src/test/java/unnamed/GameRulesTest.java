/*
 * Checks the rules of play on GameCanvas and Target one at a time. Some tests stop the game thread
 * and call shoot, addScore, applyBonus, update or the key handling directly on hand-built targets.
 * Others leave the game running at a given level and wait for an effect on lives, timers or the
 * screen. Fields are read and set through Phone's reflection helpers, and targets are found by
 * kind with GameJobsTest.sprite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameJobsTest.clearView;
import static unnamed.GameJobsTest.sprite;
import static unnamed.Phone.colour;
import static unnamed.Phone.get;
import static unnamed.Phone.play;
import static unnamed.Phone.press;
import static unnamed.Phone.screen;
import static unnamed.Phone.set;
import static unnamed.Phone.waitFor;

import com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60;

import org.junit.Test;

/**
 * The rules under play: hits, scores, power-ups, harm and name entry.
 */
public class GameRulesTest {

    private static int score(GameCanvas world) {
        return get(world, "score");
    }

    @Test
    public void shootHitsInsideTheBoxAndCountsDownHits() {
        GameCanvas world = play();
        // With the thread stopped, no game frame moves the hand-built targets or changes the
        // score.
        world.stopThread();
        Target duck = new Target(world, 25);
        duck.kind = 1;
        duck.setFrames(world.getResources().duckImages[0], 10, new byte[] {0, 1, 2}, new byte[] {7, 8, 9});
        duck.spawn(1);
        duck.setPosition(0, 100);
        int halfWidth = world.getResources().duckImages[0].getWidth() / 2;
        // The duck image holds 10 frames, so one frame is height / 10 tall, and half of that is
        // height / 20.
        int halfHeight = world.getResources().duckImages[0].getHeight() / 20;
        // Shots exactly half a width or half a frame height from the centre (0, 100) miss when the
        // third argument is 0.
        assertFalse(duck.shoot(halfWidth, 100, 0));
        assertFalse(duck.shoot(-halfWidth, 100, 0));
        assertFalse(duck.shoot(0, 100 + halfHeight, 0));
        assertFalse(duck.shoot(0, 100 - halfHeight, 0));
        int before = score(world);
        // At the same edge, a third argument of 10 turns the miss into a hit, which adds the 25
        // given to the constructor.
        assertTrue(duck.shoot(halfWidth, 100, 10));
        assertEquals(before + 25, score(world));
        assertFalse("a hit target is not hit again", duck.shoot(0, 100, 0));

        Target drakul = new Target(world, 250);
        drakul.kind = 7;
        drakul.setFrames(world.getResources().duckImages[4], 11, new byte[] {0, 1, 2, 3}, new byte[] {4, 5, 6},
                new byte[] {7, 8, 9, 10});
        // Drakul spawned with 10 hits: hits 1 to 9 each add 5 to 14 points, and the tenth adds the
        // full 250.
        drakul.spawn(10);
        drakul.setPosition(0, 100);
        for (int hit = 1; hit < 10; hit++) {
            before = score(world);
            assertTrue(drakul.shoot(0, 100, 0));
            assertTrue(score(world) - before >= 5 && score(world) - before <= 14);
        }
        before = score(world);
        assertTrue(drakul.shoot(0, 100, 0));
        assertEquals(before + 250, score(world));
    }

    @Test
    public void shootingTheAngelEndsTheGame() {
        final GameCanvas world = play(2);
        Target angel = sprite(world, 4);
        // Shooting the angel starts angelDeathTimer, and the game ends once it has run.
        angel.setPosition(get(world, "playerX"), get(world, "playerY"));
        press(world, 53);
        assertTrue((int) get(world, "angelDeathTimer") > 0);
        screen(world);
        waitFor("game over", 5000, () -> world.state == 4);
    }

    @Test
    public void addScoreShowsWhatItAddsAndStopsAtZero() {
        GameCanvas world = play();
        world.stopThread();
        Target shield = new Target(world, -25, 25);
        // Twenty tries from 1000, far from zero, check that lastScoreDelta equals the real change
        // every time.
        for (int i = 0; i < 20; i++) {
            set(world, "score", 1000);
            world.addScore(shield);
            assertEquals(score(world) - 1000, (int) get(world, "lastScoreDelta"));
        }
        set(world, "score", 10);
        // From 10, a -25 target leaves the score at 0, not -15, yet lastScoreDelta still shows -25
        // and popupTimer is set to 20.
        world.addScore(new Target(world, -25));
        assertEquals(0, score(world));
        assertEquals(-25, (int) get(world, "lastScoreDelta"));
        assertEquals(20, (int) get(world, "popupTimer"));
    }

    @Test
    public void powerUpsGivePowerUpToTwoALifeOrAMinute() {
        GameCanvas world = play();
        world.stopThread();
        set(world, "power", 0);
        // Three power bonuses from 0 stop at 2, so power is capped at two.
        for (int i = 0; i < 3; i++) {
            world.applyBonus((byte) 0);
        }
        assertEquals(2, (int) get(world, "power"));
        int lives = get(world, "lives");
        world.applyBonus((byte) 1);
        assertEquals(lives + 1, (int) get(world, "lives"));

        Target cannon = get(world, "cannon");
        // A cannon drawn from frame 2 of the power-up strip adds 60 to timeLeft when shot and is
        // moved to x 999.
        cannon.setFrames(world.getResources().powerups, 3, new byte[] {2}, new byte[] {2});
        cannon.spawn(1);
        cannon.setPosition(0, 100);
        int time = get(world, "timeLeft");
        assertTrue(cannon.shoot(0, 100, 0));
        assertEquals(time + 60, (int) get(world, "timeLeft"));
        assertEquals(999, cannon.posX);
    }

    @Test
    public void vampireKamikazeAndBubbleEachCostALife() {
        final GameCanvas world = play(3);
        // Clearing the view first means only the sprites forced into attack can reach the player.
        clearView(world);
        set(world, "lives", 4);
        set(world, "power", 2);
        sprite(world, 2).setState((byte) 2);
        waitFor("vampire bite", 5000, () -> (int) get(world, "lives") == 3);
        // The vampire bite costs a life and also drops power from 2 to 0.
        assertEquals(0, (int) get(world, "power"));
        Target kamikaze = sprite(world, 5);
        kamikaze.setState((byte) 2);
        set(kamikaze, "frameIndex", 14);
        waitFor("kamikaze", 8000, () -> (int) get(world, "lives") == 2);
        // A bubble shown from the vampire sprite costs the third life.
        world.showBubble(sprite(world, 2));
        waitFor("Drakul's bubble", 5000, () -> (int) get(world, "lives") == 1);
        screen(world);
    }

    @Test
    public void armedAttackersFireFromWhereTheyArmAndPlayTheAttackFromItsFirstFrame() {
        GameCanvas world = play();
        world.stopThread();
        Target vampire = new Target(world, 50);
        vampire.kind = 2;
        vampire.setFrames(world.getResources().duckImages[1], 10, new byte[] {0, 1, 2}, new byte[] {7, 8, 9});
        vampire.spawn(1);
        vampire.setPosition(world.scrollX, 60);
        set(vampire, "attackTimer", 25);
        set(vampire, "lastAttackTime", System.currentTimeMillis() - 2100);
        vampire.update();
        assertEquals(2, (byte) get(vampire, "animState"));

        Target kamikaze = new Target(world, 10);
        kamikaze.kind = 5;
        kamikaze.setFrames(world.getResources().duckImages[7], 11, new byte[] {0, 1, 2, 3},
                new byte[] {4, 4, 4, 4, 4, 4, 4, 4, 5, 6, 5, 6, 5, 6, 7, 8}, new byte[] {9, 10});
        kamikaze.spawn(1);
        kamikaze.setPosition(0, 20);
        // Three updates take the kamikaze to frame 3 of its first sequence, and setState(2) then
        // restarts at frame 0.
        for (int i = 0; i < 3; i++) {
            kamikaze.update();
        }
        assertEquals(3, (int) get(kamikaze, "frameIndex"));
        kamikaze.setState((byte) 2);
        assertEquals(0, (int) get(kamikaze, "frameIndex"));
    }

    @Test
    public void shotGhoulBlindsWithAFlash() {
        final GameCanvas world = play(4);
        // The level 4 ghoul (kind 6) set to state 1 starts flashTimer, and pixel (20, 20) takes
        // the flash image's colour.
        sprite(world, 6).setState((byte) 1);
        waitFor("flash", 3000, () -> (int) get(world, "flashTimer") > 0);
        assertEquals(colour(world.getResources().level2Flash), screen(world)[20 * world.getWidth() + 20]);
    }

    @Test
    public void nameEntryCyclesLettersAndStartsANewOneAfterASecond() {
        GameCanvas world = play();
        world.stopThread();
        Fly_DucksN60 game = Fly_DucksN60.getInstance();
        world.state = 5;
        set(world, "uppercase", false);
        game.playerName = "";
        // Key 2 cycles a, b, c and then the digit 2, so four presses give "2" and a fifth gives
        // "a" again.
        for (int i = 0; i < 4; i++) {
            press(world, 50);
        }
        assertEquals("2", game.playerName);
        press(world, 50);
        assertEquals("a", game.playerName);
        // Key 6 twice within a second gives "n". With lastKeyTime 1.1 s back, the same key starts
        // a new letter, "m".
        press(world, 54);
        press(world, 54);
        assertEquals("an", game.playerName);
        set(world, "lastKeyTime", System.currentTimeMillis() - 1100);
        press(world, 54);
        assertEquals("anm", game.playerName);

        // -50 toggles the case and closes the letter, so the following 2 gives "A", not "B", and
        // the next pair gives "a".
        press(world, -50);
        press(world, 50);
        press(world, -50);
        press(world, 50);
        assertEquals("anmAa", game.playerName);
        // -8 deletes the last character.
        press(world, -8);
        assertEquals("anmA", game.playerName);
        // Keys 2 to 9 in turn: the name stops at 8 characters and ends in the first letter of key
        // 9, so a letter pressed on a full name takes the last place.
        for (int key = 50; key < 58; key++) {
            press(world, key);
        }
        assertEquals(8, game.playerName.length());
        assertEquals("anmAadgw", game.playerName);
    }
}
