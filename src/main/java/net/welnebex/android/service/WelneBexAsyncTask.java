/*
 * Base for background tasks that report progress, errors and completion. onPreExecute marks the
 * task as loading and shows progress when active; the subclass's doInBackground records failures
 * through setErrorMessage or checkNoErrors. onPostExecute hides progress and shows a toast when
 * the task is active and has an error. It then applies user record updates on success, calls
 * handleSuccess or handleError, notifies the listener, and drops context and handler. A task has
 * an error exactly when errorMessage is non-null.
 */
package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.smallbiz.R;

/**
 * Base AsyncTask that shows progress, reports errors and notifies a listener when done.
 */
public abstract class WelneBexAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> 
{
	private static final String TAG = "WelneBexAsyncTask";
	private String errorMessage;
	/**
	 * Moves from StateNotStarted to StateLoading in onPreExecute and to StateCompleted in
	 * onPostExecute.
	 */
	private WelneBexAsyncTaskStatus state = WelneBexAsyncTaskStatus.StateNotStarted;
	private ProgressDialog progressDialog;
	private UserRecordUpdates updates;
	/**
	 * Whether a UI is attached. Progress and the error toast are shown only while it is true.
	 */
	private boolean active = false;
	private boolean showedError;
	protected Context context;
	/**
	 * Set to null by cancelTask and after completion, so the listener is called at most once.
	 */
	private IWelneBexAsyncTaskListener<Result> handler;
	private boolean showProgress = true;
	protected String appVersion;

	public WelneBexAsyncTask(Context context, IWelneBexAsyncTaskListener<Result> handler) 
	{
		showedError = false;
		this.context = context;
		this.handler = handler;
		try
		{
			// Any failure to read the package version gives "unknown". Subclasses send this as the
			// client version.
			appVersion = context.getPackageManager().getPackageInfo("net.welnebex.android.ui", 0).versionName;
		}
		catch (Exception e) {appVersion = "unknown";}
	}

	public void setErrorMessage(String error)
	{
		errorMessage = error;
	}

	public WelneBexAsyncTaskStatus getTaskStatus() 
	{
		return state;
	}

	public boolean hasError()
	{	
		return errorMessage != null;
	}

	public boolean getUserSawError()
	{
		return showedError;
	}

	public void showErrorMessage()
	{	
		Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		showedError = true;
	}

	/**
	 * Changing this re-evaluates progress, which is shown only while the task is loading.
	 */
	public void setIsActive(boolean active)
	{	
		this.active = active;
		showProgress();
	}

	public boolean getIsActive()					{	return this.active;	}

	public boolean getShowProgress() 				{ return showProgress; }

	public void setShowProgress(boolean showProgress) 		{ this.showProgress = showProgress; }

	/**
	 * The listener is dropped before cancelling, so it is not notified. cancel(false) does not
	 * interrupt a running doInBackground.
	 */
	public void cancelTask()
	{	
		handler = null;
		cancel(false);
		showProgressDialog(false);
		context = null;
	}

	public interface IWelneBexAsyncTaskListener<Result>
	{
		public void asyncTaskCompleted(Object task, Result result, boolean hasError);
	}

	/**
	 * On success, the user record updates are kept and applied later on the main thread in
	 * onPostExecute.
	 */
	protected boolean checkNoErrors(RestResult result)
	{
		boolean retValue = true;
		if (result.hasError()) 
		{
			setErrorMessage(result.getErrorText());
			retValue = false;
		}
		else
		{
			updates = result.getUserRecordUpdates();
		}
		return retValue;
	}

	@Override
	protected void onPreExecute() 
	{
		Log.i(TAG, "RegisterTask.onPreExecute");

		super.onPreExecute();
		state = WelneBexAsyncTaskStatus.StateLoading;
		showProgress();
	}

	@Override
	protected Result doInBackground(Params... params) 
	{
		// This assertion always fails, so every subclass must override this method.
		Assert.assertEquals(true, false); // this method should be extended
		return null;
	}

	@Override
	protected void onPostExecute(Result result) 
	{
		Log.i(TAG, "WelneBexAsyncTask.onPostExecute");
		showProgressDialog(false);

		if (active && (errorMessage != null))
		{
			showErrorMessage();
		}

		if (!hasError())
		{
			// Updates exist only if checkNoErrors saw a successful result.
			if (updates != null)
			{
				User user = WelneBex.UM.getCurrentUser();
				if (user != null) 	updates.updateUser(user);
			}
			handleSuccess(result);
		}
		else
		{
			handleError(result);
		}

		if (handler != null) 
		{
			// Called after handleSuccess or handleError has run.
			handler.asyncTaskCompleted(this, result, hasError());
		}

		state = WelneBexAsyncTaskStatus.StateCompleted;
		context = null;
		handler = null;
	}

	protected int getProgressTitleId() 	{ return ResourceFinder.getResourceId(context, R.string.class, "progress_title"); }

	protected abstract int getProgressMessageId();

	/**
	 *  Actions to take on success. Called after the progress is hidden and any error has been shown.
	 * @param result  The result
	 */
	protected abstract void handleSuccess(Result result);

	/**
	 *  Actions to take on error. Called after the progress is hidden and the error has been shown if the task is active.
	 *  @param result  The result.
	 */
	protected abstract void handleError(Result result);

	private void showProgress() 
	{
		// Progress shows only while the task is loading and active.
		showProgressDialog(state == WelneBexAsyncTaskStatus.StateLoading && active);
	}

	/**
	 * Prefers the host WelneBexActivity's indicator. Any other context throws here and falls
	 * back to one standalone dialog, created once.
	 */
	private void showProgressDialog(boolean show) 
	{
		if (showProgress)
		{
			try
			{
				// Any context that is not a WelneBexActivity makes this cast throw, so the
				// standalone dialog below is used.
				WelneBexActivity curActivity = (WelneBexActivity)context;
				String msg = context.getString(getProgressMessageId());
				curActivity.showTaskRunningProgress(show, msg);
			}
			catch (Exception e)
			{
				if (show) 
				{
					if (progressDialog == null) 
					{
						progressDialog = Utils.createProgressDialog(context, getProgressTitleId(), getProgressMessageId());
						progressDialog.show();
					}
				} 
				else if (progressDialog != null) 
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}
}
