/*
 * Loads a table of locale entries from a resource, each with a key, a value and the path of a
 * string table, and keeps one table's strings in memory. The constructor uses the given index, or
 * when it is negative the entry whose value matches the first two letters of the
 * microedition.locale property, falling back to entry 0 when nothing matches. Each entry or string
 * read reports onProgress(1) to the optional listener.
 */
package app.store;

import model.ProgressListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loaded strings.
 */
public class StringResources {
	private String localePrefix;
	private String[] keys;
	private String[] values;
	private String[] resourcePaths;
	private String[] strings;
	private int currentIndex;


	public StringResources(String path, int init, ProgressListener listener) throws IOException {
		currentIndex = -1;
		// Takes the first two characters, so "en-US" yields "en".
		localePrefix = System.getProperty("microedition.locale").trim().toLowerCase().substring(0, 2);

		// Clear
		System.gc();
		
		// Create streams
		InputStream stream = getClass().getResourceAsStream(path);
		DataInputStream din = new DataInputStream(stream);
		
		// Load header
		int count = din.readUnsignedByte();
		keys = new String[count];
		values = new String[count];
		resourcePaths = new String[count];
		
		for (int i = 0; i < count; ++i) {
			// Load key, value and resource path
			keys[i] = din.readUTF();
			values[i] = din.readUTF();
			resourcePaths[i] = din.readUTF();
			
			// Notify progress
			if (listener != null) {
				listener.onProgress(1);
			}

			System.gc();
		}
		
		// Close streams
		din.close();
		
		din = null;
		stream = null;
		
		// Find selected locale
		if (init < 0) {
			init = indexOf(localePrefix);
		}
		
		// Load first strings
		if (init >= 0) {
			loadStrings(init, listener);
		} else {
			loadStrings(0, listener);
		}

		System.gc();
	}
	
	public String[] getKeys() {
		return keys;
	}
	
	public void loadStrings(int index, ProgressListener listener) throws IOException {
		// Reloading the current index or passing one out of range does nothing, so a constructor
		// init beyond the table leaves strings null.
		if ((currentIndex != index) && (index < keys.length) && (index >= 0)) {
			String path = resourcePaths[index];
			
			// Clear
			System.gc();
			
			// Create streams
			InputStream stream = getClass().getResourceAsStream(path);
			DataInputStream din = new DataInputStream(stream);
			
			// Load strings
			int count = din.readUnsignedByte();
			String[] output = new String[count];
			
			for (int i = 0; i < count; ++i) {
				output[i] = din.readUTF();
				
				// Empty entries become null and each tilde becomes a line break.
				if (output[i].length() == 0) {
					output[i] = null;
				} else {
					output[i] = output[i].replace('~', '\n');
				}

				System.gc();
				
				if (listener != null) {
					listener.onProgress(1);
				}
			}
			
			strings = null;
			strings = output;
			
			// Close streams
			din.close();
			
			din = null;
			stream = null;
			System.gc();
			
			// Update current index
			currentIndex = index;
		}
	}
	
	public String[] getStrings() {
		return strings;
	}
	
	public int indexOf(String key) {
		key = key.trim().toLowerCase();
		
		for (int i = 0; i < values.length; ++i) {
			// Matches against values, not keys, with exact equality, so stored values must already
			// be trimmed and lowercase to be found.
			if (key.equals(values[i])) {
				return i;
			}
		}
		
		return -1;
	}
}
