/*
 * Reads resources by absolute path from the jar root: the text table that texts holds and
 * Game.showHint indexes through get, raw byte arrays such as sound data, and images.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Texts, images and raw resources from the jar.
 */
final class Strings {
    /**
     * The texts of resource /name, one a line; a text's id is its line number.
     */
    static String[] loadTexts(String name, String encoding) throws IOException {
        InputStreamReader reader = new InputStreamReader(Strings.class.getResourceAsStream("/" + name), encoding);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Carriage returns are dropped, so "a\r\nb" and "a\nb" both give {"a", "b"}.
        for (int c = reader.read(); c != -1; c = reader.read()) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }

        reader.close();
        // A last line without a newline is still kept, while a final newline adds no empty entry.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    static String get(int id, String[] texts) {
        return texts[id];
    }

    /**
     * The bytes of resource /name, or null when there is none.
     */
    static byte[] loadResource(String name) throws IOException {
        InputStream in = Strings.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks until the stream reports its end.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }

        in.close();
        return out.toByteArray();
    }

    static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }
}
