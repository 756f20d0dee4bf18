/*
 * A board cube sprite that draws itself, slides into place, gets pushed by a saw, plays a
 * destruction overlay, and saves its state. setFrame picks a mode and primes the shared timer and
 * offsets; canRun then moves that mode on by one step per call and returns false while it is still
 * running. update gives the cube a random plain id (0 to 4) that does not form a match where it is
 * placed, while load and stop choose the image again from the id. The cube reads and writes the
 * board's runningSaw, dieState and simulating fields, so the board and its cubes share that state.
 */
package app.game;

import app.util.Utils;
import app.engine.GameConfig;
import app.engine.GameObject;
import app.engine.GameState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board cube whose image follows its id: 0 to 4 are plain cubes, while 5, 6 and 7 use the gun, saw
 * and bomb images.
 */
final class CubeSprite extends GameObject
{

    /**
     * The cube's own image; it is drawn alone, or under the overlay during destruction.
     */
    private Image cubeImage;
    /**
     * Non-null only while a destruction animation runs (set by setFrame(1) and canRun(1)); update
     * clears it, and paint switches to the overlay path when it is set.
     */
    private Image overlayImage;
    /**
     * Index into the overlay frame sequence; setFrame and update reset it to 0.
     */
    private int animStep;
    /**
     * Paces slide steps at 50 ms and destruction frames at 100 ms; load replaces it, so no pending
     * timing survives a reload.
     */
    private GameState timer;
    /**
     * These flags choose the overlay sequence and raise the board's dieState in canRun(1).
     */
    boolean isLightning, isBurning, isShooting;
    /**
     * When it is 5 or more, stop turns this cube into that power id; update resets it to -1.
     */
    int cubeType;
    private final GameScreen board;
    /**
     * Centre captured at frame 1 so the overlay stays at the spot where the cube was destroyed; it
     * is saved and loaded.
     */
    private int posX, posY;

    CubeSprite(GameScreen board)
    {
        this.board = board;
        this.animStep = 0;
        this.timer = new GameState();
    }

