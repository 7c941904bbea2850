/*
 * Writes info-level messages and stack traces to a log file on external storage through one shared
 * java.util.logging Logger. All state is static: the String constructor checks that storage is
 * mounted, opens an appending FileHandler and sets sdcardPresent. The no-argument constructor does
 * nothing, so instances made with it log only after a String-constructed one has found storage.
 */
package co.taltetor;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

    public class LogOutput {
	private	static final String myDataDir = Environment.getExternalStorageDirectory() +
	                                            "/You Advance";
	private static final String	LOG_FILE_NAME = myDataDir + "/YouAdvance.log";
	private static FileHandler outHandler;
	private static boolean sdcardPresent = false;
	private static final Logger logger = Logger.getLogger("YouAdvanceInLifeLogger");
	
    public LogOutput(String init) {
	    // make sure sdcard is available to write this log to
	   	String extStorageState = Environment.getExternalStorageState();
    	// sdcardPresent is set before the handler opens, so it stays true even if opening fails.
    	if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
    		sdcardPresent = true;
    		try {
    			// Uses a limit of 10,000,000 bytes, one file and appending. Each call adds another
    			// handler to the shared logger.
    			outHandler = new FileHandler(LOG_FILE_NAME,10000000,1,true);
    			logger.addHandler(outHandler);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	} else {
    		sdcardPresent = false;
    	}
    }	
    
    public LogOutput() {
 
    }	
          
    public boolean logExists () {
    	File logFile = new File(LOG_FILE_NAME);
    	return logFile.exists();
    }
    	
    public void logMessage (String msg) {
    	if (sdcardPresent) {
   		    LogRecord record = new LogRecord(Level.INFO, msg);
   		    logger.log(record);
   	    }
    }
    	
    public void logStackTrace (Exception e) {
    	if (sdcardPresent) {
    		Writer result = new StringWriter();
    		PrintWriter printWriter = new PrintWriter(result);
    		e.printStackTrace(printWriter);
    		// The line of asterisks separates one trace from the next in the file.
    		String stacktrace = "\n\n**************************************************\n\n"+
    	                              result.toString();
    		printWriter.close();
    		LogRecord record = new LogRecord(Level.INFO, stacktrace);
    		logger.log(record);
    	}
    }	
}
