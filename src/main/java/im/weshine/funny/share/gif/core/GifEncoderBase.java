/*
 * Holds the per-frame state and helpers of a GIF encoder. It turns a bitmap into RGB bytes,
 * reduces those to a palette of at most 256 colors with an index per pixel, and writes the screen
 * descriptor, color table, loop, graphic control and image descriptor blocks. A frame goes through
 * prepareFrame, then buildPalette, which consumes pixels and fills colorTable, colorDepth and
 * indexBuffer. The write methods read those fields through outputStream, which must be set first,
 * and width and height must be set before prepareFrame.
 */
package im.weshine.funny.share.gif.core;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * GIF编码的公共部分：文件头各块的写出、颜色量化（最多256色的调色板）和帧参数。
 * 子类决定各块的写出顺序，图像数据由GifWriter压缩。
 */
public class GifEncoderBase {

    protected int width;
    protected int height;
    protected Bitmap image;
    /** 当前帧的像素，每个像素三个字节 r, g, b */
    protected byte[] pixels;
    /** 当前帧每个像素在调色板中的序号 */
    protected byte[] indexBuffer;
    /** 调色板，每色三个字节 r, g, b */
    protected byte[] colorTable;
    /** 调色板的位数，调色板大小为 1 << colorDepth */
    protected int colorDepth;
    /** 为true时写逻辑屏幕描述符和全局颜色表，否则本帧使用局部颜色表 */
    protected boolean firstFrame = true;
    /** 循环次数，0为无限循环，小于0不写循环扩展 */
    protected int repeatCount = 0;
    protected boolean started = false;
    protected boolean sizeSet = false;
    protected boolean closeStream = false;
    protected OutputStream outputStream;
    /**
     * Incremented by writeGraphicControlExtension, so it counts frames whose control block has
     * been written.
     */
    protected int frameCount = 0;
    /** 帧延时，单位1/100秒 */
    protected int delay = 0;

    public void setSize(int w, int h) {
        width = w;
        height = h;
        sizeSet = true;
    }

    /**
     * @param ms 帧延时，毫秒
     */
    public void setDelay(int ms) {
        // Rounds to hundredths of a second, half up: 85 ms gives 9, 40 ms gives 4, and negative
        // values give 0.
        delay = Math.max(0, Math.round(ms / 10.0f));
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    /**
     * 把当前位图按帧大小取出像素。
     */
    protected void prepareFrame() {
        Bitmap frame = image;
        // Bitmaps of another size are scaled to the frame size with filtering, so every frame
        // matches the screen dimensions.
        if (frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        pixels = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Alpha is dropped: each ARGB int becomes three bytes r, g, b, so transparent pixels
            // keep whatever color they carry.
            pixels[i * 3] = (byte) (c >> 16);
            pixels[i * 3 + 1] = (byte) (c >> 8);
            pixels[i * 3 + 2] = (byte) c;
        }
    }

    /**
     * 量化当前帧：颜色不超过256种时原样使用，否则按中位切分得到256色，再把每个像素映射到最近的颜色。
     */
    protected void buildPalette() {
        int count = pixels.length / 3;
        int[] rgb = new int[count];
        // Counts each distinct color so that median cut can weigh colors by how many pixels use
        // them.
        Map<Integer, Integer> histogram = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int c = (pixels[i * 3] & 0xFF) << 16 | (pixels[i * 3 + 1] & 0xFF) << 8 | (pixels[i * 3 + 2] & 0xFF);
            rgb[i] = c;
            Integer n = histogram.get(c);
            histogram.put(c, n == null ? 1 : n + 1);
        }
        int[] colors = new int[histogram.size()];
        int[] weights = new int[colors.length];
        int k = 0;
        for (Map.Entry<Integer, Integer> e : histogram.entrySet()) {
            colors[k] = e.getKey();
            weights[k++] = e.getValue();
        }
        // With 256 or fewer distinct colors the palette is exact, in the map's iteration order;
        // otherwise it is reduced.
        int[] palette = colors.length <= 256 ? colors : medianCut(colors, weights, 256);

        colorDepth = 1;
        // colorDepth is the smallest exponent whose power of two holds the palette, at least 1.
        // For example, 3 colors give depth 2, a 4-entry table of 12 bytes whose unused entry stays
        // black, and 256 colors give depth 8.
        while ((1 << colorDepth) < palette.length) {
            colorDepth++;
        }
        colorTable = new byte[3 << colorDepth];
        for (int i = 0; i < palette.length; i++) {
            colorTable[i * 3] = (byte) (palette[i] >> 16);
            colorTable[i * 3 + 1] = (byte) (palette[i] >> 8);
            colorTable[i * 3 + 2] = (byte) palette[i];
        }

        Map<Integer, Integer> lookup = new HashMap<>();
        for (int i = 0; i < palette.length; i++) {
            lookup.put(palette[i], i);
        }
        indexBuffer = new byte[count];
        for (int i = 0; i < count; i++) {
            // Exact colors hit the lookup directly. Other colors are matched once by nearest and
            // cached, since many pixels repeat a color.
            Integer index = lookup.get(rgb[i]);
            if (index == null) {
                index = nearest(palette, rgb[i]);
                lookup.put(rgb[i], index);
            }
            // Indices up to 255 are stored as signed bytes, so readers must mask them with 0xFF.
            indexBuffer[i] = (byte) (int) index;
        }
        // Because the RGB bytes are dropped here, prepareFrame must run again before the next
        // buildPalette.
        pixels = null;
    }

