/*
 * These tests run the game on the headless device through Play and check what it keeps and does
 * around the platform: saving on pause and resuming on the next start, the menu soft key, the
 * score submission on game over, the painted viewport and the sound player limit. Each test starts
 * a new device with Play.start, which destroys any MIDlet still running. Saved state is read back
 * through Utils.getString, and world fields are read under the world's lock so the update loop
 * cannot change them between reads.
 */
package app.game;

import app.platform.GameCallback;
import app.sound.SoundManager;
import app.util.Utils;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The platform side, through the real start on the headless device.
 */
public class PlatformTest {

    /**
     * Snapshots the ids of the first 64 objects, in order, so two boards can be compared as
     * arrays; callers hold the world lock.
     */
    private static int[] ids(GameScreen w) {
        int[] ids = new int[64];
        for (int i = 0; i < 64; i++) {
            ids[i] = w.getObject(i).getId();
        }
        return ids;
    }

    @Test
    public void aHiddenGameIsSavedAndTheNextStartResumesIt() throws Exception {
        GameScreen w = Play.start();
        Play.swapIntoRun(w);
        Play.waitFor(() -> w.getScore() > 0);
        Play.settle(w);
        // paused, the game stops; started again, it goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess(Utils.host);
        // Pausing must end the current game at once, before startApp runs again.
        access.pauseApp();
        assertTrue(w.isOver());
        access.startApp();
        Play.settle(w);
        Utils.showView(1);
        // The save has happened only once the game is over and "game.resume" reads "true".
        Play.waitFor(() -> w.isOver() && "true".equals(Utils.getString("game.resume", "")));
        int[] ids;
        int[] counts;
        // Ids and counts are taken under one lock so that both come from the same update.
        synchronized (w) {
            ids = ids(w);
            counts = new int[] {w.getScore(), w.lives, w.progress, w.typeThreeCount, w.maxCount};
        }
        // The restart reuses the same record store, so the new world must match the saved snapshot
        // exactly.
        GameScreen next = Play.restart();
        synchronized (next) {
            assertArrayEquals(ids, ids(next));
            assertArrayEquals(counts, new int[] {next.getScore(), next.lives, next.progress, next.typeThreeCount,
                next.maxCount});
        }
    }

    @Test
    public void theMenuSoftKeySavesAndLeavesButNotDuringTheLevelIntro() throws Exception {
        GameScreen w = Play.start();
        synchronized (w) {
            // All five type counts are set to 5 under the lock; the test then waits for
            // levelComplete.
            w.typeZeroCount = w.typeOneCount = w.typeTwoCount = w.typeThreeCount = w.typeFourCount = 5;
        }
        Play.waitFor(() -> w.levelComplete);
        // A right edge of -1 means no white pixel in rows 600 to 639, so nothing white is drawn
        // there during the level intro.
        assertEquals(-1, Play.box(Play.paint(w), 0xffffff, 600, 640)[2]);
        // While the intro is showing, key code -6 is ignored and the MIDlet context is still
        // present.
        Play.key(-6);
        Play.flush();
        assertNotNull(MIDletBridge.getMIDletContext(Utils.host));
        Play.waitFor(() -> w.lives == 2);
        // Once lives reaches 2, white pixels appear in those rows, and a second -6 ends the MIDlet
        // and stores the resume flag.
        assertTrue(Play.box(Play.paint(w), 0xffffff, 600, 640)[2] >= 0);
        Play.key(-6);
        Play.waitFor(() -> MIDletBridge.getMIDletContext(Utils.host) == null);
        assertTrue(w.isOver());
        assertEquals("true", Utils.getString("game.resume", ""));
    }

    private static int hash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Int overflow wraps around, for example "AB" gives 65 * 65599 + 66 = 4264001.
            h = h * 65599 + s.charAt(i);
        }
        // Masking with 0x7FFFFFFF clears the sign bit, so the stored text is never negative.
        return h & 0x7FFFFFFF;
    }

    @Test
    public void theGameOverScreenSubmitsTheNicknameScoreAndHash() throws Exception {
        // An empty nickname must be stored and hashed the same way as a real one.
        for (String nickname : new String[] {"Ann", ""}) {
            GameScreen w = Play.start();
            synchronized (w) {
                w.addScore(1234);
                w.progress = 20;
            }
            Play.waitFor(() -> Utils.views[1].isShown());
            Form gameOver = (Form) Utils.views[1];
            ((TextField) gameOver.get(0)).setString(nickname);
            DisplayableUI ui = (DisplayableUI) Play.field(gameOver, "ui");
            // The first command on the game-over form acts as the submit action.
            Command submit = ((CommandUI) ui.getCommandsUI().firstElement()).getCommand();
            Play.display().commandAction(submit, gameOver);
            GameScreen next = Play.restart();
            assertEquals(0, next.getScore());
            assertEquals(nickname, Utils.getString("hs.nickname", null));
            assertEquals("137", Utils.getString("hs.group", null));
            assertEquals("1234", Utils.getString("hs.score", null));
            assertEquals("" + hash("YOUR_HASH_SALT1234" + nickname), Utils.getString("hs.hash", null));
        }
    }

    @Test
    public void theViewportPlacesAndMovesTheFilledBackground() throws Exception {
        GameScreen w = Play.start();
        GameCallback game = (GameCallback) Play.game();
        Image image = Image.createImage(400, 700);
        synchronized (w) {
            // With the view moved by (20, 30), the 360 by 640 fill spans x 20 to 379 and y 30 to
            // 669, so (381, 669) and (379, 29) fall outside it.
            game.moveView(20, 30);
            game.paint(image.getGraphics());
        }
        int[] pixels = new int[3];
        image.getRGB(pixels, 0, 1, 379, 669, 1, 1);
        image.getRGB(pixels, 1, 1, 381, 669, 1, 1);
        image.getRGB(pixels, 2, 1, 379, 29, 1, 1);
        assertArrayEquals(new int[] {0xde25a3, 0xffffff, 0xffffff},
                Arrays.stream(pixels).map(p -> p & 0xffffff).toArray());
    }

    @Test
    public void soundsFollowTheSettingAndKeepThreePlayersWhileOnScreen() throws Exception {
        Play.start();
        for (String key : new String[] {"snd.a", "snd.b", "snd.c", "snd.d"}) {
            Utils.putString(key, "/bonus.mid", false);
        }
        // With "sound" set to "0", playSound must not load anything.
        Utils.putString("sound", "0", false);
        SoundManager.playSound("snd.a", false);
        assertFalse(Play.soundLoaded("snd.a"));
        Utils.putString("sound", "1", false);
        for (String key : new String[] {"snd.a", "snd.b", "snd.c", "snd.d"}) {
            SoundManager.playSound(key, false);
        }
        // Only three players are kept: the fourth load evicts the oldest, "snd.a".
        assertArrayEquals(new String[] {"snd.b", "snd.c", "snd.d"}, (String[]) Play.field(SoundManager.class, "soundNames"));
        Utils.showView(1);
        // Once the game view is hidden, sounds are no longer loaded.
        Play.waitFor(() -> !Utils.views[0].isShown());
        SoundManager.playSound("snd.a", false);
        assertFalse(Play.soundLoaded("snd.a"));
    }
}
