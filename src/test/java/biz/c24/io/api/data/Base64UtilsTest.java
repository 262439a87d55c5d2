/*
 * Checks that Base64Utils encodes exactly as java.util.Base64 does and decodes its own output back
 * to the same bytes, and that it rejects characters outside the alphabet.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64UtilsTest {

    @Test
    public void agreesWithTheJdkCodecForEveryPaddingLength() {
        Random random = new Random(7);
        // Lengths 0 to 4 cover empty input and every padding case: 1 and 4 bytes end in two '=', 2
        // bytes in one, 3 bytes in none. The fixed seed repeats the same bytes on every run.
        for (int length = 0; length < 5; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String text = Base64Utils.encode(data);
            assertEquals(Base64.getEncoder().encodeToString(data), text);
            assertArrayEquals(data, Base64Utils.decode(text));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTextOutsideTheAlphabet() {
        Base64Utils.decode("ab$d");
    }
}
