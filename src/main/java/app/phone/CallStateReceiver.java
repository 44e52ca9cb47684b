package app.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.prefs.PrefsStore;

/**
 * Hears the phone: a ringing call shows the caller's notice, and a ringing call that ends without
 * being answered shows the missed-call notice.
 */
public class CallStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        PrefsStore store = PrefsStore.getInstance(app);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (number != null) {
                MissedCallNotifier.getInstance(app).showCallerNotification(number);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
                && TelephonyManager.EXTRA_STATE_RINGING.equals(store.getUpdateStatus())) {
            MissedCallNotifier.getInstance(app).showMissedCallNotification();
        }
        store.setUpdateStatus(state);
    }
}
