/*
 * Selection callback for the option list from SaveResultHandler. Row v maps through the handler's
 * indices array to an option code, then saveFile runs with the stored app, screen, board and
 * attachment.
 */
package unnamed;

class SaveChoiceHandler implements ItemListener {
    private final SaveResultHandler owner;

    SaveChoiceHandler(SaveResultHandler owner) {
        this.owner = owner;
    }

    public void onItemSelected(int v) {
        AttachmentMenu.saveFile(SaveResultHandler.getApp(owner), SaveResultHandler.getScreen(owner),
                SaveResultHandler.getTarget(owner), SaveResultHandler.getAttachment(owner),
                SaveResultHandler.getIndices(owner)[v]);
    }
}
