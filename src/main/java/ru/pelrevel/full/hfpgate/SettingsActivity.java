/*
 * Edits receiver and transmitter settings split over two preference files: "hfp_ext_set" for the
 * modem values (speed, tone frequencies, LSB, receive enables, preamp) and "hfpgate_settings" for
 * keep-screen and audio volume. onResume clamps stored values and loads them into the widgets.
 * Apply commits the modem values, then raises ch_counter in a second commit, then saves
 * keep-screen and the volume. The volume is applied to the music stream only when it changed.
 * Changing keep-screen sets GpsService.needReboot, and my_icall is only displayed, never saved.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	public static final String LOGTAG = "HfPagerSettingsActivity";

	private TextView myCall;

	private CheckBox cbScreenOn;
	private CheckBox cbLsb;

	private Spinner spinSpeed2;
	private Spinner spinTxFreq;

	private Spinner spinRxFreq100;
	private Spinner spinRxFreq10;
	private Spinner spinRxFreq1;

	private CheckBox cbEnableRX1;
	private CheckBox cbEnableRX4;
	private CheckBox cbEnableRX16;
	private CheckBox cbEnableRX32;

	private Spinner spinAvolume;
	private Spinner spinWfPreamp;

	/**
	 * Volume setting loaded in onResume, -1 before that; Apply compares against it to skip
	 * unchanged volumes.
	 */
	private int aVol=-1;
	/**
	 * Keep-screen value as loaded, used to detect a change on Apply.
	 */
	private int iScreenOn = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		myCall = findViewById(R.id.tvMyCallsign1);

		cbScreenOn = findViewById(R.id.checkBoxScreenOn);

		cbLsb = findViewById(R.id.checkBoxLsb);
		cbEnableRX1 = findViewById(R.id.cbEnableRX1);
		cbEnableRX4 = findViewById(R.id.cbEnableRX4);
		cbEnableRX16 = findViewById(R.id.cbEnableRX16);
		cbEnableRX32 = findViewById(R.id.cbEnableRX32);

		spinSpeed2 = findViewById(R.id.spinnerSpeed2);
		spinTxFreq = findViewById(R.id.spinnerTxFreq);
		spinRxFreq100 = findViewById(R.id.spinnerRxFreq100);
		spinRxFreq10 = findViewById(R.id.spinnerRxFreq10);
		spinRxFreq1 = findViewById(R.id.spinnerRxFreq1);
		spinAvolume = findViewById(R.id.spinnerAvolume);
		spinWfPreamp = findViewById(R.id.spinnerWfPreamp);

		Button buttonCancel = findViewById(R.id.setCancelrButton);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonApply = findViewById(R.id.setApplyButton);
		buttonApply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int keep_screen=0;
				int use_lsb;
				int enable_rx1;
				int enable_rx4;
				int enable_rx16;
				int enable_rx32;

				if(cbScreenOn.isChecked()) keep_screen=1;
				// Only a change against the loaded value sets the flag; it is never cleared here.
				if(keep_screen!=iScreenOn) {
					GpsService.needReboot=true;
				}

				if(cbLsb.isChecked()) use_lsb=1;
				else use_lsb=0;

				if(cbEnableRX1.isChecked()) enable_rx1=1;
				else enable_rx1=0;
				if(cbEnableRX4.isChecked()) enable_rx4=1;
				else enable_rx4=0;
				if(cbEnableRX16.isChecked()) enable_rx16=1;
				else enable_rx16=0;
				if(cbEnableRX32.isChecked()) enable_rx32=1;
				else enable_rx32=0;

				// The mask keeps the value in 0..3, so item id 5 would be stored as 1.
				int indexSpeed2 = ((int)spinSpeed2.getSelectedItemId()) & 0x3;
				Log.i(LOGTAG, "speedIndex2=" + indexSpeed2);

				int indexWfPreamp = (int) spinWfPreamp.getSelectedItemId();
				if(indexWfPreamp > 10) indexWfPreamp = 10;
				else if(indexWfPreamp < 0) indexWfPreamp = 0;
				Log.i(LOGTAG, "indexWfPreamp=" + indexWfPreamp);

				// Only the low 8 bits are kept, and the tone is 500 + index*100 Hz; the default
				// index 12 gives 1700 Hz.
				int indexTxFreq = ((int)spinTxFreq.getSelectedItemId()) & 0xff;
				Log.i(LOGTAG, "TxFreq: " + (500+indexTxFreq*100) + " Hz  Index=" + indexTxFreq);

				int indexRxFreq100 = ((int)spinRxFreq100.getSelectedItemId()) & 0xff;
				int indexRxFreq10 = ((int)spinRxFreq10.getSelectedItemId()) & 0xff;
				int indexRxFreq1 = ((int)spinRxFreq1.getSelectedItemId()) & 0xff;
				// Three digit spinners give 400 + 100a + 10b + c Hz; the defaults 13, 0, 0 also
				// give 1700 Hz.
				Log.i(LOGTAG, "RxFreq: " + (400+indexRxFreq100*100+indexRxFreq10*10+indexRxFreq1) + " Hz  Indexes: " + indexRxFreq100
						+ " " + indexRxFreq10 + " " + indexRxFreq1);

				final SharedPreferences sset = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
				SharedPreferences.Editor esset = sset.edit();

				esset.putInt("i_speed2", indexSpeed2);
				esset.putInt("i_txfreq", indexTxFreq);
				esset.putInt("i_rxfreq100", indexRxFreq100);
				esset.putInt("i_rxfreq10", indexRxFreq10);
				esset.putInt("i_rxfreq1", indexRxFreq1);
				esset.putInt("use_lsb", use_lsb);
				esset.putInt("enable_rx1", enable_rx1);
				esset.putInt("enable_rx4", enable_rx4);
				esset.putInt("enable_rx16", enable_rx16);
				esset.putInt("enable_rx32", enable_rx32);
				esset.putInt("i_wf_preamp", indexWfPreamp);
				esset.commit();

				// The counter below goes out in its own commit after this pause, so the settings
				// are already written when ch_counter changes.
				try { Thread.sleep(150); } catch (InterruptedException e) { e.printStackTrace(); }

				// Increment the change counter, wrapping back to 1 after 10000
				int s_counter = sset.getInt("ch_counter", 1) + 1;
				// A missing counter reads as 1, so the first Apply stores 2; 10000 becomes 10001
				// and wraps to 1.
				if(s_counter > 10000) s_counter = 1;
				SharedPreferences.Editor esset2 = sset.edit();
				esset2.putInt("ch_counter", s_counter);
				esset2.commit();

				final SharedPreferences set = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
				SharedPreferences.Editor eset = set.edit();
				eset.putInt("keep_screen", keep_screen);

				int indexVolume = (int)spinAvolume.getSelectedItemId();
				indexVolume &= 0xff;

				// The spinner position plus one is the 1-based volume; a_volume is written and
				// applied only when it differs from the value loaded in onResume.
				if(aVol != (indexVolume + 1)) {
					aVol = indexVolume + 1;
					eset.putInt("a_volume", aVol);
					setVolume(aVol);
				}
				eset.commit();

				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Log.i(LOGTAG, "onResume ...");

		final SharedPreferences sset = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
		int keep_screen;
		int use_lsb;
		int enable_rx1;
		int enable_rx4;
		int enable_rx16;
		int enable_rx32;
		int indexWfPreamp;

		int mycallsign=sset.getInt("my_icall", 0);
		myCall.setText("" + mycallsign);

		// Defaults for a fresh install: speed index 1, tx index 12 and rx digits 13, 0, 0 (1700 Hz
		// each), with all four receive enables on.
		int indexSpeed2 = sset.getInt("i_speed2", 1) & 0x3;
		int indexTxFreq = sset.getInt("i_txfreq", 12);
		int indexRxFreq100 = sset.getInt("i_rxfreq100", 13);
		int indexRxFreq10 = sset.getInt("i_rxfreq10", 0);
		int indexRxFreq1 = sset.getInt("i_rxfreq1", 0);

		use_lsb = sset.getInt("use_lsb", 0);
		enable_rx1 = sset.getInt("enable_rx1", 1);
		enable_rx4 = sset.getInt("enable_rx4", 1);
		enable_rx16 = sset.getInt("enable_rx16", 1);
		enable_rx32 = sset.getInt("enable_rx32", 1);

		indexWfPreamp = sset.getInt("i_wf_preamp", 0);
		if(indexWfPreamp > 10) indexWfPreamp = 10;
		else if(indexWfPreamp < 0) indexWfPreamp = 0;

		spinSpeed2.setSelection(indexSpeed2);
		spinTxFreq.setSelection(indexTxFreq);
		spinRxFreq100.setSelection(indexRxFreq100);
		spinRxFreq10.setSelection(indexRxFreq10);
		spinRxFreq1.setSelection(indexRxFreq1);
		spinWfPreamp.setSelection(indexWfPreamp);

		final SharedPreferences set = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
		// Default volume is 10, and the position is clamped to 0..14, so a stored 20 shows as
		// position 14.
		aVol = set.getInt("a_volume", 10);
		int indexVolume = aVol - 1;
		if(indexVolume < 0) indexVolume = 0;
		else if(indexVolume > 14) indexVolume = 14;
		spinAvolume.setSelection(indexVolume);

		keep_screen = set.getInt("keep_screen", 0);
		iScreenOn = keep_screen;
		if(keep_screen!=0) cbScreenOn.setChecked(true);
		else cbScreenOn.setChecked(false);

		if(use_lsb!=0) cbLsb.setChecked(true);
		else cbLsb.setChecked(false);

		if(enable_rx1!=0) cbEnableRX1.setChecked(true);
		else cbEnableRX1.setChecked(false);
		if(enable_rx4!=0) cbEnableRX4.setChecked(true);
		else cbEnableRX4.setChecked(false);
		if(enable_rx16!=0) cbEnableRX16.setChecked(true);
		else cbEnableRX16.setChecked(false);
		if(enable_rx32!=0) cbEnableRX32.setChecked(true);
		else cbEnableRX32.setChecked(false);
	}

	/**
	 * Scales the 1..15 setting to the device's music range using integer math: with a maximum of
	 * 25 and vol 10, the level is 250/15 = 16. When the maximum is 15, vol is used as is.
	 * setVolumeControlStream makes the hardware volume keys adjust music while this activity is
	 * shown, and flag 0 sets the level without showing the system volume UI.
	 */
	public void setVolume(int vol)
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		int max_level = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.i(LOGTAG, "Max audio volume: " + max_level);
		// Scale the 1..15 setting to the device's volume range
		int new_level;
		if(max_level != 15) {
			new_level = (max_level * vol) / 15;
		}else{
			new_level = vol;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, new_level, 0);
		Log.i(LOGTAG, "New volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
