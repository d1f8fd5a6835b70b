/*
 * Appends a finished quote to the form's body and then shows the form again. A newline is added
 * first if the body does not end with one, so ">>12" becomes ">>12\n" before the quote. The
 * preview is refreshed before the form is shown.
 */
package ej.ui;

/** Добавляет готовую цитату в тело ответа. */
class QuoteInserter implements QuoteSelectCanvas.Done {
    private final PostForm owner;

    QuoteInserter(PostForm owner) {
        this.owner = owner;
    }

    public void done(String textWithMarker) {
        if (owner.body.length() > 0 && owner.body.charAt(owner.body.length() - 1) != '\n') {
            owner.body += "\n";
        }
        owner.body += textWithMarker;
        owner.updateMessagePreview();
        owner.navigator.show(owner);
    }
}
