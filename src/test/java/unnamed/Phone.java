package unnamed;

import static org.junit.Assert.assertTrue;

import com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs Fly Ducks in MicroEmulator's headless host, in this JVM, and drives it the way the phone
 * does: key codes into the shown canvas, screens painted into a mutable image.
 */
public final class Phone {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static final String MENU_LOOP = Fly_DucksN60.MenuCanvas.class.getName();

    private Phone() {
    }

    /** Starts the MIDlet afresh (ending a running one) and returns it while it loads. */
    public static Fly_DucksN60 start() {
        Fly_DucksN60 old = Fly_DucksN60.getInstance();
        if (old != null) {
            old.canvas.stopThread();
            if (Fly_DucksN60.getWorld(old) != null) {
                Fly_DucksN60.getWorld(old).stopThread();
            }
            Fly_DucksN60.exitGame();
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.dralelio.mobile.Fly_DucksN60.Fly_DucksN60"});
        waitFor("MIDlet started", 10000, () -> Fly_DucksN60.getInstance() != null);
        return Fly_DucksN60.getInstance();
    }

    /** The running MIDlet at its main menu, first item selected; started when there is none. */
    public static Fly_DucksN60 menu() {
        Fly_DucksN60 game = Fly_DucksN60.getInstance();
        if (game == null) {
            game = start();
        }
        final Fly_DucksN60 midlet = game;
        waitFor("loading done", 10000, () -> midlet.canvas.state >= 0);
        while (game.canvas.state < 2) {
            game.canvas.keyPressed(48);
            sleep(20);
        }
        if (Fly_DucksN60.getWorld(game) != null) {
            Fly_DucksN60.getWorld(game).stopThread();
        }
        waitFor("game loop ended", 5000, () -> !running("unnamed.GameCanvas"));
        game.flying = false;
        game.canvas.state = 2;
        if (!game.canvas.isShown()) {
            show(game.canvas);
        }
        waitFor("menu loop", 2000, () -> running(MENU_LOOP));
        for (int i = 0; i < 6; i++) {
            game.canvas.keyPressed(-1);
        }
        return game;
    }

    /** A new game at level 1 in play, the briefing pages left out. */
    public static GameCanvas play() {
        Fly_DucksN60 game = menu();
        for (int i = 2; i < game.options.length; i++) {
            game.options[i] = false;
        }
        game.canvas.keyPressed(SOFT_LEFT);
        waitFor("menu loop ended", 2000, () -> !running(MENU_LOOP));
        final GameCanvas world = Fly_DucksN60.getWorld(game);
        waitFor("goal screen", 2000, () -> world.state == 0 && world.isShown());
        set(world, "stateStartTime", System.currentTimeMillis() - 200);
        press(world, 53);
        waitFor("play", 2000, () -> world.state == 1);
        return world;
    }

    /** A new game in play at the given level. */
    public static GameCanvas play(int level) {
        GameCanvas world = play();
        set(world, "level", level);
        world.loadLevel();
        set(world, "stateStartTime", System.currentTimeMillis() - 200);
        press(world, 48);
        return world;
    }

    public static void show(Displayable screen) {
        Display.getDisplay(Fly_DucksN60.getInstance()).setCurrent(screen);
        waitFor("screen shown", 2000, screen::isShown);
    }

    public static void press(GameCanvas world, int keyCode) {
        world.keyPressed(keyCode);
        world.keyReleased(keyCode);
    }

    /** What the menu canvas shows now, as 0xRRGGBB pixels. */
    public static int[] screen(Fly_DucksN60.MenuCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return pixels(image);
    }

    /** What the game canvas shows now, as 0xRRGGBB pixels. */
    public static int[] screen(GameCanvas world) {
        Image image = Image.createImage(world.getWidth(), world.getHeight());
        world.paint(image.getGraphics());
        return pixels(image);
    }

    public static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The colour of the flat placeholder image. */
    public static int colour(Image image) {
        return pixels(image)[0];
    }

    /** How many pixels of the given colour lie in the rectangle x0..x1, y0..y1 of a screen w wide. */
    public static int count(int[] screen, int w, int x0, int y0, int x1, int y1, int colour) {
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (screen[y * w + x] == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Whether a thread runs the run loop of the given class. */
    private static boolean running(String className) {
        return !loops(className).isEmpty();
    }

    /** The threads that run the run loop of the given class. */
    public static List<Thread> loops(String className) {
        List<Thread> loops = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
                    loops.add(thread.getKey());
                    break;
                }
            }
        }
        return loops;
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game's own classes, read as the program holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves a private field of the game on (level time, timers) instead of waiting it out. */
    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