    @Override
    public void paint(Graphics g)
    {

        if (isIdle())
        {
            return;
        }
        else if (overlayImage != null)
        {
            // With lightning, the cube shows under the first four white frames only (animStep 0 to
            // 3); after that only the explosion overlay is drawn.
            if (isLightning)
            {
                if (animStep <= 3)
                {
                    if (cubeImage != null)
                    {
                        g.drawImage(cubeImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            else
            {
                if (cubeImage != null)
                {
                    g.drawImage(cubeImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            g.drawImage(overlayImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (getFrame() != 8 || Utils.showEffects())
        {
            // Without an overlay, frame 8 is drawn only when effects are enabled, and the cube
            // uses its live centre rather than posX/posY.
            if (cubeImage != null)
            {
                g.drawImage(cubeImage, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    @Override
    public void paintTranslated(Graphics g)
    {
        // The translation is undone after painting so the saw or slide offset does not shift
        // anything drawn later.
        if (offsetX != 0 || offsetY != 0)
        {
            g.translate(offsetX, offsetY);
        }
        paint(g);
        if (offsetX != 0 || offsetY != 0)
        {
            g.translate(-offsetX, -offsetY);
        }
    }

    @Override
    public void onPhase(int phase)
    {
        super.onPhase(phase);
        // A phase above 100 ends a saw run: the board drops its running saw, clears this cube's
        // cell and is blocked again.
        if (phase > 100)
        {
            board.runningSaw = null;
            board.clearCell(getColumn());
            board.setBlocked(true);
        }
    }

    @Override
    public void setFrame(int n)
    {
        super.setFrame(n);
        // Every frame starts with animStep 0 and no vertical offset, which discards any leftover
        // slide or saw offset.
        animStep = 0;
        this.offsetY = 0;

        // Frames 6 and 3 start a slide: the cube is drawn moveStep pixels above its cell, and
        // canRun(6 or 3) lowers it back every 50 ms.
        if (n == 6 || n == 3)
        {
            offsetY -= GameConfig.moveStep;
            timer.setDuration(50);
            timer.restart();
        }
        else if (n == 1)
        {
            // The position is captured here because the overlay is drawn at posX/posY even if the
            // cube's centre changes later.
            posX = getCenterX();
            posY = getCenterY();
            if (isLightning)
            {
                this.overlayImage = Utils.loadImage("/white1.png", false);
            }
            else
            {
                this.overlayImage = Utils.loadImage("/explode1.png", false);
            }
        }
        else if (n > 100)
        {
            // Frames above 100 make this cube the board's runningSaw; only frame 102 unblocks the
            // board.
            board.runningSaw = this;
            if (n == 102)
            {
                board.setBlocked(false);
            }
            board.playSound(1);

        }
    }

    @Override
    public boolean canRun(int action)
    {
        boolean result = super.canRun(action);

        // Actions 101 to 104 push the cube down, up, right or left by sawStep pixels per call. On
        // the first step, at offset 0, it hits its neighbour: a power cube (id 5 or more) resolves
        // a match, any other cube is cleared and sent event 20. The offset across the path jitters
        // at random. Once the offset reaches the image size, the cells swap and the offset returns
        // to 0.
        if (action > 100)
        {
            Utils.playEffect(board.sawVibration);
            // reachedEdge stays true only when no neighbour is left in the push direction; in that
            // case this cube's cell is cleared, and the action ends if the superclass also allows
            // it.
            boolean reachedEdge = true;
            if (action == 103)
            {
                GameObject m;
                if ((m = board.getRight(getColumn())) != null)
                {
                    if (offsetX == 0)
                    {
                        if (m.getId() >= 5)
                        {
                            GameScreen.resolveMatch(board, this, m);
                        }
                        else
                        {
                            board.clearCell(m.getColumn());
                            GameScreen.applyEvent(board, 20, (CubeSprite) m);
                        }
                    }
                    offsetX += GameScreen.sawStep;
                    offsetY = 1 - Utils.randomInt(2);
                    // With a 20-pixel-wide image and sawStep 5, the fourth call brings offsetX to
                    // 20, swaps the cells and resets the offset, so the next call again sees
                    // offset 0 and strikes whatever neighbour is found then.
                    if (offsetX >= cubeImage.getWidth())
                    {
                        board.swapCells(getColumn(), m.getColumn());
                        offsetX = 0;
                    }
                    reachedEdge = false;
                }
                else
                {
                    board.clearCell(getColumn());
                    reachedEdge = true;
                }
            }
            else if (action == 104)
            {
                GameObject m;
                if ((m = board.getLeft(getColumn())) != null)
                {
                    if (offsetX == 0)
                    {
                        if (m.getId() >= 5)
                        {
                            GameScreen.resolveMatch(board, this, m);
                        }
                        else
                        {
                            board.clearCell(m.getColumn());
                            GameScreen.applyEvent(board, 20, (CubeSprite) m);
                        }
                    }
                    offsetX -= GameScreen.sawStep;
                    offsetY = 1 - Utils.randomInt(2);
                    // Left and up moves make the offset negative, so its negation is compared with
                    // the image size.
                    if (-offsetX >= cubeImage.getWidth())
                    {
                        board.swapCells(getColumn(), m.getColumn());
                        offsetX = 0;
                    }
                    reachedEdge = false;
                }
                else
                {
                    board.clearCell(getColumn());
                    reachedEdge = true;
                }
            }
            else if (action == 102)
            {
                GameObject m;
                if ((m = board.getUp(getColumn())) != null)
                {
                    if (offsetY == 0)
                    {
                        if (m.getId() >= 5)
                        {
                            GameScreen.resolveMatch(board, this, m);
                        }
                        else
                        {
                            board.clearCell(m.getColumn());
                            GameScreen.applyEvent(board, 20, (CubeSprite) m);
                        }
                    }
                    offsetY -= GameScreen.sawStep;
                    offsetX = 1 - Utils.randomInt(2);
                    if (-offsetY >= cubeImage.getHeight())
                    {
                        board.swapCells(getColumn(), m.getColumn());
                        offsetY = 0;
                    }
                    reachedEdge = false;
                }
                else
                {
                    board.clearCell(getColumn());
                    reachedEdge = true;
                }
            }
            else if (action == 101)
            {
                GameObject m;
                if ((m = board.getDown(getColumn())) != null)
                {
                    if (offsetY == 0)
                    {
                        if (m.getId() >= 5)
                        {
                            GameScreen.resolveMatch(board, this, m);
                        }
                        else
                        {
                            board.clearCell(m.getColumn());
                            GameScreen.applyEvent(board, 20, (CubeSprite) m);
                        }
                    }
                    offsetY += GameScreen.sawStep;
                    offsetX = 1 - Utils.randomInt(2);
                    if (offsetY >= cubeImage.getHeight())
                    {
                        board.swapCells(getColumn(), m.getColumn());
                        offsetY = 0;
                    }
                    reachedEdge = false;
                }
                else
                {
                    board.clearCell(getColumn());
                    reachedEdge = true;
                }
            }

            if (reachedEdge && result)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        // Every 50 ms, offsetY grows by fallStep until it reaches 0. For example, with moveStep 12
        // and fallStep 4 the slide takes three steps.
        if (action == 6 || action == 3)
        {
            if (timer.isExpired())
            {
                offsetY += GameScreen.fallStep;
                if (offsetY >= 0)
                {
                    offsetY = 0;
                    return result;
                }
                else
                {
                    timer.setDuration(50);
                    timer.restart();
                }
            }
            // Returns false until the timer expires and the offset has climbed back to 0.
            return false;
        }

        // Any action other than 1 that none of the branches above handled returns the superclass
        // result unchanged.
        if (action != 1)
        {
            return result;
        }

        // From -1 or 1, each set flag overrides the one before, so shooting (3) beats burning (2),
        // which beats lightning (1); for example, burning plus shooting gives 3. From 2, only
        // shooting can raise it to 3.
        if (board.dieState == -1 || board.dieState == 1)
        {
            if (isLightning)
            {
                board.dieState = 1;
            }
            if (isBurning)
            {
                board.dieState = 2;
            }
            if (isShooting)
            {
                board.dieState = 3;
            }
        }
        if (board.dieState == 2)
        {
            if (isShooting)
            {
                board.dieState = 3;
            }
        }

        if (timer.isExpired())
        {
            // Every 100 ms frame creates a BonusState that carries the current dieState and enters
            // it.
            BonusState bonus = new BonusState(board);
            bonus.dieState = board.dieState;
            bonus.enter();
            animStep++;

            if (isLightning)
            {
                // Lightning plays white1 (loaded by setFrame), then white2 to white4 at steps 1 to
                // 3 and explode1 to explode4 at steps 4 to 7; at step 8 the step is clamped to 7
                // and the superclass result is returned.
                if (animStep >= 8)
                {
                    animStep = 7;
                    return result;
                }
                else
                {
                    if (animStep <= 3)
                    {
                        this.overlayImage = Utils.loadImage("/white" + (animStep + 1) + ".png", false);
                    }
                    else
                    {
                        this.overlayImage = Utils.loadImage("/explode" + (animStep - 3) + ".png", false);
                    }
                }
            }
            else
            {
                // Other cubes start with explode1 from setFrame, then load frames 2 to 5 of burn,
                // shot or dissolve according to direction at steps 1 to 4; at step 5 the step is
                // clamped to 4 and the animation ends.
                if (animStep >= 5)
                {
                    animStep = 4;
                    return result;
                }
                else
                {
                    if (getDirection() == 1)
                    {
                        if (animStep == 1)
                        {
                            // The burn vibration runs once, on the first burn step.
                            Utils.playEffect(board.blastVibration);
                        }
                        this.overlayImage = Utils.loadImage("/burn" + (animStep + 1) + ".png", false);
                    }
                    else if (getDirection() == 2)
                    {
                        this.overlayImage = Utils.loadImage("/shot" + (animStep + 1) + ".png", false);
                    }
                    else
                    {
                        this.overlayImage = Utils.loadImage("/dissolve" + (animStep + 1) + ".png", false);
                    }
                }
            }
            // The next overlay frame waits 100 ms, and the method keeps returning false until the
            // sequence ends.
            timer.setDuration(100);
            timer.restart();
        }
        return false;
    }

    @Override
    public void init()
    {
        update();
    }

    @Override
    public boolean collidesWith(GameObject other)
    {
        // Power cubes (id 5 or more) never collide.
        if (getId() < 5)
        {
            return super.collidesWith(other);
        }
        else
        {
            return false;
        }
    }

    public void update()
    {
        // Resets the cube to a plain cube with no overlay before a new id is chosen.
        cubeType = -1;
        isLightning = false;
        isShooting = false;
        isBurning = false;
        overlayImage = null;
        animStep = 0;
        setId(-1);
        state = 1;
        // pick a random cube that does not create a match on placement
        while (getId() == -1)
        {
            // Each candidate is tested with board.simulating set; it is rejected when canClear
            // reports true or when a horizontal or vertical group of three or more would form, and
            // the loop tries again.
            setId(Utils.randomInt(5));
            board.simulating = true;
            {
                if (!board.canClear(getColumn()))
                {
                    int[] matches = board.getHorizontalGroup(getColumn());
                    if (matches.length >= 3)
                    {
                        setId(-1);
                    }
                    else
                    {
                        matches = board.getVerticalGroup(getColumn());
                        if (matches.length >= 3)
                        {
                            setId(-1);
                        }
                    }
                }
                else
                {
                    setId(-1);
                }
            }
            board.simulating = false;
        }
        cubeImage = Utils.loadImage("/cube_" + getId() + ".png", false);
    }

    @Override
    public void save(DataOutputStream out) throws IOException
    {
        // The field order written here must match the order load reads them back in.
        super.save(out);
        out.writeInt(animStep);
        out.writeBoolean(isLightning);
        out.writeBoolean(isBurning);
        out.writeBoolean(isShooting);
        out.writeInt(cubeType);
        out.writeInt(posX);
        out.writeInt(posY);
    }

    @Override
    public void load(DataInputStream in) throws IOException
    {
        super.load(in);
        animStep = in.readInt();
        isLightning = in.readBoolean();
        isBurning = in.readBoolean();
        isShooting = in.readBoolean();
        cubeType = in.readInt();
        posX = in.readInt();
        posY = in.readInt();

        // The image is chosen from the restored id, with power images for 5, 6 and 7.
        if (getId() == 5)
        {
            cubeImage = Utils.loadImage("/power_gun.png", false);
        }
        else if (getId() == 7)
        {
            cubeImage = Utils.loadImage("/power_bomb.png", false);
        }
        else if (getId() == 6)
        {
            cubeImage = Utils.loadImage("/power_saw.png", false);
        }
        else
        cubeImage = Utils.loadImage("/cube_" + getId() + ".png", false);
        timer = new GameState();
    }

    @Override
    public void stop()
    {
        super.stop();
        // A pending power type replaces the plain cube: its cell is removed from the board, then
        // the cube takes the id kept in et and the matching power image.
        if (cubeType >= 5)
        {
            int et = cubeType;
            board.removeCube(getColumn());
            setId(et);
            if (getId() == 5)
            {
                cubeImage = Utils.loadImage("/power_gun.png", false);
            }
            if (getId() == 7)
            {
                cubeImage = Utils.loadImage("/power_bomb.png", false);
            }
            if (getId() == 6)
            {
                cubeImage = Utils.loadImage("/power_saw.png", false);
            }
        }
    }
}
