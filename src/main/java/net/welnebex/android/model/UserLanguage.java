/*
 * A plain value holding a language id; Question calls the static isRTL with the current user's id.
 */
package net.welnebex.android.model;

/**
 * A language the user can pick, by id. Id 10 is the right-to-left (Arabic) language.
 */
public class UserLanguage {
	public static final int RTL_LANGUAGE_ID = 10;

	private int languageId;

	public UserLanguage(int languageId) {
		this.languageId = languageId;
	}

	public int getLanguageId() {
		return languageId;
	}

	public static boolean isRTL(int languageId) {
		return languageId == RTL_LANGUAGE_ID;
	}
}
