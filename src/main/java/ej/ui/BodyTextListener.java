package unnamed;

/** Принимает текст поста из редактора. */
class BodyTextListener implements TextListener {
    private final ReplyForm owner;

    BodyTextListener(ReplyForm owner) {
        this.owner = owner;
    }

    public void onText(String value) {
        // Replaces the whole body, then refreshes the message row.
        owner.body = value;
        owner.updateMessagePreview();
    }
}
