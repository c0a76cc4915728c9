import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text fonts. Slot 0 is the device's small system font; loadFont fills further slots.
 */
final class Fonts {
    static Fonts main = get(1);

    private Font[] faces = new Font[0];
    private int[] colours = new int[0];

    /**
     * The font table with at least count slots.
     */
    static Fonts get(int count) {
        if (main == null) {
            main = new Fonts();
        }

        if (main.faces.length < count) {
            Font[] faces = new Font[count];
            int[] colours = new int[count];
            System.arraycopy(main.faces, 0, faces, 0, main.faces.length);
            System.arraycopy(main.colours, 0, colours, 0, main.colours.length);
            if (main.faces.length == 0) {
                faces[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                colours[0] = 0x331000;
            }

            main.faces = faces;
            main.colours = colours;
        }

        return main;
    }

    /**
     * Fills slot with a font of the given colour and style. No bitmap font ships with the game, so
     * the device font in that style stands in for image and data.
     */
    void loadFont(int slot, Image image, byte[] data, int colour, int style) {
        this.faces[slot] = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        this.colours[slot] = colour;
    }

    int getHeight() {
        return this.faces[0].getHeight();
    }

    /**
     * Draws text with its bottom at y: anchor 0 centres it on x, 1 starts it at x, 2 ends it at x.
     */
    void drawString(Graphics g, int slot, String text, int x, int y, int anchor) {
        g.setColor(this.colours[slot]);
        g.setFont(this.faces[slot]);
        g.drawString(text, x, y, Graphics.BOTTOM | (anchor == 0 ? Graphics.HCENTER : anchor == 1 ? Graphics.LEFT : Graphics.RIGHT));
    }

    /**
     * Splits text between words into lines no wider than width; a longer word keeps a line of its
     * own.
     */
    Vector wrap(int slot, String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }

            String word = text.substring(start, end);
            start = end + 1;
            if (line.length() > 0 && this.faces[slot].stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
        }

        lines.addElement(line);
        return lines;
    }
}
