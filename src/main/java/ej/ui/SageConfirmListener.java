package ej.ui;

import ej.model.PassResult;
import ej.util.TaskDone;

/** Результат проверки Е-пропуска: при успехе пост отправляется снова. */
class SageConfirmListener implements TaskDone {
    private final PostForm owner;

    SageConfirmListener(PostForm owner) {
        this.owner = owner;
    }

    public void done(Object value) {
        // The value must be a PassResult. When applied, the post is sent again; otherwise
        // the passcode screen opens.
        if (((PassResult) value).applied) {
            owner.submit();
        } else {
            owner.navigator.openPasscode(owner);
        }
    }
}
