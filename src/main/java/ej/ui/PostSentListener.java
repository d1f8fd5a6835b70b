package ej.ui;

import ej.model.PostResult;
import ej.util.TaskDone;

/** Пост отправлен. */
class PostSentListener implements TaskDone {
    private final PostForm owner;

    PostSentListener(PostForm owner) {
        this.owner = owner;
    }

    public void done(Object value) {
        // The value must be a PostResult. Its postNo is shown as the new post number.
        PostResult result = (PostResult) value;
        owner.navigator.openThreadAfterPost(owner.board, result.thread, owner.getReturnDisplayable(),
                "Пост #" + result.postNo + " отправлен.", result.postNo);
    }
}
