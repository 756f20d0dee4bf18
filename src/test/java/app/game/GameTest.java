/*
 * Each case starts a game with Play.start, drives it by taps and drags, and reads or changes the
 * game screen only inside synchronized (w), because the loop thread runs update while holding that
 * same monitor. Changes made on the loop thread, such as clears and refills, are awaited with
 * Play.waitFor polls rather than checked at once. The asserted scores grow with each cleared cube:
 * the k-th cube adds 2k in a swapped run and 20k under a power cube.
 */
package app.game;

import app.engine.GameObject;
import app.engine.GameState;
import app.util.Utils;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game, played through the real start on the headless device. The board helper lays
 * out ids (column + row) % 3 before each case's own cubes, so the cells give: 0 left arm, 1 legs,
 * 2 right arm, 3 body, 4 head, 5 gun, 6 saw, 7 bomb; cell = row * 8 + column.
 */
public class GameTest {

    /**
     * The five per-type counters together; a new game and a finished level both leave them at
     * zero.
     */
    private static int counted(GameScreen w) {
        return w.typeZeroCount + w.typeOneCount + w.typeTwoCount + w.typeThreeCount + w.typeFourCount;
    }

    /**
     * Group lengths include the cell itself, so a length of 2 means only one matching neighbour
     * and no clearable run.
     */
    private static void assertNoRun(GameScreen w) {
        for (int i = 0; i < 64; i++) {
            assertTrue(w.getHorizontalGroup(i).length < 3 && w.getVerticalGroup(i).length < 3);
        }
    }

    @Test
    public void newGameHasAFullBoardWithNoRunOrZombie() throws Exception {
        GameScreen w = Play.start();
        synchronized (w) {
            assertEquals(64, w.getGroupCount());
            assertNoRun(w);
            w.simulating = true;
            for (int i = 0; i < 64; i++) {
                // A new board holds only the five body parts, so there is no power cube, and no
                // cell can be cleared yet.
                assertTrue(w.getObject(i).getId() >= 0 && w.getObject(i).getId() < 5);
                assertFalse(w.canClear(i));
            }
            w.simulating = false;
            assertEquals(0, w.getScore());
            assertEquals(1, w.lives);
            assertEquals(0, w.progress);
            assertEquals(5, w.maxCount);
            assertEquals(0, counted(w));
        }
    }

    @Test
    public void tapSelectsACubeAndATapAgainDeselectsIt() throws Exception {
        GameScreen w = Play.start();
        Play.tap(10);
        // The index of the cell's top-left pixel in a painted frame 360 pixels wide: cell 10 is
        // row 1, column 2, so this is (originY + cellHeight) * 360 + originX + 2 * cellWidth.
        int corner = w.tileY(10) * 360 + w.tileX(10);
        assertEquals(10, w.getHoverIndex());
        // The selected cube's corner is drawn red; after the second tap it is white again.
        assertEquals(0xff0000, Play.paint(w)[corner] & 0xffffff);
        Play.tap(10);
        assertEquals(0xffffff, Play.paint(w)[corner] & 0xffffff);
    }

    @Test
    public void swapIntoARunClearsItScoresAndRefills() throws Exception {
        GameScreen w = Play.start();
        Play.swapIntoRun(w);
        // The clear happens on the loop thread, so the test polls until the score moves.
        Play.waitFor(() -> w.getScore() > 0);
        synchronized (w) {
            assertEquals(3, w.getObject(34).getId());
            assertTrue(w.getObject(32).isActive() && w.getObject(33).isActive() && w.getObject(34).isActive());
            // 12 = 2 + 4 + 6 for the three cleared cubes.
            assertEquals(2 * 1 + 2 * 2 + 2 * 3, w.getScore());
            assertEquals(3, w.typeThreeCount);
            assertEquals(1, w.progress);
        }
        // After the fall and refill, the cubes at 32 to 34 are live again, so progress stays at 1.
        Play.settle(w);
        synchronized (w) {
            // the left arm above fell into the row; the board is full and holds no run
            assertEquals(0, w.getObject(32).getId());
            for (int i = 0; i < 64; i++) {
                assertFalse(w.getObject(i).isIdle());
            }
            assertNoRun(w);
            assertEquals(1, w.progress);
        }
    }

    @Test
    public void swapWithoutARunOrWithAFarCubeIsRefused() throws Exception {
        GameScreen w = Play.start();
        Play.board(w);
        // By the (column + row) % 3 layout, cells 0 and 1 are neighbours that make no run. Cell 9,
        // at row 1 and column 1, touches 0 only at a corner, so the ids stay 0, 1 and 2.
        Play.tap(0);
        Play.tap(1);
        Play.tap(0);
        Play.tap(9);
        synchronized (w) {
            assertArrayEquals(new int[] {0, 1, 2}, new int[] {w.getObject(0).getId(), w.getObject(1).getId(),
                    w.getObject(9).getId()});
            assertEquals(0, w.progress);
            assertEquals(0, w.getScore());
        }
        assertTrue(Play.soundLoaded("snd.error"));
    }

