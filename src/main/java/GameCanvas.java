/*
 * Base canvas that drives a game screen. A frame loop paced by frameLimit moves through the title
 * (state 1), the demo (2), the menu (3, shown by the MIDlet), play (4), the result blink (5) and a
 * won (6) or lost (8) match, calling the hooks that the subclass writes. paint shows the title and
 * the full-screen pictures through drawFrame and the board through drawScene. subPhase is 1 while
 * a picture set by changeScreen shows; finishPhase ends it on the next frame.
 */
import model.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable, ProgressListener {
  protected startup midlet;
  /**
   * Frame length in milliseconds. run sleeps for whatever is left of it after a tick, but never
   * less than 10 ms, so a tick that takes 30 ms is followed by a 70 ms sleep.
   */
  protected int frameLimit = 100;
  protected int areaWidth;
  protected int areaHeight;
  protected int screenWidth;
  protected int screenHeight;
  protected int offsetX;
  protected int offsetY;
  /**
   * The game begins on the title. showMenu and the end of a won or lost match both move state to
   * returnState, which defaults to the menu (3).
   */
  protected int state = 1;
  protected int nextState;
  protected int returnState = 3;
  protected int subPhase;
  /**
   * These are per-state frame countdowns, indexed by state. tick decrements only the current
   * state's entry while it is positive and calls onIdle once when that entry reaches zero.
   */
  protected int[] stateTimes = new int[9];
  protected int ticks;
  protected boolean blink;
  protected int choice;
  protected int difficulty;
  protected boolean needsRedraw;
  protected int score;
  /**
   * Loaded as /img/0.png to /img/40.png. Each load adds one step of progress, so the loading bar
   * in paint grows by 4 pixels per picture.
   */
  protected Image[] images = new Image[41];
  /**
   * The three .lzw resources are kept as raw bytes and are not decoded here.
   */
  protected byte[][] sprites = new byte[3][];
  protected boolean spritesReady;
  /**
   * Stays null until run has loaded every resource. paint draws the loading bar only while it is
   * null, and a restarted thread skips loading once it is set.
   */
  protected Image cornerImage;
  protected String title;

  /**
   * The frame loop runs only while this field holds the running thread. stop clears it, so the old
   * thread leaves after its current sleep, and start creates a thread only when the field is null.
   */
  private Thread thread;
  private boolean phaseDone;
  private int progress;

  protected GameCanvas(startup midlet) {
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    areaWidth = Math.min(screenWidth, 176);
    areaHeight = Math.min(screenHeight, 208);
    // This centres the play area. On a 240-wide screen, areaWidth is 176 and offsetX is (240 -
    // 176) >> 1 = 32.
    offsetX = (screenWidth - areaWidth) >> 1;
    offsetY = (screenHeight - areaHeight) >> 1;
    // The title text shows for 20 frames before the pictures.
    stateTimes[1] = 20;
  }

  public abstract void loadImages(Image[] images);
  public abstract void startRound(int difficulty, String message);
  public abstract int mapKey(int keyCode);
  public abstract void play();
  public abstract void onFrame();
  public abstract int pollResult();
  public abstract void checkRoundEnd();
  public abstract void updateTimer();
  public abstract void drawScene(Graphics g);
  public abstract boolean isReady();
  public abstract void resetRound();
  public abstract void onIdle();
  protected abstract void drawFrame(Graphics g, int choice);

  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    thread = null;
  }

  public void onProgress(int delta) {
    progress += delta;
    repaint();
  }

  public void run() {
    try {
      if (cornerImage == null) {
        for (int i = 0; i < images.length; i++) {
          images[i] = Image.createImage("/img/" + i + ".png");
          onProgress(1);
        }
        for (int i = 0; i < sprites.length; i++) {
          InputStream in = getClass().getResourceAsStream("/img/" + i + ".lzw");
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // The resource is copied byte by byte until read returns -1 at end of stream.
          for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
          }
          in.close();
          sprites[i] = out.toByteArray();
        }
        cornerImage = Image.createImage("/img/corner.png");
        // The subclass hooks run only after every picture and byte array is in place.
        loadImages(images);
        play();
      }
    } catch (IOException e) {
      // A missing resource ends the thread here, before the frame loop starts.
      midlet.showError(e);
      return;
    }
    while (thread == Thread.currentThread()) {
      long begin = System.currentTimeMillis();
      // Ticks run only while the canvas is visible. While a list or form is shown the game state
      // stays frozen, but the loop keeps sleeping.
      if (isShown()) {
        tick();
      }
      long wait = frameLimit - (System.currentTimeMillis() - begin);
      try {
        Thread.sleep(wait > 10 ? wait : 10);
      } catch (InterruptedException e) {
      }
    }
  }

  private void tick() {
    // A phase ended by finishPhase is closed at the start of the next tick. The whole screen is
    // cleared on the next paint, and a title ending this way starts the demo round at difficulty 0
    // with the title as its message.
    if (phaseDone) {
      phaseDone = false;
      subPhase = 0;
      needsRedraw = true;
      if (state == 1) {
        startRound(0, title);
      }
    }
    // With stateTimes[1] set to 20, onIdle fires on the 20th tick spent on the title and not
    // again.
    if (stateTimes[state] > 0 && --stateTimes[state] == 0) {
      onIdle();
    }
    switch (state) {
      case 2:
        // This tests bit 2 of ticks, so blink is true for ticks 4 to 7, false for 8 to 11, and so
        // on.
        blink = (++ticks & 4) != 0;
        pollResult();
        break;
      case 4:
        checkRoundEnd();
        break;
      case 5:
        updateTimer();
        break;
      case 6:
      case 8:
        if (++ticks > 20) {
          midlet.endMatch(state == 6);
          // Leaving state 6 or 8 means endMatch is called only once per match end.
          state = returnState;
        }
        break;
    }
    // && binds tighter than ||, so onFrame runs when the title countdown is done or a picture is
    // showing. In that case this tick does not repaint.
    if (state == 1 && stateTimes[1] == 0 || subPhase == 1) {
      onFrame();
    } else {
      repaint();
    }
  }

  protected void finishPhase() {
    phaseDone = true;
  }

  protected void changeScreen(int n) {
    choice = n;
    subPhase = 1;
  }

  protected void keyPressed(int keyCode) {
    if (isReady()) {
      choice = mapKey(keyCode);
      // Each key restarts the play-state countdown at 70 frames.
      stateTimes[4] = 70;
    } else if (state == 2) {
      // In the demo, when the game is not ready for keys, any key leaves for nextState and the
      // menu.
      state = nextState;
      midlet.showMenu();
    }
  }

  protected void paint(Graphics g) {
    // This uses the same test as the picture branch in tick.
    if (state == 1 || subPhase == 1) {
      drawFrame(g, choice);
      if (cornerImage == null) {
        g.setColor(0xffffff);
        // The loading bar is 4 pixels per loaded resource, capped at the screen width. After 10
        // resources it is 40 pixels wide.
        g.fillRect(0, screenHeight - 4, Math.min(progress * 4, screenWidth), 4);
      }
    } else {
      // The black clear happens once after a picture phase ends, and drawScene paints over it.
      if (needsRedraw) {
        needsRedraw = false;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      drawScene(g);
    }
  }
}
