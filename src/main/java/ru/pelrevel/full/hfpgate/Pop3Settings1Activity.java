/*
 * Edits the first POP3 account's settings, stored in the hfpgate_settings preferences under keys
 * ending in 1. onResume loads stored values or defaults into the form. Apply saves and closes, and
 * Cancel just closes. Test saves first, then reads the settings back and runs a connection check
 * on a worker thread, which lists up to ten INBOX messages in the test view. When the check ends,
 * the worker posts through the handler to re-enable the button.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class Pop3Settings1Activity extends Activity
{
	public static final String LOGTAG = "hfpgatePop3Settings1Activity";
	/**
	 * Created along with the activity on the main thread, so its posts run on the UI thread.
	 */
	final Handler pop3SetHandler = new Handler();
	private Button testButton;
	private TextView tvTestProcess;
	private EditText etPop3Address;
	private EditText etPop3Port;
	private EditText etPop3Period;

	private EditText etPop3User;
	private EditText etPop3Password;

	private CheckBox cbUseTls;
	private CheckBox cbUseSsl;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pop3);

		tvTestProcess = findViewById(R.id.tvPop3Test);
		etPop3Address = findViewById(R.id.etPop3Address);
		etPop3Port = findViewById(R.id.etPop3Port);
		etPop3Period = findViewById(R.id.etPop3Period);

		etPop3User = findViewById(R.id.etPop3User);
		etPop3Password = findViewById(R.id.etPop3Password);

		cbUseTls = findViewById(R.id.cbPop3UseTls);
		cbUseSsl = findViewById(R.id.cbPop3UseSsl);

		Button cancelButton = findViewById(R.id.setPop3CancelrButton);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		testButton = findViewById(R.id.pop3TestButton);
		testButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				onTestButton();
			}
		});

		Button applyButton = findViewById(R.id.setPop3ApplyButton);
		applyButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				doSave();
				finish();
			}
		});

	}

	/**
	 * Normalises each field and writes the cleaned value back, so the form shows exactly what gets
	 * stored; then saves all seven values.
	 */
	private void doSave()
	{
		int iPop3Ssl;
		int iPop3Tls;
		int iPop3Port;
		int iPop3Period;
		String strPop3Address;
		String strPop3User;
		String strPop3Password;


		iPop3Tls = cbUseTls.isChecked() ? 1 : 0;
		iPop3Ssl = cbUseSsl.isChecked() ? 1 : 0;

		strPop3Address = etPop3Address.getText().toString().trim();
		etPop3Address.setText(strPop3Address);

		// Text without digits parses to 0 and is stored as port 0.
		iPop3Port = NativeLib.atoi(etPop3Port.getText().toString().trim());
		etPop3Port.setText("" + iPop3Port);

		iPop3Period = NativeLib.atoi(etPop3Period.getText().toString().trim());
		// Clamps the poll period to 30..1200: "10" becomes 30, "5000" becomes 1200, and text
		// without digits gives 0 and therefore 30.
		iPop3Period = iPop3Period < 30 ? 30 : iPop3Period;
		iPop3Period = iPop3Period > 1200 ? 1200 : iPop3Period;
		etPop3Period.setText("" + iPop3Period);

		strPop3User = etPop3User.getText().toString().trim();
		etPop3User.setText(strPop3User);

		strPop3Password = etPop3Password.getText().toString().trim();
		etPop3Password.setText(strPop3Password);

		// save values
		SharedPreferences settings = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("use_pop3_ssl1", iPop3Ssl);
		editor.putInt("use_pop3_tls1", iPop3Tls);
		editor.putInt("pop3_port1", iPop3Port);
		editor.putInt("pop3_period1", iPop3Period);
		editor.putString("pop3_address1", strPop3Address);
		editor.putString("pop3_password1", strPop3Password);
		editor.putString("pop3_user1", strPop3User);

		// commit writes synchronously, so the values are stored before checkGetMail reads them
		// back.
		editor.commit();
	}

	@Override
	protected void onResume()
	{
		String strPort;
		String strPop3Address;
		String strPop3User;
		String strPop3Password;

		super.onResume();
		Log.i(LOGTAG, "onResume ...");

		SharedPreferences settings = getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

		if (settings.getInt("use_pop3_ssl1", 0) != 0) cbUseSsl.setChecked(true);
		else cbUseSsl.setChecked(false);

		if (settings.getInt("use_pop3_tls1", 0) != 0) cbUseTls.setChecked(true);
		else cbUseTls.setChecked(false);

		// Defaults apply until the first save: port 995, period 300, user "user", password
		// "password".
		strPort = "" + settings.getInt("pop3_port1", 995);
		etPop3Port.setText(strPort);

		strPort = "" + settings.getInt("pop3_period1", 300);
		// The stored period is clamped again, so an out-of-range stored value still shows within
		// 30..1200.
		int iPeriod = NativeLib.atoi(strPort);
		iPeriod = iPeriod < 30 ? 30 : iPeriod;
		iPeriod = iPeriod > 1200 ? 1200 : iPeriod;
		etPop3Period.setText("" + iPeriod);

		strPop3Address = settings.getString("pop3_address1", "").trim();
		etPop3Address.setText(strPop3Address);

		strPop3User = settings.getString("pop3_user1", "user").trim();
		etPop3User.setText(strPop3User);

		strPop3Password = settings.getString("pop3_password1", "password").trim();
		etPop3Password.setText(strPop3Password);


	}


	private void onTestButton()
	{
		this.doSave();
		this.checkGetMail();
	}


	private void checkGetMail()
	{
		// The button stays disabled until the worker finishes, so test runs cannot overlap.
		testButton.setEnabled(false);
		MainActivity.SetTextView(tvTestProcess, "");


		SharedPreferences settings = this.getSharedPreferences("hfpgate_settings", MODE_PRIVATE);

		// Values come from preferences rather than the fields, so the test uses exactly what
		// doSave stored. They are final locals so the thread can capture them.
		final int iUseSsl = settings.getInt("use_pop3_ssl1", 0);
		final int iUseTls = settings.getInt("use_pop3_tls1", 0);
		final String strPort = "" + settings.getInt("pop3_port1", 995);
		final String strAddress = settings.getString("pop3_address1", "").trim();
		final String strUser = settings.getString("pop3_user1", "user").trim();
		final String strPassword = settings.getString("pop3_password1", "password").trim();


		// Network I/O runs off the main thread, where Android forbids it; enableTestButton runs
		// after checkInbox returns.
		final Thread checkThread = new Thread()
		{
			public void run()
			{
				checkInbox(strAddress, strPort, strUser, strPassword, (iUseSsl != 0), (iUseTls != 0));
				enableTestButton();
			}
		};
		checkThread.start();
	}

	void enableTestButton()
	{
		pop3SetHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				testButton.setEnabled(true);
			}
		});
	}


	/**
	 * Builds JavaMail properties under the pop3 or pop3s prefix, connects, then reports the INBOX
	 * count and the headers of at most ten messages. Exceptions are written to the test view, not
	 * rethrown.
	 */
	private void checkInbox(String strServer, String port, String username, String password, boolean bUseSSL, boolean bUseStartTTLS)
	{

		String strProtocol;
		String strBase;


		// Only SSL selects the pop3s property prefix and protocol; STARTTLS alone upgrades a plain
		// pop3 connection.
		if (bUseSSL) strBase = "mail.pop3s.";
		else strBase = "mail.pop3.";

		Properties prop = new Properties();

		prop.put("mail.debug", "true");
		prop.put("mail.host", strServer);
		prop.put(strBase + "host", strServer);
		prop.put(strBase + "port", port);
		// Timeouts are in milliseconds: 10 minutes to connect and 20 minutes per read.
		prop.put(strBase + "connectiontimeout", "600000");
		prop.put(strBase + "timeout", "1200000");
		// Turns off APOP, so the login does not use it.
		prop.put(strBase + "apop.enable", "false");

		if (bUseSSL) prop.put(strBase + "ssl.enable", "true");
		else prop.put(strBase + "ssl.enable", "false");

		if (bUseStartTTLS) prop.put(strBase + "starttls.enable", "true");
		else prop.put(strBase + "starttls.enable", "false");
		// Without SSL the login must not go out before STARTTLS has secured the connection.
		if (bUseStartTTLS && !bUseSSL) prop.put(strBase + "starttls.required", "true");

		if (bUseSSL)
		{
			prop.setProperty(strBase + "socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			// With fallback false, JavaMail does not retry over a plain socket when the SSL
			// factory fails.
			prop.setProperty(strBase + "socketFactory.fallback", "false");
			prop.setProperty(strBase + "socketFactory.port", port);
		}

		// A new session each time, so every test uses the settings just saved.
		Session session = Session.getInstance(prop);

		Store store = null;
		Folder inbox = null;
		// NoSuchProviderException extends MessagingException, so its catch comes first to report
		// it separately; the final Exception catch reports everything else.
		try
		{
			MainActivity.AppendStringToTextView(tvTestProcess, "Connecting please wait....\r\n");

			if (bUseSSL) strProtocol = "pop3s";
			else strProtocol = "pop3";

			store = session.getStore(strProtocol);

			// Host and port are passed again explicitly, with the port string parsed back to an
			// int by atoi.
			store.connect(strServer, NativeLib.atoi(port), username, password);

			MainActivity.AppendStringToTextView(tvTestProcess, "Connected to mail via " + strServer + "\r\n");

			MainActivity.AppendStringToTextView(tvTestProcess, "Getting INBOX...\r\n");
			inbox = store.getFolder("INBOX");
			// The close(false) calls later close the folder without expunging.
			inbox.open(Folder.READ_WRITE);

			// fetch messages
			Message messages[] = inbox.getMessages();
			MainActivity.AppendStringToTextView(tvTestProcess, "You have " + messages.length + " mails in your INBOX \r\n");


			// Only the first ten messages are listed: 25 messages give 25 in the count line but
			// just ten header blocks.
			int l = messages.length;
			if (l > 10)
				l = 10;
			for (int i = 0; i < l; i++)
			{
				Message message = messages[i];
				Address[] fromAddresses = message.getFrom();
				// getFrom can return null or an empty array, so the first address is used only
				// when one exists.
				String from = (fromAddresses != null && fromAddresses.length > 0) ? fromAddresses[0].toString() : null;
				Date sent = message.getSentDate();
				String subject = message.getSubject();

				if (from != null)
				{
					MainActivity.AppendStringToTextView(tvTestProcess, "From: " + from);
				}
				if (subject != null)
				{
					MainActivity.AppendStringToTextView(tvTestProcess, "\r\nSubject: " + subject);
				}
				if (sent != null)
				{
					MainActivity.AppendStringToTextView(tvTestProcess, "\r\nSent Date: " + sent);
				}
				MainActivity.AppendStringToTextView(tvTestProcess, "\r\n------------------------------\r\n");
			}

			inbox.close(false);
			store.close();

		} catch (NoSuchProviderException e)
		{
			MainActivity.AppendStringToTextView(tvTestProcess, "No provider for pop3(s) !!!! \r\n");
		} catch (MessagingException e)
		{
			MainActivity.AppendStringToTextView(tvTestProcess, "Exception: " + e.toString() + " !!!! \r\n");
		} catch (Exception e)
		{
			MainActivity.AppendStringToTextView(tvTestProcess, "Exception: " + e.toString() + " !!!! \r\n");
		} finally
		{
			// After a normal run both are already closed, so these checks skip them; they act only
			// when an exception left the folder open or the store connected. Errors from closing
			// here are ignored.
			try
			{
				if (inbox != null && inbox.isOpen()) inbox.close(false);
				if (store != null && store.isConnected()) store.close();
			} catch (MessagingException e)
			{
			}
		}
	}


}
