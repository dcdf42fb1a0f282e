package ru.pelrevel.full.hfpgate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * File deletion and the heard marks kept in 00010--HRD.CFG.
 */
public class ObsUtils
{
	/**
	 * Heard marks older than this (four hours, the span of the beacon history) do not count.
	 */
	public static final long RECENTLY_HEARD_SECONDS = 4 * 3600;

	public static boolean deleteFile(File file)
	{
		return file.delete();
	}

	private static File heardFile(int id)
	{
		return new File(new File(MainActivity.fOutputDir, "00010--HRD.CFG"), String.format((Locale) null, "hrd-%1$05d.txt", id));
	}

	/**
	 * Writes the current time in seconds, as 11 digits, into the heard mark of the ID.
	 */
	public static void setLastHeardTime(int id)
	{
		File file = heardFile(id);
		file.getParentFile().mkdirs();
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(String.format((Locale) null, "%1$011d", new Date().getTime() / 1000).getBytes("US-ASCII"));
			fos.close();
		}
		catch (Exception e)
		{
		}
	}

	public static boolean isRecentlyHeard(int id)
	{
		String text = MainActivity.getTextFromFile(heardFile(id), "US-ASCII", 11);
		if (text.length() < 11) return false;
		return new Date().getTime() / 1000 - NativeLib.atol(text) <= RECENTLY_HEARD_SECONDS;
	}
}
