/*
 * Helpers for the registration check: the device ID from ANDROID_ID, decoding of keys written in a
 * 32-character alphabet, a bitwise CRC-16-CCITT, and an RC4 keystream whose state sits in static
 * fields. checkRegData ties them together. It hashes a fixed salt with the device ID to find the
 * preferences file of the registration. Then it checks the name, the serial's own CRC and flags,
 * its expiry month, and the activation code's CRC over name, device ID, serial and code. RC4_Init
 * must run before RC4_GetByte, and all callers share the one RC4 state.
 */
package ru.pelrevel.full.hfpgate;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

/**
 * Device ID, key decoding, CRC-16-CCITT, RC4 and the registration check used by MainActivity.
 */
public class HfpUtils
{
	/**
	 * Alphabet of serial numbers and activation keys, one 0..31 value per character.
	 */
	private static final String KEY_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String SALT_ENCODED = "52OtE3o_9CLu3WghrERUjrfmiNA=";

	public static String strHardwareId = "";
	public static byte[] HardwareId = new byte[15];

	private static int[] rc4S = new int[256];
	private static int rc4I = 0;
	private static int rc4J = 0;

	/**
	 * Fills strHardwareId and HardwareId from ANDROID_ID: upper-cased, cut or zero-padded to 15.
	 */
	public static void getDeviceId(String logtag, Context context)
	{
		String id = null;
		try
		{
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			Log.e(logtag, "ANDROID_ID exception: " + e.toString());
		}
		if (id == null) id = "";
		id = id.toUpperCase(Locale.ROOT);
		while (id.length() < 15) id += "0";
		strHardwareId = id.substring(0, 15);
		HardwareId = strHardwareId.getBytes(Charset.forName("US-ASCII"));
	}

	/**
	 * Decodes a key into 0..31 values, skipping '-'. Returns the count, at most maxCount, or -1
	 * for a character outside the alphabet.
	 */
	public static int DecodeToRaw(String text, byte[] out, int maxCount)
	{
		int n = 0;
		// Reading stops at maxCount, so a caller passing one more than it expects can tell a
		// too-long key (count equal to maxCount) from a right one.
		for (int i = 0; i < text.length() && n < maxCount; i++)
		{
			char c = text.charAt(i);
			if (c == '-') continue;
			int v = KEY_ALPHABET.indexOf(c);
			if (v < 0) return -1;
			out[n++] = (byte) v;
		}
		return n;
	}

