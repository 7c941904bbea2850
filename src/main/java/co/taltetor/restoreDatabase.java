/*
 * Lists the XML backups kept in the "You Advance" folder on external storage and restores the one
 * the user picks. onCreate opens the goals database, fills the list and prepares a reusable Yes/No
 * dialog. Tapping a row stores its name in filenameText and shows that dialog. Yes runs restore,
 * which imports the file through DatabaseAssistant, records the chosen name in the names table and
 * closes with RESULT_OK. The database opened in onCreate is closed in onDestroy.
 */
package co.taltetor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class restoreDatabase extends ListActivity {
	/**
	 * Folder scanned by fillNamesList and used again by restore to rebuild the full path of the
	 * chosen file.
	 */
	private static final String myDataDir = Environment.getExternalStorageDirectory()+ "/" + "You Advance";
	private static final int CANCEL_ID=Menu.FIRST;
	private DatabaseAssistant dbAssistant;
	private goalsDbAdapter mDbHelper;
	protected LogOutput mLogOutput;
	/**
	 * Set by onListItemClick before the dialog is shown, and read by restore once Yes is pressed.
	 */
	private String filenameText;
	private AlertDialog restore_goals_alert;
	private AlertDialog.Builder restore_goals_alert_builder;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLogOutput = new LogOutput();
		
	    mDbHelper = new goalsDbAdapter(this);
        // Kept open for the whole activity because restore writes through it after the import.
        mDbHelper.open();
        
        setContentView(R.layout.restore_database);
      	      
        fillNamesList();
        
		Button cancelButton = (Button) findViewById(R.id.btnRestoreCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
    			setResult(RESULT_OK);
				finish();
			}
        });
		
		// Built once with both buttons; onListItemClick adds the message for each chosen file and
		// creates a fresh dialog from it. Since it is not cancelable, the back key cannot dismiss
		// it, so the user must answer Yes or No.
		restore_goals_alert_builder = new AlertDialog.Builder(this);
		restore_goals_alert_builder.setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   restore();
		        	   setResult(RESULT_OK);
		        	   finish();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
	}
   
   /**
    * Shows the base names of files ending in .xml, matched in any letter case. fileName is sized
    * for every file but filled from the front, and fileNameLength counts the matches, so the copy
    * into fl drops the unused slots: for a.xml, notes.txt and b.XML, fl is {"a", "b"}. If the
    * folder is missing, listFiles returns null and no adapter is set.
    */
   private void fillNamesList(){
	    File dataDir = new File(myDataDir);
	    File[] lstFile = dataDir.listFiles();	
	    String[] fileName;
	    
	    if (lstFile != null) {	    
		    fileName = new String[lstFile.length];
		    for (int i=0; i<lstFile.length; i++){
		    	fileName[i] = "";
		    }
		    
		    int fileNameLength=0;
		    
		    try{
		    	String str;
			    for (int i=0; i<lstFile.length; i++){
			    	str = lstFile[i].getName();
			    	if (str.toUpperCase().endsWith(".XML"))
			        {
			         // lastIndexOf strips only the last extension, so goals.v2.xml is listed as
			         // goals.v2.
			         fileName[fileNameLength++] = str.substring(0, str.lastIndexOf("."));
			        }
			    }
			}
			catch(Exception ex)
			{
			} 

	        String[] fl = new String[fileNameLength];
	        for (int i=0;i<fileNameLength;i++) fl[i] = fileName[i];
	       
	        setListAdapter(new ArrayAdapter<String>(this, R.layout.restore_row, fl));
	    }    
   }
   
   
   private void restore(){
	   // An empty name does nothing.
	   if (filenameText.length() > 0){
			// The extension is added back in lower case.
			String fl = myDataDir + "/" + filenameText+".xml";
			dbAssistant = new DatabaseAssistant(this,mDbHelper,fl,false);
			// The file is imported through the open mDbHelper before the name is recorded below.
			dbAssistant.importData();
			
      	   try{			      				     
			        Cursor namesCursor = mDbHelper.fetchAllNames();
			        startManagingCursor(namesCursor);
		        
			        // If the names table has rows, the first row is renamed to the chosen file;
			        // otherwise a new row holding that name is created.
			        if (namesCursor.getCount() > 0 ){
						namesCursor.moveToFirst();
						
						int col_ind_name = namesCursor.getColumnIndexOrThrow("_id");
						// Falls back to id 1 if the id cannot be read, so the update still runs.
						long nameid = 1;
						
						try{
							nameid = namesCursor.getLong(col_ind_name);
						}
						catch(Exception e){
							mLogOutput.logStackTrace(e);
						}
							
						mDbHelper.updateName(nameid,filenameText);
			        }
			        else{
						mDbHelper.createFileName(filenameText);
					}
			      }
			      catch (IllegalArgumentException e){
			    	  // getColumnIndexOrThrow raises this when the cursor has no _id column; the
			    	  // error is logged and no name is recorded.
			    	  mLogOutput.logStackTrace(e);
			      }
        }
   }
   
   private void readFile(String fileName){
	    try{
	    	File fl = new File(fileName);
	    	byte [] mybytearray  = new byte [(int)fl.length()];
	        FileInputStream fise = new FileInputStream(fl);
	        BufferedInputStream bise = new BufferedInputStream(fise);
	        bise.read(mybytearray,0,mybytearray.length);
			String strToProcess = new String(mybytearray);			
	    }
	    catch (FileNotFoundException e) {
			mLogOutput.logStackTrace(e);
		}
		catch (IOException e) {
			mLogOutput.logStackTrace(e);
	    }

   
   }
  
   
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
	   super.onListItemClick(l, v, position, id);
	   
	   try{	   		   		   		   
		   Adapter adapter = getListAdapter();
		   Object item = adapter.getItem(position);
		   
		   // The adapter holds the strings built by fillNamesList, so toString gives the base
		   // name.
		   filenameText = item.toString();
	   }
	   catch(Exception ex){		  
		  mLogOutput.logStackTrace(ex);
		  // Without a name there is nothing to restore, so no dialog is shown.
		  return;
	   }
	   // The file name is placed between two string resources to form the question.
	   restore_goals_alert_builder.setMessage(getString(R.string.help17) + filenameText + getString(R.string.help18));
	   restore_goals_alert = restore_goals_alert_builder.create();
	   restore_goals_alert.show();
   }
   
   
   @Override
   protected void onDestroy() {
	   super.onDestroy();
	   // Closes the helper opened in onCreate.
	   mDbHelper.close();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);

       menu.add(Menu.NONE, CANCEL_ID, Menu.NONE, R.string.menu_cancel);      
       return true;
   }
   
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
       switch (item.getItemId()) {
	       case CANCEL_ID:
		   		// Finishes without calling setResult, unlike the Cancel button, which sets
		   		// RESULT_OK; the item is still passed to the superclass.
		   		finish();
		   		break;           
       }
       return super.onMenuItemSelected(featureId, item);
   }
}
