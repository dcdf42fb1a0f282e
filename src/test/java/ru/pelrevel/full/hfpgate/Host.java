/*
 * Prepares the Robolectric application the way a device would and plays the system's part around
 * it. prepare grants PERMISSIONS, points nativeLibraryDir at the folder named by the
 * hfpgate.native.dir system property, and roots external storage at the parent of the public
 * Documents folder. After the app has asked for services, startRequestedServices drains the
 * shadow's queue of service starts and builds any GpsService through a controller kept in
 * gpsController. showScreen prints the visible texts of a window and renders the same window to a
 * PNG file.
 */
package ru.pelrevel.full.hfpgate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part that Android plays on a device: permissions the user grants, the native
 * library folder, and the services the app starts.
 */
public class Host
{
	/**
	 * Granted in one call in prepare, so the app's permission checks report these as granted and
	 * no request dialog shows.
	 */
	static final String[] PERMISSIONS = {
		Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
		Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WAKE_LOCK,
		Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.SEND_SMS,
		Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.CHANGE_WIFI_STATE };

	/**
	 * Set by startRequestedServices and replaced by each later GpsService intent; stays null until
	 * one has been handled.
	 */
	static ServiceController<GpsService> gpsController;

	/**
	 * Returns the shared Robolectric application after changing it in place; if the system
	 * property is not set, System.getProperty returns null and nativeLibraryDir becomes null.
	 */
	static Application prepare()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		app.getApplicationInfo().nativeLibraryDir = System.getProperty("hfpgate.native.dir");
		// As on a device, the public Documents folder lies in the external storage folder.
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
		return app;
	}

	/**
	 * Creates and starts the GpsService the app asked for, as Android does.
	 */
	static void startRequestedServices(Application app)
	{
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue is
		// empty; intents for other services are taken off the queue without building anything, and
		// each intent needs an explicit component for getComponent to work here.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, right after
			// create has run onCreate.
			if (GpsService.class.getName().equals(intent.getComponent().getClassName()))
				gpsController = Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Prints each text the screen shows and writes a PNG of it.
	 */
	static void showScreen(Activity activity, File png) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		print(root);
		// createBitmap refuses a width or height of zero, which a view not yet laid out reports,
		// so each side is raised to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first, skipping any view that is not VISIBLE together with its
	 * children. Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup and
	 * should print its selected item, not its children.
	 */
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			// An empty text falls back to the hint in parentheses: a field with hint "Name" prints
			// "(Name)", and one with neither text nor hint prints nothing.
			String text = tv.getText().length() > 0 ? tv.getText().toString() : (tv.getHint() == null ? "" : "(" + tv.getHint() + ")");
			if (text.length() > 0) System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.trim());
		}
		else if (view instanceof Spinner)
			System.out.println("  [Spinner] " + ((Spinner) view).getSelectedItem());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
