/*
 * Checks that YCanFunc's emoji encoding turns text with emoji, including a skin-tone pair, into
 * text made only of BMP characters, that decoding restores it exactly, and that text without emoji
 * passes through both ways unchanged.
 */
package com.ycanfunc.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YCanFuncTest {

	@Test
	public void emojiRoundTripAndPlainTextUnchanged() {
		YCanFunc func = new YCanFunc(RuntimeEnvironment.getApplication());
		String text = "好\uD83D\uDE00 a\uD83D\uDC4D\uD83C\uDFFD!";
		String stored = func.getEmojiToStr(text);
		assertTrue(stored.codePoints().allMatch(Character::isBmpCodePoint));
		assertEquals(text, func.getEmoji(stored));
		String plain = "笔记 [emoji] <Notes> ☀";
		assertEquals(plain, func.getEmojiToStr(plain));
		assertEquals(plain, func.getEmoji(plain));
	}
}
