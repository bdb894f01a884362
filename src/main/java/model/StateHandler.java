package model;

/**
 * An interface for setting and restoring the state of an object from a snapshot data.
 */
public interface StateHandler {

	/**
	 * Sets the state of the object.
	 * 
	 * @param data the state to be set.
	 * @return the listener.
	 */
	Listener apply(SnapshotData data);

	/**
	 * Notifies the handler.
	 */
	void execute();
}
