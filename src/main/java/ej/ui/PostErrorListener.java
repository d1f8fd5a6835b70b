/*
 * Hands a failed post-sending task's exception to the form's handleError, which picks the next
 * screen.
 */
package ej.ui;

import ej.util.TaskFail;

/** Ошибка отправки поста. */
class PostErrorListener implements TaskFail {
    private final PostForm owner;

    PostErrorListener(PostForm owner) {
        this.owner = owner;
    }

    public void failed(Exception error) {
        owner.handleError(error);
    }
}
