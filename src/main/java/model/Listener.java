package model;

/**
 * What a StateHandler hands back from apply for the game to read its input from.
 */
public interface Listener {
}
