package unnamed;

/** Добавляет готовую цитату в тело ответа. */
class QuoteInserter implements QuoteCallback {
    private final ReplyForm owner;

    QuoteInserter(ReplyForm owner) {
        this.owner = owner;
    }

    public void appendQuote(String textWithMarker) {
        // Starts the quote on a new line unless the body already ends with one. An empty body gets
        // no newline.
        if (owner.body.length() > 0 && owner.body.charAt(owner.body.length() - 1) != '\n') {
            owner.body += "\n";
        }
        owner.body += textWithMarker;
        owner.updateMessagePreview();
        owner.navigator.setScreen(owner);
    }
}
