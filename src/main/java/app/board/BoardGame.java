/*
 * Runs one turn-based round on a 3x3 grid of slots in two modes chosen by state.mode. Each update
 * call consumes one action from the handler's Tracker and advances state.phase. In mode 0 the
 * MoveSelector picks cells first, the player then aims the keeper, and the flight plays by
 * counting ball.level down. In mode 1 the player rotates a choice and aims the ball, the selector
 * then places the keeper, and the flight counts up to 12. Both flights move the ball along two
 * six-step legs in 8.8 fixed point, then collisionKind and recordResult update the shared
 * BattleState.
 */
package app.board;

import model.Renderable;
import model.Snapshot;
import model.StateHandler;
import random.BoundedRandom;

/**
 * Seeded from the clock, so the aim scatter differs between runs.
 */
public class BoardGame extends Snapshot { public static final BoundedRandom RNG = new BoundedRandom(System.currentTimeMillis());
   protected BattleState state;
   protected MoveSelector roller;
   /**
    * Result of the last collisionKind call, read by recordResult.
    */
   protected int turn;
   public int getTurn()
   {
      return turn;
   }

   public int getProgress()
   {
      return state.progress;
   }

   /**
    * Builds a fresh BattleState after the superclass handler runs and publishes it as data, so the
    * handler.apply call in update receives this same object.
    */
   public void notifyHandler(int mode)
   {
      super.notifyHandler(mode);
      state = new BattleState(width, height);
      data = state;
      state.reset(mode);
   }

   public ComboCounter getCombo()
   {
      return state.combo;
   }

   public BoardPiece getKeeper()
   {
      return state.keeper;
   }

   public Footprint getFootprint()
   {
      return state.footprint;
   }

   public SpriteBox getBall()
   {
      return state.ball;
   }

   public Slot[] getCells()
   {
      return state.slots;
   }

   public BoardGame(int width, int height, StateHandler handler, StateHandler otherHandler, Renderable renderable)
   {
      super(width, height, handler, otherHandler, renderable);
      generation = 7;
      roller = new MoveSelector();
   }

   public int getMode()
   {
      return state.mode;
   }

   private boolean tryMove(int action)
   {
      // The cursor packs the column in bits 4-7 and the row in bits 0-3; the moves below keep each
      // one within 0..2.
      int col = state.cursor >> 4 & 0xf;
      int row = state.cursor &0xf;

      switch(action)
      {
      case 1:
         if(row > 0)
         {
            row--;
         }
         break;
      case 2:
         if(col > 0)
         {
            col--;
         }
         break;
      case 3:
         if(col < 2)
         {
            col++;
         }
         break;
      case 5:
         if(row < 2)
         {
            row++;
         }
         break;
      case 6:
         // Slots are indexed as column plus three times row, while the switch below turns the
         // packed cursor into the linear choice col*3+row; for example, 16 (col 1, row 0) becomes
         // 3.
         Slot slot = state.slots[col +(row * 3)];

         switch(state.cursor)
         {
         case 0:
            state.cursor = 0;
            break;
         case 1:
            state.cursor = 1;
            break;
         case 2:
            state.cursor = 2;
            break;
         case 16:
            state.cursor = 3;
            break;
         case 17:
            state.cursor = 4;
            break;
         case 18:
            state.cursor = 5;
            break;
         case 32:
            state.cursor = 6;
            break;
         case 33:
            state.cursor = 7;
            break;
         case 34:
            state.cursor = 8;
            break;
         }

         // The spread starts at state.scatter and is doubled when lastMoveA is 1, when it is
         // 0 and column 0 is aimed, or when it is 2 and column 2 is aimed.
         int spread = state.scatter;

         switch(state.lastMoveA)
         {
         case 0:
            switch(state.cursor)
            {
            case 0:
            case 1:
            case 2:
               spread *= 2;
            }

            break;
         case 1:
            spread *= 2;
            break;
         case 2:
            switch(state.cursor)
            {
            case 6:
            case 7:
            case 8:
               spread *= 2;
            }
         }

         int footprintBottom = state.footprint.getRow() + state.footprint.getHeight();

         // Subtracts spread from a draw bounded by 2*spread, so the scatter is centred on the
         // slot.
         state.targetX = slot.getX() +(RNG.nextInt(spread * 2) -spread);
         state.targetY = slot.getY() +(RNG.nextInt(spread * 2) -spread);

         // In mode 1 the target is pulled up so that half the last sizeTable entry ends at least
         // one unit above the footprint's bottom edge.
         if(state.mode == 1 && state.targetY +
            (SpriteBox.sizeTable[SpriteBox.sizeTable.length -1] >> 1) > footprintBottom)
         {
            state.targetY = footprintBottom
            -(SpriteBox.sizeTable[SpriteBox.sizeTable.length -1] >> 1) -1;
         }

         if(state.mode == 1)
         {
            state.targetX += 10;
            state.targetY += 3;
         }
         else
         {
            state.targetX += 12;
            state.targetY += 4;
         }

         // The path has two legs of six steps each: a midpoint raised by 8, and per-step
         // increments in 8.8 fixed point. For example, startX 40 and targetX 100 give a midpoint
         // of 70 and firstStepX = 30*256/6 = 1280, so step 3 lands at 40+(3*1280>>8) = 55.
         state.midX = state.startX +((state.targetX -
            state.startX) >> 1);
         state.midY = state.startY +((state.targetY -
            state.startY) >> 1);
         state.midY -= 8;
         state.firstStepX = ((state.midX -state.startX)
            << 8) / 6;
         state.firstStepY = ((state.midY -state.startY)
            << 8) / 6;
         state.secondStepX = ((state.targetX -state.midX)
            << 8) / 6;
         state.secondStepY = ((state.targetY -state.midY)
            << 8) / 6;
         return true;
      }

      // Non-confirm actions repack the clamped column and row; an unrecognised action simply
      // re-places the cursor where it was.
      state.cursor = col << 4 | row;
      state.markPosition(state.cursor);
      return false;
   }

