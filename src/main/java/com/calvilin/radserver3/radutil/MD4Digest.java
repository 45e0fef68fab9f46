/*
 * Computes the 16-byte MD4 message digest incrementally. update() appends bytes to a 64-byte
 * buffer kept in DigestState and compresses each full block with processBlock(), which folds it
 * into four chaining words. digest() pads the message with a 1 bit, zeros and the bit length, and
 * compresses the last one or two blocks. It then writes the chaining words out little-endian and
 * wipes the state. Because the wipe zeroes the chaining words, reset() has to run before the
 * object digests another message.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.A;

import java.util.Arrays;

public class MD4Digest {
  private DigestState state = new DigestState();

  /**
   * Restores the initial chaining values and empties the buffer, reusing the existing arrays.
   */
  public void reset() {
    state.reset();
  }

// =========================================================
//  API
// =========================================================

  public void update(byte[] ba) {
    update(ba, ba.length);
  }

  /**
   * Consumes the first len bytes of ba.
   */
  public void update(byte[] ba, int len) {
    int idx = 0;
    // calculate numbers of bytes left over from this update and the last
    int left = Math.abs( (state.bufferLength + len) % 64);
    // calculate number of full 64 byte blocks to operate on
    int blocks = (state.bufferLength + len) / 64;
    int i = 0;
    int bufRemaining = 0;
    // process the full blocks
    while (i < blocks) {
      // The first pass tops up the partly filled buffer; after that the buffer is empty and each
      // pass copies a whole 64 bytes. Example: 10 buffered bytes and len 130 give 140 in total, so
      // blocks is 2 and left is 12; the loop copies 54 and then 64 bytes, and 12 are kept.
      bufRemaining = 64 - state.bufferLength;
      System.arraycopy(ba, idx, state.buffer, state.bufferLength, bufRemaining);
      idx += bufRemaining;
      state.bufferLength += bufRemaining;
      if (state.bufferLength == 64) {
        processBlock();
        state.bufferLength = 0;
        state.blockCount++;
      }
      i++;
    }
    // save the rest of the data in the instance's buffer
    if (left > 0) {
      // idx counts the bytes taken by full blocks, so len - idx is the remainder. With no
      // completed block it lands after the bytes already buffered: 10 buffered plus len 20 puts 20
      // bytes at offset 10.
      System.arraycopy(ba, idx, state.buffer, state.bufferLength, len - idx);
      state.bufferLength += len - idx;
    }
  }

  public byte[] digest() {
    byte[] d = new byte[16];
    padMessage();
    int i = 0;
    int res = 0;
    int digestOffset = 0;
    // Each chaining word is written low byte first, so word 0 fills bytes 0 to 3.
    for (i = 0; i < 4; i++) {
      res = state.state[i];
      d[digestOffset++] = (byte) res;
      d[digestOffset++] = (byte) (res >>> 8);
      d[digestOffset++] = (byte) (res >>> 16);
      d[digestOffset++] = (byte) (res >>> 24);
    }
    // Zeroing follows the copy-out, and the object needs reset() before further use.
    state.wipe();
    state.finished = true;
    return d;
  }

  // ===================================================
  //  process methods
  // ===================================================

  private final void padMessage() {
    // Total length in bytes: 2 full blocks plus 5 buffered bytes give 133, which is 1064 bits.
    // Only four length bytes are written; the upper four stay zero from the fresh tail array.
    int sz = (state.blockCount << 6) + state.bufferLength; // << 6 == *64
    int bitLength = sz << 3; // << 3 = *8
    byte[] tail = new byte[128];
    int i = 0;
    for (i = 0; i < 64; i++) {
      // pad buffer to a 512 bit boundary
      tail[i] = i < state.bufferLength ? state.buffer[i] : (byte) 0;
    }
    // set the first bit to 1 after the message
    tail[state.bufferLength] = (byte) 0x80; // 1000 0000b
    // do we have room in the current block for encoding bitLength?
    if (state.bufferLength <= 55) {
      encodeIntLE(tail, 56, bitLength);
      // then, process current block
      System.arraycopy(tail, 0, state.buffer, 0, 64);
      processBlock();
    } else { // we need to process two blocks
      encodeIntLE(tail, 120, bitLength);
      System.arraycopy(tail, 0, state.buffer, 0, 64);
      processBlock();
      System.arraycopy(tail, 64, state.buffer, 0, 64);
      processBlock();
    }
    // clean up
    java.util.Arrays.fill(tail, (byte) 0);
  }

  /**
   * Encodes integer into byte array in Little Endian order.
   *
   * @param  b   target byte array
   * @param  idx offset in target byte array
   * @param  val int to be encoded
   */
  private static void encodeIntLE(byte[] b, int idx, int val) {
    b[idx + 0] = (byte) (val & 0xFF);
    b[idx + 1] = (byte) ( (val >> 8) & 0xFF);
    b[idx + 2] = (byte) ( (val >> 16) & 0xFF);
    b[idx + 3] = (byte) ( (val >> 24) & 0xFF);
  }

  private static int funcF(int x, int y, int z) {
    // Bitwise choice: each bit comes from y where x is 1 and from z where x is 0.
    return ( (x & y) | ( ~x & z));
  }

  private static int funcG(int x, int y, int z) {
    // Bitwise majority: a bit is set when at least two inputs have it.
    return ((x & y) | (x & z) | (y & z));
  }

  private static int funcH(int x, int y, int z) {
    // Bitwise parity of the three inputs.
    return (x ^ y ^ z);
  }

  private static int rotateLeft(int n, int shift) {
    if (shift == 0) {
      return n;
    } else {
      // Java's >> copies the sign bit, so the mask Integer.MAX_VALUE >> (31 - shift) keeps only
      // the low shift bits of the right shift; for shift 3 the mask is 7.
      return ( (n << shift) | ( (n >> (32 - shift)) & (Integer.MAX_VALUE >> (31 - shift))));
    }
  }

  /**
   * One step adds the register's previous value, the round function of the other three and message
   * word k, then rotates; round 2 and round 3 steps also add a fixed constant.
   */
  private static int round1Step(int[] words, int cA, int a, int b, int c, int k, int amount) {
    return rotateLeft(cA + funcF(a, b, c) + words[k], amount);
  }

  private static int round2Step(int[] words, int cA,
                                int a, int b, int c, int k, int amount) {
    return rotateLeft(cA + funcG(a, b, c) + words[k] + 1518500249, amount);
  }

  private static int round3Step(int[] words, int cA, int a, int b, int c, int k, int amount) {
    return rotateLeft(cA + funcH(a, b, c) + words[k] + 1859775393, amount);
  }

  private final void processBlock() {
    int[] m = null;
    int[] hash = null;
    int cA, cB, cC, cD = 0;
    // convert `little endian bytes' to `int's
    state.decodeWords();
    m = state.words;
    hash = state.state;
    cA = hash[0];
    cB = hash[1];
    cC = hash[2];
    cD = hash[3];
    // Round 1 takes the words in order 0 to 15 with shifts 3, 7, 11, 19, while the four registers
    // rotate roles each step.
    cA = round1Step(m, cA, cB, cC, cD, 0, 3);
    cD = round1Step(m, cD, cA, cB, cC, 1, 7);
    cC = round1Step(m, cC, cD, cA, cB, 2, 11);
    cB = round1Step(m, cB, cC, cD, cA, 3, 19);
    cA = round1Step(m, cA, cB, cC, cD, 4, 3);
    cD = round1Step(m, cD, cA, cB, cC, 5, 7);
    cC = round1Step(m, cC, cD, cA, cB, 6, 11);
    cB = round1Step(m, cB, cC, cD, cA, 7, 19);
    cA = round1Step(m, cA, cB, cC, cD, 8, 3);
    cD = round1Step(m, cD, cA, cB, cC, 9, 7);
    cC = round1Step(m, cC, cD, cA, cB, 10, 11);
    cB = round1Step(m, cB, cC, cD, cA, 11, 19);
    cA = round1Step(m, cA, cB, cC, cD, 12, 3);
    cD = round1Step(m, cD, cA, cB, cC, 13, 7);
    cC = round1Step(m, cC, cD, cA, cB, 14, 11);
    cB = round1Step(m, cB, cC, cD, cA, 15, 19);
    // Round 2 takes the words column-wise (0, 4, 8, 12, 1, 5, ...) with shifts 3, 5, 9, 13.
    cA = round2Step(m, cA, cB, cC, cD, 0, 3);
    cD = round2Step(m, cD, cA, cB, cC, 4, 5);
    cC = round2Step(m, cC, cD, cA, cB, 8, 9);
    cB = round2Step(m, cB, cC, cD, cA, 12, 13);
    cA = round2Step(m, cA, cB, cC, cD, 1, 3);
    cD = round2Step(m, cD, cA, cB, cC, 5, 5);
    cC = round2Step(m, cC, cD, cA, cB, 9, 9);
    cB = round2Step(m, cB, cC, cD, cA, 13, 13);
    cA = round2Step(m, cA, cB, cC, cD, 2, 3);
    cD = round2Step(m, cD, cA, cB, cC, 6, 5);
    cC = round2Step(m, cC, cD, cA, cB, 10, 9);
    cB = round2Step(m, cB, cC, cD, cA, 14, 13);
    cA = round2Step(m, cA, cB, cC, cD, 3, 3);
    cD = round2Step(m, cD, cA, cB, cC, 7, 5);
    cC = round2Step(m, cC, cD, cA, cB, 11, 9);
    cB = round2Step(m, cB, cC, cD, cA, 15, 13);
    // Round 3 takes the words in order 0, 8, 4, 12, 2, 10, ... with shifts 3, 9, 11, 15.
    cA = round3Step(m, cA, cB, cC, cD, 0, 3);
    cD = round3Step(m, cD, cA, cB, cC, 8, 9);
    cC = round3Step(m, cC, cD, cA, cB, 4, 11);
    cB = round3Step(m, cB, cC, cD, cA, 12, 15);
    cA = round3Step(m, cA, cB, cC, cD, 2, 3);
    cD = round3Step(m, cD, cA, cB, cC, 10, 9);
    cC = round3Step(m, cC, cD, cA, cB, 6, 11);
    cB = round3Step(m, cB, cC, cD, cA, 14, 15);
    cA = round3Step(m, cA, cB, cC, cD, 1, 3);
    cD = round3Step(m, cD, cA, cB, cC, 9, 9);
    cC = round3Step(m, cC, cD, cA, cB, 5, 11);
    cB = round3Step(m, cB, cC, cD, cA, 13, 15);
    cA = round3Step(m, cA, cB, cC, cD, 3, 3);
    cD = round3Step(m, cD, cA, cB, cC, 11, 9);
    cC = round3Step(m, cC, cD, cA, cB, 7, 11);
    cB = round3Step(m, cB, cC, cD, cA, 15, 15);
    // The block result is added to the previous chaining values, and int wraparound gives addition
    // modulo 2^32.
    state.state[0] += cA;
    state.state[1] += cB;
    state.state[2] += cC;
    state.state[3] += cD;
  }

  /** Digest state: chaining values, 64 byte input buffer and decoded words.
  */
  private class DigestState {
    int[] state; //A, B, C, D
    byte[] buffer;
    int[] words;
    /**
     * Bytes waiting in buffer; always below 64 between calls, because a full block is processed at
     * once.
     */
    int bufferLength;
    /**
     * Number of 64-byte blocks already compressed; padMessage uses it to derive the message
     * length.
     */
    int blockCount;
    boolean finished;
    final private MD4Digest digest;

    DigestState() {
      digest = MD4Digest.this;
      reset();
    }

    /* MUST initialize all fields.
       Use array fill for re-initialization.
     */
    final void reset() {
      if (buffer == null) {
        buffer = new byte[64];
      } else {
        Arrays.fill(buffer, (byte) 0);
      }
      if (words == null) {
        words = new int[16];
      } else {
        Arrays.fill(words, 0);
      }
      if (state == null) {
        state = new int[4];
      }
      // re-initialize after possible wipe
      state[0] = 0x67452301;
      state[1] = 0xEFCDAB89;
      state[2] = 0x98BADCFE;
      state[3] = 0x10325476;
      bufferLength = 0;
      blockCount = 0;
      finished = false;
    }

    /**
     * Decodes the buffer into 16 Little Endian ints.
     */
    final void decodeWords() {
      int idx = 0;
      for (int i = 0; i < 16; i++) {
        // Byte idx is the lowest, so bytes 01 02 03 04 decode to 0x04030201.
        words[i] = ( (buffer[idx + 3] & 0xFF) << 24) | ( (buffer[idx + 2] & 0xFF) << 16) |
            ( (buffer[idx + 1] & 0xFF) << 8) | (buffer[idx + 0] & 0xFF);
        idx += 4;
      }
    }

    /* Clean up sensitive data once we are done with it.
     */
    final void wipe() {
      // blockCount and finished are left unchanged here; reset() clears them.
      Arrays.fill(buffer, (byte) 0);
      Arrays.fill(state, 0);
      Arrays.fill(words, 0);
      bufferLength = 0;
    }

    public String toString() {
      // Builds a readable dump of the chaining words, the decoded words, the buffer length and the
      // finished flag.
      String str = A.toString("");
      str += A.toString("");
      for (int i = 0; i < state.length; i++) {
        str += state[i] + " ";
      }
      str += A.toString("");
      for (int i = 0; i < words.length; i++) {
        str += words[i] + " ";
      }
      str += A.toString("");
      str += bufferLength + " ";
      str += A.toString("") + finished;
      return str;
    }
  }
}
