/*
 * Compresses one frame's palette indices with GIF's variable-width LZW and writes them as image
 * data: the minimum code size byte, sub-blocks of up to 255 bytes, and a zero terminator. writeTo
 * drives the loop, and find looks strings up in an open-addressing hash table. emit packs codes
 * least significant bit first, while put and flushBlock cut the byte stream into sub-blocks.
 */
package im.weshine.funny.share.gif.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 一帧的图像数据：把调色板索引按GIF的变长LZW压缩，分成数据子块写出。
 */
public class GifWriter {

    private static final int MAX_BITS = 12;
    private static final int MAX_CODES = 1 << MAX_BITS;
    private static final int TABLE_SIZE = 5021; // prime, above MAX_CODES

    private final byte[] indices;
    private final int pixelCount;
    private final int initBits;

    // key (prefix << 8 | suffix) + 1 -> code; 0 is empty
    private final int[] keys = new int[TABLE_SIZE];
    private final int[] codes = new int[TABLE_SIZE];

    private OutputStream out;
    private final byte[] block = new byte[255];
    private int blockSize;
    private int bitBuffer;
    private int bitCount;
    private int codeSize;

    public GifWriter(int width, int height, byte[] indices, int colorDepth) {
        this.indices = indices;
        this.pixelCount = width * height;
        // GIF needs a minimum code size of at least 2, so 1-bit palettes still start at 2.
        this.initBits = Math.max(2, colorDepth);
    }

    public void writeTo(OutputStream os) throws IOException {
        out = os;
        out.write(initBits);
        int clear = 1 << initBits;
        int end = clear + 1;
        int next = clear + 2;
        codeSize = initBits + 1;
        clearTable();
        emit(clear);

        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < pixelCount; i++) {
            int c = indices[i] & 0xFF;
            // Adding 1 keeps every key nonzero, since 0 marks an empty slot; at least one pixel is
            // required because indices[0] seeds the prefix.
            int key = (prefix << 8 | c) + 1;
            int slot = find(key);
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            emit(prefix);
            if (next < MAX_CODES) {
                // the decoder learns a code one step later, so the width grows after it is used
                if (next > (1 << codeSize) - 1 && codeSize < MAX_BITS) {
                    codeSize++;
                }
                keys[slot] = key;
                codes[slot] = next++;
            } else {
                // When all 4096 codes are used, a clear code resets the tables on both sides and
                // the code width.
                emit(clear);
                clearTable();
                next = clear + 2;
                codeSize = initBits + 1;
            }
            prefix = c;
        }
        emit(prefix);
        emit(end);
        // Leftover bits, fewer than 8, are padded into one final byte.
        if (bitCount > 0) {
            put(bitBuffer & 0xFF);
        }
        flushBlock();
        out.write(0); // block terminator
    }

    private void clearTable() {
        for (int i = 0; i < TABLE_SIZE; i++) {
            keys[i] = 0;
        }
    }

    private int find(int key) {
        // Linear probing always ends, because the table has 5021 slots but fewer than 4096
        // entries.
        int slot = (key * 31 & 0x7FFFFFFF) % TABLE_SIZE;
        while (keys[slot] != 0 && keys[slot] != key) {
            slot = slot + 1 == TABLE_SIZE ? 0 : slot + 1;
        }
        return slot;
    }

    private void emit(int code) throws IOException {
        // bitCount is under 8 on entry and codes are at most 12 bits wide, so bitBuffer never
        // holds more than 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            put(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void put(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockSize > 0) {
            // Each sub-block is prefixed with its length, from 1 to 255.
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }
}
