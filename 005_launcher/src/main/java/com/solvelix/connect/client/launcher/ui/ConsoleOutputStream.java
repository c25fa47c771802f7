package com.solvelix.connect.client.launcher.ui;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * An output stream whose text goes to the Java console window (JavaConsole). Bytes are kept until
 * flush, so a character is never split.
 */
public class ConsoleOutputStream extends OutputStream {

    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * @param source
     *            the stream the text comes from; the wrapper passes 0 for standard output and
     *            standard error alike, and the console shows both the same way
     */
    public ConsoleOutputStream(byte source) {}

    @Override
    public synchronized void write(int b) {
        pending.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    @Override
    public synchronized void flush() {
        final String text = pending.toString();
        pending.reset();

        if (!text.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                try {
                    JavaConsole.document.insertString(JavaConsole.document.getLength(), text, null);
                } catch (BadLocationException e) {
                    // Cannot happen: the text is always inserted at the end
                }
            });
        }
    }
}
