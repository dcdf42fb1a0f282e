/*
 * Starts GpsService unless its static isRunning flag is already set. The IntentService runs
 * onHandleIntent for each start request on its worker thread, one request at a time. handleCounter
 * numbers the requests in the log and is reset whenever the service is created again.
 */
package ru.pelrevel.full.hfpgate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class StarterService extends IntentService
{
    public final static String LOGTAG="hfpgateStarterService";
    static int handleCounter;

    public StarterService()
    {
        super(LOGTAG);
        // Asks the system to redeliver the intent if the process is killed before onHandleIntent
        // returns.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(LOGTAG, "onCreate");

        handleCounter=0;
    }

    @Override
    public void onDestroy()
    {
        Log.i(LOGTAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i(LOGTAG, "onHandleIntent: "+handleCounter++);

        if( GpsService.isRunning )
        {
            Log.i(LOGTAG, "Gps Service already running");
            return;
        }

        Log.i(LOGTAG, "Gps Service starting...");

        Intent serv = new Intent(getApplicationContext(), GpsService.class);
        // From Android O on, startForegroundService is used, which requires the started service to
        // call startForeground shortly afterwards.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            getApplicationContext().startForegroundService(serv);
        } else
        {
            getApplicationContext().startService(serv);
        }

    }

}
