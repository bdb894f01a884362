/*
 * Seeded random source whose nextInt(max) yields values from 0 to max inclusive.
 */
package random;

import java.util.Random;

public class BoundedRandom extends Random {
	public BoundedRandom(long seed) {
		super(seed);
	}
	
	public int nextInt(int max) {
		int value = Math.abs(nextInt());
		
		return (int) ((value * (long) (max + 1)) >>> 31);
	}
}
