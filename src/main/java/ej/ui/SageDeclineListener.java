package ej.ui;

import ej.util.TaskFail;

/** Ошибка проверки Е-пропуска. */
class SageDeclineListener implements TaskFail {
    private final PostForm owner;

    SageDeclineListener(PostForm owner) {
        this.owner = owner;
    }

    public void failed(Exception error) {
        // A failed check opens the passcode screen, the same as a disabled result.
        owner.navigator.openPasscode(owner);
    }
}
