package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;

/**
 * A single, process-wide location listener. Only one participant and one context are held at a
 * time.
 */
public final class LocationReceiver implements LocationListener {

    private static LocationReceiver _self = null;
    private static Object lock = new Object();
    
    private Context context;
    private ProgressDialog progressDialog;
    private boolean isShowingProgress;
    
    private ILocationParticipant participant = null;
    private boolean firstFix = true;
    
    
    private LocationReceiver(ILocationParticipant part) {
        super();
        participant = part;
    }
    
    public static void startService(Context ctx,
            ILocationParticipant part) {
        startService(ctx, part, true);
    }
    /**
     * Indicate that you would like to start receiving location updations
     * @param ctx The context of the calling activity
     * @param part Reference to the ILocationParticipant to notify when updations happen etc.
     * @param showProgress Whether to show a progress indicator until the first fix
     */
    public static void startService(Context ctx, 
            ILocationParticipant part, boolean showProgress) {
        /* get the location provider and try to get a location from it */
        synchronized(lock) { 
            // While the service runs, further calls do nothing. The new participant and context
            // are ignored until stopService.
            if(_self == null)
            {
                /* Fetch the location manager from the android stack */
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

                // Set params to be used as the best provider determinant
                Criteria crit = new Criteria(); 
                // Any accuracy is accepted, but only providers without monetary cost are chosen.
                crit.setAccuracy(Criteria.NO_REQUIREMENT); 
                crit.setCostAllowed(false); 

                _self = new LocationReceiver(part);
                _self.context = ctx;
                try { 
                    // fall back to GPS if we cannot find a provider from the criteria
                    String provider = LocationManager.GPS_PROVIDER;
                    // try to get a provider matching the criteria 
                    String bestProvider = lm.getBestProvider(crit, true);
                    if (bestProvider != null && !"".equals(bestProvider)) {
                        provider = bestProvider;
                    }
                    // Start listening for updates
                    lm.requestLocationUpdates(provider, 
                            5000, 1, _self);
                    if (showProgress) {
                        _self.showProgressDialog(true);
                    }
                } catch (Exception ex) { 
                    // Not listening, so the next startService may try again.
                    _self = null;
                    part.onFirstFixCancelled();
                    ex.printStackTrace(); 
                }
            }
        }
    }
    
    /**
     * Indicate that you should stop being interested in receiving
     * further location updations 
     */
    public static void stopService() {
        synchronized(lock) { 
            if(_self != null) {
                // This uses the context captured when the service was started.
                LocationManager lm = (LocationManager) _self.context.getSystemService(Context.LOCATION_SERVICE);
                lm.removeUpdates(_self);
                // also clear the location of the user so that surveys get
                // fetched without the location params
                WelneBex.UM.getCurrentUser().setLocation(null);
                // A progress indicator still showing for the first fix is hidden, without telling
                // the participant of a cancelled fix.
                if (_self.isShowingProgress) {
                    _self.showProgressDialog(false);
                }
                _self.participant = null;
                _self = null;
            }
        }
    }

    public ProgressDialogEx createProgressDialog(int progressTitleId, int progressTextId) {
        ProgressDialogEx dialog = new ProgressDialogEx(context);
        dialog.setMessage(context.getString(progressTextId));
        dialog.setTitle(context.getString(progressTitleId));
        dialog.setIcon(R.drawable.logo);
        return dialog;
    }
    /**
     * This first tries the activity's own progress indicator. If the context is not a
     * WelneBexActivity, the cast throws and a private dialog is used. A request to show is
     * skipped while progress is already showing; a request to hide always goes through.
     */
    private void showProgressDialog(boolean show) {
        if (!isShowingProgress || !show) {
            try {
                WelneBexActivity curActivity = (WelneBexActivity)context;
                isShowingProgress = show;
                String msg = context.getString(R.string.progress_location);
                curActivity.showTaskRunningProgress(show, msg);
            } catch (Exception e) {
                // the context is not a WelneBexActivity, so use our own dialog
                if(show) {
                    if(progressDialog == null)
                    {
                        progressDialog = createProgressDialog(
                                ResourceFinder.getResourceId(context,
                                        net.welnebex.android.ui.smallbiz.R.string.class, "progress_title")
                                , R.string.progress_location);
                        progressDialog.show();
                        isShowingProgress = true;
                    }
                }
                else
                {
                    isShowingProgress = false;
                    if(progressDialog != null)
                    {
                        // firstFix is cleared before dismissing. Dismissing stops the dialog, and
                        // ProgressDialogEx.onStop would otherwise report a cancelled first fix.
                        firstFix = false;
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        }
    }
    

    @Override
    public void onLocationChanged(Location location) {
        User loggedInUser = WelneBex.UM.getCurrentUser();
        loggedInUser.setLocation(location);
        
        // Read before hiding the private dialog, which clears firstFix.
        boolean isFirstFix = firstFix;
        showProgressDialog(false);
        
        // The flag is true only for the first update after the service starts.
        participant.onLocationUpdate(location, isFirstFix);
        firstFix = false;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(context,
                R.string.error_location_failed,
                Toast.LENGTH_SHORT).show();
        // With the private dialog, hiding it here also clears firstFix, so no cancel callback
        // follows.
        showProgressDialog(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE shows the toast each time it is reported.
        if(status != LocationProvider.AVAILABLE)
        {
            Toast.makeText(context,
                    R.string.error_location_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the dialog stops before any fix arrives, such as when the user backs out, the participant
     * is told that the first fix was cancelled.
     */
    private class ProgressDialogEx extends ProgressDialog
    {
        public ProgressDialogEx(Context ctx) 
        {
            super(ctx);
        }
        @Override
        protected void onStop()
        {
            if(firstFix)
            {
                participant.onFirstFixCancelled();
            }
            super.onStop();
        }
    };
}
