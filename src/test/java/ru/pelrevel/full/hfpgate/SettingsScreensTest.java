package ru.pelrevel.full.hfpgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.server.SMTPServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

public class SettingsScreensTest extends AppTestBase
{
	private SharedPreferences prefs(String name)
	{
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void check(Activity activity, int id, boolean checked)
	{
		((CheckBox) activity.findViewById(id)).setChecked(checked);
	}

	private static void click(Activity activity, int id)
	{
		// idle runs the work the click posted to the main looper before the test reads the screen
		// or the preferences.
		activity.findViewById(id).performClick();
		idle();
	}

	private static void waitForText(final Activity activity, final int id, final String part)
	{
		// Polls until the view's text contains part; used where the result comes from a network
		// call.
		waitFor(new Callable<Boolean>() { public Boolean call() { return text(activity, id).contains(part); } });
	}

	@Test
	public void radioSettingsAreSavedWithCounterAndKeepScreenAsksForRestart()
	{
		// A stored counter of 10000 reads as 1 after Apply.
		prefs(MainActivity.HFP_PREFERENCES).edit().putInt("ch_counter", 10000).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With no stored settings, the TX frequency spinner opens at position 12.
		assertEquals(12, ((Spinner) settings.findViewById(R.id.spinnerTxFreq)).getSelectedItemPosition());
		((Spinner) settings.findViewById(R.id.spinnerSpeed2)).setSelection(3);
		((Spinner) settings.findViewById(R.id.spinnerRxFreq100)).setSelection(22);
		((Spinner) settings.findViewById(R.id.spinnerRxFreq10)).setSelection(9);
		((Spinner) settings.findViewById(R.id.spinnerAvolume)).setSelection(14);
		((Spinner) settings.findViewById(R.id.spinnerWfPreamp)).setSelection(10);
		check(settings, R.id.checkBoxLsb, true);
		check(settings, R.id.cbEnableRX4, false);
		check(settings, R.id.checkBoxScreenOn, true);
		click(settings, R.id.setApplyButton);

		SharedPreferences ext = prefs(MainActivity.HFP_PREFERENCES);
		assertEquals(3, ext.getInt("i_speed2", 0));
		assertEquals(22, ext.getInt("i_rxfreq100", 0));
		assertEquals(9, ext.getInt("i_rxfreq10", 0));
		assertEquals(10, ext.getInt("i_wf_preamp", 0));
		assertEquals(1, ext.getInt("use_lsb", 0));
		assertEquals(0, ext.getInt("enable_rx4", 1));
		assertEquals(1, ext.getInt("ch_counter", 0));
		assertEquals(1, prefs(MainActivity.APP_PREFERENCES).getInt("keep_screen", 0));
		assertEquals(15, prefs(MainActivity.APP_PREFERENCES).getInt("a_volume", 0));
		// Apply both flags GpsService for a restart and closes the screen.
		assertTrue(GpsService.needReboot);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void smtpScreensSaveAndSendTheTestMail() throws Exception
	{
		final java.util.List<String> recipients = new java.util.concurrent.CopyOnWriteArrayList<String>();
		SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
				.messageHandler((context, from, to, data) -> recipients.add(to)).build();
		smtp.start();
		// The port of a socket opened and then closed is known and refuses connections, which
		// drives the failing test.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try
		{
			for (Class<? extends Activity> screen : java.util.Arrays.asList(SmtpSettingsActivity.class, Smtp1SettingsActivity.class))
			{
				// The first screen uses plain keys and the second adds the suffix 1, as in
				// mail_from and mail_from1.
				String n = screen == SmtpSettingsActivity.class ? "" : "1";
				Activity activity = Robolectric.buildActivity(screen).setup().get();
				// Spaces around the address are dropped: the sent mail and the saved mail_from use
				// it trimmed.
				type(activity, R.id.etMailFrom, " gate" + n + "@example.org ");
				type(activity, R.id.etSmtpAddress, "127.0.0.1");
				type(activity, R.id.etSmtpPort, "" + smtp.getPortAllocated());
				check(activity, R.id.cbSmtpAuth, false);
				check(activity, R.id.cbUseTls, false);
				click(activity, R.id.smtpTestButton);
				waitForText(activity, R.id.tvSmtpTest, "E-mail sent to:gate" + n + "@example.org");
				assertTrue(recipients.contains("gate" + n + "@example.org"));

				// A refused connection shows up as a line starting with Exception1:, and Apply
				// still saves that port.
				type(activity, R.id.etSmtpPort, "" + closed.getLocalPort());
				click(activity, R.id.smtpTestButton);
				waitForText(activity, R.id.tvSmtpTest, "Exception1: ");

				click(activity, R.id.setSmtpApplyButton);
				SharedPreferences settings = prefs(MainActivity.APP_PREFERENCES);
				assertEquals("gate" + n + "@example.org", settings.getString("mail_from" + n, ""));
				assertEquals(closed.getLocalPort(), settings.getInt("smtp_port" + n, 0));
				// An unchecked auth box is saved as 0.
				assertEquals(0, settings.getInt("smtp_auth" + n, 1));
				assertTrue(activity.isFinishing());
			}
		}
		finally
		{
			smtp.stop();
		}
	}

	/**
	 * What the clients sent the POP3 server, a line each.
	 */
	static final java.util.List<String> pop3Heard = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/**
	 * A small POP3 server for the tests: two messages, the second without a sender, password
	 * "secret". It offers STLS but refuses it.
	 */
	static ServerSocket startPop3Server() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The second message has no From line.
		final String[] messages = { "From: ann@example.org\r\nSubject: First\r\n\r\none\r\n", "Subject: Second\r\n\r\ntwo\r\n" };
		new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket client = server.accept();
						new Thread()
						{
							public void run()
							{
								try
								{
									// ISO-8859-1 maps each byte to one char and back, so lines
									// pass through unchanged.
									BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
									Writer out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
									out.write("+OK test POP3 server\r\n");
									out.flush();
									String line;
									while ((line = in.readLine()) != null)
									{
										// Every line is recorded before it is answered, including
										// a PASS line with a wrong password.
										pop3Heard.add(line);
										String[] words = line.split(" ");
										String command = words[0].toUpperCase();
										if (command.equals("PASS")) out.write(words[1].equals("secret") ? "+OK\r\n" : "-ERR invalid password\r\n");
										else if (command.equals("CAPA")) out.write("+OK\r\nUSER\r\nSTLS\r\n.\r\n");
										else if (command.equals("STLS")) out.write("-ERR not now\r\n");
										else if (command.equals("STAT")) out.write("+OK 2 100\r\n");
										else if (command.equals("TOP") || command.equals("RETR"))
											out.write("+OK\r\n" + messages[Integer.parseInt(words[1]) - 1] + ".\r\n");
										else out.write("+OK\r\n");
										out.flush();
										// QUIT is answered with +OK and then closes the
										// connection.
										if (command.equals("QUIT")) break;
									}
									client.close();
								}
								catch (Exception e)
								{
								}
							}
						}.start();
					}
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		return server;
	}

