/*
 * Runs a match-three board in which a head (id 4) above a body (id 3) above legs (id 1) forms a
 * figure, with an optional left arm (id 0) and right arm (id 2) beside the body. A completed
 * figure clears as a unit for bonus points. Input reaches onCellPressed and onCellTouched, which
 * test a swap with wouldMatch and then apply it. update then scans every index for figures and for
 * lines of three, scoring through showPopup with a multiplier that chainCount raises on each
 * score. Clearing parts fills five per-part counters, and the level ends when all five reach
 * maxCount; the game ends if progress, the count of plain line moves, reaches progressMax first.
 * writeState and readState must keep the same field order.
 */
package app.game;

import app.util.Utils;
import app.engine.GameConfig;
import app.engine.GameObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Match-three board where clearing zombie parts fills the part counters.
 */

public final class GameScreen extends GameConfig {

    /**
     * Vibration length passed to Utils.playEffect when update clears a line of three or more.
     */
    private int matchVibration = 40;    

    int sawVibration = 20;
    
    /**
     * Vibration length used by clearChain when a full figure is cleared for real.
     */
    private int zombieVibration = 100;
    
    /**
     * Vibration length used when an id 5 special cell is set off in triggerCell.
     */
    int blastVibration = 200;
    

    /**
     * Shared by every instance; initLevel resets fallStep to a third of the cell height once the
     * board size is known.
     */
    static int fallStep = 4;
    static int sawStep = 4;

    /**
     * Index of a tapped cell waiting for a second tap. It is -1 when nothing is selected, and -2
     * after onCellPressed made a swap, so the following onCellTouched only clears the selection
     * and the lock.
     */
    private int selectedCell = -1;

    /**
     * Score as drawn; drawBoard steps it toward getScore() each frame so the number counts up
     * instead of jumping.
     */
    private int displayScore;

    /**
     * Multiplier for the next showPopup. It is reset to 1 at the start of each player move and
     * raised by one after each score, so later clears in the same cascade are worth more.
     */
    private int chainCount = 1;

    /**
     * Set once the moves run out; it stops saveGame and hides the hover frame and the die overlay
     * switching.
     */
    boolean gameOver;

    private Image backgroundImage;

    /**
     * Drawn over the board by drawBoard while it is non-null.
     */
    CubeSprite runningSaw = null; 


    /**
     * Default HUD positions. initLevel replaces each one from the matching x., y., w. or h. config
     * key, passing these values to Utils.getInt as defaults.
     */
    private int textboxX = 180;
    private int textboxY = 37;
    /**
     * Centres of the five remaining-part counters, laid out like a figure: head on top, arms on
     * either side, body and legs below them.
     */
    private int headX = 90;
    private int headY = 506;
    private int leftX = 47;
    private int leftY = 533;
    private int rightX = 133;
    private int rightY = 533;
    private int bodyX = 47;
    private int bodyY = 578;
    private int legsX = 133;
    private int legsY = 578;
    private int scoreX = 317;

    private int scoreY = 522;

    /**
     * drawBoard draws the lives number at this position.
     */
    private int levelX = 317;
    private int levelY = 575;
    /**
     * Rectangle of the moves bar, which drawBoard fills in proportion to progress out of
     * progressMax.
     */
    private int moveX = 26;
    private int moveY = 446;
    private int moveWidth = 307;
    private int moveHeight = 15;

    int levelCompleteY = 157;

    int nextKillX = 180;
    /**
     * Offset from the default levelCompleteY, so with the defaults this is 273; initLevel may
     * replace both values independently.
     */
    int nextKillY = 116 + levelCompleteY;

    /**
     * Board rectangle. initLevel copies it into GameConfig's origin and board size and derives the
     * cell size as an eighth of the width.
     */
    int gridX = 0;
    int gridY = 73;
    int gridWidth = Utils.screenWidth;
    /**
     * Square by default: the height starts equal to the screen width.
     */
    int gridHeight = gridWidth;

    /**
     * Set while a press-driven swap is in progress, so further onCellPressed calls do nothing
     * until onCellTouched clears it.
     */
    private boolean swapLocked = false;

    /**
     * Set by wouldMatch to 1 when the swap was tested as a plain line and to 0 for a special cell
     * or a completed figure. Callers add it to progress, so only plain line moves use up the move
     * bar.
     */
    private int matchFlag;
    
    /**
     * True only during the trial swap in wouldMatch, so clearChain reports a figure without
     * scoring it, flagging sprites or playing effects.
     */
    boolean simulating=false;
    
    /**
     * Copied into dieState at the start of every update, which then picks the overlay image.
     */
    int nextDieState=-1;

    
    /**
     * Instantiates a new cube sprite for this game
     */
    public final GameObject createTile() {
        // Each board cell is a CubeSprite bound to this screen; the code below casts cells back to
        // CubeSprite for popups and flags.
        return new CubeSprite(this);
    }

