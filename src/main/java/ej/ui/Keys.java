package ej.ui;

import javax.microedition.lcdui.Canvas;

/** Мелкие хелперы для клавиш Canvas. */
final class Keys {
    private Keys() {}
    /** Стрелка: цифры '2'/'4'/'6'/'8' или навигационное gameAction. */
    static boolean isArrow(Canvas c, int ch) {
        int ga;
        // An unmapped key code counts as no game action.
        try { ga = c.getGameAction(ch); } catch (IllegalArgumentException e) { ga = 0; }
        // цифры '2'/'4'/'6'/'8' тоже считаются стрелками.
        return ga == Canvas.UP
                || ga == Canvas.DOWN
                || ga == Canvas.LEFT
                || ga == Canvas.RIGHT
                || ch == '2' || ch == '4' || ch == '6' || ch == '8';
    }
}
