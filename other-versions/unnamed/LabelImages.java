/*
 * Draws label images with a two-pixel frame and bold centred text, sized from the current screen
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelImages {
   private static int labelWidth() {
      int width = UiUtils.screenWidth - 26;

      // Width is the screen width minus 26, kept within 90 to 214. For example, 176 gives 150, 320
      // gives 294 which is capped to 214, and 100 gives 74 which is raised to 90.
      if (width > 214) {
         width = 214;
      }

      if (width < 90) {
         width = 90;
      }

      return width;

   }

   public static Image createLabel(String text, boolean selected) {
      int width = labelWidth();
      int height = 26;
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(selected ? 4539234 : 3026234);
      g.fillRect(0, 0, width, height);
      g.setColor(14003862);
      // drawRect covers width+1 by height+1 pixels, hence the -1 and -3. These two nested
      // rectangles form a two-pixel border inside the image.
      g.drawRect(0, 0, width - 1, height - 1);
      g.drawRect(1, 1, width - 3, height - 3);

      TextFont font = UiUtils.getBoldFont();
      g.setColor(selected ? 16777215 : 15262177);
      // Null text is drawn as empty. The text is shortened to width-12, which leaves 6 px on each
      // side, and is centred vertically by its font height.
      font.drawText(g, UiUtils.ellipsize(font, text == null ? "" : text, width - 12),
         width / 2,
         (height - font.getHeight()) / 2,
         Graphics.TOP | Graphics.HCENTER);

      return image;
   }
}
