/*
 * Edits the APRS gateway settings kept in the private "hfp_aprs_settings" preferences. onResume
 * fills the check boxes and text fields from those preferences, and doSave cleans up each field,
 * writes the cleaned value back into the field so the user sees exactly what is stored, and
 * commits it. Every button except Cancel calls doSave first. The two send buttons then post a
 * command string to MainActivity.REMOTE_SOCKET1, so the command acts on the values just typed.
 * After saving, doSave increments "ch_counter" in "hfp_ext_set", the same counter that
 * BeaconSettingsActivity increments.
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

public class AprsSetActivity extends Activity {
    public static final String LOGTAG = "hfpgateAprsSetActivity";

    private EditText etAprsServer0;
    private EditText etAprsServer1;
    private EditText etAprsServer2;

    private EditText etAprsCall;
    private EditText etAprsPassword;
    private EditText etPositionBeacon;
    private EditText etStatusBeacon;
    private EditText etDefaultLat;
    private EditText etDefaultLon;
    private CheckBox cbEnableIgate;
    private CheckBox cbEnableCustomPkt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aprs);

        cbEnableIgate = findViewById(R.id.cbEnableIgate);
        cbEnableCustomPkt = findViewById(R.id.cbEnableCustomPkt);
        etAprsCall = findViewById(R.id.etAprsCall);
        etAprsPassword = findViewById(R.id.etAprsPassword);
        etAprsServer0 = findViewById(R.id.etAprsServer0);
        etAprsServer1 = findViewById(R.id.etAprsServer1);
        etAprsServer2 = findViewById(R.id.etAprsServer2);
        etPositionBeacon = findViewById(R.id.etPositionBeacon);
        etStatusBeacon = findViewById(R.id.etStatusBeacon);
        etDefaultLat = findViewById(R.id.etDefaultLat);
        etDefaultLon = findViewById(R.id.etDefaultLon);


        Button cancelButton = findViewById(R.id.aprsCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Because doSave runs before the command is sent, the position report uses the freshly
        // edited fields rather than the previously stored ones.
        Button buttonSendPosition= findViewById(R.id.sendPositionButton);
        buttonSendPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
                NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, "ru.pelrevel.hfpgate.cmd.send.position.now");
            }
        });

        Button buttonSendStatus= findViewById(R.id.sendStatusButton);
        buttonSendStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
                NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, "ru.pelrevel.hfpgate.cmd.status.now");
            }
        });

        // Apply saves and then closes. Cancel only closes, so unsaved edits are dropped and the
        // next onResume reloads the stored values.
        Button applyButton = findViewById(R.id.aprsApplyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        // This loads in onResume, not onCreate, so the fields are refilled each time the activity
        // returns to the foreground.
        SharedPreferences prefs = getSharedPreferences("hfp_aprs_settings", MODE_PRIVATE);

        // Flags are stored as ints and any nonzero value counts as checked. The iGate flag
        // defaults to off, while the custom packet flag below defaults to on (1).
        int engateEnabled = prefs.getInt("enable_igate", 0);

        if(engateEnabled != 0) cbEnableIgate.setChecked(true);  else   cbEnableIgate.setChecked(false);

        engateEnabled = prefs.getInt("en_custom_pkt", 1);

        if(engateEnabled != 0) cbEnableCustomPkt.setChecked(true);  else   cbEnableCustomPkt.setChecked(false);

        String es = "";

        es = prefs.getString("aprs_call", "N0CALL-PG").trim();
        etAprsCall.setText(es);

        // The password is stored as an int, so a never-saved password is shown as "-1".
        int ipass = prefs.getInt("aprs_password", -1);
        etAprsPassword.setText(ipass+"");

        es = prefs.getString("aprs_server0", "rotate.aprs2.net").trim();
        etAprsServer0.setText(es);

        es = prefs.getString("aprs_server1", "gb.aprs2.net").trim();
        etAprsServer1.setText(es);

        es = prefs.getString("aprs_server2", "finland.aprs2.net").trim();
        etAprsServer2.setText(es);

        es = prefs.getString("position_beacon", "HF Pager / APRS Gate @ xxxxx+1.7 kHz").trim();
        etPositionBeacon.setText(es);

        es = prefs.getString("status_beacon", "HF Pager Gate \u00a0http://radiogate.example").trim();
        etStatusBeacon.setText(es);

        // Coordinates are stored as strings. They are parsed and then shown with six decimals, so
        // "55.3" appears as "55.300000". A null Locale applies no localization, which keeps '.' as
        // the decimal separator.
        double midLat = NativeLib.atod(prefs.getString("default_lat", "55.345678").trim());
        es = String.format((java.util.Locale) null, "%1$.6f", midLat);
        etDefaultLat.setText(es);

        double midLon = NativeLib.atod(prefs.getString("default_lon", "82.987654").trim());
        es = String.format((java.util.Locale) null, "%1$.6f", midLon);
        etDefaultLon.setText(es);
    }

    private void doSave()
    {
        int engateEnabled = 0;
        if(cbEnableIgate.isChecked()) engateEnabled=1;

        int customPktEnabled = 0;
        if(cbEnableCustomPkt.isChecked()) customPktEnabled = 1;

        String es = "";

        es = etAprsCall.getText().toString().trim();
        etAprsCall.setText(es);
        String saveAprsCall = es;

        // The password goes through atoi and is written back as the parsed integer, so the field
        // shows the number actually stored rather than the raw text.
        int ipass = NativeLib.atoi(etAprsPassword.getText().toString().trim());
        etAprsPassword.setText(ipass+"");
        int saveAprsPassword = ipass;

        es = etAprsServer0.getText().toString().trim();
        etAprsServer0.setText(es);
        String saveAprsServer0 = es;

        es = etAprsServer1.getText().toString().trim();
        etAprsServer1.setText(es);
        String saveAprsServer1 = es;

        es = etAprsServer2.getText().toString().trim();
        etAprsServer2.setText(es);
        String saveAprsServer2 = es;

        es = etPositionBeacon.getText().toString().trim();
        // The position text is cut to 43 characters and then trimmed again, so a cut that lands
        // after a space leaves no trailing blank. For example, 50 characters become at most 43.
        // The status text below follows the same rule with 62.
        if(es.length() > 43)
         es = es.substring(0, 43).trim();  // cut to 43 chars
        etPositionBeacon.setText(es);
        String savePositionBeacon = es;

        es = etStatusBeacon.getText().toString().trim();
        if(es.length() > 62)
         es = es.substring(0, 62).trim();  // cut to 62 chars
        etStatusBeacon.setText(es);
        String saveStatusBeacon = es;

        // This uses the same six-decimal formatting as onResume, so the stored latitude and
        // longitude strings always round-trip to the same text.
        double midLat = NativeLib.atod(etDefaultLat.getText().toString().trim());
        es = String.format((java.util.Locale) null, "%1$.6f", midLat);
        etDefaultLat.setText(es);
        String saveMidLat = es;

        double midLon = NativeLib.atod(etDefaultLon.getText().toString().trim());
        es = String.format((java.util.Locale) null, "%1$.6f", midLon);
        etDefaultLon.setText(es);
        String saveMidLon = es;

        SharedPreferences prefs = getSharedPreferences("hfp_aprs_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("enable_igate", engateEnabled);
        editor.putInt("en_custom_pkt", customPktEnabled);
        editor.putString("aprs_call", saveAprsCall);
        editor.putInt("aprs_password", saveAprsPassword);
        editor.putString("aprs_server0", saveAprsServer0);
        editor.putString("aprs_server1", saveAprsServer1);
        editor.putString("aprs_server2", saveAprsServer2);
        editor.putString("position_beacon", savePositionBeacon);
        editor.putString("status_beacon", saveStatusBeacon);
        editor.putString("default_lat", saveMidLat);
        editor.putString("default_lon", saveMidLon);

        // commit writes synchronously, so the APRS values are persisted before the change counter
        // is touched.
        editor.commit();
        
        NativeLib.Sleep(100);

        prefs = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);

        editor = prefs.edit();

        // bump the change counter so the service notices new settings
        int iChCounter = prefs.getInt("ch_counter", 1) + 1;
        // The counter wraps from 10001 back to 1, which keeps it in 1..10000. When no counter
        // exists yet, the default 1 makes the first save store 2.
        if(iChCounter > 10000)
        {
            iChCounter = 1;
        }
        editor.putInt("ch_counter", iChCounter);
        editor.commit();
    }

}
