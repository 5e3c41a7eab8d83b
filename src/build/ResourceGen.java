// Generator of placeholder resources: writes anim.o, P1.o, png.o, map.o, tile.o, mid.o, wav.o, Logo.png and ig_* to <outdir>.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Builds every placeholder file in memory, then writes it whole to outDir.
 */
public class ResourceGen {
    /**
     * Body for bytes(): writes one block into the stream it is given.
     */
    interface Writer {
        void to(DataOutputStream d) throws IOException;
    }

    // HoleRenderer.holeLengths
    static final int[] HOLE_LENGTHS = { 800, 1000, 850, 520, 1278, 800, 600, 1030, 800, 1120, 970, 980, 730, 530, 1250, 800, 510, 1030 };
    // terrain palette (tile.o block 0), indexed by tile id: OB, rough, fairway, green, bunker, water, trees, rough2
    static final int[] TERRAIN = { 0xFF000000, 0xFF088125, 0xFF91CF2B, 0xFF46BB66, 0xFFFFF1D4, 0xFF3153DD, 0xFF098125, 0xFF589712 };
    // minimap tile (= HoleRenderer palette index) for each tile id; 255 is off the course
    static final int[] MINIMAP = { 255, 4, 3, 5, 6, 1, 2, 4 };
    // copy of OptionMenu.glyphWidths: high nibble large font, low nibble small fonts
    static final byte[] GLYPH_WIDTHS = { -122, -122, -122, -122, -122, -122, -122, -122, 83, 100, -105, -122, -105, -122,
            -122, -122, -122, -122, -122, -122, -122, -105, -88, -122, -122, -122, 100, -122, -122, -122, -122, -122, -122, -122,
            -122, 100, -122, 66, 66, -105, -89, -122, -122, -88, 117, -105, 66 };
    // 5x7 glyphs, 7 base-32 rows each (bit 4 = left column): slots 0..46 of OptionMenu.charIndex, then ' : [ ,
    static final String GLYPHS = "EHHVHHHUHHUHHUEHGGGHEUHHHHHUVGGUGGVVGGUGGGEHGNHHFHHHVHHHS88888S62222ICHIKOKIHGGGGGGVHRLLHHH"
            + "HHPLJHHEHHHHHEUHHUGGGEHHHLIDUHHUKIHFGGE11UV444444HHHHHHEHHHHHA4HHHLLLAHHA4AHHHHA4444V1248GVCIIIIIC4C4444EEH1248"
            + "VV2421HE26AIV22VGU11HE68GUHHEV124888EHHEHHECIIE248000U000O88GG0GGGGGG0G000000GPQ248BJEHNLNGES44444S04LEL40008L2"
            + "00044V440888GGGGGG0000000G00G0OGGGGGO00000GG";
    // the characters drawn from a window further right in a shared glyph cell: slot and window start
    static final int[][] SECONDARY = { { 36, 7 }, { 45, 7 }, { 38, 6 }, { 39, 6 } };
    // golfer figure in the P1.o buffer: x, y, w, h, colour (head, body, legs, shoes, hands, club)
    static final int[][] GOLFER = { { 13, 2, 6, 7, 1 }, { 11, 9, 10, 16, 2 }, { 12, 25, 3, 17, 3 }, { 17, 25, 3, 17, 3 },
            { 11, 42, 5, 2, 4 }, { 16, 42, 5, 2, 4 }, { 14, 23, 4, 3, 1 }, { 18, 26, 1, 19, 4 }, { 18, 44, 5, 2, 4 } };
    // ARGB4444 palettes of P1.o (palette 1 for versions 10..19)
    static final int[][] GOLFER_COLOURS = { { 0x0000, 0xFFCA, 0xFFFF, 0xF236, 0xF333 }, { 0x0000, 0xFC96, 0xFE33, 0xF555, 0xF333 } };
    // png.o chunks 4..19: width, height, fill ARGB
    static final int[][] CHUNKS = { { 240, 320, 0xFF0C3018 }, { 208, 336, 0 }, { 240, 162, 0 }, { 294, 24, 0 }, { 40, 40, 0 },
            { 100, 100, 0 }, { 64, 48, 0 }, { 88, 30, 0 }, { 61, 165, 0 }, { 126, 20, 0 }, { 48, 40, 0 }, { 70, 42, 0 },
            { 64, 64, 0 }, { 64, 64, 0 }, { 64, 64, 0 }, { 64, 48, 0 } };
    // colours of png.o chunks 0..3 (fonts 1, 3, 2, 0)
    static final int[] FONT_COLOURS = { 0xFFFFFFFF, 0xFFFFE040, 0xFFFFFFFF, 0xFFFFFFFF };
    static final String[] LOOSE_NAMES = { "Logo.png", "ig_new", "ig_la", "ig_ra", "ig_rf06", "ig_asp2", "ig_mdpl", "ig_sports", "ig_gcc" };
    static final int[][] LOOSE = { { 240, 320, 0xFF0C3018 }, { 24, 12, 0xFFFF0000 }, { 8, 14, 0xFFFFFFFF }, { 8, 14, 0xFFFFFFFF },
            { 120, 100, 0xFF808080 }, { 120, 100, 0xFF808080 }, { 120, 100, 0xFF808080 }, { 120, 100, 0xFF808080 }, { 120, 100, 0xFF808080 } };
    static final String MIDI = "4D546864000000060000000100604D54726B0000000C00903C4060803C0000FF2F00";
    static final String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ,.[!'-_~@?]*:+%/";

    static Path outDir;

    public static void main(String[] args) throws Exception {
        // args[0] is the folder holding texts.txt and args[1] the output folder; both are
        // required.
        outDir = Path.of(args[1]);
        Files.createDirectories(outDir);
        List<String> texts = Files.readAllLines(Path.of(args[0], "texts.txt"), StandardCharsets.UTF_8);
        // strings() stores this count, and the check runs before any file is written.
        if (texts.size() != 285) {
            throw new IllegalStateException("texts.txt must have exactly 285 lines, found " + texts.size());
        }
        for (int i = 0; i < 285; i++) {
            for (char c : texts.get(i).toCharArray()) {
                // Texts 19..36 are exempt. The check ignores case and only warns.
                if ((i < 19 || i > 36) && FONT_CHARS.indexOf(Character.toUpperCase(c)) < 0) {
                    System.err.println("warning: text " + i + " has '" + c + "', which the bitmap font lacks");
                }
            }
        }
        write("anim.o", offsets(List.of(strings(texts), bytes(d -> {
            // This is the number of sheet records that follow; keep the two in step.
            d.writeShort(3);
            sheet(d, 287, new int[] { 0, 0, 32, 48 }, 11, new int[] { 10, -16, -48 }, 24);
            sheet(d, 285, new int[] { 0, 0, 16, 16 }, 1, new int[] { 0, -8, -8 }, 3);
            sheet(d, 285, new int[] { 0, 0, 8, 8 }, 54, new int[0], 1);
        }))));
        write("P1.o", golfer());

        List<byte[]> chunks = new ArrayList<>();
        // Only the fourth chunk uses the large font.
        for (int f = 0; f < 4; f++) {
            chunks.add(png(font(f == 3, FONT_COLOURS[f])));
        }
        for (int k = 4; k < 20; k++) {
            BufferedImage img = image(CHUNKS[k - 4]);
            // This runs only for chunk 5, which gets the 8 terrain colours in 16-px squares along
            // its top, where the tile bitmap puts the same ids.
            for (int t = 0; k == 5 && t < TERRAIN.length; t++) {
                fill(img, t * 16, 0, 16, 16, TERRAIN[t]);
            }
            if (k == 13) {
                fill(img, 116, 2, 7, 5, 0xFFFFFFFF); // the accuracy marker ShotMeter.paint cuts out
            }
            chunks.add(png(img));
        }
        write("png.o", g0(chunks));

        List<byte[]> maps = new ArrayList<>();
        // Two blocks per hole, tile map then minimap, so map.o holds 36 entries in hole order.
        for (int h = 1; h <= 18; h++) {
            hole(h, maps);
        }
        write("map.o", offsets(maps));

        // The bitmap is 208 px wide like png.o chunk 5. Tile t fills columns t*16..t*16+15 of the
        // top 16 rows, and everything else stays 0.
        byte[] tileBitmap = new byte[208 * 336];
        // The grid is 12 columns by 50 rows; tiles 0..6 fill 2x2 blocks in its top 4 rows.
        byte[] minimapTiles = new byte[600];
        for (int t = 0; t < TERRAIN.length; t++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    tileBitmap[y * 208 + t * 16 + x] = (byte) t;
                }
            }
            // minimap tile t: 2x2 block at column (t%6)*2, row (t/6)*2 of the 12-wide grid
            for (int i = 0; t < 7 && i < 4; i++) {
                // Tile 1 lands at 2, 3, 14, 15, and tile 6 wraps to 24, 25, 36, 37.
                minimapTiles[(t / 6 * 2 + i / 2) * 12 + t % 6 * 2 + i % 2] = (byte) t;
            }
        }
        // The palette as 8 big-endian ARGB ints, the RLE tile bitmap and the raw minimap grid,
        // each LZMA-packed.
        write("tile.o", offsets(List.of(lzma(bytes(d -> {
            for (int c : TERRAIN) {
                d.writeInt(c);
            }
        })), lzma(rle(tileBitmap)), lzma(minimapTiles))));

