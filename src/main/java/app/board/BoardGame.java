/*
 * Runs one turn-based round on a 3x3 grid of slots in two modes chosen by state.mode. Each update
 * call consumes one action from the handler's Tracker and advances state.actionCode. In mode 0 the
 * MoveSelector picks cells first, the player then aims the road piece, and the flight plays by
 * counting ball.level down. In mode 1 the player rotates a choice and aims the ball, the selector
 * then places the road piece, and the flight counts up to 12. Both flights move the ball along two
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
      state = new BattleState(version, capacity);
      data = state;
      state.reset(mode);
   }

   public ComboCounter getGrid()
   {
      return state.combo;
   }

   public BoardPiece getRoad()
   {
      return state.timing;
   }

   public Footprint getPlayerCar()
   {
      return state.footprint;
   }

   public SpriteBox getBall()
   {
      return state.spriteBox;
   }

   public Slot[] getCells()
   {
      return state.slots;
   }

   public BoardGame(int mode, int button, StateHandler machine, StateHandler reserve, Renderable renderer)
   {
      super(mode, button, machine, reserve, renderer);
      generation = 7;
      roller = new MoveSelector();
   }

   public int getLevel()
   {
      return state.mode;
   }

   private boolean tryMove(int action)
   {
      // The cursor packs the column in bits 4-7 and the row in bits 0-3; the moves below keep each
      // one within 0..2.
      int col = state.scoreBase >> 4 & 0xf;
      int row = state.scoreBase &0xf;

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

         switch(state.scoreBase)
         {
         case 0:
            state.scoreBase = 0;
            break;
         case 1:
            state.scoreBase = 1;
            break;
         case 2:
            state.scoreBase = 2;
            break;
         case 16:
            state.scoreBase = 3;
            break;
         case 17:
            state.scoreBase = 4;
            break;
         case 18:
            state.scoreBase = 5;
            break;
         case 32:
            state.scoreBase = 6;
            break;
         case 33:
            state.scoreBase = 7;
            break;
         case 34:
            state.scoreBase = 8;
            break;
         }

         // The scatter radius starts at bonusPoints and is doubled when lastMoveA is 1, when it is
         // 0 and column 0 is aimed, or when it is 2 and column 2 is aimed.
         int spread = state.bonusPoints;

         switch(state.lastMoveA)
         {
         case 0:
            switch(state.scoreBase)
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
            switch(state.scoreBase)
            {
            case 6:
            case 7:
            case 8:
               spread *= 2;
            }
         }

         int carBottom = state.footprint.getRow() + state.footprint.getHeight();

         // Subtracts spread from a draw bounded by 2*spread, so the scatter is centred on the
         // slot.
         state.gap = slot.getX() +(RNG.nextInt(spread * 2) -spread);
         state.offset = slot.getY() +(RNG.nextInt(spread * 2) -spread);

         // In mode 1 the target is pulled up so that half the last sizeTable entry ends at least
         // one unit above the car's bottom edge.
         if(state.mode == 1 && state.offset +
            (SpriteBox.sizeTable[SpriteBox.sizeTable.length -1] >> 1) > carBottom)
         {
            state.offset = carBottom
            -(SpriteBox.sizeTable[SpriteBox.sizeTable.length -1] >> 1) -1;
         }

         if(state.mode == 1)
         {
            state.gap += 10;
            state.offset += 3;
         }
         else
         {
            state.gap += 12;
            state.offset += 4;
         }

         // The path has two legs of six steps each: a midpoint raised by 8, and per-step
         // increments in 8.8 fixed point. For example, startX 40 and targetX 100 give a midpoint
         // of 70 and totalA = 30*256/6 = 1280, so step 3 lands at 40+(3*1280>>8) = 55.
         state.currentCount = state.tileCount +((state.gap -
            state.tileCount) >> 1);
         state.bonusLimit = state.gateCount +((state.offset -
            state.gateCount) >> 1);
         state.bonusLimit -= 8;
         state.totalA = ((state.currentCount -state.tileCount)
            << 8) / 6;
         state.totalB = ((state.bonusLimit -state.gateCount)
            << 8) / 6;
         state.totalC = ((state.gap -state.currentCount)
            << 8) / 6;
         state.targetCount = ((state.offset -state.bonusLimit)
            << 8) / 6;
         return true;
      }

      // Non-confirm actions repack the clamped column and row; an unrecognised action simply
      // re-places the cursor where it was.
      state.scoreBase = col << 4 | row;
      state.markPosition(state.scoreBase);
      return false;
   }

   private boolean tryRotate(int action)
   {
      // Actions 2 and 3 cycle the cursor through 0..2 in opposite directions. Action 6 confirms by
      // storing the ball's position as the path start, and it returns before anything is recorded.
      switch(action)
      {
      case 2:
         switch(state.scoreBase)
         {
         case 0:
            state.scoreBase = 2;
            break;
         case 1:
            state.scoreBase = 0;
            break;
         case 2:
            state.scoreBase = 1;
         }
         break;
      case 3:
         switch(state.scoreBase)
         {
         case 0:
            state.scoreBase = 1;
            break;
         case 1:
            state.scoreBase = 2;
            break;
         case 2:
            state.scoreBase = 0;
         }
         break;
      case 6:
         state.tileCount = state.spriteBox.posX;
         state.gateCount = state.spriteBox.posY;
         return true;
      }

      // Every non-confirm action records the current choice, including actions that changed
      // nothing.
      state.lastMoveA = state.scoreBase;
      state.markKind(state.scoreBase);
      return false;
   }

   protected int collisionKind()
   {
      SpriteBox ball = state.spriteBox;
      Footprint playerCar = state.footprint;
      BoardPiece road = state.timing;

      // The road piece is tested first, so overlapping it yields 3 even when the ball also touches
      // the car. Two boxes overlap when each one's far edge passes the other's near edge.
      if((ball.getLeft() +ball.getSpriteWidth()) > road.getCenterX() && (ball.getTop()
         +ball.getSpriteHeight()) > road.getCenterY() && ball.getLeft() <(road
         .getCenterX() +road.getFrameX()) && ball.getTop() <(road.getCenterY()
         +road.getFrameY()))
      {
         return 3;
      }
      else if((ball.getLeft() +ball.getSpriteWidth()) > playerCar.getColumn()
         && (ball.getTop() +ball.getSpriteHeight()) > playerCar.getRow()
         && ball.getLeft() <(playerCar.getColumn() +playerCar.getWidth())
         && ball.getTop() <(playerCar.getRow() +playerCar.getHeight()))
      {
         // Inside the car box, a ball straddling its left, top or right edge gives 2. Only a ball
         // within those three edges gives 0, and no overlap at all gives 1.
         if(ball.getLeft() < playerCar.getColumn() && (ball.getLeft()
            +ball.getSpriteWidth()) > playerCar.getColumn())
         {
            return 2;
         }

         if(ball.getTop() < playerCar.getRow() && (ball.getTop()
            +ball.getSpriteHeight()) > playerCar.getRow())
         {
            return 2;
         }

         if(ball.getLeft() <(playerCar.getColumn() +playerCar.getWidth())
            && (ball.getLeft() +ball.getSpriteWidth()) >(playerCar.getColumn()
            +playerCar.getWidth()))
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
      if(action != 0 || state.actionCode == 0 || state.actionCode == 3 || state.actionCode
         == 4)
      {
         switch(state.mode)
         {
         case 0:
            switch(state.actionCode)
            {
            case 0:
               state.applyAction(3);
               break;
            case 1:
            default:
               break;
            case 2:
               // Here the player's confirmed cell becomes the road piece's destination, and
               // choiceB, picked in phase 3, becomes the ball's.
               if(tryMove(action))
               {
                  state.lastMoveB = state.scoreBase;
                  int encoded = encodeMove(state.lastMoveB);
                  int col = encoded >> 4 & 0xf;
                  int row = encoded &0xf;
                  int code = encoded >> 8;
                  Slot slot = state.slots[col +(row * 3)];
                  BoardPiece road = state.timing;

                  road.setMode(code);
                  // Mode 0 passes dir 0, so the curve is read mirrored to match the count-down in
                  // phase 4.
                  road.stepCurve(state.spriteBox.level, state.mode);
                  road.midX = road.posX;
                  road.midY = road.baseY;

                  // Curve mode 0 keeps the road piece where it is.
                  if(code == 0)
                  {
                     road.endX = road.midX;
                     road.endY = road.midY;
                     road.ctrlX = road.endX;
                     road.ctrlY = road.endY;
                  }
                  else
                  {
                     road.endX = slot.x +12;
                     road.endY = slot.y +4;
                     road.ctrlX = road.endX +((road.endX -road.midX) >> 1);
                     // The control point lies beyond end by half the mid-to-end distance, at the
                     // car's bottom edge.
                     road.ctrlY = state.footprint.getRow() + state.footprint.height;
                  }

                  // Velocity runs from end back to mid because phase 4 computes end +
                  // steps*velocity while steps count down: step 12 lands on mid and step 0 on end.
                  road.velocityX =((road.midX - road.endX) << 8) / 12;
                  road.velocityY =((road.midY - road.endY) << 8) / 12;
                  road.accelX =((road.ctrlX - road.endX) << 8) / 12;
                  road.accelY =((road.ctrlY - road.endY) << 8) / 12;

                  encoded = encodeMove(state.spanCount);
                  col = encoded >> 4 & 0xf;
                  row = encoded & 0xf;
                  slot = state.slots[col +(row * 3)];
                  state.gap = slot.getX();
                  // The destination y sits below the slot's y by the larger of 4 and half the
                  // second sizeTable entry, plus one.
                  state.offset = slot.getY() +
                     Math.max(4, SpriteBox.sizeTable[1] >> 1) +1;

                  state.gap += 12;
                  state.offset += 4;
                  // Start and target are swapped so that, as steps fall, the ball moves from its
                  // origin toward the choiceB slot.
                  int swapX = state.gap;
                  state.gap = state.tileCount;
                  state.tileCount = swapX;

                  int swapY = state.offset;
                  state.offset = state.gateCount;
                  state.gateCount = swapY;

                  state.currentCount = state.tileCount +
                     ((state.gap - state.tileCount) >> 1);
                  state.bonusLimit = state.gateCount +
                     ((state.offset - state.gateCount) >> 1);
                  state.bonusLimit -= 8;

                  state.totalA =
                     ((state.currentCount - state.tileCount) << 8) / 6;
                  state.totalB =
                     ((state.bonusLimit - state.gateCount) << 8) / 6;
                  state.totalC =
                     ((state.gap - state.currentCount) << 8) / 6;
                  state.targetCount =
                     ((state.offset - state.bonusLimit) << 8) / 6;

                  state.applyAction(4);
                  state.combo.start();
               }
               break;
            case 3:
            {
               state.tileCount = state.spriteBox.posX;
               state.gateCount = state.spriteBox.posY;
               // Both selector choices are fixed before the player aims; in this mode choiceA only
               // sets the combo's horizontal offset below.
               state.bias = roller.chooseMove(0, 1, 0);
               state.spanCount = roller.chooseMove(0, 2, 0);
               state.applyAction(2);
               int x = 0;

               switch(state.bias)
               {
               case 0:
                  x = state.spriteBox.posX -13;
                  break;
               case 1:
                  x = state.spriteBox.posX -6;
                  break;
               case 2:
                  x = state.spriteBox.posX;
               }

               state.combo.reset(x, state.spriteBox.getTop()
                  +state.spriteBox.getSpriteHeight() -18);
               break;
            }
            case 4:
               // The ball moves only once the combo counter reports finished.
               state.combo.tick();

               if(state.combo.finished)
               {
                  // One step is taken per call; when the count would drop below 0, the flight ends
                  // and is scored instead.
                  int steps = state.spriteBox.level;
                  --steps;

                  if(steps >= 0)
                  {
                     state.spriteBox.setTier(steps);

                     int spareA = 0;
                     int spareB = 0;
                     int x;
                     int y;

                     // Steps 0..5 lie on the first leg from start, and steps 6 and up run from the
                     // raised midpoint, so step 12 reaches target.
                     if(steps < 6)
                     {
                        x = state.tileCount +(steps * state.totalA >> 8);
                        y = state.gateCount +(steps * state.totalB >> 8);
                     }
                     else
                     {
                        int rest = steps -6;
                        x = state.currentCount +(rest * state.totalC >> 8);
                        y = state.bonusLimit +(rest * state.targetCount >> 8);
                     }

                     state.spriteBox.setPosition(x, y);
                     BoardPiece road = state.timing;
                     road.setPosition(road.endX +(steps * road.velocityX >> 8),
                        road.endY +(steps * road.velocityY >> 8));
                     road.stepCurve(steps, state.mode);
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
            switch(state.actionCode)
            {
            case 0:
               state.applyAction(1);
               break;
            case 1:
               if(tryRotate(action))
               {
                  state.applyAction(2);
               }
               break;
            case 2:
               if(tryMove(action))
               {
                  state.applyAction(3);
               }
               break;
            case 3:
            {
               // In mode 1 the selector, given the player's rotate choice, decides the road
               // piece's cell.
               state.spanCount = roller.chooseMove(1, 2, state.lastMoveA);
               state.applyAction(4);
               int encoded = encodeMove(state.spanCount);
               int code = encoded >> 8;
               int col = encoded >> 4 & 0xf;
               int row = encoded &0xf;
               Slot spare = state.slots[col +(row * 3)];
               BoardPiece road = state.timing;
               road.setMode(code);
               road.stepCurve(state.spriteBox.level, state.mode);
               road.midX = road.posX;
               road.midY = road.baseY;

               if(code == 0)
               {
                  road.endX = road.midX;
                  road.endY = road.midY;
                  road.ctrlX = road.endX;
                  road.ctrlY = road.endY;
               }
               else
               {
                  road.endX = spare.x +10;
                  road.endY = spare.y +3;
                  road.ctrlX = road.endX +((road.endX -road.midX) >> 1);
                  road.ctrlY = state.footprint.getRow() +state.footprint.height;
               }

               // Here velocity runs from mid to end and steps count up, so the road piece starts
               // at mid and reaches end at step 12.
               road.velocityX =((road.endX -road.midX) << 8) / 12;
               road.velocityY =((road.endY -road.midY) << 8) / 12;
               road.accelX =((road.ctrlX -road.endX) << 8) / 12;
               road.accelY =((road.ctrlY -road.endY) << 8) / 12;
               break;
            }
            case 4:
               int steps = state.spriteBox.level;
               // Counting up from ball.level, the flight lasts until step 12 has been drawn; the
               // next call scores it.
               ++steps;

               if(steps <= 12)
               {
                  state.spriteBox.setTier(steps);

                  int spareA = 0;
                  int spareB = 0;

                  int x;
                  int y;
                  if(steps < 6)
                  {
                     x = state.tileCount +(steps * state.totalA >> 8);
                     y = state.gateCount +(steps * state.totalB >> 8);
                  }
                  else
                  {
                     int rest = steps -6;
                     x = state.currentCount +(rest * state.totalC >> 8);
                     y = state.bonusLimit +(rest * state.targetCount >> 8);
                  }

                  state.spriteBox.setPosition(x, y);
                  BoardPiece road = state.timing;
                  x = road.midX +(steps * road.velocityX >> 8);
                  y = road.midY +(steps * road.velocityY >> 8);
                  road.stepCurve(steps, state.mode);
                  road.setPosition(x, y);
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
      // nextSide is cleared first; mode 1 then calls setSide(0), and mode 0 calls setSide(1).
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
      // A result of 0 (ball within the car's edges) scores extra in mode 0 or progress in mode 1.
      // Every branch also sets nextSide and level as the pair 2 and 1 or the pair 1 and 2.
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

      // Every 10 results the count wraps and rowCount grows. If the scores differ, nextSide and
      // level follow the leader and counter becomes 1; for example, progress 3 against extra 2
      // gives nextSide 1 and level 2. Equal scores keep the values set above.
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
