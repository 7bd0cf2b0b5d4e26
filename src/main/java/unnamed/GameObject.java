/*
 * Holds the shared state of a game entity: position in GameCanvas fixed point, a frame cell, type,
 * id, state, depth, a flag bitmask and an active mark. spawn sets type, position, state and id,
 * clears flags and activates it. resetState puts it back to unspawned defaults. Screen coordinates
 * come from the fixed position through GameCanvas.fromFixed.
 */
package unnamed;

public abstract class GameObject {
    /**
     * Bitmask changed by setFlag, clearFlag and hasFlag. Both spawn and resetState zero it.
     */
    int flags;
    protected int id;
    protected int type;
    private boolean active;
    protected byte kind;
    protected byte level;
    /**
     * posX and posY are fixed point. setCell converts whole units into them.
     */
    protected int posX;
    protected int posY;
    protected byte frameCol;
    protected byte frameRow;
    protected int depth;
    protected int state;
    protected int health;
    /**
     * Static, so one canvas is shared by every object.
     */
    protected static GameCanvas canvas;
    boolean dirty;

    public GameObject() {
        // -1 in both frame fields means no cell. resetState restores this too.
        frameCol = -1;
        frameRow = -1;
    }

    public final int getFrameCol() { return frameCol; }
    public final int getFrameRow() { return frameRow; }
    public final int getId() { return id; }
    public final int getType() { return type; }
    public final int getPosX() { return posX; }
    public final int getDepth() { return depth; }
    public final int getPosY() { return posY; }
    public final int getState() { return state; }
    public final boolean isActive() { return active; }

    public final int getScreenY() { return GameCanvas.fromFixed(posY); }
    public final int getScreenX() { return GameCanvas.fromFixed(posX); }

    /**
     * Returns the object to its unspawned defaults; type goes to 1, not 0, and id to -1.
     */
    public void resetState() {
        active = false;
        posX = 0; posY = 0;
        frameCol = -1; frameRow = -1;
        type = 1; id = -1;
        depth = 0; state = 0; flags = 0; dirty = false;
    }

    public final void setFrame(int col, int row) {
        // The byte casts wrap values outside -128..127.
        frameCol = (byte)col; frameRow = (byte)row;
    }

    public final void setCell(int x, int y) {
        setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
    }

    public final void clearFlag(int mask) { flags &= ~mask; }
    public final void setFlag(int mask) { flags |= mask; }
    /**
     * The argument is ignored; the id always becomes -1.
     */
    public final void clearId(int val) { id = -1; }

    /**
     * Writes type, the field that spawn also sets and getType reads.
     */
    public final void setFrameCount(int val) { type = val; }
    public final void setDepth(int val) { depth = val; }
    /**
     * Only clears active. It does not touch position, id or flags.
     */
    public final void deactivate(boolean flag) { active = false; }
    public final boolean hasFlag(int mask) { return (flags & mask) != 0; }

    public final void setPosition(int px, int py) { posX = px; posY = py; }

    /**
     * Clears all flags and marks the object active.
     */
    public final void spawn(int newType, int px, int py, int newState, int newId) {
        type = newType;
        posX = px; posY = py;
        state = newState; flags = 0;
        id = newId; active = true;
    }
}