   private boolean tryRotate(int action)
   {
      // Actions 2 and 3 cycle the cursor through 0..2 in opposite directions. Action 6 confirms by
      // storing the ball's position as the path start, and it returns before anything is recorded.
      switch(action)
      {
      case 2:
         switch(state.cursor)
         {
         case 0:
            state.cursor = 2;
            break;
         case 1:
            state.cursor = 0;
            break;
         case 2:
            state.cursor = 1;
         }
         break;
      case 3:
         switch(state.cursor)
         {
         case 0:
            state.cursor = 1;
            break;
         case 1:
            state.cursor = 2;
            break;
         case 2:
            state.cursor = 0;
         }
         break;
      case 6:
         state.startX = state.ball.posX;
         state.startY = state.ball.posY;
         return true;
      }

      // Every non-confirm action records the current choice, including actions that changed
      // nothing.
      state.lastMoveA = state.cursor;
      state.markKind(state.cursor);
      return false;
   }

   protected int collisionKind()
   {
      SpriteBox ball = state.ball;
      Footprint footprint = state.footprint;
      BoardPiece keeper = state.keeper;

      // The keeper is tested first, so overlapping it yields 3 even when the ball also touches the
      // footprint. Two boxes overlap when each one's far edge passes the other's near edge.
      if((ball.getLeft() +ball.getSpriteWidth()) > keeper.getCenterX() && (ball.getTop()
         +ball.getSpriteHeight()) > keeper.getCenterY() && ball.getLeft() <(keeper
         .getCenterX() +keeper.getFrameX()) && ball.getTop() <(keeper.getCenterY()
         +keeper.getFrameY()))
      {
         return 3;
      }
      else if((ball.getLeft() +ball.getSpriteWidth()) > footprint.getColumn()
         && (ball.getTop() +ball.getSpriteHeight()) > footprint.getRow()
         && ball.getLeft() <(footprint.getColumn() +footprint.getWidth())
         && ball.getTop() <(footprint.getRow() +footprint.getHeight()))
      {
         // Inside the footprint, a ball straddling its left, top or right edge gives 2. Only a ball
         // within those three edges gives 0, and no overlap at all gives 1.
         if(ball.getLeft() < footprint.getColumn() && (ball.getLeft()
            +ball.getSpriteWidth()) > footprint.getColumn())
         {
            return 2;
         }

         if(ball.getTop() < footprint.getRow() && (ball.getTop()
            +ball.getSpriteHeight()) > footprint.getRow())
         {
            return 2;
         }

         if(ball.getLeft() <(footprint.getColumn() +footprint.getWidth())
            && (ball.getLeft() +ball.getSpriteWidth()) >(footprint.getColumn()
            +footprint.getWidth()))
         {
            return 2;
         }

         return 0;
      }
      else
      {
         return 1;
      }
   }

