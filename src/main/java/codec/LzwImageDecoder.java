/*
 * Decodes LZW-compressed rows of a palette image and draws them through DirectGraphics as 4-4-4
 * RGB pixels. All decoder state sits in static fields: init points it at a byte array and resets
 * the dictionary, and each decode call fills a caller buffer and may stop in the middle of a
 * string, resuming it on the next call. Codes are read most significant bit first, start at 9 bits
 * and widen to 12. Code 256 clears the dictionary, and 257 ends the stream and frees the tables.
 * drawImage parses a header and palette, calls init once, then decodes one row per decode call.
 */
package codec;

import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;

public class LzwImageDecoder {
	private static int bitCount;
	private static int bitBuffer;
	private static int codeSize;
	private static int maxCode;
	private static short[] prefixes;
	private static byte[] stringBuffer;
	private static byte[] suffixes;
	private static int nextCode;
	private static int code;
	private static int prevCode;
	private static int lastChar;
	private static boolean firstCode;
	private static int stackTop;
	private static byte[] input;
	private static int inputPos;
	private static boolean pendingOutput;

	static {
		bitCount = 0;
		bitBuffer = 0;
		codeSize = 9;
	}
	
	/**
	 * Must be called before decode; it reallocates the tables, discarding any earlier stream.
	 * Codes below 256 are literals and 256 and 257 are reserved, hence nextCode starts at 258.
	 */
	public static void init(byte[] data, int pos) {
		bitCount = 0;
		bitBuffer = 0;
		codeSize = 9;
		maxCode = (1 << codeSize) - 1;
		nextCode = 258;
		code = 0;
		prevCode = 0;
		lastChar = 0;
		firstCode = true;
		stringBuffer = new byte[1024];
		prefixes = new short[5021];
		suffixes = new byte[5021];
		input = data;
		inputPos = pos;
		stackTop = -1;
		pendingOutput = false;
	}

