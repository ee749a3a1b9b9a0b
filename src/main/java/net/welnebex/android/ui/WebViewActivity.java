/*
 * Shows a web page in this activity's WebView, taking the address, the action bar title and
 * whether to show a Done button from the launching intent. If the address equals a placeholder
 * constant from Home, it is swapped for the current user's token URL, or cleared when there is no
 * user. Links open inside the same view through the custom view client. The chrome client reports
 * load progress to a progress bar, which hides once loading reaches 100.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.service.WelneBexAsyncTask;

public class WebViewActivity extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
	
	public static final String EXTRA_TITLE = "Extra_Title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_SHOW_DONE_BTN = "EXTRA_SHOW_DONE_BTN";
	private WebView wvTakeSurvey;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_survey_web);
		
        // With no extra given, the Done button is shown by default.
        boolean showDone = getIntent().getBooleanExtra(EXTRA_SHOW_DONE_BTN, true);
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		actionBar.setTitle(title);
		if(showDone){
			actionBar.addAction(new DoneAction(this));
		}
		setHomeAction(actionBar);
		
        String url = "";
		Intent intent = getIntent();
		
		wvTakeSurvey = (WebView)findViewById(R.id.wvTakeSurvey);
		wvTakeSurvey.setHorizontalScrollBarEnabled(true);
		wvTakeSurvey.setVerticalScrollBarEnabled(true);
		wvTakeSurvey.getSettings().setJavaScriptEnabled(true);
		wvTakeSurvey.getSettings().setBuiltInZoomControls(true);
		wvTakeSurvey.getSettings().setDomStorageEnabled (true);
		wvTakeSurvey.getSettings().setUseWideViewPort(true);
		wvTakeSurvey.setWebViewClient(new CustomWebViewClient());
		wvTakeSurvey.setWebChromeClient (new CustomWebChromeClient());
		
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		mProgressBar.setIndeterminate(false);
		// Any failure reading the extra, such as missing extras or a missing key, leaves the
		// address empty, so nothing is loaded.
		try {
			url = intent.getExtras().get(EXTRA_URL).toString();
		} 
		catch (Exception e) {
			url = "";
		}
		
		if(url.equals(Home.IDEASCALE_URL_DUMMY)){
			User user = WelneBex.UM.getCurrentUser();
			if(user != null){
				// This value can be null, which is why the check below tests for null as well as
				// empty.
				url = user.getIdeaScaleTokenUrl();
			}else{
				url = "";
			}
		}
		// A null or empty address leaves the view blank instead of loading anything.
		if(url != null && url.equals("") == false){
			wvTakeSurvey.loadUrl(url);
		}
	}
	
	public class DoneAction extends WelneBexAction {

		public DoneAction(Object tag) {
			super(tag, R.drawable.btn_done);
		}

		@Override
		public void performAction(View view) {
			WebViewActivity.this.finish();
		}
	}
	
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this WebView
			// instead of handing the link to another app.
			view.loadUrl(url);
			return true;
		}

		@Override	
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}	
	}
	
	private class CustomWebChromeClient extends WebChromeClient {
		 
		@Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Any value under 100 shows the bar again, so each new page load brings it back.
            if(newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
        }
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
	}
}