   /**
    * Maps a linear choice to col = move/3 and row = move%3, and puts a curve mode for
    * BoardPiece.setMode in bits 8 and up. For example, move 5 gives (6<<8)|(1<<4)|2 = 1554, and
    * moves outside 0..8 encode as 0.
    */
   private int encodeMove(int move)
   {
      int col = 0;
      int row = 0;
      int code = 0;

      switch(move)
      {
      case 0:
         col = 0;
         row = 0;
         code = 2;
         break;
      case 1:
         col = 0;
         row = 1;
         code = 2;
         break;
      case 2:
         col = 0;
         row = 2;
         code = 2;
         break;
      case 3:
         col = 1;
         row = 0;
         code = 1;
         break;
      case 4:
         col = 1;
         row = 1;
         code = 0;
         break;
      case 5:
         col = 1;
         row = 2;
         code = 6;
         break;
      case 6:
         col = 2;
         row = 0;
         code = 3;
         break;
      case 7:
         col = 2;
         row = 1;
         code = 3;
         break;
      case 8:
         col = 2;
         row = 2;
         code = 3;
      }

      return col <<4 | row | code <<8;
   }

   public void update()
   {
      // The action is cleared right after reading, so each input is handled once.
      Tracker tracker =(Tracker)this.handler.apply(this.data);
      int action = tracker.value;
      tracker.value = 0;

      // Phases 0, 3 and 4 advance on every call; the other phases wait for a nonzero action.
      if(action != 0 || state.phase == 0 || state.phase == 3 || state.phase
         == 4)
      {
         switch(state.mode)
         {
         case 0:
            switch(state.phase)
            {
            case 0:
               state.setPhase(3);
               break;
            case 1:
            default:
               break;
            case 2:
               // Here the player's confirmed cell becomes the keeper's destination, and
               // choiceB, picked in phase 3, becomes the ball's.
               if(tryMove(action))
               {
                  state.selectedCell = state.cursor;
                  int encoded = encodeMove(state.selectedCell);
                  int col = encoded >> 4 & 0xf;
                  int row = encoded &0xf;
                  int code = encoded >> 8;
                  Slot slot = state.slots[col +(row * 3)];
                  BoardPiece keeper = state.keeper;

                  keeper.setMode(code);
                  // Mode 0 passes dir 0, so the curve is read mirrored to match the count-down in
                  // phase 4.
                  keeper.stepCurve(state.ball.level, state.mode);
                  keeper.midX = keeper.posX;
                  keeper.midY = keeper.baseY;

                  // Curve mode 0 keeps the keeper where it is.
                  if(code == 0)
                  {
                     keeper.endX = keeper.midX;
                     keeper.endY = keeper.midY;
                     keeper.ctrlX = keeper.endX;
                     keeper.ctrlY = keeper.endY;
                  }
                  else
                  {
                     keeper.endX = slot.x +12;
                     keeper.endY = slot.y +4;
                     keeper.ctrlX = keeper.endX +((keeper.endX -keeper.midX) >> 1);
                     // The control point lies beyond end by half the mid-to-end distance, at the
                     // footprint's bottom edge.
                     keeper.ctrlY = state.footprint.getRow() + state.footprint.height;
                  }

                  // Velocity runs from end back to mid because phase 4 computes end +
                  // steps*velocity while steps count down: step 12 lands on mid and step 0 on end.
                  keeper.velocityX =((keeper.midX - keeper.endX) << 8) / 12;
                  keeper.velocityY =((keeper.midY - keeper.endY) << 8) / 12;
                  keeper.accelX =((keeper.ctrlX - keeper.endX) << 8) / 12;
                  keeper.accelY =((keeper.ctrlY - keeper.endY) << 8) / 12;

                  encoded = encodeMove(state.choiceB);
                  col = encoded >> 4 & 0xf;
                  row = encoded & 0xf;
                  slot = state.slots[col +(row * 3)];
                  state.targetX = slot.getX();
                  // The destination y sits below the slot's y by the larger of 4 and half the
                  // second sizeTable entry, plus one.
                  state.targetY = slot.getY() +
                     Math.max(4, SpriteBox.sizeTable[1] >> 1) +1;

                  state.targetX += 12;
                  state.targetY += 4;
                  // Start and target are swapped so that, as steps fall, the ball moves from its
                  // origin toward the choiceB slot.
                  int swapX = state.targetX;
                  state.targetX = state.startX;
                  state.startX = swapX;

                  int swapY = state.targetY;
                  state.targetY = state.startY;
                  state.startY = swapY;

                  state.midX = state.startX +
                     ((state.targetX - state.startX) >> 1);
                  state.midY = state.startY +
                     ((state.targetY - state.startY) >> 1);
                  state.midY -= 8;

                  state.firstStepX =
                     ((state.midX - state.startX) << 8) / 6;
                  state.firstStepY =
                     ((state.midY - state.startY) << 8) / 6;
                  state.secondStepX =
                     ((state.targetX - state.midX) << 8) / 6;
                  state.secondStepY =
                     ((state.targetY - state.midY) << 8) / 6;

                  state.setPhase(4);
                  state.combo.start();
               }
               break;
            case 3:
            {
               state.startX = state.ball.posX;
               state.startY = state.ball.posY;
               // Both selector choices are fixed before the player aims; in this mode choiceA only
               // sets the combo's horizontal offset below.
               state.choiceA = roller.chooseMove(0, 1, 0);
               state.choiceB = roller.chooseMove(0, 2, 0);
               state.setPhase(2);
               int x = 0;

               switch(state.choiceA)
               {
               case 0:
                  x = state.ball.posX -13;
                  break;
               case 1:
                  x = state.ball.posX -6;
                  break;
               case 2:
                  x = state.ball.posX;
               }

               state.combo.reset(x, state.ball.getTop()
                  +state.ball.getSpriteHeight() -18);
               break;
            }
            case 4:
               // The ball moves only once the combo counter reports finished.
               state.combo.tick();

               if(state.combo.finished)
               {
                  // One step is taken per call; when the count would drop below 0, the flight ends
                  // and is scored instead.
                  int steps = state.ball.level;
                  --steps;

                  if(steps >= 0)
                  {
                     state.ball.setTier(steps);

                     int spareA = 0;
                     int spareB = 0;
                     int x;
                     int y;

                     // Steps 0..5 lie on the first leg from start, and steps 6 and up run from the
                     // raised midpoint, so step 12 reaches target.
                     if(steps < 6)
                     {
                        x = state.startX +(steps * state.firstStepX >> 8);
                        y = state.startY +(steps * state.firstStepY >> 8);
                     }
                     else
                     {
                        int rest = steps -6;
                        x = state.midX +(rest * state.secondStepX >> 8);
                        y = state.midY +(rest * state.secondStepY >> 8);
                     }

                     state.ball.setPosition(x, y);
                     BoardPiece keeper = state.keeper;
                     keeper.setPosition(keeper.endX +(steps * keeper.velocityX >> 8),
                        keeper.endY +(steps * keeper.velocityY >> 8));
                     keeper.stepCurve(steps, state.mode);
                  }
                  else
                  {
                     this.turn = collisionKind();
                     recordResult();
                     return;
                  }
               }
            }
            break;
         case 1:
            switch(state.phase)
            {
            case 0:
               state.setPhase(1);
               break;
            case 1:
               if(tryRotate(action))
               {
                  state.setPhase(2);
               }
               break;
            case 2:
               if(tryMove(action))
               {
                  state.setPhase(3);
               }
               break;
            case 3:
            {
               // In mode 1 the selector, given the player's rotate choice, decides the keeper's
               // cell.
               state.choiceB = roller.chooseMove(1, 2, state.lastMoveA);
               state.setPhase(4);
               int encoded = encodeMove(state.choiceB);
               int code = encoded >> 8;
               int col = encoded >> 4 & 0xf;
               int row = encoded &0xf;
               Slot spare = state.slots[col +(row * 3)];
               BoardPiece keeper = state.keeper;
               keeper.setMode(code);
               keeper.stepCurve(state.ball.level, state.mode);
               keeper.midX = keeper.posX;
               keeper.midY = keeper.baseY;

               if(code == 0)
               {
                  keeper.endX = keeper.midX;
                  keeper.endY = keeper.midY;
                  keeper.ctrlX = keeper.endX;
                  keeper.ctrlY = keeper.endY;
               }
               else
               {
                  keeper.endX = spare.x +10;
                  keeper.endY = spare.y +3;
                  keeper.ctrlX = keeper.endX +((keeper.endX -keeper.midX) >> 1);
                  keeper.ctrlY = state.footprint.getRow() +state.footprint.height;
               }

               // Here velocity runs from mid to end and steps count up, so the keeper starts
               // at mid and reaches end at step 12.
               keeper.velocityX =((keeper.endX -keeper.midX) << 8) / 12;
               keeper.velocityY =((keeper.endY -keeper.midY) << 8) / 12;
               keeper.accelX =((keeper.ctrlX -keeper.endX) << 8) / 12;
               keeper.accelY =((keeper.ctrlY -keeper.endY) << 8) / 12;
               break;
            }
            case 4:
               int steps = state.ball.level;
               // Counting up from ball.level, the flight lasts until step 12 has been drawn; the
               // next call scores it.
               ++steps;

               if(steps <= 12)
               {
                  state.ball.setTier(steps);

                  int spareA = 0;
                  int spareB = 0;

                  int x;
                  int y;
                  if(steps < 6)
                  {
                     x = state.startX +(steps * state.firstStepX >> 8);
                     y = state.startY +(steps * state.firstStepY >> 8);
                  }
                  else
                  {
                     int rest = steps -6;
                     x = state.midX +(rest * state.secondStepX >> 8);
                     y = state.midY +(rest * state.secondStepY >> 8);
                  }

                  state.ball.setPosition(x, y);
                  BoardPiece keeper = state.keeper;
                  x = keeper.midX +(steps * keeper.velocityX >> 8);
                  y = keeper.midY +(steps * keeper.velocityY >> 8);
                  keeper.stepCurve(steps, state.mode);
                  keeper.setPosition(x, y);
               }
               else
               {
                  this.turn = collisionKind();
                  recordResult();
                  return;
               }
            }
         }
      }
   }

