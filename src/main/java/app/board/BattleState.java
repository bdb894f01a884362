/*
 * Holds one board state: a sprite box, a footprint rectangle, nine target slots, a combo counter,
 * a keeper and score counters, and copies it to and from a data stream. setMode places the
 * sprite and footprint for mode 0 or 1 and resets targets, and setPhase then lays out and
 * highlights the slots for the current mode and phase. readState calls both of these before it
 * reads the stored fields, so the values from the stream replace the computed layout. The nine
 * slots are shared by the layout and highlight methods, and grid positions use index column + row
 * * 3.
 */
package app.board;

import model.SnapshotData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * BattleState: board state with a sprite, a footprint and nine target slots,
 * readable from and writable to a data stream.
 */
public class BattleState extends SnapshotData {
 
    /**
     * Only 0 or 1 has a layout; it is changed through setMode, which also rebuilds the sprite,
     * footprint and keeper.
     */
    protected int mode;
    protected int phase;
    protected int limitX;
    protected int cursor;
    protected SpriteBox ball;
    protected Footprint footprint;
    /**
     * Always nine slots, made in the constructor; the layout, highlight and stream code all loop
     * over exactly 0 to 8.
     */
    protected Slot[] slots; 
    protected int width;
    protected int height;
    /**
     * These layout anchors are computed once in the constructor from width and height, and setMode
     * reads them, so a change in board size needs a new instance.
     */
    private int originX;
    private int originY;
    private int maxX;
    private int bandHeight;
    private int halfWidth;
    private int limitY;
    private int centerX;
    private int edgeY;
    protected int firstStepX;
    protected int firstStepY;
    protected int secondStepX;
    protected int secondStepY;
    protected int midX;
    protected int midY;
    protected int scatter;
    protected ComboCounter combo;
    protected BoardPiece keeper; 
    protected int rowCount;
    protected int columnCount;
    protected int lastMoveA;
    protected int choiceB;
    protected int selectedCell;
    protected int startY;
    protected int startX;
    protected int targetX;
    protected int targetY;
    protected int choiceA;
    protected int reach;

    /**
     * The read order must match writeState field for field, because the stream has no tags. Mode
     * and phase come first because setMode and setPhase rebuild the sprite, footprint, slots
     * and keeper. Every later read then replaces part of what they computed.
     */
    public void readState(DataInputStream input) throws IOException {
        setMode(input.readUnsignedByte());
        setPhase(input.readUnsignedByte());
        startX = input.readUnsignedByte();
        startY = input.readUnsignedByte();
        choiceB = input.readUnsignedByte();
        lastMoveA = input.readUnsignedByte();
        limitX = input.readUnsignedByte();
        // This is read after setPhase, so the stored cursor replaces the 0x11 that phase 2
        // assigns.
        cursor = input.readInt();
        rowCount = input.readUnsignedByte();
        columnCount = input.readUnsignedByte();
        // The stored sprite position and tier replace the ones that setMode placed. setTier maps
        // the raw level to a size tier again.
        ball.setPosition(input.readShort(), input.readShort());
        ball.setTier(input.readByte());
        // Slot kinds, positions and flags from the stream replace the layout that setPhase just
        // built.
        for (int i = 0; i < 9; i++) {     
            Slot b = slots[i];
            b.kind = input.readByte();
            b.x = input.readShort();
            b.y = input.readShort();
            b.occupied = input.readBoolean();
            b.active = input.readBoolean();
        }
        firstStepX = input.readInt();
        firstStepY = input.readInt();
        secondStepX = input.readInt();
        secondStepY = input.readInt();
        midX = input.readShort();
        midY = input.readShort();

        combo.bigTicks = input.readUnsignedByte();
        combo.smallTicks = input.readUnsignedByte();
        combo.valueA = input.readShort();
        combo.valueB = input.readShort();
        combo.running = input.readBoolean();
        combo.finished = input.readBoolean();

        // The keeper mode is set and stepCurve runs before the motion fields are assigned, so
        // whatever stepCurve sets for those fields is replaced by the stored values.
        keeper.setMode(input.readByte());
        keeper.stepCurve(ball.level, mode);
        keeper.velocityX = input.readInt();
        keeper.velocityY = input.readInt();
        keeper.accelX = input.readInt();
        keeper.accelY = input.readInt();
        keeper.ctrlX = input.readShort();
        keeper.ctrlY = input.readShort();
        keeper.endX = input.readShort();
        keeper.endY = input.readShort();
        keeper.midX = input.readShort();
        keeper.midY = input.readShort();
        keeper.posX = input.readShort();
        keeper.baseY = input.readShort();
    }

