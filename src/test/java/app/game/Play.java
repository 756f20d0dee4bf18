package app.game;

import app.sound.SoundManager;
import app.util.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet on MicroEmulator's headless device, with the record store in memory, and
 * plays it as a user does: taps, drags and keys go through the device's event queue.
 */
final class Play {
    private Play() {
    }

    /** A first start, on a new device with an empty record store. */
    static GameScreen start() throws Exception {
        MIDletContext running = MIDletBridge.getMIDletContext(Utils.host);
        if (running != null) {
            running.getMIDletAccess().destroyApp(true);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "360", "640",
                "app.platform.GameMidlet"});
        return running();
    }

    /** The next start on the same device and record store: the running MIDlet is destroyed first. */
    static GameScreen restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return running();
    }

    private static GameScreen running() {
        waitFor(() -> Utils.views[0].isShown() && !world().isOver());
        return world();
    }

    static Object game() {
        return field(Utils.views[0], "game");
    }

    static GameScreen world() {
        return (GameScreen) field(game(), "world");
    }

    /** A private field of the owner's class or superclasses, or a static one where the owner is a class. */
    static Object field(Object owner, String name) {
        boolean isStatic = owner instanceof Class;
        for (Class<?> type = isStatic ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(isStatic ? null : owner);
            } catch (NoSuchFieldException ex) {
                // on to the superclass
            } catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static boolean soundLoaded(String key) {
        return Arrays.asList((String[]) field(SoundManager.class, "soundNames")).contains(key);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Utils.host).getDisplayAccess();
    }

    /** Waits until the device has handed on every event queued so far. */
    static void flush() throws InterruptedException {
        CountDownLatch handed = new CountDownLatch(1);
        display().getDisplay().callSerially(handed::countDown);
        assertTrue("events stuck", handed.await(10, TimeUnit.SECONDS));
    }

    /** Taps the centre of a cell and waits until the canvas has taken the tap. */
    static void tap(int cell) throws InterruptedException {
        display().pointerPressed(centreX(cell), centreY(cell));
        flush();
    }

    static void drag(int from, int to) throws InterruptedException {
        display().pointerPressed(centreX(from), centreY(from));
        display().pointerDragged(centreX(to), centreY(to));
        flush();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
    }

    private static int centreX(int cell) {
        return world().tileX(cell) + GameScreen.cellWidth / 2;
    }

    private static int centreY(int cell) {
        return world().tileY(cell) + GameScreen.cellHeight / 2;
    }

    /**
     * Lays out the board: ids (column + row) % 3, which hold no run and no zombie, then each pair
     * of cell and id given.
     */
    static void board(GameScreen world, int... cellIds) {
        synchronized (world) {
            for (int i = 0; i < world.getGroupCount(); i++) {
                world.getObject(i).setId((i % 8 + i / 8) % 3);
            }
            for (int k = 0; k < cellIds.length; k += 2) {
                world.getObject(cellIds[k]).setId(cellIds[k + 1]);
            }
        }
    }

    /** Lays out bodies at 32 and 33 and another at 26, then swaps that one down into 34: a run of three. */
    static void swapIntoRun(GameScreen world) throws InterruptedException {
        board(world, 32, 3, 33, 3, 26, 3);
        tap(26);
        tap(34);
    }

    /** Waits, at most twenty seconds, for the condition, checked between two updates of the world. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Object lock = Utils.views == null ? Play.class : field(game(), "world");
            synchronized (lock) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** The board settled: nothing moving or empty, no blocking state, the loop running. */
    static void settle(GameScreen world) {
        waitFor(() -> !world.isOver());
    }

    /** The world painted into a screen-sized image, as ARGB pixels. */
    static int[] paint(GameScreen world) {
        Image image = Image.createImage(360, 640);
        synchronized (world) {
            world.paint(image.getGraphics());
        }
        int[] pixels = new int[360 * 640];
        image.getRGB(pixels, 0, 360, 0, 0, 360, 640);
        return pixels;
    }

    /** The box {left, top, right, bottom} of the pixels of one colour in the rows top to bottom - 1. */
    static int[] box(int[] pixels, int rgb, int top, int bottom) {
        int[] box = {360, 640, -1, -1};
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 360; x++) {
                if ((pixels[y * 360 + x] & 0xffffff) == rgb) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }
}
