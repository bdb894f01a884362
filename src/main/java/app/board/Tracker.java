/*
 * Keeps the last int given to setValue, starting at 0, and implements Listener.
 */
package app.board;

import model.Listener;

/**
 * Tracker: holds a single int value.
 */
public class Tracker implements Listener {
    protected int value = 0;

    public void setValue(int v) {
        value = v;
    }
}
