/*
 * Level-complete tally run as a blocking state. Three banners slide onto the screen, each step
 * counts one remaining level into progress for 100 points, then the banners slide back out. Paint
 * previews the next level's lives and kill target, and once the banners are off-screen, checkDone
 * resets the shared screen's counters for the next level and returns to the main menu view.
 */
package app.game;

import app.engine.GameState;
import app.util.Utils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelIntroState extends GameState {
    private final GameScreen screen;
    private Image level1Image;
    private Image level2Image;
    private Image level3Image;
    private int groundY;
    private int posX;
    private int posY;
    private boolean animating;
    private boolean waiting;
    private int levelsLeft;

    LevelIntroState(GameScreen screen) {
        this.screen = screen;
        this.groundY = screen.levelCompleteY;
    }

    final void enter() {
        Utils.setContext("");
        Utils.showView(Utils.defaultView);
        this.level3Image = Utils.loadImage("/level_3.png", false);
        this.level2Image = Utils.loadImage("/level_2.png", false);
        this.level1Image = Utils.loadImage("/level_1.png", false);
        // Both start half an image beyond the left and top edges, out of sight.
        this.posX = -(this.level1Image.getWidth() / 2);
        this.posY = -(this.level3Image.getHeight() / 2);
        this.animating = true;
        this.waiting = true;
        this.screen.levelComplete = true;
        this.levelsLeft = this.screen.progressMax - this.screen.progress;
        // 250 ms per remaining level plus one, at least 5 seconds: 10 levels left gives 2750,
        // raised to 5000; 30 left gives 7750.
        int duration = (this.levelsLeft + 1) * 250;
        if (duration < 5000) {
            duration = 5000;
        }
        setDuration(duration);
        // If steps count up from 0, steps 1 to levelsLeft each add one level and step levelsLeft+1
        // ends the slide-in.
        setStepCount(this.levelsLeft + 2);
        setBlocking(true);
        this.screen.addState(this);
    }

    public final void update() {
        // banners slide in until every remaining level is counted, then slide back out
        if (this.animating) {
            // Moves a fifth of the view width per update, e.g. 48 pixels on a 240-wide view, then
            // snaps to the centre and clears waiting.
            if (this.posX < screen.cfgViewW / 2) {
                this.posX += screen.cfgViewW / 5;
            } else {
                this.posX = screen.cfgViewW / 2;
                this.waiting = false;
            }
            if (this.posY < this.screen.levelCompleteY - this.level3Image.getHeight() / 2) {
                this.posY += screen.cfgViewH / 5;
            } else {
                this.posY = this.screen.levelCompleteY - this.level3Image.getHeight() / 2;
            }
        } else {
            this.waiting = true;
            this.posX -= screen.cfgViewW / 5;
            this.posY -= screen.cfgViewH / 5;
        }
        // The step is read before super.update so that a change of step can be detected
        // afterwards.
        int lastStep = getStep();
        super.update();
        if (lastStep != getStep() && getStep() >= 1) {
            if (this.screen.progress < this.screen.progressMax) {
                this.screen.progress++;
                this.screen.addScore(100);
                // The sound plays only for counts that leave levels still to go; the final count
                // is silent.
                if (this.screen.progress < this.screen.progressMax) {
                    Utils.playSound("snd.bonus");
                    return;
                }
            } else {
                this.animating = false;
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.setClip(this.screen.gridX, this.screen.gridY, this.screen.gridWidth, this.screen.gridHeight);
        GameScreen.drawOverlay(g, Utils.loadImage("/fadeblack.png", false));
        this.screen.resolveVariant("green");
        // level2 mirrors posX so the side
        // banners move in opposite directions.
        g.drawImage(this.level3Image, screen.cfgViewW / 2 + this.level3Image.getWidth() / 3, this.posY, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(this.level1Image, this.posX, this.groundY, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.level2Image, screen.cfgViewW - this.posX, this.groundY, Graphics.TOP | Graphics.HCENTER);
        // Sits 4 pixels right of the banner's right edge at the banner's height; lives+1 previews
        // the value lives takes in checkDone.
        this.screen.drawNumber(g, this.screen.lives + 1, screen.cfgViewW / 2 + this.level3Image.getWidth() / 3 + 4, this.posY, Graphics.LEFT | Graphics.VCENTER);
        if (!this.waiting) {
            // Five times lives+1 matches the maxCount set in checkDone, shown only once the
            // banners reach the centre.
            this.screen.drawNumber(g, 5 * (this.screen.lives + 1), this.screen.nextKillX, this.screen.nextKillY, Graphics.HCENTER | Graphics.VCENTER);
        }
        this.screen.resolveVariant("num");
        Utils.finishPaint(g);
    }

    public final boolean checkDone() {
        boolean finished;
        if (finished = super.checkDone()) {
            // only done once the banners have left the screen
            if (this.posX < -(this.level1Image.getWidth() / 2)) {
                this.screen.levelComplete = false;
                this.screen.effectImage = null;
                this.screen.levelEnded = false;
                this.screen.effectCount = 1;
                this.screen.gameOver = false;
                this.screen.lives++;
                this.screen.maxCount = 5 * this.screen.lives;
                this.screen.typeThreeCount = 0;
                this.screen.typeOneCount = 0;
                this.screen.typeZeroCount = 0;
                this.screen.typeTwoCount = 0;
                this.screen.typeFourCount = 0;
                this.screen.progress = 0;
                Utils.setContext("$menu");
                Utils.showView(Utils.getInt("view.main", 0));
                return true;
            }
            return false;
        }
        return finished;
    }
}