	@Test
	public void pop3ScreensSaveClampedPeriodAndListTheInbox() throws Exception
	{
		ServerSocket pop3 = startPop3Server();
		try
		{
			for (Class<? extends Activity> screen : java.util.Arrays.asList(Pop3SettingsActivity.class, Pop3Settings1Activity.class))
			{
				String n = screen == Pop3SettingsActivity.class ? "" : "1";
				Activity activity = Robolectric.buildActivity(screen).setup().get();
				type(activity, R.id.etPop3Address, "127.0.0.1");
				type(activity, R.id.etPop3Port, "" + pop3.getLocalPort());
				type(activity, R.id.etPop3User, "gate");
				type(activity, R.id.etPop3Password, "secret");
				// A period of 5 is shown as 30 after the test, and 5000 is saved as 1200, so the
				// period is kept between 30 and 1200.
				type(activity, R.id.etPop3Period, "5");
				pop3Heard.clear();
				click(activity, R.id.pop3TestButton);
				waitForText(activity, R.id.tvPop3Test, "Subject: Second");
				assertTrue(text(activity, R.id.tvPop3Test).contains("You have 2 mails in your INBOX"));
				assertEquals("30", text(activity, R.id.etPop3Period));
				// The client asks for CAPA before anything else.
				assertEquals("CAPA", pop3Heard.get(0));

				final View testButton = activity.findViewById(R.id.pop3TestButton);
				// Waits for the button to be enabled again, since a new test only starts once the
				// previous one has ended.
				waitFor(new Callable<Boolean>() { public Boolean call() { return testButton.isEnabled(); } });
				type(activity, R.id.etPop3Password, "wrong");
				click(activity, R.id.pop3TestButton);
				waitForText(activity, R.id.tvPop3Test, "Exception: ");

				// STARTTLS alone: the plain connection asks for STLS, and without it no login goes out.
				waitFor(new Callable<Boolean>() { public Boolean call() { return testButton.isEnabled(); } });
				check(activity, R.id.cbPop3UseTls, true);
				pop3Heard.clear();
				click(activity, R.id.pop3TestButton);
				waitForText(activity, R.id.tvPop3Test, "Exception: ");
				assertTrue(pop3Heard.toString(), pop3Heard.contains("STLS"));
				for (String line : pop3Heard) assertFalse(line, line.startsWith("PASS"));

				type(activity, R.id.etPop3Period, "5000");
				click(activity, R.id.setPop3ApplyButton);
				assertEquals(1200, prefs(MainActivity.APP_PREFERENCES).getInt("pop3_period" + n, 0));
				// The password is saved as typed even though the last test with it failed.
				assertEquals("wrong", prefs(MainActivity.APP_PREFERENCES).getString("pop3_password" + n, ""));
			}
		}
		finally
		{
			pop3.close();
		}
	}