    /**
     * Fields written with writeByte keep only their low 8 bits and are read back unsigned, so
     * values outside 0 to 255 do not round-trip. Shorts keep 16 signed bits.
     */
    public void writeState(DataOutputStream output) throws IOException {
        output.writeByte(mode);
        output.writeByte(phase);
        output.writeByte(startX);
        output.writeByte(startY);
        output.writeByte(choiceB);
        output.writeByte(lastMoveA);
        output.writeByte(limitX);
        output.writeInt(cursor);
        output.writeByte(rowCount);
        output.writeByte(columnCount);
        output.writeShort(ball.posX);
        output.writeShort(ball.posY);
        // The raw level is written rather than tierIndex, so reading it through setTier gives the
        // same tier again.
        output.writeByte(ball.level);
        for (int i = 0; i < 9; i++) {
            Slot b = slots[i];
            output.writeByte(b.kind);
            output.writeShort(b.x);
            output.writeShort(b.y);
            output.writeBoolean(b.occupied);
            output.writeBoolean(b.active);
        }
        output.writeInt(firstStepX);
        output.writeInt(firstStepY);
        output.writeInt(secondStepX);
        output.writeInt(secondStepY);
        output.writeShort(midX);
        output.writeShort(midY);
        output.writeByte(combo.bigTicks);
        output.writeByte(combo.smallTicks);
        output.writeShort(combo.valueA);
        output.writeShort(combo.valueB);
        output.writeBoolean(combo.running);
        output.writeBoolean(combo.finished);

        output.writeByte(keeper.mode);
        output.writeInt(keeper.velocityX);
        output.writeInt(keeper.velocityY);
        output.writeInt(keeper.accelX);
        output.writeInt(keeper.accelY);
        output.writeShort(keeper.ctrlX);
        output.writeShort(keeper.ctrlY);
        output.writeShort(keeper.endX);
        output.writeShort(keeper.endY);
        output.writeShort(keeper.midX);
        output.writeShort(keeper.midY);
        output.writeShort(keeper.posX);
        output.writeShort(keeper.baseY);
    }

    /**
     * It returns 0 unless progress exceeds extra, and otherwise scales the surplus by kind + 1 and
     * by 100. For example, progress 5, extra 2 and kind 1 give 3 * 2 * 100 = 600.
     */
    public int computeBonus() {
        int diff = progress - extra;
        if (diff <= 0) {
            return 0;
        } else {
            return diff * (kind + 1) * 100;
        }
    }

    /**
     * All nested objects and the nine slots are created here before the anchors are computed. No
     * mode is set, so layout waits for reset or readState. Example with width 240: originX 73,
     * maxX 88, halfWidth and centerX 120.
     */
    public BattleState(int width, int height) {
        this.height = height;
        this.width = width;
        ball = new SpriteBox();
        footprint = new Footprint();
        slots = new Slot[9];
        for (int i = 0; i < 9; i++) {
            slots[i] = new Slot();
        }
        // This centers a 94-wide kind 0 footprint and puts its 32-high bottom edge 3 pixels above
        // the board bottom.
        originX = (width - 94) >> 1;
        originY = height - 32 - 3;
        maxX = (width - 64) >> 1;
        bandHeight = 35;
        halfWidth = width >> 1;
        // It uses the last size table entry, the height of the smallest tier, so limitY is 60 - 9
        // = 51.
        limitY = 60 - SpriteBox.sizeTable[SpriteBox.sizeTable.length -1];
        centerX =  width >> 1;
        // It subtracts 5 and half the largest sprite height, 14 >> 1 = 7, so edgeY is height - 12.
        edgeY = height - 5 - (SpriteBox.sizeTable[1] >> 1);
        combo = new ComboCounter();
        keeper = new BoardPiece();
    }

    /**
     * Only the occupied flag is cleared; kind, position and active keep their old values until
     * occupy rewrites them.
     */
    protected void clearTargets() {
        for (int i = 0; i < 9; i++) {
            slots[i].occupied = false;
        }
    }

    /**
     * The parent reset runs first. A level other than 0, 1 or 2 leaves scatter unchanged.
     */
    public void reset(int level) {
        super.reset(level);
        // Draws 6 to 9 give mode 0 and draws 0 to 5 give mode 1, so mode 0 comes up 4 times in 10.
        setMode(BoardGame.RNG.nextInt(10) > 5 ? 0 : 1);
        switch (level) {
            case 0:
                scatter = 0;
                break;
            case 1:
                scatter = 3;
                break;
            case 2:
                scatter = 5;
                break;
        }
    }

    /**
     * Every slot whose kind matches becomes active and all others inactive, whether they are
     * occupied or not, so more than one slot can light up.
     */
    protected void markKind(int kind) {
        for (int i = 0; i < 9; i++) {
            if (slots[i].kind == kind) {
                slots[i].active = true;
            } else {
                slots[i].active = false;
            }
        }
    }

