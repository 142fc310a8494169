/*
 * Decodes compressed mesh files back into the byte layout of their source format. open reads the
 * first four bytes and routes the stream to gzip, to the raw-LZMA path (lzma and the Lzma range
 * decoder) or to the MZ43 path (decode). decode parses the header into a Head, builds the rANS
 * Tables and the In reader, then drives a Dec. The Dec rebuilds connectivity and attributes with
 * traverse (using the Front edge set) or ordered, and geoPass then fills the normal and tangent
 * channels that Geo predicts from the decoded triangles. Out.write serialises the attribute array
 * and indices according to the header's format id.
 */
package dev.brivilia.ironman43.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decoder for MZ43 compressed meshes and raw-LZMA MZL1 files. Rebuilds the original mesh bytes
 * in the source format recorded in the header.
 */
public final class MeshZ43 {

	/**
	 * Static entry points only; the class is never instantiated.
	 */
	private MeshZ43() {}

	/**
	 * Compared against the first four bytes, read big-endian, in open and decode.
	 */
	public static final int MAGIC = 0x4D5A3433;	// "MZ43"
	public static final int MAGIC_LZMA = 0x4D5A4C31;	// "MZL1" — raw LZMA

	/**
	 * Opens a mesh stream: gzip is unwrapped, MZ43 and MZL1 are decoded into memory, anything
	 * else is rejected.
	 */
	public static InputStream open(final InputStream raw) throws IOException {
		// The buffer supports mark/reset, so the four sniffed bytes are pushed back and each
		// decoder sees the stream from its first byte, magic included.
		final BufferedInputStream in = new BufferedInputStream(raw, 65536);
		// Keeps the next four reads rewindable. A stream shorter than four bytes gives -1 for the
		// missing reads, which makes m equal -1 so it matches no magic.
		in.mark(8);
		final int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
		in.reset();
		// Gzip is recognised by its two-byte signature alone, and the unwrapped stream is returned
		// without further decoding.
		if (b0 == 0x1F && b1 == 0x8B)
			return new GZIPInputStream(in, 65536);
		// Packs the four bytes big-endian. For example, bytes 0x4D 0x5A 0x34 0x33 give 0x4D5A3433.
		final int m = b0 << 24 | b1 << 16 | b2 << 8 | b3;
		// The whole remaining input, magic included, is loaded into memory because decode needs
		// random access to the full buffer.
		if (m == MAGIC)
			return new java.io.ByteArrayInputStream(decode(in.readAllBytes()));
		if (m == MAGIC_LZMA)
			return new java.io.ByteArrayInputStream(lzma(in.readAllBytes()));
		throw new IOException("not a mesh file");
	}

	// ===================================================================== decode

	// format ids
	public static final int F_CLP2C = 1, F_CLP2F = 2, F_FLOAT = 3, F_PKM1 = 4, F_PIECE = 5, F_MULTI = 6;

	// attribute codes in a piece channel map
	public static final int FX = 0, FN = 3, FT = 6, FW = 9, FU = 10, FE = 12;

	// connectivity modes
	public static final int M_TRAVERSE = 0, M_ORDER = 1;

	// header flags
	public static final int ROT_HAND = 1, ROT_ALL = 2, GEO_N = 4, GEO_WELD = 8, GEO_T = 16;

	// token classes 0..6; class 7 is the context used when there is no previous vertex
	public static final int NCLS = 7;

	/*
	 * LZMA1, raw: an MZL1 file holds the magic, the big-endian output length, the LZMA
	 * properties byte, and the range-coded stream from offset 13.
	 */
	public static byte[] lzma(final byte[] f) throws IOException {
		// Eighteen bytes is the 13-byte header plus the five bytes the range coder reads when it
		// is primed.
		if (f.length < 18 || ((f[0] & 0xFF) << 24 | (f[1] & 0xFF) << 16 | (f[2] & 0xFF) << 8 | f[3] & 0xFF) != MAGIC_LZMA)
			throw new IOException("not an MZL1 mesh");
		// The output length is big-endian at bytes 4 to 7. A value with the top bit set is
		// negative and is rejected.
		final int n = (f[4] & 0xFF) << 24 | (f[5] & 0xFF) << 16 | (f[6] & 0xFF) << 8 | f[7] & 0xFF;
		if (n < 0)
			throw new IOException("MZL1 length " + n);
		// The properties byte sits at offset 8. Bytes 9 to 12 are never read, because decoding
		// starts at offset 13.
		return new Lzma(f, 13, f[8] & 0xFF).decode(n);
	}

	/**
	 * Range decoder with adaptive bit models. decode(n) produces exactly n bytes or throws.
	 */
	static final class Lzma {

		final byte[] src;

		/**
		 * at indexes the next byte of src. range and code are the coder interval and value,
		 * treated as unsigned 32-bit numbers.
		 */
		int at, range, code;

		/**
		 * lc is the number of previous-byte bits used as literal context, lp the number of
		 * position bits for literals, and pb the number of position bits for the match and length
		 * models.
		 */
		final int lc, lp, pb;

		// probability models; every one starts at the mid-point
		final short[] isMatch = new short[192], isRep = new short[12], isRepG0 = new short[12], isRepG1 = new short[12], isRepG2 = new short[12],
				isRep0Long = new short[192], posSlot = new short[256], posSpecial = new short[114], align = new short[16],
				lit;

		/**
		 * Each length model is laid out as follows. Index 0 is the first choice bit and index 1
		 * the second. Index 2 plus posState times 8 holds the 3-bit low trees, 0x82 plus posState
		 * times 8 the mid trees, and 0x102 the 8-bit high tree. The high tree ends at 0x102 + 256
		 * = 514.
		 */
		final short[] len = new short[514], repLen = new short[514];

		/**
		 * The properties byte is (pb * 5 + lp) * 9 + lc, so it must stay below 225. For example,
		 * 93 gives lc 3, lp 0 and pb 2.
		 */
		Lzma(final byte[] src, final int at, final int props) throws IOException {
			if (props >= 225)
				throw new IOException("LZMA properties " + props);
			this.lc = props % 9;
			this.lp = props / 9 % 5;
			this.pb = props / 45;
			// There are 0x300 models per literal context and 2^(lc+lp) contexts. For example, lc 3
			// and lp 0 give 0x300 << 3 = 6144 entries.
			this.lit = new short[0x300 << this.lc + this.lp];
			// Probabilities use an 11-bit scale, so 0x400 is one half.
			for (final short[] a : new short[][] { this.isMatch, this.isRep, this.isRepG0, this.isRepG1, this.isRepG2, this.isRep0Long, this.posSlot, this.posSpecial, this.align, this.lit, this.len, this.repLen })
				java.util.Arrays.fill(a, (short) 0x400);
			this.src = src;
			this.at = at;
			// -1 is 0xFFFFFFFF as an unsigned value, the full interval.
			this.range = -1;
			// The first of the five priming bytes is shifted out of the 32-bit code, so only the
			// last four remain.
			for (int i = 0; i < 5; i++)
				this.code = this.code << 8 | this.next();
		}

		/**
		 * Past the end of src, returns zero for up to eight extra reads and throws on the ninth,
		 * which covers the coder's look-ahead at the stream's end.
		 */
		int next() throws IOException {
			if (this.at < this.src.length)
				return this.src[this.at++] & 0xFF;
			if (++this.at > this.src.length + 8)
				throw new IOException("MZL1 stream cut short");
			return 0;
		}

		/**
		 * Decodes one bit with model p[i]. bound is (range >>> 11) * p[i]. A code below bound
		 * gives 0, keeps range as bound, and moves p toward 0x800 by 1/32 of the gap. For example,
		 * 0x400 becomes 0x420. Otherwise the bit is 1, bound is subtracted from both range and
		 * code, and p moves toward 0. The code renormalises one byte at a time when the top byte
		 * of range is empty.
		 */
		int bit(final short[] p, final int i) throws IOException {
			final int v = p[i], bound = (this.range >>> 11) * v;
			final int b;
			// Flipping the sign bits turns the signed comparison into an unsigned one.
			if ((this.code ^ 0x80000000) < (bound ^ 0x80000000)) {
				this.range = bound;
				p[i] = (short) (v + (0x800 - v >>> 5));
				b = 0;
			} else {
				this.range -= bound;
				this.code -= bound;
				p[i] = (short) (v - (v >>> 5));
				b = 1;
			}
			if ((this.range & 0xFF000000) == 0) {
				this.code = this.code << 8 | this.next();
				this.range <<= 8;
			}
			return b;
		}

		/**
		 * Decodes n bits at a fixed probability of one half, most significant first. When code is
		 * below the halved range, t is 1 and the bit is 0. Otherwise the mask t - 1 is all ones,
		 * so range is subtracted from code and the bit is 1.
		 */
		int direct(int n) throws IOException {
			int r = 0;
			for (; n > 0; n--) {
				this.range >>>= 1;
				final int t = this.code - this.range >>> 31;
				this.code -= this.range & t - 1;
				r = r << 1 | 1 - t;
				if ((this.range & 0xFF000000) == 0) {
					this.code = this.code << 8 | this.next();
					this.range <<= 8;
				}
			}
			return r;
		}

