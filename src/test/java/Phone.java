import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once, as MicroEmulator's headless device does, with its record store in memory. */
final class Phone {
  private static startup midlet;

  static synchronized startup start() {
    if (midlet == null) {
      System.setProperty("microedition.locale", "en");
      Headless.main(new String[] {"--appclassloader", "system", "startup"});
      midlet = (startup) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /** Waits up to 30 seconds for the condition, checked every 20 ms. */
  static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    return condition.getAsBoolean();
  }
}
