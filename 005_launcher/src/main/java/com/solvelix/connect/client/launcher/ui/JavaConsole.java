package com.solvelix.connect.client.launcher.ui;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;
import javax.swing.text.PlainDocument;

/**
 * The Java console window: shows everything the ConsoleOutputStream streams have written. Run on
 * the Swing event thread.
 */
public class JavaConsole implements Runnable {

    /**
     * The console text. Only the Swing event thread changes it.
     */
    static final PlainDocument document = new PlainDocument();

    @Override
    public void run() {
        JTextArea textArea = new JTextArea(document);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        JFrame frame = new JFrame("Java Console");
        // Closing the console leaves the client running
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(textArea));
        frame.setSize(640, 400);
        frame.setVisible(true);
    }
}
