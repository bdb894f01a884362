/*
 * The MIDlet. It creates the one GameScreen, the record store options (high scores, save slots
 * and the language choice as extra value 6) and the string tables, and shows lcdui's own screens
 * for the menu, the difficulty, the high scores, the saved matches and the language.
 */
import app.board.BattleState;
import app.store.RecordStoreOptions;
import app.store.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Every screen's commands arrive at commandAction, which tells them apart by the identity of the
 * Command object and of the Displayable.
 */
public class startup extends MIDlet implements CommandListener {
  // Indexes into the string tables.
  static final int PLAY = 0;
  static final int CONTINUE = 1;
  static final int SCORES = 2;
  static final int LANGUAGE = 3;
  static final int EXIT = 4;
  /**
   * The three difficulty names are texts 5, 6 and 7. Their list index is passed to startRound as
   * the difficulty.
   */
  static final int EASY = 5;
  static final int SAVE = 8;
  static final int MENU = 9;
  static final int BACK = 10;
  static final int OK = 11;
  static final int DELETE = 12;
  static final int NAME = 13;
  static final int WON = 14;
  static final int LOST = 15;
  static final int SAVED = 16;
  static final int ERROR = 17;

  GameScreen screen;
  RecordStoreOptions options;
  StringResources strings;
  String[] texts;
  List menu;
  List levels;
  List slots;
  List languages;
  TextBox nameBox;
  /** The score that nameBox enters into the table, or 0 when it names a saved match. */
  private int pendingScore;
  Command back;
  Command ok;
  Command delete;
  Command save;
  private Command toMenu;

  protected void startApp() throws MIDletStateChangeException {
    // startApp runs again after pauseApp. The screen, store and strings are built only the first
    // time, while showing the canvas and restarting its thread happen on every call.
    if (screen == null) {
      screen = new GameScreen(this);
      screen.title = screen.game.getLabel();
      try {
        options = new RecordStoreOptions("penalty", 512, 8, 5, 5);
        // The language chosen earlier, kept as extra value 6, picks the string table.
        strings = new StringResources("/lang/locales.bin", options.getExtraValue(6), screen);
      } catch (IOException e) {
        // Without the store or the strings the MIDlet cannot start, so startApp fails.
        throw new MIDletStateChangeException(e.getMessage());
      }
      setTexts();
    }
    Display.getDisplay(this).setCurrent(screen);
    screen.start();
  }

  protected void pauseApp() {
    screen.stop();
  }

  protected void destroyApp(boolean unconditional) {
    screen.stop();
  }

  private void setTexts() {
    texts = strings.getStrings();
    // Labels of a Command cannot change, so a language change builds new Commands. The old ones
    // are removed from the canvas first so that it does not carry two sets.
    if (save != null) {
      screen.removeCommand(save);
      screen.removeCommand(toMenu);
    }
    // commandAction compares these by identity. Every screen that shows them is therefore rebuilt
    // or recreated after this, as menu and levels are below.
    back = new Command(texts[BACK], Command.BACK, 1);
    ok = new Command(texts[OK], Command.OK, 1);
    delete = new Command(texts[DELETE], Command.ITEM, 2);
    save = new Command(texts[SAVE], Command.SCREEN, 1);
    toMenu = new Command(texts[MENU], Command.BACK, 1);
    screen.addCommand(save);
    screen.addCommand(toMenu);
    screen.setCommandListener(this);
    // Texts PLAY to EXIT fill the menu in constant order, so a selected index equals its constant
    // in commandAction.
    menu = list(screen.title, PLAY, 5);
    levels = list(texts[PLAY], EASY, 3);
    levels.addCommand(back);
  }

  private List list(String title, int first, int count) {
    List list = new List(title, List.IMPLICIT);
    for (int i = 0; i < count; i++) {
      list.append(texts[first + i], null);
    }
    list.setCommandListener(this);
    return list;
  }

  private <T extends Displayable> T show(T shown, Command command) {
    shown.addCommand(command);
    shown.setCommandListener(this);
    Display.getDisplay(this).setCurrent(shown);
    return shown;
  }

  /** Called by the canvas when a key leaves the demo. */
  void showMenu() {
    // Setting the state and ending any picture keeps the canvas from resuming mid-phase. Its ticks
    // pause anyway while the menu is shown.
    screen.state = screen.returnState;
    screen.subPhase = 0;
    Display.getDisplay(this).setCurrent(menu);
  }

  /** Called by the canvas when a match is won or lost. */
  void endMatch(boolean won) {
    Alert alert = new Alert(screen.title, texts[won ? WON : LOST], null, AlertType.INFO);
    int bonus = ((BattleState) screen.game.getData()).computeBonus();
    // Only a bonus strictly above the table's last value asks for a name. An equal bonus goes
    // straight back to the menu.
    if (bonus > options.lastSortedValue()) {
      Display.getDisplay(this).setCurrent(alert, askName(bonus));
    } else {
      Display.getDisplay(this).setCurrent(alert, menu);
    }
  }