    /**
     * Uses the small variant instead of green ones on screens narrower than 360.
     */
    public final boolean resolveVariant(String variant) {
        // Below 360 px, any variant containing "green" becomes "small", so the score and lives
        // fall back to the small digits on narrow screens.
        if (Utils.screenWidth < 360 && variant.indexOf("green") >= 0)
            variant = "small";
        return super.resolveVariant(variant);
    }

    /**
     * Drawn at levelX, levelY and saved with the state.
     */
    int lives=1;
    
    /**
     * Number of plain line moves made. update ends the game once this reaches progressMax, unless
     * the level is done.
     */
    int progress=0;
    
    /**
     * Moves allowed. With the default of 20, each bar segment is moveWidth/20 wide, and at
     * progress 19 the segment for the final move blinks red.
     */
    int progressMax=20;
    
    /**
     * Overriden to initialize board size
     */
    public final void initLevel() {
        
        Utils.loadImage("/scorebar.png", false);
    	
        // Default overlay, the same image update shows while dieState is -1.
        overlayImage = Utils.loadImage("/die_bezombied.png", false);
      //init reset
        effectImage = null;
        // Clears level-end flags left from a previous level before any drawing reads them.
        levelEnded=false;
    	effectCount=1;
    	 levelComplete=false;

        Utils.setContext("$menu");
        Utils.showView(Utils.getInt("view.main", 0));
        textboxX = Utils.getInt("x.textbox", this.textboxX);
        textboxY = Utils.getInt("y.textbox", this.textboxY);
        headX = Utils.getInt("x.chead", this.headX);
        headY = Utils.getInt("y.chead", this.headY);
        leftX = Utils.getInt("x.cleft", this.leftX);
        leftY = Utils.getInt("y.cleft", this.leftY);
        rightX = Utils.getInt("x.cright", this.rightX);
        rightY = Utils.getInt("y.cright", this.rightY);
        bodyX = Utils.getInt("x.cbody", this.bodyX);
        bodyY = Utils.getInt("y.cbody", this.bodyY);
        legsX = Utils.getInt("x.clegs", this.legsX);
        legsY = Utils.getInt("y.clegs", this.legsY);
        scoreX = Utils.getInt("x.score", this.scoreX);
        scoreY = Utils.getInt("y.score", this.scoreY);
        levelX = Utils.getInt("x.level", this.levelX);
        levelY = Utils.getInt("y.level", this.levelY);
        moveX = Utils.getInt("x.move", this.moveX);
        moveY = Utils.getInt("y.move", this.moveY);
        moveWidth = Utils.getInt("w.move", this.moveWidth);
        moveHeight = Utils.getInt("h.move", this.moveHeight);

        levelCompleteY = Utils.getInt("y.levelcompletebox", this.levelCompleteY);
        nextKillX = Utils.getInt("x.nextkill", this.nextKillX);
        nextKillY = Utils.getInt("y.nextkill", this.nextKillY);

        gridX = Utils.getInt("x.grid", this.gridX);
        gridY = Utils.getInt("y.grid", this.gridY);
        gridWidth = Utils.getInt("w.grid", this.gridWidth);
        gridHeight = Utils.getInt("h.grid", this.gridHeight);
        // GameConfig's static board geometry is set here, so it is in place before setLevel and
        // before newGame or restoreGame place cells.
        GameConfig.originX = gridX;
        GameConfig.originY = gridY;
        GameConfig.boardWidth = gridWidth;
        GameConfig.boardHeight = gridHeight;
        // The board has 8 columns; for example, a 360 px wide grid gives 45 px cells.
        int tileSize = GameConfig.boardWidth / 8;


        // Level 0 is set before the score is read, so displayScore starts from the score as it
        // stands after setLevel.
        setLevel(0);
        
        displayScore = getScore();
        
        gameOver=false;

        // A non-empty game.resume restores the saved board; saveGame sets it to "true" and update
        // empties it on game over. Otherwise a fresh 8 by 8 board with square cells is started.
        if (Utils.getString("game.resume", "").length() > 0) // should override new
                                                             // game
            restoreGame();

        else {
            GameConfig.cellWidth = tileSize;
            GameConfig.cellHeight = tileSize;
            GameConfig.columnCount = 8;
            GameConfig.rowCount = 8;
            newGame();
        }
        
        // For example a 45 px cell gives a fallStep of 15.
        fallStep= GameConfig.cellHeight / 3;
        

        backgroundImage = Utils.loadImage("/gamebg.png", false);
        resolveVariant("numf");
        
        Utils.loadImage("/white1.png", false);
    }

