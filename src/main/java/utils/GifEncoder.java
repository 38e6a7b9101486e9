/*
 * Streams a GIF to the given OutputStream as frames arrive. start writes the signature, and the
 * first addFrame also writes the screen descriptor and a looping application block. Every addFrame
 * writes a graphic control block, a full-screen image descriptor, a 256-entry local palette and
 * the LZW data, and finish writes the trailer. State consists of the stream, the size fixed by the
 * first frame and the started flag; addFrame before start or after finish returns false.
 */
package utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated, endlessly looping GIF89a: start(out), addFrame(bitmap) per frame (the first
 * frame sets the size), finish(). Each frame gets its own palette of its most frequent colours.
 */
public class GifEncoder {
    /**
     * Frame delay in hundredths of a second, so 20 means 0.2 s per frame.
     */
    private static final int DELAY_CS = 20;
    private OutputStream out;
    private int width, height;
    private boolean started;

    public boolean start(OutputStream os) {
        out = os;
        // A zero width marks that no frame has been written yet, so the first addFrame emits the
        // screen descriptor.
        width = height = 0;
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            // started records whether the signature was written; after a failed write, every frame
            // is refused.
            return started = true;
        } catch (IOException e) {
            return started = false;
        }
    }

    public boolean addFrame(Bitmap bitmap) {
        if (!started || bitmap == null) return false;
        try {
            if (width == 0) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                writeShort(width);
                writeShort(height);
                // Packed flags 0 mean no global table; then the background index and aspect ratio,
                // both 0.
                out.write(new byte[]{0, 0, 0});
                // Application extension header, followed by its 11-byte identifier.
                out.write(new byte[]{0x21, (byte) 0xFF, 11});
                out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                // A 3-byte sub-block: id 1, loop count 0 (little-endian, meaning loop forever),
                // then the terminator.
                out.write(new byte[]{3, 1, 0, 0, 0});
            }
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                // Frames of another size are scaled to the first frame's size.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            int[] palette = new int[256];
            byte[] indexed = new byte[argb.length];
            int transparent = quantize(argb, palette, indexed);
            // Graphic control block of 4 bytes. Flags 9 set the transparency bit and disposal 2
            // (clear to background); the flags are 0 when no pixel is transparent.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) (transparent >= 0 ? 9 : 0)});
            writeShort(DELAY_CS);
            // The transparent index (0 when none is used), the block terminator, then the image
            // separator.
            out.write(new byte[]{(byte) Math.max(transparent, 0), 0, 0x2C});
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // 0x87 means a local table is present, no interlace, and size bits 7 for 256 entries.
            // All 256 slots are written, and unfilled ones are black.
            out.write(0x87);
            for (int c : palette) {
                out.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
            // Minimum code size 8, matching encodeLzw's 256 roots.
            out.write(8);
            writeBlocks(encodeLzw(indexed));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (!started) return false;
        // started is cleared before writing, so even a failed finish ends the session.
        started = false;
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fills palette with up to 255 popular 15-bit colours, maps each pixel to its nearest; returns the transparent index or -1. */
    private static int quantize(int[] argb, int[] palette, byte[] indexed) {
        // One counter per 15-bit colour, with 5 bits per channel.
        int[] counts = new int[32768];
        boolean anyTransparent = false;
        for (int c : argb) {
            // Alpha below 128 counts as transparent and takes no palette slot.
            if ((c >>> 24) < 128) anyTransparent = true;
            else counts[key(c)]++;
        }
        Integer[] keys = new Integer[32768];
        for (int i = 0; i < keys.length; i++) keys[i] = i;
        // Sorts bucket keys by descending count. Boxed Integers are needed for the comparator.
        Arrays.sort(keys, (a, b) -> counts[b] - counts[a]);
        int size = 0;
        // At most 255 colours, so one index is always left for transparency.
        while (size < 255 && counts[keys[size]] > 0) {
            int k = keys[size];
            // Rebuilds 8-bit channels from the 5-bit ones and adds 4 to sit mid-bucket. For
            // example, red key 31 gives 248 + 4 = 252.
            palette[size++] = (k >> 10 << 19) | ((k >> 5 & 31) << 11) | ((k & 31) << 3) | 0x040404;
        }
        // The transparent index is the first unused slot; for example, 40 colours put it at 40.
        int transparent = anyTransparent ? size : -1;
        // Cache from 15-bit key to palette index, so each distinct bucket is searched only once.
        Map<Integer, Byte> nearest = new HashMap<>();
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            if ((c >>> 24) < 128) {
                indexed[i] = (byte) transparent;
                continue;
            }
            final int finalSize = size;
            indexed[i] = nearest.computeIfAbsent(key(c), k -> {
                // Linear search for the smallest squared RGB distance over the filled slots. The
                // first pixel seen in a bucket decides the index for the whole bucket.
                int best = 0, bestDistance = Integer.MAX_VALUE;
                for (int p = 0; p < finalSize; p++) {
                    int dr = (palette[p] >> 16 & 255) - (c >> 16 & 255), dg = (palette[p] >> 8 & 255) - (c >> 8 & 255),
                            db = (palette[p] & 255) - (c & 255), d = dr * dr + dg * dg + db * db;
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = p;
                    }
                }
                return (byte) best;
            });
        }
        return transparent;
    }

    private static int key(int c) {
        // Packs the top 5 bits of red, green and blue into a 15-bit key; for example, white gives
        // 32767.
        return (c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | (c >> 3 & 31);
    }

    /** LZW with 8-bit roots: codes grow from 9 to 12 bits, a clear code when the table is full. */
    static byte[] encodeLzw(byte[] pixels) {
        BitWriter bits = new BitWriter();
        // 256 is the clear code, 257 the end code, and 258 the first free entry.
        int clear = 256, codeSize = 9, next = clear + 2;
        // The key is the prefix code shifted left by 8 plus the next byte; the value is the code
        // of that longer string.
        Map<Integer, Integer> table = new HashMap<>();
        bits.write(clear, codeSize);
        int prefix = -1;
        for (byte b : pixels) {
            int c = b & 0xff;
            if (prefix < 0) {
                prefix = c;
                continue;
            }
            // The current string is extended while it is in the table; otherwise its code is
            // written.
            Integer code = table.get(prefix << 8 | c);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, codeSize);
            if (next < 4096) {
                table.put(prefix << 8 | c, next++);
                // For example, adding entry 512 makes next 513, so later codes are written 10 bits
                // wide. The decoder, one entry behind, widens at the same code.
                if (next > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                // Full table: a clear is written and coding restarts at 9 bits; the decoder resets
                // on the same code.
                bits.write(clear, codeSize);
                table.clear();
                codeSize = 9;
                next = clear + 2;
            }
            // The current byte starts the next string.
            prefix = c;
        }
        // Writes the pending string; empty input produces only the clear and end codes.
        if (prefix >= 0) bits.write(prefix, codeSize);
        bits.write(clear + 1, codeSize);
        return bits.toByteArray();
    }

    /**
     * Packs codes into bytes starting at the least significant bit, the order GIF reads them in.
     */
    private static class BitWriter extends java.io.ByteArrayOutputStream {
        private int datum, count;

        void write(int code, int size) {
            // A code of up to 12 bits plus at most 7 pending bits fits easily in an int.
            datum |= code << count;
            count += size;
            while (count >= 8) {
                write(datum & 0xff);
                datum >>>= 8;
                count -= 8;
            }
        }

        @Override
        public synchronized byte[] toByteArray() {
            // A partial last byte is padded with zero high bits.
            if (count > 0) {
                write(datum & 0xff);
                count = 0;
            }
            return super.toByteArray();
        }
    }

    private void writeBlocks(byte[] data) throws IOException {
        // Data goes out in sub-blocks of at most 255 bytes, followed by a zero-length terminator.
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            out.write(n);
            out.write(data, i, n);
        }
        out.write(0);
    }

    private void writeShort(int value) throws IOException {
        // Low byte first, as GIF stores every 16-bit number.
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }
}