	public static int decode(byte[] buffer, int pos, int length) {
		if (stringBuffer == null) {
			return -1;
		}
		
		int count = 0;
		
		try {
			while (count < length) {
				if (!pendingOutput) {
					// Read code from input buffer
					while (bitCount < codeSize) {
						// Bits stay left-aligned in bitBuffer: with bitCount 0 the byte lands in
						// bits 31 to 24, with 8 in bits 23 to 16, until the next code is held, so
						// no byte past the end code is read.
						bitBuffer |= (input[inputPos++] & 0xff) << (24 - bitCount);  // Assume 8 bits per byte
						bitCount += 8;
					}
					
					code = bitBuffer >>> (32 - codeSize);
					bitBuffer <<= codeSize;
					bitCount -= codeSize;
					
					// Check for end code
					if (code == 257) {
						// Free buffers
						stringBuffer = null;
						prefixes = null;
						suffixes = null;
						input = null;
						Runtime.getRuntime().gc();
						
						break;
					}
	
					// Check for initial character
					if (firstCode) {
						// The first code after init or a clear is a literal: it is written
						// directly and seeds prevCode and lastChar without adding a dictionary
						// entry.
						firstCode = false;
						prevCode = code;
						lastChar = prevCode;
						buffer[pos++] = (byte) prevCode;
						++count;
						continue;
					}
	
					// Check for LZW clear code
					if (code == 256) {
						firstCode = true;
						codeSize = 9;
						nextCode = 258;
						maxCode = (1 << codeSize) - 1;
						continue;
					}

					// Decode character into string
					int inputCode;
					int offset;
					// A code not yet in the dictionary can only be the entry being built, the
					// previous string plus its own first character, so that character goes at
					// index 0 (output last) and prevCode is expanded above it.
					if (code >= nextCode) {
						stringBuffer[0] = (byte) lastChar;
						inputCode = prevCode;
						offset = 1;
					} else {
						inputCode = code;
						offset = 0;
					}
					
					stackTop = decodeString(stringBuffer, offset, inputCode);
					
					lastChar = stringBuffer[stackTop];
				}

				do {
					if (stackTop < 0) {
						pendingOutput = false;
						break;
					}
					buffer[pos++] = stringBuffer[stackTop--];

					++count;
				} while (count != length);

				
				// If the string ended exactly as the buffer filled, stackTop is already -1; the
				// next call then emits nothing, clears pendingOutput and performs the dictionary
				// update skipped here.
				if (count == length) {
					// Buffer is full, the rest of the string is written by the next call
					pendingOutput = true;
					break;
				}
				
				if (nextCode <= maxCode) {
					prefixes[nextCode] = (short) prevCode;
					suffixes[nextCode++] = (byte) lastChar;
					// At 9 bits maxCode is 511, so once entry 510 is added codes widen to 10 bits
					// with maxCode 1023; at 12 bits entries stop after 4095 until a clear code.
					if ((nextCode == maxCode) && (codeSize < 12)) {
						maxCode = (1 << ++codeSize) - 1;
					}
				}
				
				prevCode = code;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			
			// Indexing past the input or a table surfaces as an IOException, thrown unchecked
			// through sneakyThrow so decode needs no throws clause.
			throw sneakyThrow(new IOException("AE:1"));
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
		
		return count;
	}

	private static int decodeString(byte[] buf, int offs, int code) throws IOException {
		// Decode character into string
		int pos = offs;
		int count = 0;
		
		while (true) {
			if (code > 0xFF) {
				buf[pos++] = suffixes[code];
				code = prefixes[code];
			} else {
				// Add first code to string
				buf[pos] = (byte) code;
				break;
			}
			
			if (count++ >= 1024) {
				throw new IOException("AE:0");
			}
		}
		
		return pos;
	}
	
	public static void drawImage(DirectGraphics g, int x, int y, byte[] data, int pos) {
		int imgWidth     = data[pos++] & 0xFF;
		int imgHeight    = data[pos++] & 0xFF;
		int k            = data[pos++] & 0xFF;
		int paletteLen   = data[pos++];
		byte[] palette    = new byte[paletteLen];
		
		for (int i = 0; i < paletteLen; ++i) {
			palette[i] = data[pos++];
		}
		
		int oddWidth            = imgWidth & 1;
		short[] imgBuffer      = new short[imgWidth];
		int bufferLen           = oddWidth == 0 ? imgWidth : imgWidth + 1;
		
		LzwImageDecoder.init(data, pos);
	
		int num2                = bufferLen >>> 1;
		// Each row holds bufferLen brightness values (width rounded up to even) followed by two
		// runs of bufferLen/2 colour values; width 5 gives bufferLen 6, 12 coefficients and 6
		// packed bytes.
		int[] coeffs            = new int[bufferLen + (num2 << 1)];
		int coeffsLen           = coeffs.length;
		byte[] buf             = new byte[coeffsLen >> 1];
		int bufLen              = buf.length;            
		long weightDouble2      = 0;
		long weightFlt2         = 0;
		long weightInt         = 0;
		long weightBlue4       = 0;
		long weightBlue2nd     = 0;
		long weightBlue5       = 0;
		long weightBlue6       = 0;
		long weightRed4       = 0; 
		long weightRed2nd     = 0;    
	
		
		// Loop lines
		for (int i = 0; i < imgHeight; ++i) {
			int res = LzwImageDecoder.decode(buf, 0, bufLen);
			
			// Unpack two 4-bit palette indices per byte into coefficients
			int offs = 0;
			
			for (int j = 0; j < bufLen; ++j) {
				int index = buf[j] & 0xFF;
				int hi    = palette[index >>> 4];
				int lo    = palette[index & 0x0F];
				
				coeffs[offs++] = hi;
				coeffs[offs++] = lo;
			}
			
			if (res < 0) {
				break;
			}
			
			for (int j = 0; j < coeffsLen; j += 2) {
				int arr5 = coeffs[j];
				int arr6 = coeffs[j + 1];
				
				// Invert wavelet transform on a pair of coefficients.
				for (int l = 0; l < k; ++l) {
					// Each round maps (a, b) to (a + b, a - b); with k = 2, (3, 1) becomes (4, 2)
					// and then (6, 2).
					int dbl2 = arr5 + arr6;
					int dbl4 = arr5 - arr6;
					
					arr5 = dbl2;
					arr6 = dbl4;
				}
				
				// Store the transformed coefficients
				coeffs[j] = arr5;
				coeffs[j + 1] = arr6;
			}
			
			// Colour coefficients follow the luminance values of the line
			int offs2       = bufferLen;
			int offs3       = bufferLen + num2;
			
			for (int j = 0; j < imgWidth; ++j) {
				long flt1       = ((long) coeffs[j]) << 20;
				
				if ((j & 1) == 0) {
					long flt2       = coeffs[offs2++];
					long flt3       = coeffs[offs3++];
					
					// Colour offsets shared by a pair of pixels
					weightDouble2 = flt2 * 1002617;
					weightFlt2 = flt2 * 285936;
					weightInt = flt2 * 1157355;
					weightBlue4 = flt3 * 651617;
					weightBlue2nd = flt3 * 678229;
					weightBlue5 = flt3 * 1783229;
					weightBlue6 = weightDouble2 + weightBlue4;
					weightRed4 = weightFlt2 + weightBlue2nd;
					weightRed2nd = weightInt - weightBlue5;
				}
				
				// Shift binds looser than addition, so the whole sum is shifted: brightness
				// contributes its value times 2^20, and those 20 fraction bits are dropped.
				int red         = (int) (flt1 + weightBlue6 >> 20);
				int green       = (int) (flt1 - weightRed4 >> 20);
				int blue        = (int) (flt1 - weightRed2nd >> 20);
				
				// Clamp
				if (red > 255) {
					red = 255;
				}
				
				if (green > 255) {
					green = 255;
				}
				
				if (blue > 255) {
					blue = 255;
				}
				
				if (red < 0) {
					red = 0;
				}
				
				if (green < 0) {
					green = 0;
				}
				
				if (blue < 0) {
					blue = 0;
				}
				
				// Pack into a 444 RGB pixel
				imgBuffer[j] = (short) (((red & 0xF0) << 4) | (green & 0xF0) | (blue >>> 4));
			}
			
			g.drawPixels(imgBuffer, false, 0, imgWidth, x, y, imgWidth, 1, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			
			++y;
		}
		
		imgBuffer = null;
		buf = null;
		coeffs = null;
		stringBuffer = null;
		prefixes = null;
		suffixes = null;
		Runtime.getRuntime().gc();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