		/**
		 * Bit-tree decode, most significant bit first. m starts at 1 and indexes base + m on the
		 * way down, and the leading 1 is stripped at the end. For example, with 3 bits, reading 1,
		 * 0, 1 walks m through 3, 6 and 13, and 13 - 8 = 5.
		 */
		int tree(final short[] p, final int base, final int bits) throws IOException {
			int m = 1;
			for (int i = 0; i < bits; i++)
				m = m << 1 | this.bit(p, base + m);
			return m - (1 << bits);
		}

		/**
		 * Walks the same tree as tree, but assembles the bits least significant first. For
		 * example, reading 1, 1, 0 gives s = 1 | 2 = 3.
		 */
		int reverse(final short[] p, final int base, final int bits) throws IOException {
			int m = 1, s = 0;
			for (int i = 0; i < bits; i++) {
				final int b = this.bit(p, base + m);
				m = m << 1 | b;
				s |= b << i;
			}
			return s;
		}

		/**
		 * Returns 0 to 271. Low lengths 0 to 7 use a per-posState tree, mid lengths 8 to 15
		 * likewise, and high lengths 16 to 271 share one 8-bit tree. Callers add 2.
		 */
		int length(final short[] p, final int posState) throws IOException {
			if (this.bit(p, 0) == 0)
				return this.tree(p, 2 + (posState << 3), 3);
			if (this.bit(p, 1) == 0)
				return 8 + this.tree(p, 0x82 + (posState << 3), 3);
			return 16 + this.tree(p, 0x102, 8);
		}

