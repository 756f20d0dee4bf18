/*
 * Bridges platform callbacks to a game world. It keeps a viewport rectangle, copies it into the
 * world when a session ends and restarts the world, forwards touch and pause events, and paints a
 * magenta backdrop under the world. Scores go to storage through Utils under hs.* keys, and
 * saveHighScore signs the stored score and nickname with a salted hash kept as hs.hash.
 */
package app.engine;

import app.content.Book;
import app.game.GameScreen;
import app.platform.GameCallback;
import app.util.Utils;

import javax.microedition.lcdui.Graphics;

public final class GameMain implements GameCallback {
    private static String hashSalt = "YOUR_HASH_SALT";
    public static int groupId = 137;

    private GameConfig world = new GameScreen();
    private int viewX, viewY, viewW, viewH;

    // rolling string hash, masked to a non-negative 31-bit value
    private static long hashString(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Each character is added to the previous hash times 65599 (h<<6 plus h<<16 minus h),
            // wrapping in int; for "ab", 97 becomes 98 + 6208 + 6356992 - 97 = 6363201.
            h = (s.charAt(i)) + (h << 6) + (h << 16) - h;
        }
        return h & 0x7FFFFFFF;
    }

    public final void onSessionEnd(int reason, int cursor, Book book, boolean inMenu) {
        // The viewport is copied in first, so it is already in place when init and start run.
        world.cfgViewX = viewX;
        world.cfgViewY = viewY;
        world.cfgViewH = viewH;
        world.cfgViewW = viewW;

        world.init();
        world.start();
    }

    public final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    public final void submitScores(boolean periodic) {
        // Both values are stored as strings; saveHighScore later reads hs.score back with getInt.
        Utils.putString("hs.group", "" + GameMain.groupId, true);
        Utils.putString("hs.score", "" + world.cfgScore, true);
        world.stop();
    }

    public static void saveHighScore() {
        int score = Utils.getInt("hs.score", 0);
        String nick = Utils.getString("hs.nickname", "");
        // Salt, score and nickname are joined as text, so score 120 with nickname "bo" hashes the
        // salt followed by "120bo".
        long h = GameMain.hashString(GameMain.hashSalt + score + nick);
        Utils.putString("hs.hash", "" + h, true);
    }

    public final void pauseGame() {
        world.pause();
    }

    public final void moveView(int i, int i2) {
        // Shifts only the viewport origin by the given delta; width and height stay as set.
        viewX += i;
        viewY += i2;
    }

    public final void paint(Graphics g) {
        g.setColor(222, 37, 163);
        // The viewport is filled first so the world paints over the backdrop.
        g.fillRect(viewX, viewY, viewW, viewH);
        world.paint(g);
    }

    public final void onTouchDown(int x, int y) {
        world.touchDown(x, y);
    }

    public final void onTouchDrag(int x, int y) {
        world.touchDrag(x, y);
    }
}
