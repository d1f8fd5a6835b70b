/*
 * Lookup arrays for one Huffman table, filled by BaselineJpegReader.buildHuffmanTable.
 */
package ej.io;

final class HuffmanTable {
    int[] firstCode = new int[17];
    int[] maxCode = new int[18];
    int[] valueOffset = new int[17];
    int[] values;
    int[] fastLookup = new int[512];
}