		/**
		 * state ranges over 0 to 11, and values below 7 mean the last packet was a literal. rep0
		 * to rep3 are the four most recent distances stored minus one, so a copy reads out[pos -
		 * rep0 - 1]. prev is the last byte written.
		 */
		byte[] decode(final int n) throws IOException {
			final byte[] out = new byte[n];
			int pos = 0, state = 0, rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0, prev = 0;
			final int pbMask = (1 << this.pb) - 1, lpMask = (1 << this.lp) - 1;
			while (pos < n)
				if (this.bit(this.isMatch, (state << 4) + (pos & pbMask)) == 0) {
					int s = 1;
					// Selects one 0x300-entry literal coder from the low lp bits of pos and the
					// top lc bits of prev. For example, with lc 3, lp 0 and prev 0xA7, 0xA7 >>> 5
					// = 5, so base is 0xF00.
					final int base = 0x300 * (((pos & lpMask) << this.lc) + (prev >>> 8 - this.lc));
					// After a match, the byte at distance rep0 predicts each bit through the
					// models at offset 0x100 or 0x200. Once a decoded bit disagrees with it, the
					// plain loop below finishes the byte.
					if (state >= 7) {	// matched literal, predicted on the byte `rep0+1` back
						int mb = out[pos - rep0 - 1] & 0xFF;
						do {
							final int mbit = mb >> 7 & 1;
							mb <<= 1;
							final int b = this.bit(this.lit, base + (1 + mbit << 8) + s);
							s = s << 1 | b;
							if (mbit != b)
								break;
						} while (s < 0x100);
					}
					// s carries a leading 1 above the bits decoded so far, so the loop stops once
					// 8 bits are gathered and the low byte is the literal.
					while (s < 0x100)
						s = s << 1 | this.bit(this.lit, base + s);
					prev = s & 0xFF;
					out[pos++] = (byte) prev;
					// Moves state back toward the literal states. For example, 5 becomes 2, 8
					// becomes 5, and 10 becomes 4.
					state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
				} else {
					final int l;
					// A repeated match reuses one of the four stored distances instead of decoding
					// a new one.
					if (this.bit(this.isRep, state) == 1) {
						if (this.bit(this.isRepG0, state) == 0)
							if (this.bit(this.isRep0Long, (state << 4) + (pos & pbMask)) == 0) {
								// Checked before the read, because rep0 may point before the start
								// of the output.
								if (rep0 >= pos)
									throw new IOException("MZL1 data corrupt");
								state = state < 7 ? 9 : 11;
								prev = out[pos - rep0 - 1] & 0xFF;
								out[pos++] = (byte) prev;
								continue;
							} else {
							/* rep0 match: a length follows */ }
						else {
							// The chosen older distance moves to rep0 and the ones before it shift
							// down one place. For example, choosing rep2 gives rep0 = old rep2,
							// rep1 = old rep0 and rep2 = old rep1, while rep3 is kept.
							final int d;
							if (this.bit(this.isRepG1, state) == 0)
								d = rep1;
							else {
								if (this.bit(this.isRepG2, state) == 0)
									d = rep2;
								else {
									d = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = d;
						}
						// Repeated-match lengths run from 2 to 273.
						l = 2 + this.length(this.repLen, pos & pbMask);
						state = state < 7 ? 8 : 11;
					} else {
						// A fresh match pushes the distance history down, and the new rep0 is
						// decoded below.
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						l = 2 + this.length(this.len, pos & pbMask);
						state = state < 7 ? 7 : 10;
						// The slot model is chosen by length: lengths 2, 3 and 4 use contexts 0, 1
						// and 2, and longer ones share context 3, with 64 entries each.
						final int slot = this.tree(this.posSlot, Math.min(l - 2, 3) << 6, 6);
						// Slots from 4 up encode (2 | low slot bit) << bits plus bits more bits.
						// For example, slot 9 has bits 3 and base 24, giving 24 to 31. Below slot
						// 14 all those bits are modelled. From slot 14 up, the upper bits are
						// direct and the low four use align. For example, slot 14 gives 128 plus
						// direct(2) << 4 plus 4 align bits.
						if (slot >= 4) {
							final int bits = (slot >> 1) - 1;
							rep0 = (2 | slot & 1) << bits;
							if (slot < 14)
								rep0 += this.reverse(this.posSpecial, rep0 - slot - 1, bits);
							else {
								rep0 += this.direct(bits - 4) << 4;
								rep0 += this.reverse(this.align, 0, 4);
							}
						} else
							rep0 = slot;
					}
					// Rejects a distance before the start of the output, including any negative
					// value, and a length that would run past n.
					if (rep0 < 0 || rep0 >= pos || l > n - pos)
						throw new IOException("MZL1 data corrupt");
					// Copies byte by byte, so an overlapping copy repeats recent output. For
					// example, rep0 0 with l 5 writes the last byte five more times.
					for (int k = 0; k < l; k++, pos++)
						out[pos] = out[pos - rep0 - 1];
					// Keeps prev equal to the last output byte, which the next literal uses as
					// context.
					prev = out[pos - 1] & 0xFF;
				}
			return out;
		}
	}

	/** Per-format attribute channel layout. */
	public static final class Layout {

		/**
		 * Format id, which decides how many tangent channels there are and whether the two pad
		 * channels exist.
		 */
		public final int fmt;

		/**
		 * Bit widths of the octahedral grids. A grid's radius is 2^(bits-1) - 1, for example 127
		 * for 8 bits.
		 */
		public final int nrmBits, tanBits;

		// Channel offsets into a vertex's attribute record: position at 0, UV at 3, the
		// octahedral normal pair at 5, then tangent, handedness, the two CLP2C pad channels and
		// the extra channels.
		public final int pos = 0, uv = 3, nrm = 5, nrmN, tan, tanN, hand, pad6, pad18, dirEnd, ext, extN;

		/**
		 * Record stride in attr, and the number of rANS attribute channels.
		 */
		public final int c;	// total attribute channels

		/**
		 * Full v1 layout: a tangent is present and there are no extra channels.
		 */
		public Layout(final int fmt, final int nrmBits, final int tanBits) {
			this(fmt, nrmBits, tanBits, true, 0);
		}

		/**
		 * Channels are placed in a fixed order. With a tangent, CLP2C gives tan 7, tanN 3, hand
		 * 10, pad6 11, pad18 12 and c 13. FLOAT gives tan 7, tanN 2, hand 9 and c 10. A piece
		 * layout without a tangent and with two extras gives hand -1, ext 7 and c 9.
		 */
		public Layout(final int fmt, final int nrmBits, final int tanBits, final boolean hasTan, final int extras) {
			this.fmt = fmt;
			this.nrmBits = nrmBits;
			this.tanBits = tanBits;
			this.nrmN = 2;

			this.tan = this.nrm + this.nrmN;
			// CLP2C and PKM1 store the tangent as three byte components; the other formats store
			// an octahedral pair.
			this.tanN = !hasTan ? 0 : fmt == F_CLP2C || fmt == F_PKM1 ? 3 : 2;
			this.dirEnd = this.tan + this.tanN;
			// hand is -1 when there is no tangent, and no handedness channel is allocated.
			this.hand = hasTan ? this.dirEnd : -1;
			int nx = hasTan ? this.hand + 1 : this.dirEnd;
			if (fmt == F_CLP2C) {
				this.pad6 = nx++;
				this.pad18 = nx++;
			} else
				this.pad6 = this.pad18 = -1;
			this.ext = nx;
			this.extN = extras;
			this.c = nx + extras;
		}
	}

	// zigzag / tokenizer / class index
	public static int zz(final int v) {
		// Zigzag maps signed values to unsigned ones: 0, -1, 1, -2 become 0, 1, 2, 3, and -3
		// becomes 5.
		return v << 1 ^ v >> 31;
	}

	public static int unzz(final int z) {
		// Inverse of zz. For example, 5 gives 2 ^ -1 = -3.
		return z >>> 1 ^ -(z & 1);
	}

	/** zigzag value -> token: values below 16 are their own token, larger ones code the bit length and the bit below the top. */
	public static int token(final int z) {
		if (z < 16)
			return z;
		// k is the index of the top bit of z. For example, z = 100 has k 6 and bit 5 set, so the
		// token is 16 + 4 + 1 = 21.
		final int k = 31 - Integer.numberOfLeadingZeros(z);
		return 16 + (k - 4 << 1) + (z >>> k - 1 & 1);
	}

	/** raw value bits a token is followed by in the code stream. */
	public static int extraBits(final int tok) {
		// Equals k - 1, the bits below the two that the token fixes. For example, token 21 is
		// followed by 5 raw bits.
		return tok < 16 ? 0 : (tok - 16 >> 1) + 3;
	}

	/** zigzag bucket of a token: small -> big magnitudes expected. */
	static final byte[] CLS = new byte[80];

	static {
		// Token 0 is class 0, 1 to 2 class 1, 3 to 6 class 2, 7 to 15 class 3, 16 to 21 class 4
		// (values 16 to 127), 22 to 27 class 5 (128 to 1023), and anything larger class 6.
		for (int t = 0; t < CLS.length; t++)
			CLS[t] = (byte) (t == 0 ? 0 : t <= 2 ? 1 : t <= 6 ? 2 : t <= 15 ? 3 : t <= 21 ? 4 : t <= 27 ? 5 : 6);
	}

	public static int cls(final int tok) {
		// Tokens of 80 or more take the last entry, class 6.
		return CLS[Math.min(tok, CLS.length - 1)];
	}

	/** Octahedral direction decode of a code pair on the m grid; a zero vector gives +z. */
	public static void octDec(final int a, final int b, final int m, final double[] out) {
		// Scales the codes to [-1, 1] and takes z as 1 - |x| - |y|. For example, a = m and b = 0
		// give (1, 0, 0). In the lower hemisphere x and y are folded while z keeps its negative
		// value, and the result is normalised.
		double x = (double) a / m, y = (double) b / m;
		final double z = 1 - Math.abs(x) - Math.abs(y);
		if (z < 0) {
			// lower hemisphere: fold back across the diagonals
			final double nx = (1 - Math.abs(y)) * (x >= 0 ? 1 : -1), ny = (1 - Math.abs(x)) * (y >= 0 ? 1 : -1);
			x = nx;
			y = ny;
		}
		final double l = Math.sqrt(x * x + y * y + z * z);
		if (l < 1e-30) {
			out[0] = 0;
			out[1] = 0;
			out[2] = 1;
			return;
		}
		out[0] = x / l;
		out[1] = y / l;
		out[2] = z / l;
	}

	// ------------------------------------------------------------ rANS decode

	/** One context table: draw `sym` with freq[sym], cum[sym]. */
	static final class Table {

		/**
		 * freq must sum to 4096, which decode checks. cum[s] is where symbol s starts, and sym
		 * maps each of the 4096 slots to its symbol. For example, freq {1024, 3072} sends slots 0
		 * to 1023 to symbol 0 and the rest to 1.
		 */
		final int[] freq, cum;

		final short[] sym = new short[4096];

		Table(final int[] freq) {
			this.freq = freq;
			this.cum = new int[freq.length + 1];
			for (int s = 0; s < freq.length; s++) {
				this.cum[s + 1] = this.cum[s] + freq[s];
				for (int k = this.cum[s]; k < this.cum[s + 1]; k++)
					this.sym[k] = (short) s;
			}
		}
	}

	/** rANS decoder over the byte stream plus a packed raw-bit stream. */
	static final class In {

		final byte[] buf;

		/**
		 * Next unread byte of buf.
		 */
		int at;

		/**
		 * rANS state, kept at or above 2^23 after every get.
		 */
		int x;

		final byte[] bits;

		int bitAt;

		/**
		 * Bits are consumed least significant first from acc, which holds accN valid bits.
		 */
		long acc;

		int accN;

		In(final byte[] buf, final int at, final byte[] bits) {
			this.buf = buf;
			this.at = at;
			// The state is primed from four big-endian bytes, which is why decode requires a code
			// stream of at least four bytes.
			this.x = (buf[at] & 0xFF) << 24 | (buf[at + 1] & 0xFF) << 16 | (buf[at + 2] & 0xFF) << 8 | buf[at + 3] & 0xFF;
			this.at += 4;
			this.bits = bits;
		}

		int get(final Table t) {
			// The low 12 bits pick a slot within the 4096 total. The state then becomes freq * (x
			// >>> 12) + slot - cum and is refilled a byte at a time while below 2^23. For example,
			// x 0x01000500 with the table above has slot 1280, symbol 1, and new x 3072 * 4096 +
			// 256.
			final int slot = this.x & 4095, s = t.sym[slot];
			this.x = t.freq[s] * (this.x >>> 12) + slot - t.cum[s];
			while (this.x < 1 << 23)
				this.x = this.x << 8 | this.buf[this.at++] & 0xFF;
			return s;
		}

		/**
		 * Returns the next n raw bits, loading whole bytes as needed. For example, with byte 0xB4,
		 * raw(3) returns 4 and leaves 22 in acc with accN 5.
		 */
		int raw(final int n) {
			if (n == 0)
				return 0;
			while (this.accN < n) {
				this.acc |= (long) (this.bits[this.bitAt++] & 0xFF) << this.accN;
				this.accN += 8;
			}
			final int v = (int) (this.acc & (1L << n) - 1);
			this.acc >>>= n;
			this.accN -= n;
			return v;
		}

		/** Draws a token and expands it to its value. */
		int value(final Table t) {
			return this.valueOf(this.get(t));
		}

		/**
		 * Rebuilds the zigzag value from the token's top-bit position, the bit below it and the
		 * raw bits. For example, token 21 gives 64 | 32 | raw(5), and raw 4 gives 100.
		 */
		int valueOf(final int tok) {	// given the already-drawn token
			if (tok < 16)
				return tok;
			final int k = (tok - 16 >> 1) + 4;
			return 1 << k | (tok - 16 & 1) << k - 1 | this.raw(k - 1);
		}
	}

	// ------------------------------------------------------------- context ids

	/**
	 * Context ids: 19 fixed (more, seed, back-ref, attach, orientation, op, rotation,
	 * ordered-mode corner / back / forward), then 8 classes per attribute channel.
	 */
	public static final class Ctx {

		/**
		 * ATTACH uses slots 3 and 4, selected by the previous attach symbol. OP uses 6 to 9,
		 * selected by the previous op. ROT uses 10 to 12, selected by the previous rotation.
		 * OCORNER uses 13 to 16, selected by the corner's position in the face.
		 */
		public static final int MORE = 0, SEED = 1, BACK = 2, ATTACH = 3, ORIENT = 5, OP = 6, ROT = 10, OCORNER = 13, OBACK = 17, OFWD = 18,
				ATTR = 19;

		/**
		 * Each channel has 8 slots: token classes 0 to 6, and 7 for the first vertex. For example,
		 * channel 5 with class 2 is 19 + 40 + 2 = 61.
		 */
		public static int attr(final int k, final int cls) {
			return 19 + k * 8 + cls;
		}

		public static int count(final int channels) {
			return 19 + channels * 8;
		}
	}

	// ----------------------------------------------------------------- edge front

	/**
	 * Directed edge front over vertex indices: the open boundary of the region decoded so far,
	 * kept as linked in/out edge lists per vertex and updated as triangles are emitted.
	 */
	public static final class Front {

		// edges as parallel arrays, linked lists for adjacency (idx -1 = end)
		int[] from, to, nOut, nIn;

		/**
		 * Heads of each vertex's outgoing and incoming edge lists. New edges are pushed at the
		 * head, so walks see the newest first.
		 */
		final int[] headOut, headIn;

		/**
		 * free chains removed edges through nOut for reuse. used counts the slots ever handed out.
		 */
		int free = -1, used;

		public Front(final int n, final int cap) {
			this.headOut = new int[n];
			this.headIn = new int[n];
			java.util.Arrays.fill(this.headOut, -1);
			java.util.Arrays.fill(this.headIn, -1);
			// At least 16 slots, so doubling in add never starts from zero.
			final int c = Math.max(cap, 16);
			this.from = new int[c];
			this.to = new int[c];
			this.nOut = new int[c];
			this.nIn = new int[c];
		}

		/** -> edge id, or -1. */
		public int find(final int p, final int q) {
			// Only matches the direction p to q, walking p's outgoing list.
			for (int e = this.headOut[p]; e >= 0; e = this.nOut[e])
				if (this.to[e] == q)
					return e;
			return -1;
		}

		/**
		 * Unlinks the edge from both lists, each in time linear in that vertex's list length.
		 */
		void remove(final int e) {
			final int p = this.from[e], q = this.to[e];
			// unlink from out-list of p
			if (this.headOut[p] == e)
				this.headOut[p] = this.nOut[e];
			else
				for (int f = this.headOut[p]; f >= 0; f = this.nOut[f])
					if (this.nOut[f] == e) {
						this.nOut[f] = this.nOut[e];
						break;
					}
			if (this.headIn[q] == e)
				this.headIn[q] = this.nIn[e];
			else
				for (int f = this.headIn[q]; f >= 0; f = this.nIn[f])
					if (this.nIn[f] == e) {
						this.nIn[f] = this.nIn[e];
						break;
					}
			// recycle node
			this.nOut[e] = this.free;
			this.free = e;
		}

		void add(final int p, final int q) {
			final int e;
			if (this.free >= 0) {
				e = this.free;
				this.free = this.nOut[e];
			} else {
				// All four parallel arrays double together so edge ids stay valid.
				if (this.used == this.from.length) {	// grow
					final int c = this.used * 2;
					this.from = java.util.Arrays.copyOf(this.from, c);
					this.to = java.util.Arrays.copyOf(this.to, c);
					this.nOut = java.util.Arrays.copyOf(this.nOut, c);
					this.nIn = java.util.Arrays.copyOf(this.nIn, c);
				}
				e = this.used++;
			}
			this.from[e] = p;
			this.to[e] = q;
			this.nOut[e] = this.headOut[p];
			this.headOut[p] = e;
			this.nIn[e] = this.headIn[q];
			this.headIn[q] = e;
		}

		/** Toggles an edge: removes it if present in either direction, else adds p -> q; true if added. */
		public boolean edge(final int p, final int q) {
			// A loop edge is never stored.
			if (p == q)
				return false;
			// An edge shared by two triangles appears in opposite directions, so the reverse is
			// tested first to close the front where a triangle meets it.
			int e = this.find(q, p);
			if (e < 0)
				e = this.find(p, q);
			if (e >= 0) {
				this.remove(e);
				return false;
			}
			this.add(p, q);
			return true;
		}

		/** Most recently added front neighbour of x other than y: an in-neighbour, or an
		 * out-neighbour when flipped; -1 if none. */
		public int left(final int x, final int y, final boolean flipped) {
			if (!flipped) {
				for (int e = this.headIn[x]; e >= 0; e = this.nIn[e])
					if (this.from[e] != y)
						return this.from[e];
			} else {
				for (int e = this.headOut[x]; e >= 0; e = this.nOut[e])
					if (this.to[e] != y)
						return this.to[e];
			}
			return -1;
		}

		/** Most recently added front neighbour of y other than x: an out-neighbour, or an
		 * in-neighbour when flipped; -1 if none. */
		public int right(final int x, final int y, final boolean flipped) {
			if (!flipped) {
				for (int e = this.headOut[y]; e >= 0; e = this.nOut[e])
					if (this.to[e] != x)
						return this.to[e];
			} else {
				for (int e = this.headIn[y]; e >= 0; e = this.nIn[e])
					if (this.from[e] != x)
						return this.from[e];
			}
			return -1;
		}
	}

	/**
	 * Geometry prediction for the normal and tangent channels (flags GEO_N, GEO_T): they are
	 * derived from the decoded triangles, positions and UVs, and only the residual against
	 * that derivation is coded.
	 */
	public static final class Geo {

		private Geo() {
		}

		// ---- float read-back of the quantized positions and UVs

		public static double[] positions(final Head h, final int[] A, final int n) {
			// Per-axis step: fstep for float sources, otherwise k * half / 32767. For example, k 2
			// and half 1.0 give 2 / 32767. mid is not added, since only differences are used
			// downstream.
			final int C = h.lay.c;
			final double[] s = new double[3];
			for (int a = 0; a < 3; a++)
				s[a] = h.fmt == F_FLOAT ? h.fstep[a] : (double) h.k[a] * h.half[a] / 32767;
			final double[] P = new double[3 * n];
			for (int v = 0; v < n; v++)
				for (int a = 0; a < 3; a++)
					P[3 * v + a] = A[v * C + a] * s[a];
			return P;
		}

		public static double[] uvs(final Head h, final int[] A, final int n) {
			// uvMode 0 treats UV codes as 16-bit fractions of 65535. Otherwise each code is scaled
			// by uvStep from uvLo.
			final int C = h.lay.c, k = h.lay.uv;
			final double[] U = new double[2 * n];
			for (int v = 0; v < n; v++)
				for (int a = 0; a < 2; a++)
					U[2 * v + a] = h.uvMode == 0 ? A[v * C + k + a] / 65535.0 : h.uvLo[a] + A[v * C + k + a] * (double) h.uvStep[a];
			return U;
		}

		// ---- fan-triangulate quads into triangle triples (quad = fan {a,b,c,d} -> {abc, acd})

		static int[] triangles(final int[] T, final int t, final int kc) {
			// Triangles are returned as the same array without copying. Quads are split into (a,
			// b, c) and (a, c, d).
			if (kc == 3)
				return T;
			final int[] r = new int[6 * t];
			for (int f = 0; f < t; f++) {
				final int o = 4 * f;
				r[6 * f] = T[o];
				r[6 * f + 1] = T[o + 1];
				r[6 * f + 2] = T[o + 2];
				r[6 * f + 3] = T[o];
				r[6 * f + 4] = T[o + 2];
				r[6 * f + 5] = T[o + 3];
			}
			return r;
		}

		// ---- octahedral direction encode onto the m grid; a zero vector gives (0, 0)

		public static void oct(final double x, final double y, final double z, final int m, final int[] out, final int o) {
			// Projects onto the L1 unit octahedron, folds the lower hemisphere, and rounds to the
			// m grid. For example, (0, 0, -1) folds to (m, m).
			final double l1 = Math.abs(x) + Math.abs(y) + Math.abs(z);
			if (l1 < 1e-300) {
				out[o] = 0;
				out[o + 1] = 0;
				return;
			}
			double u = x / l1, v = y / l1;
			if (z < 0) {
				final double nu = (1 - Math.abs(v)) * (u >= 0 ? 1 : -1), nv = (1 - Math.abs(u)) * (v >= 0 ? 1 : -1);
				u = nu;
				v = nv;
			}
			out[o] = (int) Math.round(u * m);
			out[o + 1] = (int) Math.round(v * m);
		}

		// ---- normals: area-weighted accumulation into verts, optionally pooled over identical positions

		public static int[] normals(final Head h, final double[] P, final int[] T, final int t, final boolean weld, final int[] A) {
			// The unnormalised cross product has twice the triangle's area as its length, so
			// larger faces weigh more in each corner's sum. Quads contribute through both fan
			// triangles. The sum is encoded on the normal grid, for example radius 127 for 8 bits.
			final int n = h.n;
			double[] G = new double[3 * n];
			final int[] tri = triangles(T, t, h.kc);
			for (int j = 0; j < tri.length / 3; j++) {
				final int a = tri[3 * j], b = tri[3 * j + 1], c = tri[3 * j + 2];
				final double e1x = P[3 * b] - P[3 * a], e1y = P[3 * b + 1] - P[3 * a + 1], e1z = P[3 * b + 2] - P[3 * a + 2];
				final double e2x = P[3 * c] - P[3 * a], e2y = P[3 * c + 1] - P[3 * a + 1], e2z = P[3 * c + 2] - P[3 * a + 2];
				final double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
				G[3 * a] += nx;
				G[3 * a + 1] += ny;
				G[3 * a + 2] += nz;
				G[3 * b] += nx;
				G[3 * b + 1] += ny;
				G[3 * b + 2] += nz;
				G[3 * c] += nx;
				G[3 * c + 1] += ny;
				G[3 * c + 2] += nz;
			}
			if (weld)
				G = weld(h, A, G);
			final int m = (1 << h.lay.nrmBits - 1) - 1;
			final int[] out = new int[2 * n];
			for (int v = 0; v < n; v++)
				oct(G[3 * v], G[3 * v + 1], G[3 * v + 2], m, out, 2 * v);
			return out;
		}

		static double[] weld(final Head h, final int[] A, final double[] G) {
			// group vertices at identical quantized position
			final int n = h.n, C = h.lay.c;
			// The table size is a power of two above 2n, which keeps linear probing under half
			// full so every probe ends. For example, n 5 gives 16.
			final int cap = Integer.highestOneBit(Math.max(4, n * 2)) << 1;
			final long[] keys = new long[cap];
			final int[] gid = new int[cap];
			java.util.Arrays.fill(gid, -1);
			final int[] grp = new int[n];
			int groups = 0;
			for (int v = 0; v < n; v++) {
				// The key packs the low 21 bits of each quantized position channel into one long.
				final long qx = A[v * C] & 0x1FFFFF, qy = A[v * C + 1] & 0x1FFFFF, qz = A[v * C + 2] & 0x1FFFFF;
				final long key = qx << 42 | qy << 21 | qz;
				// Multiplicative hash: the bits after the 40-bit shift are masked to the table
				// size.
				int slot = (int) (key * 0x9E3779B97F4A7C15L >>> 40) & cap - 1;
				while (gid[slot] >= 0 && keys[slot] != key)
					slot = slot + 1 & cap - 1;
				// Groups are numbered in first-seen order.
				if (gid[slot] < 0) {
					keys[slot] = key;
					gid[slot] = groups++;
				}
				grp[v] = gid[slot];
			}
			// Sums each group's vectors, then copies the sum back to every member, so coincident
			// vertices get the same predicted normal.
			final double[] S = new double[3 * groups];
			for (int v = 0; v < n; v++) {
				final int g = grp[v];
				S[3 * g] += G[3 * v];
				S[3 * g + 1] += G[3 * v + 1];
				S[3 * g + 2] += G[3 * v + 2];
			}
			final double[] W = new double[3 * n];
			for (int v = 0; v < n; v++) {
				final int g = grp[v];
				W[3 * v] = S[3 * g];
				W[3 * v + 1] = S[3 * g + 1];
				W[3 * v + 2] = S[3 * g + 2];
			}
			return W;
		}

		// ---- tangents: UV-gradient, area-weighted, made orthogonal to the decoded normal.
		// Three clamped byte components when tanN is 3 (CLP2C/PKM1), else an octahedral pair.

		public static int[] tangents(final Head h, final double[] P, final double[] U, final int[] T, final int t, final int[] A) {
			// Each triangle contributes its UV-gradient tangent, rescaled to the cross-product
			// length so it is weighted like the normals. The per-vertex sum is made orthogonal to
			// the decoded normal and then encoded.
			final Layout L = h.lay;
			final int n = h.n, C = L.c;
			final double[] S = new double[3 * n];
			final int[] tri = triangles(T, t, h.kc);
			for (int j = 0; j < tri.length / 3; j++) {
				final int a = tri[3 * j], b = tri[3 * j + 1], c = tri[3 * j + 2];
				final double e1x = P[3 * b] - P[3 * a], e1y = P[3 * b + 1] - P[3 * a + 1], e1z = P[3 * b + 2] - P[3 * a + 2];
				final double e2x = P[3 * c] - P[3 * a], e2y = P[3 * c + 1] - P[3 * a + 1], e2z = P[3 * c + 2] - P[3 * a + 2];
				final double du1 = U[2 * b] - U[2 * a], dv1 = U[2 * b + 1] - U[2 * a + 1];
				final double du2 = U[2 * c] - U[2 * a], dv2 = U[2 * c + 1] - U[2 * a + 1];
				final double det = du1 * dv2 - du2 * dv1;
				// Collinear or repeated UVs leave the gradient undefined, so that triangle is
				// skipped.
				if (Math.abs(det) < 1e-30)
					continue;	// degenerate UVs -> no tangent signal
				double tx = (e1x * dv2 - e2x * dv1) / det, ty = (e1y * dv2 - e2y * dv1) / det, tz = (e1z * dv2 - e2z * dv1) / det;
				final double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
				if (tl < 1e-30)
					continue;
				final double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
				// Setting the length to the cross-product magnitude makes the tangent's weight
				// proportional to the triangle's area.
				final double w = Math.sqrt(nx * nx + ny * ny + nz * nz) / tl;
				tx *= w;
				ty *= w;
				tz *= w;
				S[3 * a] += tx;
				S[3 * a + 1] += ty;
				S[3 * a + 2] += tz;
				S[3 * b] += tx;
				S[3 * b + 1] += ty;
				S[3 * b + 2] += tz;
				S[3 * c] += tx;
				S[3 * c + 1] += ty;
				S[3 * c + 2] += tz;
			}
			// Radii of the normal and tangent grids.
			final int nm = (1 << L.nrmBits - 1) - 1, tm = (1 << L.tanBits - 1) - 1;
			final double[] N = new double[3];
			final int[] out = new int[L.tanN * n];
			for (int v = 0; v < n; v++) {
				double x = S[3 * v], y = S[3 * v + 1], z = S[3 * v + 2];
				/* orthonormalise vs normal */
				final int on = v * C + L.nrm;
				// A first normal code above the grid marks a missing normal, so no projection is
				// done. The normal channels must already hold final values here.
				if (A[on] <= nm) {
					octDec(A[on], A[on + 1], nm, N);
					final double d = x * N[0] + y * N[1] + z * N[2];
					x -= d * N[0];
					y -= d * N[1];
					z -= d * N[2];
				}
				final double l = Math.sqrt(x * x + y * y + z * z);
				// Scales the unit vector to 127 and clamps to ±127. A zero-length sum gives zeros.
				if (L.tanN == 3) {	// CLP2C/PKM1: explicit 3D, L2-normalised, clamped
					out[3 * v] = l < 1e-300 ? 0 : (int) Math.max(-127, Math.min(127, Math.round(x / l * 127)));
					out[3 * v + 1] = l < 1e-300 ? 0 : (int) Math.max(-127, Math.min(127, Math.round(y / l * 127)));
					out[3 * v + 2] = l < 1e-300 ? 0 : (int) Math.max(-127, Math.min(127, Math.round(z / l * 127)));
				} else	// 2D octahedral
					oct(x, y, z, tm, out, 2 * v);
			}
			return out;
		}
	}

	// ----------------------------------------------------------------- head

	/** Fields of the v1 header. */
	public static final class Head {

		/**
		 * mode 0 selects traverse and 1 selects ordered. n is the vertex count, t the face count,
		 * and nUnref the vertices decoded after the traversal.
		 */
		public int fmt, mode, flags, srcMagic, srcVersion, n, t, nUnref;

		/**
		 * mid and half frame the 16-bit position grids, fstep scales float positions, and k
		 * multiplies position codes before output.
		 */
		public float[] mid = new float[3], half = new float[3], fstep = new float[3];

		public int[] k = { 1, 1, 1 };

		public int uvMode;

		public float[] uvLo = new float[2], uvStep = new float[2];

		/**
		 * Copied verbatim to the end of the rebuilt file.
		 */
		public byte[] tail = new byte[0];

		public Layout lay;

		// Format-5 (piece) fields: vertex stride, corners per face, channel map and the
		// scales of the extra channels.
		public int stride;

		/**
		 * Corners per face. Formats other than the piece format keep 3.
		 */
		public int kc = 3;

		public int[] map = new int[0];

		public float[] extLo = new float[0], extStep = new float[0];
	}

	public static byte[] decode(final byte[] z) throws IOException {
		final DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(z));
		// Only header version 1 is accepted.
		if (d.readInt() != MAGIC || d.readUnsignedByte() != 1)
			throw new IOException("not MZ43 v1");
		final Head h = new Head();
		h.fmt = d.readUnsignedByte();
		// A container holds an item count, then a kind byte, a length and a payload for each item.
		// Kind 0 is copied as it is, and any other kind must itself be a complete MZ43 buffer and
		// is decoded recursively. The outputs are concatenated in order.
		if (h.fmt == F_MULTI) {
			// sub-mesh container: decode + concatenate the parts (kind 0 is stored raw)
			final var body = new java.io.ByteArrayOutputStream(z.length * 4);
			for (int items = d.readInt(), i = 0; i < items; i++) {
				final int kind = d.readUnsignedByte();
				final int len = d.readInt();
				// Over a byte-array stream, available is exactly the bytes left, so every length
				// is checked against the remaining data.
				if (len < 0 || len > d.available())
					throw new IOException("MZ43: bad part length");
				final byte[] b = new byte[len];
				d.readFully(b);
				body.write(kind == 0 ? b : decode(b));
			}
			return body.toByteArray();
		}
		h.mode = d.readUnsignedByte();
		h.flags = d.readUnsignedByte();
		h.srcMagic = d.readInt();
		h.srcVersion = d.readInt();
		h.n = d.readInt();
		h.t = d.readInt();
		h.nUnref = d.readInt();
		// nUnref is not checked here. traverse checks the final vertex count.
		if (h.n < 0 || h.t < 0)
			throw new IOException("MZ43: bad counts");
		for (int a = 0; a < 3; a++)
			h.mid[a] = d.readFloat();
		for (int a = 0; a < 3; a++)
			h.half[a] = d.readFloat();
		for (int a = 0; a < 3; a++)
			h.k[a] = d.readInt();
		for (int a = 0; a < 3; a++)
			h.fstep[a] = d.readFloat();
		// Read here but applied through the Layout built below.
		final int nrmBits = d.readUnsignedByte(), tanBits = d.readUnsignedByte();
		h.uvMode = d.readUnsignedByte();
		for (int a = 0; a < 2; a++)
			h.uvLo[a] = d.readFloat();
		for (int a = 0; a < 2; a++)
			h.uvStep[a] = d.readFloat();
		final int tailLen = d.readInt();
		if (tailLen < 0 || tailLen > d.available())
			throw new IOException("MZ43: bad tail length");
		h.tail = new byte[tailLen];
		d.readFully(h.tail);

		// channel layout: the fixed v1 channels, or a format-5 definition
		boolean hasTan = true;
		// The piece header holds stride and kc, one channel code per output float, the extra
		// channels' lo and step pairs, and a tangent flag. Codes 0 to 2 are position, 3 to 5
		// normal, 6 to 8 tangent, 9 handedness, 10 to 11 UV, and 12 and up extras.
		if (h.fmt == F_PIECE) {
			h.stride = d.readUnsignedByte();
			h.kc = d.readUnsignedByte();
			if (h.kc != 3 && h.kc != 4)
				throw new IOException("MZ43: bad face size " + h.kc);
			h.map = new int[h.stride];
			for (int i = 0; i < h.stride; i++)
				h.map[i] = d.readUnsignedByte();
			final int ne = d.readUnsignedByte();
			h.extLo = new float[ne];
			h.extStep = new float[ne];
			for (int e = 0; e < ne; e++) {
				h.extLo[e] = d.readFloat();
				h.extStep[e] = d.readFloat();
			}
			hasTan = d.readUnsignedByte() != 0;
			for (final int code : h.map)
				if (code >= 12 + ne || code == 9 && !hasTan)
					throw new IOException("MZ43: bad channel code " + code);
		}
		h.lay = new Layout(h.fmt, nrmBits, tanBits, hasTan, h.extLo.length);
		// Keeps the attribute and index array sizes within int range. For example, 300 million
		// vertices of 10 channels would exceed it.
		if ((long) h.n * h.lay.c > Integer.MAX_VALUE || (long) h.t * h.kc > Integer.MAX_VALUE)
			throw new IOException("MZ43: mesh too large");
		final int nctx = d.readInt();
		// Each table takes at least one byte, so more tables than remaining bytes cannot be valid.
		if (nctx < 0 || nctx > d.available())
			throw new IOException("MZ43: bad table count");
		final Table[] tabs = new Table[nctx];
		for (int c = 0; c < nctx; c++) {
			final int ns = MeshZ43.readVar(d);
			if (ns < 0 || ns > d.available())
				throw new IOException("bad table " + c);
			// A table with no symbols stays null. Drawing from its context later throws a
			// NullPointerException, which the catch below reports as corrupt data.
			if (ns > 0) {
				final int[] f = new int[ns];
				int sum = 0;
				for (int s = 0; s < ns; s++) {
					f[s] = MeshZ43.readVar(d);
					// The running bound keeps sum at or below 4096, and the total must equal 4096
					// because In.get reads 12-bit slots.
					if (f[s] < 0 || f[s] > 4096 - sum)
						throw new IOException("bad table " + c);
					sum += f[s];
				}
				if (sum != 4096)
					throw new IOException("bad table " + c);
				tabs[c] = new Table(f);
			}
		}
		final int ransLen = d.readInt();
		if (ransLen < 4 || ransLen > d.available())
			throw new IOException("MZ43: bad code stream length");
		final byte[] rans = new byte[ransLen];
		d.readFully(rans);
		final int bitsLen = d.readInt();
		if (bitsLen < 0 || bitsLen > d.available())
			throw new IOException("MZ43: bad bit stream length");
		// Eight zero bytes follow the copied bits, so reads up to eight bytes past the coded bits
		// yield zero bits rather than an index error.
		final byte[] bits = new byte[bitsLen + 8];
		d.readFully(bits, 0, bits.length - 8);

		// The order is fixed: connectivity and attributes first, then geoPass, which needs the
		// triangles and positions, then output. Index, null and size errors from malformed streams
		// become IOException.
		try {
			final In in = new In(rans, 0, bits);
			final Dec dec = new Dec(h, tabs, in);
			if (h.mode == 0)
				dec.traverse();
			else
				dec.ordered();
			dec.geoPass();
			return Out.write(h, dec.attr, dec.tri);
		} catch (final IndexOutOfBoundsException | NullPointerException | NegativeArraySizeException e) {
			throw new IOException("MZ43 data corrupt", e);
		}
	}

