/* Stand-in (stubs/): JSR-135's GUIControl, absent from MicroEmulator 2.0.4. Only what VideoControl needs. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
