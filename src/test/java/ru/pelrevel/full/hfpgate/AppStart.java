package ru.pelrevel.full.hfpgate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as Android would, with Robolectric as the host:
 * mvn -q test -Dtest=AppStart [-Dactivity=SettingsActivity]
 * The named screen opens only behind the licence check; without a registration the app shows
 * the registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = Host.prepare();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.startRequestedServices(app);

		Activity shown = main;
		Intent next = shadowOf(main).getNextStartedActivity();
		String wanted = System.getProperty("activity", "");
		if (main.isFinishing() && next != null)
		{
			System.out.println("MainActivity closed, it opened " + next.getComponent().getShortClassName());
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		else if (!main.isFinishing() && wanted.length() > 0)
		{
			shown = Robolectric.buildActivity(Class.forName("ru.pelrevel.full.hfpgate." + wanted).asSubclass(Activity.class)).setup().get();
		}
		Host.showScreen(shown, new File(System.getProperty("hfpgate.target.dir"), "screen-" + shown.getClass().getSimpleName() + ".png"));
		GpsService.threadStop = true;
	}
}