        byte[] wav = bytes(d -> {
            d.writeBytes("RIFF");
            // The RIFF size is the file length minus 8: "WAVE" 4 + fmt chunk 24 + data header 8 +
            // 800 samples = 836. reverseBytes turns DataOutputStream's big-endian into WAV's
            // little-endian.
            d.writeInt(Integer.reverseBytes(36 + 800));
            d.writeBytes("WAVEfmt ");
            // Each int packs two little-endian u16 fields. 0x10001 reverses to 01 00 01 00, which
            // is format 1 and one channel. 0x80001 gives block align 1 and 8 bits. The 16 is the
            // fmt chunk size.
            for (int v : new int[] { 16, 0x10001, 8000, 8000, 0x80001 }) {
                d.writeInt(Integer.reverseBytes(v)); // PCM, mono, 8000 Hz, 1 byte per sample, 8 bits
            }
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(800));
            for (int i = 0; i < 800; i++) {
                // 0x80 is the zero level of unsigned 8-bit PCM, so the sound is 0.1 s of silence.
                d.write(0x80);
            }
        });
        // nCopies repeats one array: nine identical MIDI chunks here, five identical WAV chunks in
        // wav.o.
        write("mid.o", g0(Collections.nCopies(9, HexFormat.of().parseHex(MIDI))));
        write("wav.o", g0(Collections.nCopies(5, wav)));
        // LOOSE_NAMES and LOOSE are parallel and must have the same length.
        for (int i = 0; i < LOOSE.length; i++) {
            write(LOOSE_NAMES[i], png(image(LOOSE[i])));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(outDir.resolve(name), data);
    }

    static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        w.to(d);
        d.flush();
        return b.toByteArray();
    }

    // u16 count, count x u32 cumulative end offsets, then the entries back to back (anim.o, map.o, tile.o)
    static byte[] offsets(List<byte[]> entries) throws IOException {
        return bytes(d -> {
            d.writeShort(entries.size());
            int end = 0;
            for (byte[] e : entries) {
                // Offsets count from the first entry byte, not from the file start: entries of 5
                // and 3 bytes give 5 and 8.
                d.writeInt(end += e.length);
            }
            for (byte[] e : entries) {
                d.write(e);
            }
        });
    }

    // "g0", u32 total size, u16 count, count x u16 sizes, then the chunks (png.o, mid.o, wav.o)
    static byte[] g0(List<byte[]> chunks) throws IOException {
        return bytes(d -> {
            d.writeBytes("g0");
            // The total covers the chunks only: chunks of 100 and 50 bytes write 150, 2, 100, 50.
            d.writeInt(chunks.stream().mapToInt(c -> c.length).sum());
            d.writeShort(chunks.size());
            for (byte[] c : chunks) {
                // Sizes are u16 and writeShort would keep only the low 16 bits, so larger chunks
                // are refused.
                if (c.length > 0xFFFF) {
                    throw new IllegalStateException("chunk over 65535 bytes");
                }
                d.writeShort(c.length);
            }
            for (byte[] c : chunks) {
                d.write(c);
            }
        });
    }

    // u16 count, count x u32 end offsets of the records, then count x readUTF records
    static byte[] strings(List<String> texts) throws IOException {
        byte[] records = bytes(d -> {
            for (String s : texts) {
                d.writeUTF(s);
            }
        });
        return bytes(d -> {
            d.writeShort(texts.size());
            int end = 0;
            for (String s : texts) {
                // Each string is re-encoded to measure its record (2-byte length plus modified
                // UTF-8), so "AB" ends 4 bytes later. writeUTF throws on strings that encode past
                // 65535 bytes.
                d.writeInt(end += bytes(u -> u.writeUTF(s)).length);
            }
            d.write(records);
        });
    }

    // u16 record length, then SpriteSet.readSheet's record: every rect the same, one frame of parts
    // (cell, dx, dy), sequences of that one frame held 2 ticks
    static void sheet(DataOutputStream out, int variant, int[] rect, int rects, int[] parts, int sequences) throws IOException {
        byte[] record = bytes(d -> {
            d.writeShort(variant);
            // The rect count and each rect value go out as single bytes, so they must stay within
            // 0..255.
            d.write(rects);
            for (int i = 0; i < rects; i++) {
                for (int v : rect) {
                    d.write(v);
                }
            }
            d.writeShort(1);
            // The part count is one byte after two zero bytes, so parts must hold (cell, dx, dy)
            // triples.
            d.write(new byte[] { 0, 0, (byte) (parts.length / 3) });
            for (int i = 0; i < parts.length; i += 3) {
                d.writeShort(parts[i]);
                d.writeShort(0);
                d.writeShort(parts[i + 1]);
                d.writeShort(parts[i + 2]);
            }
            d.writeShort(sequences);
            for (int i = 0; i < sequences; i++) {
                // The last byte is 2 << 1 = 4.
                d.write(new byte[] { 0, 1, 0, 2 << 1 });
            }
        });
        // The first sheet in main gives 2 + 1 + 44 + 2 + 3 + 8 + 2 + 96 = 158 bytes after this
        // length.
        out.writeShort(record.length);
        out.write(record);
    }

    // SpriteSet.load: flags 0x10, frame count 1, index shift 4, RLE pixels of the 234x142 buffer,
    // the palettes, one frame offset
    static byte[] golfer() throws IOException {
        int[] pixels = new int[234 * 142];
        for (int[] r : GOLFER) {
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    pixels[y * 234 + x] = r[4];
                }
            }
        }
        byte[] rle = bytes(d -> {
            // The 234x142 buffer (33,228 pixels) is mostly transparent 0, packed into runs of 16.
            for (int i = 0; i < pixels.length;) {
                int n = 1;
                while (n < 16 && i + n < pixels.length && pixels[i + n] == pixels[i]) {
                    n++;
                }
                // One byte per run: count - 1 in the high nibble, palette index in the low.
                // Indices must stay below 16 and runs stop at 16; 20 transparent pixels give 0xF0
                // 0x30.
                d.write((n - 1) << 4 | pixels[i]);
                i += n;
            }
        });
        return bytes(d -> {
            d.writeInt(0x10);
            d.write(new byte[] { 0, 0, 1, 4 });
            d.writeInt(rle.length);
            // The palette count and the colours per palette each go out as a single byte.
            d.write(GOLFER_COLOURS.length);
            d.write(GOLFER_COLOURS[0].length);
            for (int[] palette : GOLFER_COLOURS) {
                for (int c : palette) {
                    d.writeShort(c);
                }
            }
            d.write(rle);
            d.writeInt(0);
        });
    }

    // Field.decodeRle: a literal 0..15, then repeat tokens 18..127 for 1..110 more copies
    static byte[] rle(byte[] data) throws IOException {
        return bytes(d -> {
            for (int i = 0; i < data.length;) {
                int n = 1;
                while (i + n < data.length && data[i + n] == data[i]) {
                    n++;
                }
                // Literals must stay in 0..15 to differ from tokens; the tile ids here are 0..7.
                d.write(data[i]);
                for (int left = n - 1; left > 0; left -= 110) {
                    // A token is copies + 17. 300 equal bytes give the literal then 127, 127, 96
                    // (110 + 110 + 79 = 299 copies).
                    d.write(Math.min(left, 110) + 17);
                }
                i += n;
            }
        });
    }

    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // the known size goes into the 13-byte header, which the game's decoder needs
        LZMA2Options options = new LZMA2Options();
        // 128 KiB covers the largest block here, the 69,888-byte tile bitmap before RLE.
        options.setDictSize(1 << 17);
        try (LZMAOutputStream out = new LZMAOutputStream(b, options, data.length)) {
            out.write(data);
        }
        return b.toByteArray();
    }

    // map.o blocks for hole h: tile map (rough, green, fairway, one hazard off the line) and minimap
    static void hole(int h, List<byte[]> blocks) throws IOException {
        int length = HOLE_LENGTHS[h - 1];
        // The hole length plus 128, rounded up to whole 16-px rows: 800 gives 928 (58 rows), 1278
        // gives 1408 (88 rows).
        int height = (length + 128 + 15) / 16 * 16;
        int rows = height / 16;
        int[][] tiles = new int[rows][16];
        fill(tiles, 0, 0, 16, rows, 1);
        fill(tiles, 5, 1, 6, 6, 3);
        // The fairway runs from below the green to two rows short of the far end.
        fill(tiles, 4, 7, 8, rows - 9, 2);
        // The hazard cycles with the hole: a bunker beside the green when h % 3 == 2, water on the
        // right edge when h % 3 == 0, trees on the left otherwise, and none on hole 1.
        if (h % 3 == 2) {
            fill(tiles, 11, 3, 2, 2, 4);
        } else if (h % 3 == 0) {
            fill(tiles, 12, rows / 2 - 2, 4, 4, 5);
        } else if (h > 1) {
            fill(tiles, 0, rows / 2 - 2, 3, 4, 6);
        }
        blocks.add(lzma(bytes(d -> {
            d.writeShort(height);
            d.writeShort(256);
            for (int[] row : tiles) {
                for (int t : row) {
                    d.write(t);
                }
            }
        })));
        // One minimap pixel covers length/400 units, and both sizes drop to multiples of 8 for 8x8
        // cells. For hole 1, 928 * 400 / 800 = 464 by 128, a 58x16 grid of cells.
        int a = height * 400 / length & ~7;
        int b = 256 * 400 / length & ~7;
        blocks.add(lzma(bytes(d -> {
            d.writeShort(a);
            d.writeShort(b);
            for (int i = 0; i < a / 8; i++) {
                for (int j = 0; j < b / 8; j++) {
                    // This samples the centre of each cell; with length 800 that is x = 16j + 8,
                    // the middle of tile column j.
                    int x = (8 * j + 4) * length / 400;
                    int y = (8 * i + 4) * length / 400;
                    d.write(x < 256 && y < height ? MINIMAP[tiles[y / 16][x / 16]] : 255);
                }
            }
        })));
    }

    /**
     * There is no clipping, so a rectangle past the grid throws.
     */
    static void fill(int[][] tiles, int col, int row, int w, int h, int id) {
        for (int y = row; y < row + h; y++) {
            for (int x = col; x < col + w; x++) {
                tiles[y][x] = id;
            }
        }
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.setRGB(i, j, argb);
            }
        }
    }

    static BufferedImage image(int[] spec) {
        // An opaque fill gets an RGB image with no alpha channel; a fill of 0 gives a fully
        // transparent ARGB one.
        BufferedImage img = new BufferedImage(spec[0], spec[1], spec[2] >>> 24 == 0xFF ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, spec[0], spec[1], spec[2]);
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // OptionMenu font strip: 48 cells of 8 (small) or 10 (large) rows, glyph k in cell k, centred in
    // its width (from x 1 and emboldened in the large font) and cut to it; the second character of a
    // shared cell sits right of the first one's width, inside the window drawText shows for it.
    static BufferedImage font(boolean large, int colour) {
        int cell = large ? 10 : 8;
        // The strip is 10 px wide, with cells of 8 rows, or 10 rows with the large font starting
        // one row down.
        BufferedImage img = new BufferedImage(10, 48 * cell, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < GLYPH_WIDTHS.length; k++) {
            // The 0xF0 mask drops the byte's sign, so both widths stay 0..15. A width byte 0x75
            // gives 7 in the large font and 5 in the small.
            int width = large ? (GLYPH_WIDTHS[k] & 0xF0) >> 4 : GLYPH_WIDTHS[k] & 0xF;
            int top = k * cell + (large ? 1 : 0);
            for (int s = 0; s < SECONDARY.length; s++) {
                // The secondary glyph is painted only from here to the cell's right edge, and the
                // primary only below width, so the two never overlap.
                int x = Math.max(SECONDARY[s][1], width);
                if (SECONDARY[s][0] == k) {
                    glyph(img, 47 + s, x, top, false, x, 10, colour);
                }
            }
            int bits = 0;
            for (int r = 0; r < 7; r++) {
                // OR-ing the rows marks every used column, so trailing zeros count the empty
                // columns on the right.
                bits |= Character.digit(GLYPHS.charAt(k * 7 + r), 32);
            }
            // centred in its width: 5 - trailing zeros = glyph columns, plus shadow, bold and lead
            int spare = width - (6 - Integer.numberOfTrailingZeros(bits)) - (large ? 2 : 0);
            glyph(img, k, (large ? 1 : 0) + Math.max(spare, 0) / 2, top, large, 0, width, colour);
        }
        return img;
    }

    // draws 5x7 glyph g at (x0, top) with a black shadow below right, only in columns lo..hi-1
    static void glyph(BufferedImage img, int g, int x0, int top, boolean bold, int lo, int hi, int colour) {
        boolean[][] on = new boolean[8][16];
        for (int r = 0; r < 7; r++) {
            int bits = Character.digit(GLYPHS.charAt(g * 7 + r), 32);
            for (int c = 0; c < 5; c++) {
                // This shifts by 4 - c, so column 0 reads bit 4.
                if ((bits >> 4 - c & 1) != 0) {
                    on[r][x0 + c] = true;
                    // Bold repeats each lit pixel one column to the right.
                    on[r][x0 + c + (bold ? 1 : 0)] = true;
                }
            }
        }
        for (int r = 0; r < 8; r++) {
            for (int x = lo; x < hi; x++) {
                if (on[r][x]) {
                    img.setRGB(x, top + r, colour);
                } else if (r > 0 && x > 0 && on[r - 1][x - 1]) {
                    img.setRGB(x, top + r, 0xFF000000);
                }
            }
        }
    }
}
