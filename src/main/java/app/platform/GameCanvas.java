package app.platform;

import app.util.Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game draws on and takes touches from.
 */
final class GameCanvas extends Canvas {
    private static final int LEFT_SOFT_KEY = -6;

    GameCallback game;

    GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Starts a new game or resumes the saved one.
     */
    protected void showNotify() {
        game.setViewport(0, 0, getWidth(), getHeight());
        game.onSessionEnd(0, 0, null, false);
    }

    protected void hideNotify() {
        game.pauseGame();
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    protected void pointerPressed(int x, int y) {
        game.onTouchDown(x, y);
    }

    protected void pointerDragged(int x, int y) {
        game.onTouchDrag(x, y);
    }

    /**
     * The left soft key of the menu context saves the game and leaves.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY && "$menu".equals(Utils.context)) {
            game.pauseGame();
            Utils.host.notifyDestroyed();
        }
    }
}
