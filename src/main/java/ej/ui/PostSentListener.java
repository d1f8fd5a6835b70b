package unnamed;

/** Пост отправлен. */
class PostSentListener implements SuccessCallback {
    private final ReplyForm owner;

    PostSentListener(ReplyForm owner) {
        this.owner = owner;
    }

    public void onSuccess(Object value) {
        // The value must be a Range. Its end is shown as the new post number.
        Range range = (Range) value;
        owner.navigator.sendAndConfirm(owner.board, range.start, owner.getReturnDisplayable(),
                "Пост #" + range.end + " отправлен.", range.end);
    }
}
