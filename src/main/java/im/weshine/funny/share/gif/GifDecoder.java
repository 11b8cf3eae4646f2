/*
 * Decodes a whole GIF stream at once into full-screen ARGB bitmaps plus a delay in milliseconds
 * for each frame. read parses the header, then loops over block introducers. Graphic control
 * extensions set the delay, disposal and transparency for the next image. Each image LZW-decodes
 * its indices, applies the previous frame's disposal to the shared canvas, paints the new pixels
 * and snapshots the canvas. The getters only return what read stored, so read must run first.
 */
package im.weshine.funny.share.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 读取GIF文件，把每一帧合成为完整画面的位图，并记录每帧的延时（毫秒）。
 */
public class GifDecoder {

    /**
     * LZW codes are at most 12 bits wide, so the string table never holds more than 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private InputStream in;
    private int width;
    private int height;
    private int[] globalTable;
    private int backgroundIndex;

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    // graphic control extension of the next image
    private int delay;
    /**
     * Disposal method from the last graphic control extension. 2 clears the frame's rectangle; 3
     * restores the canvas as it was before the frame was drawn.
     */
    private int dispose;
    /**
     * -1 means there is no transparent index, so every palette index is painted.
     */
    private int transIndex = -1;

    /**
     * The composited screen, width*height ARGB values row by row, onto which frames are drawn one
     * over another. previous holds a copy taken just before a disposal-3 frame is painted.
     */
    private int[] canvas;
    private int[] previous;
    /**
     * Disposal and rectangle of the frame already drawn, applied just before the next image is
     * painted.
     */
    private int lastDispose;
    private int lastX, lastY, lastW, lastH;

    /**
     * Never changed in this class, so getFrame() always returns frame 0.
     */
    private int currentFrame = 0;

    /**
     * 读取整个GIF；格式错误时抛出IOException。
     */
    public void read(InputStream is) throws IOException {
        in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        // Clearing lets a decoder be reused. The canvas is allocated after the header because its
        // size comes from the logical screen.
        frames.clear();
        delays.clear();
        readHeader();
        canvas = new int[width * height];
        while (true) {
            // 0x2C starts an image, 0x21 an extension and 0x3B is the trailer. End of stream is
            // also accepted as the end, but any other byte fails.
            int code = in.read();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                readExtension();
            } else if (code == 0x3B || code == -1) {
                break;
            } else {
                throw new IOException("bad gif block " + code);
            }
        }
        if (frames.isEmpty()) {
            throw new IOException("no gif frames");
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * 当前帧（读取后为第一帧）。
     */
    public Bitmap getFrame() {
        return getFrame(currentFrame);
    }

    public Bitmap getFrame(int index) {
        if (index < 0 || index >= frames.size()) {
            return null;
        }
        return frames.get(index);
    }

    /**
     * 第index帧的延时，单位毫秒。
     */
    public int getFrameDelay(int index) {
        if (index < 0 || index >= delays.size()) {
            return -1;
        }
        return delays.get(index);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void readHeader() throws IOException {
        byte[] sig = readBytes(6);
        // Only the first three signature bytes are checked, so both version strings pass.
        if (sig[0] != 'G' || sig[1] != 'I' || sig[2] != 'F') {
            throw new IOException("not a gif");
        }
        width = readShort();
        height = readShort();
        int packed = readByte();
        backgroundIndex = readByte();
        readByte(); // aspect ratio
        // The low three bits give the table size as 2 << n: n = 7 means 256 colors, n = 0 means 2.
        globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        if (width <= 0 || height <= 0) {
            throw new IOException("bad gif size");
        }
    }

    private void readExtension() throws IOException {
        int label = readByte();
        // 0xF9 is the graphic control extension. Any other label is skipped by its sub-blocks
        // without parsing.
        if (label == 0xF9) {
            int size = readByte();
            int packed = readByte();
            dispose = (packed >> 2) & 7;
            // GIF stores the delay in hundredths of a second, so 7 becomes 70 ms.
            delay = readShort() * 10;
            int index = readByte();
            transIndex = (packed & 1) != 0 ? index : -1;
            // Skips any bytes the block declares beyond the four read. skipBlocks then consumes
            // the remaining sub-blocks through the terminator.
            skip(size - 4);
        }
        skipBlocks();
    }

    private void readImage() throws IOException {
        int x = readShort();
        int y = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        // A local table overrides the global one for this image only.
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if (table == null) {
            throw new IOException("no color table");
        }
        byte[] indices = decodeLzw(w * h);

        // The earlier frame's disposal runs before this frame's save, so a disposal-3 copy
        // includes the result of the previous disposal.
        disposeLast();
        if (dispose == 3) {
            previous = canvas.clone();
        }
        for (int row = 0; row < h; row++) {
            // With interlacing, data rows arrive out of screen order. interlacedRow maps the data
            // row to its screen line, while indices stay addressed by data row.
            int line = interlaced ? interlacedRow(row, h) : row;
            int cy = y + line;
            // Parts of the image outside the logical screen are clipped: rows below are skipped,
            // and a column past the right edge ends the row.
            if (cy >= height) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int cx = x + col;
                if (cx >= width) {
                    break;
                }
                int index = indices[row * w + col] & 0xFF;
                // Transparent pixels and indices past the table leave the canvas pixel unchanged,
                // which lets earlier frames show through.
                if (index != transIndex && index < table.length) {
                    canvas[cy * width + cx] = table[index];
                }
            }
        }
        // Each frame is a copy of the entire canvas at this point, so later drawing does not alter
        // it.
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        lastDispose = dispose;
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;
        // Graphic control values apply to one image only. Resetting them keeps a delay or
        // transparency from carrying over to a following image that has no extension.
        delay = 0;
        dispose = 0;
        transIndex = -1;
    }

    private void disposeLast() {
        if (lastDispose == 2) {
            for (int row = lastY; row < lastY + lastH && row < height; row++) {
                int from = row * width + lastX;
                // Disposal 2 sets the old rectangle to 0, which is fully transparent, clipped at
                // the right edge. For example, with lastX 90, lastW 20 and width 100, 10 pixels
                // are cleared per row.
                Arrays.fill(canvas, from, from + Math.max(0, Math.min(lastW, width - lastX)), 0);
            }
        } else if (lastDispose == 3 && previous != null) {
            // Disposal 3 swaps in the saved array instead of copying it back.
            canvas = previous;
        }
        previous = null;
    }

    /**
     * 隔行扫描的第row条数据所在的行：先0,8,16…，再4,12…，再2,6…，最后1,3…
     */
    private static int interlacedRow(int row, int h) {
        int start = 0;
        int step = 8;
        int count;
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            start = pass[0];
            step = pass[1];
            count = start < h ? (h - start + step - 1) / step : 0;
            if (row < count) {
                break;
            }
            row -= count;
        }
        return start + row * step;
    }

