/*
 * Game-over sequence: a blocking four-second state that loads the game-over and fade images into
 * the shared screen, marks the level ended, ramps the fade counter, and switches to the game-over
 * view when its time runs out.
 */
package app.game;

import app.engine.GameState;
import app.util.Utils;

import javax.microedition.lcdui.Graphics;

final class GameOverState extends GameState {
    private final GameScreen world;

    GameOverState(GameScreen world) {
        this.world = world;
    }

    final void enter() {
        setDuration(4000);
        setBlocking(true);
        this.world.addState(this);
        this.world.overlayImage = Utils.loadImage("/gameover.png", false);
        this.world.effectImage = Utils.loadImage("/fadeblack.png", false);
        this.world.levelEnded = true;
        this.world.effectCount = 1;
    }

    public final boolean checkDone() {
        boolean finished = super.checkDone();
        if (finished) {
            Utils.showView(Utils.getInt("view.gameover", 0));
        }
        return finished;
    }

    public final void paint(Graphics g) {
        // effectCount climbs from 1 by one per paint and then stays at 3.
        this.world.effectCount++;
        if (this.world.effectCount > 3) {
            this.world.effectCount = 3;
        }
    }
}
