/*
 * Decodes a compact mesh from a stream: a header, then a length-prefixed body of zigzag varints in
 * which every vertex component and triangle index is delta coded. Each vertex expands to 12
 * floats: a position dequantized into mid ± half, a vector at 3–5 scaled by 1/32767, a vector at
 * 6–8 scaled by 1/127, a ±1 sign at 9, and two values at 10–11 scaled by 1/65535.
 */
package dev.brivilia.ironman43.client;

import java.io.DataInputStream;
import java.io.IOException;

public final class PkmMesh43 {
    public static final int MAGIC = 0x504B4D31;
    public static final int STRIDE = 12;
    public final float[] v;
    public final int[] t;
    public final int n;

    private PkmMesh43(float[] v, int[] t, int n) {
        this.v = v;
        this.t = t;
        this.n = n;
    }

    /**
     * Expects a version int equal to 1, then the vertex count, triangle count, mid, half, and body
     * length. A body too short for the counts throws ArrayIndexOutOfBoundsException rather than
     * IOException.
     */
    public static PkmMesh43 read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != 1) {
            throw new IOException("PKM1 version " + version);
        }
        int n = in.readInt();
        int tris = in.readInt();
        float[] mid = {in.readFloat(), in.readFloat(), in.readFloat()};
        float[] half = {in.readFloat(), in.readFloat(), in.readFloat()};
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        int at = 0;
        float[] v = new float[n * STRIDE];
        int[] prev = new int[12];
        for (int k = 0; k < n; k++) {
            for (int c = 0; c < 12; c++) {
                long x = 0;
                // Varint: 7 bits per byte, low bits first, with the high bit meaning more bytes
                // follow; 0x96 0x01 decodes to 150.
                for (int sh = 0; ; sh += 7) {
                    int b = body[at++] & 255;
                    x |= (long) (b & 127) << sh;
                    if (b < 128) {
                        break;
                    }
                }
                // Zigzag maps 3 to -2 and 4 to 2; prev carries over between vertices, so each
                // value is a delta from the previous vertex's component.
                prev[c] += (int) ((x >>> 1) ^ -(x & 1));
            }
            int o = k * STRIDE;
            for (int j = 0; j < 3; j++) {
                // q = ±32767 lands on the faces of the mid ± half box.
                v[o + j] = mid[j] + half[j] * prev[j] / 32767f;
            }
            v[o + 10] = prev[3] / 65535f;
            v[o + 11] = prev[4] / 65535f;
            v[o + 3] = prev[5] / 32767f;
            v[o + 4] = prev[6] / 32767f;
            v[o + 5] = prev[7] / 32767f;
            v[o + 6] = prev[8] / 127f;
            v[o + 7] = prev[9] / 127f;
            v[o + 8] = prev[10] / 127f;
            v[o + 9] = prev[11] > 0 ? 1 : -1;
        }
        int[] t = new int[3 * tris];
        long pc = 0;
        for (int k = 0; k < t.length; ) {
            long x = 0;
            for (int sh = 0; ; sh += 7) {
                int b = body[at++] & 255;
                x |= (long) (b & 127) << sh;
                if (b < 128) {
                    break;
                }
            }
            // Indices are deltas across the whole index stream, accumulated in a long.
            pc += (x >>> 1) ^ -(x & 1);
            t[k++] = (int) pc;
        }
        return new PkmMesh43(v, t, n);
    }
}
