package model;

/**
 * Progress listener.
 */
public interface ProgressListener {

	/**
	 * Invoked when progress changed.
	 * 
	 * @param delta delta unit count.
	 */
	void onProgress(int delta);
}
