/*
 * Drives the one running MIDlet the way a player would: key events on the canvas, selections in
 * its lists and its commands. It then checks the game state, the current Displayable and the
 * record store. Every test shares that MIDlet, so each first waits for loading to end and most
 * undo what they change, such as slots, the stopped thread and the language. Methods run in name
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.board.BattleState;
import app.store.RecordStoreOptions;
import app.store.StringResources;
import codec.LzwImageDecoder;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
  private startup midlet;
  private GameScreen screen;

  @Before
  public void start() throws InterruptedException {
    midlet = Phone.start();
    screen = midlet.screen;
    // cornerImage turns non-null only when run has finished loading.
    assertTrue(Phone.await(() -> screen.cornerImage != null));
  }

  private void toMenu() {
    if (screen.state < 3) {
      // 53 is the standard key code for key 5. A release moves the title on to the demo, and a
      // press in the demo leaves it for the menu.
      screen.keyReleased(53);
      assertTrue(awaitState(2));
      screen.keyPressed(53);
    }
    midlet.showMenu();
  }

  private void select(List list, int index) {
    list.setSelectedIndex(index, true);
    // An IMPLICIT list reports a selection as SELECT_COMMAND, so this stands in for the player
    // choosing an item.
    midlet.commandAction(List.SELECT_COMMAND, list);
  }

  private void startMatch(int difficulty) throws InterruptedException {
    toMenu();
    select(midlet.menu, startup.PLAY);
    select(midlet.levels, difficulty);
    assertTrue(awaitShown(screen));
  }

  /** Display.setCurrent shows a screen through the event queue, as soon as a player could press a key. */
  private boolean awaitShown(Displayable shown) throws InterruptedException {
    return Phone.await(() -> Display.getDisplay(midlet).getCurrent() == shown);
  }

  private static int indexOf(List list, String name) {
    int i = list.size() - 1;
    // The search runs from the end and stops at 0, so a name that is not found gives 0.
    while (i > 0 && !list.getString(i).equals(name)) {
      i--;
    }
    return i;
  }

  private boolean awaitState(int state) {
    try {
      return Phone.await(() -> screen.state == state);
    } catch (InterruptedException e) {
      return false;
    }
  }

  private byte[] saved() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    screen.game.save(out);
    return out.toByteArray();
  }

  /** Runs first (the methods run by name), while the MIDlet that Phone started shows its title. */
  @Test
  public void aStartShowsTheTitleThenTheDemoPlaysByItself() throws Exception {
    assertEquals(1, screen.state);
    assertTrue(awaitShown(screen));
    assertEquals("PENALTY", screen.title);
    screen.keyReleased(53);
    assertTrue(awaitState(2));
    // With no key pressed, the demo's game must still reach a non-zero flags value on its own.
    assertTrue(Phone.await(() -> screen.game.getData().getFlags() != 0));
  }

  /** The picture's stream ends right after its end code; its last pixel has the palette's colour. */
  @Test
  public void decodedPictureShowsItsColours() {
    toMenu();
    Image picture = Image.createImage(64, 40);
    // sprites[0] is decoded into a 64 by 40 image, and its bottom-right pixel is read.
    LzwImageDecoder.drawImage(DirectUtils.getDirectGraphics(picture.getGraphics()), 0, 0, screen.sprites[0], 0);
    int[] pixel = new int[1];
    picture.getRGB(pixel, 0, 1, 63, 39, 1, 1);
    // The mask drops the alpha byte before comparing.
    assertEquals(0x443311, pixel[0] & 0xFFFFFF);
  }

  @Test
  public void matchPlayedWithKeysReachesAResult() throws Exception {
    startMatch(2);
    assertEquals(4, screen.state);
    // This allows up to 200 key presses 150 ms apart, about 30 seconds, to finish the round.
    for (int i = 0; i < 200 && screen.state == 4; i++) {
      screen.keyPressed(53);
      Thread.sleep(150);
    }
    assertEquals(5, screen.state);
    assertTrue(Phone.await(() -> screen.state != 5));
    // After the result blink, the match either plays on or has been won or lost.
    assertTrue(screen.state == 4 || screen.state == 6 || screen.state == 8);
  }

  @Test
  public void finishedMatchScoreEntersTheTableAndSurvivesARestart() throws Exception {
    startMatch(1);
    // The frame loop is stopped so that it cannot change the match while its data are set by hand.
    screen.stop();
    BattleState data = (BattleState) screen.game.getData();
    // With these values computeBonus gives the 400 checked below, which beats the table and so
    // asks for a name.
    data.progress = 3;
    data.extra = 1;
    midlet.endMatch(true);
    assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Alert);
    midlet.nameBox.setString("Ann");
    midlet.commandAction(midlet.ok, midlet.nameBox);
    // A second handle on the same store sees what writeHeader stored.
    RecordStoreOptions reopened = new RecordStoreOptions("penalty", 512, 8, 5, 5);
    assertEquals("Ann", reopened.getSortedKey(0));
    assertEquals(400, reopened.getSortedValue(0));
    // The thread is restarted so that later tests find a running canvas.
    screen.start();
  }

  @Test
  public void savedMatchContinuesAsTheSameMatchAndCanBeDeleted() throws Exception {
    midlet.options.clearSlots();
    startMatch(1);
    screen.stop();
    // This lets the stopped loop's last frame finish before the match is captured.
    Thread.sleep(200);
    byte[] match = saved();
    midlet.commandAction(midlet.save, screen);
    midlet.nameBox.setString("match");
    midlet.commandAction(midlet.ok, midlet.nameBox);
    // The match is changed after saving, so only the load can bring back the saved bytes.
    screen.game.startTurn();
    screen.game.notifyHandler(0);
    select(midlet.menu, startup.CONTINUE);
    select(midlet.slots, indexOf(midlet.slots, "match"));
    assertEquals(4, screen.state);
    assertArrayEquals(match, saved());
    select(midlet.menu, startup.CONTINUE);
    midlet.slots.setSelectedIndex(indexOf(midlet.slots, "match"), true);
    midlet.commandAction(midlet.delete, midlet.slots);
    assertEquals(-1, midlet.options.indexOfSlot("match"));
    screen.start();
  }

  @Test
  public void fullStoreIsShownToThePlayer() throws Exception {
    startMatch(0);
    // Filling every free slot makes the next new name find no room.
    for (int i = midlet.options.countUsedSlots(); i < midlet.options.slotCount; i++) {
      midlet.options.saveSlot("full" + i, new byte[1]);
    }
    midlet.commandAction(midlet.save, screen);
    assertTrue(awaitShown(midlet.nameBox));
    midlet.nameBox.setString("one more");
    midlet.commandAction(midlet.ok, midlet.nameBox);
    // The error alert is set through callSerially, so it is awaited rather than checked at once.
    assertTrue(Phone.await(() -> Display.getDisplay(midlet).getCurrent() instanceof Alert));
    assertEquals("Error", Display.getDisplay(midlet).getCurrent().getTitle());
    midlet.options.clearSlots();
  }

  @Test
  public void chosenLanguageIsUsedAfterARestart() throws Exception {
    toMenu();
    select(midlet.menu, startup.LANGUAGE);
    // Index 1 is the table whose PLAY text is "Spielen". Index 0 is set back at the end for later
    // tests.
    select(midlet.languages, 1);
    assertEquals("Spielen", midlet.menu.getString(startup.PLAY));
    RecordStoreOptions reopened = new RecordStoreOptions("penalty", 512, 8, 5, 5);
    // Reading the stored choice into new string tables shows it would survive a restart.
    StringResources strings = new StringResources("/lang/locales.bin", reopened.getExtraValue(6), null);
    assertEquals("Spielen", strings.getStrings()[startup.PLAY]);
    select(midlet.menu, startup.LANGUAGE);
    select(midlet.languages, 0);
    assertEquals("Play", midlet.menu.getString(startup.PLAY));
  }
}
