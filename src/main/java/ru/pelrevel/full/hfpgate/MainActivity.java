/*
 * Main screen of an HF radio gateway: it shows the radio side's state, reached over local sockets,
 * and lets the user browse, open and delete the message and configuration files kept under public
 * Documents. onCreate and onResume prepare folders, preferences and permissions, bind three
 * datagram sockets and start RxInputLoop. That thread polls the sockets and posts each receive,
 * transmit, AFC, info or waterfall packet to the UI thread through myHandler, where the on…
 * handlers redraw lamps, status text, the waterfall bitmap, the beacon strip and the file list.
 * onPause, onStop and onDestroy clear AskLoopFlag, wait for the thread and close the sockets, so
 * onResume must bind them again. Static helpers queue outgoing messages as dated files plus a
 * to_send index entry, and read, write and query per-user ucfg files; commands go as text to
 * REMOTE_SOCKET1 through NativeLib.sendAsciizToUnixSocket.
 */
package ru.pelrevel.full.hfpgate;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends Activity implements DeleteFolderAlertDialogFragment.OnKeyListener,
        AddMarkDialogFragment.OnMarkEnteredListener, ListAlertDialogFragment.OnItemClickListener {

    /**
     * Cap on observation files kept per ID, in the form cutObsForId takes as nMaxFiles.
     */
    static public final int OBS_MAX_FILES_SAVE = 300;

    /**
     * Lamp states understood by SetLamps, each selecting one receive-lamp drawable; onRxState
     * picks among GREEN, BUSY and GRAY.
     */
    static public final int RX_LAMP_GRAY = 0;
    static public final int RX_LAMP_BUSY = 1;
    static public final int RX_LAMP_YELLOW = 2;
    static public final int RX_LAMP_GREEN = 3;
    static public final int RX_LAMP_RED = 4;
    static public final int RX_LAMP_GREEN_AT_GRAY = 5;
    static public final byte RX_FLAG_HEADER_MSG = 0x01;
    static public final byte RX_FLAG_HEADER_BEACON = 0x02;
    static public final byte RX_FLAG_HEADER_ACK = 0x03;
    static public final byte RX_FLAG_BODY_BEACON = 0x04;
    static public final byte RX_FLAG_BODY_MSG_GOOD = 0x05;
    static public final byte RX_FLAG_BODY_MSG_BAD = 0x06;
    static final public String APP_PREFERENCES_MSGSTR = "msgstr";
    /**
     * Preference file names: APP_PREFERENCES holds general settings, HFP_PREFERENCES the radio
     * parameters rewritten by onCreate, onAfcState and onWfUpdated, INIT_PREFERENCES the folder
     * paths saved in onCreate, APRS_PREFERENCES the enable_igate switch.
     */
    static final public String APP_PREFERENCES = "hfpgate_settings";
    static final public String INIT_PREFERENCES = "init_ext_set";
    static final public String HFP_PREFERENCES = "hfp_ext_set";
    static final public String APRS_PREFERENCES = "hfp_aprs_settings";
    static final public String APP_PREFERENCES_TOSTR = "tostr";
    static final public String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
    static final public String APP_PREFERENCES_AVOLUME = "a_volume";
    // HFP Waterfall palette buffer size
    static public final int WATER_FALL_PALETTE_LEN = 256;
    static public String[] strMessages = { " ", " " };
    /**
     * Waterfall width last stored as wf_width; it starts at the same 432 default onCreate reads,
     * and onWfUpdated compares it with the real view width to spot a change.
     */
    static public int hfpWfWidth = 432;
    /**
     * Set in onCreate from HfpUtils.checkRegData and written into every header CreateMsgFileToSend
     * builds, so it must be set before messages are queued.
     */
    static public int fromInt;   // My ext. gate ID
    static public int MySsid;
    static public boolean devIdExists;
    /**
     * Set when permissions or registration are missing; onResume then only calls onNeedRestart
     * instead of binding sockets and starting the loop.
     */
    static public boolean NeedRebootNow;
    static public String PACKAGE_ID;
    static public boolean needAccountChooser = true;
    // Remote socket names
    static public String DATA_SOCKET;
    static public String RX_INFO_SOCKET;
    static public String DATA_TX_SOCKET;
    static public String RX_WF_SOCKET;
    static public String GPS_IN_SOCKET;
    static public String GPS_IN_SOCKET1;
    /**
     * Address every command in this class is sent to; doInit builds it with an '@' in front of the
     * package-based name, unlike the plain names bound locally.
     */
    static public String REMOTE_SOCKET1;
    /**
     * Command strings sent unchanged; the play.voice one ends in '=' so a value can follow it.
     */
    static public final String REMOTE_SOCKET_ABORT_TX_CMD = "ru.pelrevel.hfpgate.cmd.txabort";
    static public final String REMOTE_SOCKET_TUNE_RX_CMD = "ru.pelrevel.hfpgate.cmd.tune.rx";
    static public final String REMOTE_SOCKET_PLAY_VOICE_CMD = "ru.pelrevel.hfpgate.cmd.play.voice=";
    static public final String REMOTE_SOCKET_BEACON_NOW_CMD = "ru.pelrevel.hfpgate.cmd.beacon.now";
    static public final String REMOTE_SOCKET_EXIT_CMD = "ru.pelrevel.hfpgate.cmd.exit";
    /**
     * Folder roots, set by doInit and again in onCreate: fOutputDir is HFPgate under public
     * Documents, fWorkDir the app's private files folder, fToSendDir its to_send subfolder holding
     * queue entries.
     */
    public static File fWorkDir;
    public static File fOutputDir;
    public static File fToSendDir;
    public static String LOGTAG = "hfpgateMainActivity";
    /**
     * Sequence used by SaveFileToSend, cycling 1..999 and shared by every caller in the process.
     */
    private static int sCounter;
    /**
     * Set in onCreate; GetGateMessNumber treats null as not yet initialised.
     */
    private static SharedPreferences spSettings = null;
    private static SharedPreferences spSettingsExt = null;
    ArrayList<Item> items;
    private TextView tvRxProgress;
    private TextView tvTxProgress;
    /**
     * 256 ARGB colours from WaterFallPaletteInit; a received waterfall byte is used directly as
     * the index.
     */
    private int iPalette[] = null;
    /**
     * 100 rows of 2048 ints, row 0 newest; RxInputLoop writes rows and onWfUpdated copies them
     * into the bitmap with a 2048 stride.
     */
    private int waterFallPixels[] = null;
    /**
     * AskLoopFlag asks RxInputLoop to keep running; LoopRunningFlag is set by the thread itself.
     * Both are volatile because the UI thread and the loop thread read and write them.
     */
    private volatile boolean AskLoopFlag = false;
    private volatile boolean LoopRunningFlag = false;
    private String strIniFileName = "";
    private ImageView ivWaterFall = null;
    private ImageView ivLamps = null;
    private ImageView ivTxLamps = null;
    private ImageView ivSyncLamps = null;
    private Bitmap imBitmap = null;
    /**
     * -1 means no bitmap yet, so the first onWfUpdated creates one.
     */
    private int waterFallWidth = -1;
    private int waterFallHeight = -1;
    /**
     * Buffer used for open session status screen
     */
    private byte RxState[] = new byte[256];
    /**
     * Buffer used for TX status screen
     */
    private byte TxState[] = new byte[256];
    /**
     * Buffer used for Rx AFC offset correction
     */
    private byte AfcState[] = new byte[8];
    /**
     * Last drawn state of each lamp; -1 forces the first call to draw, and the setters return
     * early when asked for the state already shown.
     */
    private int LampState = -1;
    private int TxLampState = -1;
    private int DcdState = -1;
    private int soundVol = -1;
    /**
     * Minute count at the last waterfall redraw, used to redraw the beacon strip once per minute.
     */
    private long lPrevMinutes = 0;
    /**
     * Current number of direct gate messages subdirectories
     */
    private int msgDirCounter = 0;
    /**
     * Rebuilt by ReBuildList; RefreshFileList does nothing while it is still null.
     */
    private ListAdapter adapter = null;
    /**
     * If List is grabbing focus - toggle this
     */
    private boolean FileListEnabled = true;

    /**
     * UI thread Handler
     */
    final Handler myHandler = new Handler();

    /**
     * Datagram sockets bound by onCreate or onResume to DATA_SOCKET, RX_INFO_SOCKET and
     * RX_WF_SOCKET. A field is null when closed or when binding failed, and RxInputLoop skips null
     * sockets.
     */
    LocalSocket ls_data = null;
    LocalSocket ls_info = null;
    LocalSocket ls_wf = null;
    ListView mList = null;

    /**
     * Input thread object reference
     */
    private RxInputLoop RxLoop = null;

    /**
     * Hands out the next gate message number in 301..999 and persists it, so numbering continues
     * across restarts. Example: stored 512 gives 513; stored 999 gives 1000, which is out of range
     * and becomes 301. With no preferences loaded it returns 301 and stores nothing.
     */
    static public int GetGateMessNumber()
    {
        int rVal = 0;
        if ( spSettings == null ) return 300+1;

        // A missing key reads as 300, so a fresh install starts at 301.
        rVal = spSettings.getInt("gate_mess_number", 300);
        rVal++;

        if ( (rVal < 301) || (rVal > 999) )
        {
            rVal = 300+1;
        }

        // Store selected value for park
        SharedPreferences.Editor prefMessEditor = spSettings.edit();
        prefMessEditor.putInt("gate_mess_number", rVal);
        // commit writes synchronously, so the number is stored before it is returned.
        prefMessEditor.commit();

        return rVal;
    }

    /**
     * Keep only the newest nMaxFiles observation files of the given ID, delete older ones
     */
    public static int cutObsForId(final int iD, int nMaxFiles) {

        // Negative results tell failures apart: -10000 no output folder set, -20000 OBS folder
        // missing, -30000 path not a folder, -1 a delete threw, possibly after earlier files were
        // already removed. Otherwise the result is the number of files left for the ID.
        if (null == fOutputDir) return -10000;

        File obsDir = new File(fOutputDir, "00008--OBS.OUT");
        if (obsDir.exists() == false) return -20000;
        if (obsDir.isDirectory() == false) return -30000;

        File[] files = obsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.isDirectory() == true) return false;
                String strName = pathname.getName();
                // A candidate is a plain file whose name is exactly 61 characters, starts with
                // "ob" and ends with ".txt"; its ID is what NativeLib.atoi yields for the name
                // from character 38 on.
                if (strName.length() != 61) return false;
                if (strName.endsWith(".txt") == false) return false;
                if (strName.startsWith("ob") == false) return false;

                return NativeLib.atoi(strName.substring(38)) == iD;
            }
        });

        int nFiles = 0;
        // A null listing counts as zero files, which returns 0 below.
        if (null != files) nFiles = files.length;

        if (nFiles <= nMaxFiles) return nFiles;

        // Ascending name order puts the files to remove first, so names must sort oldest first for
        // the newest to stay. Example: 305 matching files with a cap of 300 delete the first five
        // names.
        Arrays.sort(files);

        int nToDelete = nFiles - nMaxFiles;
        for (int ii = 0; ii < nToDelete; ii++) {
            try {
                ObsUtils.deleteFile(files[ii]);
            } catch (Exception e) {
                return -1;
            }
        }

        return nMaxFiles;
    }

    /**
     * Fills the static socket names and folder roots from a fixed package id and reads the SSID;
     * being static and Context-based, it needs no activity instance.
     */
    public static void doInit(Context context) {

        String from = "x";

        MainActivity.PACKAGE_ID = "ru.pelrevel.nogg.hfpgate";

        MainActivity.DATA_SOCKET = MainActivity.PACKAGE_ID + ".rx.data";

        MainActivity.RX_INFO_SOCKET = MainActivity.PACKAGE_ID + ".rx.info";

        MainActivity.DATA_TX_SOCKET = MainActivity.PACKAGE_ID + ".tx.data";

        MainActivity.RX_WF_SOCKET = MainActivity.PACKAGE_ID + ".rx.wf";

        MainActivity.GPS_IN_SOCKET = MainActivity.PACKAGE_ID + ".gps.in";

        // The '@' forms are for sending through NativeLib; the plain forms are bound locally with
        // LocalSocketAddress.
        MainActivity.GPS_IN_SOCKET1 = "@" + MainActivity.GPS_IN_SOCKET;

        REMOTE_SOCKET1 = "@" + PACKAGE_ID + ".rx.in";

        // Main msg folders are in Document
        File fExtP1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        MainActivity.fOutputDir = new File(fExtP1, "HFPgate");

        // Internal app`s files folders
        MainActivity.fWorkDir = context.getApplicationContext().getFilesDir();
        // Another folder used as temporary for UI managed staff
        MainActivity.fToSendDir = new File(MainActivity.fWorkDir, "to_send");

        SharedPreferences sp1 = context.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        // 0 when the SSID was never saved.
        MainActivity.MySsid = sp1.getInt("xobs_ssid", 0);

        try {
            // devIdExists becomes true only for an ANDROID_ID longer than five characters; a null
            // id or any exception falls back to "x", which leaves it false.
            from = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (null == from) from = "x";

        } catch (Exception e1) {

            Log.e(LOGTAG, "ANDROID_ID exception: " + e1.toString());
            from = "x";

        }

        if (from.length() > 5)
            MainActivity.devIdExists = true;
        else
            MainActivity.devIdExists = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(LOGTAG, "onCreate ... ");
        setContentView(R.layout.activity_main);

        // doInit runs first because the preferences, folder roots and socket names it sets are
        // used by everything below.
        doInit(this);

        spSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        spSettingsExt = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);

        NeedRebootNow = false;

        // Check permissions first
        int needPermissions = checkAndSetPermissions();

        Log.i(LOGTAG, "checkAndSetPermissions: " + needPermissions);

        // Missing permissions end setup here. NeedRebootNow makes the following onResume show the
        // restart toast and finish, since sockets, folders and the palette were never prepared.
        if ( 0 != needPermissions ) {
            NeedRebootNow = true;
            return;
        }

        AskLoopFlag = false;
        RxLoop = null;
        LoopRunningFlag = false;

        // The palette and pixel buffer must exist before RxInputLoop, started in onResume, writes
        // waterfall rows into them.
        WaterFallPaletteInit();

        this.ivWaterFall = findViewById(R.id.iviewWaterFall);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        Log.i(LOGTAG, "Display width: " + width);

        this.ivLamps = findViewById(R.id.iviewLamps);
        this.ivTxLamps = findViewById(R.id.iviewTxLamps);
        this.ivSyncLamps = findViewById(R.id.iviewSync);
        this.tvRxProgress = findViewById(R.id.tvRxProgressWindow);
        this.tvTxProgress = findViewById(R.id.tvTxProgressWindow);

        if (spSettings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0) != 0)
        {
            // Both flags are added only when the keep-screen setting is nonzero; the second
            // argument is the mask of flags being changed.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        SharedPreferences mySP = this.getSharedPreferences(MainActivity.APRS_PREFERENCES, Context.MODE_PRIVATE);

        // Reads and writes back enable_igate so the key exists with its current value, or 0 if it
        // was absent.
        int iTemp = mySP.getInt("enable_igate", 0);

        // Resave state
        SharedPreferences.Editor prefEditor = mySP.edit();
        prefEditor.putInt("enable_igate", iTemp);

        prefEditor.apply();

        // 2-bits mask
        int myMask = 0x00000003;

        // Only the low two bits of i_speed2 are kept: a stored 5 becomes 1.
        int iSpeed2 = spSettingsExt.getInt("i_speed2", 1) & myMask;
        int iTxfreq = spSettingsExt.getInt("i_txfreq", 12);
        // The RX frequency is kept as three parts; by the split in onAfcState it means 400 +
        // 100·i_rxfreq100 + 10·i_rxfreq10 + i_rxfreq1 Hz, so the defaults 13, 0, 0 give 1700 Hz.
        int iRxfreq100 = spSettingsExt.getInt("i_rxfreq100", 13);
        int iRxfreq10 = spSettingsExt.getInt("i_rxfreq10", 0);
        int iRxfreq = spSettingsExt.getInt("i_rxfreq1", 0);
        int iCounter = spSettingsExt.getInt("ch_counter", 1);
        int iWfWidth = spSettingsExt.getInt("wf_width", 432);
        int iBeaPer = spSettingsExt.getInt("i_bea_period", 0); // Beacon half-period default - 0 - switched off
        int iUseLsb = spSettingsExt.getInt("use_lsb", 0);  // Default this sign is 0 - use USB mode
        int iBeaconIcall = spSettingsExt.getInt("bea_icall", 999);

        // Check register state
        int iMyID = HfpUtils.checkRegData(LOGTAG, this);

        // A result of zero or less means this install is not registered: the registration activity
        // opens and setup stops, with NeedRebootNow set so returning here restarts.
        if (iMyID <= 0)
        {
            NeedRebootNow = true;
            // If not YET registered in this App copy - go to register activity now!
            Class<?> c;
            c = RegActivity.class;
            Intent regIntent = new Intent(getBaseContext(), c);
            this.startActivity(regIntent);
            return;
        }

        fromInt = iMyID;

        // checkAppSignature may set GpsService.needReboot, which RxInputLoop later turns into
        // onNeedRestart on the UI thread.
        checkAppSignature(this);

        // If GpsService running now - don`t change settings!
        if ( GpsService.isRunning == false ) {

            // Store selected value for park
            SharedPreferences.Editor prefMessEditor = spSettingsExt.edit();
            // Writes the values read above back so every key exists with at least its default, and
            // stamps my_icall with the registered ID; skipped while GpsService runs so its
            // settings do not change under it.
            prefMessEditor.putInt("my_icall", fromInt);
            prefMessEditor.putInt("bea_icall", iBeaconIcall);
            prefMessEditor.putInt("i_speed2", iSpeed2);
            prefMessEditor.putInt("i_txfreq", iTxfreq);
            prefMessEditor.putInt("i_rxfreq100", iRxfreq100);
            prefMessEditor.putInt("i_rxfreq10", iRxfreq10);
            prefMessEditor.putInt("i_rxfreq1", iRxfreq);
            prefMessEditor.putInt("wf_width", iWfWidth);
            prefMessEditor.putInt("i_bea_period", iBeaPer);
            prefMessEditor.putInt("use_lsb", iUseLsb);
            prefMessEditor.putInt("ch_counter", iCounter);

            prefMessEditor.apply();
        }

        hfpWfWidth = iWfWidth;

        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // The title shows versionName and the gate ID; if package info cannot be read the
            // title stays as it was.
            String ver = pInfo.versionName;

            (getActionBar()).setTitle("HFP Gate NG" + ver + " (" + fromInt + ")");

        } catch (PackageManager.NameNotFoundException e) {
        }

        // Save folder path in init preferences
        SharedPreferences spInit = getSharedPreferences(INIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor initEditor = spInit.edit();

        File pFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        // extpath, outpath and intpath are collected in one editor and committed together at the
        // end of this setup.
        initEditor.putString("extpath", pFile.getAbsolutePath());

        fOutputDir = new File(pFile, "HFPgate");

        // mkdirs does nothing harmful on folders that already exist. The fixed names end in .CFG,
        // .OUT or .SNT, which are the endings readSDCard lists.
        fOutputDir.mkdirs();

        File pFile1 = new File(fOutputDir, "0000-USERS.CFG");
        pFile1.mkdirs();

        pFile1 = new File(fOutputDir, "0000-XOBSO.CFG");
        pFile1.mkdirs();

        File pFile2 = new File(fOutputDir, "00000--SMS.OUT");
        pFile2.mkdirs();

        File pFile3 = new File(fOutputDir, "00001--SMS.SNT");
        pFile3.mkdirs();

        File pFile4 = new File(fOutputDir, "00002-MAIL.OUT");
        pFile4.mkdirs();

        pFile2 = new File(fOutputDir, "000021MAIL.OUT");
        pFile2.mkdirs();

        pFile3 = new File(fOutputDir, "00003-MAIL.SNT");
        pFile3.mkdirs();

        pFile4 = new File(fOutputDir, "00006-APRS.OUT");
        pFile4.mkdirs();

        // This is the folder cutObsForId prunes.
        pFile4 = new File(fOutputDir, "00008--OBS.OUT");
        pFile4.mkdirs();

        pFile4 = new File(fOutputDir, "00009--OBS.QUE");
        pFile4.mkdirs();

        pFile4 = new File(fOutputDir, "00010--HRD.CFG");
        pFile4.mkdirs();

        Log.i(LOGTAG, "output folder: " + fOutputDir.getAbsolutePath());

        initEditor.putString("outpath", fOutputDir.getAbsolutePath());

        // Use app internal store for make new folder
        fWorkDir = getFilesDir();
        fWorkDir.mkdirs();
        initEditor.putString("intpath", fWorkDir.getAbsolutePath());

        fToSendDir = new File(fWorkDir, "to_send");
        // Queue entries from SaveFileToSend are written here.
        fToSendDir.mkdirs();

        Log.i(LOGTAG, "to send folder: " + fToSendDir.toString());

        initEditor.commit();

        // Each socket is bound only if not already open; any bind failure leaves the field null,
        // so that stream is simply not polled.
        if ( ls_data == null )
        {
            try
            {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.DATA_SOCKET);
                ls_data.bind(adr1);
            }
            catch (IOException e1)
            {
                ls_data = null;
            }
            catch (Exception e1)
            {
                ls_data = null;
            }
            catch (Throwable e1)
            {
                ls_data = null;
            }
        }

        if ( ls_info == null )
        {
            try
            {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.RX_INFO_SOCKET);
                ls_info.bind(adr1);
            }
            catch (IOException e1)
            {
                ls_info = null;
            }
            catch (Exception e1)
            {
                ls_info = null;
            }
            catch (Throwable e1)
            {
                ls_info = null;
            }
        }

        if ( ls_wf == null )
        {
            try
            {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.RX_WF_SOCKET);
                ls_wf.bind(adr1);
            }
            catch (IOException e1)
            {
                ls_wf = null;
            }
            catch (Exception e1)
            {
                ls_wf = null;
            }
            catch (Throwable e1)
            {
                ls_wf = null;
            }
        }
    }

    /**
     * Logs fixed build descriptors; nothing reads them back.
     */
    void printBuildValues() {
        Log.i(LOGTAG, "DEBUG:  false");
        Log.i(LOGTAG, "APPLICATION_ID:  ru.pelrevel.nogg.hfpgate");
        Log.i(LOGTAG, "BUILD_TYPE:  release");
        Log.i(LOGTAG, "FLAVOR:  nogg");
        Log.i(LOGTAG, "VERSION_CODE:  191");
        Log.i(LOGTAG, "VERSION_NAME:  1.91");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOGTAG, "onOptionsItemSelected ...");

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_settings:

                Intent settingsIntent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_set_xobs_params:

                Intent obsIntent = new Intent(getBaseContext(), ExtObsParamsActivity.class);
                startActivity(obsIntent);

                return true;

            case R.id.action_smtp_settings:

                settingsIntent = new Intent(getBaseContext(), SmtpSettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_smtp1_settings:

                settingsIntent = new Intent(getBaseContext(), Smtp1SettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_wx_settings:

                settingsIntent = new Intent(getBaseContext(), WxSettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_pop3_settings:

                settingsIntent = new Intent(getBaseContext(), Pop3SettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_pop3_settings1:

                settingsIntent = new Intent(getBaseContext(), Pop3Settings1Activity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_aprsg_settings:

                settingsIntent = new Intent(getBaseContext(), AprsSetActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_reg:

                settingsIntent = new Intent(getBaseContext(), RegActivity.class);
                startActivity(settingsIntent);

                return true;

            // FileChooser filters on "ini" and starts from the last chosen path in strIniFileName;
            // the picked file goes through doUsersImport, the list is refreshed and a dialog
            // reports how many records were saved.
            case R.id.action_cfg_import:

                FileChooser fileChooser = new FileChooser(MainActivity.this, strIniFileName, "ini");
                fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(final File file) {

                        strIniFileName = file.getAbsolutePath();

                        int nimported = doUsersImport(strIniFileName);

                        RefreshFileList();

                        DeleteFolderAlertDialogFragment dlg;
                        dlg = new DeleteFolderAlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("message_text", "" + nimported + " records imported");
                        args.putString("yes_text", "Yes!");
                        args.putString("no_text", "OK!");
                        dlg.setArguments(args);
                        // A null file and an empty item name make the dialog's buttons do nothing,
                        // because OnDfDialogKeyPressed acts only on "delete_folder".
                        dlg.SetItems(null, "", "", "");
                        dlg.show(getFragmentManager(), "delete_folder_alert");

                    }
                });

                fileChooser.showDialog();

                return true;

            case R.id.action_cfg_add:

                Intent userSetIntent = new Intent(getBaseContext(), UserSetActivity.class);
                userSetIntent.setAction(Intent.ACTION_VIEW);
                // EXTRA_INDEX 0 here, whereas edit_config passes the user ID parsed from a ucfg
                // file name.
                userSetIntent.putExtra(Intent.EXTRA_INDEX, 0);
                startActivity(userSetIntent);
                return true;

            case R.id.action_xobso_cfg_add:

                Intent xobsoIntent = new Intent(getBaseContext(), ExtObsOutSetActivity.class);
                xobsoIntent.setAction(Intent.ACTION_VIEW);
                xobsoIntent.putExtra(Intent.EXTRA_INDEX, 0);
                // Index and SSID both 0, whereas edit_config passes the values parsed from an
                // xobsocfg file name.
                xobsoIntent.putExtra("radial.hfpgate.ssid", 0);
                startActivity(xobsoIntent);
                return true;

            case R.id.action_beacon_settings:

                Intent beaconSetIntent = new Intent(getBaseContext(), BeaconSettingsActivity.class);
                startActivity(beaconSetIntent);
                return true;

            case R.id.action_abort_tx:
                // Commands are single text packets; nothing here waits for an answer.
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
                return true;

            case R.id.action_tune_rx:
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_TUNE_RX_CMD);
                return true;

            case R.id.action_send_beacon:

                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_BEACON_NOW_CMD);
                return true;

            case R.id.action_exit:

                // The service is stopped first and the activity finished only after a short pause.
                doStopService();

                Sleep(100);

                // Force exit of application
                MainActivity.this.finish();

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {

        super.onPause();

        Log.i(LOGTAG, "onPause ...");

        // Clearing AskLoopFlag and joining for up to one second lets RxInputLoop leave its loop
        // before the sockets it reads are closed; after the timeout the sockets are closed anyway.
        this.AskLoopFlag = false;
        if (this.LoopRunningFlag == true)
        {
            if (this.RxLoop != null)
            {
                try
                {
                    this.RxLoop.join(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (this.ls_data != null)
        {
            try
            {
                this.ls_data.close();
            }
            catch (Exception e1)
            {
            }
            // Nulling the field after closing tells onResume to bind a fresh socket.
            this.ls_data = null;
        }
        if (this.ls_info != null)
        {
            try
            {
                this.ls_info.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_info = null;
        }
        if (this.ls_wf != null)
        {
            try
            {
                this.ls_wf.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_wf = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Log.i(LOGTAG, "onStop ...");

        // Same shutdown as onPause; when onPause has already run, the socket fields are null and
        // only the thread wait can still apply.
        this.AskLoopFlag = false;
        if (this.LoopRunningFlag == true)
        {
            if (this.RxLoop != null)
            {
                try
                {
                    this.RxLoop.join(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (this.ls_data != null)
        {
            try
            {
                this.ls_data.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_data = null;
        }
        if (this.ls_info != null)
        {
            try
            {
                this.ls_info.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_info = null;
        }
        if (this.ls_wf != null)
        {
            try
            {
                this.ls_wf.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_wf = null;
        }

    }

    /**
     * Because this App wait for communication channel - restart it for return from Pause()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i(LOGTAG, "onResume ...");

        // After an aborted onCreate nothing else was prepared, so the only step is onNeedRestart,
        // skipped when the activity is already finishing.
        if ( NeedRebootNow == true)
        {
            if ( isFinishing() == false )
            {
                onNeedRestart();
            }

            return;
        }

        // Check permissions first
        int needPermissions = checkAndSetPermissions();

        Log.i(LOGTAG, "checkAndSetPermissions: " + needPermissions);

        if ( 0 != needPermissions )
        {
            NeedRebootNow = true;
            return;
        }

        // Restore values, saved before
        int tmpVolume = spSettings.getInt(APP_PREFERENCES_AVOLUME, 10);
        setVolume(tmpVolume);

        // Binds again each socket onPause or onStop closed.
        if (this.ls_data == null)
        {
            try
            {
                this.ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.DATA_SOCKET);
                this.ls_data.bind(adr1);
            }
            catch (IOException e1)
            {
                this.ls_data = null;
            }
            catch (Exception e1)
            {
                this.ls_data = null;
            }
            catch (Throwable e1)
            {
                this.ls_data = null;
            }
        }

        if (this.ls_info == null)
        {
            try
            {
                this.ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.RX_INFO_SOCKET);
                this.ls_info.bind(adr1);
            }
            catch (IOException e1)
            {
                this.ls_info = null;
            }
            catch (Exception e1)
            {
                this.ls_info = null;
            }
            catch (Throwable e1)
            {
                this.ls_info = null;
            }
        }

        if (this.ls_wf == null)
        {
            try
            {
                this.ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress adr1 = new LocalSocketAddress(MainActivity.RX_WF_SOCKET);
                this.ls_wf.bind(adr1);
            }
            catch (IOException e1)
            {
                this.ls_wf = null;
            }
            catch (Exception e1)
            {
                this.ls_wf = null;
            }
            catch (Throwable e1)
            {
                this.ls_wf = null;
            }
        }

        // Storage paths are logged for diagnosis only.
        String strTstRight = Environment.getExternalStorageDirectory().toString();
        Log.i(LOGTAG, "getExternalStorageDirectory(): " + strTstRight);

        strTstRight = Environment.getDataDirectory().toString();
        Log.i(LOGTAG, "getDataDirectory(): " + strTstRight);

        strTstRight = Environment.getDownloadCacheDirectory().toString();
        Log.i(LOGTAG, "getDownloadCacheDirectory(): " + strTstRight);

        strTstRight = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS): " + strTstRight);

        strTstRight = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DCIM): " + strTstRight);

        strTstRight = getFilesDir().toString();
        Log.i(LOGTAG, "getFilesDir()(): " + strTstRight);

        // Rebuild file list for new file browsing
        ReBuildList();

        // Refresh the beacon history marks
        RefreshBeaconHistory();

        // A new thread starts only when none reports running. The UI thread then polls
        // LoopRunningFlag up to ten times, 100 ms apart, giving the thread about one second to
        // report it has started.
        if (this.LoopRunningFlag == false)
        {
            Log.i(LOGTAG, "Starting new thread ...");
            this.RxLoop = new RxInputLoop();
            this.AskLoopFlag = true;
            this.RxLoop.start();

            for (int i = 0; i < 10; i++)
            {
                Log.i(LOGTAG, "Wait LoopRunningFlag firing ...");
                if (this.LoopRunningFlag == true)
                {
                    break;
                }
                Sleep(100);
            }
        }

        // The service is started only when it is not running; from Android O on it has to be
        // started as a foreground service.
        if (GpsService.isRunning == false) {

            Intent servIntent = new Intent(getBaseContext(), GpsService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForegroundService(servIntent);
            } else {

                startService(servIntent);
            }

        }
    }

    /**
     * Builds a bit mask with one bit per missing permission, 0 meaning all granted, and when any
     * is missing requests the whole fixed list of 18 in one call. The request result is not
     * awaited here, so callers treat any nonzero mask as needing a restart.
     */
    private int checkAndSetPermissions() {

        int needPermissions = 0;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions = 0x1000;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0001;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0002;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0004;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0008;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0010;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0020;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0040;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0100;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x0800;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x2000;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x4000;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x8000;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x10000;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            needPermissions |= 0x20000;
        }

        // FOREGROUND_SERVICE is checked only from API P and ACCESS_BACKGROUND_LOCATION only from
        // API Q, the levels where those permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                needPermissions |= 0x0200;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                needPermissions |= 0x8000;
            }
        }

        // With everything granted no request dialog is shown.
        if (needPermissions == 0)
            return 0;

        String PermArray[];
        int si = 0;

        if (devIdExists == false) {
            PermArray = new String[18];
        }
        else
        {
            PermArray = new String[18];
        }

        PermArray[si++] = Manifest.permission.READ_EXTERNAL_STORAGE;
        PermArray[si++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        PermArray[si++] = Manifest.permission.RECORD_AUDIO;
        PermArray[si++] = Manifest.permission.MODIFY_AUDIO_SETTINGS;
        PermArray[si++] = Manifest.permission.ACCESS_FINE_LOCATION;
        PermArray[si++] = Manifest.permission.ACCESS_COARSE_LOCATION;
        PermArray[si++] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        PermArray[si++] = Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
        PermArray[si++] = Manifest.permission.SYSTEM_ALERT_WINDOW;
        PermArray[si++] = Manifest.permission.WAKE_LOCK;
        PermArray[si++] = Manifest.permission.INTERNET;
        PermArray[si++] = Manifest.permission.READ_PHONE_STATE;
        PermArray[si++] = Manifest.permission.FOREGROUND_SERVICE;
        PermArray[si++] = Manifest.permission.SEND_SMS;
        PermArray[si++] = Manifest.permission.ACCESS_WIFI_STATE;
        PermArray[si++] = Manifest.permission.ACCESS_NETWORK_STATE;
        PermArray[si++] = Manifest.permission.CHANGE_WIFI_STATE;
        PermArray[si++] = Manifest.permission.RECEIVE_SMS;

        ActivityCompat.requestPermissions(MainActivity.this, PermArray, 1528414962);

        return needPermissions;
    }

    /**
     * Read internal/external SDCard for folders with messages
     */
    private ArrayList<Item> readSDCard()
    {

        // Reset first so a missing or empty folder leaves the count at zero.
        this.msgDirCounter = 0;

        ArrayList<Item> result = new ArrayList<Item>();

        // All gate messages directory is:
        File extPath = fOutputDir;
        if (null == extPath) return result;

        // Only subfolders ending in .MSG, .OUT, .SNT or .CFG are listed; plain files at this level
        // are ignored.
        File[] files = extPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.isDirectory() == false) return false;
                if (pathname.getName().endsWith(".MSG") == true) return true;
                if (pathname.getName().endsWith(".OUT") == true) return true;
                if (pathname.getName().endsWith(".SNT") == true) return true;
                if (pathname.getName().endsWith(".CFG") == true) return true;

                return false;
            }

        });

        if (null == files) return result;

        this.msgDirCounter = files.length;

        // Name order puts the fixed folders starting with "0000" first and dated yyyy-MM-dd.MSG
        // folders after them in date order, so the last entry is the newest day.
        Arrays.sort(files);

        for (File file : files) {

            result.add(new FileItem(file));
        }

        return result;
    }

    /**
     * Return number of folders in working dir
     */
    private int getMsgDirCount() {

        // Same filter as readSDCard but only counts, letting RefreshFileList detect added or
        // removed folders without rebuilding the list.
        File extPath = fOutputDir;
        if (null == extPath) return 0;

        File[] files = extPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.isDirectory() == false) return false;
                if (pathname.getName().endsWith(".MSG") == true) return true;
                if (pathname.getName().endsWith(".OUT") == true) return true;
                if (pathname.getName().endsWith(".SNT") == true) return true;
                if (pathname.getName().endsWith(".CFG") == true) return true;

                return false;
            }

        });

        if (null == files) return 0;

        return files.length;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.i(LOGTAG, "onDestroy ...");

        // Same shutdown as onPause, covering the case where the activity is destroyed while the
        // thread still runs.
        this.AskLoopFlag = false;
        if (this.LoopRunningFlag == true)
        {
            if (this.RxLoop != null)
            {
                try
                {
                    this.RxLoop.join(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (this.ls_data != null)
        {
            try
            {
                this.ls_data.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_data = null;
        }
        if (this.ls_info != null)
        {
            try
            {
                this.ls_info.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_info = null;
        }
        if (this.ls_wf != null)
        {
            try
            {
                this.ls_wf.close();
            }
            catch (Exception e1)
            {
            }
            this.ls_wf = null;
        }
    }

    @Override
    public void OnDfDialogKeyPressed(int nKeyId, File sForUri, String sItemName, String sIndex, String mesId) {
        int myIndex = -1;
        try {
            // sIndex carries the list position as text; an unparsable value leaves -1, which skips
            // the scroll below.
            myIndex = Integer.decode(sIndex);
        } catch (Exception e) {}
        // Refuse click on list while sending or receiving RF thread running
        if (FileListEnabled == false) return;

        // Only key 1 with item name "delete_folder" acts; every other key or item is ignored.
        if (nKeyId == 1) {
            if (sItemName != null) {
                if (sItemName.equals("delete_folder") == true) {

                    // Delete all files in folder

                    DeleteFolder(sForUri);

                    ReBuildList();

                    // Scroll to new position lets user to delete big amount
                    // of messages and see the place
                    if (myIndex >= 0) {
                        int itemCnt = adapter.getCount();
                        // Scrolling happens only with more than three items and is clamped to the
                        // last row: position 10 in an 8-item list scrolls to 7.
                        if (itemCnt > 3) {
                            myIndex = myIndex > (itemCnt - 1) ? (itemCnt - 1) : myIndex;
                            if (mList != null)
                                mList.smoothScrollToPosition(myIndex);
                        }
                    }
                }
            }

        }

    }

    /**
     * Delete all files from directory
     *
     * @param dir
     */
    private void DeleteFolder(File dir) {

        if (null == dir) return;

        if (dir.isDirectory() == false) return;

        File[] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                // Only readable plain files are removed; subfolders and unreadable files stay.
                if (pathname.isDirectory() == true) return false;

                if (pathname.canRead() == false) return false;

                return true;
            }
        });

        if (null != files) {

            for (File file : files) {
                try {
                    // A failed delete is ignored so the remaining files are still tried.
                    ObsUtils.deleteFile(file);
                } catch (Exception e) {

                }
            }

        }

        // also delete Message folder itself

        try {

            // Only a dated .MSG folder is removed itself; the fixed .OUT, .SNT and .CFG folders
            // are emptied but kept. File.delete fails on a folder that still has entries, and that
            // result is ignored.
            if (dir.getName().endsWith(".MSG") == true) {

                dir.delete();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Store heard mark for entered ID and refresh list
     *
     * @param nHeardId
     */
    @Override
    public void OnMarkEntered(int nHeardId) {

        // ObsUtils stores the mark; the list refresh then shows the change.
        ObsUtils.setLastHeardTime(nHeardId);

        RefreshFileList();
    }

    // Fire ListAlertDialog OnClick function here
    @Override
    public void OnListAlertDialogClick(int wichClicked, String strVal, File sForUri, String popUpTag, String listTag, String mesId) {

        // Only clicks from the "msg_file_popup" list with a real selection (index 0 or more) are
        // handled; strVal is the items_val_N string ReBuildList gave the chosen entry.
        if (popUpTag.equals("msg_file_popup") == true) {

            if (wichClicked >= 0) {

                if (strVal.equals("delete_message") == true) {

                    // Try to delete

                    try {
                        sForUri.delete();
                    } catch (Exception e) {

                    }

                    // Any delete failure is ignored; the refresh shows whatever is left.
                    RefreshFileList();

                } else if (strVal.equals("add_heard_mark") == true) {

                    int lval = 0;

                    String myStr = sForUri.getName();
                    if ( null != myStr ) {
                        // Heard-mark files are named "hrd-" plus an ID, so skipping four
                        // characters leaves the ID that pre-fills the mark dialog.
                        myStr = myStr.substring(4);
                        lval = NativeLib.atoi(myStr);
                    }

                    AddMarkDialogFragment dlg = new AddMarkDialogFragment();
                    dlg.SetItems(lval);
                    dlg.show(getFragmentManager(), "Entering_ID_to_mark");

                } else if (strVal.equals("open_file") == true) {

                    // Opening a file:// URI throws on newer platforms, use FileProvider there
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                        try {

                            // The FileProvider authority is PACKAGE_ID + ".provider", and the
                            // intent carries a read grant so the chosen viewer can open the file
                            // through the content URI.
                            Uri tmpUri = FileProvider.getUriForFile(getApplicationContext(), PACKAGE_ID + ".provider", sForUri);

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.setDataAndType(tmpUri, "text/plain");

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (intent.resolveActivity(getPackageManager()) == null) {

                                // Without a matching app only a log line is written; the user sees
                                // nothing.
                                Log.i(LOGTAG, "No activity to open text file! ");

                            } else {

                                startActivity(Intent.createChooser(intent, "Select application:"));
                            }

                        } catch (Throwable e) {

                            Log.e(LOGTAG, " URI open error: " + e.toString());
                        }

                    } else {

                        try {

                            Uri contentUri = Uri.fromFile(sForUri);

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            intent.setDataAndType(contentUri, "text/plain");

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (intent.resolveActivity(getPackageManager()) == null) {

                                Log.i(LOGTAG, "No activity to open text file! ");

                            } else {

                                startActivity(Intent.createChooser(intent, "Select application:"));
                            }

                        } catch (Throwable e) {

                            Log.e(LOGTAG, " URI open error: " + e.toString());

                        }
                    }
                } else if (strVal.equals("edit_config") == true) {

                    String strName = sForUri.getName();
                    // ucfg names carry the user ID from character 4; xobsocfg names carry the ID
                    // from character 8 and the SSID from character 14, and both go to the editor
                    // as extras.
                    if (strName.startsWith("ucfg") == true) {
                        // Call UserSettings activity for edit or copy user extended settings
                        int iUserID = NativeLib.atoi(strName.substring(4));
                        Intent editIntent = new Intent(getBaseContext(), UserSetActivity.class);
                        editIntent.setAction(Intent.ACTION_VIEW);
                        editIntent.putExtra(Intent.EXTRA_INDEX, iUserID);
                        startActivity(editIntent);
                    } else if (strName.startsWith("xobsocfg") == true) {
                        // Get user ID and SSID from file name
                        int iUserID = NativeLib.atoi(strName.substring(8));
                        int ssidID = NativeLib.atoi(strName.substring(14));

                        Intent editIntent = new Intent(getBaseContext(), ExtObsOutSetActivity.class);
                        editIntent.setAction(Intent.ACTION_VIEW);
                        editIntent.putExtra(Intent.EXTRA_INDEX, iUserID);
                        editIntent.putExtra("radial.hfpgate.ssid", ssidID);
                        startActivity(editIntent);
                    }
                } else if (strVal.equals("copy_text") == true) {

                    try {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Only the first 512 bytes, decoded as WINDOWS-1251 by getTextFromFile,
                        // reach the clipboard.
                        ClipData clip = ClipData.newPlainText("text of message", getTextFromFile(sForUri));
                        clipboard.setPrimaryClip(clip);
                    } catch (Exception e) {

                    }
                }

            }

        }

    }

    /**
     * Defaults: WINDOWS-1251 and at most 512 bytes.
     */
    public static String getTextFromFile(File sForUri) {

        return (getTextFromFile(sForUri, "WINDOWS-1251", 512));
    }

    public static String getTextFromFile(File sForUri, String strCodepage) {

        return (getTextFromFile(sForUri, strCodepage, 512));
    }

    public static String getTextFromFile(File sForUri, String strCodepage, int maxLen) {

        // A folder, an unreadable or unopenable file, or a read giving no bytes all return "".
        if (sForUri.isDirectory() == true) return "";
        if (sForUri.canRead() == false) return "";

        FileInputStream fIns = null;
        try {

            fIns = new FileInputStream(sForUri);

        } catch (Exception e2) {

        }

        if (null == fIns) return "";

        byte buf[] = new byte[maxLen];
        int nread = 0;

        try {

            // Only one read call is made, so the result holds at most maxLen bytes and may hold
            // fewer if the stream returns early.
            nread = fIns.read(buf);
            fIns.close();

        } catch (Exception e2) {
            nread = 0;
            try { fIns.close(); } catch (Exception e3) { }
        }

        if (nread < 1) return "";

        String myStr1;
        // Kept only when the charset name is not supported.
        myStr1 = "????????";
        try {
            myStr1 = new String(buf, 0, nread, strCodepage);
        } catch (Exception e2) {
        }

        return myStr1;
    }

    public static int getDataFromFile(File sForUri, byte[] buf) {

        // Error codes: -5 missing, -1 folder, -2 unreadable, -3 cannot open, -4 read failed.
        // Otherwise the count of bytes one read put into buf, up to buf.length; the rest of buf is
        // left untouched, so callers clear it first, as RefreshBeaconHistory does.
        if (sForUri.exists() == false) return -5;
        if (sForUri.isDirectory() == true) return -1;
        if (sForUri.canRead() == false) return -2;

        FileInputStream fIns = null;
        try {

            fIns = new FileInputStream(sForUri);

        } catch (Exception e2) {

        }

        if (null == fIns) return -3;

        int nread = -4;

        try {

            nread = fIns.read(buf);
            fIns.close();

        } catch (Exception e2) {
            nread = -4;
            try { fIns.close(); } catch (Exception e3) { }
        }

        return nread;
    }

    private void ReBuildList() {

        // Refuse click on list while sending or receiving RF thread running
        if (FileListEnabled == false) return;

        // A new adapter and new listeners are attached on every rebuild.
        items = readSDCard();
        adapter = new ListAdapter(this, items);

        mList = findViewById(R.id.listView);
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view,
                                    int position, long id) {

                adapter.clickOnItem(position);

            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View view,
                                           int position, long id) {

                Item tmp = adapter.clickLongOnItem(position);
                File sForUri = tmp.getFile();
                if (sForUri.isDirectory() == true) {

                    String dirName = sForUri.getName();

                    // Only folder names of exactly 14 characters get the dialog; this covers
                    // yyyy-MM-dd.MSG and fixed names such as 0000-USERS.CFG.
                    if (dirName.length() == 14) {

                        DeleteFolderAlertDialogFragment dlg;

                        // Characters 8–9, 5–6 and 0–3 give day, month and year, so
                        // "YYYY-MM-DD.MSG" reads "DD.MM.YYYY"; for fixed folders the string is
                        // built but only the empty-folder text is shown.
                        String strDate = dirName.substring(8, 10) + "." + dirName.substring(5, 7) + "." + dirName.substring(0, 4);

                        String strMessage;
                        if (dirName.endsWith(".MSG") == true) {
                            strMessage = getString(R.string.delete_for_date) + " (" + strDate + ")?";
                        } else {

                            strMessage = getString(R.string.empty_folder) + "?";
                        }

                        dlg = new DeleteFolderAlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("message_text", strMessage);
                        args.putString("yes_text", getString(R.string.yes_1));
                        args.putString("no_text", getString(R.string.no_1));
                        String strIndex = "" + position;
                        dlg.setArguments(args);
                        // The position goes along as text so OnDfDialogKeyPressed can scroll back
                        // there after deleting.
                        dlg.SetItems(sForUri, "delete_folder", strIndex, "");
                        dlg.show(getFragmentManager(), "delete_folder_alert");

                    }
                }  // if directory click
                else // Long click on file
                {
                    String strNam = sForUri.getName();

                    // Config files are checked first because they also end in .txt and would
                    // otherwise land in the plain text branch.
                    if (((strNam.startsWith("ucfg") == true) || (strNam.startsWith("xobsocfg") == true))
                            && (strNam.endsWith(".txt") == true)) {
                        // Call ListAlert with edit external user setting parameters or delete this file
                        ListAlertDialogFragment dlg;

                        dlg = new ListAlertDialogFragment();
                        Bundle args = new Bundle();

                        // items_count and the items_text_N / items_val_N pairs build the list; the
                        // val strings come back as strVal in OnListAlertDialogClick.
                        args.putString("items_count", "3");

                        args.putString("items_text_0", getString(R.string.edit_copy_config));

                        args.putString("items_val_0", "edit_config");

                        args.putString("items_text_1", getString(R.string.open_file));

                        args.putString("items_val_1", "open_file");

                        args.putString("items_text_2", getString(R.string.delete_file));

                        args.putString("items_val_2", "delete_message");

                        args.putString("list_title", strNam);

                        args.putString("cancel_text", getString(R.string.cancel_1));

                        dlg.setArguments(args);
                        dlg.SetItems(sForUri, "msg_file_popup", "", "");
                        dlg.show(getFragmentManager(), "msg_file_popup");

                        return true;

                    } else if ((strNam.startsWith("hrd-") == true) && (strNam.endsWith(".txt") == true)) {

                        ListAlertDialogFragment dlg;
                        dlg = new ListAlertDialogFragment();
                        Bundle args = new Bundle();

                        args.putString("items_count", "2");

                        args.putString("items_text_0", getString(R.string.add_heard_mark));

                        args.putString("items_val_0", "add_heard_mark");

                        args.putString("items_text_1", getString(R.string.delete_heard_mark));

                        args.putString("items_val_1", "delete_message");

                        args.putString("list_title", strNam);

                        args.putString("cancel_text", getString(R.string.cancel_1));

                        dlg.setArguments(args);
                        dlg.SetItems(sForUri, "msg_file_popup", "", "");
                        dlg.show(getFragmentManager(), "msg_file_popup");

                    } else if ((strNam.endsWith(".TXT") == true) || (strNam.endsWith(".txt") == true)) {

                        ListAlertDialogFragment dlg;
                        dlg = new ListAlertDialogFragment();
                        Bundle args = new Bundle();

                        args.putString("items_count", "3");

                        args.putString("items_text_0", getString(R.string.copy_text));

                        args.putString("items_val_0", "copy_text");

                        args.putString("items_text_1", getString(R.string.open_file));

                        args.putString("items_val_1", "open_file");

                        args.putString("items_text_2", getString(R.string.delete_message));

                        args.putString("items_val_2", "delete_message");

                        args.putString("list_title", strNam);

                        args.putString("cancel_text", getString(R.string.cancel_1));

                        dlg.setArguments(args);
                        dlg.SetItems(sForUri, "msg_file_popup", "", "");
                        dlg.show(getFragmentManager(), "msg_file_popup");

                    }

                }
                return true;
            }
        });

        // Index msgDirCounter − 1 is the last folder, which by readSDCard's name order is the
        // newest dated one.
        if (msgDirCounter > 0) {
            // Select last folder
            adapter.clickOnItem(msgDirCounter - 1);
        }

    }

    public void setVolume (int iVolume) {

        int iMax;
        int iModulatedVol;

        AudioManager audioManager =(AudioManager) getSystemService(AUDIO_SERVICE);

        // Hardware volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        iMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "Max audio volume: " + iMax);

        // Scales the 0..15 setting to the stream range with integer division: with a maximum of
        // 25, level 10 gives 250 / 15 = 16; with a maximum of 15 the level is used as is.
        iModulatedVol = iVolume;

        // Setting value is in 0..15 scale
        if (iMax != 15) {
            iModulatedVol *= iMax;
            iModulatedVol /= 15;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iModulatedVol, 0);
        int iCurrVol;
        iCurrVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "New volume: " + iCurrVol);

    }

    /**
     * Direct waterfall signal processing function
     */
    public void onWfUpdated() {

        int wf_width = this.ivWaterFall.getWidth();
        int wf_height = this.ivWaterFall.getHeight();

        // Before layout the view has zero size, and nothing is drawn.
        if (wf_width < 1) return;
        if (wf_height < 1) return;

        if (hfpWfWidth != wf_width) {

            // Store new width and bump the change counter so the HFP server rereads settings
            hfpWfWidth = wf_width;
            SharedPreferences.Editor prefEditor2 = spSettingsExt.edit();
            prefEditor2.putInt("wf_width", hfpWfWidth);
            prefEditor2.apply();

            // Wait 100 msec for HFP restored
            Sleep(100);

            // The change counter runs 1..10000; at 10000 the increment gives 10001, which wraps to
            // 1.
            int iCounter = spSettingsExt.getInt("ch_counter", 1);

            iCounter++;

            if (iCounter > 10000) iCounter = 1;

            prefEditor2 = spSettingsExt.edit();
            prefEditor2.putInt("ch_counter", iCounter);
            prefEditor2.apply();

        }

        // Setup image size from imageView
        if ((this.imBitmap == null) || (wf_width != this.waterFallWidth) || (wf_height != this.waterFallHeight)) {
            // The bitmap is recreated only when the view size changed, otherwise reused.
            this.waterFallWidth = wf_width;
            this.waterFallHeight = wf_height;
            this.imBitmap = Bitmap.createBitmap(wf_width, wf_height, Bitmap.Config.ARGB_8888);
        }

        try {
            // Rows lie 2048 ints apart in waterFallPixels, so the leftmost wf_width columns of the
            // newest wf_height rows are copied. A view wider than 2048 or taller than 100 makes
            // setPixels throw, which is logged, and the bitmap keeps its previous content.
            this.imBitmap.setPixels(this.waterFallPixels, 0, 2048, 0, 0, wf_width, wf_height);
        } catch (Exception e12) {
            Log.e(LOGTAG, "setPixels exeption: ", e12);
        }

        // Set new waterFall image
        this.ivWaterFall.setImageBitmap(this.imBitmap);

        // Minutes since the epoch; the beacon strip is redrawn when this changes, so at most once
        // per minute and only while waterfall lines keep arriving.
        long lMinutes = (new Date()).getTime() / 60000;
        if (this.lPrevMinutes != lMinutes) {
            this.lPrevMinutes = lMinutes;

            RefreshBeaconHistory();
        }
    }

    public void onMessageSaved()
    {
        RefreshFileList();
        // Runs on the UI thread, so the pause also holds up other posted updates.
        Sleep(300);
    }

    public void onBeaconReceived()
    {
        RefreshBeaconHistory();
    }

    /**
     * Direct RX state parameters handling function
     */
    public void onRxState()
    {

        // Byte layout used here: 4 drives the sync lamp, 5–8 and 10 the receive lamp, 9 the input
        // level bar, and 16–39 a 24-byte status text.
        byte lam1 = RxState[5];
        byte lam2 = RxState[6];
        byte lam3 = RxState[7];
        byte lam4 = RxState[8];
        byte lam5 = RxState[10];
        byte dcd = RxState[4];
        byte svol = RxState[9];

        // Byte 5 wins: green whenever it is set; otherwise any of bytes 6, 7, 8 or 10 shows busy;
        // all zero shows gray.
        if (lam1 != 0) {
            this.SetLamps(RX_LAMP_GREEN);
        } else if ((lam2 | lam3 | lam4 | lam5) != 0) {
            this.SetLamps(RX_LAMP_BUSY);
        } else {
            this.SetLamps(RX_LAMP_GRAY);
        }

        this.SetDcdLamp(dcd);

        this.SetVolLamp(svol);

        String msg = "????????"; // 24
        try {
            // "????????" stays only if WINDOWS-1251 is unsupported.
            msg = new String(RxState, 16, 24, "WINDOWS-1251");
        } catch (Exception e12) {
        }
        tvRxProgress.setText(msg);
    }

    public void onAfcState()
    {

        Log.d(LOGTAG, "onAfcState ");

        // Bytes 4 and 5 form a little-endian frequency in Hz: low 0xC7 and high 0x06 give 199 +
        // 6·256 = 1735.
        int iAfc2 = AfcState[4] & 0xFF;
        int iAfcHi2 = AfcState[5] & 0xFF;

        iAfc2 += 256 * iAfcHi2;

        // Values outside 400..2699 Hz are ignored without any message.
        if (iAfc2 < 400) return;

        if (iAfc2 > 2699) return;

        Context context = getApplicationContext();
        String text = getString(R.string.new_rx_freq) + ": " + iAfc2 + " Hz";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        // The offset from 400 Hz is split into hundreds, tens and units: 1735 → 1335 → 13, 3, 5,
        // stored as i_rxfreq100, i_rxfreq10 and i_rxfreq1. The largest accepted value, 2699, gives
        // 22, 9, 9.
        iAfc2 -= 400;
        int iRxfreq100 = iAfc2 / 100;
        iAfc2 -= iRxfreq100 * 100;

        int iRxfreq10 = iAfc2 / 10;

        iAfc2 = iAfc2 % 10;

        SharedPreferences spSett = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);

        // Store selected value for park
        SharedPreferences.Editor prefMessEditor = spSett.edit();
        prefMessEditor.putInt("i_rxfreq100", iRxfreq100);
        prefMessEditor.putInt("i_rxfreq10", iRxfreq10);
        prefMessEditor.putInt("i_rxfreq1", iAfc2);
        // The frequency parts are committed before the change counter moves, so a reader reacting
        // to the counter finds the new frequency.
        prefMessEditor.commit();

        // Wait 150 msec for HFP restored
        Sleep(150);

        int iCounter = spSett.getInt("ch_counter", 1);

        iCounter++;

        // Same 1..10000 wrap as in onWfUpdated.
        if (iCounter > 10000) iCounter = 1;

        prefMessEditor = spSett.edit();
        prefMessEditor.putInt("ch_counter", iCounter);
        prefMessEditor.commit();
    }

    public void onNeedRestart()
    {
        // Reached from onResume after an aborted onCreate and from RxInputLoop when
        // GpsService.needReboot was set.
        Log.i(LOGTAG,"onNeedRestart");

        Context context = getApplicationContext();
        String text = getString(R.string.do_reboot_for_settings);
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        Sleep(300);

        // The toast is shown before the service is stopped and the activity finished.
        doStopService();

        Sleep(100);

        // Force exit of application
        finish();
    }

    public void onExitCmd()
    {
        // Reached when RxInputLoop receives an exit packet on the data socket.
        doStopService();

        Sleep(100);

        finish();
    }

    private void SetDcdLamp(int iDcd)
    {
        // An unchanged value returns at once, keeping the current image.
        if ( iDcd == this.DcdState ) return;

        // Cleared before the size check, so if the view is not laid out yet the next call redraws
        // even with the same value.
        this.DcdState = -1;

        int wi = this.ivSyncLamps.getWidth();
        int hi = this.ivSyncLamps.getHeight();

        if (wi < 1) return;
        if (hi < 1) return;

        if (iDcd == 0)
        {
            this.ivSyncLamps.setImageResource(R.drawable.sync_gray);

        }
        else
        {
            this.ivSyncLamps.setImageResource(R.drawable.sync_yellow);
        }

        this.DcdState = iDcd;

    }

    private void SetVolLamp(int iLevel)
    {
        final int iModulatedVols[] =
                { 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8  };

        // The low nibble of the level indexes the table: level 12 → 5, 15 → 8, anything up to 4 →
        // 0.
        int iModulatedVol = iModulatedVols[iLevel & 0x0F];

        if ( iModulatedVol == this.soundVol ) return;
        this.soundVol = iModulatedVol;

        ProgressBar progressBar = findViewById(R.id.pbVolume);

        Resources resIns = getResources();

        // The old drawable's bounds are copied onto each new one so the bar keeps its size after
        // the swap.
        Rect tmpR = progressBar.getProgressDrawable().getBounds();

        // Only table value 8 (level 15) uses the red-green drawable and value 7 (level 14) the
        // green-yellow one, both with progress pinned at 6 and secondary at 7; below 7 both bars
        // show the value itself.
        if ( iModulatedVol > 7 )
        {
            // Red-green
            progressBar.setProgressDrawable( resIns.getDrawable( R.drawable.greenredpb ) );

            progressBar.getProgressDrawable().setBounds(tmpR);
            progressBar.setSecondaryProgress(7);
            progressBar.setProgress(6);

        }
        else if ( iModulatedVol > 6 ) {

            progressBar.setProgressDrawable( resIns.getDrawable( R.drawable.greenyellowpb ) );
            progressBar.getProgressDrawable().setBounds( tmpR );
            progressBar.setSecondaryProgress(7);
            progressBar.setProgress(6);
        }
        else {
            progressBar.setProgressDrawable( resIns.getDrawable( R.drawable.greenyellowpb ) );
            progressBar.getProgressDrawable().setBounds( tmpR );
            progressBar.setSecondaryProgress( iModulatedVol );
            progressBar.setProgress(iModulatedVol);
        }
    }

    private void SetLamps(int iState)
    {
        // A repeated state returns before any work.
        if ( iState == this.LampState ) return;

        int wi = this.ivLamps.getWidth();
        int hi = this.ivLamps.getHeight();

        // An unsized view returns before LampState changes, so the same request is tried again on
        // the next call.
        if (wi < 1) return;
        if (hi < 1) return;

        this.LampState = -1;

        if (iState == RX_LAMP_GRAY)
        {
            this.ivLamps.setImageResource(R.drawable.lamps_rgray);

        } else
        if (iState == RX_LAMP_YELLOW)
        {
            this.ivLamps.setImageResource(R.drawable.lamps_r_yellow);

        } else
        if ( iState == RX_LAMP_GREEN )
        {
            this.ivLamps.setImageResource(R.drawable.lamps_r2);

        } else
        if ( iState == RX_LAMP_GREEN_AT_GRAY )
        {
            this.ivLamps.setImageResource(R.drawable.lamps_r_green_at_gray);

        } else
        if ( iState == RX_LAMP_RED )
        {
            this.ivLamps.setImageResource(R.drawable.lamps_r_red);

        } else
        if (iState == RX_LAMP_BUSY)
        {
            this.ivLamps.setImageResource(R.drawable.lamps_rb);
        }

        this.LampState = iState;

    }

    public void onTxState()
    {
        byte lam1 = TxState[5];
        byte lam2 = TxState[6];
        byte lam3 = TxState[7];

        // Byte 7 has priority and also zeroes the input level bar; otherwise byte 5 selects lamp
        // state 4, byte 6 state 2, and none of them state 0. The status text is bytes 12–35.
        if (lam3 != 0) {
            this.SetTxLamps(1);

            // set input volume value to "0"
            SetVolLamp(0);

        } else {
            if (lam1 != 0) {
                this.SetTxLamps(4);
            }
            else if (lam2 != 0) {
                this.SetTxLamps(2);
            }
            else {
                this.SetTxLamps(0);
            }
        }

        String msg = "????????"; // 24
        try {
            msg = new String(TxState, 12, 24, "WINDOWS-1251");
        } catch (Exception e12) {
        }
        tvTxProgress.setText(msg);
    }

    private void SetTxLamps(int iState)
    {
        // Cached like the receive lamp; an unsized view returns before the cache changes.
        if (iState == this.TxLampState) return;

        int wi = this.ivTxLamps.getWidth();
        int hi = this.ivTxLamps.getHeight();

        if (wi < 1) return;
        if (hi < 1) return;

        this.TxLampState = -1;

        if (iState == 0) {
            this.ivTxLamps.setImageResource(R.drawable.lamps_tgray);

        } else if (iState == 1) {
            this.ivTxLamps.setImageResource(R.drawable.lamps_t2);
        } else if (iState == 2) {
            this.ivTxLamps.setImageResource(R.drawable.lamps_tb);
        } else if (iState == 4) {
            this.ivTxLamps.setImageResource(R.drawable.lamps_v2);
        }

        this.TxLampState = iState;
    }

    private void RefreshFileList() {

        // Refuse click on list while sending or receiving RF thread running
        if (FileListEnabled == false) return;

        if (adapter == null) return;

        // A changed folder count needs a full rebuild; otherwise the existing adapter refreshes
        // its current entries.
        if (getMsgDirCount() != msgDirCounter) {

            ReBuildList();

        } else {
            adapter.refreshList();

        }
    }

    private void RefreshBeaconHistory() {

        if (null == fWorkDir) return;

        ImageView[] pBeaImg = new ImageView[]
                {
                        findViewById(R.id.iviewBeacon0),
                        findViewById(R.id.iviewBeacon1),
                        findViewById(R.id.iviewBeacon2),
                        findViewById(R.id.iviewBeacon3),
                        findViewById(R.id.iviewBeacon4),
                        findViewById(R.id.iviewBeacon5),
                        findViewById(R.id.iviewBeacon6),
                        findViewById(R.id.iviewBeacon7),
                        findViewById(R.id.iviewBeacon8),
                        findViewById(R.id.iviewBeacon9),
                        findViewById(R.id.iviewBeacon10),
                        findViewById(R.id.iviewBeacon11),
                        findViewById(R.id.iviewBeacon12),
                        findViewById(R.id.iviewBeacon13),
                        findViewById(R.id.iviewBeacon14),
                        findViewById(R.id.iviewBeacon15),
                        findViewById(R.id.iviewBeacon16),
                        findViewById(R.id.iviewBeacon17),
                        findViewById(R.id.iviewBeacon18),
                        findViewById(R.id.iviewBeacon19),
                        findViewById(R.id.iviewBeacon20),
                        findViewById(R.id.iviewBeacon21),
                        findViewById(R.id.iviewBeacon22),
                        findViewById(R.id.iviewBeacon23)
                };

        int ii = 0;

        // Slots count ten-minute periods since the epoch; beacon_marks.bin holds a ring of 144
        // four-byte records, one day.
        long lCurrSlot = (new Date()).getTime();
        lCurrSlot /= 600000; // 10-minute slots, 144 for 24 hour

        int iSlot = (int)lCurrSlot;

        // Cleared first, so a missing or short file shows no marks.
        byte beBuff[] = new byte[144 * 4];

        for ( ii = 0; ii < beBuff.length; ii++ )
        {
            beBuff[ii] = 0;
        }

        getDataFromFile(new File(fWorkDir, "beacon_marks.bin"), beBuff);

        // Each record: 3 bytes slot number (little endian) + 1 byte mark
        for (ii = 0; ii < 24; ii++) {

            // The 24 views cover the last 24 slots, four hours, with view 23 the current slot.
            // Example: iSlot 3000 gives view 0 slot 2977, ring index 2977 % 144 = 97, byte offset
            // 388.
            int nCurrSlot = iSlot - 23 + ii;
            int outOffset = nCurrSlot % 144 * 4;

            int iyLow = beBuff[outOffset] & 0xFF;
            int iyMid = beBuff[outOffset + 1] & 0xFF;
            int iyHigh = beBuff[outOffset + 2] & 0xFF;
            int ivMark = beBuff[outOffset + 3] & 0xFF;

            // The stored slot is a 24-bit little-endian number; a record counts only when it
            // equals the expected slot, so records left from an earlier day show nothing.
            int iyCurr = (iyMid << 8) | iyLow | (iyHigh << 16);

            // Mark 2 shows green, 1 yellow, anything else, or a stale or empty record, none.
            if (ivMark == 0) {
                // No data
                pBeaImg[ii].setImageResource(R.drawable.beacon_none);
            } else if (iyCurr != nCurrSlot) {
                pBeaImg[ii].setImageResource(R.drawable.beacon_none);
            } else if (ivMark == 2) {
                pBeaImg[ii].setImageResource(R.drawable.beacon_green);
            } else if (ivMark == 1) {
                pBeaImg[ii].setImageResource(R.drawable.beacon_yellow);
            } else {
                pBeaImg[ii].setImageResource(R.drawable.beacon_none);
            }
        }
    }

    /**
     * Parse up to two leading decimal digits
     */
    public static int atoi2(String s) {

        // Reads at most two leading digits: "42abc" → 42, "7x" → 7, "x7" → 0, null or "" → 0, so
        // the result never exceeds 99.
        if (s == null) return 0;
        if (s.length() < 1) return 0;

        int iHigh = s.charAt(0);
        if (iHigh < '0') return 0;
        if (iHigh > '9') return 0;
        iHigh -= '0';

        if (s.length() < 2) return iHigh;

        int iLow = s.charAt(1);
        if (iLow < '0') return iHigh;
        if (iLow > '9') return iHigh;
        iLow -= '0';

        return iHigh * 10 + iLow;
    }

    private void Sleep(int msec) {
        try {
            // Blocks the calling thread; several UI-thread handlers call it. An interruption is
            // printed and ends the pause early.
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void AppendStringToTextView(final TextView tv1, final String str1) {

        if (tv1 == null) return;

        // The change is posted to the view's queue, so it can be requested from any thread but
        // applies later, not before the method returns.
        tv1.post(new Runnable() {
            @Override
            public void run() {
                tv1.append(str1);
            }
        });
    }

    public static void SetTextView(final TextView tv1, final String str1) {

        if (tv1 == null) return;

        tv1.post(new Runnable() {
            @Override
            public void run() {
                tv1.setText(str1);
            }
        });
    }

    public static void CreateMsgFileToSend(int msgType, int msgSubType, int toInt, String text) {
        // Flag 0 by default.
        CreateMsgFileToSend(msgType, msgSubType, toInt, text, 0);
    }

    public static void CreateMsgFileToSend(int msgType, int msgSubType, int toInt, String text, int msgFlag) {

        // Empty text queues nothing.
        if (text.length() < 1) return;

        // Header "from>to,0,flag" plus CRLF: gate 123 sending to 456 with flag 0 gives
        // "123>456,0,0\r\n". The body is cut to 252 characters before encoding.
        String strHeader = fromInt + ">" + toInt + ",0," + msgFlag + "\r\n";
        String strMsg;

        // Message body is limited to 252 chars
        if (text.length() > 252) {
            strMsg = strHeader + text.substring(0, 252);
        } else {
            strMsg = strHeader + text;
        }

        // If WINDOWS-1251 is unsupported these two zero bytes are what gets queued.
        byte btArr[] = { 0, 0 };
        try {
            btArr = strMsg.getBytes("WINDOWS-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // msgKind = msgType·2 + msgSubType, so type 3 subtype 1 becomes 7, which ends up in the
        // file name.
        SaveFileToSend(btArr, msgType * 2 + msgSubType);
    }

    public static void CreateMsgFileToSend(int msgType, int msgSubType, int toInt, byte[] data, int dataLen) {

        // Nothing is queued for a non-positive length or a length beyond the array; data past 252
        // bytes is dropped.
        if (dataLen < 1) return;
        if (data.length < dataLen) return;
        if (dataLen > 252) dataLen = 252;

        // This header has no ",0,flag" part and is encoded with the platform default charset.
        byte headerBytes[] = (fromInt + ">" + toInt + "\r\n").getBytes();
        int nPos = headerBytes.length;
        byte outBuf[] = new byte[nPos + dataLen];

        for (int ii = 0; ii < nPos; ii++) {
            outBuf[ii] = headerBytes[ii];
        }
        for (int ii = 0; ii < dataLen; ii++) {
            outBuf[nPos] = data[ii];
            nPos++;
        }

        SaveFileToSend(outBuf, msgType * 2 + msgSubType);
    }

    /**
     * Save message into day folder and queue its relative path into the to_send folder
     */
    public static int SaveFileToSend(byte[] data, int msgKind) {

        // Returns 1 when either file cannot be opened, 2 when the message or its queue entry cannot
        // be written, and 0 otherwise. The rename result is only logged.
        Date dNow = new Date();

        // The counter wraps from 999 to 1, so lNumber stays in 1001..1999, always four digits.
        sCounter++;
        if (sCounter > 999) sCounter = 1;

        long lNumber = sCounter + 1000L;

        // One folder per day named yyyy-MM-dd.MSG, the same form readSDCard lists and DeleteFolder
        // may remove.
        String strDirName = new SimpleDateFormat("yyyy'-'MM'-'dd'.MSG'").format(dNow);
        File fDir = new File(fOutputDir, strDirName);
        fDir.mkdirs();

        // Kind 7 with counter 5 gives "HHmmss-Sw-70-1005-wait.TXT", with the time of day in front.
        String strFileName = new SimpleDateFormat("HHmmss'-Sw-'").format(dNow) + msgKind + "0-" + lNumber + "-wait.TXT";
        File fMsg = new File(fDir, strFileName);

        Log.i(LOGTAG, "Output msg_file: " + fMsg.getPath());

        FileOutputStream fosQueue = null;
        FileOutputStream fosMsg = null;
        try {
            fosMsg = new FileOutputStream(fMsg);
        } catch (FileNotFoundException e) {
        }

        if (null == fosMsg) {
            Log.e(LOGTAG, "msg_to_send file open error! ");
            return 1;
        }

        int iErr = 1;
        try {
            fosMsg.write(data, 0, data.length);
            fosMsg.flush();
            fosMsg.close();
            Log.i(LOGTAG, "msg_to_send file saved ");
            iErr = 0;
        } catch (Exception e) {
            try { fosMsg.close(); } catch (Exception e1) { }
        }

        // If the message could not be written no queue entry is created.
        if (iErr != 0) return 2;

        // Whole seconds in milliseconds plus the counter, so two messages in the same second still
        // get different entry names as long as their counters differ.
        long lStamp = dNow.getTime() / 1000L * 1000L + sCounter;
        String strTmpName = "/tosendq_" + lStamp + ".tmp";
        String strTxtName = "/tosendq_" + lStamp + ".txt";

        String strParent = fMsg.getParent();
        String strRelPath = (strParent != null ? new File(strParent).getName() + "/" : "") + fMsg.getName();

        byte pathBytes[] = { 0, 0 };
        try {
            pathBytes = strRelPath.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Written as .tmp and renamed to .txt only after closing, so a .txt entry appears only
        // with its full content; a failed rename leaves the .tmp file and still returns 0.
        File fTmp = new File(fToSendDir, strTmpName);
        try {
            fosQueue = new FileOutputStream(fTmp);
        } catch (FileNotFoundException e) {
        }

        if (null == fosQueue) {
            Log.e(LOGTAG, "tosendp file open error! ");
            return 1;
        }

        try {
            fosQueue.write(pathBytes, 0, pathBytes.length);
            fosQueue.flush();
            fosQueue.close();
            boolean bRenamed = fTmp.renameTo(new File(fToSendDir, strTxtName));
            Log.i(LOGTAG, "tosendp file saved and renamed: " + bRenamed);
        } catch (Exception e) {
            try { fosQueue.close(); } catch (Exception e1) { }
            return 2;
        }

        return 0;
    }

    void WaterFallPaletteInit()
    {
        this.iPalette = new int[WATER_FALL_PALETTE_LEN];

        // Palette gradient goes from 0 to 250 in indexes

        float hsv[] = new float[3];

        int palColor;
        int i = 0;
        double tc = 0.0;

        // tc runs from 0 to 1 over indexes 0..250: hue falls from 252° to −72° (wrapped to 288°),
        // saturation rises from 0.30 to 0.99, value from 0.35 to 0.95. Example: index 125 gives tc
        // 0.5, hue 90°, saturation 0.645, value 0.65.
        for ( i = 0; i < 251; i++)
        {
            tc = i;
            tc /= 250;

            // Compute hue and normalize it
            hsv[0] = (float) ((0.7d + (-0.9d) * tc) * 360);
            while (hsv[0] < 0) hsv[0] += 360;
            while (hsv[0] > 360) hsv[0] -= 360;
            // Color.HSVToColor takes hue in [0, 360), so 360 itself is kept just below.
            if ( hsv[0] > 359.999f ) hsv[0] = 359.999f;

            // Compute saturation
            hsv[1] = (float) (0.3d + tc * 0.69d);
            if (hsv[1] > 1) hsv[1] = 1;
            if (hsv[0] < 0) hsv[1] = 0;

            // Compute value
            hsv[2] = (float) (0.35d + tc * 0.6d);
            if (hsv[2] > 1) hsv[2] = 1;
            if (hsv[2] < 0) hsv[2] = 0;

            palColor = Color.HSVToColor(hsv);

            this.iPalette[i] = palColor;

        }

        // Fixed colors: yellow, grays and white
        this.iPalette[251] = 0xFFFFFF00;
        this.iPalette[252] = 0xFF444444;
        this.iPalette[253] = 0xFF888888;
        this.iPalette[254] = 0xFFCCCCCC;
        this.iPalette[255] = 0xFFFFFFFF;

        // Every pixel starts with palette entry 0, the same colour RxInputLoop uses to pad short
        // lines.
        int iEmptyColor = this.iPalette[0];

        // full image pixel buffer
        this.waterFallPixels = new int[2048*100];

        int iLen = 2048*100;

        for ( i = 0; i < iLen; i++)
        {
            this.waterFallPixels[i] = iEmptyColor;
        }
    }

    private void clearSettings()
    {
        // The time-seeded generator is advanced 15..46 draws, the count also taken from the
        // current second.
        Random r1 = new Random((new Date()).getTime());
        int iCount = (int) (((new Date()).getTime() / 1000) & 31);
        iCount += 15;
        for (int ii = 0; ii < iCount; ii++) {
            r1.nextInt();
        }

        int iRandIcall = 0;

        // Masking with 63 gives 0..63, so the beacon ID lands in 65401..65464.
        iRandIcall = r1.nextInt() & 63;
        iRandIcall += 65400 + 1;

        // A clash with the own gate ID moves one step on, wrapping from 65465 back to 65401.
        if (iRandIcall == MainActivity.fromInt) {
            iRandIcall++;
            if (iRandIcall > 65464) iRandIcall = 65401;
        }

        SharedPreferences.Editor prefMessEditor;
        SharedPreferences spSet;

        spSet = MainActivity.this.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        prefMessEditor = spSet.edit();
        prefMessEditor.putString("beacon_message", "Hello, world!");
        prefMessEditor.putString("cw_id_message", "de XX0XXX");
        prefMessEditor.putInt("use_cw_id", 0);
        prefMessEditor.apply();

        // Beacon text and CW ID are kept both in preferences and as files written by
        // BeaconSettingsActivity.SaveMessageBody.
        BeaconSettingsActivity.SaveMessageBody("Hello, world!", "beacon_body.txt");
        BeaconSettingsActivity.SaveMessageBody("de XX0XXX", "cw_id.txt");

        int nToint = iRandIcall;
        int nSpeed2 = 1;
        int nTxfreq = 12;
        int nRxfreq100 = 13;
        int nRxfreq10 = 0;
        int nRxfreq = 0;
        int iBeaPer = 0; // Beacon half-period default - 0 - switched off
        int iUseLsb = 0;
        int iCounter = 1;

        // Store selected value for park
        prefMessEditor = spSettingsExt.edit();
        prefMessEditor.putInt("my_icall", MainActivity.fromInt);
        prefMessEditor.putInt("bea_icall", nToint);
        prefMessEditor.putInt("i_speed2", nSpeed2);
        prefMessEditor.putInt("i_txfreq", nTxfreq);
        prefMessEditor.putInt("i_rxfreq100", nRxfreq100);
        prefMessEditor.putInt("i_rxfreq10", nRxfreq10);
        prefMessEditor.putInt("i_rxfreq1", nRxfreq);
        prefMessEditor.putInt("i_bea_period", iBeaPer);
        prefMessEditor.putInt("use_lsb", iUseLsb);
        prefMessEditor.putInt("ch_counter", iCounter);

        prefMessEditor.apply();

    }

    /**
     * Hashes each signing certificate with SHA-1, encodes it as Base64 without line breaks and
     * compares it with fixed strings. A mismatch on any certificate, or any exception, sets
     * GpsService.needReboot, which RxInputLoop turns into onNeedRestart on the UI thread.
     */
    private void checkAppSignature(Context context) {

        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {

                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

                messageDigest.update(signature.toByteArray());

                String currentSignature = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);

                //compare signatures
                String signatureCertEx = "F/Bn/XLBGpThSfTrRDlqrqkyNiQ=";
                String signatureTestEx = "gdjwgdejwydtewdsajsajgdwopewpie";

                if ( (signatureCertEx.equals(currentSignature))
                        || ( signatureCertEx.equals(Base64.encodeToString(signatureTestEx.getBytes(), Base64.NO_WRAP)) ) ) {
                    //do stuff

                } else {

                    GpsService.needReboot = true;

                }

            }

        } catch (Exception e) {

            Log.e(LOGTAG, "Signature exception: " + e.toString());

            GpsService.needReboot = true;
        }
    }

    /**
     * Reads one line from bis into strBuf and returns its length. Leading 0, CR and LF bytes are
     * skipped, and -1 means end of stream before any content; strBuf must hold at least maxLen
     * bytes.
     */
    public static int readString(BufferedInputStream bis, byte strBuf[], int maxLen) {

        int ichar;
        int il = 0;
        int ib = 0;

        // skip leading line terminators
        for (; ; ) {

            ichar = -1;
            try {
                ichar = bis.read();
            } catch (IOException e) {
                ichar = -1;
            }

            if (ichar < 0) return -1;

            if (ichar == 0) continue;
            if (ichar == 13) continue;
            if (ichar == 10) continue;

            break;
        }

        strBuf[ib] = (byte) (ichar & 255);
        ib++;
        il++;

        // read till 0 or EOL
        for (; ; ) {

            // Once maxLen bytes are stored the rest of the line is discarded: with maxLen 150 a
            // 200-byte line returns 150. End of stream during this skip returns -1, so a final
            // over-long line without a terminator is not returned.
            if (il >= maxLen) {

                // skip the rest of too long line
                for (; ; ) {

                    ichar = -1;
                    try {
                        ichar = bis.read();
                    } catch (IOException e) {
                        ichar = -1;
                    }

                    if (ichar < 0) return -1;

                    if (ichar == 0) return il;
                    if (ichar == 13) return il;
                    if (ichar == 10) return il;

                }

            }

            ichar = -1;
            try {
                ichar = bis.read();
            } catch (IOException e) {
                ichar = -1;
            }

            // End of stream after content returns what was read, so a last line without a
            // terminator still counts.
            if (ichar < 0) return il;

            if (ichar == 0) return il;
            if (ichar == 13) return il;
            if (ichar == 10) return il;

            strBuf[ib] = (byte) (ichar & 255);
            il++;
            ib++;

        }

    }

    /**
     * Imports user records from an INI-like file and returns how many ucfg files were written; an
     * unopenable file gives 0.
     */
    private int doUsersImport(String sImportFile) {

        int rval = 0;

        BufferedInputStream fIns = null;
        try {

            FileInputStream fIns2 = new FileInputStream(sImportFile);

            fIns = new BufferedInputStream(fIns2);

        } catch (FileNotFoundException e2) {
            return rval;
        }

        int iStrLen = 0;
        // Room for 150 bytes per line plus two spare; readString is told 150.
        int MAX_BUFFER = 150 + 2;

        byte buf[] = new byte[MAX_BUFFER];

        String token = "";
        String userName = "";
        String callSign = "";
        String eMail = "";
        String phone = "";
        String strId = "";
        int iId = 0;
        int ibDPhone = 0;
        int ibDMail = 0;
        int ibAlwOnAir = 0;
        int ibGpsBeacon = 0;
        int ibBl = 0;

        int nread = 0;

        // A line starting with "[user" saves the record collected so far and starts a new one;
        // key=value lines fill its fields; the last record is saved after end of stream.
        for (; ; ) {

            // read and return string
            nread = readString(fIns, buf, MAX_BUFFER - 2);

            if (nread < 0) break;

            iStrLen = nread;

            // Lines shorter than 3 bytes, or 3 characters after trimming, are skipped; so are
            // lines without '='. Keys match case-sensitively as prefixes.
            if (iStrLen < 3) {
                continue;
            }

            token = "????";
            try {
                token = new String(buf, 0, nread, "UTF-8");
            } catch (Exception e2) {

            }

            token = token.trim();

            iStrLen = token.length();

            if (iStrLen < 3) continue;

            if (token.startsWith("[user") == true) {

                // Only a positive ID is saved, so a record with no ID line or an out-of-range one
                // is dropped.
                if (iId > 0) {

                    if (saveToUserFile(iId, userName, callSign, phone, eMail, ibDPhone, ibDMail, ibAlwOnAir, ibGpsBeacon, ibBl) == 0)
                        rval++;
                }

                userName = "";
                callSign = "";
                eMail = "";
                phone = "";
                strId = "";
                iId = 0;
                ibDPhone = 0;
                ibDMail = 0;
                ibAlwOnAir = 0;
                ibGpsBeacon = 0;
                ibBl = 0;

                continue;
            }

            iStrLen = token.indexOf('=');

            if (iStrLen < 0) continue;

            if (token.startsWith("ID=") == true) {
                strId = token.substring(3);

                iId = NativeLib.atoi(strId);
                // IDs above 99999 become -2 and 65000..69999 become -3; both fail the positive
                // check when the record is saved.
                if (iId > 99999) iId = -2;

                if ((iId > 64999) && (iId < 70000))
                    iId = -3;

                continue;
            }
            if (token.startsWith("Name=") == true) {
                userName = token.substring(5);
                userName = userName.trim();
                continue;
            }
            if (token.startsWith("Call=") == true) {
                callSign = token.substring(5);
                callSign = callSign.trim();
                continue;
            }
            if (token.startsWith("Phone=") == true) {
                phone = token.substring(6);
                phone = phone.trim();
                // A number starting with 7 and longer than 10 characters gets a leading '+':
                // eleven digits beginning with 7 become "+7…", a ten-digit one is kept.
                if (phone.startsWith("7")) {
                    if (phone.length() > 10)
                        phone = "+" + phone;
                }
                continue;
            }
            if (token.startsWith("EMail=") == true) {
                eMail = token.substring(6);
                eMail = eMail.trim();
                continue;
            }
            if (token.startsWith("EnableDirectPhone=") == true) {
                String rString = token.substring(18);
                ibDPhone = NativeLib.atoi(rString);
                // Negative flag values become 0; positive values are kept as given.
                if (ibDPhone < 0) ibDPhone = 0;

                continue;
            }
            if (token.startsWith("EnableDirectMail=") == true) {
                String rString = token.substring(17);
                ibDMail = NativeLib.atoi(rString);
                if (ibDMail < 0) ibDMail = 0;

                continue;
            }
            if (token.startsWith("AlwaysOnAir=") == true) {
                ibAlwOnAir = NativeLib.atoi(token.substring(12));

                if (ibAlwOnAir < 0) ibAlwOnAir = 0;

                continue;
            }
            if (token.startsWith("AlwaysForward=") == true) {
                // Parsed but not stored
                NativeLib.atoi(token.substring(14));

                continue;
            }
            if (token.startsWith("GpsBeaconForward=") == true) {
                ibGpsBeacon = NativeLib.atoi(token.substring(17));

                if (ibGpsBeacon < 0) ibGpsBeacon = 0;

                continue;
            }
            if (token.startsWith("BlackListed=") == true) {
                ibBl = NativeLib.atoi(token.substring(12));
                if (ibBl < 0) ibBl = 0;
                continue;
            }

        }

        if (iId > 0) {

            if (saveToUserFile(iId, userName, callSign, phone, eMail, ibDPhone, ibDMail, ibAlwOnAir, ibGpsBeacon, ibBl) == 0)
                rval++;
        }

        try {
            fIns.close();
        } catch (IOException e) {

        }

        return rval;

    }

    public static int saveToUserFile(int nUserId, String userName, String callSign, String phone, String eMail, int ibDPhone, int ibDMail, int ibAlwOnAir, int ibGpsBeacon, int ibBlackListed) {
        String outStr = "";
        byte btArr[] = null;

        // Writes key=value lines with CRLF, the same keys doUsersImport reads apart from
        // AlwaysForward, which is not stored.
        outStr = "ID=" + nUserId + "\r\n";
        outStr += "Name=" + userName + "\r\n";
        outStr += "Call=" + callSign + "\r\n";
        outStr += "Phone=" + phone + "\r\n";
        outStr += "EMail=" + eMail + "\r\n";

        outStr += "EnableDirectPhone=" + ibDPhone + "\r\n";
        outStr += "EnableDirectMail=" + ibDMail + "\r\n";
        outStr += "AlwaysOnAir=" + ibAlwOnAir + "\r\n";

        outStr += "GpsBeaconForward=" + ibGpsBeacon + "\r\n";
        outStr += "BlackListed=" + ibBlackListed + "\r\n";

        try {
            btArr = outStr.getBytes("UTF-8");
        } catch (Exception e1) {
            return -1;
        }

        try {

            // Five digits, zero-padded: ID 42 becomes ucfg00042.txt. A null Locale means no
            // localized digits; an existing file is overwritten.
            String strFileNam = String.format((Locale) null, "ucfg%1$05d.txt", nUserId);
            File dPath = MainActivity.fOutputDir;
            dPath = new File(dPath, "0000-USERS.CFG");
            File fPath = new File(dPath, strFileNam);
            FileOutputStream fos = new FileOutputStream(fPath);
            try {
                fos.write(btArr, 0, btArr.length);
                fos.flush();
            } finally {
                // The stream is closed even when the write throws; results are 0 saved, -1
                // encoding failed, -2 I/O error, -3 any other exception.
                fos.close();
            }
            return 0;

        } catch (IOException e) {
            return -2;
        } catch (Exception e) {
            return -3;
        }

    }

    /**
     * Return 0 for valid not-GATE user ID with existing config.
     *
     * Negative value means error.
     *
     * @param nUserId
     * @return
     */
    public static int notExtGateUserEx(int nUserId) {
        // Codes: -1, -2 and -3 reject the ID range, -6 means the file is missing or too short, -7
        // has no "ID=", -8 holds a different ID; 0 only when the file names this ID.
        if (nUserId < 1) return -1;

        if (nUserId > 99999) return -2;

        if ((nUserId > 64999) && (nUserId < 70000)) return -3;

        File fOutDir = MainActivity.fOutputDir;

        fOutDir = new File(fOutDir, "0000-USERS.CFG");
        String strFileNam = String.format((Locale) null, "ucfg%1$05d.txt", nUserId);
        File fPath = new File(fOutDir, strFileNam);
        // Only the first 512 bytes are read, enough for the ID line saveToUserFile writes first.
        String readStr = getTextFromFile(fPath, "UTF-8");

        if (readStr.length() < 6) return -6;

        int idPos = readStr.indexOf("ID=");
        if (idPos < 0) return -7;

        idPos += 3;
        String strRdPart = readStr.substring(idPos);
        int lid = NativeLib.atoi(strRdPart);
        if (lid != nUserId) return -8;

        return 0;
    }

    public static int blockedUser(int nUserId) {

        if (nUserId < 1) return -1;

        // IDs above 64999 return -2 before any file is read.
        if ((nUserId > 64999)) return -2;

        int idBl = notExtGateUserEx(nUserId);

        // for all invalid ID return not blocked
        if (0 != idBl) return 0;

        File fOutDir = MainActivity.fOutputDir;

        fOutDir = new File(fOutDir, "0000-USERS.CFG");
        String strFileNam = String.format((Locale) null, "ucfg%1$05d.txt", nUserId);
        File fPath = new File(fOutDir, strFileNam);
        String readStr = getTextFromFile(fPath, "UTF-8");

        if (readStr.length() < 6) return 0;

        int idPos = readStr.indexOf("ID=");
        if (idPos < 0) return 0;

        idPos += 3;
        String strRdPart = readStr.substring(idPos);
        int lid = NativeLib.atoi(strRdPart);
        if (lid != nUserId) return 0;

        int idBlPos = readStr.indexOf("BlackListed=");
        if (idBlPos < 0) return 0;
        idBlPos += 12;
        String strBPart = readStr.substring(idBlPos);
        // 1 only when the BlackListed value parses to nonzero; a missing key also counts as not
        // blocked.
        if (NativeLib.atoi(strBPart) == 0)
            return 0;
        else
            return 1;
    }

    // Must be used for not extended users
    public static String getPhone(int nUserId)
    {

        // Same ID range and ID-line checks as notExtGateUserEx; any failure returns "".
        if ( nUserId < 1 ) return "";

        if ( nUserId > 99999 ) return "";

        if ( (nUserId > 64999) && (nUserId < 70000) ) return "";

        File fOutDir = MainActivity.fOutputDir;

        fOutDir = new File(fOutDir, "0000-USERS.CFG");
        String strFileNam = String.format((Locale) null, "ucfg%1$05d.txt", nUserId);
        File fPath = new File(fOutDir, strFileNam);
        String readStr = getTextFromFile(fPath, "UTF-8");

        if ( readStr.length() < 6 ) return "";

        int idPos = readStr.indexOf("ID=");
        if ( idPos < 0 ) return "";

        idPos += 3;
        String strRdPart = readStr.substring(idPos);
        int lid = NativeLib.atoi( strRdPart );
        if ( lid != nUserId ) return "";

        int idPPos = readStr.indexOf("Phone=");
        if ( idPPos < 0 ) return "";

        String strPart = readStr.substring( idPPos + 6 );

        // The value ends at the first CR, or at the first LF when there is no CR, and is trimmed;
        // with neither, the rest of the text is returned.
        idPPos = strPart.indexOf('\r');
        if( idPPos < 0 ) idPPos = strPart.indexOf('\n');
        if( idPPos < 0 ) return strPart.trim();

        return strPart.substring(0, idPPos).trim();
    }

    // Must be used for not extended users
    public static String getMail(int nUserId)
    {

        // Same checks and value extraction as getPhone, for the EMail key.
        if ( nUserId < 1) return "";

        if ( nUserId > 99999 ) return "";

        if ( (nUserId > 64999) && (nUserId < 70000) ) return "";

        File fOutDir = MainActivity.fOutputDir;

        fOutDir = new File(fOutDir, "0000-USERS.CFG");
        String strFileNam = String.format((Locale) null, "ucfg%1$05d.txt", nUserId);
        File fPath = new File(fOutDir, strFileNam);
        String readStr = getTextFromFile(fPath, "UTF-8");

        if ( readStr.length() < 6 ) return "";

        int idPos = readStr.indexOf("ID=");
        if ( idPos < 0 ) return "";

        idPos += 3;
        String strRdPart = readStr.substring(idPos);
        int lid = NativeLib.atoi( strRdPart );
        if ( lid != nUserId ) return "";

        int idPPos = readStr.indexOf("EMail=");
        if ( idPPos < 0 ) return "";

        String strPart = readStr.substring( idPPos + 6 );

        idPPos = strPart.indexOf('\r');
        if( idPPos < 0 ) idPPos = strPart.indexOf('\n');
        if( idPPos < 0 ) return strPart.trim();

        return strPart.substring(0, idPPos).trim();
    }

    public static String GetVal(String key, String source) {
        // The key is matched anywhere in the text, so "Mail" also matches inside "EMail=".
        int iSt = source.indexOf(key + "=");
        if (iSt < 0) return "";
        String rc = source.substring(iSt + key.length() + 1);
        int ie = rc.indexOf('\r');
        int ie2 = rc.indexOf('\n');

        if (ie < 0 && ie2 < 0) {
            return rc.trim();
        }

        if (ie < 0) {
            ie = ie2;
        }

        if (ie2 < 0) {
            ie2 = ie;
        }
        // The earlier of CR and LF ends the value: for source "A=1\r\nB=2" and key "A" the result
        // is "1"; with no line end the rest of the text, trimmed, is returned.
        if (ie > ie2) {
            ie = ie2;
        }

        return rc.substring(0, ie).trim();
    }

    private void doStopService() {
        // The exit command goes out twice, 100 ms apart.
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);

        Sleep(100);

        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);

        int nn = 50;

        // Waits up to 50 × 100 ms = 5 s for GpsService to report that its thread stopped or the
        // service is no longer running.
        for (int ii = 0; ii < nn; ii++) {

            if (GpsService.threadStop == true) break;

            if (GpsService.isRunning == false) break;

            Sleep(100);
        }

        if ((GpsService.isRunning == true) && (GpsService.threadStop == false)) {
            // Force service and thread stop before exit!
            GpsService.threadStop = true;

        }

    }

    class RxInputLoop extends Thread {

        @Override
        public void run()
        {
            // Set first so the wait loop in onResume sees the thread has started.
            MainActivity.this.LoopRunningFlag = true;

            Log.i(LOGTAG, "Thread starting ...");

            byte tmpBuf[] = new byte[256];
            byte wfBuff[] = new byte[4096];

            while (MainActivity.this.AskLoopFlag == true)
            {

                if ( GpsService.needReboot == true )
                {
                    // The flag is consumed here, so one request posts exactly one onNeedRestart.
                    GpsService.needReboot = false;

                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.this.onNeedRestart();
                        }
                    });
                }

                int nRead = 0, nReadInfo = 0, nReadWaterfall = 0;

                if (MainActivity.this.ls_data != null)
                {
                    try
                    {
                        // The read is limited to what available() reports, at most 256 bytes, so
                        // with nothing waiting it asks for 0 bytes and returns at once instead of
                        // blocking the loop.
                        int nAvail = MainActivity.this.ls_data.getInputStream().available();
                        if (nAvail > 256)
                        {
                            nAvail = 256;
                        }

                        nRead = MainActivity.this.ls_data.getInputStream().read(tmpBuf, 0, nAvail);

                        // A packet must be longer than 4 bytes and start with bytes 1 and 94. The
                        // third byte selects the handler: 82 receive state, 84 transmit state, 65
                        // AFC (needs 8 bytes, only those 8 are kept), and 88 followed by 105 and
                        // 116 an exit request.
                        if (nRead > 4 && tmpBuf[0] == 1 && tmpBuf[1] == 94)
                        {

                            // RxState and tmpBuf are both 256 bytes, so a full packet always
                            // fits. Each packet gets its own copy, which becomes RxState on the
                            // UI thread, so a later packet never overwrites one being shown.
                            if (tmpBuf[2] == 82)
                            {
                                final byte dstBuf[] = new byte[256];
                                for (int ii = 0; ii < nRead; ii++)
                                {
                                    dstBuf[ii] = tmpBuf[ii];
                                }
                                MainActivity.this.myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.this.RxState = dstBuf;
                                        MainActivity.this.onRxState();
                                    }
                                });

                            }
                            else if (tmpBuf[2] == 84)
                            {
                                final byte dstBuf[] = new byte[256];
                                for (int ii = 0; ii < nRead; ii++)
                                {
                                    dstBuf[ii] = tmpBuf[ii];
                                }

                                MainActivity.this.myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.this.TxState = dstBuf;
                                        MainActivity.this.onTxState();
                                    }
                                });

                            }
                            else if (tmpBuf[2] == 65)
                            {
                                if (nRead > 7)
                                {
                                    final byte dstBuf[] = new byte[8];
                                    for (int ii = 0; ii < 8; ii++)
                                    {
                                        dstBuf[ii] = tmpBuf[ii];
                                    }
                                    MainActivity.this.myHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            MainActivity.this.AfcState = dstBuf;
                                            MainActivity.this.onAfcState();
                                        }
                                    });
                                }
                            }
                            else if (tmpBuf[2] == 88 && tmpBuf[3] == 105 && tmpBuf[4] == 116)
                            {
                                MainActivity.this.myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.this.onExitCmd();
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        // Any read error counts as nothing read for this pass.
                        nRead = 0;
                    }
                }

                if (MainActivity.this.ls_info != null)
                {
                    try
                    {
                        int nAvail = MainActivity.this.ls_info.getInputStream().available();
                        if (nAvail > 256)
                        {
                            nAvail = 256;
                        }

                        nReadInfo = MainActivity.this.ls_info.getInputStream().read(tmpBuf, 0, nAvail);

                        if (nReadInfo > 0)
                        {
                            // Info packets are scanned byte by byte: 0x53 or 0x73 anywhere marks a
                            // saved message, 0x42 a received beacon. One packet can raise both,
                            // and each is posted once.
                            boolean bMessageFnd = false;
                            boolean bBeaconFnd = false;

                            for (int ii = 0; ii < nReadInfo; ii++)
                            {
                                if (tmpBuf[ii] == (byte) 0x53)
                                {
                                    bMessageFnd = true;
                                }
                                if (tmpBuf[ii] == (byte) 0x73)
                                {
                                    bMessageFnd = true;
                                }
                                if (tmpBuf[ii] == (byte) 0x42)
                                {
                                    bBeaconFnd = true;
                                }

                            }
                            if (bMessageFnd == true)
                            {
                                MainActivity.this.myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.this.onMessageSaved();
                                    }
                                });
                            }
                            if (bBeaconFnd == true)
                            {
                                MainActivity.this.myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.this.onBeaconReceived();
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        nReadInfo = 0;
                    }
                }

                if (MainActivity.this.ls_wf != null)
                {
                    try
                    {
                        // Up to 4096 bytes are read but only the first 2048 become pixels.
                        int nAvail = MainActivity.this.ls_wf.getInputStream().available();
                        if (nAvail > 4096)
                        {
                            nAvail = 4096;
                        }

                        int nReadWf = MainActivity.this.ls_wf.getInputStream().read(wfBuff, 0, nAvail);

                        if (nReadWf > 0)
                        {

                            int xPos = nReadWf;
                            if (nReadWf > 2048) xPos = 2048;

                            // Scroll old waterfall image one line down
                            int ii, yi, yi1, yi2;
                            int iCol2;

                            // Rows 98 down to 0 are copied one row lower, starting from the bottom
                            // so no row is overwritten before it is copied; the old row 99 is
                            // dropped.
                            for (yi = 98; yi >= 0; yi--)
                            {
                                yi1 = yi * 2048;
                                yi2 = yi1 + 2048;
                                for (ii = 0; ii < 2048; ii++)
                                {
                                    MainActivity.this.waterFallPixels[yi2 + ii] = MainActivity.this.waterFallPixels[yi1 + ii];
                                }
                            }

                            // Add new color for top line

                            for (ii = 0; ii < xPos; ii++)
                            {
                                // Each byte is a palette index: a 432-byte line colours pixels
                                // 0..431, and the loop after it fills 432..2047 with palette entry
                                // 0.
                                int iByte = wfBuff[ii] & 0x000000FF;
                                MainActivity.this.waterFallPixels[ii] = MainActivity.this.iPalette[iByte];
                            }

                            iCol2 = MainActivity.this.iPalette[0];

                            for (; ii < 2048; ii++)
                            {
                                MainActivity.this.waterFallPixels[ii] = iCol2;
                            }

                            // One UI update is posted per waterfall line.
                            MainActivity.this.myHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MainActivity.this.onWfUpdated();
                                }
                            });

                        }

                        nReadWaterfall = nReadWf;
                    }
                    catch (Exception e1)
                    {
                    }
                }

                int nSleepTime = 10;

                // The loop pauses 10 ms after any data and 100 ms when all three sockets were
                // idle.
                if (nRead == 0 && nReadInfo == 0 && nReadWaterfall == 0)
                {
                    nSleepTime = 100;
                }

                try
                {
                    Thread.sleep(nSleepTime);
                }
                catch (InterruptedException e1)
                {
                    Log.e(LOGTAG, "sleep exception: ", e1);
                    e1.printStackTrace();
                }

            }

            Log.i(LOGTAG, "Thread stopping ...");

            // Cleared on exit so the next onResume starts a new thread.
            MainActivity.this.LoopRunningFlag = false;

        }

    }
}