    private static int nearest(int[] palette, int c) {
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = (palette[i] >> 16 & 0xFF) - r;
            int dg = (palette[i] >> 8 & 0xFF) - g;
            int db = (palette[i] & 0xFF) - b;
            // Plain squared distance in RGB; ties keep the lower palette index.
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * 反复把像素最多、颜色跨度最大的一组沿最长的通道从加权中位处分开，每组取加权平均色。
     */
    private static int[] medianCut(int[] colors, int[] weights, int max) {
        // Boxes are contiguous ranges of this index array, so splitting a box only re-sorts and
        // divides its range.
        Integer[] order = new Integer[colors.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        int[] starts = new int[max];
        int[] ends = new int[max];
        int boxes = 1;
        starts[0] = 0;
        ends[0] = colors.length;
        while (boxes < max) {
            int pick = -1;
            int pickChannel = 0;
            long pickScore = 0;
            for (int b = 0; b < boxes; b++) {
                // A box with a single color cannot be split.
                if (ends[b] - starts[b] < 2) {
                    continue;
                }
                int[] range = channelRange(colors, order, starts[b], ends[b]);
                long pixelsIn = 0;
                for (int i = starts[b]; i < ends[b]; i++) {
                    pixelsIn += weights[order[i]];
                }
                // The score is the widest channel span times the pixels in the box, so large,
                // spread-out boxes are split first. A box with zero span scores 0 and is never
                // picked.
                long score = (long) range[1] * pixelsIn;
                if (score > pickScore) {
                    pickScore = score;
                    pick = b;
                    pickChannel = range[0];
                }
            }
            // When no box can be split, the palette ends up with fewer than max colors.
            if (pick < 0) {
                break;
            }
            final int shift = 16 - pickChannel * 8;
            Arrays.sort(order, starts[pick], ends[pick], (a, c) -> (colors[a] >> shift & 0xFF) - (colors[c] >> shift & 0xFF));
            long total = 0;
            for (int i = starts[pick]; i < ends[pick]; i++) {
                total += weights[order[i]];
            }
            long half = 0;
            // split always lands between start+1 and end-1, so both halves keep a color. For
            // example, with weights 5,1,1,1 (total 8), half is 5 after the first color and 10 >=
            // 8, so that color is isolated.
            int split = starts[pick] + 1;
            for (int i = starts[pick]; i < ends[pick] - 1; i++) {
                half += weights[order[i]];
                split = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            starts[boxes] = split;
            ends[boxes] = ends[pick];
            ends[pick] = split;
            boxes++;
        }
        int[] palette = new int[boxes];
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0, n = 0;
            for (int i = starts[b]; i < ends[b]; i++) {
                int c = colors[order[i]];
                int w = weights[order[i]];
                r += (long) (c >> 16 & 0xFF) * w;
                g += (long) (c >> 8 & 0xFF) * w;
                bl += (long) (c & 0xFF) * w;
                n += w;
            }
            // Each entry is the pixel-weighted average of its box. n is positive because every box
            // is nonempty and each weight is at least 1.
            palette[b] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
        }
        return palette;
    }

    /** 返回 {通道(0红 1绿 2蓝), 该通道的跨度} */
    private static int[] channelRange(int[] colors, Integer[] order, int from, int to) {
        int[] min = {255, 255, 255};
        int[] max = {0, 0, 0};
        for (int i = from; i < to; i++) {
            int c = colors[order[i]];
            for (int ch = 0; ch < 3; ch++) {
                int v = c >> (16 - ch * 8) & 0xFF;
                min[ch] = Math.min(min[ch], v);
                max[ch] = Math.max(max[ch], v);
            }
        }
        int channel = 0;
        for (int ch = 1; ch < 3; ch++) {
            // The strict comparison makes ties favor red, then green.
            if (max[ch] - min[ch] > max[channel] - min[channel]) {
                channel = ch;
            }
        }
        return new int[]{channel, max[channel] - min[channel]};
    }

    /**
     * 逻辑屏幕描述符，带全局颜色表。
     */
    protected void writeScreenDescriptor() throws IOException {
        writeShort(width);
        writeShort(height);
        // 0x80 flags a global table and 0x70 declares 8-bit color resolution. The low bits give
        // the table size as 2 << (colorDepth - 1), which equals the 1 << colorDepth entries of
        // colorTable.
        outputStream.write(0x80 | 0x70 | (colorDepth - 1));
        outputStream.write(0); // background color index
        outputStream.write(0); // pixel aspect ratio
    }

    protected void writeColorTable() throws IOException {
        outputStream.write(colorTable, 0, colorTable.length);
    }

    /**
     * NETSCAPE2.0 循环扩展。
     */
    protected void writeLoopExtension() throws IOException {
        outputStream.write(0x21);
        outputStream.write(0xFF);
        outputStream.write(11);
        writeString("NETSCAPE2.0");
        outputStream.write(3);
        outputStream.write(1);
        // The repeat count is little-endian, and 0 loops forever.
        writeShort(repeatCount);
        outputStream.write(0);
    }

    /**
     * 帧描述的第一部分：图形控制扩展（帧延时）。
     */
    protected void writeGraphicControlExtension() throws IOException {
        outputStream.write(0x21);
        outputStream.write(0xF9);
        outputStream.write(4);
        outputStream.write(0); // no disposal, no transparency
        writeShort(delay);
        // Transparent color index, unused because the flag is off, followed by the block
        // terminator.
        outputStream.write(0);
        outputStream.write(0);
        frameCount++;
    }

    /**
     * 帧描述的第二部分：图像描述符；不写全局颜色表的帧带局部颜色表，紧随其后写出。
     */
    protected void writeImageDescriptor() throws IOException {
        outputStream.write(0x2C);
        // Every frame covers the whole screen from the top-left corner.
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // The first frame uses the global table, so its packed byte is 0. Later frames flag a
        // local table sized like the global one, and no frame is interlaced.
        outputStream.write(firstFrame ? 0 : 0x80 | (colorDepth - 1));
    }

    protected void writeShort(int value) throws IOException {
        outputStream.write(value & 0xFF);
        outputStream.write(value >> 8 & 0xFF);
    }

    protected void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char is written, which suits ASCII identifiers such as the
            // loop extension's name.
            outputStream.write((byte) s.charAt(i));
        }
    }
}
