package unnamed;

/**
 * Holds fixed English text for the game's screens as shared constants, and builds a level's goal
 * message from its target number and time. The class is abstract and extends BaseScreen, so
 * screens that inherit it reach these arrays directly.
 */
public abstract class MessageText extends BaseScreen {

    /**
     * Enemy help pages grouped four, three, one, one and one per inner array; each \n inside an
     * entry starts a new line of text.
     */
    public static final String[][] enemyDescriptions = {
        new String[]{
			"Vampire Slave score: 25\nJust shoot them to score points.",
			"Red Vampire score: 50\nThis vulture's bite is very annoying. Shoot them before they attack!",
			"Peasant score: -25\nThis person is as innocent as they come. Shooting these will cost you points.",
			"Shield Wall\nRandom score:\n-25 to +25"
        }, 
        new String[]{
			"Armor Wall\nRandom score:\n-25 to +25",
			"Flame of the Torch\nRandom score:\n+0 to +25",
			"Angel\nDon't even think about trying to kill the Angel! Killing means instant game over!"
        }, 
        new String[]{
			"Kamikaze\nscore: +10\nThese flying freaks of Hell are suicidal! Destroy them before they harm you!"
        }, 
        new String[]{
			"Ghoul\nRandom score: +25 to +50\nThese critters can blind you if you shoot them"
        }, 
        new String[]{
			"Lord Drakul\nRandom score:\n+5 to +15\nIf Lord Drakul is destroyed then +250 is added to the score"
        }
    };
    public static final String[] levelIntroLines = {
        "Congratulations!",
        "You have passed",
        "level ",
        "",
        "Are you ready for",
        "the next level?",
        "the last level?"
    };
    public static final String[] drainLines = {
        "Your life force",
        "has been drained!"
    };
    public static final String[] deathLines = {
        "Your angel is dead!",
        "You're doomed!",};
    public static final String[] timeUpLines = {
        "Time's up!"
    };

    /**
     * Returns five lines; at level 5 the number counts hits on Lord Drakul, elsewhere it is the
     * score to beat. Example: level 2, 300 and "2" give lines including "300 points after" and "2
     * minutes for".
     */
    public static final String[] getGoalLines(int level, int score, String time) {        
        if(level == 5) {
            return new String[] {
                "You should",
                "hit Lord Drakul",
                score + " times",
                "in " + time + " minutes",
                "to destroy him",
            };
        }
        return new String[] {
            "Your score",
            "should be above",
            score + " points after",
            time + " minutes for",
            "level completion",
        };
    }
        
}
