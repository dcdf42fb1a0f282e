package ru.pelrevel.full.hfpgate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Common start for the tests: the host's part, the app's statics reset, and a registered ID
 * put behind the licence check by the test-only shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final int MY_ID = 12345;

	Application app;
	ActivityController<MainActivity> mainController;

	@Before
	public void setUpHost()
	{
		app = Host.prepare();
		GpsService.isRunning = false;
		GpsService.threadStop = false;
		GpsService.needReboot = false;
		GpsService.boolMakeToast = false;
		GpsService.serverShell = null;
		ShadowHfpUtils.registeredId = MY_ID;
	}

	@After
	public void stopAll()
	{
		if (mainController != null && !mainController.get().isDestroyed())
			mainController.pause().stop().destroy();
		if (GpsService.serverShell != null && !GpsService.serverShell.IsFinished())
		{
			NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, MainActivity.REMOTE_SOCKET_EXIT_CMD);
			waitFor(new Callable<Boolean>() { public Boolean call() { return GpsService.serverShell.IsFinished(); } });
		}
		GpsService.threadStop = true;
	}

	/**
	 * Creates MainActivity as the launcher does; the signature check (no signature under
	 * Robolectric) is cleared after onCreate.
	 */
	MainActivity startMain()
	{
		mainController = Robolectric.buildActivity(MainActivity.class).create();
		GpsService.needReboot = false;
		mainController.start().postCreate(null).resume().visible();
		idle();
		return mainController.get();
	}

	/**
	 * Starts MainActivity and the GpsService it asks for, and waits for the HFP server stand-in.
	 */
	MainActivity startMainWithServer()
	{
		MainActivity main = startMain();
		Host.startRequestedServices(app);
		waitFor(new Callable<Boolean>() { public Boolean call() { return GpsService.serverShell != null && GpsService.serverShell.GetStringCounter() > 0; } });
		return main;
	}

	/**
	 * What the HFP server stand-in printed, once it has ended.
	 */
	String serverOutputAfterExit()
	{
		waitFor(new Callable<Boolean>() { public Boolean call() { return GpsService.serverShell.IsFinished(); } });
		return GpsService.serverShell.sbStdOutput.toString();
	}

	static File outDir()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "HFPgate");
	}

	/**
	 * The list of the dialog shown last, as FileChooser shows it.
	 */
	static ListView latestDialogList()
	{
		return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for up to 20 s.
	 */
	static void waitFor(Callable<Boolean> condition)
	{
		try
		{
			for (int i = 0; i < 400; i++)
			{
				idle();
				if (condition.call()) return;
				Thread.sleep(50);
			}
			assertTrue("condition not met in time", condition.call());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static File writeFile(File dir, String name, String text, String charset) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(charset));
		out.close();
		return file;
	}
}
