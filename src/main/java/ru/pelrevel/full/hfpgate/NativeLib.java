/*
 * Static helpers shared across the app. The native library is loaded once when the class is first
 * used, and the socket-send methods wrap the native call, turning strings into UTF-8 bytes first.
 * The lenient parsers pull the first number out of free text and return zero instead of throwing.
 * The TextView helpers post their updates to the UI thread.
 */
package ru.pelrevel.full.hfpgate;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib
{



	public static final String LOGTAG = "hfpgateNativeLib";

	/**
	 * Runs on first use of the class, so the native methods are bound before any wrapper calls
	 * them.
	 */
	static
	{
          System.loadLibrary( "nativelib" );

    }





	static native void sendBytesToUnixSocket( String strPath, byte[] bytes, int bytesCount);


	static native int getAndSaveIntj(int iCode, int iValue , int bDoSave);
	static native long getAndSaveLongj(int iCode, long lValue , int bDoSave);
    static native double getAndSaveDoublej(int iCode, double dValue , int bDoSave);




	/**
	 * Worked example: "ab" is encoded as 'a','b','0', and the last byte is then zeroed, so 3 bytes
	 * go out. If encoding throws, the fallback "???" is sent as "??" plus the zero byte.
	 */
	public static void sendAsciizToUnixSocket( String strPath, String sCmd )
	{
	byte[] byteArray;

		try
		{
		byteArray = (sCmd + "0" ).getBytes("UTF-8");
		} catch ( Exception e ) { byteArray=new byte[]{'?','?','?'};  }

	// the extra last byte becomes the zero terminator
	int l=byteArray.length;
	byteArray[l-1]=0;
   	sendBytesToUnixSocket( strPath, byteArray , l );
	}

	/**
	 * Sends the UTF-8 bytes with no terminator; an empty string sends nothing.
	 */
	public static void sendAsciiToUnixSocket( String strPath, String sCmd )
	{
	byte[] byteArray;

		try
		{
		byteArray = ( sCmd  ).getBytes("UTF-8");
		} catch ( Exception e ) { byteArray=new byte[]{'?','?','?'};  }

	int l=byteArray.length;
        if ( l < 1 ) return;
   	sendBytesToUnixSocket( strPath, byteArray , l );
	}



	// parses the first signed integer found in the string, 0 if none or on error
	public static int   atoi( String sDecimalCharSequence )
  	{
  	if(sDecimalCharSequence == null)return 0;
    if(sDecimalCharSequence.length() < 1)return 0;
    // The appended space means the digit scan always meets a non-digit, so the number ends inside
    // the string.
    String sDecimalCharSequenceWithTerminator= ( sDecimalCharSequence + " ");
    char tc;
    final int iBufLen = sDecimalCharSequenceWithTerminator.length();
    for(int b=0 ; b < iBufLen ; b++ )
    {
    tc=sDecimalCharSequenceWithTerminator.charAt(b);
    // The first sign or digit fixes where the number starts, with no later retry. So "a-b12"
    // parses just "-", fails and returns 0, while "port 995x" returns 995.
    if( (tc == '-') ||
        ( tc == '+')  ||
        ( (tc>='0') && (tc<='9') ) )
        {
        for(int e=b+1 ; e < iBufLen ; e++ )
            {
            tc=sDecimalCharSequenceWithTerminator.charAt(e);
            if( (tc<'0') || ( tc>'9') )
                {
                if( (e-b)<1 )return 0;
                try
                {
                // Values outside int range throw NumberFormatException and yield 0; for example
                // "99999999999" gives 0.
                return Integer.parseInt( sDecimalCharSequenceWithTerminator.substring(b,e));
                }
                catch (NumberFormatException nfe)
                 {  return 0; }
                }
            }
        return 0;
        }
    }
    return 0;
    }

	// parses the first signed long found in the string, 0 if none or on error
	public static long   atol( String sDecimalCharSequence )
  	{
  	if(sDecimalCharSequence == null)return 0L;
    if(sDecimalCharSequence.length() < 1)return 0L;
    String sDecimalCharSequenceWithTerminator= ( sDecimalCharSequence + " ");
    char tc;
    final int iBufLen = sDecimalCharSequenceWithTerminator.length();
    for(int b=0 ; b < iBufLen ; b++ )
    {
    tc=sDecimalCharSequenceWithTerminator.charAt(b);
    if( (tc == '-') ||
        ( tc == '+')  ||
        ( (tc>='0') && (tc<='9') ) )
        {
        for(int e=b+1 ; e < iBufLen ; e++ )
            {
            tc=sDecimalCharSequenceWithTerminator.charAt(e);
            if( (tc<'0') || ( tc>'9') )
                {
                if( (e-b)<1 )return 0L;
                try
                {
                // Same scan as atoi, so "99999999999" parses fine here; only values beyond long
                // range yield 0.
                return Long.parseLong( sDecimalCharSequenceWithTerminator.substring(b,e));
                }
                catch (NumberFormatException nfe)
                 {  return 0L; }
                }
            }
        return 0L;
        }
    }
    return 0L;
    }


    // parses the first floating point number found in the string, 0 if none or on error
    public static double   atod( String sDecimalCharSequence )
  	{
  	if(sDecimalCharSequence == null)return 0.0d;
    if(sDecimalCharSequence.length() < 1)return 0.0d;
    String sDecimalCharSequenceWithTerminator= ( sDecimalCharSequence + " ");
    char tc;
    final int iBufLen = sDecimalCharSequenceWithTerminator.length();
    for(int b=0 ; b < iBufLen ; b++ )
    {
    tc=sDecimalCharSequenceWithTerminator.charAt(b);
    if( (tc == '-') ||
        ( tc == '+')  ||
        ( (tc>='0') && (tc<='9') ) )
        {
        for(int e=b+1 ; e < iBufLen ; e++ )
            {
            tc=sDecimalCharSequenceWithTerminator.charAt(e);
            // Once a number has started, digits, '.', 'e', 'E' and signs all extend it, so
            // "t=1.5e3s" gives 1500.0. A malformed run such as "1-2" fails to parse and gives 0.0.
            // Since '.' cannot start a number, ".5" reads as 5.0.
            if( ( (tc>='0') && ( tc<='9') ) || ( tc=='.') || ( tc=='e') || ( tc=='E')  || ( tc=='-')|| ( tc=='+') )
                {

                continue;
                }

                try
                {
                return Double.parseDouble( sDecimalCharSequenceWithTerminator.substring(b,e) );
                }
                catch (NumberFormatException nfe)
                 {  return 0.0d; }

            }
        return 0.0d;
        }

    }
    return 0.0d;


    }



    /**
     * Ignores a null view; the post lets worker threads call it.
     */
    public static void AppendStringToTextView(final TextView tvOutput, final String strToAppend )
  	{
  		if(tvOutput == null)return;
		tvOutput.post(new Runnable()
		{
			@Override
			public void run() {tvOutput.append( strToAppend ); }
		});

	}

    /**
     * Replaces the whole text, posted to run on the UI thread.
     */
    public static void SetTextView(final TextView tvOutput, final String strToReplace )
  	{
		tvOutput.post(new Runnable()
		{
			@Override
			public void run() {tvOutput.setText(strToReplace ); }
		});
   	}

     /**
      * Shows at most the 2048 bytes returned by a single read call, decoded as US-ASCII. A missing
      * file, a read error or an empty file (read returns -1) shows an empty string, and the method
      * always returns 0.
      */
     public static int FileShow(String strFileNamePath, TextView tvFileName)
     {
     byte[] byteBuf=new byte[2048];
     int bytesRead;
     String buf;

        FileInputStream fis;
        try
        {
        fis = new FileInputStream(strFileNamePath);
        bytesRead = fis.read(byteBuf);
        fis.close();
        } catch (IOException e) { bytesRead=0;  }

        try
        {
            if(bytesRead > 0 )buf = new String( byteBuf , 0 , bytesRead ,"US-ASCII");
            else buf = "";

        } catch ( Exception e ) { buf="????????";  }
            if(tvFileName != null )AppendStringToTextView( tvFileName , buf );
            return 0;
        }



	/**
	 * If the thread is interrupted, prints the trace and returns early.
	 */
	public static void Sleep(int millis)
	{
	try
	{
		Thread.sleep(millis);
	}
	catch (InterruptedException e)
	{
		e.printStackTrace();
	}
	}

}
