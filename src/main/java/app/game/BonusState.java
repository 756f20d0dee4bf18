package app.game;

import app.engine.GameState;

final class BonusState extends GameState {
    private final GameScreen world;
    int dieState;

    BonusState(GameScreen world) {
        this.world = world;
    }

    final void enter() {
        setDuration(3000);
        world.addState(this);
    }

    public final void update() {
        super.update();
        // dieState is rewritten into nextDieState on every update, and checkDone resets it to -1
        // on finish.
        world.nextDieState = dieState;
    }

    public final boolean checkDone() {
        if (super.checkDone()) {
            world.nextDieState = -1;
            return true;
        }
        return false;
    }
}