	static int readVar(final DataInputStream d) throws IOException {
		// Little-endian groups of 7 bits, with the high bit marking that more follow. For example,
		// 0xE5 0x8E 0x26 gives 101 + 1792 + 622592 = 624485.
		for (int v = 0, sh = 0;; sh += 7) {
			final int b = d.readUnsignedByte();
			v |= (b & 127) << sh;
			if (b < 128)
				return v;
		}
	}

	// ----------------------------------------------------------------- decoder

	/** Stateful decoder: the edge front + vertex/attr dictionaries, with both passes. */
	static final class Dec {

		final Head h;	// the format definition (channel layout, scales, flags)

		final Layout L;	// derived attribute layout

		final Table[] tabs;

		final In in;

		/**
		 * Vertex-major records of C channels each.
		 */
		final int[] attr;

		/**
		 * Token class of each decoded channel value, used as context for the vertices predicted
		 * from it.
		 */
		final byte[] cls;

		/**
		 * kc corner indices per face, in face order.
		 */
		final int[] tri;

		/**
		 * Counts of vertices and faces decoded so far.
		 */
		int nv, nt;

		final int C;

		Dec(final Head h, final Table[] tabs, final In in) {
			this.h = h;
			this.L = h.lay;
			this.tabs = tabs;
			this.in = in;
			this.C = this.L.c;
			this.attr = new int[h.n * this.C];
			this.cls = new byte[h.n * this.C];
			this.tri = new int[h.t * h.kc];
		}