    private byte[] decodeLzw(int pixelCount) throws IOException {
        byte[] out = new byte[pixelCount];
        int minSize = readByte();
        // For minSize 8, the clear code is 256, the end code 257 and the first new code 258, with
        // a first width of 9 bits.
        int clear = 1 << minSize;
        int end = clear + 1;
        int[] prefix = new int[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        int[] length = new int[MAX_CODES];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
            length[i] = 1;
        }
        // Strings are expanded backwards by following prefixes, so the stack holds them reversed.
        // One extra slot fits the repeated first byte.
        byte[] stack = new byte[MAX_CODES + 1];
        int codeSize = minSize + 1;
        int available = clear + 2;
        int old = -1;
        byte first = 0;
        int pos = 0;

        BlockReader bits = new BlockReader();
        while (pos < pixelCount) {
            int code = bits.read(codeSize);
            // An end code, or running out of sub-blocks, stops decoding early; pixels not reached
            // remain index 0.
            if (code < 0 || code == end) {
                break;
            }
            if (code == clear) {
                codeSize = minSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // The first code after a clear must be a literal color, since it has no prefix to
            // extend.
            if (old == -1) {
                if (code >= clear) {
                    throw new IOException("bad lzw data");
                }
                first = (byte) code;
                out[pos++] = first;
                old = code;
                continue;
            }
            int current = code;
            int top = 0;
            // A code equal to the next free one is the previous string followed by its own first
            // byte. Any higher code is rejected.
            if (code >= available) {
                if (code > available) {
                    throw new IOException("bad lzw code");
                }
                stack[top++] = first;
                current = old;
            }
            while (current >= clear) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current];
            stack[top++] = first;
            // Once all 4096 codes exist, the table is frozen and the width stays at 12 bits until
            // a clear code arrives.
            if (available < MAX_CODES) {
                prefix[available] = old;
                suffix[available] = first;
                available++;
                // The width grows when the next free code reaches a power of two; for example, 9
                // bits become 10 when available reaches 512.
                if ((available & ((1 << codeSize) - 1)) == 0 && available < MAX_CODES) {
                    codeSize++;
                }
            }
            // Output stops at pixelCount, so extra codes in the stream cannot run past the buffer.
            while (top > 0 && pos < pixelCount) {
                out[pos++] = stack[--top];
            }
            old = code;
        }
        // Leaves the stream just after the image data terminator, ready for the next block
        // introducer.
        bits.finish();
        return out;
    }

    /**
     * 按位读取由数据子块组成的LZW码流。
     */
    private class BlockReader {
        /**
         * remaining counts unread bytes of the current sub-block. ended is set once the
         * zero-length terminator has been read.
         */
        private int remaining = 0;
        private int buffer = 0;
        private int bitCount = 0;
        private boolean ended = false;

        int read(int size) throws IOException {
            while (bitCount < size) {
                if (remaining == 0) {
                    if (ended) {
                        return -1;
                    }
                    remaining = readByte();
                    if (remaining == 0) {
                        ended = true;
                        return -1;
                    }
                }
                // Bytes are packed least significant bit first. bitCount is below the code size
                // before 8 more bits are added, so at most 19 bits are held.
                buffer |= readByte() << bitCount;
                bitCount += 8;
                remaining--;
            }
            int code = buffer & ((1 << size) - 1);
            buffer >>>= size;
            bitCount -= size;
            return code;
        }

        void finish() throws IOException {
            skip(remaining);
            // If the terminator was already read, skipping more blocks would consume the next
            // block's bytes.
            if (!ended) {
                skipBlocks();
            }
        }
    }

    private int[] readColorTable(int count) throws IOException {
        byte[] raw = readBytes(count * 3);
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            // Every table entry is fully opaque; see-through pixels come only from the transparent
            // index at paint time.
            table[i] = 0xFF000000 | (raw[i * 3] & 0xFF) << 16 | (raw[i * 3 + 1] & 0xFF) << 8 | (raw[i * 3 + 2] & 0xFF);
        }
        return table;
    }

    private void skipBlocks() throws IOException {
        int size;
        while ((size = readByte()) > 0) {
            skip(size);
        }
    }

    private void skip(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            readByte();
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("gif truncated");
        }
        return b;
    }

    private int readShort() throws IOException {
        // GIF integers are little-endian, low byte first.
        return readByte() | readByte() << 8;
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) readByte();
        }
        return b;
    }
}
