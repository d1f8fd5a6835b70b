/*
 * Tells the attachment cache to stop as soon as any other screen replaces the thread canvas.
 */
package ej.ui;

import ej.io.AttachmentCache;

class StopWhenReplaced implements AttachmentCache.Stopper {
    private final ThreadCanvas canvas;
    StopWhenReplaced(ThreadCanvas canvas) { this.canvas = canvas; }
    public boolean stopped() { return canvas.app.current() != canvas; }
}