		int sym(final int ctx) {
			return this.in.get(this.tabs[ctx]);
		}

		/**
		 * Decodes every channel of the next vertex in channel order. With no edge, the prediction
		 * is the previous vertex's value, and the first vertex uses 0 and class 7. Across edge
		 * x-y, position and UV use the parallelogram x + y - o, for example 10 + 14 - 6 = 18, or
		 * the midpoint without o. Directions use the floored midpoint, for example (7 + 4) >> 1 =
		 * 5. Other channels copy x. The context class comes from x.
		 */
		int newVertex(final int x, final int y, final int o) {
			// predict: seeds from the previous vertex, else parallelogram (position/UV, with
			// opposite corner o) or midpoint (directions) across the edge x-y
			final int v = this.nv++;
			final int C = this.C;
			final int b = v * C;
			final int[] A = this.attr;
			for (int k = 0; k < C; k++)
				if (!this.geoSkip(k)) {
					final int p, ctxCls;
					if (x < 0) {
						p = v > 0 ? A[(v - 1) * C + k] : 0;
						ctxCls = v > 0 ? this.cls[(v - 1) * C + k] : 7;
					} else {
						final int ax = A[x * C + k];
						p = k < this.L.nrm ? o >= 0 ? ax + A[y * C + k] - A[o * C + k] : ax + A[y * C + k] >> 1
								: k < this.L.dirEnd ? ax + A[y * C + k] >> 1 /* midpoint */ : ax;
						ctxCls = this.cls[x * C + k];
					}
					final int tok = this.in.get(this.tabs[Ctx.attr(k, ctxCls)]);
					A[b + k] = p + MeshZ43.unzz(this.in.valueOf(tok));
					this.cls[b + k] = (byte) MeshZ43.cls(tok);
				}
			return v;
		}

