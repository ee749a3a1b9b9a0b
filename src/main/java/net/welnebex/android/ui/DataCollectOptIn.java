/*
 * Lets the user switch each licensed kind of data collection on or off. onCreate builds one row
 * per licence flag and checks each row from the user's stored permission. onClickOptIn writes the
 * checked states back row by row, saves the user and enables data collection before closing. The
 * meterings list ties the two methods together: row i's string id tells whether row i is app or
 * net metering.
 */
package net.welnebex.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

/**
 * Data-collection opt-in screen, started by Home and by the options menu. It shows a check box for
 * each metering the user's licence has, checked as the user allows it; the button stores the
 * choice on the user and enables data collection as chosen.
 */
public class DataCollectOptIn extends WelneBexActivity {

	/** The message string of each row, one per licensed metering. */
	private final List<Integer> meterings = new ArrayList<Integer>();
	private ListView optinList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_collect_optin);

		ActionBar actionBar = (ActionBar) findViewById(R.id.optinActionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.data_collection);

		User user = WelneBex.UM.getCurrentUser();
		if (user.getLicense().isApplicationMetering()) {
			meterings.add(R.string.optinAppMeteringMsg);
		}
		if (user.getLicense().isBandwidthMetering()) {
			meterings.add(R.string.optinNetMeteringMsg);
		}
		List<String> rows = new ArrayList<String>();
		for (int metering : meterings) {
			rows.add(getString(metering));
		}
		optinList = (ListView) findViewById(R.id.optinListView);
		optinList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		optinList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice_custom, rows));
		// Rows follow meterings' order, so index i alone picks the flag; with only bandwidth
		// licensed, row 0 shows the net flag.
		for (int i = 0; i < meterings.size(); i++) {
			optinList.setItemChecked(i, meterings.get(i) == R.string.optinAppMeteringMsg
					? user.isAllowAppMetering() : user.isAllowNetMetering());
		}
	}

	public void onClickOptIn(View view) {
		User user = WelneBex.UM.getCurrentUser();
		// Only licensed rows are visited, so a metering the licence lacks keeps its stored flag
		// unchanged.
		for (int i = 0; i < meterings.size(); i++) {
			if (meterings.get(i) == R.string.optinAppMeteringMsg) {
				user.setAllowAppMetering(optinList.isItemChecked(i));
			} else {
				user.setAllowNetMetering(optinList.isItemChecked(i));
			}
		}
		User.saveForContext(user, this);
		WelneBexActivity.enableDataCollection(this);
		finish();
	}
}
