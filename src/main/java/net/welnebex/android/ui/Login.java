/*
 * Login screen that checks that both the email and password fields are non-empty, copies them into
 * a User and runs a LoginTask with it. A successful result from the latest task opens Home and
 * closes this screen. While a task is pending, its active flag follows the activity's onResume and
 * onPause.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.WelneBexAsyncTask;

public class Login extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {

	private LoginTask loginTask = null;
	/**
	 * One User instance is reused; each valid click overwrites its email and password before a new
	 * task runs.
	 */
	private User user = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.loginActionbar);
		actionBar.setTitle(R.string.login);
		setHomeAction(actionBar);
		EditText emailField = (EditText) findViewById(R.id.login_email);
		emailField.requestFocus();
		super.onCreate(savedInstanceState);

	}

	public void onClickLogin(View v) {
		if (validateAndFillUser()) {
			loginTask = new LoginTask(this, this);
			loginTask.setIsActive(true);
			loginTask.execute(user);
		}
	}

	private boolean validateAndFillUser() {
		EditText txtEmail = (EditText) findViewById(R.id.login_email);
		EditText txtPwd = (EditText) findViewById(R.id.login_password);

		boolean validationSuccess = false;

		String email = txtEmail.getText().toString();
		String password = txtPwd.getText().toString();

		// Only emptiness is checked; a blank field leaves the previous values in user and starts
		// no task.
		if (email.length() > 0 && password.length() > 0) {
			user.setEmail(email);
			user.setPassword(password);
			validationSuccess = true;
		}
		return validationSuccess;
	}

	@Override
	public void asyncTaskCompleted(Object sender, User result, boolean hasError) {
		// Results from any task other than the latest one are ignored; on error the screen stays
		// open, and loginTask is cleared in both cases so another attempt can start.
		if (loginTask == sender) {
			if (!hasError) {
				Intent intent = new Intent(this, Home.class);
				startActivity(intent);
				finish();
			}
			loginTask = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loginTask != null) {
			loginTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loginTask != null) {
			loginTask.setIsActive(false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any activity result, whatever its request or result code, opens Home and closes Login.
		Intent intent = new Intent(this, Home.class);
		startActivity(intent);
		finish();
	}
}
