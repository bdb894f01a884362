/*
 * One target slot with a position, kind, occupied flag and highlight flag, filled by occupy and
 * read through getters.
 */
package app.board;

/**
 * Slot: a slot with position, kind, occupation and highlight state.
 */
public class Slot {
    protected int kind;
    protected int x;
    protected int y;
    protected boolean active;
    protected boolean occupied = false;

    public void occupy(int kind, int x, int y) {
        occupied = true;
        // Occupying always clears the highlight, so callers mark slots active after laying them
        // out.
        active = false;
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getKind() {
        return kind;
    }

    public boolean isOccupied() {
        return occupied;
    }

    public boolean isActive() {
        return active;
    }
}
