/*
 * Draws non-negative integers from one image strip of ten equal-width digit glyphs, 0 to 9 from
 * left to right.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DigitImageRenderer {
    public int digitWidth;
    public int imageHeight;
    private Image digitImage;

    public DigitImageRenderer(Image digitImage) {
        this.imageHeight= digitImage.getHeight();
        this.digitWidth= digitImage.getWidth() / 10;
        this.digitImage= digitImage;
    }
    
    /**
     * Right-aligns and zero-pads into the given number of cells, drawing the lowest digit first,
     * and drops higher digits. With digitWidth 8 and 3 cells, 42 draws 2 at x + 16, 4 at x + 8 and
     * 0 at x. Negative numbers draw nothing.
     */
    public void drawNumber(Graphics g, int x, int y, int digits, int number) {
        x += this.digitWidth * --digits;
        
        int clipHeight= g.getClipHeight();
        int clipWidth= g.getClipWidth();
        int clipX= g.getClipX();
        int clipY= g.getClipY();

        if (number >= 0) {
            while (digits >= 0) {
                int digit= (number % 10) * this.digitWidth;
                
                // Clipping to one cell and shifting the strip left by digit * digitWidth lets only
                // the wanted glyph show.
                g.setClip(x, y, this.digitWidth, this.imageHeight);            
                g.drawImage(this.digitImage, x - digit, y, 0);
                
                x-= this.digitWidth;
                number/= 10;
                digits--;
            }
        }
        
        // Restores the caller's clip, which the loop overwrote.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
