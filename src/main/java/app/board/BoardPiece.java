/*
 * Positions a piece, chooses one of two frame tables and maps a progress count to a frame index
 * through a curve chosen by setMode. The centre getters combine the position with the current
 * frame's pair of table entries, and BoardGame drives stepCurve and setPosition each animation
 * step.
 */
package app.board;

public class BoardPiece
{
   /**
    * Read in pairs: entries 2*i and 2*i+1 belong to frame i.
    */
   protected byte[] frameTable;
   
   protected int frameIndex;
   protected int posX;
   protected int baseY;
   protected int midX;
   protected int midY;
   protected int endX;
   protected int endY;
   protected int ctrlX;
   protected int ctrlY;
   protected int velocityX;
   protected int accelX;
   protected int velocityY;
   protected int accelY;
   protected int mode;
   protected byte[] curve;

   private static final byte[] DIVE_LEFT = {  0,    1,    1,  4, 4, 2, 2, 2};
   private static final byte[] DIVE_RIGHT = {  0,    1,    1,  5, 5, 3, 3, 3};
   private static final byte[] LINEAR_STEPS = {0, 1, 1, 1, 1, 1, 1, 1};
   private static final byte[] SLOW_STEPS = {0, 5, 5, 3, 3, 3, 3, 3};

   public static final byte[] FORWARD_FRAMES =
   {13, 18, 13, 19, 19, 13, 19, 13, 20, 20, 20, 20};
   public static final byte[] REVERSE_FRAMES =
   {19, 24, 19, 27, 27, 19, 27, 19, 28, 28, 27, 28};

   public int getCenterX()
   {
      // Returns posX minus half the frame's first entry; collisionKind uses it as the left edge of
      // the piece's box.
      return posX -(getFrameX() >> 1);
   }

   public int getCenterY()
   {
      return baseY -(getFrameY() >> 1);
   }

   public int getFrameX()
   {
      return frameTable[frameIndex << 1];
   }

   public int getFrameY()
   {
      return frameTable[(frameIndex << 1) + 1];
   }

   public void setFrame(int direction, int x, int y)
   {
      if(direction == 0)
      {
         frameTable = REVERSE_FRAMES;
      }
      else
      {
         frameTable = FORWARD_FRAMES;
      }

      frameIndex = 0;
      posX = x;
      // frameIndex is reset first, so baseY is offset from y by half of frame 0's second entry.
      baseY = y - (getFrameY() >> 1);
   }

   public void setPosition(int x, int y)
   {
      posX = x;
      baseY = y;
   }

   public void setMode(int newMode)
   {
      mode = newMode;

      // Modes without a case, such as 4 and 5, leave curve as it was.
      switch(mode)
      {
      case 0:
         curve = null;
         break;
      case 1:
         curve = LINEAR_STEPS;
         break;
      case 2:
         curve = DIVE_LEFT;
         break;
      case 3:
         curve = DIVE_RIGHT;
         break;
      case 6:
         curve = SLOW_STEPS;
         break;
      }
   }

   public int getFrameIndex()
   {
      return frameIndex;
   }

   public void stepCurve(int progress, int dir)
   {
      if(curve == null)
      {
         frameIndex = 0;
         return;
      }

      // Scales progress by 170/256 and clamps it to 0..7; progress 12 gives 2040>>8 = 7, and
      // progress 6 gives 1020>>8 = 3.
      int step = (progress * 170) >> 8;

      if(step > 7)
      {
         step = 7;
      }

      if(step < 0)
      {
         step = 0;
      }

      // dir 1 reads the curve front to back; any other dir reads it mirrored from index 7.
      if(dir == 1)
      {
         frameIndex = curve[step];
      }
      else
      {
         frameIndex = curve[7 -step];
      }
   }
}
