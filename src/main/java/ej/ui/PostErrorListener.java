package unnamed;

/** Ошибка отправки поста. */
class PostErrorListener implements ErrorListener {
    private final ReplyForm owner;

    PostErrorListener(ReplyForm owner) {
        this.owner = owner;
    }

    public void onError(Exception error) {
        // Every send failure goes through handleError for the retry and pass paths.
        owner.handleError(error);
    }
}
