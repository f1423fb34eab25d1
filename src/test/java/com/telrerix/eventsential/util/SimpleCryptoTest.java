/*
 * Checks that SimpleCrypto round-trips a string with one seed, and that the encrypted result
 * differs from the input's plain hex form.
 */
package com.telrerix.eventsential.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SimpleCryptoTest {

    @Test
    public void whatIsEncryptedWithASeedIsDecryptedWithTheSameSeed() throws Exception {
        String encrypted = SimpleCrypto.encrypt("a seed", "alice-pass1");
        // Fails if encrypt only hex-encodes its input.
        assertNotEquals(SimpleCrypto.toHex("alice-pass1"), encrypted);
        assertEquals("alice-pass1", SimpleCrypto.decrypt("a seed", encrypted));
    }
}