    @Test
    public void dragOntoANeighbourSwapsAndTheNextTapOnlyEndsTheDrag() throws Exception {
        GameScreen w = Play.start();
        // Body cubes at 32, 33 and 26; dragging 26 down onto 34 lines three bodies up in row 4.
        Play.board(w, 32, 3, 33, 3, 26, 3);
        Play.drag(26, 34);
        synchronized (w) {
            assertEquals(3, w.getObject(34).getId());
            assertEquals(1, w.progress);
        }
        Play.settle(w);
        // After the drag, this tap selects nothing, so cell 5 stays white.
        Play.tap(5);
        assertEquals(0xffffff, Play.paint(w)[w.tileY(5) * 360 + w.tileX(5)] & 0xffffff);
    }

    @Test
    public void zombiesClearWithLightningScoreAndLeaveTheirPowerCube() throws Exception {
        GameScreen w = Play.start();
        // head 19 over body 27; legs at 36 swap into 35; no arm, a left arm at 26, both arms
        int[][] boards = {{19, 4, 27, 3, 35, 2, 36, 1}, {19, 4, 27, 3, 35, 2, 36, 1, 26, 0},
            {19, 4, 27, 3, 35, 2, 36, 1, 26, 0, 28, 2}};
        // Per round: with no arm the zombie scores 100 and leaves a saw, with one arm 200 and a
        // bomb, and with both arms 1000 and a gun.
        int[] points = {100, 200, 1000};
        String[] dieStates = {"/die_half.png", "/die_part.png", "/die_full.png"};
        int[] powers = {6, 7, 5};
        // Each round settles and reads the score first, so only that round's points are compared.
        for (int k = 0; k < 3; k++) {
            Play.settle(w);
            int score = w.getScore();
            Play.board(w, boards[k]);
            Play.tap(36);
            Play.tap(35);
            Play.waitFor(() -> w.getScore() > score);
            synchronized (w) {
                assertEquals(score + points[k], w.getScore());
                assertTrue(((CubeSprite) w.getObject(19)).isLightning && w.getObject(35).isActive());
                assertEquals(0, w.progress);
            }
            String dieState = dieStates[k];
            // The dying image follows the arms the zombie has: half, part or full.
            Play.waitFor(() -> w.overlayImage == Utils.loadImage(dieState, false));
            Play.settle(w);
            int power = powers[k];
            synchronized (w) {
                int found = 0;
                for (int i = 0; i < 64; i++) {
                    found += w.getObject(i).getId() == power ? 1 : 0;
                }
                assertTrue(found > 0);
            }
        }
    }

    @Test
    public void powerCubesSwappedWithANeighbourSetOffForTwentyACube() throws Exception {
        GameScreen w = Play.start();
        // the gun at 27 swaps with the legs at 28: every cube of legs is shot
        Play.board(w, 27, 5);
        // The legs are counted before the swap, because the shot clears all of them.
        int legs = 0;
        for (int i = 0; i < 64; i++) {
            legs += w.getObject(i).getId() == 1 ? 1 : 0;
        }
        Play.tap(27);
        Play.tap(28);
        synchronized (w) {
            // Each shot cube scores 20 times its place in the order: for n legs, 20 * (1 + ... +
            // n).
            assertEquals(20 * legs * (legs + 1) / 2, w.getScore());
            for (int i = 0; i < 64; i++) {
                GameObject cell = w.getObject(i);
                // Shot cubes are the only ones both active and set to direction 2.
                assertEquals(cell.getId() == 1, cell.isActive() && cell.getDirection() == 2);
            }
        }
        // the saw at 24 swaps right with 25 and cuts the six cubes on to the edge
        Play.settle(w);
        int score = w.getScore();
        Play.board(w, 24, 6);
        GameObject saw = w.getObject(24);
        Play.tap(24);
        Play.tap(25);
        // at the edge the saw clears its own cell, which is then refilled
        Play.waitFor(() -> saw.getId() != 6);
        synchronized (w) {
            // Cell 25 is row 3, column 1; the cut covers 26 to 31, six cubes, for 20 * 21 = 420.
            assertEquals(score + 20 * (1 + 2 + 3 + 4 + 5 + 6), w.getScore());
        }
        // the bomb at 27 swaps right with 28 and burns the eight cubes around it
        Play.settle(w);
        int before = w.getScore();
        Play.board(w, 27, 7);
        Play.tap(27);
        Play.tap(28);
        synchronized (w) {
            // After the swap the bomb stands at 28; its eight neighbours score 20 * 36 = 720 and
            // are set to direction 1.
            assertEquals(before + 20 * (1 + 2 + 3 + 4 + 5 + 6 + 7 + 8), w.getScore());
            for (int i : new int[] {19, 20, 21, 27, 29, 35, 36, 37}) {
                assertTrue(w.getObject(i).isActive() && w.getObject(i).getDirection() == 1);
            }
            assertEquals(0, w.progress);
        }
    }