  void showError(Exception e) {
    // An error returns to the game when it can take keys, and to the menu otherwise.
    alert(new Alert(texts[ERROR], e.getMessage(), null, AlertType.ERROR), screen.isReady() ? screen : menu);
  }

  /** Shows next, then the alert over it, once the screen shown before (a TextBox) has been hidden. */
  private void alert(final Alert alert, final Displayable next) {
    final Display display = Display.getDisplay(this);
    display.setCurrent(next);
    display.callSerially(new Runnable() {
      public void run() {
        display.setCurrent(alert, next);
      }
    });
  }

  private TextBox askName(int score) {
    pendingScore = score;
    // A new TextBox is built for each request, so the d == nameBox test matches only the latest
    // one.
    nameBox = new TextBox(texts[NAME], "", options.nameLength, TextField.ANY);
    nameBox.addCommand(back);
    nameBox.addCommand(ok);
    nameBox.setCommandListener(this);
    return nameBox;
  }

  private void showScores() {
    Form form = new Form(texts[SCORES]);
    // The loop stops at the first empty place in the table, or after maxSorted entries.
    for (int i = 0; i < options.maxSorted && options.getSortedKey(i) != null; i++) {
      form.append((i + 1) + ". " + options.getSortedKey(i) + "  " + options.getSortedValue(i) + "\n");
    }
    show(form, back);
  }

  private void showSlots() {
    slots = new List(texts[CONTINUE], List.IMPLICIT);
    String[] names = options.getSlotNames();
    // Empty slots are skipped, so list positions can differ from slot numbers. Slots are therefore
    // read and removed by name.
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null) {
        slots.append(names[i], null);
      }
    }
    slots.addCommand(delete);
    show(slots, back);
  }

  public void commandAction(Command c, Displayable d) {
    Display display = Display.getDisplay(this);
    try {
      // Order matters here. nameBox is tested before back because nameBox also carries back, which
      // must return to the scores or the game and not to the menu.
      if (c == toMenu) {
        showMenu();
      } else if (c == save) {
        if (screen.isReady()) {
          // Moving the canvas to the menu state stops play while the name is typed.
          screen.state = screen.returnState;
          display.setCurrent(askName(0));
        }
      } else if (d == nameBox) {
        // A positive pendingScore means the box names a table entry. A save request always sets it
        // to 0.
        if (pendingScore > 0) {
          if (c == ok) {
            options.insertSorted(nameBox.getString(), pendingScore);
            // Until writeHeader runs, the new entry exists only in memory.
            options.writeHeader();
          }
          showScores();
        } else {
          // The round is reset before either answer, so both ok and back return to a reset round.
          screen.resetRound();
          if (c == ok) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            screen.game.save(out);
            // A refused save, for example when every slot is taken by other names, throws
            // IOException and ends in showError.
            options.saveSlot(nameBox.getString(), out.toByteArray());
            alert(new Alert(screen.title, texts[SAVED], null, AlertType.CONFIRMATION), screen);
          } else {
            display.setCurrent(screen);
          }
        }
      } else if (c == back) {
        showMenu();
      } else if (d == menu) {
        switch (menu.getSelectedIndex()) {
          case PLAY:
            display.setCurrent(levels);
            break;
          case CONTINUE:
            showSlots();
            break;
          case SCORES:
            showScores();
            break;
          case LANGUAGE:
            languages = new List(texts[LANGUAGE], List.IMPLICIT, strings.getKeys(), null);
            show(languages, back);
            break;
          default:
            // Every index past LANGUAGE, meaning EXIT, stops the canvas thread and ends the
            // MIDlet.
            screen.stop();
            notifyDestroyed();
        }
      } else if (d == levels) {
        // The selected index is the difficulty, and the level's name is passed as the message.
        screen.startRound(levels.getSelectedIndex(), levels.getString(levels.getSelectedIndex()));
        display.setCurrent(screen);
      } else if (d == slots && slots.size() > 0) {
        String name = slots.getString(slots.getSelectedIndex());
        if (c == delete) {
          options.removeSlot(name);
          showSlots();
        } else {
          // A loaded match gets the same reset as a freshly saved one.
          screen.game.load(options.readSlot(name));
          screen.resetRound();
          display.setCurrent(screen);
        }
      } else if (d == languages) {
        // Strings are loaded before setTexts rebuilds the commands and lists. The choice is stored
        // as extra value 6 so that startApp picks the same table next time.
        strings.loadStrings(languages.getSelectedIndex(), null);
        options.setExtraValue(6, languages.getSelectedIndex());
        options.writeHeader();
        setTexts();
        showMenu();
      }
    } catch (IOException e) {
      showError(e);
    }
  }
}
