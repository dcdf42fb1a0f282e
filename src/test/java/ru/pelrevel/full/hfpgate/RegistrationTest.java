/*
 * Tests registration and the helpers it relies on. With registeredId at 0, startMain forwards to
 * RegActivity, finishes and leaves GpsService stopped. pressSave fills RegActivity's fields,
 * presses Save and returns the last line of the process log, which is how the e-mail, serial and
 * key checks are read back. testSerial builds a serial the way the app must accept it, and the
 * other tests check HfpUtils.DecodeToRaw, the CRC helpers and heard marks written and read through
 * ObsUtils.
 */
package ru.pelrevel.full.hfpgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RegistrationTest extends AppTestBase
{
	@Test
	public void withoutRegistrationMainActivityOpensRegistrationScreen()
	{
		ShadowHfpUtils.registeredId = 0;
		MainActivity main = startMain();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(GpsService.isRunning);
	}

	@Test
	public void registrationScreenRefusesBadEmailSerialAndKey()
	{
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		// The checks run in order: the e-mail first, then the serial, then the key, so each case
		// fixes the fields before the one that should fail.
		assertEquals("Invalid e-mail!", pressSave(reg, "ab", "", ""));
		assertEquals("Invalid Serial number!", pressSave(reg, "user@example.org", "2222-2222-2222-2222", ""));
		// One serial is all 2s and the other ends in the letter O, which the serial alphabet
		// leaves out; both are refused.
		assertEquals("Invalid Serial number!", pressSave(reg, "user@example.org", "2222-2222-2222-222O", ""));
		// A serial with its checksum and the registered flag, so that only the key is wrong
		assertEquals("Invalid Activation key!", pressSave(reg, "user@example.org", testSerial(4321), "22-22222-22222-22222-22222-22"));
		// The callsign shown comes from the serial's head, here 4321.
		assertEquals("4321", ((TextView) reg.findViewById(R.id.tvCallsign)).getText().toString());
		assertFalse(MainActivity.NeedRebootNow);
	}

	private static String pressSave(RegActivity reg, String name, String serial, String key)
	{
		((EditText) reg.findViewById(R.id.etRegName)).setText(name);
		((EditText) reg.findViewById(R.id.etSerNumber)).setText(serial);
		((EditText) reg.findViewById(R.id.etKey)).setText(key);
		reg.findViewById(R.id.regSaveButton).performClick();
		idle();
		// The log lines are separated by CRLF; only the last one, trimmed, is the verdict.
		String[] lines = ((TextView) reg.findViewById(R.id.tvRegProcess)).getText().toString().trim().split("\r\n");
		return lines[lines.length - 1].trim();
	}

	private static String testSerial(int call)
	{
		// Bit 18 is set above the call number: for 4321 the head is 0x410E1, cut into the 5-bit
		// groups 8, 4, 7 and 1, which the alphabet turns into A691.
		int head = (1 << 18) | call;
		byte[] v = new byte[16];
		for (int i = 0; i < 4; i++) v[i] = (byte) ((head >> (15 - 5 * i)) & 31);
		int crc = 0x57AE;
		// The CRC runs over digits 0 to 13 from the seed 0x57AE, and the last two digits keep only
		// the low five bits of each CRC byte; digits 4 to 13 stay zero and print as 2.
		for (int i = 0; i < 14; i++) crc = HfpUtils.crc16ccit(v[i], crc);
		v[14] = (byte) ((crc >> 8) & 31);
		v[15] = (byte) (crc & 31);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 16; i++) s.append("23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(v[i]));
		return s.toString();
	}

	@Test
	public void decodeToRawAndCrc()
	{
		byte[] out = new byte[20];
		// The dash is skipped and 2, Z and 3 decode to 0, 31 and 1, giving 3 values.
		assertEquals(3, HfpUtils.DecodeToRaw("2Z-3", out, 17));
		assertEquals(0, out[0]);
		assertEquals(31, out[1]);
		assertEquals(1, out[2]);
		// The third argument caps the count: five digits with a limit of 3 give 3.
		assertEquals(3, HfpUtils.DecodeToRaw("22222", out, 3));
		assertTrue(HfpUtils.DecodeToRaw("2O", out, 17) < 0);

		int crc = 0xFFFF;
		for (char c : "123456789".toCharArray()) crc = HfpUtils.crc16ccit((byte) c, crc);
		// 0x29B1 is the standard check value of CRC-16/CCITT-FALSE, initial value 0xFFFF, over the
		// ASCII digits 123456789.
		assertEquals(0x29B1, crc);
		// Cyrillic "А" is 0xC0 in WINDOWS-1251
		assertEquals(HfpUtils.crc16ccit((byte) 0xC0, 0xFFFF), HfpUtils.crc16ccitChar('\u0410', 0xFFFF));
	}

	@Test
	public void heardMarksAreWrittenReadAndExpire() throws Exception
	{
		// Runs first because the mark path below is built from MainActivity.fOutputDir.
		MainActivity.doInit(app);
		ObsUtils.setLastHeardTime(777);
		File mark = new File(new File(MainActivity.fOutputDir, "00010--HRD.CFG"), "hrd-00777.txt");
		// The item title is matched against today's date in UTC, in dd.MM.yyyy form.
		SimpleDateFormat day = new SimpleDateFormat("dd'.'MM'.'yyyy", Locale.ROOT);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertTrue(new FileItem(mark).getTitle().contains(day.format(new Date())));
		assertTrue(ObsUtils.isRecentlyHeard(777));

		long fiveHoursAgo = new Date().getTime() / 1000 - 5 * 3600;
		// Marks hold seconds since the epoch as eleven zero-padded digits; one five hours old no
		// longer counts as recent, and 779, which has no file, does not either.
		writeFile(mark.getParentFile(), "hrd-00778.txt", String.format(Locale.ROOT, "%011d", fiveHoursAgo), "US-ASCII");
		assertFalse(ObsUtils.isRecentlyHeard(778));
		assertFalse(ObsUtils.isRecentlyHeard(779));
	}
}
