/*
 * Runs AESCTest.main with System.out redirected to a buffer and expects it to end with
 * PosLoginException carrying the given message, after printing the round-trip line but not the
 * second decryption line.
 */
package com.bravatro.glue.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.web.security.exception.PosLoginException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** AESCTest.main (README command): the round trip succeeds, the fixed token of a past day does not decrypt. */
public class AESCTestMainTest {

    @Test
    public void roundTripPrintsTheIdAndTheOldTokenIsRefused() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush puts every println into the buffer before the exception ends main.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            AESCTest.main(new String[0]);
            fail("the fixed token was made with a key of a past day");
        } catch (PosLoginException e) {
            assertEquals("복호화 예외 발생.", e.getMessage());
        } finally {
            // Restored in finally so that a failing run leaves no later code writing into the
            // buffer.
            System.setOut(console);
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("UserID de : 12345678 for MY SYSTEM TEST"));
        assertFalse(out, out.contains("UserID de : 12345678 for MY SYSTEM REQ"));
    }
}