    /**
     * Overriden to save Game State
     */
    public final void saveGame() {
    	// A finished game is not saved, so the resume flag that update cleared is not set again.
    	if(gameOver) return;
        // save game
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // State is written into memory first, so a failure inside writeState stores nothing under
        // game_cache and leaves the resume flag unset.
        DataOutputStream data_out = new DataOutputStream(out);
        try {
            writeState(data_out);
            Utils.putBytes("game_cache", out.toByteArray());
            // The resume flag is set only once the state is written.
            Utils.putString("game.resume", "true", true);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the background, selection frames, counters, move bar and overlay image.
     */
    public final void drawBoard(Graphics g) {
        // Background first, then the cells, then the running saw, so each later layer covers the
        // earlier ones.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        super.drawBoard(g);
        if (runningSaw != null)
            runningSaw.paintTranslated(g);

        GameObject cell;
        // White frame around the cell under the pointer, hidden once the level or the game is
        // over.
        if ((cell = getObject(getHoverIndex())) != null && !levelComplete && !gameOver) {
            g.setColor(0xffffff);
            g.drawRect(tileX(cell.getColumn()), tileY(cell.getColumn()), cellWidth - 1, cellHeight - 1);
        }

        // Counts displayScore up without overshooting. With a gap of 250 it adds 100 and then 10
        // in one frame, reaching 110; with a gap of 5 it adds only 1.
        if (displayScore < getScore()) {
            if (displayScore + 100 < getScore())
                displayScore += 100;

            if (displayScore + 10 < getScore())
                displayScore += 10;
            else
                displayScore++;
        }
        
        // Red frame marks the first cell of a two-tap swap; while selectedCell is -1 or -2 nothing
        // is waiting.
        if (selectedCell > -1) {
            g.setColor(0xff0000);
            g.drawRect(tileX(getObject(selectedCell).getColumn()), tileY(getObject(selectedCell).getColumn()), cellWidth - 1, cellHeight - 1);
        }
        
        // The small digit variant is used for the five counters, then green for score and lives,
        // then num for anything drawn afterwards.
        resolveVariant("small");
        
        // Clamping keeps the remaining count from going negative; a counter at maxCount shows 0.
        if(typeFourCount>maxCount) typeFourCount=maxCount;
        if(typeThreeCount>maxCount) typeThreeCount=maxCount;
        if(typeZeroCount>maxCount) typeZeroCount=maxCount;
        if(typeTwoCount>maxCount) typeTwoCount =maxCount;
        if(typeOneCount>maxCount) typeOneCount=maxCount;
        
        // Each slot shows how many of that part are still needed; for example, maxCount 5 with
        // three heads cleared shows 2.
        drawNumber(g, (maxCount-typeFourCount), headX, headY, Graphics.VCENTER | Graphics.HCENTER);
        drawNumber(g, (maxCount-typeZeroCount), leftX, leftY, Graphics.VCENTER | Graphics.HCENTER);
        drawNumber(g, (maxCount-typeTwoCount), rightX, rightY, Graphics.VCENTER | Graphics.HCENTER);
        drawNumber(g, (maxCount-typeThreeCount), bodyX, bodyY, Graphics.VCENTER | Graphics.HCENTER);
        drawNumber(g, (maxCount-typeOneCount), legsX, legsY, Graphics.VCENTER | Graphics.HCENTER);
        
        
        resolveVariant("green");
        drawNumber(g, displayScore, scoreX, scoreY, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(g, lives, levelX, levelY, Graphics.BOTTOM | Graphics.RIGHT);
        resolveVariant("num");
        
        // Float maths keeps the fraction. With moveWidth 307 over 20 moves, each move is 15.35
        // wide, so at progress 4 the light bar is 61.4 wide and the next-move bar is 76.75.
        float changeX = moveWidth;
        changeX/=progressMax;
        float progressOrig = changeX;
        changeX = changeX * progress + changeX;
        progressOrig*=progress;
        
        Utils.drawBox(g, moveX+1, moveY+1, moveWidth-2, moveHeight-2);

        // The dark bar previews the move about to be made; on the last allowed move it blinks red
        // instead.
        if(!levelComplete) 
        	if(progress==progressMax-1){
        		
        		 if (Utils.blinkOn()){
        		 g.setColor(255, 0, 0);
             	g.fillRect(moveX, moveY, (int)changeX, moveHeight);
             	}
        		
        	}else{
        		g.setColor(0x24581F);
            	g.fillRect(moveX, moveY, (int)changeX, moveHeight);
        	}
        	          
        
        // The light bar is always drawn over the dark one. After the level is complete, a random
        // amount is added to its colour each frame so it flickers.
        if(levelComplete)
        	g.setColor(0x2CFE16+Utils.randomInt(100));
        else
        	g.setColor(0x2CFE16);
        	g.fillRect(moveX, moveY, (int)progressOrig, moveHeight);
        	
        Utils.drawHud(g);
        
      
        // effectImage is drawn effectCount times; initLevel resets this to one pass with no image.
        if (effectImage != null)
            for (int i = 0; i < effectCount; i++)
            drawOverlay(g,effectImage);
       
        
      
        
        // Overlay rules: a completed level blinks the level-complete picture, a die state other
        // than -1 blinks its picture, and the default overlay blinks only once levelEnded is set.
        // Otherwise the overlay is drawn steadily.
        if(levelComplete) {
        			if (!Utils.blinkOn()) 
        				return;
                	overlayImage = Utils.loadImage("/levelcomplete.png", false);
        }else if(dieState!=-1 && !Utils.blinkOn()) return;
        else if ((overlayImage == null) || (levelEnded && !Utils.blinkOn()))
            return;
        
        
        
        
        g.drawImage(overlayImage, textboxX, textboxY, Graphics.VCENTER | Graphics.HCENTER);
        
    }

    /**
     * Swaps the pressed cell with the hovered one when that would make a match.
     */
    public final void onCellPressed(GameObject cell) {
    	if(isOver()) return;
        // The hovered index is the swap partner of the pressed cell; the swap only happens when
        // the two differ and no swap is locked.
        int selected = getHoverIndex();
        // if cell is not the same
        if (!swapLocked && selected != -1 && cell.getColumn() != selected) {
            // user tries to swap
            // first we have to finish the move that the user has started
            swapLocked = true;
            getObject(selected).setVisible(false);
            cell.setVisible(false);

            if (wouldMatch(selected, cell.getColumn())) {
                chainCount = 1;
                // An id 6 special cell swapped against an ordinary cell (id below 5) counts that
                // cell as a removed part and then clears it outright.
                if (getObject(selected).getId() == 6) {
                    if (cell.getId() < 5) {
                        onCellEvent(1, cell);
                        clearCell(cell.getColumn());
                    } else
                        resolveSwap(getObject(selectedCell), cell);
                }
                if (!isOver())
                    chainCount = 1;
                applySwap(selected, cell.getColumn());

                // Adds 1 only for a plain line swap, as reported by matchFlag from wouldMatch.
                progress+=matchFlag;
                
            } else {
                Utils.playSound("snd.error");
            }

            // -2 makes the next onCellTouched, expected on release, only unlock and clear the
            // selection.
            selectedCell = -2; // should do nothing till the cell is out
        }
    }

    /**
     * If the two positions are neighbours, swaps them for a moment to check whether that would make a match
     */
    private boolean wouldMatch(int from, int to) {
        // Only orthogonal neighbours can swap. Any other pair returns false before matchFlag is
        // touched, so matchFlag keeps its previous value.
        boolean match = false;
        if (getUp(from) != null && getUp(from).getColumn() == to)
            ;
        else if (getLeft(from) != null && getLeft(from).getColumn() == to)
            ;
        else if (getRight(from) != null && getRight(from).getColumn() == to)
            ;
        else if (getDown(from) != null && getDown(from).getColumn() == to)
            ;
        else
            return false;

        this.matchFlag=0;
        
        // two special cells never match
        if (getObject(from).getId() >= 5 && getObject(to).getId() >= 5)
            ;
        else if (getObject(from).getId() >= 5)
            match = true;
        else {
            // swap
            swapCells(from, to);
            // check one of the two
            simulating=true;
            // canClear looks for a figure without side effects because simulating is on; a figure
            // found from either cell counts as a match.
            if (canClear(from) || canClear(to))
                match = true;
            simulating=false;
            // Lines are checked only when no figure formed. matchFlag 1 then marks the move as a
            // plain line move even if the line test fails; callers ignore it in that case because
            // match is false.
            if (!match) {
                // check normal match
                if (getVerticalGroup(from).length >= 3)
                    match = true;
                else if (getHorizontalGroup(from).length >= 3)
                    match = true;
                else if (getVerticalGroup(to).length >= 3)
                    match = true;
                else if (getHorizontalGroup(to).length >= 3)
                    match = true;

                this.matchFlag=1;
            }

            // swap back
            swapCells(from, to);
        }
        return match;
    }

    /**
     * Handles tap selection: the first tap selects a cell, the second tries to swap with it
     */
    public final void onCellTouched(GameObject cell, boolean outside) {
    	if(isOver()) return;
        // -2 is left by onCellPressed, so this touch only ends that gesture.
        if (selectedCell == -2) {
            selectedCell = -1;
            swapLocked = false;
        } else if (!outside) {
            swapLocked = false;
            if (selectedCell != -1) {
                // swap logic
                // user tries to swap

                if (selectedCell == cell.getColumn()) {
                    // Tapping the selected cell again deselects it.
                    setSelected(cell.getColumn(), false);
                    selectedCell = -1;
                    return;
                }

                // Only the selected cell is hidden; the tapped cell stays visible during the test.
                getObject(selectedCell).setVisible(false);

                if (wouldMatch(selectedCell, cell.getColumn())) {
                    chainCount = 1;
                    // Same special-cell handling as in onCellPressed, with the selected cell as
                    // the source.
                    if (getObject(selectedCell).getId() == 6) {
                        if (cell.getId() < 5) {
                            onCellEvent(1, cell);
                            clearCell(cell.getColumn());
                        } else
                            resolveSwap(getObject(selectedCell), cell);
                    }
                    if (!isOver())
                        chainCount = 1;
                    applySwap(selectedCell, cell.getColumn());

                    progress+=this.matchFlag;
                    
                } else {
                    Utils.playSound("snd.error");
                }
                // The selection ends after any second tap, whether or not the swap was accepted.
                selectedCell = -1;
            } else {
                // First tap: remember and highlight the cell.
                selectedCell = cell.getColumn();
                setSelected(cell.getColumn(), true);
            }
        }
    }

    
    /**
     * Shows a popup and adds the multiplied score, then raises the multiplier; three 100-point
     * clears in one chain give 100, 200 and 300.
     */
    private void showPopup(int score, CubeSprite cell) {
        score *= chainCount;
        ScorePopupState popup = new ScorePopupState(this);
        popup.enter(score, cell);

        addScore(score);

        // each further score in the chain is multiplied more
        chainCount++;
    }

    /**
     * Checks whether the cell at index is part of a full zombie and clears it if so
     */
    final boolean canClear(int index) {
        GameObject cell = getObject(index);
        GameObject tmp1, tmp2;
        // Finds the head from any figure part that has the right neighbours and passes it to
        // clearChain. A left arm needs the body to its right, a right arm needs the body to its
        // left, legs need the body above, and each body needs the head above it; if no head is
        // found the result is false.
        if (cell.getId() == 4) {
            return clearChain(index);
        } else if (cell.getId() == 0 && (tmp1 = getRight(index)) != null && tmp1.getId() == 3
                && (tmp2 = getUp(tmp1.getColumn())) != null && tmp2.getId() == 4) {
            return clearChain(tmp2.getColumn());
        } else if (cell.getId() == 2 && (tmp1 = getLeft(index)) != null && tmp1.getId() == 3
                && (tmp2 = getUp(tmp1.getColumn())) != null && tmp2.getId() == 4) {
            return clearChain(tmp2.getColumn());
        } else if (cell.getId() == 1 && (tmp1 = getUp(index)) != null && tmp1.getId() == 3 &&
                (tmp2 = getUp(tmp1.getColumn())) != null && tmp2.getId() == 4) {
            return clearChain(tmp2.getColumn());
        } else if (cell.getId() == 3 &&
                (tmp1 = getUp(index)) != null && tmp1.getId() == 4) {
            return clearChain(tmp1.getColumn());
        }
        return false;
    }

    /**
     * Clears a zombie whose head is at index, with any arms beside its body
     */
    private boolean clearChain(int index) {
        // valid means a full head-body-legs column, burnChain means at least one arm, and chain
        // means both arms.
        boolean valid = false;
        boolean chain = false;
        boolean burnChain = false;
        GameObject cell = getObject(index);

        GameObject body = null;
        GameObject legs = null;
        GameObject left = null;
        GameObject right = null;

        // head above body above legs
        if (cell.getId() == 4 && (body = getDown(index)) != null && body.getId() == 3
                && (legs = getDown(body.getColumn())) != null && legs.getId() == 1) {
            // Arms are looked up beside the body only. A neighbour that is not the matching arm is
            // dropped, so a figure with no arms still counts.
            valid = true;

            // see if left and right are arms
            if ((left = getLeft(body.getColumn())) != null && left.getId() != 0)
                left = null;
            if ((right = getRight(body.getColumn())) != null && right.getId() != 2)
                right = null;

            // burn required a left or right
            burnChain = right != null || left != null;
            // both left and right needed
            chain = right != null && left != null;
        }

        // During the trial in wouldMatch nothing below runs, but the figure is still reported as
        // valid.
        if (valid && !simulating) {

            Utils.playEffect(zombieVibration);

            // Every part is refreshed and given the same three flags, mirroring valid, burnChain
            // and chain.
            refreshCell(index);
            ((CubeSprite) cell).isLightning = valid;
            ((CubeSprite) cell).isBurning = burnChain;
            ((CubeSprite) cell).isShooting = chain;

            // The body's cubeType records the kind of figure: 6 with no arms, 7 with one and 5
            // with both. These are the same numbers as the special ids handled by triggerCell.
            refreshCell(body.getColumn());
            ((CubeSprite) body).isLightning = valid;
            ((CubeSprite) body).isBurning = burnChain;
            ((CubeSprite) body).isShooting = chain;
            ((CubeSprite) body).cubeType = (burnChain ? 7 : 6);
            if (chain)
                ((CubeSprite) body).cubeType = 5;

            // legs
            refreshCell(legs.getColumn());
            ((CubeSprite) legs).isLightning = valid;
            ((CubeSprite) legs).isBurning = burnChain;
            ((CubeSprite) legs).isShooting = chain;

            // Dropped arms are null and left untouched.
            if (left != null) {
                refreshCell(left.getColumn());
                ((CubeSprite) left).isLightning = valid;
                ((CubeSprite) left).isBurning = burnChain;
                ((CubeSprite) left).isShooting = chain;
            }
            if (right != null) {
                refreshCell(right.getColumn());
                ((CubeSprite) right).isLightning = valid;
                ((CubeSprite) right).isBurning = burnChain;
                ((CubeSprite) right).isShooting = chain;
            }

            // Base score is 1000 for both arms, 200 for one and 100 for none, multiplied by
            // chainCount in showPopup, with the popup placed on the body.
            if (chain) {
                showPopup(1000, (CubeSprite) body);
            } else if (burnChain) {
                showPopup(200, (CubeSprite) body);
            } else if (valid) {
                showPopup(100, (CubeSprite) body);
            }
            // Event 4 plays the zombie sound.
            playSound(4);
        }
        return valid;
    }

    /**
     * Copied from nextDieState on every update; -1 and 1 to 3 choose the overlay picture, and
     * drawBoard blinks the overlay whenever it is not -1.
     */
    int dieState;
    Image overlayImage;
    Image effectImage;
    int effectCount;
    
    boolean levelEnded;
    boolean levelComplete;
    /**
     * Cleared part counts by id: 0 left arm, 1 legs, 2 right arm, 3 body, 4 head, matching where
     * drawBoard shows them and how clearChain lays out a figure.
     */
    int typeZeroCount;
    int typeTwoCount;
    int typeThreeCount;
    int typeOneCount;
    int typeFourCount;
    
    /**
     * Number of each part needed to finish the level; it is saved with the state.
     */
    int maxCount=5;
    
    /**
     * Each tick sets the die overlay, clears figures and lines across the board, then checks
     * whether the level is done or the moves have run out.
     */
    public final void update() {
    	
    	dieState=nextDieState;
    	super.update();
    	// pick the overlay for the current die state
    	if(!isLevelDone() && !gameOver){
    	
    	// Any other dieState value leaves the current overlay as it is.
    	if(dieState==-1)
        	overlayImage = Utils.loadImage("/die_bezombied.png", false);
    	else if(dieState==1)
    		overlayImage = Utils.loadImage("/die_half.png", false);
    	else if(dieState==2)
    		overlayImage = Utils.loadImage("/die_part.png", false);
    	else if(dieState==3)
    		overlayImage = Utils.loadImage("/die_full.png", false);
    	}
    	
        if (isOver())
            return;
        
        // Every index from 0 to getGroupCount()-1 is tested. A figure with its head at i is
        // cleared instead of any lines through i.
        for (int i = 0; i < getGroupCount(); i++) {
            int a[] = getHorizontalGroup(i);
            int b[] = getVerticalGroup(i);

            if (clearChain(i)) {
                ;
            } else {
                // Each inactive cell in a line of three or more scores 2 times the current
                // multiplier before the line is cleared, and the multiplier grows with each score.
                if (b.length >= 3) {
                    for (int k = 0; k < b.length; k++)
                        if (!getObject(b[k]).isActive())
                            showPopup(2, (CubeSprite) getObject(b[k]));
                }
                if (a.length >= 3) {
                    for (int k = 0; k < a.length; k++)
                        if (!getObject(a[k]).isActive())
                            showPopup(2, (CubeSprite) getObject(a[k]));
                }

                if (a.length >= 3) {
                    clearGroup(a);
                    Utils.playEffect(matchVibration);
                }

                if (b.length >= 3) {
                    clearGroup(b);
                    Utils.playEffect(matchVibration);
                }
            }
        }
        
        // The next level's intro starts when all five counters are full, unless this is the final
        // level.
        if(!isOver() && isLevelDone() && !isFinalLevel()){
        	LevelIntroState level=new LevelIntroState(this);
        	level.enter();
        }
        
        // Running out of moves ends the game only when the level is not done in the same update.
        // The resume flag is emptied, so the next initLevel starts a new game.
        if(!isOver() && progress>=progressMax){
        	if(!isLevelDone()){
        	Utils.putString("game.resume", "", true);
        	Utils.putString("game.no-resume", "true", true);
        	gameOver=true;
            // The shown score jumps to the final score instead of counting up.
            displayScore = getScore();
            GameOverState gameOverState = new GameOverState(this);
            gameOverState.enter();
        	}
        }
    }
    
    private boolean isLevelDone(){        
    	// Done only when each of the five counters has reached maxCount.
    	if(typeThreeCount>=maxCount && typeOneCount>=maxCount && 
    	   typeZeroCount>=maxCount && typeTwoCount>=maxCount && 
    	   typeFourCount>=maxCount) return true;
    	else return false;
    }
    
    /**
    * Overridden for Level dependant State
    */
    public final void writeState(DataOutputStream out) throws IOException {
        // The order here must match readState exactly, since the stream carries no field names;
        // displayScore is not saved.
        super.writeState(out);
        out.writeInt(selectedCell);
        out.writeInt(chainCount);
        out.writeInt(dieState);
        out.writeBoolean(levelEnded);
        out.writeInt(lives);
        out.writeInt(progress);
        out.writeInt(progressMax);
        out.writeInt(effectCount);
        out.writeBoolean(levelComplete);
        out.writeInt(typeOneCount);
        out.writeInt(typeFourCount);
        out.writeInt(typeZeroCount);
        out.writeInt(typeTwoCount);
        out.writeInt(typeThreeCount);
        out.writeInt(maxCount);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        // Fields are read in the order writeState wrote them, after super.readState.
        selectedCell = in.readInt();
        chainCount = in.readInt();
        // displayScore is not stored; it is set from getScore() right after super.readState so the
        // counter does not count up on resume.
        displayScore = getScore();
        dieState= in.readInt();
        levelEnded= in.readBoolean();
        lives = in.readInt();
        
        progress = in.readInt();
        progressMax = in.readInt();
        effectCount= in.readInt();
        levelComplete= in.readBoolean();
        
        typeOneCount =in.readInt();
        typeFourCount =in.readInt();
        typeZeroCount =in.readInt();
        typeTwoCount =in.readInt();
        typeThreeCount =in.readInt();
        maxCount =in.readInt();
    }
    
    /**
     * Overriden to enable extra events to trigger game specific events along with events in GameConfig
     */
    public final void onCellEvent(int event, GameObject cell) {
        // super.onCellEvent runs first, then the game-specific reactions.
        super.onCellEvent(event, cell);

        // detect if cell is a special one or energy
        if (event == 7 && cell.getId() >= 5)
            triggerCell(cell);
        
        // Event 1 is raised just before clearCell in both swap handlers. Each cleared part with id
        // 0 to 4 adds one to its counter; ids 5 and up count nothing.
        if(event==1){
        	if(cell.getId()==4) typeFourCount++;
        	if(cell.getId()==0) typeZeroCount++;      	
        	if(cell.getId()==2) typeTwoCount++;
        	if(cell.getId()==1) typeOneCount++;
        	if(cell.getId()==3) typeThreeCount++;
        }
    }

    /**
     * Sets off the second of two meeting cells and re-aims or sets off the first one when it is a special cell
     */
    private void resolveSwap(GameObject cell1, GameObject cell2) {
        // Nothing happens when either cell is missing or cell2 already has a non-zero direction,
        // as triggerCell sets on the cells it hits.
        if (cell1 == null || cell2 == null || cell2.getDirection() != 0)
            return;

        // A second id 6 cell is only refreshed; any other cell is set off.
        if (cell2.getId() == 6)
            refreshCell(cell2.getColumn());
        else
            triggerCell(cell2);

        if (cell1.getId() == 6) {
            // Frames 103 and 104 are the ones triggerCell picks for an energy neighbour on the
            // left and right; 101 and 102 are for up and down.
            if (cell1.getFrame() == 104 || cell1.getFrame() == 103) {
                int frame = cell1.getFrame();
                cell1.resetFrame();
                int index = cell1.getColumn();
                // on the bottom row the direction is flipped
                if (index / columnCount == 7) {
                    if (frame == 104)
                        setCellType(cell1.getColumn(), 103);
                    else
                        setCellType(cell1.getColumn(), 104);
                } else
                    setCellType(cell1.getColumn(), 101);
            } else if (cell1.getFrame() == 102 || cell1.getFrame() == 101) {
                cell1.resetFrame();
                // From 101 or 102 the cell turns to 103 when four or fewer cells are connected to
                // it, otherwise to 104.
                if (countConnected(cell1.getColumn()) <= 4)
                    setCellType(cell1.getColumn(), 103);
                else
                    setCellType(cell1.getColumn(), 104);
            }
            triggerCell(cell2);
        }
    }

    /**
     * Static access to the private resolveSwap for code in the same package.
     */
    static void resolveMatch(GameScreen screen, GameObject cell1, GameObject cell2) {
        screen.resolveSwap(cell1, cell2);
    }

    /**
     * Static access to the private showPopup, so callers also raise chainCount.
     */
    static void applyEvent(GameScreen screen, int score, CubeSprite cell) {
        screen.showPopup(score, cell);
    }

    /**
     * Sets off a special cell (ids 5, 6 and 7)
     * @param cell
     */
    private void triggerCell(GameObject cell) {
        // Id 5 hits every cell of one id: heads (4) by default, or the id of its energy cell when
        // it has one.
        if (cell.getId() == 5) {
            Utils.playEffect(blastVibration);
            int type = 4;
            if (cell.getEnergy() > -1)
                type = getObject(cell.getEnergy()).getId();
            // An energy cell that is itself special is set off through resolveSwap, and the sweep
            // falls back to heads.
            if (type >= 5) {
                type = 4;
                resolveSwap(cell, getObject(cell.getEnergy()));
            }

            GameObject gameObject;
            // Each matching cell gets direction 2 and 20 points times the rising multiplier; a
            // sweep of 6 cells starting at multiplier 1 gives 20, 40 and so on up to 120, 420 in
            // all.
            for (int i = 0; i < getGroupCount(); i++) {
                if ((gameObject = getObject(i)).getId() == type) {
                    gameObject.setDirection(2);
                    refreshCell(gameObject.getColumn());
                    showPopup(20, (CubeSprite) gameObject);
                }
            }
            cell.resetFrame();
            refreshCell(cell.getColumn());
            // Event 2 plays the shotgun sound.
            playSound(2);
        }
        if (cell.getId() == 6) {
            // Id 6 aims at its energy neighbour: 103 left, 104 right, 102 down, 101 up. It keeps
            // 103 when there is no energy cell or the energy cell is not a neighbour.
            int frame = 103;
            int energy;
            if ((energy = cell.getEnergy()) != -1) {
                GameObject gameObject;
                if ((gameObject = getLeft(cell.getColumn())) != null && (gameObject).getColumn() == energy)
                    frame = 103;
                if ((gameObject = getRight(cell.getColumn())) != null && (gameObject).getColumn() == energy)
                    frame = 104;
                if ((gameObject = getDown(cell.getColumn())) != null && (gameObject).getColumn() == energy)
                    frame = 102;
                if ((gameObject = getUp(cell.getColumn())) != null && (gameObject).getColumn() == energy)
                    frame = 101;
            }
            setCellType(cell.getColumn(), frame);
        }
        // Id 7 sets itself off and hits the eight cells around it: the cells above and below with
        // their left and right neighbours, then its own left and right.
        if (cell.getId() == 7) {
            cell.setDirection(1);
            cell.resetFrame();
            refreshCell(cell.getColumn());
            GameObject left;
            GameObject right;
            GameObject up;
            if ((up = getUp(cell.getColumn())) != null) {
                left = getLeft(up.getColumn());
                right = getRight(up.getColumn());
                // Ordinary cells (id below 5) score 20 and are set going with direction 1; special
                // cells go through resolveSwap, whose null check also absorbs a missing corner.
                if (up.getId() < 5) {
                    showPopup(20, (CubeSprite) up);
                    up.setDirection(1);
                    up.resetFrame();
                    refreshCell(up.getColumn());
                } else
                    resolveSwap(cell, up);

                if (left != null && left.getId() < 5) {
                    showPopup(20, (CubeSprite) left);
                    left.setDirection(1);
                    left.resetFrame();
                    refreshCell(left.getColumn());
                } else
                    resolveSwap(cell, left);

                if (right != null && right.getId() < 5) {
                    showPopup(20, (CubeSprite) right);
                    right.setDirection(1);
                    right.resetFrame();
                    refreshCell(right.getColumn());
                } else
                    resolveSwap(cell, right);
            }
            GameObject down;
            if ((down = getDown(cell.getColumn())) != null) {
                left = getLeft(down.getColumn());
                right = getRight(down.getColumn());
                if (down.getId() < 5) {
                    showPopup(20, (CubeSprite) down);
                    down.setDirection(1);
                    down.resetFrame();
                    refreshCell(down.getColumn());
                } else
                    resolveSwap(cell, down);

                if (left != null && left.getId() < 5) {
                    showPopup(20, (CubeSprite) left);
                    left.setDirection(1);
                    left.resetFrame();
                    refreshCell(left.getColumn());
                } else
                    resolveSwap(cell, left);

                if (right != null && right.getId() < 5) {
                    showPopup(20, (CubeSprite) right);
                    right.setDirection(1);
                    right.resetFrame();
                    refreshCell(right.getColumn());
                } else
                    resolveSwap(cell, right);

            }
            // Left and right are handled only when they exist; special ones are passed on to
            // resolveSwap.
            if ((left = getLeft(cell.getColumn())) != null) {
                if (left.getId() < 5) {
                    left.setDirection(1);
                    left.resetFrame();
                    refreshCell(left.getColumn());
                    showPopup(20, (CubeSprite) left);
                } else
                    resolveSwap(cell, left);
            }
            if ((right = getRight(cell.getColumn())) != null) {
                if (right.getId() < 5) {
                    right.setDirection(1);
                    right.resetFrame();
                    refreshCell(right.getColumn());
                    showPopup(20, (CubeSprite) right);
                } else
                    resolveSwap(cell, right);
            }
            // Event 3 plays the dynamite sound.
            playSound(3);
        }
    }

    /**
     * Handles events
     */
    public final void onEvent(int eventId, int source) {
        super.onEvent(eventId, source);
    }

    /**
     * One player at a time; playingSound records which event it was created for, so the same sound
     * restarts without loading again.
     */
    private Player player = null;
    private int playingSound;

    /**
     * Plays the sound for eventId: 2 shotgun, 3 dynamite, 4 zombie, 5 winning, anything else the chainsaw.
     * Only with audio and on screens at least 360 wide.
     * 
     * @param eventId
     */
    final void playSound(int eventId) {
        // Sound needs audio switched on and a screen at least 360 px wide.
        if (!Utils.isSoundOn() || Utils.screenWidth < 360)
            return; 
        
        // Any failure while creating or starting the player is caught and ignored, and the game
        // goes on without that sound.
        try {

            String file = "/chainsaw3.wav";
            if (eventId == 3)
                file = "/dynamite.wav";
            else if (eventId == 2)
                file = "/shotgun.wav";
            else if (eventId == 4)
                file = "/zombie.wav";
            else if (eventId == 5)
                file = "/wining.wav";

            // the same sound reuses the existing player
            if (playingSound == eventId && player != null) {
                player.start();
                return;
            }

            // another sound's player is closed before it is replaced
            if (player != null) {
                player.close();
                player = null;
            }
            // The WAV is read as a class path resource of the chosen name.
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/x-wav");

            player.start();
            playingSound = eventId;

        } catch (Exception ex) {
        }
    }

}