	/**
	 * CRC-16-CCITT (polynomial 0x1021, MSB first) of one byte on top of crc.
	 */
	public static int crc16ccit(byte b, int crc)
	{
		// The byte enters the high half, then eight shifts follow; bits above 15 may build up
		// during the loop, but the 0x8000 test and the final mask only use bits 0..15.
		crc ^= (b & 0xFF) << 8;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x8000) != 0) crc = (crc << 1) ^ 0x1021;
			else crc <<= 1;
		}
		return crc & 0xFFFF;
	}

	/**
	 * The same for one character, taken as its WINDOWS-1251 byte.
	 */
	public static int crc16ccitChar(char c, int crc)
	{
		// A character WINDOWS-1251 cannot encode becomes the charset's replacement byte.
		return crc16ccit(String.valueOf(c).getBytes(Charset.forName("WINDOWS-1251"))[0], crc);
	}

	public static void RC4_Init(byte[] key, int len)
	{
		// Key schedule: the identity permutation, then 256 swaps driven by the key repeated every
		// len bytes.
		for (int i = 0; i < 256; i++) rc4S[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + rc4S[i] + (key[i % len] & 0xFF)) & 0xFF;
			int t = rc4S[i];
			rc4S[i] = rc4S[j];
			rc4S[j] = t;
		}
		rc4I = 0;
		rc4J = 0;
	}

	public static int RC4_GetByte()
	{
		// Each call advances i and j, swaps the two entries and returns one keystream byte,
		// 0..255.
		rc4I = (rc4I + 1) & 0xFF;
		rc4J = (rc4J + rc4S[rc4I]) & 0xFF;
		int t = rc4S[rc4I];
		rc4S[rc4I] = rc4S[rc4J];
		rc4S[rc4J] = t;
		return rc4S[(rc4S[rc4I] + rc4S[rc4J]) & 0xFF];
	}

	/**
	 * Applies RegActivity's checks to the saved registration. Returns the registered ID, or 0 or
	 * less when any check fails.
	 */
	public static int checkRegData(String logtag, Context context)
	{
		getDeviceId(logtag, context);
		String encoded;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(Base64.decode(SALT_ENCODED, Base64.URL_SAFE));
			md.update(HardwareId, 0, 15);
			encoded = Base64.encodeToString(md.digest(), Base64.URL_SAFE);
		}
		catch (Exception e)
		{
			Log.e(logtag, "MessageDigest exception: " + e.toString());
			return -1;
		}
		// The preferences name is the first 26 characters of the URL-safe Base64 SHA-1 in
		// brackets, so the stored registration belongs to this device's ID.
		SharedPreferences settingsKey = context.getSharedPreferences("[" + encoded.substring(0, 26) + "]", 0);
		String regName = settingsKey.getString("nam", "").trim();
		String serNumStr = settingsKey.getString("ser", "").trim();
		String regCodeStr = settingsKey.getString("act", "").trim();

		// The name needs at least 3 characters, all printable ASCII 0x20..0x7E.
		if (regName.length() < 3) return -2;
		for (int i = 0; i < regName.length(); i++)
		{
			int chCode = regName.charAt(i) & 0xFFFF;
			if (chCode < 0x20 || chCode > 0x7e) return -2;
		}

		byte[] serBytes = new byte[20];
		// Up to 17 values are read, so a serial with one character too many gives 17 and fails;
		// exactly 16 are needed.
		if (DecodeToRaw(serNumStr, serBytes, 17) != 16) return -3;
		int crc16 = 0x57AE;
		// The CRC of the first 14 values must match values 14 and 15, each holding 5 bits of one
		// CRC byte.
		for (int i = 0; i < 14; i++) crc16 = crc16ccit(serBytes[i], crc16);
		if (((crc16 >> 8) & 0x1F) != serBytes[14] || (crc16 & 0x1F) != serBytes[15]) return -3;

		// The first four values form a 20-bit word: bits 0..15 are the ID returned at the end,
		// bits 16 and 17 put the device ID and the name into the code's CRC, bit 18 must be set
		// and bit 19 clear.
		int head = group(serBytes, 0);
		int call = head & 0xFFFF;
		boolean withName = ((head >> 17) & 1) != 0;
		boolean withMac = ((head >> 16) & 1) != 0;
		boolean check = ((head >> 19) & 1) != 0;
		boolean registered = ((head >> 18) & 1) != 0;
		if (check || !registered) return -4;

		int g1 = group(serBytes, 4);
		// A 12-bit month count from 2000, where 0 means no expiry; e.g. 25 gives month 25 % 12 + 1
		// = 2 of year 2000 + 25 / 12.
		int valid = 0xFFF & (g1 ^ (g1 >> 12 & 0xFF) ^ (group(serBytes, 8) >> 16 & 0xF) ^ ((group(serBytes, 12) >> 10 & 0x3FF) << 2));
		if (valid > 0)
		{
			int month = (valid % 12) + 1;
			int year = (valid / 12) + 2000;
			Calendar cal = Calendar.getInstance();
			int currMonth = cal.get(Calendar.MONTH) + 1;
			int currYear = cal.get(Calendar.YEAR);
			// The check fails only from the month after the expiry month, so the whole expiry
			// month still passes.
			if (currYear > year || (currYear == year && currMonth > month)) return -5;
		}

		byte[] codeBytes = new byte[32];
		// The code needs exactly 27 values: 25 of data and 2 of CRC.
		if (DecodeToRaw(regCodeStr, codeBytes, 28) != 27) return -6;
		crc16 = 0x5E79;
		if (withName)
		{
			for (int i = 0; i < regName.length(); i++)
			{
				// Only the low byte of each character counts, and spaces and control characters
				// are skipped, so spacing in the name does not change the code.
				int ch = regName.charAt(i) & 0xFF;
				if (ch > 0x20) crc16 = crc16ccit((byte) ch, crc16);
			}
		}
		if (withMac)
			for (int i = 0; i < 15; i++) crc16 = crc16ccit(HardwareId[i], crc16);
		for (int i = 0; i < 16; i++) crc16 = crc16ccit(serBytes[i], crc16);
		for (int i = 0; i < 25; i++) crc16 = crc16ccit(codeBytes[i], crc16);
		if (codeBytes[25] != ((crc16 >> 8) & 0x1F) || codeBytes[26] != (crc16 & 0x1F)) return -6;

		return call;
	}

	/**
	 * Four 5-bit values from index i on, joined into one 20-bit number.
	 */
	private static int group(byte[] b, int i)
	{
		return (((b[i] & 0x1F) << 5 | (b[i + 1] & 0x1F)) << 5 | (b[i + 2] & 0x1F)) << 5 | (b[i + 3] & 0x1F);
	}
}
