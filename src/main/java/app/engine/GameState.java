package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A timed state of the world: it runs for its duration, split into steps, and the world drops it
 * once checkDone returns true. On its own it is a plain timer.
 */
public class GameState {
    private long startTime = System.currentTimeMillis();
    private long duration;
    private int stepCount = 1;
    private int step;
    private boolean blocking;
    private int x, y;

    public final void setDuration(long ms) {
        duration = ms;
    }

    public final void setStepCount(int count) {
        stepCount = count;
    }

    public final void restart() {
        startTime = System.currentTimeMillis();
    }

    /**
     * True once the duration has passed since the last restart or the creation.
     */
    public final boolean isExpired() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    public boolean checkDone() {
        return isExpired();
    }

    /**
     * Sets the step: the elapsed time split into stepCount equal steps. Past the duration the
     * steps go on at the same pace, so a state waiting for a later step still gets it.
     */
    public void update() {
        long elapsed = System.currentTimeMillis() - startTime;
        step = duration > 0 ? (int) (elapsed * stepCount / duration) : 0;
    }

    public final int getStep() {
        return step;
    }

    public void paint(Graphics g) {
    }

    public final void setBlocking(boolean b) {
        blocking = b;
    }

    public final boolean isBlocking() {
        return blocking;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }
}
