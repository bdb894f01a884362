/*
 * Runs a board-game round on a J2ME canvas by moving an inherited integer state through values
 * such as 1, 2, 4, 5, 6 and 8. The constructor builds a BoardGame sized to the play area and
 * registers this screen as its handler. startRound, resetRound, updateTimer and checkRoundEnd
 * switch states, while pollResult and checkRoundEnd advance the game. drawScene paints the board
 * from one shared images array and uses blink to flash pieces. drawFrame paints a title, or a
 * decoded sprite after onFrame sets spritesReady.
 */
import app.board.BattleState;
import app.board.BoardGame;
import app.board.BoardPiece;
import app.board.ComboCounter;
import app.board.Footprint;
import app.board.Slot;
import app.board.SpriteBox;
import app.board.Tracker;

import model.Listener;
import model.Renderable;
import model.SnapshotData;
import model.StateHandler;

import codec.LzwImageDecoder;

import app.render.DigitImageRenderer;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements StateHandler, Renderable {
  Image leftIcon;
  Image rightIcon;
  Image lifeIcon;
  protected Tracker tracker = null;
  protected BoardGame game;
  
  // for rendering the numbers
  private DigitImageRenderer digitRenderer;
  
  private int lastKey = 0;
  /**
   * Stays true until the first onFrame, or until a key release in state 1, so changeScreen(1)
   * fires at most once from onFrame.
   */
  private boolean autoAdvance = true;
  private int countdown;
  
  /**
   * Counts pollResult calls made while the round's flags are set, before the next round starts.
   */
  private int pollCount = 0;
  
  public GameScreen(startup midlet) {
    super(midlet);
    super.frameLimit = 111;
    this.game = new BoardGame(super.areaWidth, super.areaHeight, this, null, null);
    this.game.setHandler(this);
  }
  
  /**
   * execute must run first, or tracker is null and setValue throws. In state 2 the choice is
   * replaced by a random 0..5. It is then cleared, so each choice is delivered once.
   */
  public Listener apply(SnapshotData data) {
    if (super.state == 2) {
      super.choice = BoardGame.RNG.nextInt(6);
    }
    
    this.tracker.setValue(super.choice);
    super.choice = 0;
    return this.tracker;
  }
  
  public void execute() {
    this.tracker = new Tracker();
  }
  
  /**
   * Fixed indexes, so the array needs at least 41 entries.
   */
  public void loadImages(Image[] images) {
    this.leftIcon = images[6];
    this.rightIcon = images[5];
    this.lifeIcon = images[4];
    this.digitRenderer = new DigitImageRenderer(images[40]);
  }
  
  /**
   * Leaving state 1 notifies the game with 0 and enters state 2, which returns to returnState. Any
   * other state notifies with the difficulty and enters state 4 with a timer of 70.
   */
  public void startRound(int difficulty, String message) {
    super.blink = false;
    super.ticks = 0;
    
    super.choice = 0;
    super.difficulty = difficulty;
    if (super.state == 1) {
      this.game.notifyHandler(0);
      super.subPhase = 0;
      super.nextState = super.returnState;
      super.state = 2;
    } else {
      this.game.notifyHandler(super.difficulty);
      super.state = 4;
      super.stateTimes[4] = 70; 
    }
    
    super.needsRedraw = true;
    this.game.update();
    repaint(0, 0, screenWidth, screenHeight);
    
  }
  
  /**
   * Digit codes 50, 52, 53, 54 and 56 are keys 2, 4, 5, 6 and 8. They give the same results as UP,
   * LEFT, FIRE, RIGHT and DOWN, so 4 and LEFT both return 2. Digits are matched before
   * getGameAction; any other key gives 0.
   */
  public int mapKey(int keyCode) {
    switch(keyCode) {
      case Canvas.KEY_NUM2:
        return 1;
      case Canvas.KEY_NUM4:
        return 2;
      case Canvas.KEY_NUM5:
        return 6;
      case Canvas.KEY_NUM6:
        return 3;
      case Canvas.KEY_NUM8:
        return 5;
    }
    
    switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
        return 1;
      case Canvas.LEFT:
        return 2;
      case Canvas.RIGHT:
        return 3;
      case Canvas.DOWN:
        return 5;
      case Canvas.FIRE:
        return 6;
    }
    
    return 0;
  }
  
  protected void keyReleased(int keyCode) {
    if(super.state == 1) {
      this.autoAdvance = false;
      finishPhase();
    }
    if (super.state == 4) {
      super.choice = 0;
    }
  }
  
  public void play() {
  }
  
  /**
   * serviceRepaints makes the sprite paint finish before the screen changes.
   */
  public void onFrame() {
    super.spritesReady = true;
    
    this.repaint();
    this.serviceRepaints();
    if(this.autoAdvance) this.changeScreen(1);
    
    this.autoAdvance = false;
  }
  
  /**
   * With pollCount at 0 and flags set, 40 calls only count up and the 41st starts the next round.
   * The counter is returned on every call.
   */
  public int pollResult() {
    BattleState data = (BattleState)game.getData();
    if(data.getFlags() != 0) {
      if (pollCount < 40) {
        pollCount++;
      } else {
        game.startTurn();
        pollCount = 0;
      }
    } else {
      game.update();
    }
    
    return data.getCounter();
  }
  
  /**
   * Once flags are set this enters state 5 with blink on and copies the score. On turn 0 it
   * changes screen: mode 0 goes to screen 2, mode 1 to screen 0.
   */
  public void checkRoundEnd() {
    game.update();
    BattleState data = (BattleState)game.getData();
    if(data.getFlags() != 0) {
      super.ticks = 0;
      super.blink = true;
      super.state = 5;
      super.score = data.getExtra();
      countdown = 10;
      if (game.getTurn() == 0) {
        if (game.getMode() == 0) {
          this.countdown = 10;
          changeScreen(2);
        } else {
          this.countdown = 10;
          changeScreen(0);
        }
      }
    }
  }
  
  /**
   * blink is on for even ticks. The 11th call ends the phase. Counter 1 picks state 6 when flags
   * equal 1, or state 8 otherwise; any other counter returns to state 4 with a new round.
   */
  public void updateTimer() {
    ++super.ticks;
    super.blink = (super.ticks & 1) == 0;
    if (super.ticks > 10) {
      super.choice = 0;
      super.ticks = 0;
      super.blink = true;
      
      finishPhase();
      
      BattleState data = (BattleState)this.game.getData();
      if(data.getCounter() == 1) {
        if (data.getFlags()==1)
          super.state = 6;
        else 
          super.state = 8;
      } else {
        super.state = 4;
        game.startTurn();
      }
    }
  }
  
  public void drawScene(Graphics g) {
    g.setColor(0);
    // Black bars fill the margins left by offsetX and offsetY, and the board is then drawn inside
    // the translated and clipped area.
    if (super.offsetX > 0) {
        g.fillRect(0, 0, super.offsetX, super.screenHeight);
        g.fillRect(super.screenWidth - super.offsetX, 0, super.offsetX, super.screenHeight);
    }
    if (super.offsetY > 0) {
        g.fillRect(super.offsetX, 0, super.screenWidth - super.offsetX, super.offsetY);
        g.fillRect(super.offsetX, super.screenHeight - super.offsetY, super.screenWidth - super.offsetX, super.offsetY);
    }
    g.translate(super.offsetX, super.offsetY);
    g.setClip(0, 0, super.areaWidth, super.areaHeight);
    
    g.setColor(0x0000ff00);
    g.fillRect(0, super.images[7].getHeight(), super.areaWidth, super.areaHeight);
    
    BattleState data = (BattleState)game.getData();
    Footprint footprint = game.getFootprint();
    
    SpriteBox ball = game.getBall();
    BoardPiece keeper = game.getKeeper();
    Slot[] cells = game.getCells();
    int turn = game.getTurn();
    
    // In state 5 on turn 0 the header alternates between images 8 and 7.
    if(state == 5 && turn == 0) {
      g.drawImage(super.images[blink ? 8 : 7], super.areaWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    } else {
      g.drawImage(super.images[7], super.areaWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }
    
    // Draw order sets overlap and differs by mode. In state 5, a piece is hidden while blink is
    // on and the turn matches it: ball on 1, footprint on 2, keeper on 3.
    if (game.getMode() == 0) {
      ComboCounter combo = this.game.getCombo();
      g.drawImage(super.images[combo.getBigTicks() + 36], combo.getValueA() - 1, combo.getValueB() - 1, 0 /* TOP|LEFT */);
      if(state != 5 || !blink|| turn != 1)
        g.drawImage(super.images[11 + ball.getTierIndex()], ball.getLeft() - 1, ball.getTop() - 1,
          0 /* TOP|LEFT */);
      if(state != 5 || !blink || turn != 3)
        g.drawImage(super.images[24 + keeper.getFrameIndex()], keeper.getCenterX() - 1, keeper.getCenterY() - 1,
          0 /* TOP|LEFT */);
      if(state != 5 || !blink || turn != 2)
        g.drawImage(super.images[9], footprint.getColumn() - 1, footprint.getRow() - 1, 0 /* TOP|LEFT */);
    } else {
      if(state != 5 || !blink || turn != 2)
        g.drawImage(super.images[10], footprint.getColumn() - 1, footprint.getRow() - 1, 0 /* TOP|LEFT */);
      if(state != 5 || !blink || turn != 3)
        g.drawImage(super.images[24 + keeper.getFrameIndex() + 6], keeper.getCenterX() - 1, keeper.getCenterY() - 1,
          0 /* TOP|LEFT */);
      if(state != 5 || !blink || turn != 1)
        g.drawImage(super.images[11 + ball.getTierIndex()], ball.getLeft() - 1, ball.getTop() - 1,
          0 /* TOP|LEFT */);
    }
    
    // Kinds 0 to 2 use image pairs from 18, with one added when active and blink is on, so an
    // active kind 2 gives 18+4+1=23. Kind 3 uses 14 or 16 by mode, and other kinds are skipped.
    for (int i=0; i<cells.length; i++) {
      Slot cell = cells[i];
      if (cell.isOccupied()) {
        int flash = cell.isActive() ? (this.blink ? 1 : 0) : 0;
        switch (cell.getKind()) {
          case 0:
          case 1:
          case 2:
            g.drawImage(super.images[18 + (cell.getKind()<<1) + flash],
                cell.getX(), cell.getY(), 0);
            break;
          case 3:
            g.drawImage(super.images[14 + (game.getMode() == 0 ? 0 : 2) + flash],
                cell.getX(), cell.getY(), 0);
            break;  
        }
      }
    }
    
    // lives and points //
    if(data.getCounter() != 1) {
      // Icons are centered with one pixel of spacing. Area 120, icon width 9 and 3 lives give a
      // start of (120-30)>>1=45. If misses exceed 5, nothing is drawn.
      int lives = 5 - game.getHalfColumns();
      int startX = (super.areaWidth - (lifeIcon.getWidth() + 1) * lives) >> 1;
      int startY = (leftIcon.getHeight() + lifeIcon.getHeight()) >> 1;
      for(int n=0; n<lives; n++) {
        g.drawImage(lifeIcon, startX, startY, 0 /* TOP|LEFT */);
        startX += lifeIcon.getWidth() + 1;
      }
    }
    
    int rightX = (super.areaWidth - rightIcon.getWidth() - 1);
    g.drawImage(rightIcon, rightX, 0, 0 /* TOP|LEFT */);
    digitRenderer.drawNumber(g, rightX - digitRenderer.imageHeight - digitRenderer.imageHeight - 1, 
        (rightIcon.getHeight() - digitRenderer.imageHeight) >> 1, 2, data.getExtra());
    
    g.drawImage(leftIcon, 1, 0, 0 /* TOP|LEFT */);
    digitRenderer.drawNumber(g, leftIcon.getWidth() + 2, 
        (leftIcon.getHeight() - digitRenderer.imageHeight) >> 1, 2, game.getProgress());
    
    // Undoing the translation and restoring the full clip lets the overlay use screen coordinates.
    g.translate(-super.offsetX, -super.offsetY);
    
    g.setClip(0, 0, super.screenWidth, super.screenHeight);
    
    // The state 2 prompt flashes above the bottom margin.
    if(state == 2 && blink) {
      Image image = super.images[3];
      g.drawImage(image, super.screenWidth >> 1, super.screenHeight - image.getHeight() - 5 - super.offsetY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public boolean isReady() {
    return super.state == 4;
  }
  
  /**
   * Works like the non-state-1 branch of startRound, without notifying or updating the game.
   */
  public void resetRound() {
    super.blink = false;
    super.choice = 0;
    super.state = 4;
    super.needsRedraw = true;
    super.stateTimes[4] = 70;
    repaint(0, 0, screenWidth, screenHeight);
  }
  
  public void onIdle() {
  }
  
  protected void drawFrame(Graphics g, int choice) {
    if (!super.spritesReady) {
      g.setColor(97);
      g.fillRect(0, 0, super.screenWidth, super.screenHeight);
      g.setColor(65331);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.drawString(super.title, super.screenWidth >> 1, (super.screenHeight >> 1)-13, Graphics.TOP | Graphics.HCENTER);

    } else {
      try {
        // Minus binds tighter than >>, so the sprite is centered using its first two bytes as
        // unsigned width and height. If decoding throws, only the background is painted.
        LzwImageDecoder.drawImage(DirectUtils.getDirectGraphics(g),
          super.screenWidth -  (super.sprites[choice][0] & 255) >> 1,
          super.screenHeight - (super.sprites[choice][1] & 255) >> 1,
          super.sprites[choice], 0);
      } catch (Exception e) {
        g.setColor(97);
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);
      }
  
      g.drawImage(super.cornerImage, super.screenWidth - 2, super.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    // Cleared so each onFrame yields one sprite paint.
    super.spritesReady = false;
  }
}
