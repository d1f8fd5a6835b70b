/*
 * Decodes a baseline JPEG into a reduced preview with one pixel per 8x8 block, built from each
 * block's DC coefficient alone. decodeImage reads header segments up to the start of scan and
 * stores DC quantizers, Huffman tables, the frame layout and the restart interval in fields.
 * readScan then walks every MCU, and decodeBlock writes a 0-255 level for each block into its
 * component's levels array while skipping the AC data. buildImage scales those levels to
 * maxDimension and converts them to RGB. Progressive frames, an early end of image and several
 * malformed headers give null, as does a cancel seen between MCU rows.
 */
package ej.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class BaselineJpegReader {
    private final InputStream input;
    private final int maxDimension;
    private final int expectedGeneration;

    private final byte[] buffer = new byte[16384];
    private int bufPos;
    private int bufLen;

    private int width;
    private int height;
    /**
     * maxH and maxV are the largest sampling factors, so one MCU covers 8*maxH by 8*maxV pixels.
     */
    private int maxH;
    private int maxV;
    private int mcusPerRow;
    private int mcusPerCol;
    private int restartInterval;

    private final JpegComponent[] components = new JpegComponent[4];
    private int componentCount;

    private final HuffmanTable[] dcTables = new HuffmanTable[4];
    private final HuffmanTable[] acTables = new HuffmanTable[4];
    private final int[] quantTables = new int[4];

    /**
     * The unconsumed bits sit in the low bitCount bits of bitBuffer, with the newest at the
     * bottom.
     */
    private int bitBuffer;
    private int bitCount;
    private boolean corrupt;
    // Marker code met while filling the bit buffer, or -1; nextMarker returns it first.
    private int pendingMarker = -1;

    BaselineJpegReader(InputStream input, int maxDimension) {
        this.input = input;
        this.maxDimension = maxDimension;
        // Captured once; a later JpegThumb.cancel makes readScan give up.
        this.expectedGeneration = JpegThumb.currentGeneration();
    }

    /**
     * Each pass reads one marker and its segment. The start of scan ends the loop because readScan
     * parses the rest of the stream.
     */
    Image decodeImage() throws IOException {
        if (readUnsignedShort() != 0xFFD8) return null;
        for (;;) {
            int marker = nextMarker();
            if (marker == 0xD9) return null;
            // If no frame header came first, mcusPerRow stays 0 and buildImage returns null.
            if (marker == 0xDA) {
                readUnsignedShort();
                return readScan();
            }
            int length = readUnsignedShort();
            // A segment length counts its own two bytes, so a value below 2 is malformed.
            if (length < 2) return null;
            if (marker == 0xDB) {
                readQuantTables(length - 2);
            } else if (marker == 0xC0 || marker == 0xC1) {
                if (!readFrameHeader(length - 2)) return null;
            } else if (marker == 0xC2) {
                return null;
            } else if (marker == 0xC4) {
                readHuffmanTables(length - 2);
            } else if (marker == 0xDD) {
                // The restart-interval segment holds a single two-byte value, so nothing further
                // needs skipping.
                restartInterval = readUnsignedShort();
            } else {
                skipBytes(length - 2);
            }
        }
    }

    // Returns the marker code byte that follows the 0xFF prefix.
    private int nextMarker() throws IOException {
        if (pendingMarker >= 0) {
            int m = pendingMarker;
            pendingMarker = -1;
            return m;
        }
        // Bytes before the next 0xFF are discarded and repeated 0xFF fill bytes are skipped, so
        // the code byte is returned, e.g. 0xD9 for FF D9.
        int b = readByte();
        while (b != 0xFF) b = readByte();
        b = readByte();
        while (b == 0xFF) b = readByte();
        return b;
    }

    // Only the DC quantizer of each table is kept.
    private void readQuantTables(int length) throws IOException {
        int left = length;
        while (left > 0) {
            int info = readByte();
            left--;
            // Precision 0 means 8-bit entries (64 bytes); precision 1 means 16-bit entries (128
            // bytes).
            int precision = info >> 4;
            int index = info & 0x0F;
            int size = 64 * (precision + 1);
            // If a table does not fit in the segment or has an id above 3, parsing stops and the
            // rest of the segment is skipped.
            if (size > left || index > 3) {
                skipBytes(left);
                return;
            }
            for (int i = 0; i < 64; i++) {
                int value = precision == 0 ? readByte() : readUnsignedShort();
                if (i == 0) quantTables[index] = value;
            }
            left -= size;
        }
    }

    private boolean readFrameHeader(int length) throws IOException {
        readByte();
        height = readUnsignedShort();
        width = readUnsignedShort();
        componentCount = readByte();
        if (componentCount < 1 || componentCount > 4) return false;
        maxH = 1;
        maxV = 1;
        for (int i = 0; i < componentCount; i++) {
            JpegComponent component = new JpegComponent();
            component.componentId = readByte();
            int sampling = readByte();
            component.horizontalSampling = sampling >> 4;
            component.verticalSampling = sampling & 0x0F;
            component.quantTableIndex = readByte();
            // Raising zero factors to 1 means every component decodes at least one block per MCU.
            if (component.horizontalSampling < 1) component.horizontalSampling = 1;
            if (component.verticalSampling < 1) component.verticalSampling = 1;
            if (component.horizontalSampling > maxH) maxH = component.horizontalSampling;
            if (component.verticalSampling > maxV) maxV = component.verticalSampling;
            components[i] = component;
        }
        // Rounds up to whole MCUs: width 640 with maxH 2 gives (640+15)/16 = 40, and height 480
        // with maxV 2 gives 30.
        mcusPerRow = (width + 8 * maxH - 1) / (8 * maxH);
        mcusPerCol = (height + 8 * maxV - 1) / (8 * maxV);
        // Caps the block count, and so every levels array, at 400000.
        if (mcusPerRow * maxH * mcusPerCol * maxV > 400000) return false;
        for (int i = 0; i < componentCount; i++) {
            JpegComponent component = components[i];
            // With those numbers a 2x2-sampled component gets 80*60 = 4800 levels and a 1x1
            // component gets 40*30 = 1200.
            component.levels = new int[getMcusPerRow() * component.horizontalSampling * getMcusPerCol() * component.verticalSampling];
        }
        return true;
    }

    private int getMcusPerRow() {
        return mcusPerRow;
    }

    private int getMcusPerCol() {
        return mcusPerCol;
    }

    private void readHuffmanTables(int length) throws IOException {
        int left = length;
        while (left > 0) {
            int info = readByte();
            left--;
            // A high nibble of 0 selects a DC table and anything else an AC table. A table id
            // above 3 overruns the 4-entry arrays and throws, which JpegThumb.decode turns into
            // null.
            int tableClass = info >> 4;
            int tableId = info & 0x0F;
            int[] bits = new int[17];
            int total = 0;
            for (int i = 1; i <= 16; i++) {
                bits[i] = readByte();
                total += bits[i];
            }
            left -= 16;
            int[] values = new int[total];
            for (int i = 0; i < total; i++) values[i] = readByte();
            left -= total;
            HuffmanTable table = buildHuffmanTable(bits, values);
            if (tableClass == 0) dcTables[tableId] = table;
            else acTables[tableId] = table;
        }
    }

    // Builds canonical code ranges plus a 9-bit fast lookup table (length << 8 | value).
    private static HuffmanTable buildHuffmanTable(int[] bits, int[] values) {
        HuffmanTable table = new HuffmanTable();
        table.values = values;
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            // Codes of one length are consecutive, and the next length starts from the following
            // code shifted left one bit. With bits[1]=0 and bits[2]=2 the codes are 00 and 01, and
            // 3-bit codes start at 100.
            table.firstCode[len] = code;
            table.valueOffset[len] = k;
            for (int i = 0; i < bits[len]; i++) {
                int value = values[k];
                if (len <= 9) {
                    int shift = 9 - len;
                    // A code of 9 bits or fewer fills every slot whose top len bits match it; the
                    // 2-bit code 01 fills slots 128 to 255.
                    int base = code << shift;
                    // Since len is at least 1, a filled entry is never 0, so 0 marks a longer code
                    // that needs the slow path.
                    int entry = (len << 8) | value;
                    int end = base + (1 << shift);
                    for (int j = base; j < end; j++) table.fastLookup[j] = entry;
                }
                code++;
                k++;
            }
            table.maxCode[len] = code - 1;
            if (bits[len] == 0) table.maxCode[len] = -1;
            code <<= 1;
        }
        return table;
    }

    private Image readScan() throws IOException {
        int scanCount = readByte();
        int[] componentIds = new int[4];
        for (int i = 0; i < scanCount; i++) {
            int id = readByte();
            int tables = readByte();
            componentIds[i] = id;
            for (int j = 0; j < componentCount; j++) {
                if (components[j].componentId == id) {
                    components[j].dcTableIndex = tables >> 4;
                    components[j].acTableIndex = tables & 0x0F;
                }
            }
        }
        readByte();
        readByte();
        readByte();

        int mcusSinceRestart = 0;
        for (int mcuRow = 0; mcuRow < mcusPerCol; mcuRow++) {
            // Checked once per MCU row, so a cancel stops the decode within one row.
            if (expectedGeneration != JpegThumb.currentGeneration()) return null;
            for (int mcuCol = 0; mcuCol < mcusPerRow; mcuCol++) {
                for (int i = 0; i < scanCount; i++) {
                    JpegComponent component = null;
                    // Components are matched by id, so the scan order need not follow the frame
                    // order.
                    for (int j = 0; j < componentCount; j++) {
                        if (components[j].componentId == componentIds[i]) component = components[j];
                    }
                    if (component == null) return null;
                    for (int v = 0; v < component.verticalSampling; v++) {
                        for (int h = 0; h < component.horizontalSampling; h++) {
                            // Coordinates are in this component's own block grid: with 2x2
                            // sampling, MCU column 3, row 1 covers block columns 6-7 and block
                            // rows 2-3.
                            decodeBlock(component, mcuCol * component.horizontalSampling + h, mcuRow * component.verticalSampling + v);
                        }
                    }
                }
                mcusSinceRestart++;
                // After every restartInterval MCUs, except after the last MCU, leftover bits are
                // dropped and an RST0-RST7 marker must follow. Read-ahead in peekBits has often
                // already left that marker in pendingMarker.
                if (restartInterval > 0 && mcusSinceRestart == restartInterval && (mcuRow != mcusPerCol - 1 || mcuCol != mcusPerRow - 1)) {
                    mcusSinceRestart = 0;
                    resetBits();
                    int marker = nextMarker();
                    if (marker < 0xD0 || marker > 0xD7) {
                        // Any other marker ends both loops, and the blocks decoded so far still go
                        // to buildImage.
                        mcuRow = mcusPerCol;
                        break;
                    }
                    // DC predictors restart at 0 after each restart marker, as the JPEG format
                    // requires.
                    for (int j = 0; j < componentCount; j++) components[j].predictor = 0;
                }
            }
        }
        return buildImage();
    }

    // Decodes one 8x8 block but keeps only its DC value (one sample per block); AC data is skipped.
    private void decodeBlock(JpegComponent component, int blockCol, int blockRow) throws IOException {
        HuffmanTable dcTable = dcTables[component.dcTableIndex];
        HuffmanTable acTable = acTables[component.acTableIndex];
        // With a missing table nothing is read, and the block keeps level 0.
        if (dcTable == null || acTable == null) {
            corrupt = true;
            return;
        }

        int t = decodeHuffmanSymbol(dcTable);
        int diff = 0;
        if (t > 0) diff = receiveExtend(t);
        component.predictor += diff;
        // Dequantizes with the DC quantizer and divides by 8 to get the block's mean offset from
        // 128. Predictor 50 with quantizer 16 gives 800 >> 3 = 100, which is stored as level 228.
        int dcValue = component.predictor * quantTables[component.quantTableIndex] >> 3;
        if (dcValue < -128) dcValue = -128;
        if (dcValue > 127) dcValue = 127;

        int stride = mcusPerRow * component.horizontalSampling;
        component.levels[blockRow * stride + blockCol] = dcValue + 128;

        int coef = 1;
        // AC symbols are only skipped. Symbol 0x00 ends the block, 0xF0 skips 16 zeros, and any
        // other symbol skips its run of zeros plus its size in extra bits.
        while (coef < 64) {
            int rs = decodeHuffmanSymbol(acTable);
            int run = rs >> 4;
            int size = rs & 0x0F;
            if (size == 0) {
                if (run == 15) {
                    coef += 16;
                    continue;
                }
                break;
            }
            coef += run + 1;
            skipBits(size);
            if (coef > 64) break;
        }
    }

    private Image buildImage() {
        // One pixel per block at the largest sampling, so a 640x480 image sampled 2x2 gives 80x60.
        int fullWidth = mcusPerRow * maxH;
        int fullHeight = mcusPerCol * maxV;
        if (fullWidth <= 0 || fullHeight <= 0 || fullWidth * fullHeight > 400000) return null;
        int outWidth = fullWidth;
        int outHeight = fullHeight;
        // A positive maxDimension shrinks the longer side to that value and keeps the ratio: 80x60
        // with maxDimension 40 gives 40x30. Smaller images are never enlarged.
        if (maxDimension > 0) {
            int longest = fullWidth > fullHeight ? fullWidth : fullHeight;
            if (longest > maxDimension) {
                outWidth = fullWidth * maxDimension / longest;
                outHeight = fullHeight * maxDimension / longest;
            }
        }
        // Guards thin images: 400x1 shrunk to 40 would give a height of 40/400 = 0.
        if (outWidth < 1) outWidth = 1;
        if (outHeight < 1) outHeight = 1;

        if (componentCount == 1) {
            JpegComponent component = components[0];
            int stride = mcusPerRow * component.horizontalSampling;
            int[] rgb = new int[outWidth * outHeight];
            for (int y = 0; y < outHeight; y++) {
                // Nearest-neighbour sampling: each output pixel takes the block at the same
                // proportional position in the full-size grid.
                int fy = y * fullHeight / outHeight;
                // A component with smaller sampling has fewer block rows, and fy*V/maxV maps into
                // them; under maxV 2, full row 5 of a 1x1 component is its row 2.
                int rowBase = (fy * component.verticalSampling / maxV) * stride;
                for (int x = 0; x < outWidth; x++) {
                    int fx = x * fullWidth / outWidth;
                    int gray = component.levels[rowBase + (fx * component.horizontalSampling / maxH)] & 0xFF;
                    rgb[y * outWidth + x] = (gray << 16) | (gray << 8) | gray;
                }
            }
            return Image.createRGBImage(rgb, outWidth, outHeight, false);
        }

        // With more than one component, the first three are read as Y, Cb and Cr.
        JpegComponent c0 = components[0];
        JpegComponent c1 = components[1];
        JpegComponent c2 = components[2];
        int s0 = mcusPerRow * c0.horizontalSampling;
        int s1 = mcusPerRow * c1.horizontalSampling;
        int s2 = mcusPerRow * c2.horizontalSampling;
        int[] rgb = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            int fy = y * fullHeight / outHeight;
            int row0 = (fy * c0.verticalSampling / maxV) * s0;
            int row1 = (fy * c1.verticalSampling / maxV) * s1;
            int row2 = (fy * c2.verticalSampling / maxV) * s2;
            for (int x = 0; x < outWidth; x++) {
                int fx = x * fullWidth / outWidth;
                int yy = c0.levels[row0 + (fx * c0.horizontalSampling / maxH)] & 0xFF;
                int cb = (c1.levels[row1 + (fx * c1.horizontalSampling / maxH)] & 0xFF) - 128;
                int cr = (c2.levels[row2 + (fx * c2.horizontalSampling / maxH)] & 0xFF) - 128;
                // YCbCr to RGB in 16.16 fixed point.
                int r = yy + ((91881 * cr) >> 16);
                int g = yy - ((22554 * cb + 46802 * cr) >> 16);
                int b = yy + ((116130 * cb) >> 16);
                if (r < 0) r = 0;
                if (r > 255) r = 255;
                if (g < 0) g = 0;
                if (g > 255) g = 255;
                if (b < 0) b = 0;
                if (b > 255) b = 255;
                rgb[y * outWidth + x] = (r << 16) | (g << 8) | b;
            }
        }
        return Image.createRGBImage(rgb, outWidth, outHeight, false);
    }

    private int readByte() throws IOException {
        if (bufPos >= bufLen) {
            bufLen = input.read(buffer, 0, buffer.length);
            bufPos = 0;
            // End of stream throws, which JpegThumb.decode turns into null.
            if (bufLen <= 0) throw new IOException("eof");
        }
        return buffer[bufPos++] & 0xFF;
    }

    private int readUnsignedShort() throws IOException {
        // Java evaluates the left readByte first, so the first byte becomes the high one.
        return (readByte() << 8) | readByte();
    }

    private void skipBytes(int count) throws IOException {
        for (int i = 0; i < count; i++) readByte();
    }

    // Fills the bit buffer, handling 0xFF byte stuffing; a marker in the data flags the stream as corrupt.
    private int peekBits(int count) throws IOException {
        while (bitCount < count) {
            // Once a marker is pending, zero bytes are supplied without reading, so decoding never
            // consumes bytes past the marker.
            int b = pendingMarker >= 0 ? 0 : readByte();
            // A stuffed 0xFF 0x00 contributes a single 0xFF. A marker instead injects zero bits,
            // sets corrupt and is kept for nextMarker.
            if (b == 0xFF) {
                int next = readByte();
                while (next == 0xFF) next = readByte();
                if (next != 0x00) {
                    corrupt = true;
                    pendingMarker = next;
                    b = 0;
                }
            }
            bitBuffer = (bitBuffer << 8) | b;
            bitCount += 8;
        }
        // Returns the oldest count unconsumed bits. With 3 bits held, peekBits(9) reads one byte
        // to hold 11 and returns the top 9 of them.
        return (bitBuffer >>> (bitCount - count)) & ((1 << count) - 1);
    }

    private void consumeBits(int count) {
        // Consumed bits stay in bitBuffer; peekBits masks them off by position.
        bitCount -= count;
    }

    private int readBit() throws IOException {
        int b = peekBits(1);
        consumeBits(1);
        return b;
    }

    private int readBits(int count) throws IOException {
        int b = peekBits(count);
        consumeBits(count);
        return b;
    }

    private void skipBits(int count) throws IOException {
        peekBits(count);
        consumeBits(count);
    }

    private void resetBits() {
        // Drops the partial byte before a restart marker. A pending marker is kept for nextMarker.
        bitCount = 0;
        bitBuffer = 0;
    }

    private int decodeHuffmanSymbol(HuffmanTable table) throws IOException {
        // Peeking 9 bits may take more than the code needs; the extra bits stay for the next read.
        int lookup = peekBits(9);
        int entry = table.fastLookup[lookup];
        if (entry != 0) {
            consumeBits(entry >> 8);
            return entry & 0xFF;
        }
        // Slow path for codes longer than 9 bits: bits are read one at a time and compared against
        // each length's maxCode.
        int code = 0;
        for (int len = 1; len <= 16; len++) {
            code = (code << 1) | readBit();
            if (table.maxCode[len] >= 0 && code <= table.maxCode[len]) {
                int index = table.valueOffset[len] + code - table.firstCode[len];
                if (index >= 0 && index < table.values.length) return table.values[index];
                return 0;
            }
        }
        // No match within 16 bits yields 0, which decodeBlock treats as a DC difference of 0 or as
        // end of block.
        return 0;
    }

    private int receiveExtend(int size) throws IOException {
        if (size == 0) return 0;
        int v = readBits(size);
        // Values below half the range are negative: for size 3, raw 0-3 become -7 to -4, and 4-7
        // stay as they are.
        if (v < (1 << (size - 1))) v += (-1 << size) + 1;
        return v;
    }
}
