/*
 * Random number source that takes its bits from a hash engine. setSeed adds the seed bytes to the
 * engine. Each request finalizes the engine into a 20-byte pool and rehashes counter and pool
 * whenever more bytes are needed, so successive calls chain their output. nextInt and next build
 * values high byte first.
 */
import java.util.Random;

public final class HashRandom extends Random {

    private long counter = 1L;

    private HashEngine hash = new HashEngine();

    private byte[] pool = new byte[20];

    private byte[] intBytes = new byte[4];

    private byte[] longBytes = new byte[8];

    static {
        new HashRandom();
    }

    public HashRandom() {
        super(0L);
        setSeed(System.currentTimeMillis());
    }

    /**
     * Every 20 bytes the next counter value and the old pool are hashed into a fresh pool, so 24
     * bytes take all of one pool and 4 of the next.
     */
    private void fillBytes(byte[] out) {
        int poolIndex = 0;
        hash.doFinal(pool, 0);

        for (int i = 0; i != out.length; i++) {
            if (poolIndex == pool.length) {
                // 用计数器和当前池内容重新生成池
                byte[] longBytes = seedToBytes(counter++);
                hash.update(longBytes, 0, longBytes.length);
                hash.update(pool, 0, pool.length);
                hash.doFinal(pool, 0);
                poolIndex = 0;
            }
            out[i] = pool[poolIndex++];
        }
        // 为下一次调用更新引擎状态
        byte[] longBytes = seedToBytes(counter++);
        hash.update(longBytes, 0, longBytes.length);
        hash.update(pool, 0, pool.length);
    }

    /**
     * Seeding adds to the engine state rather than replacing it, and a seed of 0 adds nothing.
     */
    public final void setSeed(long seed) {
        if (seed != 0L) {
            byte[] seedBytes = seedToBytes(seed);
            hash.update(seedBytes, 0, seedBytes.length);
        }
    }

    public final int nextInt() {
        fillBytes(intBytes);
        int result = 0;

        for (int i = 0; i < 4; i++) {
            result = (result << 8) + (intBytes[i] & 255);
        }
        return result;
    }

    protected final int next(int bits) {

        // Rounds up to whole bytes, so 17 bits take 3 bytes.
        int byteCount = (bits + 7) / 8;
        byte[] bytes = new byte[byteCount];
        fillBytes(bytes);
        int result = 0;

        for (int i = 0; i < byteCount; i++) {
            result = (result << 8) + (bytes [i] & 255);
        }

        // Keeps the low bits; the mask is a long, so bits 32 keeps them all.
        return (int) (result & (1L << bits) - 1);
    }

    /**
     * Writes the low byte first into the shared longBytes buffer and returns that buffer, so
     * callers must use it before the next call.
     */
    private byte[] seedToBytes(long value) {
        for (int i = 0; i != 8; i++) {
            longBytes[i] = ((byte)value);
            value >>>= 8;
        }
        return longBytes;
    }
}
