/*
 * Creates a CacheClearCanvas for the form's app, with the form as its parent, and starts it.
 */
package unnamed;

class OpenUploaderTask implements Runnable {
    private final SettingsForm owner;

    OpenUploaderTask(SettingsForm owner) {
        this.owner = owner;
    }

    public void run() {
        new CacheClearCanvas(SettingsForm.getApp(owner), owner).start();
    }
}
