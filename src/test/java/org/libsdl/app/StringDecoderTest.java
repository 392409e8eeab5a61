package org.libsdl.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Made-up inputs only: the rules of decode, not any string of the game. */
public class StringDecoderTest {
	@Test
	public void decodeRules() {
		// Only relations between outputs are asserted; key 0 must decode as the instance's
		// cryptKey does, and a new instance must give the same text.
		StringDecoder d = new StringDecoder();
		assertEquals("", d.decode("xyzABCD", 7));
		assertEquals("", d.decode("encABC", 7));
		String text = d.decode("encABCDEF", 0);
		assertEquals(3, text.length());
		assertEquals(text, d.decode("encABCDEF", d.cryptKey));
		assertEquals(text, new StringDecoder().decode("encABCDEF", 0));
		// These two inputs must decode alike under key 7, and decoding must repeat the same
		// result.
		assertEquals(d.decode("encAB<:", 7), d.decode("encAB!#", 7));
		assertEquals(d.decode("encAB<:", 7), d.decode("encAB<:", 7));
	}
}
