/*
 * Listener for a post's choice menu. When an action is picked, it first brings the thread canvas
 * back to the screen. It then has the canvas perform that action with the stored post, metas
 * vector and spoiler flag.
 */
package ej.ui;

import ej.model.Post;

import java.util.Vector;

class PostMenuChoice implements ChoiceMenu.Listener {
    private final ThreadCanvas canvas;
    private final Post post;
    private final Vector metas;
    private final boolean hasSpoiler;
    PostMenuChoice(ThreadCanvas canvas, Post post, Vector metas, boolean hasSpoiler) {
        this.canvas = canvas;
        this.post = post;
        this.metas = metas;
        this.hasSpoiler = hasSpoiler;
    }
    public void chosen(int action) {
        canvas.app.show(canvas);
        canvas.performOption(post, metas, hasSpoiler, action);
    }
}
