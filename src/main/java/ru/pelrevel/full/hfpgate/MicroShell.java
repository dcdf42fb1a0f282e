/*
 * Runs an external command through Runtime.exec and collects what it prints. Exec resets the
 * shared state, starts one StreamGobbler thread per output stream, waits for the process and both
 * threads, then records the exit code and sets the volatile finished flag that other threads can
 * poll. Each gobbler reads its stream line by line. Depending on the constructor settings, it
 * echoes lines to System.out, posts them to a TextView on the UI thread and appends them to a
 * size-bounded StringBuffer. Both gobblers also bump one shared line counter.
 */
package ru.pelrevel.full.hfpgate;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell
{
	public final static int OUTPUT_PROCESS_BUFFER_LENGTH=0x2000;
	/**
	 * Set at 7/8 of the capacity: 0x2000 is 8192, so trimming starts once a buffer holds more than
	 * 7168 chars.
	 */
	public final static int OUTPUT_PROCESS_BUFFER_THRESHOLD= OUTPUT_PROCESS_BUFFER_LENGTH/8*7;
	/**
	 * Number of chars removed from the front per trim: 0x03FF is 1023, so a buffer of 7200 drops
	 * to 6177 before the next line is appended.
	 */
	public final static int OUTPUT_PROCESS_BUFFER_CUT= 0x03FF;

	private volatile boolean isFinished = false;
	/**
	 * Sentinel meaning no exit code yet; Exec and ClearFinished restore it.
	 */
	private int iRetVal = -9999999;
	/**
	 * Counts lines from stdout and stderr together, because both gobblers get this same instance.
	 */
	AtomicInteger aiStringCounter =new AtomicInteger();
	public StringBuffer sbStdOutput;
	public StringBuffer sbStdError;
	private TextView tvStdOutput;
	private TextView tvStdError;
	private boolean bUseStdOutputString;
	private boolean bUseStdErrorString;
	private boolean bDoStdOutputSystemPrint;
	private boolean bDoStdErrorSystemPrint;



	public MicroShell( TextView tvStdOutput, TextView tvStdError,
					   boolean bUseStdOutputString, boolean bUseStdErrorString ,
					   boolean bDoStdOutputSystemPrint , boolean bDoStdErrorSystemPrint,
					   boolean bDoStdOutputSeparateBuffer, boolean bDoStdErrorSeparateBuffer , boolean bDoOneSharedBuffer
					  )
	{

		// With one shared buffer both fields point at the same StringBuffer, so stdout and stderr
		// lines interleave in it and the separate-buffer flags are ignored. A null buffer turns
		// off collection for that stream.
		if( bDoOneSharedBuffer )
		{
			sbStdError=sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
		}
		else
		{


			if (bDoStdOutputSeparateBuffer)
			{
				sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			}
			else
			{
				sbStdOutput = null;
			}


			if (bDoStdErrorSeparateBuffer)
			{
				sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			}
			else
			{
				sbStdError = null;
			}
		}

		this.tvStdOutput=tvStdOutput;
		this.tvStdError=tvStdError;
		this.bUseStdOutputString=bUseStdOutputString;
		this.bUseStdErrorString=bUseStdErrorString;
		this.bDoStdOutputSystemPrint=bDoStdOutputSystemPrint;
		this.bDoStdErrorSystemPrint=bDoStdErrorSystemPrint;


	}


	private void Sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e){e.printStackTrace();}
	}

	public boolean IsFinished()
	{
	return this.isFinished;
	}


	public int GetExitVal()
	{
	return this.iRetVal;
	}

	public int GetStringCounter()
	{
		return this.aiStringCounter.get();
	}

	/**
	 * Resets the flag, exit value and counter but, unlike Exec, leaves the buffers' text in place.
	 */
	public void ClearFinished()
	{
		this.isFinished = false;
		this.iRetVal = -9999999;
		this.aiStringCounter .set(0);
	}


	/**
	 * Blocks the caller until the command exits and both streams are drained. Returns the exit
	 * code, or -9999 if starting or waiting throws; in that case GetExitVal still reports
	 * -9999999.
	 */
	public int Exec(String sExecString  )
	{
		this.isFinished = false;
		this.iRetVal = -9999999;
		this.aiStringCounter .set(0);

		if(this.sbStdOutput!=null)
			if( this.sbStdOutput.length() > 0 )
				sbStdOutput.setLength(0);

		if(this.sbStdError!=null)
			if( this.sbStdError.length() > 0 )
				sbStdError.setLength(0);

		try
		{
			// The single-string form splits the command on whitespace, so arguments containing
			// spaces need the array overload.
			Process process = Runtime.getRuntime().exec(sExecString);

			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR",bDoStdErrorSystemPrint , tvStdError , sbStdError, aiStringCounter );
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT",bDoStdOutputSystemPrint ,  tvStdOutput , sbStdOutput, aiStringCounter  );


			// The readers start before waitFor so the child never stalls on a full pipe. Joining
			// them afterwards ensures all output is collected before the finished flag is set.
			errorGobbler.start();
			outputGobbler.start();
			int retVal;

			retVal = process.waitFor();
			errorGobbler.join();
			outputGobbler.join();
			process.getOutputStream().close();

			this.isFinished = true;
			this.iRetVal=retVal;

			return iRetVal;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			this.isFinished = true;
			return -9999;
		}
    }

	/**
	 * Same sequence as Exec(String), but each array element reaches the process as one argument,
	 * with no splitting.
	 */
	public int Exec(String[] saExecString  )
	{
		this.isFinished = false;
		this.iRetVal = -9999999;
		this.aiStringCounter .set(0);

		if(this.sbStdOutput!=null)
			if( this.sbStdOutput.length() > 0 )
				sbStdOutput.setLength(0);

		if(this.sbStdError!=null)
			if( this.sbStdError.length() > 0 )
				sbStdError.setLength(0);


		try
		{
			Process process = Runtime.getRuntime().exec(saExecString);

			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR",bDoStdErrorSystemPrint , tvStdError , sbStdError, aiStringCounter );
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT",bDoStdOutputSystemPrint ,  tvStdOutput , sbStdOutput, aiStringCounter  );


			errorGobbler.start();
			outputGobbler.start();
			int retVal;

			retVal = process.waitFor();
			errorGobbler.join();
			outputGobbler.join();
			process.getOutputStream().close();

			this.isFinished = true;
			this.iRetVal=retVal;

			return iRetVal;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			this.isFinished = true;
			return -9999;
		}
    }


	/**
	 * Drains one process stream on its own thread; type only labels the lines echoed to
	 * System.out.
	 */
	class StreamGobbler extends Thread
	{
		InputStream is;
		String type;
		private TextView tvOutput;
		private StringBuffer sbOutput;
		private AtomicInteger stringCounter;
		private boolean doSystemPrint;

		StreamGobbler(InputStream is, String type, boolean doSystemPrint, TextView tvOutput,StringBuffer sbOutput, AtomicInteger stringCounter )
		{
			this.is = is;
			this.type = type;
			this.doSystemPrint=doSystemPrint ;
			this.tvOutput=tvOutput;
			this.sbOutput=sbOutput;
			this.stringCounter=stringCounter;
		}

		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				// readLine strips the line terminator, so a newline is added back for the TextView
				// and the buffer.
				while ((line = br.readLine()) != null)
				{
 					this.stringCounter.  incrementAndGet();

					if( this.doSystemPrint )
					System.out.println(type + "> " + line);

					if( this.tvOutput != null )
					{
						// Copied into a final local so the posted Runnable can capture it; the
						// append then runs on the UI thread.
						final String lineText = line + "\n";
						tvOutput.post(new Runnable()
						{
							@Override
							public void run() {

								tvOutput.append(lineText);
							}
						});
					}

					if( this.sbOutput != null )
					{
						// keep the buffer bounded by dropping its oldest part
						if( this.sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD )
						{
						// The cut is a fixed char count, so after a trim the buffer can start
						// partway through a line.
						this.sbOutput.delete( 0 , OUTPUT_PROCESS_BUFFER_CUT );
						}
						sbOutput.append( line + "\n" );
					}


				}
			}
			catch (IOException ioe)
	        {
	               ioe.printStackTrace();
	        }
			finally
			{
				// Closing in finally releases the pipe even when reading fails; errors from close
				// are ignored.
				try { is.close(); } catch (IOException e) { }
			}
		}
	}
}
