/*
 * Restores background work for the stored user on the IntentService's worker thread. It schedules
 * the alarm that fetches location alerts when the license allows live hyper-local surveys, enables
 * data collection, and makes sure push messaging is set up. Nothing happens when no user is
 * stored.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;

public class OnBootReceive extends IntentService {

    public OnBootReceive() {
        super("net.welnebex.android.service.OnBootReceive");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        User user = WelneBex.UM.getCurrentUser();
        
        if(user!=null) {
            
            if (user.getLicense() != null && user.getLicense().isLiveHyperLocalSurveys()) {
                LocationAlert.setAlramForFetchingLocationAlert(this, true);                    
            }
            
            WelneBexActivity.enableDataCollection(this);            
            
            // Push setup is skipped once the device has unregistered; otherwise it either starts
            // registration or sends an existing ID that the server has not yet received.
            if (!C2DMessaging.isPushUnregistered(this)) {
                String pushRegisterId = C2DMessaging.getRegistrationId(this);
                if ("".equals(pushRegisterId)) {
                    C2DMessaging.register(this, "push-sender@sender.example");
                } else if (!DeviceRegistrar.isPushTokenSentToServer(this)) {
                    DeviceRegistrar.registerWithServer(this, pushRegisterId);
                }
            }
        }
    }
}
