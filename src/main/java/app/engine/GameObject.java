/*
 * Base game piece tied to a tile map column, with paint, update and init hooks that do nothing
 * here. Its fields track an id, frame, state, pixel offsets, direction, energy and visibility;
 * frame 0 means inactive and state 0 means idle. The screen centre comes from the tile map's
 * position for the column plus half a cell. save and load stream each field except tileMap in one
 * fixed order so a saved object can be rebuilt.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameObject {
    private int id;
    protected GameConfig tileMap;
    protected int column;
    protected int frame;
    protected int state;
    protected int offsetX;
    protected int offsetY;
    private int direction;
    protected int energy;
    private boolean visible;

    public void paint(Graphics g) {
    }

    /**
     * Paints the object; a subclass may shift it first.
     */
    public void paintTranslated(Graphics g) {
        paint(g);
    }

    public void update() {
    }

    public void init() {
    }

    public final void setVisible(boolean theVisible) {
        visible = theVisible;
    }

    public void setFrame(int typeId) {
        this.frame = typeId;
    }

    /**
     * Returns true for any num here; subclasses may override to refuse.
     */
    public boolean canRun(int num) {
        return true;
    }

    /**
     * The direction argument is ignored here; frame goes back to 0, which makes isActive false.
     */
    public void onPhase(int direction) {
        frame = 0;
    }

    public final boolean isActive() {
        return frame != 0;
    }

    public final int getDirection() {
        return direction;
    }

    public final void setDirection(int state) {
        direction = state;
    }

    public final int getColumn() {
        return column;
    }

    public final int getFrame() {
        return frame;
    }

    public final void resetFrame() {
        frame = 0;
    }

    public final int getEnergy() {
        return energy;
    }

    public final boolean isIdle() {
        return state == 0;
    }

    /**
     * Back to state 0, so isIdle becomes true and collidesWith fails for this object.
     */
    public void stop() {
        state = 0;
    }

    public final int getCenterX() {
        // Needs tileMap set first. The column picks both the x and y tile position; with cells 16
        // pixels wide the centre is tileX plus 8.
        return tileMap.tileX(column) + (GameConfig.cellWidth >> 1);
    }

    public final int getCenterY() {
        return tileMap.tileY(column) + (GameConfig.cellHeight >> 1);
    }

    public final int getId() {
        return id;
    }

    public final void setId(int i) {
        id = i;
    }

    public boolean collidesWith(GameObject other) {
        // Both objects must be in state 1 and carry the same id; an idle object never collides.
        return state == 1 && other.state == 1 && id == other.id;
    }

    /**
     * Writes 8 ints and 1 boolean, 33 bytes in all. The order, with visible between offsetY and
     * energy, must match load exactly.
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.id);
        stream.writeInt(this.column);
        stream.writeInt(this.frame);
        stream.writeInt(this.state);
        stream.writeInt(this.offsetX);
        stream.writeInt(this.offsetY);
        stream.writeBoolean(this.visible);
        stream.writeInt(this.energy);
        stream.writeInt(this.direction);
    }

    /**
     * Reads in the same order save writes; a stream with fewer than 33 bytes left throws
     * EOFException partway, with earlier fields already overwritten.
     */
    public void load(DataInputStream stream) throws IOException {
        this.id = stream.readInt();
        this.column = stream.readInt();
        this.frame = stream.readInt();
        this.state = stream.readInt();
        this.offsetX = stream.readInt();
        this.offsetY = stream.readInt();
        this.visible = stream.readBoolean();
        this.energy = stream.readInt();
        this.direction = stream.readInt();
    }
}
