/*
 * Restarts the app's services when this broadcast arrives. If "dousatyuu" in the "app" preferences
 * is true or missing, it starts DetectService. If "notification" is also true or missing, it
 * starts NotifiService too. Both default to true, so a device with no saved preferences starts
 * both services. On API 26 and up it uses startForegroundService, which obliges each service to
 * call startForeground shortly after.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver {
    public SharedPreferences prefs = null;
    public Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (prefs.getBoolean("dousatyuu", true)) {
                int sdkVersion = Build.VERSION.SDK_INT;

                if (sdkVersion >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }else{
                    this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }


                // NotifiService is only considered while "dousatyuu" is on. With it off, neither
                // service is started, whatever "notification" says.
                if(prefs.getBoolean("notification", true)) {

                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    }
                }

            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }
}
