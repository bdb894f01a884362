/*
 * Stores a rectangle's column, row and kind, with the kind setting its size: 94 by 32 for kind 0
 * and 64 by 22 for kind 1. Any other kind keeps the previous width and height.
 */
package app.board;

/**
 * Footprint: a rectangle with column, row and a kind that sets its size.
 */
public class Footprint {

    protected int column;
    protected int row;
    protected int width;
    protected int height;
    protected int kind;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public void setPlacement(int column, int row, int kind) {
        this.kind = kind;
        this.column = column;
        this.row = row;
        switch (kind) {
            case 0: 
                // These sizes match the 94 and 32 that BattleState uses to center the mode 0
                // footprint.
                width = 94;
                height = 32;
                break;
            case 1: 
                width = 64;
                height = 22;
                break;
        }
    }
}
