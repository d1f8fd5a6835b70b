package unnamed;

/** Проверяет Е-пропуск из настроек. */
class CaptchaSupplier implements Loader {
    private final ReplyForm owner;

    CaptchaSupplier(ReplyForm owner) {
        this.owner = owner;
    }

    public Object load() throws ProxyException {
        // Reads the pass code from settings at the moment of the check.
        return owner.navigator.getRequestQueue().checkPass(owner.navigator.getSettings().passCode);
    }
}
