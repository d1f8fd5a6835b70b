/*
 * Decides which held keys auto-repeat: the digit keys 2, 4, 6 and 8, or any key the canvas maps to
 * an up, down, left or right game action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class KeyRepeatPolicy {
    static boolean shouldRepeat(Canvas viewer, int keyCode) {
        if (keyCode == '2' || keyCode == '4' || keyCode == '6' || keyCode == '8') {
            return true;
        }

        try {
            int action = viewer.getGameAction(keyCode);
            return action == Canvas.UP
                    || action == Canvas.DOWN
                    || action == Canvas.LEFT
                    || action == Canvas.RIGHT;
        } catch (IllegalArgumentException ignored) {
            // getGameAction rejects codes that are not valid keys, and those never repeat.
            return false;
        }
    }
}
