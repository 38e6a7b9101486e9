/*
 * Parses a GIF byte array into frame records and renders frames on demand. Each record holds the
 * frame's rectangle, palette, disposal, transparency and still-compressed LZW data. read resets
 * all state and fills the list, and advance moves framePointer cyclically. getFrame replays frames
 * into one shared ARGB canvas, from the last rendered frame up to the pointer, and starts again on
 * a blank canvas after the pointer wraps. Pixels are decompressed only when their frame is drawn.
 */
package utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a/89a): read() parses it, advance() steps to the next frame (the first call gives
 * frame 0) and getFrame() renders the current frame composed over the earlier ones by their disposal.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    /**
     * The rectangle ix, iy, iw, ih is in screen pixels. transIndex -1 means no colour is
     * transparent, and colors is the frame's own table or the shared global one.
     */
    private static class Frame {
        int ix, iy, iw, ih, dispose, transIndex = -1, minCodeSize;
        boolean interlace;
        int[] colors;
        byte[] data;
    }

    private final List<Frame> frames = new ArrayList<>();
    private int width, height;
    private int framePointer = -1;
    /**
     * Index of the last frame drawn into canvas, or -1 for a blank canvas. Stepping forward by one
     * therefore draws just one frame.
     */
    private int rendered = -1;
    /**
     * saved holds the canvas as it was before a disposal-3 frame was drawn.
     */
    private int[] canvas, saved;

    public int read(byte[] bytes) {
        frames.clear();
        // Resetting both indexes makes the next getFrame start on a fresh canvas sized by the new
        // header.
        framePointer = rendered = -1;
        try {
            // GIF stores every multi-byte number little-endian.
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            byte[] head = new byte[6];
            in.get(head);
            // Only the first four bytes are compared, so both version suffixes pass.
            if (!new String(head, "US-ASCII").startsWith("GIF8")) return STATUS_FORMAT_ERROR;
            // Masking with 0xffff reads the shorts as unsigned, so sizes up to 65535 are kept.
            width = in.getShort() & 0xffff;
            height = in.getShort() & 0xffff;
            // Screen flags: bit 7 says a global colour table follows, and the low 3 bits give its
            // size.
            int packed = in.get() & 0xff;
            // Skips the background colour index and the aspect ratio byte.
            in.get();
            in.get();
            // The table has 2 << n entries. For example, low bits 7 give 256 colours and 0 gives
            // 2.
            int[] global = (packed & 0x80) != 0 ? colorTable(in, 2 << (packed & 7)) : null;
            // Graphic-control values read from an extension are held until the next image takes
            // them.
            int dispose = 0, transIndex = -1;
            // Blocks are read until the trailer byte. Running past the end throws
            // BufferUnderflowException, which the catch below absorbs.
            for (int block = in.get() & 0xff; block != 0x3B; block = in.get() & 0xff) {
                if (block == 0x21) {
                    int label = in.get() & 0xff;
                    // Graphic control extension: a size byte, flags, a delay (read and discarded),
                    // the transparent index and a terminator.
                    if (label == 0xF9) {
                        in.get();
                        int flags = in.get() & 0xff;
                        // Disposal is bits 2 to 4 of the flags, and bit 0 says the transparent
                        // index is valid.
                        dispose = (flags >> 2) & 7;
                        in.getShort();
                        int index = in.get() & 0xff;
                        transIndex = (flags & 1) != 0 ? index : -1;
                        in.get();
                    } else {
                        // Other extensions, such as comments or application data, are skipped
                        // through their sub-blocks.
                        subBlocks(in);
                    }
                } else if (block == 0x2C) {
                    Frame f = new Frame();
                    f.ix = in.getShort() & 0xffff;
                    f.iy = in.getShort() & 0xffff;
                    f.iw = in.getShort() & 0xffff;
                    f.ih = in.getShort() & 0xffff;
                    int flags = in.get() & 0xff;
                    // Image flags: bit 6 means interlaced, bit 7 means a local colour table
                    // follows, and the low 3 bits give its size.
                    f.interlace = (flags & 0x40) != 0;
                    f.colors = (flags & 0x80) != 0 ? colorTable(in, 2 << (flags & 7)) : global;
                    f.minCodeSize = in.get() & 0xff;
                    f.data = subBlocks(in);
                    f.dispose = dispose;
                    f.transIndex = transIndex;
                    // Control values apply to one image only, so they are cleared once this frame
                    // has taken them.
                    dispose = 0;
                    transIndex = -1;
                    // Codes start at minCodeSize + 1 bits and may not exceed 12, which gives the 2
                    // to 11 range. A frame with no palette at all also fails the whole read.
                    if (f.colors == null || f.minCodeSize < 2 || f.minCodeSize > 11) return STATUS_FORMAT_ERROR;
                    frames.add(f);
                } else {
                    // An unknown block byte ends parsing and keeps the frames read so far.
                    break;
                }
            }
        } catch (Exception e) {
            // a truncated file keeps the frames read so far
        }
        // For example, a valid header with no image blocks, or a zero width or height, is still a
        // format error.
        return frames.isEmpty() || width == 0 || height == 0 ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public void advance() {
        // Wraps around: with 3 frames the pointer runs 0, 1, 2, 0. It stays -1 while no frames
        // exist.
        if (!frames.isEmpty()) framePointer = (framePointer + 1) % frames.size();
    }

    public Bitmap getFrame() {
        if (framePointer < 0) return null;
        // When nothing has been drawn yet or the pointer went back after a wrap, drawing restarts
        // on a cleared canvas, because each frame's image depends on all earlier ones.
        if (rendered < 0 || rendered > framePointer) {
            canvas = new int[width * height];
            rendered = -1;
        }
        while (rendered < framePointer) {
            // The previous frame's disposal is applied only when the next frame is drawn, so a
            // frame's own disposal never affects its own image.
            if (rendered >= 0) dispose(frames.get(rendered));
            Frame f = frames.get(++rendered);
            // The snapshot is taken before drawing, so disposal 3 can bring back what lay under
            // this frame.
            if (f.dispose == 3) saved = canvas.clone();
            draw(f);
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    private void dispose(Frame f) {
        // Disposal 2 clears the frame's rectangle, clipped to the screen, to transparent black
        // (0). Values 0 and 1 leave the canvas as drawn.
        if (f.dispose == 2) {
            for (int y = f.iy; y < Math.min(height, f.iy + f.ih); y++) {
                Arrays.fill(canvas, y * width + f.ix, y * width + Math.min(width, f.ix + f.iw), 0);
            }
        } else if (f.dispose == 3 && saved != null) {
            // The saved array is put back in place of canvas, not copied into it.
            canvas = saved;
        }
    }

    private void draw(Frame f) {
        // One palette index per pixel, iw * ih of them, in the order the rows are stored.
        byte[] pixels = decodeLzw(f.data, f.minCodeSize, f.iw * f.ih);
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1.
        int pass = 1, inc = 8, line = 0;
        for (int i = 0; i < f.ih; i++) {
            int row = i;
            if (f.interlace) {
                // For example, with ih 10: pass 1 gives rows 0 and 8, pass 2 gives 4, pass 3 gives
                // 2 and 6, and pass 4 gives 1, 3, 5, 7 and 9.
                if (line >= f.ih) {
                    pass++;
                    line = pass == 2 ? 4 : pass == 3 ? 2 : 1;
                    inc = pass == 2 ? 8 : pass == 3 ? 4 : 2;
                }
                row = line;
                line += inc;
            }
            int y = f.iy + row;
            // Rows and columns outside the logical screen are clipped.
            if (y >= height) continue;
            for (int x = 0; x < f.iw && f.ix + x < width; x++) {
                // The stored index i is used here, not row, because the data is in stored order
                // while row is the screen position.
                int index = pixels[i * f.iw + x] & 0xff;
                // Transparent pixels and indices past the palette leave the canvas untouched,
                // which lets earlier frames show through.
                if (index != f.transIndex && index < f.colors.length) {
                    canvas[y * width + f.ix + x] = f.colors[index];
                }
            }
        }
    }

    /** GIF's variable-length LZW; codes run from minCodeSize + 1 up to 12 bits. */
    static byte[] decodeLzw(byte[] data, int minCodeSize, int count) {
        // out is sized by the caller's pixel count; when the data runs short, the remaining
        // entries stay at index 0.
        byte[] out = new byte[count];
        // Dictionary: each code is a prefix code plus one final byte. 4096 entries cover every
        // 12-bit code.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // A string is unwound backwards onto this stack. One extra slot covers the byte pushed
        // when a code refers to the entry still being defined.
        byte[] stack = new byte[4097];
        // For example, minCodeSize 8 gives clear 256, end 257, first free code 258, and codes 9
        // bits wide.
        int clear = 1 << minCodeSize;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1, available = clear + 2;
        int old = -1, first = 0, datum = 0, bits = 0, pos = 0, n = 0;
        while (n < count) {
            while (bits < codeSize) {
                if (pos >= data.length) return out;
                // Bytes are fed into datum from the low end, because GIF packs codes starting at
                // the least significant bit.
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & mask;
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                // A clear code resets the width and the table, and the next code is then read as a
                // plain root.
                codeSize = minCodeSize + 1;
                mask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // An end code or a code not yet defined stops decoding.
            if (code == clear + 1 || code > available) break;
            // The first code after a clear is a root and adds no entry.
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, sp = 0;
            // A code equal to available names the string being defined right now: the previous
            // string plus its own first byte.
            if (code == available) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // The loop follows prefixes back to a root while pushing suffixes, and popping then
            // yields the bytes in order.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            // The new entry is the previous string plus the first byte of the current one. At 4096
            // the table stops growing until a clear.
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // For example, at width 9 (mask 511), once available reaches 512 the width becomes
                // 10 and the mask 1023.
                if ((available & mask) == 0 && available < 4096) {
                    codeSize++;
                    mask += available;
                }
            }
            // old keeps the code as read, not the one replaced above for a self-referring code.
            old = in;
            while (sp > 0 && n < count) out[n++] = stack[--sp];
        }
        return out;
    }

    private static int[] colorTable(ByteBuffer in, int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is three bytes, red, green and blue, packed into opaque ARGB.
            colors[i] = 0xFF000000 | (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
        }
        return colors;
    }

    private static byte[] subBlocks(ByteBuffer in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Sub-blocks are length-prefixed, up to 255 bytes each, and end with a zero length. Their
        // payloads are joined.
        for (int size = in.get() & 0xff; size > 0; size = in.get() & 0xff) {
            byte[] block = new byte[size];
            in.get(block);
            out.write(block, 0, size);
        }
        return out.toByteArray();
    }
}
