/*
 * Plain mutable holder for dimensions, bit depth, color type, compression, filter, interlace and
 * palette.
 */
package unnamed;

final class DecodeState {
    int width;
    int height;
    int bitDepth;
    int colorType;
    int compression;
    int filter;
    int interlace;
    int[] palette;
}
