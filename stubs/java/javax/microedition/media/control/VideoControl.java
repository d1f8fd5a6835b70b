/*
 * Stand-in (stubs/): JSR-135's VideoControl, absent from MicroEmulator 2.0.4. Only the members the app
 * calls; a video player stand-in implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    int getSourceWidth();

    int getSourceHeight();

    void setDisplaySize(int width, int height) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}
