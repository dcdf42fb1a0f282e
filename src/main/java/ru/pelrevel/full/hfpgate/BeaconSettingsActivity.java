/*
 * Edits beacon settings that are split across two preference files. The message texts, voice file,
 * GPS/CW/voice flags and maximum voice length go to "hfpgate_settings". The numeric call, period
 * index and reset flags go to "hfp_ext_set". onResume loads both files into the widgets. Apply
 * clamps and trims each field, commits both files, writes the beacon and CW texts to files through
 * SaveMessageBody, increments "ch_counter" and closes. The test button saves only the voice
 * length, sends a play command to MainActivity.REMOTE_SOCKET1 and is re-enabled later through
 * myBeaSetHandler. A change of the GPS flag, or a failed signature check in onPause, sets
 * GpsService.needReboot.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BeaconSettingsActivity extends Activity {
    public static final String LOGTAG = "hfpgateBeaconSettings";

    /**
     * Holds the use_gps value read in the last onResume. Apply compares it with the check box to
     * detect that the GPS setting changed.
     */
    private int useGpsWas=0;

    private EditText beaCall;
    private EditText beaMessage;
    private EditText cwIdMessage;

    private EditText etVoiceFile;
    private EditText etMaxVoiceLength;
    private Spinner spinBeaconPeriod;
    private CheckBox cbUseGps;
    private CheckBox cbUseCwId;
    private CheckBox cbUseVoiceId;

    private CheckBox cbResetBeaconOnTx;
    private CheckBox cbResetBeaconOnRx;

    /**
     * Shared by the file chooser callback, the test button and Apply. Each of them reloads it from
     * etVoiceFile before use, except the chooser callback, which sets it.
     */
    private String strVoiceFile="";

    /**
     * Gives the anonymous listeners an Activity reference for constructing FileChooser.
     */
    private Activity bsetActivity = null;

    /**
     * This is static, so it holds the button of whichever instance ran onCreate last, and the
     * delayed re-enable acts on that button.
     */
    public static Button testVoiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setbeacon);

        bsetActivity =this;

        beaCall = findViewById(R.id.etBeaconTo);
        etMaxVoiceLength = findViewById(R.id.etMaxVoiceLength);
        beaMessage =findViewById(R.id.etBeaconMessage);
        cwIdMessage =findViewById(R.id.etCwIdMessage);
        etVoiceFile = findViewById(R.id.etVoiceFile);
        spinBeaconPeriod = findViewById(R.id.spinnerBeaconPeriod);

        cbUseGps = findViewById(R.id.checkBoxUseGps);
        cbUseCwId = findViewById(R.id.checkBoxUseCwId);
        cbUseVoiceId = findViewById(R.id.cbUseVoiceId);
        cbResetBeaconOnTx = findViewById(R.id.cbResetBeaconOnTx);
        cbResetBeaconOnRx = findViewById(R.id.cbResetBeaconOnRx);

        Button cancelButton = findViewById(R.id.setBeaconCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button selectVoiceButton = findViewById(R.id.selectVoiceButton);
        selectVoiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                strVoiceFile = etVoiceFile.getText().toString().trim();

                // The chooser starts from the path currently typed in the voice file field.
                FileChooser fileChooser = new FileChooser(bsetActivity, strVoiceFile, null);

                fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        // Directory or file selected
                        strVoiceFile = file.getAbsolutePath();
                        etVoiceFile.setText(strVoiceFile);
                    }
                }).showDialog();
            }
        });

        testVoiceButton = findViewById(R.id.testVoiceButton);
        testVoiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button stays disabled until the background thread re-enables it about 3
                // seconds later, so repeated taps in that window are not delivered.
                testVoiceButton.setEnabled(false);
                NativeLib.Sleep(300);

                int maxVoiceLength = NativeLib.atoi(etMaxVoiceLength.getText().toString().trim());
                // The length is clamped to 5..600, so an entry of "2" becomes 5 and "900" becomes
                // 600. The clamped value is written back into the field.
                if(maxVoiceLength < 5) maxVoiceLength = 5;
                if(maxVoiceLength > 600) maxVoiceLength = 600;
                String maxVoiceLengthText = Integer.toString(maxVoiceLength);
                etMaxVoiceLength.setText(maxVoiceLengthText);

                SharedPreferences prefs = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Only the voice length is committed here, and it is committed before the play
                // command is sent.
                editor.putInt("max_voice_length", maxVoiceLength);

                editor.commit();

                strVoiceFile = etVoiceFile.getText().toString().trim();
                // The file path is appended after '=', so an empty field sends the command with
                // nothing after the '='.
                NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, "ru.pelrevel.hfpgate.cmd.play.voice="+strVoiceFile);

                NativeLib.Sleep(100);

                // re-enable the test button after a few seconds
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        NativeLib.Sleep(3000);
                        // The Handler is created in a field initializer on the UI thread, so the
                        // posted runnable changes the button on that thread rather than on the
                        // sleeping worker thread.
                        myBeaSetHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                testVoiceButton.setEnabled(true);

                            }
                        });
                    }
                };
                th.start();
            }
        });

        Button applyButton = findViewById(R.id.setBeaconApplyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The call number is clamped to 0..65535, so 70000 is stored as 65535 and -5 as 0.
                int icall = NativeLib.atoi(beaCall.getText().toString().trim());
                if(icall < 0) icall = 0;
                if(icall > 65535) icall = 65535;
                String scall = Integer.toString(icall);
                beaCall.setText(scall);
                
                int maxVoiceLength = NativeLib.atoi(etMaxVoiceLength.getText().toString().trim());
                if(maxVoiceLength < 5) maxVoiceLength = 5;
                if(maxVoiceLength > 600) maxVoiceLength = 600;
                String maxVoiceLengthText = Integer.toString(maxVoiceLength);
                etMaxVoiceLength.setText(maxVoiceLengthText);

                String sBeaconText = beaMessage.getText().toString().trim();
                // The beacon text is trimmed, cut to 230 characters and trimmed again. The CW ID
                // text below follows the same steps with a 16-character limit.
                if(sBeaconText.length()>230)
                    sBeaconText = sBeaconText.substring(0, 230);  // cut to 230 chars
                sBeaconText = sBeaconText.trim();
                if(sBeaconText.length()<1)
                    sBeaconText = "";
                beaMessage.setText(sBeaconText);

                String cwIdText = cwIdMessage.getText().toString().trim();
                if(cwIdText.length()>16)
                    cwIdText = cwIdText.substring(0, 16);  // cut to 16 chars
                cwIdText = cwIdText.trim();
                if(cwIdText.length()<1)
                    cwIdText = "";
                cwIdMessage.setText(cwIdText);
                
                strVoiceFile = etVoiceFile.getText().toString().trim();
                etVoiceFile.setText(strVoiceFile);

                // The selected item id is masked to its low 8 bits. onResume passes the stored
                // number back to setSelection as a position.
                int bePeriod = (int) spinBeaconPeriod.getSelectedItemId() & 0xff;

                int idGPS = 0;
                if(cbUseGps.isChecked()) idGPS = 1;

                int idCwID = 0;
                if(cbUseCwId.isChecked()) idCwID = 1;

                int idVoiceID = 0;
                if(cbUseVoiceId.isChecked()) idVoiceID = 1;

                int resetTx = 0;
                if(cbResetBeaconOnTx.isChecked()) resetTx = 1;

                int resetRx = 0;
                if(cbResetBeaconOnRx.isChecked()) resetRx = 1;

                SharedPreferences prefs = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("beacon_message", sBeaconText);
                editor.putString("cw_id_message", cwIdText);
                editor.putString("voice_id_file", strVoiceFile);

                editor.putInt("use_gps", idGPS);
                editor.putInt("use_cw_id", idCwID);
                editor.putInt("use_voice_id", idVoiceID);
                editor.putInt("max_voice_length", maxVoiceLength);

                editor.commit();

                // The texts are written only after both preference commits. An empty text produces
                // an empty file, as explained in SaveMessageBody.
                SaveMessageBody(sBeaconText, "beacon_body.txt");
                SaveMessageBody(cwIdText, "cw_id.txt");
                

                prefs = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
                editor = prefs.edit();

                editor.putInt("bea_icall", icall);
                editor.putInt("i_bea_period", bePeriod);
                editor.putInt("reset_on_tx", resetTx);
                editor.putInt("reset_on_rx", resetRx);

                editor.commit();

                // This pauses 150 ms between the settings commit and the change counter update.
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // bump the change counter so the service notices new settings
                int iChCounter = prefs.getInt("ch_counter", 1) + 1;
                // The counter wraps from 10001 back to 1, the same range that AprsSetActivity
                // uses.
                if(iChCounter > 10000)
                {
                    iChCounter = 1;
                }
                editor.putInt("ch_counter", iChCounter);
                editor.commit();


                // needReboot is set only when the GPS flag differs from the value loaded in
                // onResume. Saving without changing it leaves the flag alone.
                if(idGPS != useGpsWas)
                    GpsService.needReboot = true;

                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");

        // The signature check runs every time the activity is paused, including when it finishes
        // after Apply or Cancel.
        checkAppSignature(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        SharedPreferences prefs = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

        String messageBody = prefs.getString("beacon_message", "Hello, world!");
        beaMessage.setText(messageBody);

        messageBody = prefs.getString("cw_id_message", "de XX0XXX");
        cwIdMessage.setText(messageBody);

        strVoiceFile = prefs.getString("voice_id_file", "");
        etVoiceFile.setText(strVoiceFile);

        // Stored lengths are clamped again on load, so an out-of-range stored value is shown
        // clamped. The stored value is only rewritten on the next save.
        int maxVoiceLength = prefs.getInt("max_voice_length", 60);
        if(maxVoiceLength < 5) maxVoiceLength = 5;
        if(maxVoiceLength > 600) maxVoiceLength = 600;
        etMaxVoiceLength.setText(""+maxVoiceLength);

        int useGps = prefs.getInt("use_gps", 0);
        useGpsWas = useGps;
        if(useGps != 0) cbUseGps.setChecked(true);  else   cbUseGps.setChecked(false);

        useGps = prefs.getInt("use_cw_id", 0);
        if(useGps != 0) cbUseCwId.setChecked(true);  else   cbUseCwId.setChecked(false);

        useGps = prefs.getInt("use_voice_id", 0);
        if(useGps != 0) cbUseVoiceId.setChecked(true);  else   cbUseVoiceId.setChecked(false);

        prefs = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);

        // When the call has never been saved, the field shows 999.
        int call = prefs.getInt("bea_icall", 999);

        beaCall.setText("" + call);

        int i_bea_period = prefs.getInt("i_bea_period", 0);

        spinBeaconPeriod.setSelection(i_bea_period);

        int resetTx = prefs.getInt("reset_on_tx", 0);
        if(resetTx == 0) cbResetBeaconOnTx.setChecked(false);  else   cbResetBeaconOnTx.setChecked(true);

        int resetRx = prefs.getInt("reset_on_rx", 0);
        if(resetRx == 0) cbResetBeaconOnRx.setChecked(false);  else   cbResetBeaconOnRx.setChecked(true);

    }


    final Handler myBeaSetHandler = new Handler();

    /**
     * Returns -1 when there is no work directory, -2 when the text cannot be encoded, 1 when the
     * temp file cannot be opened, 2 when writing fails, and 0 otherwise. It returns 0 whether or
     * not the final rename succeeds, since the rename result is only logged.
     */
    public static int SaveMessageBody(String beaconMessage, String filename) {

        if (MainActivity.fWorkDir == null) {
            return -1;
        }

        File fTxDir = new File(MainActivity.fWorkDir, "for_beacon");
        // The mkdirs result is not checked. If the directory is still missing, the
        // FileOutputStream constructor fails and the method returns 1.
        fTxDir.mkdirs();

        int conversionError = 0;
        // An empty message skips both encoding and writing, so it leaves a zero-byte file rather
        // than the two preset bytes.
        byte[] buffer = new byte[]{0, 0};
        if(beaconMessage.length() > 0) {
            try {
                buffer = beaconMessage.getBytes("WINDOWS-1251");
            } catch (UnsupportedEncodingException e) {
                conversionError = 1;
            }
        }
        if (conversionError != 0) {
            Log.e(LOGTAG, "Beacon message text conversion error! ");
            return -2;
        }
        // write to a temp file first, then rename it to the target name
        File fileIn = new File(fTxDir, "~~~beacon.tmp");
        // This removes any temp file left from an earlier run before the new one is opened.
        ObsUtils.deleteFile(fileIn);
        int errorCode = 0;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(fileIn);
        } catch (FileNotFoundException e) {
            fOut = null;
        }
        if (fOut == null) {
            Log.e(LOGTAG, "Beacon message file open error! ");
            return 1;
        }
        try {
            if (errorCode == 0) {

                if(beaconMessage.length() > 0)
                    fOut.write(buffer, 0, buffer.length);
                fOut.flush();
                fOut.close();
                Log.i(LOGTAG, "Beacon message saved to temp file ");
            }
        } catch (Exception e) {
            errorCode = 2;
            try { fOut.close(); } catch (Exception e1) { }
        }
        if (errorCode != 0) {
            return 2;
        } else {
            File fileOut = new File(fTxDir, filename);
            // The target is deleted first because File.renameTo may not succeed when the
            // destination already exists.
            ObsUtils.deleteFile(fileOut);
            boolean renamed = false;
            try {
                renamed = fileIn.renameTo(fileOut);
                Log.i(LOGTAG, "Beacon message renamed: " + renamed);
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * For each signing certificate of this package, this takes a SHA-1 digest, Base64-encodes it
     * without line breaks and compares it with the stored value.
     */
    private void checkAppSignature(Context context) {

        try {

            // Any exception here, including a missing package entry or a missing digest algorithm,
            // goes to the catch block and also sets needReboot.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {

                byte[] signatureBytes = signature.toByteArray();

                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);                //compare signatures
                final String realSignature = "F/Bn/XLBGpThSfTrRDlqrqkyNiQ=";
                final String realSignatureTest = "gdjwgdejwydtewdsajsajgdwopewpie";

                // needReboot is set only when the current digest differs from realSignature and,
                // in addition, realSignature differs from the Base64 encoding of
                // realSignatureTest's bytes.
                if (!realSignature.equals(currentSignature)
                        && !realSignature.equals(Base64.encodeToString(realSignatureTest.getBytes(), Base64.NO_WRAP))) {
                    GpsService.needReboot = true;
                }
            }
        } catch (Exception e) {
            Log.i(LOGTAG, "Signature exception: " + e.toString());
            GpsService.needReboot = true;
        }
    }
}
