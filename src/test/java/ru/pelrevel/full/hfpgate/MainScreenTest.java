/*
 * Tests the main screen of MainActivity under Robolectric, starting from files written into
 * outDir() before startMain. It covers the folder list and its open and closed days, the
 * long-click menus that copy, open, edit, mark and delete, the import menu, the receive loop,
 * message queuing and the beacon history strip. rowWithTitle and longClick find rows by title
 * prefix and open a row's long-click dialog. The receive test puts DatagramSocketStandIn objects
 * into ls_data, ls_info and ls_wf, feeds them packets built by packet, and polls with waitFor
 * until the screen or the preferences change.
 */
package ru.pelrevel.full.hfpgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.LocalSocket;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.Callable;

public class MainScreenTest extends AppTestBase
{
	/**
	 * Returns the first adapter position whose title starts with start and throws AssertionError
	 * when none does, so a bare call, as at the end of the delete test, asserts that such a row
	 * exists.
	 */
	private static int rowWithTitle(MainActivity main, String start)
	{
		for (int i = 0; i < main.mList.getAdapter().getCount(); i++)
			if (((Item) main.mList.getAdapter().getItem(i)).getTitle().startsWith(start)) return i;
		throw new AssertionError("no row " + start);
	}

	private static AlertDialog longClick(MainActivity main, int position)
	{
		// Calls the listener directly with a null view and the position as id; idle then lets the
		// dialog show. The returned dialog is simply the newest one, so it is an earlier dialog if
		// the listener showed none.
		main.mList.getOnItemLongClickListener().onItemLongClick(main.mList, null, position, position);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mainScreenListsFoldersWithNewestDayOpen() throws Exception
	{
		// Folder names follow the date.MSG form and message files start with hhmmss, which the
		// list turns into the titles checked below.
		writeFile(new File(outDir(), "2026-12-01.MSG"), "090000-RO-1.TXT", "old", "WINDOWS-1251");
		writeFile(new File(outDir(), "2026-12-02.MSG"), "101010-RO-2.TXT", "Hello", "WINDOWS-1251");
		MainActivity main = startMain();
		assertTrue(main.getActionBar().getTitle().toString().contains("1.91 (" + MY_ID + ")"));

		ListView list = main.mList;
		int day = rowWithTitle(main, "02.12.2026 (1)");
		// Only the newest day is open: its single message follows it and is the last row, so the
		// count is day + 2.
		assertEquals(day + 2, list.getAdapter().getCount());
		Item message = (Item) list.getAdapter().getItem(day + 1);
		// A message title is the hhmmss stamp written as hh:mm:ss, then CRLF, then the file's
		// text.
		assertEquals("10:10:10\r\nHello", message.getTitle());
		assertEquals(R.drawable.file_ok, message.getIconResource());
		assertEquals(R.drawable.empty_folder, ((Item) list.getAdapter().getItem(rowWithTitle(main, "USERS (0)"))).getIconResource());
		// A null convertView makes the adapter inflate a new row, whose itemTitle view shows the
		// same title as the item.
		View row = list.getAdapter().getView(day, null, list);
		assertEquals("02.12.2026 (1)", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());

		// A click closes the open day and opens the older one
		((ListAdapter) list.getAdapter()).clickOnItem(day);
		// Closing the day removes its one message row, so the count drops by exactly one.
		assertEquals(day + 1, list.getAdapter().getCount());
		((ListAdapter) list.getAdapter()).clickOnItem(rowWithTitle(main, "01.12.2026"));
		assertEquals("09:00:00\r\nold", ((Item) list.getAdapter().getItem(rowWithTitle(main, "01.12.2026") + 1)).getTitle());
	}

	@Test
	public void longClickDeletesDayFolderAndEmptiesFixedFolder() throws Exception
	{
		File dayDir = new File(outDir(), "2026-12-02.MSG");
		writeFile(dayDir, "101010-RO-2.TXT", "Hello", "WINDOWS-1251");
		File smsOut = new File(outDir(), "00000--SMS.OUT");
		writeFile(smsOut, "smsout-1.txt", "x", "WINDOWS-1251");
		MainActivity main = startMain();

		AlertDialog dialog = longClick(main, rowWithTitle(main, "02.12.2026"));
		assertEquals(main.getString(R.string.delete_for_date) + " (02.12.2026)?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dayDir.exists());

		// Fixed folders are listed under display names that differ from their directory names:
		// 00000--SMS.OUT shows as SMS.OUT, 0000-USERS.CFG as USERS, 0000-XOBSO.CFG as XOBS-CFG.OUT
		// and 00010--HRD.CFG as HEARD. Emptying keeps the directory and only removes its files, so
		// the title turns from (1) to (0).
		dialog = longClick(main, rowWithTitle(main, "SMS.OUT (1)"));
		assertEquals(main.getString(R.string.empty_folder) + "?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(smsOut.isDirectory());
		assertEquals(0, smsOut.list().length);
		rowWithTitle(main, "SMS.OUT (0)");
	}

	@Test
	public void longClickOnFilesCopiesOpensEditsMarksAndDeletes() throws Exception
	{
		File msg = writeFile(new File(outDir(), "2026-12-02.MSG"), "101010-RO-2.TXT", "Hello", "WINDOWS-1251");
		writeFile(new File(outDir(), "0000-USERS.CFG"), "ucfg00042.txt", "ID=42\r\nName=Ann\r\n", "UTF-8");
		writeFile(new File(outDir(), "0000-XOBSO.CFG"), "xobsocfg00043-07.txt", "ID=43\r\nSsid=7\r\n", "UTF-8");
		File mark = writeFile(new File(outDir(), "00010--HRD.CFG"), "hrd-00777.txt", "00000000001", "US-ASCII");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		// An activity accepting ACTION_VIEW for text/plain gives the view intent that the Open
		// item builds something to resolve to.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		MainActivity main = startMain();
		// Removes any activity start queued during startup, so the next getNextStartedActivity
		// returns the one the menu item starts.
		shadowOf(main).getNextStartedActivity();

		int row = rowWithTitle(main, "10:10:10");
		// Item 0 of a message's menu puts the file's text on the clipboard.
		shadowOf(longClick(main, row)).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		shadowOf(longClick(main, row)).clickOnItem(1);
		// Item 1 starts a chooser wrapping a view intent; its content URI is the provider
		// authority followed by hfpgate and the file's path relative to the output folder.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://ru.pelrevel.nogg.hfpgate.provider/hfpgate/2026-12-02.MSG/101010-RO-2.TXT", view.getData().toString());

		// Item 2 deletes the file straight away, which is checked with no confirmation step in
		// between.
		shadowOf(longClick(main, row)).clickOnItem(2);
		assertFalse(msg.exists());

		((ListAdapter) main.mList.getAdapter()).clickOnItem(rowWithTitle(main, "USERS (1)"));
		shadowOf(longClick(main, rowWithTitle(main, "USERS (1)") + 1)).clickOnItem(0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(UserSetActivity.class.getName(), edit.getComponent().getClassName());
		// Both the file name ucfg00042.txt and its ID line carry 42, which arrives as EXTRA_INDEX.
		assertEquals(42, edit.getIntExtra(Intent.EXTRA_INDEX, 0));

		((ListAdapter) main.mList.getAdapter()).clickOnItem(rowWithTitle(main, "XOBS-CFG.OUT (1)"));
		shadowOf(longClick(main, rowWithTitle(main, "XOBS-CFG.OUT (1)") + 1)).clickOnItem(0);
		edit = shadowOf(main).getNextStartedActivity();
		assertEquals(ExtObsOutSetActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(43, edit.getIntExtra(Intent.EXTRA_INDEX, 0));
		// From xobsocfg00043-07.txt the screen gets index 43 and ssid 7, the ssid under the
		// radial.hfpgate.ssid extra.
		assertEquals(7, edit.getIntExtra("radial.hfpgate.ssid", 0));

		// The mark file's eleven-digit time is far in the past, so 777 does not count as recently
		// heard until the mark dialog is confirmed.
		assertFalse(ObsUtils.isRecentlyHeard(777));
		((ListAdapter) main.mList.getAdapter()).clickOnItem(rowWithTitle(main, "HEARD (1)"));
		shadowOf(longClick(main, rowWithTitle(main, "HEARD (1)") + 1)).clickOnItem(0);
		idle();
		AlertDialog markDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The mark dialog is prefilled with the number taken from hrd-00777.txt.
		assertEquals("777", ((TextView) markDialog.findViewById(R.id.etMarkId)).getText().toString());
		markDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ObsUtils.isRecentlyHeard(777));

		// After marking, a row titled by the file name hrd-00777.txt exists, and item 1 of its
		// menu deletes the file.
		shadowOf(longClick(main, rowWithTitle(main, "hrd-00777.txt"))).clickOnItem(1);
		assertFalse(mark.exists());
	}

	@Test
	public void importMenuReadsUsersFromChosenIniFile() throws Exception
	{
		// Three user sections: ID 65001 is refused and 101 and 102 are stored, giving the "2
		// records imported" message and two files in the USERS folder.
		writeFile(Environment.getExternalStorageDirectory(), "users.ini",
				"[user]\r\nID=101\r\nName=Ann\r\nPhone=79001234567\r\nEMail=ann@example.org\r\n"
				+ "[user]\r\nID=65001\r\nName=Bad\r\n[user]\r\nID=102\r\nName=Bob\r\n", "UTF-8");
		MainActivity main = startMain();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.action_cfg_import));

		// Picks the last position showing users.ini; position stays -1 if the chooser lists no
		// such file.
		ListView files = latestDialogList();
		int position = -1;
		for (int i = 0; i < files.getCount(); i++) if ("users.ini".equals(files.getItemAtPosition(i))) position = i;
		files.performItemClick(null, position, position);
		idle();

		assertEquals("2 records imported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		File users = new File(outDir(), "0000-USERS.CFG");
		assertEquals(2, users.list().length);
		// The phone is stored with a leading plus: 79001234567 reads back as +79001234567.
		assertEquals("+79001234567", MainActivity.getPhone(101));
		assertEquals("ann@example.org", MainActivity.getMail(101));
		// A user file name carries the ID zero-padded to five digits, so 102 gives ucfg00102.txt.
		assertTrue(new File(users, "ucfg00102.txt").exists());
	}

	/**
	 * Test stand-in for a bound datagram socket: each queued packet is read as one datagram.
	 */
	static class DatagramSocketStandIn extends LocalSocket
	{
		/**
		 * First-in, first-out queue of whole packets; put and both reads lock the socket object,
		 * so the test thread can add packets while another thread reads.
		 */
		final ArrayDeque<byte[]> packets = new ArrayDeque<byte[]>();

		synchronized void put(byte[] packet)
		{
			packets.add(packet);
		}

		@Override
		public InputStream getInputStream()
		{
			return new InputStream()
			{
				// Reports the size of the packet at the head, or 0 when the queue is empty.
				public int available()
				{
					synchronized (DatagramSocketStandIn.this) { return packets.isEmpty() ? 0 : packets.peek().length; }
				}

				// Each call hands out one whole packet and removes it. An empty queue gives 0
				// instead of blocking or -1, and a buffer shorter than the packet gets only its
				// start: a 40-byte packet read with len 16 returns 16 and the other 24 bytes are
				// gone.
				public int read(byte[] b, int off, int len)
				{
					synchronized (DatagramSocketStandIn.this)
					{
						if (len == 0 || packets.isEmpty()) return 0;
						byte[] p = packets.poll();
						System.arraycopy(p, 0, b, off, Math.min(len, p.length));
						return Math.min(len, p.length);
					}
				}

				// Single-byte reads report end of stream at once; the queued packets are only
				// reachable through the array read.
				public int read()
				{
					return -1;
				}
			};
		}

		/**
		 * Does nothing, so closing the socket leaves any queued packets in place.
		 */
		@Override
		public void close() throws IOException
		{
		}
	}

	/**
	 * Returns a zeroed array of length bytes whose first three bytes are 1, 94 and kind, with
	 * text's bytes copied in from textAt. With packet(82, 40, 16, ...) the 24-character text fills
	 * bytes 16 to 39 exactly.
	 */
	private static byte[] packet(int kind, int length, int textAt, String text)
	{
		byte[] p = new byte[length];
		p[0] = 1;
		p[1] = 94;
		p[2] = (byte) kind;
		if (text != null) System.arraycopy(text.getBytes(), 0, p, textAt, text.length());
		return p;
	}

	@Test
	public void receiveLoopHandsDatagramsToTheScreen() throws Exception
	{
		final File dayDir = new File(outDir(), "2026-12-02.MSG");
		writeFile(dayDir, "101010-RO-2.TXT", "Hello", "WINDOWS-1251");
		final MainActivity main = startMain();
		final SharedPreferences ext = main.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
		// Baseline for the check that the receive loop raises ch_counter.
		final int counter = ext.getInt("ch_counter", 1);
		DatagramSocketStandIn data = new DatagramSocketStandIn();
		final DatagramSocketStandIn info = new DatagramSocketStandIn();
		DatagramSocketStandIn wf = new DatagramSocketStandIn();
		// Replaces all three activity sockets with queue-backed ones before any packet is queued.
		main.ls_data = data;
		main.ls_info = info;
		main.ls_wf = wf;

		// Kinds 82 and 84 carry the texts that end up in the RX and TX progress windows.
		data.put(packet(82, 40, 16, "RX: receiving message   "));
		data.put(packet(84, 36, 12, "TX: sending beacon      "));
		byte[] afc = packet(65, 8, 0, null);
		// Kind 65 with bytes 4 and 5 set; the loop's result is read back as 13, 5 and 0 in the
		// three rx frequency preferences.
		afc[4] = (byte) 0xD6;
		afc[5] = 0x06;
		data.put(afc);
		waitFor(new Callable<Boolean>() { public Boolean call() { return ext.getInt("i_rxfreq100", 0) == 13 && ext.getInt("ch_counter", 0) > counter; } });
		assertEquals("RX: receiving message   ", ((TextView) main.findViewById(R.id.tvRxProgressWindow)).getText().toString());
		assertEquals("TX: sending beacon      ", ((TextView) main.findViewById(R.id.tvTxProgressWindow)).getText().toString());
		assertEquals(5, ext.getInt("i_rxfreq10", 0));
		assertEquals(0, ext.getInt("i_rxfreq1", -1));

		// A new file plus a one-byte packet on ls_info makes the list reload, so the day's count
		// goes from 1 to 2.
		writeFile(dayDir, "111111-RO-3.TXT", "New", "WINDOWS-1251");
		info.put(new byte[] { 0x53 });
		waitFor(new Callable<Boolean>() { public Boolean call() { return rowWithTitle(main, "02.12.2026 (2)") >= 0; } });

		// One waterfall line of 432 bytes all set to 251; the pixel at (10, 0) of the drawn bitmap
		// must be yellow, and wf_width must equal the view's width.
		byte[] line = new byte[432];
		for (int i = 0; i < line.length; i++) line[i] = (byte) 251;
		wf.put(line);
		final ImageView waterfall = (ImageView) main.findViewById(R.id.iviewWaterFall);
		waitFor(new Callable<Boolean>() { public Boolean call() { return waterfall.getDrawable() != null; } });
		assertEquals(Color.YELLOW, ((BitmapDrawable) waterfall.getDrawable()).getBitmap().getPixel(10, 0));
		assertEquals(waterfall.getWidth(), ext.getInt("wf_width", 0));

		// A five-byte packet of kind 88 on the data socket must make the activity finish.
		data.put(new byte[] { 1, 94, 88, 105, 116 });
		waitFor(new Callable<Boolean>() { public Boolean call() { return main.isFinishing(); } });
	}

	@Test
	public void queuedMessageGoesToDayFolderAndToSend() throws Exception
	{
		MainActivity main = startMain();
		// Numbers count up from 301; with 999 stored under gate_mess_number the next call returns
		// 301 again.
		assertEquals(301, MainActivity.GetGateMessNumber());
		assertEquals(302, MainActivity.GetGateMessNumber());
		main.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("gate_mess_number", 999).commit();
		assertEquals(301, MainActivity.GetGateMessNumber());

		// Writes the message into today's day folder and drops one tosendq_*.txt file into
		// fToSendDir, holding that message's path relative to fOutputDir.
		MainActivity.CreateMsgFileToSend(1, 1, 23456, "Hello");
		File[] queue = MainActivity.fToSendDir.listFiles();
		assertEquals(1, queue.length);
		assertTrue(queue[0].getName().startsWith("tosendq_") && queue[0].getName().endsWith(".txt"));
		String path = MainActivity.getTextFromFile(queue[0], "US-ASCII");
		assertTrue(path, path.matches("\\d{4}-\\d\\d-\\d\\d\\.MSG/\\d{6}-Sw-30-1\\d{3}-wait\\.TXT"));
		// The message file starts with the own ID, then >, the destination and two zeros, then
		// CRLF and the text.
		assertEquals(MY_ID + ">23456,0,0\r\nHello", MainActivity.getTextFromFile(new File(MainActivity.fOutputDir, path)));
	}

	@Test
	public void beaconHistoryShowsMarksOfTheLastSlots() throws Exception
	{
		// A slot is ten minutes (600000 ms) and 144 slots make one day. Each 4-byte record sits at
		// (slot % 144) * 4 and holds the slot's three low bytes, lowest first, then a mark byte.
		// The record for slot - 2 - 144 lands where slot - 2 would, but with a number one day old,
		// so iviewBeacon21 is expected grey while the current and previous slots show green for
		// mark 2 and yellow for mark 1.
		int slot = (int) (new Date().getTime() / 600000);
		byte[] marks = new byte[144 * 4];
		int[][] records = { { slot, 2 }, { slot - 1, 1 }, { slot - 2 - 144, 2 } };
		for (int[] r : records)
		{
			int at = (r[0] + 144) % 144 * 4;
			marks[at] = (byte) r[0];
			marks[at + 1] = (byte) (r[0] >> 8);
			marks[at + 2] = (byte) (r[0] >> 16);
			marks[at + 3] = (byte) r[1];
		}
		app.getFilesDir().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "beacon_marks.bin"));
		out.write(marks);
		out.close();
		MainActivity main = startMain();
		assertEquals(Color.rgb(0, 180, 0), centre(main, R.id.iviewBeacon23));
		assertEquals(Color.rgb(230, 200, 0), centre(main, R.id.iviewBeacon22));
		assertEquals(Color.rgb(200, 200, 200), centre(main, R.id.iviewBeacon21));
	}

	private static int centre(MainActivity main, int id)
	{
		ImageView view = (ImageView) main.findViewById(id);
		assertNotNull(view.getDrawable());
		// Samples the pixel at (12, 12) of the view's bitmap after asserting that a drawable is
		// set.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(12, 12);
	}
}
