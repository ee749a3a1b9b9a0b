/*
 * Language screen: inflates its layout, wires the home action on its own action bar id and titles
 * the bar with the choose-default-language prompt.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Default-language screen; Home starts it for a result when the licence asks for the prompt.
 */
public class SelectLanguage extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_language);

		ActionBar actionBar = (ActionBar) findViewById(R.id.selectLanguageActionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.msg_choose_def_lang);
	}
}
