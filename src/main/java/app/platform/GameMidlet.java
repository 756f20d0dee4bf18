package app.platform;

import app.engine.GameMain;
import app.util.Utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: joins the game canvas and the game-over screen to GameMain.
 */
public final class GameMidlet extends MIDlet implements CommandListener {
    private GameCallback game;
    private final TextField nickname = new TextField("Nickname", "", 16, TextField.ANY);

    protected void startApp() {
        if (game != null) {
            // Back from pauseApp: the canvas was not hidden, so the game starts again here.
            if (Utils.views[Utils.defaultView].isShown()) {
                game.onSessionEnd(0, 0, null, false);
            }
            return;
        }
        Utils.host = this;
        GameCanvas canvas = new GameCanvas();
        // GameScreen reads the width as it is made.
        Utils.screenWidth = canvas.getWidth();
        game = new GameMain();
        canvas.game = game;
        Form gameOver = new Form("Game over");
        gameOver.append(nickname);
        gameOver.addCommand(new Command("Submit", Command.OK, 1));
        gameOver.setCommandListener(this);
        Utils.views = new Displayable[] {canvas, gameOver};
        Utils.showView(Utils.defaultView);
        // MicroEmulator ends the JVM when its window closes, without calling destroyApp.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (Utils.host == GameMidlet.this) {
                    game.pauseGame();
                }
            }
        });
    }

    protected void pauseApp() {
        game.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        game.pauseGame();
    }

    /**
     * Submits the score under the nickname, then leaves.
     */
    public void commandAction(Command c, Displayable d) {
        Utils.putString("hs.nickname", nickname.getString(), true);
        game.submitScores(false);
        GameMain.saveHighScore();
        notifyDestroyed();
    }
}
