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
        PostResult range = (PostResult) value;
        owner.navigator.openThreadAfterPost(owner.board, range.thread, owner.getReturnDisplayable(),
                "Пост #" + range.postNo + " отправлен.", range.postNo);
    }
}
