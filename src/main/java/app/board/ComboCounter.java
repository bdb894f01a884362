/*
 * Counts ticks only while running. Every third tick advances a round, and the fourth round ends
 * the count: it stops, sets finished and returns true once. While it is stopped each tick clears
 * progress, so a pause loses partial rounds. valueA and valueB are only stored and read back.
 */
package app.board;

/**
 * ComboCounter: counts ticks while running; after four rounds of three ticks
 * it stops and is marked finished.
 */
public class ComboCounter {
    protected int bigTicks = 0;
    protected int smallTicks = 0;
    protected int valueA;
    protected int valueB;
    protected boolean running = false;
    protected boolean finished = false;

    public int getValueA() {
        return valueA;
    }

    public int getValueB() {
        return valueB;
    }

    public int getBigTicks() {
        return bigTicks;
    }

    public void reset(int a, int b) {
        valueA = a;
        valueB = b;
        bigTicks = 0;
        smallTicks = 0;
        running = false;
        finished = false;
    }

    public void start() {
        running = true;
    }

    public boolean tick() {
        if (running) {
            smallTicks += 1;
            if (smallTicks >= 3) {
                smallTicks = 0;
                bigTicks += 1;
                // This is reached on the 12th running tick. bigTicks returns to 0, and finished
                // stays true until reset.
                if (bigTicks >= 4) {
                    bigTicks = 0;
                    finished = true;
                    running = false;
                    return true;
                }
            }
        } else {
            bigTicks = 0;
            smallTicks = 0;
        }
        return false;
    }
}