		// Channels rebuilt in geoPass carry no residual during the walk.
		boolean geoSkip(final int k) {
			final int f = this.h.flags;
			if ((f & 4) != 0 && k >= this.L.nrm && k < this.L.nrm + this.L.nrmN)
				return true;
			return (f & 16) != 0 && k >= this.L.tan && k < this.L.tan + this.L.tanN;
		}

		// Predicted normal/tangent channels are decoded after connectivity and all other
		// channels: rebuilt from the decoded positions, UVs and triangles, plus a coded residual.
		void geoPass() {
			final int f = this.h.flags;
			// 20 is GEO_N | GEO_T.
			if ((f & 20) == 0)
				return;
			final double[] P = Geo.positions(this.h, this.attr, this.h.n), U = Geo.uvs(this.h, this.attr, this.h.n);
			// Normals are decoded before tangents because Geo.tangents projects against the normal
			// values already stored in attr.
			if ((f & 4) != 0)
				this.residuals(Geo.normals(this.h, P, this.tri, this.h.t, (f & 8) != 0 /* weld */, this.attr), this.L.nrm, this.L.nrmN);
			if ((f & 16) != 0)
				this.residuals(Geo.tangents(this.h, P, U, this.tri, this.h.t, this.attr), this.L.tan, this.L.tanN);
		}

		/**
		 * The context comes from the previous vertex's class on the same channel, not from a
		 * triangle neighbour. pred holds kn values per vertex.
		 */
		void residuals(final int[] pred, final int k0, final int kn) {
			final int C = this.C;
			for (int v = 0; v < this.h.n; v++)
				for (int j = 0; j < kn; j++) {
					final int k = k0 + j;
					final int ctxCls = v > 0 ? this.cls[(v - 1) * C + k] : 7;
					final int tok = this.in.get(this.tabs[Ctx.attr(k, ctxCls)]);
					this.attr[v * C + k] = pred[v * kn + j] + MeshZ43.unzz(this.in.valueOf(tok));
					this.cls[v * C + k] = (byte) MeshZ43.cls(tok);
				}
		}

		// Rotation is coded for every triangle with ROT_ALL, or with ROT_HAND when the
		// corners' handedness differs.
		boolean rotWanted(final int a, final int b, final int c) {
			// Flag 2 is ROT_ALL and flag 1 is ROT_HAND. ROT_HAND compares the three corners'
			// handedness channel.
			if ((this.h.flags & 2) != 0)
				return true;
			if ((this.h.flags & 1) != 0) {
				final int k = this.L.hand, ha = this.attr[a * this.C + k], hb = this.attr[b * this.C + k], hc = this.attr[c * this.C + k];
				return ha != hb || hb != hc;
			}
			return false;
		}

		void emit(final int a, final int b, final int c) {
			// Writes three corners, so it serves triangle output from traverse.
			final int o = 3 * this.nt++;
			this.tri[o] = a;
			this.tri[o + 1] = b;
			this.tri[o + 2] = c;
		}

