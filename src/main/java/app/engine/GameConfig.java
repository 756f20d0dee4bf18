package app.engine;

import app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The board world: cells indexed row by row, the timed states running over it, the loop that
 * updates and repaints it, touch, score and the digit strips. The game fills in the hooks.
 */
public abstract class GameConfig {
    public int cfgViewX, cfgViewY, cfgViewW, cfgViewH;
    public int cfgScore;

    public static int originX, originY, boardWidth, boardHeight;
    public static int cellWidth, cellHeight, columnCount, rowCount;
    /** The distance a falling or sliding-in cube starts above its cell. */
    public static int moveStep;

    private GameObject[] cells = new GameObject[0];
    private final Vector states = new Vector();
    private volatile Thread loop;
    private int hoverIndex = -1;
    private boolean blocked;
    private int level;
    private Image digits;

    public abstract GameObject createTile();

    public abstract void initLevel();

    public abstract void saveGame();

    public void onCellTouched(GameObject cell, boolean outside) {
    }

    public void onCellPressed(GameObject cell) {
    }

    public void onCellEvent(int event, GameObject cell) {
    }

    public final synchronized void init() {
        states.removeAllElements();
        hoverIndex = -1;
        blocked = false;
        initLevel();
        moveStep = cellHeight;
    }

    /**
     * Starts the loop: an update and a repaint about every 50 ms, until stop.
     */
    public final synchronized void start() {
        loop = new Thread() {
            public void run() {
                while (loop == this) {
                    synchronized (GameConfig.this) {
                        if (loop == this) {
                            update();
                        }
                    }
                    ((Canvas) Utils.views[Utils.defaultView]).repaint();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        };
        loop.start();
    }

    /**
     * Ends the loop after its current update, without waiting for it.
     */
    public final void stop() {
        loop = null;
    }

    public final synchronized void pause() {
        stop();
        saveGame();
    }

    public final synchronized void paint(Graphics g) {
        drawBoard(g);
        for (int i = 0; i < states.size(); i++) {
            ((GameState) states.elementAt(i)).paint(g);
        }
    }

    public void drawBoard(Graphics g) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].paintTranslated(g);
        }
    }

    public final void addState(GameState state) {
        states.addElement(state);
    }

    protected final void newGame() {
        cfgScore = 0;
        cells = new GameObject[columnCount * rowCount];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = newTile(i);
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].init();
        }
    }

    /**
     * A tile of this board at cell i, with no energy.
     */
    private GameObject newTile(int i) {
        GameObject tile = createTile();
        tile.tileMap = this;
        tile.column = i;
        tile.energy = -1;
        return tile;
    }

    protected final void restoreGame() {
        try {
            readState(new DataInputStream(new ByteArrayInputStream(Utils.getBytes("game_cache"))));
        } catch (IOException ex) {
            System.out.println("GAME NOT RESTORED: " + ex);
        }
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(cfgScore);
        out.writeInt(level);
        out.writeInt(cellWidth);
        out.writeInt(cellHeight);
        out.writeInt(columnCount);
        out.writeInt(rowCount);
        for (int i = 0; i < cells.length; i++) {
            cells[i].save(out);
        }
    }

    public void readState(DataInputStream in) throws IOException {
        cfgScore = in.readInt();
        level = in.readInt();
        cellWidth = in.readInt();
        cellHeight = in.readInt();
        columnCount = in.readInt();
        rowCount = in.readInt();
        cells = new GameObject[columnCount * rowCount];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = newTile(i);
            cells[i].load(in);
        }
    }

    /**
     * Runs the states, then the cells' animations, then one step of the fall once the board has
     * stopped moving: an empty cell takes the cube above it, an empty top cell gets a new cube.
     */
    public void update() {
        for (int i = 0; i < states.size();) {
            GameState state = (GameState) states.elementAt(i);
            state.update();
            if (state.checkDone()) {
                states.removeElement(state);
            } else {
                i++;
            }
        }
        // A running saw swaps cells, so each cube runs once from a copy of the board.
        GameObject[] tiles = new GameObject[cells.length];
        System.arraycopy(cells, 0, tiles, 0, cells.length);
        for (int i = 0; i < tiles.length; i++) {
            int frame = tiles[i].getFrame();
            if (frame != 0 && tiles[i].canRun(frame)) {
                tiles[i].onPhase(frame);
                if (frame == 1) {
                    tiles[i].stop();
                }
            }
        }
        if (isAnimating()) {
            return;
        }
        if (!hasEmptyCell()) {
            blocked = false;
            return;
        }
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i].isIdle()) {
                if (i < columnCount) {
                    removeCube(i);
                    cells[i].setFrame(6);
                } else {
                    swapCells(i, i - columnCount);
                    if (!cells[i].isIdle()) {
                        cells[i].setFrame(3);
                    }
                }
            }
        }
    }

    private boolean isAnimating() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isActive()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEmptyCell() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the game is stopped, a blocking state runs or the board has not settled.
     */
    public final boolean isOver() {
        for (int i = 0; i < states.size(); i++) {
            if (((GameState) states.elementAt(i)).isBlocking()) {
                return true;
            }
        }
        return loop == null || blocked || isAnimating() || hasEmptyCell();
    }

    public final void setBlocked(boolean b) {
        blocked = b;
    }

    public final GameObject getObject(int i) {
        return i >= 0 && i < cells.length ? cells[i] : null;
    }

    public final int getGroupCount() {
        return cells.length;
    }

    public final int tileX(int index) {
        return originX + index % columnCount * cellWidth;
    }

    public final int tileY(int index) {
        return originY + index / columnCount * cellHeight;
    }

    public final GameObject getUp(int i) {
        return getObject(i - columnCount);
    }

    public final GameObject getDown(int i) {
        return getObject(i + columnCount);
    }

    public final GameObject getLeft(int i) {
        return i % columnCount > 0 ? cells[i - 1] : null;
    }

    public final GameObject getRight(int i) {
        return i % columnCount < columnCount - 1 ? cells[i + 1] : null;
    }

    /**
     * The indices of the run along the row through i of cells that collide with it.
     */
    public final int[] getHorizontalGroup(int i) {
        int first = i, last = i;
        while (getLeft(first) != null && cells[i].collidesWith(getLeft(first))) {
            first--;
        }
        while (getRight(last) != null && cells[i].collidesWith(getRight(last))) {
            last++;
        }
        return run(first, last, 1);
    }

    /**
     * The indices of the run along the column through i of cells that collide with it.
     */
    public final int[] getVerticalGroup(int i) {
        int first = i, last = i;
        while (getUp(first) != null && cells[i].collidesWith(getUp(first))) {
            first -= columnCount;
        }
        while (getDown(last) != null && cells[i].collidesWith(getDown(last))) {
            last += columnCount;
        }
        return run(first, last, columnCount);
    }

    private static int[] run(int first, int last, int step) {
        int[] indices = new int[(last - first) / step + 1];
        for (int k = 0; k < indices.length; k++) {
            indices[k] = first + k * step;
        }
        return indices;
    }

    public final void swapCells(int a, int b) {
        GameObject cell = cells[a];
        cells[a] = cells[b];
        cells[b] = cell;
        cells[a].column = a;
        cells[b].column = b;
    }

    /**
     * How many cells stand left of cell i in its row.
     */
    public final int countConnected(int i) {
        return i % columnCount;
    }

    /**
     * Renews the cube at i as a live random cube.
     */
    public final void removeCube(int i) {
        GameObject cell = cells[i];
        cell.setDirection(0);
        cell.setFrame(0);
        cell.energy = -1;
        cell.init();
    }

    public final void clearCell(int i) {
        cells[i].stop();
    }

    /**
     * Clears the cell with its animation and counts it, unless it is animating already.
     */
    public final void refreshCell(int i) {
        if (!cells[i].isActive()) {
            cells[i].setFrame(1);
            onEvent(1, i);
        }
    }

    public final void clearGroup(int[] indices) {
        for (int k = 0; k < indices.length; k++) {
            refreshCell(indices[k]);
        }
    }

    public final void setCellType(int i, int frame) {
        cells[i].setFrame(frame);
    }

    /**
     * Swaps the two cells; each learns where the other now stands, and both get event 7.
     */
    public final void applySwap(int a, int b) {
        swapCells(a, b);
        cells[a].energy = b;
        cells[b].energy = a;
        onEvent(7, a);
        onEvent(7, b);
    }

    public void onEvent(int eventId, int source) {
        onCellEvent(eventId, getObject(source));
    }

    /**
     * Hovers the touched cell (-1 off the board) and hands the touch to onCellTouched.
     */
    public final synchronized void touchDown(int x, int y) {
        hoverIndex = cellAt(x, y);
        onCellTouched(getObject(hoverIndex), hoverIndex == -1);
    }

    /**
     * A drag onto another cell than the hovered one presses it.
     */
    public final synchronized void touchDrag(int x, int y) {
        int cell = cellAt(x, y);
        if (cell != -1 && cell != hoverIndex) {
            onCellPressed(getObject(cell));
        }
    }

    private int cellAt(int x, int y) {
        if (x < originX || y < originY || cellWidth <= 0 || cellHeight <= 0) {
            return -1;
        }
        int column = (x - originX) / cellWidth;
        int row = (y - originY) / cellHeight;
        return column < columnCount && row < rowCount ? row * columnCount + column : -1;
    }

    public final int getHoverIndex() {
        return hoverIndex;
    }

    public final void setSelected(int i, boolean on) {
        cells[i].setVisible(on);
    }

    public final int getScore() {
        return cfgScore;
    }

    public final void addScore(int n) {
        cfgScore += n;
    }

    public final void setLevel(int n) {
        level = n;
    }

    /**
     * This game has no last level.
     */
    public final boolean isFinalLevel() {
        return false;
    }

    /**
     * Makes /name.png, a strip of the digits 0 to 9, the digits drawNumber draws; true when it
     * loaded.
     */
    public boolean resolveVariant(String name) {
        Image image = Utils.loadImage("/" + name + ".png", false);
        if (image != null) {
            digits = image;
        }
        return image != null;
    }

    public final void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        String text = String.valueOf(n);
        int w = digits.getWidth() / 10;
        int h = digits.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w * text.length() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w * text.length();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int k = 0; k < text.length(); k++) {
            g.drawRegion(digits, (text.charAt(k) - '0') * w, 0, w, h, Sprite.TRANS_NONE, x + k * w, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Tiles the image over the current clip.
     */
    public static void drawOverlay(Graphics g, Image image) {
        for (int y = g.getClipY(); y < g.getClipY() + g.getClipHeight(); y += image.getHeight()) {
            for (int x = g.getClipX(); x < g.getClipX() + g.getClipWidth(); x += image.getWidth()) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
