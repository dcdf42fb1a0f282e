/*
 * Wraps a File as a list entry for browsing message folders, decoding fixed-position fields of
 * directory and file names into display titles and icons. getTitle slices the name, then appends
 * getText, which reads the start of the file's contents. Directory titles and icons ask the file
 * system for a live entry count each time. getChilds lists one directory level on demand, wrapping
 * each sorted entry in a new FileItem.
 */
package ru.pelrevel.full.hfpgate;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class FileItem implements Item {
	private static String LOGTAG = "hfpgateFileItem";

	File 			file;
	ArrayList<Item>	childs;

	public FileItem(File file) {
		this.file = file;
	}
	
	@Override
	public File getFile() {
		return file;
	}
		
	@Override
	public String getTitle() {
		String file_name = file.getName();
			
		if(file.isDirectory()) {
			// Only directory names of exactly 14 characters are recognised. For a .MSG folder,
			// characters 0-4, 5-7 and 8-10 are reordered, so a name shaped YYYY-MM-DD.MSG is shown
			// as DD.MM.YYYY followed by the entry count in brackets.
			if(file_name.length() == 14 && file_name.endsWith(".MSG")) {
				String title = file_name.substring(8, 10) + "." + file_name.substring(5, 7) + "." + file_name.substring(0, 4);
				return title + " (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("SMS.OUT")) {
				return "SMS.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("-MAIL.OUT")) {
				return "E-MAIL.0.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("1MAIL.OUT")) {
				return "E-MAIL.1.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("SMS.SNT")) {
				return "SMS.SENT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("MAIL.SNT")) {
				return "E-MAIL.SENT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("APRS.OUT")) {
				return "APRS.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("APRS.SNT")) {
				return "APRS.SENT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("OBS.OUT")) {
				return "OBS.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("USERS.CFG")) {
				return "USERS (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("XOBSI.CFG")) {
				return "XOBS-CFG.IN (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("XOBSO.CFG")) {
				return "XOBS-CFG.OUT (" + getCountChilds() + ")";
			} else if(file_name.length() == 14 && file_name.endsWith("HRD.CFG")) {
				return "HEARD (" + getCountChilds() + ")";
			}
			// Any other directory name, including a matching suffix with a different length, falls
			// through to this placeholder.
			return "??.??.??";												
		}
		
		// The minimum length protects the fixed offsets sliced below. ucfg and hrd- names are let
		// in shorter because their branches do not slice the name.
		if(file_name.length() >= 14 || file_name.startsWith("ucfg") || file_name.startsWith("hrd-")) {
			if(file_name.startsWith("smsout-")) {
				String title = "sms: " + file_name.substring(26, 31) + "(#" + file_name.substring(38, 41) + ")>" + file_name.substring(32, 37) + "." + file_name.substring(7, 10);
				return title + getText();
			} else if(file_name.startsWith("emlout-")) {
				String title = "mail: " + file_name.substring(26, 31) + "(#" + file_name.substring(38, 41) + ")>" + file_name.substring(32, 37) + "." + file_name.substring(7, 10);
				return title + getText();
			} else if(file_name.startsWith("emxout-")) {
				String title = "xobs mail to ID: " + NativeLib.atoi(file_name.substring(30)) + "-" + NativeLib.atoi(file_name.substring(37));
				String text = getText();
				// The xobs body is cut just before the "---HFPOBS-" marker. A body without the
				// marker is logged and replaced by an error line.
				int idx = text.indexOf("---HFPOBS-");
				if(idx < 0) {
					Log.e(LOGTAG, "invalid xobs mail:\r\n" + text);
					text = "\r\n Invalid data!\r\n";
				} else
					text = text.substring(0, idx);
				return title + text + "...\r\n";
			} else if(file_name.startsWith("airout-")) {
				String title = "air: " + file_name.substring(30, 35) + ">" + file_name.substring(36, 41) + "." + file_name.substring(26, 29);
				return title + getText();
			} else if(file_name.startsWith("prsout-")) {
				String title = "aprs: " + file_name.substring(30, 35) + ":" + file_name.substring(26, 29);
				return title + getText();
			} else if(file_name.startsWith("obs")) {
				int from = NativeLib.atoi(file_name.substring(28));
				int to = NativeLib.atoi(file_name.substring(34));
				int to_ext = NativeLib.atoi(file_name.substring(38));
				int bad = NativeLib.atoi(file_name.substring(20));
				int total = NativeLib.atoi(file_name.substring(15));
				
				String title;
				// ER is the percentage of bad to total, so bad 3 of total 40 prints ER=7.5. The
				// total > 0 check keeps a zero total out of the division. A null Locale means the
				// format is not localised.
				if(total > 0)
					title = String.format((Locale) null, "obs: %1$d(%2$d)>%3$d  ER=%4$.1f ", from, to, to_ext, 100.0*bad/total);
				else
					title = String.format((Locale) null, "obs: %1$d(%2$d)>%3$d ", from, to, to_ext);
				return title + getText();
			} else if(file_name.startsWith("obx")) {
				int from = NativeLib.atoi(file_name.substring(28));
				int to = NativeLib.atoi(file_name.substring(34));
				int to_ext = NativeLib.atoi(file_name.substring(38));
				int bad = NativeLib.atoi(file_name.substring(20));
				int total = NativeLib.atoi(file_name.substring(15));
				
				String title;
				if(total > 0)
					title = String.format((Locale) null, "obx: %1$d(%2$d)>%3$d  ER=%4$.1f ", from, to, to_ext, 100.0*bad/total);
				else
					title = String.format((Locale) null, "obx: %1$d(%2$d)>%3$d ", from, to, to_ext);
				return title + getText();
			} else if(file_name.startsWith("ucfg") || file_name.startsWith("xobsocfg")) {
				return getText();
			} else if(file_name.startsWith("hrd-")) {
				// getText starts with "\r\n", so characters 2-13 are the first 11 characters of
				// the file. They are read as seconds and multiplied by 1000 to give the
				// milliseconds that SimpleDateFormat expects.
				long sec = NativeLib.atol(getText().substring(2, 13))*1000;
				SimpleDateFormat sdf = new SimpleDateFormat("dd'.'MM'.'yyyy' 'HH':'mm' UTC'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return file_name + "\r\n" + sdf.format(sec);
			}

			// In the generic name form, the first six characters are shown as pairs, so
			// "123456..." becomes "12:34:56".
			String title = file_name.substring(0, 2) + ":" + file_name.substring(2, 4) + ":" + file_name.substring(4, 6);
			String fnext = file_name.substring(6, 10);
			if((fnext.startsWith("-S") || fnext.startsWith("-M")) && fnext.endsWith("-")) { 
				// Characters 6-9 form a tag such as "-S3-". The 0 and w variants count as device
				// '0'; any other tag uses its third character. Character 11 then marks the
				// outcome, with P shown as OK and N as ERR.
				char dev = fnext.equals("-S0-") || fnext.equals("-Sw-") || fnext.equals("-M0-") || fnext.equals("-Mw-") ? '0' : fnext.charAt(2);
				char bad = file_name.charAt(11);
				if(dev == '0')
					title += "  (0)";
				else if(bad == 'P')
					title += "  (" + dev + ",OK)";
				else if(bad == 'N')
					title += "  (" + dev + ",ERR)";
				else
					title += "  (" + dev + ")";
			}
			
			return title + getText();
		}
			
		return "??:??:??" + getText();
	}

	@Override
	public String getFileName() {
		return file.getName();
	}

	/**
	 * Returns "" for directories, unreadable files, files that fail to open and empty reads.
	 * Otherwise it returns the text prefixed with CRLF, so titles can append it directly.
	 */
	public String getText() {
		if(file.isDirectory())
			return "";
		
		if(!file.canRead())
		    return "";
		 
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch(Exception e) { }
		if(fis == null) return "";
		    
		byte[] buffer = new byte[512];
		int len = 0;
		try {
			// Only a single read into the 512-byte buffer is made, so at most 512 bytes ever reach
			// the title.
			len = fis.read(buffer);
			fis.close();
		} catch(Exception e) {
			len = 0;	
		}
		
		// An empty file makes read return -1, which is caught here together with a failed read.
		if(len < 1) return "";
		
		String str;
		boolean cfg = file.getName().startsWith("ucfg");
		try {
			// ucfg files are decoded as UTF-8 and every other file as Windows-1251. An unsupported
			// charset leaves a placeholder string.
			str = cfg ? new String(buffer, 0, len, "UTF-8") : new String(buffer, 0, len, "WINDOWS-1251");
		} catch (Exception e) {
			str = "????????";
		}
		
		return "\r\n" + str;
	}

	@Override
	public int getIconResource() {
		String file_name = file.getName();
			
		if(file.isDirectory()) {
			// The inner if/else binds to the count check, so the .GPS folder icon is only chosen
			// for non-empty folders.
			if(getCountChilds() > 0)
				if(file_name.endsWith(".GPS"))
					return R.drawable.folder_gps;
				else
					return R.drawable.folder;
			else
				return R.drawable.empty_folder;
		}
		
		// 15 characters is enough for the substring(6, 10) and charAt(11) calls below.
		if(file_name.length() < 15)
			return R.drawable.file;
		
		if(file_name.endsWith("_gps_.TXT"))
			return R.drawable.file_gps;
		
		String fnext = file_name.substring(6, 10);
		if(fnext.equals("-RO-"))
			return R.drawable.file_ok;
		else if(fnext.equals("-RE-"))
			return R.drawable.file_err;
		else if((fnext.startsWith("-S") || fnext.startsWith("-M")) && fnext.endsWith("-")) {
			char bad = file_name.charAt(11);
			if(bad == 'P')
				return R.drawable.file_ok;
			if(bad == 'N')
				return R.drawable.file_err;
		}
		
		return R.drawable.file;
	}

	@Override
	public ArrayList<Item> getChilds() {
		// The childs field is replaced on every call. listFiles returns null for a non-directory
		// or an I/O failure, which yields an empty list.
		childs = new ArrayList<Item>();
		File [] list =  file.listFiles();
		if(list != null) {
			// File ordering is lexicographic by path, so date-named folders and time-prefixed
			// files appear in name order.
			Arrays.sort(list);
			for(int k = 0; k < list.length; k++)
				childs.add(new FileItem(list[k]));
		}
		return childs;
	}

	/**
	 * Queries the file system on each call instead of using childs, so counts reflect the current
	 * contents.
	 */
	private int getCountChilds() {
		File [] list =  file.listFiles();
		if(list != null)
			return list.length;
		return 0;
	}
}
