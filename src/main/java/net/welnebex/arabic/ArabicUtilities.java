/*
 * Two static helpers that both accept null. One tests text for Arabic letters, and the other
 * replaces letters with ICU4J's joined forms.
 */
package net.welnebex.arabic;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * Arabic text helpers for screens that cannot join Arabic letters themselves.
 */
public class ArabicUtilities {

	/**
	 * True when the text holds a letter of an Arabic Unicode block. Null gives false.
	 */
	public static boolean hasArabicLetters(String text) {
		if (text == null) return false;
		for (int i = 0; i < text.length(); i++) {
			// Looks at each char in turn and stops at the first Arabic one; an empty string gives
			// false.
			Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (block == Character.UnicodeBlock.ARABIC
					|| block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
					|| block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
					|| block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces Arabic letters by their joined presentation forms (ICU4J letter shaping). Null
	 * stays null; text that cannot be shaped is returned unchanged.
	 */
	public static String reshape(String text) {
		if (text == null) return null;
		try {
			// A new shaper is built for each call. Only letter shaping is asked for, so digits are
			// left as they are.
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
