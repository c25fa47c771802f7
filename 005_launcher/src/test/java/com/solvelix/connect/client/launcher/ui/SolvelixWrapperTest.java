/*
 * Checks that the wrapper calls a given class's main method with the arguments after the first
 * two, and that its second argument decides whether a Java console window appears. The nested
 * Client records what it receives and prints one line, and the test captures standard output to
 * see where that line goes. With the console on, the line must appear both in the console's text
 * area and in the captured output.
 */
package com.solvelix.connect.client.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The wrapper starts the client's main class, with or without the Java console.
 */
class SolvelixWrapperTest {

    public static class Client {
        static String[] arguments;

        public static void main(String[] args) {
            arguments = args;
            System.out.println("client says hello");
        }
    }

    @Test
    void startsTheMainClassWithTheConsoleOffAndOn() throws Exception {
        // Both streams are saved and put back in finally, whatever the wrapper did to them.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the buffer at once.
        System.setOut(new PrintStream(original, true));
        try {
            // The first argument is the class to run and "false" keeps the console off; "a" and
            // "b" must arrive as the client's arguments.
            SolvelixWrapper.main(new String[] { Client.class.getName(), "false", "a", "b" });
            assertArrayEquals(new String[] { "a", "b" }, Client.arguments);
            // An empty task waits until events queued earlier on the Swing thread have run, so a
            // console would already exist.
            SwingUtilities.invokeAndWait(() -> {});
            assertEquals(0, consoles().length);

            SolvelixWrapper.main(new String[] { Client.class.getName(), "true" });
            assertArrayEquals(new String[0], Client.arguments);
            SwingUtilities.invokeAndWait(() -> {});
            // A second empty task also lets events queued by those events run before frames are
            // counted.
            SwingUtilities.invokeAndWait(() -> {});
            Frame[] consoles = consoles();
            assertEquals(1, consoles.length);
            JTextArea text = (JTextArea) ((JScrollPane) ((JFrame) consoles[0]).getContentPane().getComponent(0)).getViewport().getView();
            // Shown in the console and still written to the original output
            assertEquals("client says hello\n", text.getText());
            // The captured output holds the line twice: once from the first run and once from the
            // second, whose output the console also shows.
            assertTrue(original.toString().endsWith("client says hello\nclient says hello\n"), original.toString());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Counts visible frames titled "Java Console"; hidden frames from earlier runs are left out.
     */
    private static Frame[] consoles() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && "Java Console".equals(f.getTitle())).toArray(Frame[]::new);
    }
}
