package ej.io;

/**
 * levels holds one 0-255 level per 8x8 block, row-major, with mcusPerRow *
 * horizontalSampling entries per row.
 */
final class JpegComponent {
    int componentId;
    int horizontalSampling;
    int verticalSampling;
    int quantTableIndex;
    int dcTableIndex;
    int acTableIndex;
    int predictor;
    int[] levels;
}
