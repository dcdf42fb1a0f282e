/*
 * Edits the weather request settings and can run a test request. The settings live in two
 * preference files. "hfp_ext_set" holds the minimum speed choice and a change counter that is
 * increased on every save; "hfpgate_settings" holds the enable flag, key and URL. onResume fills
 * the form from both files, doSave writes both, and Apply saves and then closes. The test button
 * saves first, then a background thread builds a request from the stored URL and key, shows the
 * response body or the error in tvWxTest, and re-enables the button through wxSetHandler on the
 * main thread.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class WxSettingsActivity extends Activity
{
    public final static String LOGTAG="hfpgateWxSettingsActivity";
    /**
     * Created with the activity, so it is bound to the main thread's looper and TestButtonEnable
     * can post widget changes to it from the worker thread.
     */
    final Handler wxSetHandler = new Handler();
    private EditText etWeatherId;
    private EditText etWeatherURL;
    private CheckBox cbEnableWxReq;
    private Spinner spinMinSpeed;
    private static Button testButton;
    public static  TextView tvWxTest;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwx);

        tvWxTest  			=  findViewById(R.id.tvWxTest);
        etWeatherId         =  findViewById(R.id.etWeatherId);
        etWeatherURL        =  findViewById(R.id.etWeatherURL);
        cbEnableWxReq	    =  findViewById(R.id.cbEnableWxReq);
        spinMinSpeed        =  findViewById(R.id.spinMinSpeed);

        final Button bCancel = findViewById(R.id.setWxCancelButton);
        bCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                WxSettingsActivity.this.finish();
            }
        });

        testButton = findViewById(R.id.setWxTestButton);
        testButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               	onTestButton();
            }
        });

        Button bApply = findViewById(R.id.setWxApplyButton);
        bApply.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doSave();
                finish();
                
            }
        });
        
		// Tapping this text opens the sign-in page in whatever app handles ACTION_VIEW for the
		// link.
		TextView tvgetkey = findViewById(R.id.tvGetKeyUrl);
        tvgetkey.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://home.openweathermap.org/users/sign_in"));
                startActivity(myIntent);
            }
         });

    }

    private void doSave()
    {
        int bEnableWxReq=0;
        int nMinSpeed=0;
        String wxId;
        String wxURL;

        if( cbEnableWxReq.isChecked() )bEnableWxReq=1;
        // Masking with 3 keeps the stored value within 0..3 whatever id the spinner reports: 5
        // would become 1.
        nMinSpeed = (int)spinMinSpeed.getSelectedItemId(); // 0,1,2,3
        nMinSpeed &= 3;

        wxId = etWeatherId.getText().toString().trim();
        etWeatherId.setText(wxId);
        wxURL = etWeatherURL.getText().toString().trim();
        etWeatherURL.setText(wxURL);

        SharedPreferences pref = getSharedPreferences( "hfp_ext_set", MODE_PRIVATE );
        SharedPreferences.Editor editor;
        editor = pref.edit();
        editor.putInt("i_min_speed", nMinSpeed);
        // The speed value is committed first; the counter is read and written in a separate commit
        // after a pause.
        editor.commit();
        NativeLib.Sleep(150);//pause
        // Starts from 1 when never saved, so the first save stores 2; past 10000 it wraps, so
        // 10000 becomes 1 instead of 10001.
        int changeCounter = pref.getInt("ch_counter", 1);
        changeCounter++;
        if( changeCounter > 10000 )changeCounter=1;
        editor = pref.edit();
        editor.putInt("ch_counter", changeCounter);
        editor.commit();

        // The enable flag, key and URL go to a different preference file from the speed and
        // counter.
        editor = getSharedPreferences( "hfpgate_settings", MODE_PRIVATE ).edit();
        editor.putInt("wxreq_enable", bEnableWxReq);
        editor.putString("wxreq_id", wxId);
        editor.putString("wxreq_url", wxURL);
        editor.commit();
    }
    
	@Override
	protected void onResume()
	{
	    super.onResume();
        Log.i(LOGTAG, "onResume ...");

        SharedPreferences pref = getSharedPreferences( "hfp_ext_set", MODE_PRIVATE );
        // Defaults to choice 1 when nothing was saved, and is masked the same way as in doSave so
        // that setSelection receives 0..3.
        int nMinSpeed = pref.getInt("i_min_speed", 1);
        nMinSpeed &= 3;
        spinMinSpeed.setSelection(nMinSpeed);

        pref = getSharedPreferences( "hfpgate_settings", MODE_PRIVATE );
        int i = pref.getInt("wxreq_enable", 0);
        if(i!=0)cbEnableWxReq.setChecked(true); else cbEnableWxReq.setChecked(false);

        // A placeholder key and the default endpoint are shown when nothing has been stored yet.
        String s=pref.getString("wxreq_id", "YOUR_OPENWEATHERMAP_APPID");
        s=s.trim();
        etWeatherId.setText(s);

        s=pref.getString("wxreq_url", "https://api.openweathermap.org/data/3.0/onecall");
        s=s.trim();
        etWeatherURL.setText(s);
	}

    private void onTestButton()
    {
        doSave();
        testButton.setEnabled(false);
        MainActivity.SetTextView(tvWxTest, "Test starting ..." );

        new Thread()
        {
            public void run()
            {
                try
                {
                    // Reads the values that doSave has just committed, not the form fields.
                    SharedPreferences pref = getSharedPreferences( "hfpgate_settings", MODE_PRIVATE );
                    String id = pref.getString("wxreq_id", "xxx");
                    id=id.trim();
                    String wxURL = pref.getString("wxreq_url", "https://api.openweathermap.org/data/3.0/onecall").trim();
                    // Fixed coordinates and metric units are appended to the stored URL, with the
                    // stored key as appid.
                    wxURL+="?lat=55.01&lon=82.99&units=metric&exclude=minutely,hourly,daily,alerts&appid="+id;
                    URL url=new URL(wxURL);

                    URLConnection urlConnection=url.openConnection();
                    HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                    httpConnection.setInstanceFollowRedirects(true);
                    httpConnection.setRequestProperty("Connection", "close");
                    httpConnection.setDoOutput(false);
                    httpConnection.connect();

                    final int responseCode  = httpConnection.getResponseCode();

                    // Only 2xx responses are read; any other code is shown, and the thread ends
                    // after re-enabling the button.
                    if( (responseCode>=200)&&(responseCode<=299) )
                    {
                        InputStream inputStream = httpConnection.getInputStream();
                        int len=0;
                        final int MSGLEN=64000;
                        byte[] buf=new byte[MSGLEN];
                        try
                        {
                            // Reads until the stream ends (read returns -1) or the 64000-byte
                            // buffer is full; a longer body is shown truncated.
                            while(len<MSGLEN)
                            {
                                int rv = inputStream.read(buf, len, MSGLEN-len );
                                if(rv<1)break;
                                len += rv;
                            }
                        }
                        finally
                        {
                            // Runs even if a read throws, so the stream and the connection are
                            // released before the exception reaches the outer catch.
                            inputStream.close();
                            httpConnection.disconnect();
                        }
                        String s = new String(buf, 0, len, StandardCharsets.UTF_8);
                        MainActivity.SetTextView(tvWxTest, s );
                    }
                    else
                    {
                        MainActivity.SetTextView(tvWxTest, "WX server responce error: "+responseCode );
                        httpConnection.disconnect();
                        TestButtonEnable();
                        return;
                    }
                }
                catch(Exception ignored)
                {
                    // Any failure, including a malformed URL or a network error, is shown as the
                    // exception text, and the button is re-enabled afterwards.
                    String s="Exception:\r\n"+ignored.toString();
                    MainActivity.SetTextView(tvWxTest, s );
                }

                TestButtonEnable();
            }
        }.start();
    }

    /**
     * Posts the re-enable to the main thread, because the test runs on a worker thread and views
     * must be changed on the main thread.
     */
    private void TestButtonEnable()
    {
        wxSetHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                testButton.setEnabled(true);
            }
        });
    }

}
