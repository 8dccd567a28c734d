/*
 * Checks that App.main with no arguments prints exactly Hello World! and one platform line
 * separator, by capturing standard output.
 */
package com.github.obreto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

    @Test
    public void printsHelloWorld() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each print straight into the buffer, and the finally block restores the
        // saved stream even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
    }
}
