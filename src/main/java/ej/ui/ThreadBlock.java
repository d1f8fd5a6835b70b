/*
 * Plain holder for one post's computed layout on the thread screen: vertical offsets, the text
 * column, the image flag and thumbnail, the header and subject strings, and the wrapped lines.
 */
package ej.ui;

import ej.model.ImageMeta;

import java.util.Vector;

// Раскладка одного поста на экране треда.
final class ThreadBlock {
    ThreadBlock() {}
    int index;
    int top;
    int height;       // полная высота
    int headerTop;
    int subjectTop;
    int bodyTop;
    int textLeft;
    int textWidth;
    boolean hasImage;
    ImageMeta thumb;
    String header;
    String headerRight;
    String subject;
    Vector lines;
}