	@Test
	public void weatherScreenSavesAndFetchesTheTestUrl() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// Answers 200 with the JSON body only for path /wx with a query ending in appid=KEY1,
			// so the app must send the trimmed key as the last query parameter; other requests get
			// 404 with no body, as length -1 means.
			boolean ok = exchange.getRequestURI().getPath().equals("/wx") && exchange.getRequestURI().getQuery().endsWith("appid=KEY1");
			byte[] body = "{\"current\":{\"temp\":-21.5}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
			if (ok) { OutputStream out = exchange.getResponseBody(); out.write(body); out.close(); }
			exchange.close();
		});
		http.start();
		try
		{
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			WxSettingsActivity wx = Robolectric.buildActivity(WxSettingsActivity.class).setup().get();
			type(wx, R.id.etWeatherId, " KEY1 ");
			type(wx, R.id.etWeatherURL, base + "/wx");
			((Spinner) wx.findViewById(R.id.spinMinSpeed)).setSelection(2);
			check(wx, R.id.cbEnableWxReq, true);
			click(wx, R.id.setWxTestButton);
			waitForText(wx, R.id.tvWxTest, "{\"current\":{\"temp\":-21.5}}");

			// Apply saves this failing URL as typed; the test result does not hold it back.
			type(wx, R.id.etWeatherURL, base + "/none");
			click(wx, R.id.setWxTestButton);
			waitForText(wx, R.id.tvWxTest, "WX server responce error: 404");

			int counter = prefs(MainActivity.HFP_PREFERENCES).getInt("ch_counter", 1);
			click(wx, R.id.setWxApplyButton);
			assertEquals("KEY1", prefs(MainActivity.APP_PREFERENCES).getString("wxreq_id", ""));
			assertEquals(base + "/none", prefs(MainActivity.APP_PREFERENCES).getString("wxreq_url", ""));
			assertEquals(1, prefs(MainActivity.APP_PREFERENCES).getInt("wxreq_enable", 0));
			assertEquals(2, prefs(MainActivity.HFP_PREFERENCES).getInt("i_min_speed", 0));
			// Apply raises ch_counter by one.
			assertEquals(counter + 1, prefs(MainActivity.HFP_PREFERENCES).getInt("ch_counter", 0));
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	public void aprsScreenCutsTextsAndBumpsCounter()
	{
		AprsSetActivity aprs = Robolectric.buildActivity(AprsSetActivity.class).setup().get();
		// The 61-character position beacon is saved with 43 characters and the 71-character status
		// beacon with 62.
		type(aprs, R.id.etPositionBeacon, "P123456789012345678901234567890123456789012345678901234567890");
		type(aprs, R.id.etStatusBeacon, "S1234567890123456789012345678901234567890123456789012345678901234567890");
		type(aprs, R.id.etAprsPassword, "pass 12345");
		type(aprs, R.id.etDefaultLat, "55.1");
		check(aprs, R.id.cbEnableIgate, true);
		click(aprs, R.id.aprsApplyButton);

		SharedPreferences saved = prefs(MainActivity.APRS_PREFERENCES);
		assertEquals(43, saved.getString("position_beacon", "").length());
		assertEquals(62, saved.getString("status_beacon", "").length());
		// Only the digits of the password are kept, as an int.
		assertEquals(12345, saved.getInt("aprs_password", 0));
		// The latitude is saved as text with six decimals.
		assertEquals("55.100000", saved.getString("default_lat", ""));
		assertEquals(1, saved.getInt("enable_igate", 0));
		// With no counter stored before, one Apply leaves ch_counter at 2.
		assertEquals(2, prefs(MainActivity.HFP_PREFERENCES).getInt("ch_counter", 0));
	}

	private static Intent editIntent(int id, int ssid)
	{
		// EXTRA_INDEX carries the record ID, 0 for an empty form, and the extra
		// radial.hfpgate.ssid carries the ssid.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra(Intent.EXTRA_INDEX, id);
		intent.putExtra("radial.hfpgate.ssid", ssid);
		return intent;
	}

	@Test
	public void userScreenSavesReloadsAndRefusesInvalidId()
	{
		startMain();
		UserSetActivity user = Robolectric.buildActivity(UserSetActivity.class, editIntent(0, 0)).setup().get();
		// ID 65000 is refused with a toast and the screen stays open; 777 is accepted.
		type(user, R.id.etUserId, "65000");
		click(user, R.id.setUserSaveButton);
		assertEquals("Invaid ID !", ShadowToast.getTextOfLatestToast());
		assertFalse(user.isFinishing());
		type(user, R.id.etUserId, "777");
		// The name is saved trimmed.
		type(user, R.id.etUserName, " Ann ");
		type(user, R.id.etUserPhone, "+79001234567");
		check(user, R.id.cbBlackListed, true);
		click(user, R.id.setUserSaveButton);
		assertTrue(user.isFinishing());
		assertEquals(1, new File(MainActivity.fOutputDir, "0000-USERS.CFG").list().length);

		UserSetActivity again = Robolectric.buildActivity(UserSetActivity.class, editIntent(777, 0)).setup().get();
		assertEquals("Ann", text(again, R.id.etUserName));
		assertEquals("+79001234567", text(again, R.id.etUserPhone));
		assertTrue(((CheckBox) again.findViewById(R.id.cbBlackListed)).isChecked());
		// The checked black-list box makes blockedUser return 1 for that ID.
		assertEquals(1, MainActivity.blockedUser(777));
	}

	@Test
	public void extObsOutputScreenSavesWithAndWithoutSsid()
	{
		startMain();
		for (int ssid : new int[] { 0, 7 })
		{
			ExtObsOutSetActivity xo = Robolectric.buildActivity(ExtObsOutSetActivity.class, editIntent(0, 0)).setup().get();
			// OID 0 is refused and the screen stays open.
			type(xo, R.id.etGateOid, "0");
			click(xo, R.id.okXoButton);
			assertFalse(xo.isFinishing());
			type(xo, R.id.etGateOid, "4242");
			type(xo, R.id.etGateOssid, "" + ssid);
			type(xo, R.id.etGateOmail, "obs" + ssid + "@example.org");
			((Spinner) xo.findViewById(R.id.spinnerXobsSmtp)).setSelection(1);
			click(xo, R.id.okXoButton);
			assertTrue(xo.isFinishing());

			ExtObsOutSetActivity again = Robolectric.buildActivity(ExtObsOutSetActivity.class, editIntent(4242, ssid)).setup().get();
			assertEquals("obs" + ssid + "@example.org", text(again, R.id.etGateOmail));
			assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerXobsSmtp)).getSelectedItemPosition());
		}
		File dir = new File(MainActivity.fOutputDir, "0000-XOBSO.CFG");
		// The file name carries the OID in five digits, plus -NN for a nonzero ssid: 4242 gives
		// xobsocfg04242.txt with ssid 0 and xobsocfg04242-07.txt with ssid 7.
		assertTrue(new File(dir, "xobsocfg04242.txt").exists());
		assertTrue(new File(dir, "xobsocfg04242-07.txt").exists());

		for (File file : dir.listFiles()) file.delete();
		// With the folder gone, the next save fails: the screen stays open and shows the Save
		// error toast.
		assertTrue(dir.delete());
		ExtObsOutSetActivity failing = Robolectric.buildActivity(ExtObsOutSetActivity.class, editIntent(0, 0)).setup().get();
		type(failing, R.id.etGateOid, "4243");
		click(failing, R.id.okXoButton);
		assertFalse(failing.isFinishing());
		assertEquals("Save error !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extObsParametersAreClampedAndSsidChangeAsksForRestart()
	{
		ExtObsParamsActivity xp = Robolectric.buildActivity(ExtObsParamsActivity.class).setup().get();
		type(xp, R.id.etXobsPassword, " pw ");
		// The password is trimmed and a timeout of 200000 is saved as 100000.
		type(xp, R.id.etXobsTimeout, "200000");
		type(xp, R.id.etXobsSsid, "0");
		check(xp, R.id.cbWAsPing, false);
		click(xp, R.id.xobspOkButton);
		// An ssid of 0 leaves needReboot unset, while 150 later is saved as 99 and sets it.
		assertFalse(GpsService.needReboot);
		SharedPreferences settings = prefs(MainActivity.APP_PREFERENCES);
		assertEquals("pw", settings.getString("xobs_pass", ""));
		assertEquals(100000, settings.getInt("xobs_timeout", 0));
		assertEquals(0, prefs(MainActivity.HFP_PREFERENCES).getInt("w_as_ping", 1));

		xp = Robolectric.buildActivity(ExtObsParamsActivity.class).setup().get();
		type(xp, R.id.etXobsSsid, "150");
		click(xp, R.id.xobspOkButton);
		assertEquals(99, settings.getInt("xobs_ssid", 0));
		assertTrue(GpsService.needReboot);
	}

	@Test
	public void beaconScreenSavesBodiesAndChoosesVoiceFile() throws Exception
	{
		// Runs first because the beacon bodies are written under MainActivity.fWorkDir.
		MainActivity.doInit(app);
		File voice = writeFile(Environment.getExternalStorageDirectory(), "voice.wav", "RIFF", "US-ASCII");
		BeaconSettingsActivity beacon = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
		// The voice button opens a list of the files in external storage; picking voice.wav puts
		// its absolute path into the field.
		click(beacon, R.id.selectVoiceButton);
		ListView files = latestDialogList();
		for (int i = 0; i < files.getCount(); i++)
			if ("voice.wav".equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
		assertEquals(voice.getAbsolutePath(), text(beacon, R.id.etVoiceFile));

		type(beacon, R.id.etBeaconMessage, "Привет, HF!");
		// The CW identification is cut to 16 characters, as the saved cw_id.txt shows.
		type(beacon, R.id.etCwIdMessage, "de RA9XYZ 12345678901");
		// A destination of 70000 is saved as 65535.
		type(beacon, R.id.etBeaconTo, "70000");
		check(beacon, R.id.checkBoxUseGps, true);
		((Spinner) beacon.findViewById(R.id.spinnerBeaconPeriod)).setSelection(2);
		click(beacon, R.id.setBeaconApplyButton);

		File bodies = new File(MainActivity.fWorkDir, "for_beacon");
		// The beacon body is stored in WINDOWS-1251, so Cyrillic text comes back unchanged when
		// read with that charset.
		assertEquals("Привет, HF!", MainActivity.getTextFromFile(new File(bodies, "beacon_body.txt"), "WINDOWS-1251"));
		assertEquals("de RA9XYZ 123456", MainActivity.getTextFromFile(new File(bodies, "cw_id.txt"), "WINDOWS-1251"));
		assertEquals(65535, prefs(MainActivity.HFP_PREFERENCES).getInt("bea_icall", 0));
		assertEquals(2, prefs(MainActivity.HFP_PREFERENCES).getInt("i_bea_period", 0));
		assertEquals(voice.getAbsolutePath(), prefs(MainActivity.APP_PREFERENCES).getString("voice_id_file", ""));
		assertTrue(GpsService.needReboot);
	}
}