   public void startTurn()
   {
      // flags is cleared first; mode 1 then calls setMode(0), and mode 0 calls setMode(1).
      state.flags = 0;

      if(state.mode == 1)
      {
         state.setMode(0);
      }
      else
      {
         state.setMode(1);
      }
   }

   private void recordResult()
   {
      // A result of 0 (ball within the footprint) scores extra in mode 0 or progress in mode 1.
      // Every branch also sets flags and level as the pair 2 and 1 or the pair 1 and 2.
      if(this.turn == 0)
      {
         if(state.mode == 0)
         {
            ++state.extra;
            state.flags = 2;
            state.level = 1;
         }
         else
         {
            ++state.progress;
            state.flags = 1;
            state.level = 2;
         }
      }
      else if(state.mode == 0)
      {
         state.flags = 1;
         state.level = 2;
      }
      else
      {
         state.flags = 2;
         state.level = 1;
      }

      // Every 10 results the count wraps and rowCount grows. If the scores differ, flags and
      // level follow the leader and counter becomes 1; for example, progress 3 against extra 2
      // gives flags 1 and level 2. Equal scores keep the values set above.
      ++state.columnCount;

      if(state.columnCount == 10)
      {
         state.columnCount = 0;
         ++state.rowCount;

         if(state.progress > state.extra)
         {
            state.flags = 1;
            state.level = 2;
            state.counter = 1;
         }
         else if(state.progress < state.extra)
         {
            state.flags = 2;
            state.level = 1;
            state.counter = 1;
         }
      }
   }

   public String getLabel()
   {
      return "PENALTY";
   }

   public int getFixedOne()
   {
      // One in the 8.8 fixed point used by the path steps.
      return 256;
   }

   public int getHalfColumns()
   {
      // Half the results recorded in the current block of 10, rounded down.
      return state.columnCount >> 1;
   }
}
