/*
 * Runs as a foreground service. onCreate initialises the app through MainActivity.doInit and posts
 * the notification. The first onStartCommand may subscribe to GPS and then starts a worker thread.
 * The worker launches the HFP server in a thread of its own through MicroShell. Then, every 200 ms
 * until threadStop is set, it shows any toast queued in strMakeToast on the main thread and sends
 * the mail files of the two outgoing folders. When the server ends it sets threadStop, and the
 * worker then removes GPS updates and stops the service on the main thread. The public volatile
 * flags are the state shared with other components.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Foreground service that runs the HFP server, forwards the gate's outgoing mail, shows the
 * toasts asked for through strMakeToast and hands GPS fixes to the server.
 */
public class GpsService extends Service
{
	public static final String LOGTAG = "hfpgateGpsService";
	private static final String CHANNEL_ID = "hfpgate_service";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * A mail file is tried at most once in this many milliseconds.
	 */
	private static final long MAIL_RETRY_MS = 60000;

	public static volatile boolean isRunning = false;
	public static volatile boolean needReboot = false;
	public static volatile boolean threadStop = false;
	/**
	 * Other threads set strMakeToast and then this flag; the worker reads the text, posts it and
	 * clears the flag.
	 */
	public static volatile boolean boolMakeToast = false;
	public static volatile String strMakeToast = "";

	/**
	 * The running HFP server's shell; its buffer holds what the server printed.
	 */
	static volatile MicroShell serverShell = null;

	private final Handler serviceHandler = new Handler(Looper.getMainLooper());
	/**
	 * Maps each mail file path to the time it was last tried, so a file still in its folder is
	 * tried again no sooner than MAIL_RETRY_MS later; this class only adds entries.
	 */
	private final HashMap<String, Long> mailTried = new HashMap<String, Long>();
	private Thread worker = null;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(LOGTAG, "onCreate");
		MainActivity.doInit(this);
		isRunning = true;
		// Reset so a stop flag left from an earlier run does not end the new worker loop at once.
		threadStop = false;

		Notification.Builder builder;
		// From Android 8 on, a notification needs a channel; older versions use the builder
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "HFP Gate", NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else builder = new Notification.Builder(this);
		startForeground(NOTIFICATION_ID, builder.setContentTitle("HFP Gate").setContentText("HFP Gate service is running")
				.setSmallIcon(R.drawable.lamps_r2).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only the first start command builds the worker; later ones just return START_STICKY.
		if (worker == null)
		{
			if (getSharedPreferences(MainActivity.APP_PREFERENCES, MODE_PRIVATE).getInt("use_gps", 0) != 0) startGps();
			worker = new Thread()
			{
				public void run()
				{
					workerLoop();
				}
			};
			worker.start();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOGTAG, "onDestroy");
		isRunning = false;
		super.onDestroy();
	}

