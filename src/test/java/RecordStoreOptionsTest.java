/*
 * Each test opens its own named store through RecordStoreOptions, changes it and checks the
 * result, sometimes after reopening the store by name. The phone is started before each test so
 * that record stores can be opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.store.RecordStoreOptions;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules of the score table and the save slots, in the record store of the phone that Phone starts. */
public class RecordStoreOptionsTest {
  @Before
  public void startPhone() {
    Phone.start();
  }

  @Test
  public void tableKeepsDescendingOrderAndItsSpareEntryIsNotStored() throws IOException {
    RecordStoreOptions options = new RecordStoreOptions("table", 16, 8, 1, 3);
    options.insertSorted("low", 10);
    options.insertSorted("top", 50);
    options.insertSorted("old", 30);
    // A new score that ties an old one goes in front of it, so "new" ranks above "old".
    options.insertSorted("new", 30);
    assertEquals("top", options.getSortedKey(0));
    assertEquals("new", options.getSortedKey(1));
    assertEquals("old", options.getSortedKey(2));
    assertEquals("low", options.getSortedKey(3));
    // Four names are held, yet the last value is 30, not 10. After reopening, the fourth entry is
    // gone.
    assertEquals(30, options.lastSortedValue());
    options.writeHeader();
    RecordStoreOptions reopened = new RecordStoreOptions("table", 16, 8, 1, 3);
    assertEquals(30, reopened.lastSortedValue());
    assertNull(reopened.getSortedKey(3));
  }

  @Test
  public void fullStoreRefusesANewNameButOverwritesAnOldOne() throws IOException {
    RecordStoreOptions options = new RecordStoreOptions("full", 16, 8, 2, 3);
    options.saveSlot("a", new byte[] {1});
    options.saveSlot("b", new byte[] {2});
    // Overwriting an existing name needs no free slot, and the newer data replace the older.
    options.saveSlot("a", new byte[] {3});
    assertEquals(3, options.readSlot("a").readByte());
    try {
      options.saveSlot("c", new byte[] {4});
      fail();
    } catch (IOException expected) {
      // A refused save leaves no slot under the new name.
      assertEquals(-1, options.indexOfSlot("c"));
    }
  }

  @Test
  public void dataLongerThanASlotIsRefused() throws IOException {
    RecordStoreOptions options = new RecordStoreOptions("long", 16, 8, 2, 3);
    try {
      options.saveSlot("a", new byte[17]);
      fail();
    } catch (IOException expected) {
      assertEquals("Game data are too long", expected.getMessage());
      // Data that are too long leave every slot unused.
      assertEquals(0, options.countUsedSlots());
    }
  }
}