    @Test
    public void aSawMeetingAPowerCubeTurnsDownOrBackOnTheBottomRow() throws Exception {
        GameScreen w = Play.start();
        // saws at 58 (moving left), 62 (moving right) and 27 (moving right) each meet a gun
        Play.board(w, 58, 6, 57, 5, 62, 6, 63, 5, 27, 6, 28, 5);
        synchronized (w) {
            // Each case gives the saw cell, the frame set on it, the gun it meets and the frame
            // expected after resolveMatch; 58 and 62 are on the bottom row, and 27 is not.
            int[][] cases = {{58, 104, 57, 103}, {62, 103, 63, 104}, {27, 103, 28, 101}};
            for (int[] c : cases) {
                w.setCellType(c[0], c[1]);
                GameScreen.resolveMatch(w, w.getObject(c[0]), w.getObject(c[2]));
                assertEquals(c[3], w.getObject(c[0]).getFrame());
            }
        }
    }

    @Test
    public void levelCompleteCountsTheMovesLeftAndStartsTheNextLevel() throws Exception {
        GameScreen w = Play.start();
        int score;
        synchronized (w) {
            // Five of each type with progress 5 meets the level goal while maxCount is 5.
            w.typeZeroCount = w.typeOneCount = w.typeTwoCount = w.typeThreeCount = w.typeFourCount = 5;
            w.progress = 5;
            score = w.getScore();
        }
        Play.waitFor(() -> w.overlayImage == Utils.loadImage("/levelcomplete.png", false));
        Play.waitFor(() -> w.lives == 2);
        synchronized (w) {
            // 15 moves of the 20 remain after progress 5, and each adds 100; the next level raises
            // maxCount to 10.
            assertEquals(score + 15 * 100, w.getScore());
            assertEquals(10, w.maxCount);
            assertEquals(0, w.progress);
            assertEquals(0, counted(w));
        }
        assertTrue(Play.soundLoaded("snd.bonus"));
    }

    @Test
    public void theTwentiethMoveWithoutTheLevelDoneEndsTheGame() throws Exception {
        GameScreen w = Play.start();
        synchronized (w) {
            // The swap that follows is the twentieth move.
            w.progress = 19;
        }
        Play.swapIntoRun(w);
        Play.waitFor(() -> w.gameOver);
        synchronized (w) {
            assertTrue(w.overlayImage == Utils.loadImage("/gameover.png", false) && w.effectImage != null);
            // The game-over overlay comes first; the nickname form is shown only later.
            assertFalse(Utils.views[1].isShown());
        }
        Play.waitFor(() -> Utils.views[1].isShown());
        // Game over leaves an empty game.resume value, not one missing from the settings.
        assertEquals("", Utils.getString("game.resume", null));
    }

    @Test
    public void popupsDriftUpLeftAndFadeWhileTheShownScoreCountsUp() throws Exception {
        GameScreen w = Play.start();
        int[] first, second;
        GameState popup;
        synchronized (w) {
            // Event 20 on cell 27 adds a popup state, which is the last one in the states list.
            GameScreen.applyEvent(w, 20, (CubeSprite) w.getObject(27));
            popup = (GameState) ((Vector<?>) Play.field(w, "states")).lastElement();
            w.addScore(1000);
            first = Play.paint(w);
            second = Play.paint(w);
        }
        int[] box = Play.box(first, 0xffffff, 0, 440);
        // Between two paints, the popup's white box moves one pixel up and one pixel left.
        assertArrayEquals(new int[] {box[0] - 1, box[1] - 1, box[2] - 1, box[3] - 1}, Play.box(second, 0xffffff, 0, 440));
        // the green score digits, 14 wide: 110 shown first, then the whole 1020
        int[] score = Play.box(first, 0x40ff40, 502, 522);
        // The shown score counts up toward the real one: three digits at 14 pixels, 42 wide, and
        // later four digits, 56 wide.
        assertEquals(3 * 14, score[2] - score[0] + 1);
        // the fading digits in the last two of its ten steps
        Play.waitFor(() -> popup.getStep() >= 8);
        assertTrue(Play.box(Play.paint(w), 0xa0a0a0, 0, 440)[2] >= 0);
        int[] counted = Play.box(Play.paint(w), 0x40ff40, 502, 522);
        assertEquals(4 * 14, counted[2] - counted[0] + 1);
    }
}