    // The high nibble of pos is the column, the low nibble the row.
    protected void markPosition(int pos) {
        // Example: 0x11 gives column 1 + row 1 * 3 = 4, the center slot. A row of 3 or more gives
        // an index above 8, so no slot stays active.
        int idx = ((pos >> 4) & 0x0F) + (pos & 0x0F) * 3;
        for (int i = 0; i < 9; i++) {
            if (i == idx) {
                slots[i].active = true;
            } else {
                slots[i].active = false;
            }
        }
    }

    /**
     * Slots 0, 1 and 2 get kinds 0, 1 and 2, and clearTargets first leaves the other six
     * unoccupied. Slot 0 sits 22 + 1 pixels left of the sprite and slot 2 one pixel right of it,
     * both centered vertically on the sprite for an 11-high target. Slot 1 is centered under the
     * sprite on the bottom line, height - 11.
     */
    private void layoutTopRow() {
        clearTargets();
        slots[0].occupy(0, ball.getLeft() - 22 - 1, ball.getTop() + ((ball.getSpriteHeight() - 11) >> 1));
        slots[1].occupy(1, ball.getLeft() + ((ball.getSpriteWidth() - 22) >> 1), height - 11);
        slots[2].occupy(2, ball.getLeft() + ball.getSpriteWidth() + 1, ball.getTop() + ((ball.getSpriteHeight() - 11) >> 1));
    }

    /**
     * The footprint is split into 3 by 3 cells, and an item of insetX by insetY is placed left,
     * centered or right, and top, middle or bottom, within each cell. Example: a 94 by 32
     * footprint with insets 25 and 8 gives steps 31 and 10, so slot 4 lands at column + 31 + 3,
     * row + 10 + 1. All nine slots get kind 3.
     */
    private void layoutGrid(int insetX, int insetY) {
        int startColumn = footprint.column;
        int startRow = footprint.row;
        int stepX = footprint.width / 3;
        int stepY = footprint.height / 3;
        int offX = 0, offY = 0;
        for (int i = 0; i < 9; i++) {
            Slot b = slots[i];
            int col = i % 3;
            int row = i / 3;
            switch (col) {
                case 0:
                    offX = 0;
                    break;
                case 1:
                    offX = (stepX - insetX) >> 1;
                    break;
                case 2:
                    offX = stepX - insetX;
                    break;
            }
            switch (row) {
                case 0:
                    offY = 0;
                    break;
                case 1:
                    offY = (stepY - insetY) >> 1;
                    break;
                case 2:
                    offY = stepY - insetY;
                    break;
            }
            b.occupy(3, startColumn + col * stepX + offX, startRow + row * stepY + offY);
        }
    }

    /**
     * Every call first clears all targets, so a phase or mode with no case leaves all nine
     * slots unoccupied.
     */
    public void setPhase(int code) {
        phase = code;
        clearTargets();
        switch (mode) {
            case 0: 
                switch (phase) {
                    case 2:
                        cursor = 0x11;
                        layoutGrid(25, 8);
                        markPosition(cursor);
                        break;
                    case 4:
                        // No layout is built for this phase; it only keeps the current cursor.
                        selectedCell = cursor;
                        break;
                }
                break;
            case 1: 
                switch (phase) {
                    case 1:
                        layoutTopRow();
                        cursor = 1;
                        // This lights the kind 1 slot, the one under the sprite.
                        markKind(cursor);
                        break;
                    case 2:
                        // The previous cursor is saved before it is replaced by 0x11, which marks
                        // the center slot.
                        lastMoveA = cursor;
                        cursor = 0x11;
                        layoutGrid(20, 6);
                        markPosition(cursor);
                        break;
                }
                break;
        }
    }

    /**
     * The sprite, footprint and keeper frame are placed from the constructor anchors. The keeper
     * frame uses the footprint's bottom-center point. Any other mode value skips placement but
     * still resets targets and keeper.
     */
    public void setMode(int newMode) {
        mode = newMode;
        switch (mode) {
            case 0:
                // Tier 12 gives index (12 * 64) >> 8 = 3, which is clamped to 2, the 9 by 9 size.
                ball.place(halfWidth, limitY, 12);
                footprint.setPlacement(originX, originY, 0);
                keeper.setFrame(newMode, footprint.getColumn() + (footprint.width >> 1), footprint.getRow() + footprint.height);
                break;
            case 1: 
                ball.place(centerX, edgeY, 0);
                footprint.setPlacement(maxX, bandHeight, 1);
                keeper.setFrame(newMode, footprint.getColumn() + (footprint.width >> 1), footprint.getRow() + footprint.height);
                break;
        }
        // Resetting the phase clears the targets of the old mode before the keeper is set up again
        // for the new ball level.
        setPhase(0);
        keeper.setMode(0);
        keeper.stepCurve(ball.level, newMode);
    }
}
