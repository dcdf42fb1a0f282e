/*
 * Tests GpsService on Robolectric, reading the HFP server's printed output to see what reached it.
 * The activity, the boot broadcast, SmsReceiver and StarterService must each ask for the service,
 * and a second start must keep the same server. Menu and screen commands and the exit command must
 * reach the server, and exit must stop the service. Outgoing mail must reach a local SMTP server,
 * and a failure must raise a toast. A GPS fix must be passed on. An SMS from a known phone must be
 * saved and queued while others are refused.
 */
package ru.pelrevel.full.hfpgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.subethamail.smtp.server.SMTPServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class GpsServiceTest extends AppTestBase
{
	private void assertGpsServiceStarted()
	{
		// getNextStartedService removes the start it returns, so each call checks one new request.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void serviceStartsFromActivityBootStarterAndSmsOnlyOnce() throws Exception
	{
		startMain();
		assertGpsServiceStarted();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertGpsServiceStarted();
		new SmsReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertGpsServiceStarted();
		IntentServiceController<StarterService> starter = Robolectric.buildIntentService(StarterService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() { public Boolean call() { return !shadowOf(app).getAllStartedServices().isEmpty(); } });
		assertGpsServiceStarted();
		// The IntentService's looper is read by reflection so the test can check that its thread
		// ends after destroy.
		Looper starterLooper = ReflectionHelpers.getField(starter.get(), "mServiceLooper");
		starter.destroy();
		starterLooper.getThread().join(5000);
		assertFalse(starterLooper.getThread().isAlive());

		// The service is now created directly; onCreate sets isRunning.
		Host.gpsController = Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
		assertTrue(GpsService.isRunning);
		waitFor(new Callable<Boolean>() { public Boolean call() { return GpsService.serverShell != null && GpsService.serverShell.GetStringCounter() > 0; } });
		MicroShell first = GpsService.serverShell;
		// With the service running, another start and a boot broadcast must not start anything: no
		// start request is recorded, serverShell stays the same object and threadStop stays false.
		Host.gpsController.startCommand(0, 2);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		Thread.sleep(500);
		assertSame(first, GpsService.serverShell);
		assertFalse(GpsService.threadStop);
	}

	@Test
	public void commandsReachTheServerAndExitStopsEverything() throws Exception
	{
		MainActivity main = startMainWithServer();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Each menu item and button sends one command; they are checked only after exit, once the
		// server has printed everything.
		main.onOptionsItemSelected(menu.findItem(R.id.action_abort_tx));
		main.onOptionsItemSelected(menu.findItem(R.id.action_tune_rx));
		main.onOptionsItemSelected(menu.findItem(R.id.action_send_beacon));
		AprsSetActivity aprs = Robolectric.buildActivity(AprsSetActivity.class).setup().get();
		aprs.findViewById(R.id.sendPositionButton).performClick();
		aprs.findViewById(R.id.sendStatusButton).performClick();
		BeaconSettingsActivity beacon = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
		((EditText) beacon.findViewById(R.id.etVoiceFile)).setText("/sdcard/voice.wav");
		beacon.findViewById(R.id.testVoiceButton).performClick();

		main.onOptionsItemSelected(menu.findItem(R.id.action_exit));
		assertTrue(main.isFinishing());
		assertTrue(GpsService.threadStop);
		String printed = serverOutputAfterExit();
		for (String command : new String[] { "ru.pelrevel.hfpgate.cmd.txabort", "ru.pelrevel.hfpgate.cmd.tune.rx",
				"ru.pelrevel.hfpgate.cmd.beacon.now", "ru.pelrevel.hfpgate.cmd.send.position.now", "ru.pelrevel.hfpgate.cmd.status.now",
				"ru.pelrevel.hfpgate.cmd.play.voice=/sdcard/voice.wav", "ru.pelrevel.hfpgate.cmd.exit" })
			assertTrue(command, printed.contains("cmd: " + command + "\n"));
		// The service stops itself from the main looper after the worker loop ends, so the test
		// waits for that before destroying it.
		waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(Host.gpsController.get()).isStoppedBySelf(); } });
		Host.gpsController.destroy();
		assertFalse(GpsService.isRunning);
	}

	@Test
	public void outgoingMailIsForwardedAndAFailureShowsTheToast() throws Exception
	{
		final List<String> recipients = new CopyOnWriteArrayList<String>();
		// A local SMTP server on a free port records each recipient; both setting sets, unsuffixed
		// and "1", point to it with auth and TLS off.
		SMTPServer smtp = SMTPServer.port(0).bindAddress(java.net.InetAddress.getByName("127.0.0.1"))
				.messageHandler((context, from, to, data) -> recipients.add(to)).build();
		smtp.start();
		try
		{
			SharedPreferences.Editor settings = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit();
			for (String n : new String[] { "", "1" })
				settings.putString("smtp_address" + n, "127.0.0.1").putInt("smtp_port" + n, smtp.getPortAllocated())
						.putInt("smtp_auth" + n, 0).putInt("use_tls" + n, 0).putString("mail_from" + n, "gate@example.org");
			settings.commit();
			startMainWithServer();
			writeFile(new File(outDir(), "0000-USERS.CFG"), "ucfg12346.txt", "ID=12346\r\nEMail=user@example.org\r\n", "UTF-8");
			writeFile(new File(outDir(), "0000-XOBSO.CFG"), "xobsocfg54321-03.txt", "ID=54321\r\nSsid=3\r\nEMail=obs@example.org\r\n", "UTF-8");
			// User ID 12346 sits at character 32, where forwardMail reads it.
			String mailName = "emlout-001-2026-12-17-120011111-12346-001.txt";
			final File mail = writeFile(new File(outDir(), "00002-MAIL.OUT"), mailName, "Message from 11111: hello", "WINDOWS-1251");
			// x54321--03 puts ID 54321 at character 30 and SSID 03 at 37, matching
			// xobsocfg54321-03.txt.
			final File xmail = writeFile(new File(outDir(), "000021MAIL.OUT"), "emxout-001-2026-12-17-120000-x54321--03.txt",
					"obs text---HFPOBS-", "WINDOWS-1251");
			waitFor(new Callable<Boolean>() { public Boolean call() { return recipients.size() == 2 && !mail.exists() && !xmail.exists(); } });
			assertTrue(recipients.contains("user@example.org"));
			assertTrue(recipients.contains("obs@example.org"));
			// After sending, the mail is gone from its folder and found in 00003-MAIL.SNT.
			assertTrue(new File(new File(outDir(), "00003-MAIL.SNT"), mailName).exists());

			// A port that was bound and closed again should refuse connections; only the
			// unsuffixed settings use it, so only the first outgoing folder fails.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("smtp_port", closed.getLocalPort()).commit();
			writeFile(new File(outDir(), "00002-MAIL.OUT"), "emlout-001-2026-12-17-120111111-12346-002.txt", "hello again", "WINDOWS-1251");
			waitFor(new Callable<Boolean>() { public Boolean call() { return "E-mail sending error! To:user@example.org".equals(ShadowToast.getTextOfLatestToast()); } });
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	public void gpsFixReachesTheServer() throws Exception
	{
		app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("use_gps", 1).commit();
		startMainWithServer();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.0303);
		fix.setLongitude(82.9204);
		shadowOf(locationManager).simulateLocation(fix);
		idle();
		Thread.sleep(300);
		// The exit command ends the server so its whole output can be read.
		NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, MainActivity.REMOTE_SOCKET_EXIT_CMD);
		assertTrue(serverOutputAfterExit().contains("gps: 55.030300,82.920400\n"));
	}

	/**
	 * An SMS-DELIVER PDU from an international number, text in the GSM 7-bit alphabet.
	 */
	private static byte[] smsPdu(String from, String text)
	{
		// Layout: no SMSC, first octet 0x04 (SMS-DELIVER), the address length in digits, type 0x91
		// for an international number, the digits as swapped nibbles, PID and DCS 0, a fixed
		// seven-octet timestamp, the length in septets, then the packed text.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.substring(1);
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(0x91);
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		// Digits go in swapped pairs padded with F, e.g. "79001234567" becomes 97 00 21 43 65 F7.
		for (int i = 0; i < padded.length(); i += 2) pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		pdu.write(0x00);
		pdu.write(0x00);
		for (int b : new int[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 }) pdu.write(b);
		pdu.write(text.length());
		int acc = 0, bits = 0;
		for (char c : text.toCharArray())
		{
			// Each character's 7 bits go above the bits left over, and whole bytes are written;
			// e.g. "11" (0x31, 0x31) gives 0xB1, then leftover bits 0x18.
			acc |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) { pdu.write(acc & 0xFF); acc >>= 8; bits -= 8; }
		}
		// Any remaining bits go out as a last byte.
		if (bits > 0) pdu.write(acc & 0xFF);
		return pdu.toByteArray();
	}

	private static void receiveSms(String from, String text)
	{
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { smsPdu(from, text) });
		new SmsReceiver().onReceive(Host.prepare(), intent);
	}

	private static String lastSmsCode()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(SmsReceiver.LOGTAG);
		// The SMS result is the last line logged under SmsReceiver's tag.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void smsFromRegisteredPhoneIsSavedAndQueued() throws Exception
	{
		startMain();
		Robolectric.buildService(GpsService.class).create();
		File users = new File(outDir(), "0000-USERS.CFG");
		writeFile(users, "ucfg11111.txt", "ID=11111\r\nPhone=+79001234567\r\nBlackListed=0\r\n", "UTF-8");
		writeFile(users, "ucfg23457.txt", "ID=23457\r\nBlackListed=1\r\n", "UTF-8");
		// Marks target 23456 as heard now, before the message to it arrives.
		ObsUtils.setLastHeardTime(23456);

		receiveSms("+79001234567", "11111>23456 Hello gate");
		assertEquals("gotNewSMS: 0", lastSmsCode());
		File[] saved = new File(outDir(), "00008--OBS.OUT").listFiles();
		assertEquals(1, saved.length);
		String name = saved[0].getName();
		// The message number starts at character 34 of the saved name, after "obs", 11 digits and
		// the fixed fields.
		int mesId = NativeLib.atoi(name.substring(34));
		String header = "$[s11111(" + mesId + ")>23456]\r\n";
		// The name ends in the CRCs of header and body, each started at 0xFFFF over WINDOWS-1251
		// bytes and written as four lowercase hex digits.
		int crcHeader = 0xFFFF, crcBody = 0xFFFF;
		for (char c : header.toCharArray()) crcHeader = HfpUtils.crc16ccitChar(c, crcHeader);
		for (char c : "Hello gate".toCharArray()) crcBody = HfpUtils.crc16ccitChar(c, crcBody);
		assertTrue(name, name.matches("obs\\d{11}-0000-0000-SO-11111-\\d{3}-23456-010-"
				+ String.format(Locale.ROOT, "%04x-%04x", crcHeader, crcBody) + "\\.txt"));
		assertEquals(header + "Hello gate", MainActivity.getTextFromFile(saved[0]));
		assertTrue(new File(new File(outDir(), "00009--OBS.QUE"), name).exists());
		assertEquals(1, MainActivity.fToSendDir.list().length);

		// An unknown phone gives -8 and a blacklisted target -6; neither adds a file.
		receiveSms("+70000000000", "11111>23456 Hello");
		assertEquals("gotNewSMS: -8", lastSmsCode());
		receiveSms("+79001234567", "11111>23457 Hello");
		assertEquals("gotNewSMS: -6", lastSmsCode());
		assertEquals(1, new File(outDir(), "00008--OBS.OUT").list().length);
	}
}
