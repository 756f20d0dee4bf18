package app.platform;

import app.content.Book;

import javax.microedition.lcdui.Graphics;

/**
 * What the platform side calls on the game: GameMain implements it.
 */
public interface GameCallback {
    void onSessionEnd(int reason, int cursor, Book book, boolean inMenu);

    void setViewport(int x, int y, int w, int h);

    void submitScores(boolean periodic);

    void pauseGame();

    void moveView(int dx, int dy);

    void paint(Graphics g);

    void onTouchDown(int x, int y);

    void onTouchDrag(int x, int y);
}
