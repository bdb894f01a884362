package model;

/**
 * The view that a Snapshot's game is shown on.
 */
public interface Renderable {
}