		// ------------------------------------------------------------ mode 0
		void traverse() throws IOException {
			// Decodes connectivity by growing regions triangle by triangle. A stack holds open
			// edges, each with its opposite corner. Each pop may attach a triangle whose third
			// vertex is new, a front neighbour, or a back-reference. The new triangle's edges
			// toggle on the front, and edges it opens are pushed. When the stack empties, a seed
			// triangle starts a new region, until t faces are decoded or MORE reads 0.
			final Front f = new Front(this.h.n, Math.max(1024, this.h.t / 2));
			int[] gx = new int[1024], gy = new int[1024], go = new int[1024];
			// prevAttach starts at 1, so the first attach symbol uses context 4.
			int sp = 0, prevOp = 0, prevRot = 0, prevAttach = 1;
			boolean first = true;
			while (this.nt < this.h.t)
				if (sp != 0) {
					// pop to the dual-graph neighbour across edge (x,y)
					--sp;
					final int x = gx[sp], y = gy[sp], o = go[sp];
					// A later triangle may already have closed this edge. find tests only the
					// x-to-y direction.
					if (f.find(x, y) < 0)
						continue;	// no longer on the front
					final int att = this.sym(Ctx.ATTACH + prevAttach);
					prevAttach = att;
					// Attach 0 leaves this edge open with no triangle.
					if (att == 0)
						continue;
					final boolean flip = this.sym(Ctx.ORIENT) == 1;
					final int op = this.sym(Ctx.OP + prevOp);
					prevOp = op;
					final int v;
					// Op 0 is a new vertex predicted across the edge, 1 and 2 are front
					// neighbours, and 3 counts back from the newest vertex. For example, nv 10
					// with value 2 gives vertex 7.
					if (op == 0)
						v = this.newVertex(x, y, o);
					else if (op == 1)
						v = f.left(x, y, flip);
					else if (op == 2)
						v = f.right(x, y, flip);
					else
						v = this.nv - 1 - this.in.value(this.tabs[Ctx.BACK]);
					// A missing neighbour, or a back-reference that goes too far back, gives a
					// negative index.
					if (v < 0)
						throw new IOException("MZ43: bad walk");
					final int b0, b1;
					// Without flip, the triangle runs y to x, against the front edge's direction.
					if (!flip) {
						b0 = y;
						b1 = x;
					} else {
						b0 = x;
						b1 = y;
					}
					final int r;
					if (this.rotWanted(b0, b1, v)) {
						// rotation of the emitted corners
						r = this.sym(Ctx.ROT + prevRot);
						prevRot = r;
					} else
						r = 0;
					// The three rotations are cyclic shifts of (b0, b1, v), so the winding is
					// kept.
					if (r == 0)
						this.emit(b0, b1, v);
					else if (r == 1)
						this.emit(b1, v, b0);
					else
						this.emit(v, b0, b1);
					// The base edge is consumed, and the other two toggle: a new one opens, and
					// one already on the front closes.
					f.edge(b0, b1);
					final boolean e1 = f.edge(b1, v), e2 = f.edge(v, b0);
					// open-edge stack
					if (sp + 2 > gx.length) {
						gx = java.util.Arrays.copyOf(gx, gx.length * 2);
						gy = java.util.Arrays.copyOf(gy, gy.length * 2);
						go = java.util.Arrays.copyOf(go, go.length * 2);
					}
					// The opposite corner is stored so the triangle across this edge gets a
					// parallelogram prediction.
					if (e1) {
						gx[sp] = b1;
						gy[sp] = v;
						go[sp++] = b0;
					}
					if (e2) {
						gx[sp] = v;
						gy[sp] = b0;
						go[sp++] = b1;
					}
				} else {
					// seed a fresh triangle: after the first, more == 0 ends the mesh
					if (!first && this.sym(Ctx.MORE) == 0)
						break;
					first = false;
					final int[] c = new int[3];
					// Each seed corner is either a new vertex, delta-coded from the previous one,
					// or a back-reference.
					for (int j = 0; j < 3; j++)
						if (this.sym(Ctx.SEED) == 0)
							c[j] = this.newVertex(-1, -1, -1);
						else
							c[j] = this.nv - 1 - this.in.value(this.tabs[Ctx.BACK]);
					this.emit(c[0], c[1], c[2]);
					for (int j = 0; j < 3; j++) {
						final int p = c[j], q = c[(j + 1) % 3];
						if (f.edge(p, q)) {
							if (sp == gx.length) {	// grow the open stack
								gx = java.util.Arrays.copyOf(gx, sp * 2);
								gy = java.util.Arrays.copyOf(gy, sp * 2);
								go = java.util.Arrays.copyOf(go, sp * 2);
							}
							gx[sp] = p;
							gy[sp] = q;
							go[sp++] = c[(j + 2) % 3];
						}
					}
				}
			// Running out of MORE seeds before t faces is reported as an error.
			if (this.nt != this.h.t)
				throw new IOException("MZ43: " + this.nt + " of " + this.h.t + " triangles");
			// Unreferenced vertices come last, predicted from the previous vertex.
			for (int i = 0; i < this.h.nUnref; i++)
				this.newVertex(-1, -1, -1);
			if (this.nv != this.h.n)
				throw new IOException("MZ43: " + this.nv + " of " + this.h.n + " vertices");
		}

		// ------------------------------------------------------------ mode 1
		void ordered() throws IOException {
			// Decodes all vertices first, each predicted from the previous one, then the corner
			// indices.
			for (int i = 0; i < this.h.n; i++)
				this.newVertex(-1, -1, -1);
			int max = -1;
			final int[] mtf = new int[16];
			int mtfN = 0;
			// corners are read in T order
			final int kc = this.h.kc;
			for (int k = 0; k < kc * this.h.t; k++) {
				// The context depends on the corner's position in its face. For example, with max
				// 9, symbol 0 gives 10, 17 with value 3 gives 6, and 18 with value 0 gives 11.
				final int s = this.sym(Ctx.OCORNER + k % kc);	// 0=NEW, 1..16=MTF, 17=back, 18=fwd-hop
				final int c;
				if (s == 0)
					c = max + 1;
				else if (s <= 16)
					c = mtf[s - 1];
				else if (s == 17)
					c = max - this.in.value(this.tabs[Ctx.OBACK]);
				else
					c = max + 2 + this.in.value(this.tabs[Ctx.OFWD]);
				if (c < 0 || c >= this.h.n)
					throw new IOException("MZ43: bad corner");
				this.tri[k] = c;
				max = Math.max(max, c);
				// MTF: move-to-front in place
				int at = -1;
				for (int i = 0; i < mtfN; i++)
					if (mtf[i] == c) {
						at = i;
						break;
					}
				if (at < 0) {
					at = Math.min(mtfN, 15);
					if (mtfN < 16)
						++mtfN;
				}
				System.arraycopy(mtf, 0, mtf, 1, at);
				mtf[0] = c;
			}
			// Faces were written straight into tri, which may hold quads here, so the count is set
			// directly.
			this.nt = this.h.t;
		}
	}

	// ----------------------------------------------------------------- output

	/** Byte output buffer; rebuilds the source format from the header and decoded channels. */
	static final class Out {

		/**
		 * Only var and bytes grow the buffer. The other writers rely on the size given to the
		 * constructor.
		 */
		byte[] b;

		int at;

		Out(final int size) {
			this.b = new byte[size];
		}

		/**
		 * Big-endian. le16 and le32 write little-endian, and i8 keeps the low byte.
		 */
		void i32(final int v) {
			this.b[this.at++] = (byte) (v >>> 24);
			this.b[this.at++] = (byte) (v >>> 16);
			this.b[this.at++] = (byte) (v >>> 8);
			this.b[this.at++] = (byte) v;
		}

		void f32(final float v) {
			this.i32(Float.floatToRawIntBits(v));
		}

		void i16(final int v) {
			this.b[this.at++] = (byte) (v >>> 8);
			this.b[this.at++] = (byte) v;
		}

		void le16(final int v) {
			this.b[this.at++] = (byte) v;
			this.b[this.at++] = (byte) (v >>> 8);
		}

		void le32(final int v) {
			this.b[this.at++] = (byte) v;
			this.b[this.at++] = (byte) (v >>> 8);
			this.b[this.at++] = (byte) (v >>> 16);
			this.b[this.at++] = (byte) (v >>> 24);
		}

		void i8(final int v) {
			this.b[this.at++] = (byte) v;
		}

		// LEB128 var-int of up to 10 bytes; grows the buffer as needed.
		void var(long v) {
			// Reserves room for the longest 10-byte encoding before writing, doubling when short.
			// For example, 300 becomes 0xAC 0x02.
			if (this.at + 10 > this.b.length)
				this.b = java.util.Arrays.copyOf(this.b, this.b.length * 2);
			while ((v & ~0x7FL) != 0) {
				this.b[this.at++] = (byte) (v & 0x7FL | 0x80L);
				v >>>= 7;
			}
			this.b[this.at++] = (byte) v;
		}

		void bytes(final byte[] x) {
			// Grows exactly to fit.
			if (this.at + x.length > this.b.length)
				this.b = java.util.Arrays.copyOf(this.b, this.at + x.length);
			System.arraycopy(x, 0, this.b, this.at, x.length);
			this.at += x.length;
		}

		byte[] done() {
			// Trims to the bytes written.
			return this.at == this.b.length ? this.b : java.util.Arrays.copyOf(this.b, this.at);
		}

		static int clamp16(final long v) {
			// Symmetric range: -32768 is never produced.
			return (int) Math.max(-32767, Math.min(32767, v));
		}

		static void nrm16(final Layout L, final int[] A, final int o, final double[] t, final int[] q) {
			final int m = (1 << L.nrmBits - 1) - 1;
			// A code above the grid marks a missing normal and writes zeros.
			if (A[o + L.nrm] > m) {
				q[0] = q[1] = q[2] = 0;
				return;
			}
			MeshZ43.octDec(A[o + L.nrm], A[o + L.nrm + 1], m, t);
			for (int a = 0; a < 3; a++)
				q[a] = clamp16(Math.round(t[a] * 32767));
		}

