import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that runs the staged loading screen, plays music and effects, and unpacks
 * LZMA-compressed resource files. The decoder keeps its state in static fields, so only one
 * decompression may run at a time.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {
    public static boolean soundEnabled = false;
    // music (0-8) and sound effect (9-13) data
    static byte[][] resourceBlocks = new byte[14][];
    /**
     * LZMA probability table. It exists only while a decompress call is running.
     */
    private static short[] probabilities;
    static int decodeCount = 0;
    static byte[] offsetTable;
    public int nextState;
    public boolean hintShown = false;
    public boolean finished = false;
    public int selectedIndex = -1;
    OptionMenu menu;
    HoleRenderer cursor;
    Field board;
    ScrollingBackground background2;
    ShotController animation;
    Archer cursor2;
    ShotMeter background;
    public boolean dirty = false;
    public boolean autoPlay = false;
    public String playerName = "";
    public int dealIndex = 0;
    public int variant = 0;
    public int frameCount = 0;
    public static final byte[] STEP_SIZES =
            { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4 };
    public int highlight = 0;
    public int speed = 10;
    public int difficulty3 = 1;

    // ==================== Loading Screen ====================
    private int loadPhase;
    private int loadStep;
    // loading bar position, out of 34 steps
    private int progress;
    private Image splashImage = null;
    public String[] texts = null;

    // Draws the loading screen and performs one loading step per call.
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Phase 25 is also >= 4, so the bar is drawn while tiles load once the font exists.
        if (loadPhase >= 4 && menu.fontData != null) {
            menu.drawString(texts[272], 120, 152, 3, g, 2);
            int[] colors = {9358170, 8707893, 8124176, 10288896, 12648192};
            g.setColor(colors[0]);
            g.drawLine(0, 149, 240, 149);
            g.drawLine(0, 165, 240, 165);
            // 34 is the 20 image steps plus 9 music steps plus 5 effect steps. For example,
            // progress 17 gives barX 120, and progress 34 reaches 240.
            int barX = progress * 240 / 34;
            for (int i = 0; i < 5; i++) {
                g.setColor(colors[i]);
                int step = i * 3;
                g.drawLine(barX + step, 149, barX + 2 + step, 149);
                g.drawLine(barX + step, 165, barX + 2 + step, 165);
                g.drawLine(barX + 26 - step, 149, barX + 28 - step, 149);
                g.drawLine(barX + 26 - step, 165, barX + 28 - step, 165);
            }
        } else {
            // Until the font is loaded, each call shows the splash and pauses 366 ms.
            g.drawImage(splashImage, 120, 160, 3);
            try {
                Thread.sleep(366L);
            } catch (Exception e) {}
        }
        if (loadPhase == 4) {
            System.gc();
            if (loadStep == 0) {
                loadPackedData("/png.o");
                Animation.images = new Image[3];
                progress = 0;
            }
            try {
                // Every loader gets the same chunk and step number. An exception in one loader
                // skips the remaining loaders for this step, but loading still advances.
                byte[] chunk = getChunk(loadStep);
                loadResource(chunk, loadStep);
                cursor.loadResource(chunk, loadStep);
                board.loadResource(chunk, loadStep);
                menu.loadResource(chunk, loadStep);
                background.loadResource(chunk, loadStep);
                background2.loadResource(chunk, loadStep);
                cursor2.loadResource(chunk, loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 20) {
                loadStep = 0;
                loadPhase = 5;
                // The packed file is released after all 20 chunks are handed out. Loaders keep
                // their data because getChunk returns copies.
                cacheBytes = null;
                return;
            }
        } else if (loadPhase == 5) {
            System.gc();
            if (loadStep == 0) {
                loadPackedData("mid.o");
            }
            try {
                // Music fills slots 0-8, which playSound opens as MIDI.
                resourceBlocks[loadStep] = getChunk(loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 9) {
                loadStep = 0;
                loadPhase = 6;
                cacheBytes = null;
                return;
            }
        } else if (loadPhase == 6) {
            System.gc();
            if (loadStep == 0) {
                loadPackedData("wav.o");
            }
            try {
                // Effects fill slots 9-13, which playSound opens as WAV.
                resourceBlocks[loadStep + 9] = getChunk(loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 5) {
                loadStep = 0;
                loadPhase = 8;
                cacheBytes = null;
                return;
            }
        } else {
            if (loadPhase == 0) {
                try {
                    // These must exist before later phases run. Phase 25 feeds board and cursor,
                    // and the bar needs menu's font.
                    cursor = new HoleRenderer(this);
                    board = new Field(this);
                    background2 = new ScrollingBackground(this);
                    background = new ShotMeter(this);
                    animation = new ShotController(this);
                    cursor2 = new Archer(this);
                    menu = new OptionMenu(this);
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("anim.o"));
                    // The offset table at the head of anim.o is read only to get past it.
                    byte[] offsets = new byte[in.readUnsignedShort() * 4];
                    in.readFully(offsets, 0, offsets.length);
                    // Strings kept from an earlier load are not read again.
                    if (texts == null) {
                        loadTexts(in);
                    }
                    int count = in.readUnsignedShort();
                    Animation.all = new Animation[count];
                    for (int i = 0; i < count; i++) {
                        // Each animation record is preceded by an unsigned 16-bit value, which is
                        // discarded.
                        in.readUnsignedShort();
                        Animation.all[i] = new Animation();
                        Animation.all[i].load(in);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 1;
                return;
            }
            if (loadPhase == 1) {
                try {
                    Animation.images = new Image[3];
                    Animation.all[0].loadImage("/P1.o");
                    Animation.all[0].setSpeed(speed);
                    Animation.all[0].configure(0, 33228);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 2;
                return;
            }
            if (loadPhase == 2) {
                try {
                    loadMapData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 25;
                return;
            }
            if (loadPhase == 25) {
                try {
                    loadTileData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 3;
                return;
            }
            if (loadPhase == 3) {
                initResources();
                loadStep = 0;
                loadPhase = 4;
                return;
            }
            if (loadPhase == 8) {
                splashImage = null;
                cacheBytes = null;
                loadStep = 0;
                // Returning to phase 0 means another pass through drawLoading starts loading from
                // scratch.
                loadPhase = 0;
                System.gc();
                highlight = 2;
                nextState = 114;
            }
        }
    }

    // Reads the string table and appends the MIDlet version to entry 93.
    private int loadTexts(DataInputStream in) {
        try {
            int count = in.readUnsignedShort();
            // Counts bytes consumed: the count, the skipped table, then for each string its 2-byte
            // length plus its character count. Any read error returns 0.
            int size = 2 + count * 4;
            in.skip(count * 4);
            if (texts == null) {
                texts = new String[count];
            }
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
                size += 2 + texts[i].length();
            }
            // The version from the application descriptor is appended to entry 93.
            texts[93] = new StringBuffer().append(texts[93])
                    .append(((MIDlet) GloftVSPG.instance).getAppProperty("MIDlet-Version")).toString();
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    // ==================== Sound ====================
    private boolean initialized = true;
    private int currentSound = -1;
    private Player musicPlayer = null;
    ByteArrayInputStream soundStream = null;

    /**
     * Replaces whatever is playing with slot index. Returns false only when the player fails to
     * start. Disabled sound, an index outside -1..13, -1 itself (which only stops playback) and an
     * empty slot all return true.
     */
    public final boolean playSound(int index) {
        if (soundEnabled && index >= -1 && index < 14) {
            stopSound();
            if (index == -1) {
                return true;
            }
            if (resourceBlocks[index] == null) {
                return true;
            }
            currentSound = index;
            soundStream = new ByteArrayInputStream(resourceBlocks[index]);
            boolean started;
            try {
                musicPlayer = Manager.createPlayer(soundStream, index < 9 ? "audio/midi" : "audio/x-wav");
                musicPlayer.addPlayerListener(this);
                // False while a player is live. stopSound or end of media sets it again, and
                // playerUpdate checks it.
                initialized = false;
                musicPlayer.realize();
                musicPlayer.prefetch();
                // If there is no volume control, playback continues at the default level.
                try {
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
                } catch (Exception e) {}
                musicPlayer.start();
                started = true;
            } catch (Exception e) {
                stopSound();
                started = false;
            }
            // The stream is closed whether or not the player started.
            try {
                soundStream.close();
            } catch (Exception e) {}
            soundStream = null;
            return started;
        }
        return true;
    }

    public final void stopSound() {
        if (musicPlayer == null) return;
        // The listener is removed first so the stopped player reports nothing further here.
        try { musicPlayer.removePlayerListener(this); musicPlayer.stop(); } catch (Exception e) {}
        musicPlayer.close();
        initialized = true;
        musicPlayer = null;
        System.gc();
        Thread.yield();
    }

    boolean pendingRedraw = false;
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            initialized = true;
        } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            // Only during live playback: waits 666 ms, then flags a redraw.
            if (!initialized) {
                try {
                    java.lang.Thread.sleep(666L);
                } catch (java.lang.Exception e) {
                }
                pendingRedraw = true;
            }
        }
    }

    // ==================== Packed Resource Readers ====================
    private byte[] cacheBytes;
    private int cacheSize;
    private int[][] chunkTable;

    // Loads a packed file: "g0" header, total size, chunk sizes, then the chunk data.
    private void loadPackedData(String path) {
        DataInputStream in = null;
        try {
            cacheBytes = null;
            System.gc();
            in = new DataInputStream(getClass().getResourceAsStream(path));
            // Each file must start with 'g' then '0'; otherwise GloftVSPG.quit is called.
            if (in.read() != 'g') {
                GloftVSPG.quit();
            }
            if (in.read() != '0') {
                GloftVSPG.quit();
            }
            // After the magic come a 32-bit total data size, a 16-bit chunk count, one unsigned
            // 16-bit size per chunk, then the data.
            cacheBytes = new byte[in.readInt()];
            cacheSize = in.readChar();
            chunkTable = new int[cacheSize][2];
            // Offsets are running sums: sizes 10, 20, 5 give offsets 0, 10, 30.
            int offset = 0;
            for (int i = 0; i < cacheSize; i++) {
                chunkTable[i][0] = offset;
                chunkTable[i][1] = in.readChar();
                offset += chunkTable[i][1];
            }
            for (int i = 0; i < cacheBytes.length; i++) {
                cacheBytes[i] = (byte) in.read();
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
        System.gc();
    }

    private byte[] getChunk(int index) {
        // An out-of-range index gives null. Otherwise the result is a fresh copy of the chunk.
        if (0 <= index && index < cacheSize) {
            byte[] chunk = new byte[chunkTable[index][1]];
            System.arraycopy(cacheBytes, chunkTable[index][0], chunk, 0, chunk.length);
            return chunk;
        }
        return null;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    private static int readInt32(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) +
               ((data[offset + 1] & 0xFF) << 16) +
               ((data[offset + 2] & 0xFF) << 8) +
               (data[offset + 3] & 0xFF);
    }

    // ==================== LZMA Decompression ====================
    static byte[] decodedBytes;
    static int decodeOffset;
    static long rangeValue;
    static long lastStamp;
    static byte[] outputBuffer;

    static int inputPos;

    /**
     * Past the end of input this yields 0xFF instead of failing.
     */
    private static int nextByte() {
        return inputPos == decodeOffset ? 255 : decodedBytes[inputPos++] & 255;
    }

    private static void initRangeDecoder(byte[] input, int length) {
        decodedBytes = input;
        decodeOffset = length;
        inputPos = 0;
        lastStamp = 0L;
        // Range and code are unsigned 32-bit values held in longs. In a valid stream the first of
        // these five bytes is zero, so the code fits in 32 bits.
        rangeValue = 4294967295L;
        for (int i = 0; i < 5; i++) {
            lastStamp = lastStamp << 8 | (long) nextByte();
        }
    }

    private static int decodeBit(int probIndex) {
        // Probabilities are 11-bit, where 2048 means certain, and bound splits the range in
        // proportion. Each outcome moves its probability 1/32 of the way toward itself. A byte is
        // shifted in whenever the range drops below 2^24.
        long bound = (rangeValue >> 11) * (long) probabilities[probIndex];
        int result;
        if (lastStamp < bound) {
            rangeValue = bound;
            probabilities[probIndex] = (short) (probabilities[probIndex] + (2048 - probabilities[probIndex] >> 5));
            if (rangeValue < 16777216L) {
                lastStamp = lastStamp << 8 | (long) nextByte();
                rangeValue <<= 8;
            }
            result = 0;
        } else {
            rangeValue -= bound;
            lastStamp -= bound;
            probabilities[probIndex] = (short) (probabilities[probIndex] - (probabilities[probIndex] >> 5));
            if (rangeValue < 16777216L) {
                lastStamp = lastStamp << 8 | (long) nextByte();
                rangeValue <<= 8;
            }
            result = 1;
        }
        return result;
    }

    /**
     * Matched literal: bits are decoded against the byte rep0 back until the first mismatch, then
     * continue as a plain tree. The result is 256..511, and callers keep the low byte.
     */
    private static int decodeLiteral(int base, byte prevByte) {
        int ctx = 1;
        do {
            int matchBit = prevByte >> 7 & 1;
            prevByte = (byte) (prevByte << 1);
            // Match bit 0 or 1 selects this coder's second or third 256-entry table.
            int offset = base + ((1 + matchBit) << 8) + ctx;
            int bit = decodeBit(offset);
            ctx = ctx << 1 | bit;
            if (matchBit != bit) {
                while (ctx < 256) {
                    ctx = ctx << 1 | decodeBit(base + ctx);
                }
                break;
            }
        } while (ctx < 256);
        return ctx;
    }

    /**
     * Plain 8-bit literal tree; the result is 256..511.
     */
    private static int decodeSymbol(int base) {
        int ctx = 1;
        while (ctx < 256) {
            int bit = decodeBit(base + ctx);
            ctx = ctx << 1 | bit;
        }
        return ctx;
    }

    /**
     * Bit tree read most significant bit first; returns 0..2^numBits-1.
     */
    private static int decodeBits(int base, int numBits) {
        int ctx = 1;
        for (int i = numBits; i > 0; i--) {
            int bit = decodeBit(base + ctx);
            ctx = (ctx << 1) + bit;
        }
        return ctx - (1 << numBits);
    }

    /**
     * Returns the length minus 2. Choice bits select 0-7 or 8-15 from per-posState 3-bit trees, or
     * 16-271 from the shared 8-bit tree.
     */
    private static int decodeLength(int offset, int posState) {
        if (decodeBit(offset + 0) == 0) {
            return decodeBits(offset + 2 + (posState << 3), 3);
        } else if (decodeBit(offset + 1) == 0) {
            return 8 + decodeBits(offset + 2 + 128 + (posState << 3), 3);
        } else {
            return 16 + decodeBits(offset + 2 + 256, 8);
        }
    }

    /**
     * Same tree walk, but the first decoded bit is the least significant.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int ctx = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + ctx);
            ctx = (ctx << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Bits with a fixed one-half probability and no adaptive table.
     */
    private static int decodeDirect(int numBits) {
        long range = rangeValue;
        long stamp = lastStamp;
        int result = 0;
        for (int i = numBits; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (stamp >= range) {
                stamp -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                stamp = stamp << 8 | (long) nextByte();
            }
        }
        rangeValue = range;
        lastStamp = stamp;
        return result;
    }

    /**
     * decompress passes lcValue as numPosBits, lcx as numContextBits and pbx as numPosStates.
     */
    private static void decompressLzma(int numLiterals, int numPosBits, int numContextBits, int numPosStates, byte[] input, int outputLength) {
        int inputLength = input.length;
        // Table layout: 0 is-match, 192 is-rep, 204/216/228 rep selectors, 240 rep0-long, 432 slot
        // trees, 688 distance bits, 802 align bits, 818 match lengths, 1332 rep lengths, and from
        // 1846 the literal coders of 768 entries each.
        int numProbs = 1846 + (768 << numPosBits + numContextBits);
        short[] dictSize = probabilities;
        int state = 0;
        int lastByte = 0;
        int afterMatch = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outputPos = 0;
        int posMask = (1 << numPosStates) - 1;
        int literalMask = (1 << numContextBits) - 1;
        int parity = 0;
        if (numLiterals < numProbs * 2) {
            return;
        }
        for (int i = 0; i < numProbs; i++) {
            // 1024 is probability one half.
            dictSize[i] = 1024;
        }
        initRangeDecoder(input, inputLength);
        while (outputPos < outputLength) {
            int posState = outputPos & posMask;
            int bit = decodeBit(0 + (state << 4) + posState);
            if (bit == 0) {
                // The coder is chosen by the low output-position bits and the top bits of the
                // previous byte. With lcValue 3 and lcx 0, the previous byte's top 3 bits select
                // one of 8 coders.
                int literalContext = 0 + 1846 + ((((outputPos & literalMask) << numPosBits) + ((lastByte & 255) >> 8 - numPosBits)) * 768);
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Every match or rep sets afterMatch, so the next literal is decoded in matched
                // mode.
                if (afterMatch != 0) {
                    lastByte = decodeLiteral(literalContext, outputBuffer[outputPos - rep0]) & 255;
                    afterMatch = 0;
                } else {
                    lastByte = decodeSymbol(literalContext) & 255;
                }
                outputBuffer[outputPos++] = (byte) lastByte;
            } else {
                int length;
                int limit;
                afterMatch = 1;
                if (decodeBit(0 + 192 + state) == 1) {
                    int offset;
                    if (decodeBit(0 + 204 + state) == 0) {
                        if (decodeBit(0 + 240 + (state << 4) + posState) == 0) {
                            // Short rep: copies one byte from distance rep0.
                            state = state < 7 ? 9 : 11;
                            lastByte = outputBuffer[outputPos - rep0] & 255;
                            outputBuffer[outputPos++] = (byte) lastByte;
                            continue;
                        }
                        offset = rep0;
                    } else {
                        if (decodeBit(0 + 216 + state) == 0) {
                            offset = rep1;
                        } else {
                            if (decodeBit(0 + 228 + state) == 0) {
                                offset = rep2;
                            } else {
                                offset = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        // The rep list rotates so the chosen distance moves to rep0.
                        rep1 = rep0;
                    }
                    rep0 = offset;
                    length = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    length = decodeLength(818, posState);
                    // Match lengths 2, 3, 4, and 5 or more use slot trees 0 to 3.
                    if (length < 4) {
                        limit = length;
                    } else {
                        limit = 3;
                    }
                    int dist = decodeBits(432 + (limit << 6), 6);
                    if (dist >= 4) {
                        // Example: slot 9 gives numBits 3 and base 24, and the extra bits give
                        // 24..31.
                        int numBits = (dist >> 1) - 1;
                        int base = (2 | dist & 1) << numBits;
                        if (dist < 14) {
                            base += decodeReverseBits(688 + base - dist - 1, numBits);
                        } else {
                            // From slot 14, the high bits come directly and the low 4 bits through
                            // the align tree.
                            base += decodeDirect(numBits - 4) << 4;
                            base += decodeReverseBits(802, 4);
                        }
                        dist = base;
                    }
                    rep0 = dist;
                    // The decoded distance is zero-based.
                    rep0++;
                }
                limit = length + 2;
                // Copying byte by byte lets overlapping copies repeat recent output; rep0 1
                // repeats the last byte. The copy stops at outputLength even in the middle of a
                // match.
                do {
                    lastByte = outputBuffer[outputPos - rep0] & 255;
                    outputBuffer[outputPos++] = (byte) lastByte;
                } while (--limit > 0 && outputPos < outputLength);
            }
        }
    }

    // Unpacks a block with a 13-byte LZMA header into outputBuffer.
    private static void decompress(byte[] compressed) throws Exception {
        byte[] header = new byte[13];
        byte[] data = new byte[compressed.length - 13];
        System.arraycopy(compressed, 0, header, 0, 13);
        System.arraycopy(compressed, 13, data, 0, data.length);
        int[] properties = new int[5];
        for (int i = 0; i < 5; i++) {
            properties[i] = header[i] & 255;
        }
        int outputLength = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 5-8 hold the output size little-endian: 00 10 00 00 gives 4096.
            outputLength += (header[i + 5] & 255) << (i << 3);
        }
        // The properties byte is pb*45 + lp*9 + lc. For example, 93 gives pbx 2, lcx 0, lcValue 3.
        int pbValue = properties[0];
        int pbx = 0;
        while (pbValue >= 45) {
            pbValue -= 45;
            pbx++;
        }
        int lcx = 0;
        while (pbValue >= 9) {
            pbValue -= 9;
            lcx++;
        }
        int lcValue = pbValue;
        int numLiterals = 1846 + (768 << lcValue + lcx);
        outputBuffer = new byte[outputLength];
        // With properties 93 this is 1846 + (768 << 3) = 7990 entries.
        probabilities = new short[numLiterals];
        decompressLzma(numLiterals * 2, lcValue, lcx, pbx, data, outputLength);
        probabilities = null;
        decodedBytes = null;
        System.gc();
    }

    private static byte[] decodeBlock(byte[] compressed) throws Exception {
        decompress(compressed);
        byte[] result = outputBuffer;
        // Clearing the static keeps the next decompression from writing into the returned array.
        outputBuffer = null;
        return result;
    }

    private static DataInputStream openOffsetStream(String path, int startIndex) throws Exception {
        // Resolution goes through String's class, so paths must begin with '/'.
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        // Layout: a count, then count big-endian end offsets, then the entries back to back. The
        // stream is positioned at the start of entry startIndex.
        decodeCount = in.readUnsignedShort();
        offsetTable = new byte[decodeCount * 4];
        in.readFully(offsetTable, 0, decodeCount * 4);
        int skip = 0;
        if (startIndex > 0) {
            skip = readInt32(offsetTable, (startIndex - 1) * 4);
        }
        in.skip(skip);
        return in;
    }

    /**
     * Entry i runs from the end of entry i-1 to its own end. Ends 100 and 250 give entry 1 a size
     * of 150.
     */
    private static int getEntrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readInt32(offsetTable, (index - 1) * 4);
        }
        return readInt32(offsetTable, index * 4) - start;
    }

    // ==================== Map / Tile Loaders ====================
    private byte[][] mapBlocks = new byte[36][];

    /**
     * The 36 map blocks stay compressed in memory; decodeMap unpacks one on request.
     */
    private void loadMapData() throws Exception {
        DataInputStream in = openOffsetStream("/map.o", 0);
        int totalSize = 0;
        for (int i = 0; i < 36; i++) {
            int size = getEntrySize(i);
            mapBlocks[i] = new byte[size];
            in.readFully(mapBlocks[i]);
        }
        in.close();
        offsetTable = null;
        System.gc();
    }

    final byte[] decodeMap(int index) throws Exception {
        decompress(mapBlocks[index]);
        byte[] mapData = outputBuffer;
        outputBuffer = null;
        return mapData;
    }

    /**
     * Entries are read in file order because the stream only moves forward. This needs board and
     * cursor from phase 0.
     */
    private void loadTileData() throws Exception {
        DataInputStream in = openOffsetStream("/tile.o", 0);

        byte[] block0 = new byte[getEntrySize(0)];
        in.readFully(block0);
        board.decodeLevelPixels(decodeBlock(block0));

        byte[] block1 = new byte[getEntrySize(1)];
        in.readFully(block1);
        board.decodeRle(decodeBlock(block1));

        byte[] block2 = new byte[getEntrySize(2)];
        in.readFully(block2);
        cursor.setTerrainData(decodeBlock(block2));

        in.close();
        offsetTable = null;
        System.gc();
    }

    OptionsScreen hudPanel = null;
    public int anchorX = 0;
    public int anchorY = 0;
    public int exitFlag = 0;
    private void drawInfo(Graphics g) {
        if (hudPanel == null) hudPanel = new OptionsScreen(this, menu);
        // Any other flag leaves the previous pendingAction unchanged.
        if (exitFlag == 5 || exitFlag == 7) {
            hudPanel.pendingAction = 1;
        } else if (exitFlag == 6) {
            hudPanel.pendingAction = 2;
        } else if (exitFlag == 3 || exitFlag == 52) {
            hudPanel.pendingAction = 3;
        } else if (exitFlag == 4 || exitFlag == 54) {
            hudPanel.pendingAction = 4;
        }
        // Switches to state 102 when updateScreen returns false.
        if (!hudPanel.updateScreen(g)) nextState = 102;
    }

}
