/*
 * Started when the trial notification is tapped. It stops TrialService, which takes that service's
 * foreground notification away with it, and then opens the market details page for the package
 * name from AutoRotateHelper.getMarketPackageName(). Each step has its own try, so a failure to
 * stop the service does not keep the store page from opening.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class TrialService2 extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            stopService(new Intent(getApplicationContext(), TrialService.class));
        }catch (Exception e){
            e.getStackTrace();
        }
        try {
            Uri uri = Uri.parse("market://details?id=" + AutoRotateHelper.getMarketPackageName());
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(storeIntent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        return START_STICKY;
    }
}