		// zigzag for signed 64-bit deltas
		static long zz64(final long v) {
			return v << 1 ^ v >> 63;
		}

		static byte[] write(final Head h, final int[] A, final int[] T) {
			final Layout L = h.lay;
			final int n = h.n, t = h.t, C = L.c;
			final double[] tmp = new double[3];
			final int[] q = new int[3];
			// The default branch handles F_FLOAT and any other unmatched id.
			return switch (h.fmt) {
			default /* float */ -> {
				// A 12-byte header, 12 floats per vertex, the face count, three ints per face and
				// the tail.
				final var o = new Out(12 + 48 * n + 4 + 12 * t + h.tail.length);
				o.i32(h.srcMagic);
				o.i32(h.srcVersion);
				o.i32(n);
				// Handedness channel 0 is written as +1 and anything else as -1.
				final int tm = (1 << L.tanBits - 1) - 1, nm = (1 << L.nrmBits - 1) - 1;
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					for (int a = 0; a < 3; a++)
						o.f32(h.mid[a] + A[b + a] * h.fstep[a]);
					// a code above the grid means no direction
					if (A[b + L.nrm] > nm)
						tmp[0] = tmp[1] = tmp[2] = 0;
					else
						MeshZ43.octDec(A[b + L.nrm], A[b + L.nrm + 1], nm, tmp);
					o.f32((float) tmp[0]);
					o.f32((float) tmp[1]);
					o.f32((float) tmp[2]);
					if (A[b + L.tan] > tm)
						tmp[0] = tmp[1] = tmp[2] = 0;
					else
						MeshZ43.octDec(A[b + L.tan], A[b + L.tan + 1], tm, tmp);
					o.f32((float) tmp[0]);
					o.f32((float) tmp[1]);
					o.f32((float) tmp[2]);
					o.f32(A[b + L.hand] == 0 ? 1 : -1);
					for (int a = 0; a < 2; a++)
						o.f32(h.uvMode == 0 ? A[b + L.uv + a] / 65535f : h.uvLo[a] + A[b + L.uv + a] * h.uvStep[a]);
				}
				o.i32(t);
				for (int k = 0; k < 3 * t; k++)
					o.i32(T[k]);
				o.bytes(h.tail);
				yield o.done();
			}
			case F_CLP2C -> {
				// 24-byte little-endian vertex records, then little-endian indices
				final var o = new Out(32 + 24 * n + 4 + 12 * t + h.tail.length);
				o.i32(h.srcMagic);
				o.i32(n);
				for (int a = 0; a < 3; a++)
					o.f32(h.mid[a]);
				for (int a = 0; a < 3; a++)
					o.f32(h.half[a]);
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					for (int a = 0; a < 3; a++)
						o.le16(clamp16((long) A[b + a] * h.k[a]));
					o.le16(A[b + L.pad6]);
					o.le16(A[b + L.uv]);
					o.le16(A[b + L.uv + 1]);
					nrm16(L, A, b, tmp, q);
					o.le16(q[0]);
					o.le16(q[1]);
					o.le16(q[2]);
					o.le16(A[b + L.pad18]);
					o.i8(A[b + L.tan]);
					o.i8(A[b + L.tan + 1]);
					o.i8(A[b + L.tan + 2]);
					o.i8(A[b + L.hand]);
				}
				o.i32(t);
				for (int k = 0; k < 3 * t; k++)
					o.le32(T[k]);
				o.bytes(h.tail);
				yield o.done();
			}
			case F_CLP2F -> {
				// channel arrays: int16 positions, oct16 normals, byte tangents + hand, int16 UVs,
				// then var-int index deltas
				final var o = new Out(36 + 17 * n + 8 + 6 * t + 64 + h.tail.length);
				o.i32(h.srcMagic);
				o.i32(h.srcVersion);
				o.i32(n);
				for (int a = 0; a < 3; a++)
					o.f32(h.mid[a]);
				for (int a = 0; a < 3; a++)
					o.f32(h.half[a]);
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					for (int a = 0; a < 3; a++)
						o.i16(clamp16((long) A[b + a] * h.k[a]));
				}
				final int m = (1 << L.nrmBits - 1) - 1;
				for (int i = 0; i < n; i++) {	// oct16 over the 32767 grid
					final int b = i * C;
					// Rescales normal codes onto the 32767 grid. For example, with nrmBits 10
					// (radius 511), code 100 becomes 6412.
					o.i16(clamp16(Math.round(A[b + L.nrm] * 32767.0 / m)));
					o.i16(clamp16(Math.round(A[b + L.nrm + 1] * 32767.0 / m)));
				}
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					// Two tangent codes and handedness, each as its low byte.
					o.i8(A[b + L.tan]);
					o.i8(A[b + L.tan + 1]);
					o.i8(A[b + L.hand]);
				}
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					o.i16(A[b + L.uv]);
					o.i16(A[b + L.uv + 1]);
				}
				// Each index is written as the zigzag delta from the previous index across all
				// faces. For example, 5, 6, 4 give 10, 2, 3.
				final var ix = new Out(Math.max(16, 3 * t * 2));
				long prev = 0;
				for (int k = 0; k < 3 * t; k++) {
					ix.var(zz64(T[k] - prev));
					prev = T[k];
				}
				final byte[] ib = ix.done();
				o.i32(t);
				o.i32(ib.length);
				o.bytes(ib);
				o.bytes(h.tail);
				yield o.done();
			}
			case F_PKM1 -> {
				// The body is built first because its length precedes it in the output. Each of
				// the 12 values per vertex is delta-coded against the same value of the previous
				// vertex.
				final var body = new Out(Math.max(64, n * 14 + t * 4));
				final long[] prev = new long[12];
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					nrm16(L, A, b, tmp, q);
					final long[] vq = {
							clamp16((long) A[b] * h.k[0]), clamp16((long) A[b + 1] * h.k[1]), clamp16((long) A[b + 2] * h.k[2]), A[b + L.uv],
							A[b + L.uv + 1], q[0], q[1], q[2], A[b + L.tan], A[b + L.tan + 1], A[b + L.tan + 2], A[b + L.hand] };
					for (int c = 0; c < 12; c++) {
						body.var(zz64(vq[c] - prev[c]));
						prev[c] = vq[c];
					}
				}
				long pc = 0;
				for (int k = 0; k < 3 * t; k++) {
					body.var(zz64(T[k] - pc));
					pc = T[k];
				}
				final byte[] bb = body.done();
				// The header is 44 bytes: four ints, six floats and the body length.
				final var o = new Out(48 + bb.length + h.tail.length);
				o.i32(h.srcMagic);
				o.i32(h.srcVersion);
				o.i32(n);
				o.i32(t);
				for (int a = 0; a < 3; a++)
					o.f32(h.mid[a]);
				for (int a = 0; a < 3; a++)
					o.f32(h.half[a]);
				o.i32(bb.length);
				o.bytes(bb);
				o.bytes(h.tail);
				yield o.done();
			}
			case F_PIECE -> {
				// Piece stream: vertex count, `stride` floats per vertex laid out by the channel
				// map, then the face count and kc big-endian int32 indices per face.
				final int S = h.stride, kc = h.kc;
				// The estimate leaves out the tail; bytes() grows the buffer for it.
				final var o = new Out(8 + 4 * S * n + 4 * kc * t);
				o.i32(n);
				// The tangent radius is 0 when there is no tangent, and the tangent vector then
				// stays zero.
				final int tm = L.tanN > 0 ? (1 << L.tanBits - 1) - 1 : 0, nm = (1 << L.nrmBits - 1) - 1;
				final double[] nv = new double[3], tv = new double[3];
				for (int i = 0; i < n; i++) {
					final int b = i * C;
					if (A[b + L.nrm] > nm)
						nv[0] = nv[1] = nv[2] = 0;
					else
						MeshZ43.octDec(A[b + L.nrm], A[b + L.nrm + 1], nm, nv);
					if (L.tanN > 0)
						if (A[b + L.tan] > tm)
							tv[0] = tv[1] = tv[2] = 0;
						else
							MeshZ43.octDec(A[b + L.tan], A[b + L.tan + 1], tm, tv);
					// Each output float is chosen by its map code. Positions use mid plus code
					// times fstep, directions come from the octahedral decode, and extras use
					// extLo plus code times extStep.
					for (int f = 0; f < S; f++) {
						final int code = h.map[f];
						final float x;
						if (code < 3)
							x = h.mid[code] + A[b + code] * h.fstep[code];
						else if (code < 6)
							x = (float) nv[code - 3];
						else if (code < 9)
							x = (float) tv[code - 6];
						else if (code == 9)
							x = A[b + L.hand] == 0 ? 1 : -1;
						else if (code < 12) {
							final int a = code - 10;
							x = h.uvMode == 0 ? A[b + L.uv + a] / 65535f : h.uvLo[a] + A[b + L.uv + a] * h.uvStep[a];
						} else {
							final int e = code - 12;
							x = h.extLo[e] + A[b + L.ext + e] * h.extStep[e];
						}
						o.f32(x);
					}
				}
				o.i32(t);
				// kc big-endian indices per face.
				for (int k = 0; k < kc * t; k++)
					o.i32(T[k]);
				o.bytes(h.tail);
				yield o.done();
			}
			};
		}
	}
}
