/*
 * Saves and restores the header fields of a SnapshotData in a fixed binary layout, then hands the
 * rest of the stream to the data's own writeState or readState. The data field starts as null and
 * must be assigned before save or load, since both use it directly. On load the leading kind byte
 * goes to notifyHandler, which runs the current handler's execute, and is not stored in the data;
 * the other header values are written back into the existing data object.
 */
package model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializable snapshot consisting of a {@link SnapshotData} and a state callback to restore values.
 */
public abstract class Snapshot {
	public SnapshotData data;
	public int generation;
	public int width;
	public int height;
	public StateHandler handler;
	public Renderable renderable;
	public StateHandler otherHandler;

	/**
	 * Creates a new snapshot.
	 * 
	 * @param width width of the game area.
	 * @param height height of the game area.
	 * @param handler the state handler.
	 * @param otherHandler the other state handler.
	 * @param renderable the renderable.
	 */
	public Snapshot(int width, int height, StateHandler handler, StateHandler otherHandler, Renderable renderable) {
		this.generation = 0;
		this.width = width;
		this.height = height;
		this.handler = handler;
		this.otherHandler = otherHandler;
		this.renderable = renderable;
		data = null;
	}
		
	/**
	 * Notifies the current state handler.
	 * 
	 * @param type data kind.
	 */
	public void notifyHandler(int type) {
		if (handler != null) {
			handler.execute();
		}
	}

	/**
	 * Header layout is kind, mode, progress, extra, flags, level: four single bytes and two
	 * big-endian ints, 12 bytes in all, and writeByte keeps only the low 8 bits of each byte
	 * field.
	 */
	public void save(OutputStream stream) throws IOException {
		System.gc();
		
		// Write header
		DataOutputStream dataOut = new DataOutputStream(stream);
		dataOut.writeByte(data.kind);
		dataOut.writeByte(data.mode);
		dataOut.writeInt(data.progress);
		dataOut.writeInt(data.extra);
		dataOut.writeByte(data.flags);
		dataOut.writeByte(data.level);
		dataOut.flush();
		
		// Write data
		data.writeState(dataOut);
		dataOut = null;
		System.gc();
	}

	/**
	 * Loads this snapshot from the specified stream.
	 * 
	 * @param in the input stream.
	 * @throws IOException if the data cannot be loaded.
	 */
	public void load(InputStream in) throws IOException {
		System.gc();
		
		// Read header
		DataInputStream dataIn = new DataInputStream(in);
		notifyHandler(dataIn.readUnsignedByte());
		int mode = dataIn.readUnsignedByte();
		// setMode clears level, flags and counter, so it must run before flags and level are read,
		// or their loaded values would be wiped.
		data.setMode(mode);
		data.progress = dataIn.readInt();
		data.extra = dataIn.readInt();
		data.flags = dataIn.readUnsignedByte();
		data.level = dataIn.readUnsignedByte();

		// Read data
		data.readState(dataIn);
		dataIn = null;
		System.gc();
	}

	/**
	 * Gets the snapshot state data.
	 * 
	 * @return snapshot data.
	 */
	public SnapshotData getData() {
		return data;
	}

	/**
	 * Sets the current state callback.
	 * 
	 * @param handler the handler.
	 */
	public void setHandler(StateHandler handler) {
		this.handler = handler;
	}
}
