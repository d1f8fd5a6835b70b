/*
 * Callback receiving a chosen file's URL, name, size and optional preview image; FileBrowser
 * passes null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface FileChooseListener {
    void onFileChosen(String url, String name, int size, Image preview);
}
