package unnamed;

/** Результат проверки Е-пропуска: при успехе пост отправляется снова. */
class SageConfirmListener implements SuccessCallback {
    private final ReplyForm owner;

    SageConfirmListener(ReplyForm owner) {
        this.owner = owner;
    }

    public void onSuccess(Object value) {
        // The value must be a ToggleOption. When enabled, the post is sent again; otherwise
        // history opens.
        if (((ToggleOption) value).enabled) {
            owner.submit();
        } else {
            owner.navigator.openHistory(owner);
        }
    }
}
