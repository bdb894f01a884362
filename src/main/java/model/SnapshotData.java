/*
 * Holds the numeric header state that Snapshot saves and loads, while subclasses supply readState
 * and writeState for everything after that header.
 */
package model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The persistent game state.
 */
public abstract class SnapshotData {
	public int kind;
	public int mode;
	public int flags;
	public int level;
	public int counter;
	public int progress;
	public int extra;

	/**
	 * Creates a new state.
	 */
	public SnapshotData() {
	}


	public abstract void readState(DataInputStream dataIn) throws IOException;
	public abstract void writeState(DataOutputStream dataOut) throws IOException;
	
	/**
	 * Resets this state.
	 * 
	 * @param kind data kind.
	 */
	public void reset(int kind) {
		// Clears every field except mode, which keeps its previous value.
		level = 0;
		flags = 0;
		counter = 0;
		this.kind = kind;
		progress = 0;
		extra = 0;
	}

	
	/**
	 * Gets the counter.
	 * 
	 * @return counter value.
	 */
	public int getCounter() {
		return counter;
	}

	
	/**
	 * Sets the mode.
	 * 
	 * @param mode the mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		// Changing the mode also zeroes level, flags and counter, but leaves kind, progress and
		// extra alone.
		level = 0;
		flags = 0;
		counter = 0;
	}

	
	/**
	 * Gets the state extra value.
	 * 
	 * @return state extra value.
	 */
	public int getExtra() {
		return extra;
	}

	
	/**
	 * Gets the flags.
	 * 
	 * @return flags.
	 */
	public int getFlags() {
		return flags;
	}
}
