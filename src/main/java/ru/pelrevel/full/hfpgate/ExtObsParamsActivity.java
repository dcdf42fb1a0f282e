/*
 * Edits external-observation settings kept in two SharedPreferences files: password, timeout and
 * SSID in hfpgate_settings, and the w_as_ping flag in hfp_ext_set. onResume loads and clamps these
 * values and records the stored SSID. The OK button runs doSave, which clamps the inputs and
 * writes them back. doSave then bumps a change counter in hfp_ext_set and sets
 * GpsService.needReboot when the SSID differs. Either button closes the screen.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ExtObsParamsActivity extends Activity
	{
	public static final String LOGTAG="hfpgateExtObsParams";
	private EditText etXobsPassword;
	private EditText etXobsTimeout;
	private EditText etXobsSsid;
	private CheckBox cbWAsPing;
	/**
	 * Holds the SSID exactly as stored, taken in onResume before clamping. doSave compares against
	 * it.
	 */
	private int wasSsid=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setxobsp);
		etXobsPassword=findViewById(R.id.etXobsPassword);
		etXobsTimeout=findViewById(R.id.etXobsTimeout);
		etXobsSsid=findViewById(R.id.etXobsSsid);
		cbWAsPing=findViewById(R.id.cbWAsPing);
		Button button=findViewById(R.id.xobspCancelButton);
		button.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				finish();
				}
			});
		button=findViewById(R.id.xobspOkButton);
		button.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				doSave();
				finish();
				}
			});
		}
	private void doSave()
		{
		int ssidn;
		int timeout;

		String pass=etXobsPassword.getText().toString().trim();
		// The trimmed values are written back into the fields, so the form shows what was saved.
		etXobsPassword.setText(pass);
		timeout=NativeLib.atoi(etXobsTimeout.getText().toString().trim());
		// The timeout is clamped to 1..100000: for example 0 becomes 1 and 250000 becomes 100000.
		if(timeout<1) timeout=1;
		if(timeout>100000) timeout=100000;
		etXobsTimeout.setText(""+timeout);
		ssidn=NativeLib.atoi(etXobsSsid.getText().toString().trim());
		if(ssidn<0) ssidn=0;
		if(ssidn>99) ssidn=99;
		etXobsSsid.setText(""+ssidn);
		int was_ping=cbWAsPing.isChecked()?1:0;
		SharedPreferences settings=getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor=settings.edit();
		prefsEditor.putString("xobs_pass", pass);
		prefsEditor.putInt("xobs_timeout", timeout);
		prefsEditor.putInt("xobs_ssid", ssidn);
		// commit writes synchronously, so the values are stored before the counter update below.
		prefsEditor.commit();
		SharedPreferences extSettings=getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
		prefsEditor=extSettings.edit();
		prefsEditor.putInt("w_as_ping", was_ping);
		prefsEditor.commit();
		NativeLib.Sleep(150);
		// Increment the change counter, wrapping around after 10000
		int changeCounter=extSettings.getInt("ch_counter", 1);
		// The counter defaults to 1, so the first save stores 2. A stored 10000 becomes 10001 and
		// wraps to 1.
		changeCounter++;
		if(changeCounter>10000) changeCounter=1;
		prefsEditor=extSettings.edit();
		prefsEditor.putInt("ch_counter", changeCounter);
		prefsEditor.commit();
		// The comparison uses the unclamped stored value. A stored 150, shown as 99, saved back as
		// 99 still sets needReboot.
		if(ssidn!=wasSsid) GpsService.needReboot=true;
		}
	protected void onResume()
		{
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		SharedPreferences settings=getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
		String pass=settings.getString("xobs_pass", "").trim();
		etXobsPassword.setText(pass);
		int timeout=settings.getInt("xobs_timeout", 1);
		if(timeout<1) timeout=1;
		if(timeout>100000) timeout=100000;
		etXobsTimeout.setText(""+timeout);
		int ssidn=settings.getInt("xobs_ssid", 0);
		wasSsid=ssidn;
		if(ssidn<0) ssidn=0;
		if(ssidn>99) ssidn=99;
		etXobsSsid.setText(""+ssidn);

		SharedPreferences extSettings=getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
		// w_as_ping defaults to 1, so the box is checked when it has never been saved.
		int was_ping=extSettings.getInt("w_as_ping", 1);
		cbWAsPing.setChecked(was_ping!=0);
		}
	}