	private void startGps()
	{
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				// Sends the fix as "lat,lon" with six decimals, e.g. 55.0303 and 82.9204 give
				// "55.030300,82.920400"; the null Locale keeps the dot whatever the device locale.
				NativeLib.sendAsciizToUnixSocket(MainActivity.GPS_IN_SOCKET1,
						String.format((Locale) null, "%1$.6f,%2$.6f", location.getLatitude(), location.getLongitude()));
			}
		};
		try
		{
			// Asks for an update at most once a second, with no minimum distance, delivered on the
			// main looper; a failure such as a missing permission is only logged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "GPS start error: " + e.toString());
		}
	}

	private void workerLoop()
	{
		new Thread()
		{
			public void run()
			{
				MicroShell shell = new MicroShell(null, null, false, false, true, true, false, false, true);
				serverShell = shell;
				String exe = new File(getApplicationInfo().nativeLibraryDir, "libhfpserver.so").getAbsolutePath();
				// The server gets the package ID and the data folder as arguments; once Exec
				// returns, the server has ended, and threadStop ends the worker loop.
				int rc = shell.Exec(new String[] { exe, MainActivity.PACKAGE_ID, getApplicationInfo().dataDir });
				Log.i(LOGTAG, "HFP server ended: " + rc);
				threadStop = true;
			}
		}.start();

		while (!threadStop)
		{
			if (boolMakeToast)
			{
				// The text is copied before posting because strMakeToast may change before the
				// Runnable runs.
				final String text = strMakeToast;
				serviceHandler.post(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
					}
				});
				boolMakeToast = false;
			}
			// The first folder uses the SMTP keys with no suffix, the second the keys ending in
			// "1".
			forwardMail(new File(MainActivity.fOutputDir, "00002-MAIL.OUT"), "");
			forwardMail(new File(MainActivity.fOutputDir, "000021MAIL.OUT"), "1");
			NativeLib.Sleep(200);
		}

		// Cleanup runs on the main looper, where the location listener was registered.
		serviceHandler.post(new Runnable()
		{
			public void run()
			{
				if (locationManager != null) locationManager.removeUpdates(locationListener);
				stopForeground(true);
				stopSelf();
			}
		});
	}

	/**
	 * Sends each emlout-/emxout- file of the folder with the SMTP settings whose keys end in n.
	 */
	private void forwardMail(File dir, String n)
	{
		File[] files = dir.listFiles();
		// A missing or unreadable folder gives null, and nothing is sent.
		if (files == null) return;
		SharedPreferences sp = getSharedPreferences(MainActivity.APP_PREFERENCES, MODE_PRIVATE);
		long now = System.currentTimeMillis();
		for (File file : files)
		{
			String name = file.getName();
			if (!name.startsWith("emlout-") && !name.startsWith("emxout-")) continue;
			Long tried = mailTried.get(file.getPath());
			// E.g. a file tried at 10000 ms and seen again at 50000 ms is skipped, since 40000 <
			// 60000; at 71000 ms it is tried again.
			if (tried != null && now - tried < MAIL_RETRY_MS) continue;
			// The time is stored before sending, so a file that throws is not retried on every 200
			// ms pass.
			mailTried.put(file.getPath(), now);
			try
			{
				// For emlout-001-2026-12-17-120011111-12346-001.txt the user ID 12346 starts at
				// character 32; for emxout-…-120000-x54321--03.txt the ID 54321 starts at 30 and
				// the SSID 03 at 37, looked up in its xobsocfg file.
				String emailTo = name.startsWith("emlout-") ? MainActivity.getMail(NativeLib.atoi(name.substring(32)))
						: readXobsoCfg(NativeLib.atoi(name.substring(30)), NativeLib.atoi(name.substring(37))).strEmail;
				// Unset settings fall back to auth on, SSL off, TLS on and port 587; the body is
				// the file read as WINDOWS-1251, and the file's path is passed along as well.
				SimpleMail.sendEmail(this, sp.getInt("smtp_auth" + n, 1), sp.getInt("use_ssl" + n, 0), sp.getInt("use_tls" + n, 1),
						sp.getInt("smtp_port" + n, 587), sp.getString("mail_from" + n, "xyz@xyz.com").trim(),
						sp.getString("smtp_address" + n, "").trim(), sp.getString("smtp_user" + n, "user").trim(),
						sp.getString("smtp_password" + n, "password").trim(), emailTo,
						MainActivity.getTextFromFile(file, "WINDOWS-1251", (int) file.length() + 1), file.getAbsolutePath());
			}
			catch (Exception e)
			{
				// A failure is logged and the loop moves on to the next file.
				Log.e(LOGTAG, "Mail file " + name + ": " + e.toString());
			}
		}
	}

	/**
	 * Reads the xobsocfg file of the ID and SSID, as ExtObsOutSetActivity writes it.
	 */
	static ObsOcfg readXobsoCfg(int id, int ssid)
	{
		ObsOcfg cfg = new ObsOcfg();
		// E.g. ID 42 with SSID 0 gives xobsocfg00042.txt, and ID 54321 with SSID 3 gives
		// xobsocfg54321-03.txt.
		String name = (ssid == 0) ? String.format((Locale) null, "xobsocfg%1$05d.txt", id)
				: String.format((Locale) null, "xobsocfg%1$05d-%2$02d.txt", id, ssid);
		String text = MainActivity.getTextFromFile(new File(new File(MainActivity.fOutputDir, "0000-XOBSO.CFG"), name), "UTF-8");
		cfg.iD = NativeLib.atoi(MainActivity.GetVal("ID", text));
		cfg.iSsid = NativeLib.atoi(MainActivity.GetVal("Ssid", text));
		cfg.bEnable = NativeLib.atoi(MainActivity.GetVal("Enable", text)) > 0;
		cfg.strEmail = MainActivity.GetVal("EMail", text);
		cfg.iSmtpNumber = NativeLib.atoi(MainActivity.GetVal("SMTPnumber", text));
		return cfg;
	}
}
