package unnamed;

/** Ошибка проверки Е-пропуска. */
class SageDeclineListener implements ErrorListener {
    private final ReplyForm owner;

    SageDeclineListener(ReplyForm owner) {
        this.owner = owner;
    }

    public void onError(Exception error) {
        // A failed check opens history, the same as a disabled result.
        owner.navigator.openHistory(owner);
    }
}
