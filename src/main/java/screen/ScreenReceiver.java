package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the listener's timer while the screen is off and starts it again when the screen is on.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public ScreenStateListener listener;

    public ScreenReceiver(ScreenStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.stopTimer();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.startTimer();
        }
    }
}
