/*
 * Floating score number shown at a tile's centre for two seconds in ten steps, drifting one pixel
 * up and left on each paint.
 */
package app.game;

import app.engine.GameObject;
import app.engine.GameState;

import javax.microedition.lcdui.Graphics;

final class ScorePopupState extends GameState {
    private final GameScreen world;
    private int score;

    ScorePopupState(GameScreen world) {
        this.world = world;
    }

    final void enter(int points, GameObject tile) {
        score = points;
        setDuration(2000);
        setStepCount(10);
        setX(tile.getCenterX());
        setY(tile.getCenterY());
        world.addState(this);
    }

    public final void paint(Graphics g) {
        // On the last two of the ten steps the number uses the numf variant, and num is restored
        // after drawing.
        if (getStep() >= 8) {
            world.resolveVariant("numf");
        }
        world.drawNumber(g, score, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
        moveBy(-1, -1);
        if (getStep() >= 8) {
            world.resolveVariant("num");
        }
    }
}
