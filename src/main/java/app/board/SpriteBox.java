/*
 * Stores a sprite's center position and a size tier derived from a raw level. Edges and size are
 * read from sizeTable.
 */
package app.board;

/**
 * SpriteBox: a box with a center position and a tier-based size.
 */
public class SpriteBox {
    protected int posX; 
    protected int posY; 
    protected int level; 
    protected int tierIndex; 
    /**
     * With six table entries, this is (3 << 8) / 12 = 64, a fixed-point factor that maps levels 0
     * to 3 to tier 0, 4 to 7 to tier 1, and 8 or more to tier 2.
     */
    protected int scaleFactor = ((sizeTable.length >> 1) << 8) / 12;

    // Width and height pairs, one per tier.
    protected static final byte[] sizeTable = {14, 14, 11, 11, 9, 9};

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public int getSpriteWidth() {
        return sizeTable[tierIndex << 1];
    }

    public int getSpriteHeight() {
        return sizeTable[(tierIndex << 1) + 1];
    }

    public int getLeft() {
        // Center minus half the width, so a 14-wide sprite at x 120 starts at 113.
        return posX - (getSpriteWidth() >> 1);
    }

    public int getTop() {
        return posY - (getSpriteHeight() >> 1);
    }

    public int getTierIndex() {
        return tierIndex;
    }

    public void setTier(int level) {
        this.level = level;
        // Tiers above the last width and height pair are clamped to the last tier.
        tierIndex = (level * scaleFactor) >> 8;
        if (tierIndex >= (sizeTable.length >> 1)) {
            tierIndex = (sizeTable.length >> 1) - 1;
        }
    }

    public void place(int x, int y, int tier) {
        this.posX = x;
        this.posY = y;
        setTier(tier);
    }
}
