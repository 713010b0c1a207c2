/**
 * Computes a SHA-1 digest. addWord packs bytes into big-endian words in a 16-word buffer, and each
 * full block is expanded to 80 words by processBlock and mixed into the chaining values h0–h4.
 * padLength stores the 64-bit bit length in words 14 and 15, and doFinal calls finish, writes the
 * result and resets the instance for reuse.
 */
public final class HashEngine extends BaseDigest {
   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   private int[] words = new int[80];
   private int wordIndex;

   public HashEngine() {
      this.reset();
   }

   /**
    * Needs four bytes from offset. Filling the 16th slot processes the block at once, which also
    * sets wordIndex back to 0.
    */
   protected final void addWord(byte[] input, int offset) {
      this.words[this.wordIndex++] = (input[offset] & 255) << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | input[offset + 3] & 255;
      if(this.wordIndex == 16) {
         this.processBlock();
      }

   }

   private void writeInt(int value, byte[] out, int offset) {
      out[offset] = (byte)(value >> 24);
      out[offset + 1] = (byte)(value >>> 16);
      out[offset + 2] = (byte)(value >>> 8);
      out[offset + 3] = (byte)value;
   }

   /**
    * At wordIndex 15 only one word is free, too few for the two-word length, so that block is
    * processed and the length goes into a fresh zeroed block.
    */
   protected final void padLength(long bitLength) {
      if(this.wordIndex > 14) {
         this.processBlock();
      }

      this.words[14] = (int)(bitLength >>> 32);
      this.words[15] = (int)bitLength;
   }

   /**
    * Writes the five chaining values as 20 big-endian bytes, so out needs 20 bytes from offset,
    * and returns that count.
    */
   public final int doFinal(byte[] out, int offset) {
      this.finish();
      this.writeInt(this.h0, out, offset);
      this.writeInt(this.h1, out, offset + 4);
      this.writeInt(this.h2, out, offset + 8);
      this.writeInt(this.h3, out, offset + 12);
      this.writeInt(this.h4, out, offset + 16);
      this.reset();
      return 20;
   }

   public final void reset() {
      super.reset();
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = -1009589776;
      this.wordIndex = 0;

      for(int i = 0; i != this.words.length; ++i) {
         this.words[i] = 0;
      }

   }

   private int rotateLeft(int value, int bits) {
      return value << bits | value >>> 32 - bits;
   }

   protected final void processBlock() {
      int i;
      for(i = 16; i <= 79; ++i) {
         this.words[i] = this.rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;

      // The four 20-step rounds differ only in their mixing function and added constant.
      for(i = 0; i <= 19; ++i) {
         int temp = this.rotateLeft(a, 5) + (b & c | ~b & d) + e + this.words[i] + 1518500249;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(i = 20; i <= 39; ++i) {
         int temp = this.rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[i] + 1859775393;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(i = 40; i <= 59; ++i) {
         int temp = this.rotateLeft(a, 5) + (b & c | b & d | c & d) + e + this.words[i] - 1894007588;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(i = 60; i <= 79; ++i) {
         int temp = this.rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[i] - 899497514;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      // Zeroing the buffer afterwards lets padding and the length words assume zeros.
      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      this.wordIndex = 0;

      for(i = 0; i != this.words.length; ++i) {
         this.words[i] = 0;
      }

   }
}
