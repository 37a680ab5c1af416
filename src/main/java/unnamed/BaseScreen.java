package unnamed;

/**
 * Common base of the text tables (GameMessages, MessageText); they add only static members.
 */
public abstract class BaseScreen {
}
