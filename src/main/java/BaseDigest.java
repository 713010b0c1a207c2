/**
 * Merkle-Damgard byte buffering for a digest of 32-bit words: bytes are packed into words for
 * addWord, and finish pads the message with 0x80, zeros and its bit length.
 */
public abstract class BaseDigest {
   /**
    * Packs incoming bytes into 4-byte words for addWord and counts every byte so finish can append
    * the message length; finish pads, then calls padLength and processBlock, while reset clears
    * the partial word and the count.
    */
   private byte[] xBuf = new byte[4];
   private int xBufOff;
   private long byteCount;

   public void update(byte in) {
      this.xBuf[this.xBufOff++] = in;
      if (this.xBufOff == this.xBuf.length) {
         this.addWord(this.xBuf, 0);
         this.xBufOff = 0;
      }
      ++this.byteCount;
   }

   public void update(byte[] in, int offset, int length) {
      // Completes any partial word byte by byte first, so the loop below can read whole words
      // straight from in.
      while (this.xBufOff != 0 && length > 0) {
         this.update(in[offset++]);
         --length;
      }
      while (length >= this.xBuf.length) {
         this.addWord(in, offset);
         offset += this.xBuf.length;
         length -= this.xBuf.length;
         // Counted here because addWord bypasses the single-byte update that counts.
         this.byteCount += this.xBuf.length;
      }
      while (length > 0) {
         this.update(in[offset++]);
         --length;
      }
   }

   public void finish() {
      // Taken before padding so the 0x80 and the zeros are not counted; 5 bytes give 40.
      long bitLength = this.byteCount << 3;
      this.update((byte) 128);
      // Zero-fills until the word holding 0x80 is full: after 5 bytes, 0x80 is the sixth, then two
      // zeros.
      while (this.xBufOff != 0) {
         this.update((byte) 0);
      }
      this.padLength(bitLength);
      this.processBlock();
   }

   public void reset() {
      this.byteCount = 0L;
      this.xBufOff = 0;
      for (int i = 0; i < this.xBuf.length; ++i) {
         this.xBuf[i] = 0;
      }
   }

   protected abstract void addWord(byte[] in, int offset);

   protected abstract void padLength(long bitLength);

   protected abstract void processBlock();
}
