/*
 * Stores the text returned by the editor as the form's body and refreshes the message button
 * preview.
 */
package ej.ui;

/** Принимает текст поста из редактора. */
class BodyTextListener implements TextEditor.Done {
    private final PostForm owner;

    BodyTextListener(PostForm owner) {
        this.owner = owner;
    }

    public void done(String value) {
        owner.body = value;
        owner.updateMessagePreview();
    }
}
