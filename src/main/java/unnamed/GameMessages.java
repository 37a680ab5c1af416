/*
 * Holds the fixed text the game shows: enemy descriptions, the level-complete, life-drained,
 * angel-dead and time-up messages, and the goal text built by getGoalText. Each message is an
 * array of short strings, one string per displayed line.
 */
package unnamed;

public abstract class GameMessages extends BaseScreen {
    /**
     * Grouped into rows of four, three, one, one and one descriptions, and each entry breaks its
     * own lines with \n.
     */
    public static final String[][] enemyDescriptions = { { "Vampire Slave score: 25\nJust shoot them to score points.", "Red Vampire score: 50\nThis vulture's bite is very annoying. Shoot them before they attack!", "Peasant score: -25\nThis person is as innocent as they come. Shooting these will cost you points.", "Shield Wall\nRandom score:\n-25 to +25" }, { "Armor Wall\nRandom score:\n-25 to +25", "Flame of the Torch\nRandom score:\n+0 to +25", "Angel\nDon't even think about trying to kill the Angel! Killing means instant game over!" }, { "Kamikaze\nscore: +10\nThese flying freaks of Hell are suicidal! Destroy them before they harm you!" }, { "Ghoul\nRandom score: +25 to +50\nThese critters can blind you if you shoot them" }, { "Lord Drakul\nRandom score:\n+5 to +15\nIf Lord Drakul is destroyed then +250 is added to the score" } };
    public static final String[] levelCompleteMessages = { "Congratulations!", "You have passed", "level ", "", "Are you ready for", "the next level?", "the last level?" };
    public static final String[] drainedMessages = { "Your life force", "has been drained!" };
    public static final String[] angelDeadMessages = { "Your angel is dead!", "You're doomed!" };
    public static final String[] timeUpMessages = { "Time's up!" };
    
    /**
     * Level 5 gets a hit-count goal and every other level gets a score goal. For example, level 5
     * with goal 10 and duration "3" gives "10 times" and "in 3 minutes".
     */
    public static final String[] getGoalText(final int level, final int goalScore, final String duration) {
        if (level == 5) {
            return new String[] { "You should", "hit Lord Drakul", goalScore + " times", "in " + duration + " minutes", "to destroy him" };
        }
        return new String[] { "Your score", "should be above", goalScore + " points after", duration + " minutes for", "level completion" };
    }
}
