/*
 * Shows the goals stored through goalsDbAdapter as a list and lets the user open a goal for
 * editing or open its path list, and from the options menu add a goal, reset all goals, export to
 * XML, restore, or open zeta_calculator. On the first creation in a process it copies the bundled
 * sample XML asset into the app's folder on external storage if that file is absent. mGoalId is
 * the shared current-goal state: it is set by a list tap, by fillData(true) and from the saved
 * bundle, then used to scroll to the row and passed to child activities. Export runs saveDB, then
 * an optional overwrite prompt, then completeOutputFile.
 */
package co.taltetor;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class goalsList extends ListActivity {

	private EditText filenameText;

	/**
	 * Placeholders only; onCreate replaces both with localized strings before they are handed to
	 * the dialog, and their order fixes which tap index means edit goal (0) or edit path (1).
	 */
	private CharSequence[] action_items = { "first", "second" };
	protected LogOutput mLogOutput;
	
    private static final int ACTIVITY_CREATE_GOAL = 0;
    private static final int ACTIVITY_EDIT_GOAL = 1;
    /**
     * ACTIVITY_EDIT_PATH and ACTIVITY_RESTORE_DATABASE both equal 5, so a result from pathsList
     * reaches the restore branch of onActivityResult and just refreshes the list.
     */
    private static final int ACTIVITY_EDIT_PATH = 5;
    private static final int ACTIVITY_RESTORE_DATABASE=5;
    
	/**
	 * Built once when the class loads, from the external storage root at that moment.
	 */
	private static final String   myDataDir = Environment.getExternalStorageDirectory() + "/You Advance";
    private String filenameString;

	private static final String ASSET_SAMPLE_FILE = "Sample Goals and Steps.xml";
	
	private long mGoalId;

    private goalsDbAdapter mDbHelper;
    
	private DatabaseAssistant dbAssistant;
    
	private AlertDialog manage_goal_alert;
	private Builder manage_goal_alert_builder;
	
    private AlertDialog reset_goals_alert;
	private Builder reset_goals_alert_builder;
	
    private AlertDialog overwrite_file_alert;
	private Builder overwrite_file_alert_builder;
	
	/**
	 * Static, so it outlives recreation of this activity, and the sample copy is attempted only
	 * once per process.
	 */
	private static boolean firstTimeInSession = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Long lastGoalId = null;
        // getLong yields 0 when "_id" is absent, and onSaveInstanceState stores it only when it is
        // above 0, so a restored 0 means no goal is selected.
        if (savedInstanceState != null) {
        	lastGoalId = savedInstanceState
                    .getLong("_id");
        }
        if (lastGoalId != null  ) {
        	mGoalId = lastGoalId;
        }
        // Copy the sample goals file to external storage if it is missing, once per session.
        if (firstTimeInSession){
    		// load database resource if it is not there
    		if (Environment.getExternalStorageState().equals(
    				Environment.MEDIA_MOUNTED)) {
    			
    			// mkdir creates only the last folder level and its result is not checked; a failed
    			// create surfaces later as an IOException from createNewFile.
    			File dir = new File(myDataDir);
    			if (!dir.exists()) {
    				dir.mkdir();
    			}
    			
    			mLogOutput = new LogOutput("init");
    	    	
    			File sampleFile = new File(myDataDir + "/" + ASSET_SAMPLE_FILE);
    	        // An existing sample file is never overwritten, so changes the user made to it
    	        // survive.
    	        if (!sampleFile.exists()) {
    	            AssetManager assetManager = getAssets();
    	            BufferedReader in = null;
    	            BufferedOutputStream out = null;
    	            try {
    	            	sampleFile.createNewFile();
    		            FileOutputStream fos = new FileOutputStream (sampleFile);
    		            out = new BufferedOutputStream(fos);
    	                in = new BufferedReader(new InputStreamReader(assetManager.open(ASSET_SAMPLE_FILE)));
                        StringBuilder inputBuffer = new StringBuilder();
    	                String line=null;
    	                
                        // Reading line by line and appending '\n' turns every line ending into
                        // '\n' and always ends the file with one; getBytes then encodes with the
                        // platform default charset.
                        while ((line = in.readLine()) != null) {
                            inputBuffer.append(line).append('\n');
                        }
                        byte[] inputByte = inputBuffer.toString().getBytes();
                        out.write(inputByte);
    	            } catch (IOException e) {
    	            	mLogOutput.logStackTrace(e);
    	            } finally {
    	                // Both streams are closed in finally whether or not the copy failed;
    	                // closeStream skips nulls and ignores close errors.
    	                closeStream(in);
    	                closeStream(out);
    	            }
    	        }
    		} else {
    			mLogOutput = new LogOutput("init");
    		}
    		firstTimeInSession = false;
    	}

        // The database must be open before fillData queries it; onDestroy closes it.
        mDbHelper = new goalsDbAdapter(this);
        mDbHelper.open();
        setContentView(R.layout.main);
        fillData(false);
        
        Button add_button = (Button) findViewById(R.id.btnAddGoal);
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	createGoal();
            }
        });

        filenameText = (EditText) findViewById(R.id.filename);

        // Only the builder is kept here; onListItemClick creates a new dialog from it on every
        // tap.
        manage_goal_alert_builder = new AlertDialog.Builder(this);
        manage_goal_alert_builder.setTitle(getString(R.string.help36));
        
        action_items[0] = getString(R.string.help34);
        action_items[1] = getString(R.string.help35);
            
        manage_goal_alert_builder.setItems(action_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item)
                {
                case 0:
                	manage_goal_alert.dismiss();
                    editGoal();
                    break;
                case 1:
                	manage_goal_alert.dismiss();
                    editPath();
                    break;
                }
            }
            
        });
        
		reset_goals_alert_builder = new AlertDialog.Builder(this);
		reset_goals_alert_builder.setMessage(getString(R.string.help4))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.help23), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    // After the reset the first row from fetchAllNames gets an empty name, so
		        	    // the filename box is cleared by fillData; nameid falls back to 1 if the
		        	    // id cannot be read, and mGoalId becomes 0 so no row is scrolled to.
		        	    mDbHelper.resetGoals();
		        	    Cursor namesCursor = mDbHelper.fetchAllNames();
		       			startManagingCursor(namesCursor);
		       			try {
		       				if (namesCursor.getCount() > 0) {
		       					namesCursor.moveToFirst();
		       					int col_ind_name = namesCursor
		       							.getColumnIndexOrThrow("_id");
		       					long nameid = 1;
		       					try {
		       						nameid = namesCursor.getLong(col_ind_name);
		       					} catch (Exception e) {
		       						mLogOutput.logStackTrace(e);
		       					}
		       					mDbHelper.updateName(nameid, "");
		       				}
		       			} catch (IllegalArgumentException e) {
		       				mLogOutput.logStackTrace(e);
		       			}
		       			mGoalId = 0;
		        	    fillData(false);
		               }
		       })
		       .setNegativeButton(getString(R.string.help24), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		reset_goals_alert = reset_goals_alert_builder.create();

		overwrite_file_alert_builder = new AlertDialog.Builder(this);
		// No message is set here because it names the target file; saveDB sets it and creates the
		// dialog each time.
		overwrite_file_alert_builder
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.help23), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   completeOutputFile();
		           }
		       })
		       .setNegativeButton(getString(R.string.help24), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });

    }
    
    /**
     * Looks up the goal text for mGoalId and passes it with the id to pathsList; if the lookup
     * throws, goal stays "" and the activity still starts.
     */
    private void editPath()
	{
    	try {
    		String goal = "";
    		try {
        		Cursor m_goalCursor = mDbHelper.fetchGoal(mGoalId);
        		startManagingCursor(m_goalCursor);

        		int col_ind_goal = m_goalCursor.getColumnIndexOrThrow("goal");
        		
        		goal = m_goalCursor.getString(col_ind_goal);
        		
    		} catch (Exception e) {
    			mLogOutput.logStackTrace(e);
    		}
    		
    		
			Intent i = new Intent(this, pathsList.class);
	        i.putExtra("_id", mGoalId);
	        i.putExtra("goal", goal);
	        startActivityForResult(i, ACTIVITY_EDIT_PATH);
    	} catch (Exception e) {
    		mLogOutput.logStackTrace(e);
    	}
	}
    
    private void saveDB() {
    	
    	filenameString = filenameText.getText().toString();
    	// strip slashes
    	filenameString = filenameString.replace("/", "-");
    	filenameString = filenameString.replace("\\", "-");

    	// Only a name that is empty after the replacements is refused; a name of spaces passes.
    	if(filenameString.length() == 0) {
    		Context context = getApplicationContext();
    		CharSequence text = getString(R.string.help10);
    		int duration = Toast.LENGTH_LONG;
    		Toast toast = Toast.makeText(context, text, duration);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    	} else {
    		// Make sure filename end in xml
    		filenameString = myDataDir + "/" + filenameString;
    		// The check ignores case, so "Goals.XML" is kept as is while "Goals" becomes
    		// "Goals.xml".
    		if(!filenameString.toUpperCase().endsWith(".XML")) {
    			filenameString += ".xml";
    		}
    		
    		File myFile = new File(filenameString);
    		if (myFile.exists()) {
    			
                String fileName = filenameString;
                // Keeps only the part after the last '/', e.g. ".../You Advance/Goals.xml" gives
                // "Goals.xml" for the prompt text.
                int ind = fileName.lastIndexOf('/');
                if (ind > 0) {
                	fileName = fileName.substring(ind + 1);
                }

    			
		   		overwrite_file_alert_builder.setMessage(getString(R.string.help5) + fileName + getString(R.string.help6));
				overwrite_file_alert = overwrite_file_alert_builder.create();
				overwrite_file_alert.show();
    		} else {
    			completeOutputFile();
    		}
    	}
    }
    
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
    
    /**
     * Relies on filenameString holding the full path built by saveDB, so it runs only after
     * saveDB, directly or from the overwrite dialog. The raw text of the box, not the cleaned
     * path, is stored as the name: it updates the first names row, or creates one when the table
     * is empty.
     */
    private void completeOutputFile() {
		Context context = getApplicationContext();

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
        	
    		EditText filenameTextBox = (EditText) findViewById(R.id.filename);
    		
    		
    		Cursor namesCursor = mDbHelper.fetchAllNames();
   			startManagingCursor(namesCursor);
   			try {
   				if (namesCursor.getCount() > 0) {
   					namesCursor.moveToFirst();
   					int col_ind_name = namesCursor
   							.getColumnIndexOrThrow("_id");
   					long nameid = 1;
   					try {
   						nameid = namesCursor.getLong(col_ind_name);
   					} catch (Exception e) {
   						mLogOutput.logStackTrace(e);
   					}
   					mDbHelper.updateName(nameid, filenameTextBox.getText()
   							.toString());
   				} else {
   					mDbHelper.createFileName(filenameTextBox.getText()
   							.toString());
   				}
   			} catch (IllegalArgumentException e) {
   				mLogOutput.logStackTrace(e);
   			}

            		
			// exportData returns false on failure, which selects the failure toast; true selects
			// the success toast with the file name.
			dbAssistant = new DatabaseAssistant(this, mDbHelper, filenameString, true);
    		if (!dbAssistant.exportData()){
        		CharSequence text = getString(R.string.help19);
        		int duration = Toast.LENGTH_LONG;
        		Toast toast = Toast.makeText(context, text, duration);
          		toast.setGravity(Gravity.CENTER, 0, 0);
           		toast.show();
    		} else {
            	// tell user file was created
                int ind = filenameString.lastIndexOf('/');
                if (ind > 0) {
                	filenameString = filenameString.substring(ind + 1);
                }
        		CharSequence text = getString(R.string.help11) + filenameString;
        		int duration = Toast.LENGTH_LONG;
        		Toast toast = Toast.makeText(context, text, duration);
          		toast.setGravity(Gravity.CENTER, 0, 0);
           		toast.show();
    		}

        } else {
    		CharSequence text = getString(R.string.help7);
    		int duration = Toast.LENGTH_LONG;
    		Toast toast = Toast.makeText(context, text, duration);
      		toast.setGravity(Gravity.CENTER, 0, 0);
       		toast.show();
        }
    }
    
	/**
	 * listFiles returns null when the folder is missing or not a directory; an empty folder gives
	 * an empty array, so restoreDatabase still starts. mGoalId is cleared first because the
	 * restored data may not contain that id.
	 */
	private void restoreDB() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

    		File   dir = new File(myDataDir);
    		File[] lstFiles = dir.listFiles();
    		if (lstFiles == null) {
        		Context context = getApplicationContext();
        		CharSequence text = getString(R.string.help12);
        		int duration = Toast.LENGTH_LONG;
        		Toast toast = Toast.makeText(context, text, duration);
          		toast.setGravity(Gravity.CENTER, 0, 0);
           		toast.show();
    		} else {
    			mGoalId = 0;
    			try {
    				Intent i = new Intent(this, restoreDatabase.class);
    				startActivityForResult(i, ACTIVITY_RESTORE_DATABASE);
    			} catch (Exception e) {
    				mLogOutput.logStackTrace(e);
    			}
    		}
        } else {
    		Context context = getApplicationContext();
    		CharSequence text = getString(R.string.help7);
    		int duration = Toast.LENGTH_LONG;
    		Toast toast = Toast.makeText(context, text, duration);
      		toast.setGravity(Gravity.CENTER, 0, 0);
       		toast.show();
        }

	}
	/**
	 * Launched with ACTIVITY_CREATE_GOAL, so a RESULT_OK from it makes onActivityResult call
	 * fillData(true) and select the last goal.
	 */
	private void zetaCalculator_func()
	{
		try {
			Intent i = new Intent(this, zeta_calculator.class);
			startActivityForResult(i, ACTIVITY_CREATE_GOAL);
		} catch (Exception e) {
			mLogOutput.logStackTrace(e);
		}
	}
    
	/**
	 * Starts goalEdit without an "_id" extra, unlike editGoal.
	 */
	private void createGoal() {
		try {
			Intent i = new Intent(this, goalEdit.class);
			startActivityForResult(i, ACTIVITY_CREATE_GOAL);
		} catch (Exception e) {
			mLogOutput.logStackTrace(e);
		}
	}


	private void editGoal() {
		try {
			Intent i = new Intent(this, goalEdit.class);
			i.putExtra("_id", mGoalId);
			startActivityForResult(i, ACTIVITY_EDIT_GOAL);
		} catch (Exception e) {
			mLogOutput.logStackTrace(e);
		}
	}
	private void resetGoals() {
		// Ask the user to confirm resetting all goals
		reset_goals_alert.show();
	}

    /**
     * Puts the first stored name into the filename box, binds all goals to the rows, optionally
     * makes the last row current, then scrolls to the row whose _id equals mGoalId. Example: ids
     * 3, 7, 9 and mGoalId 7 give position 1, placed 10 pixels below the top. Any exception is
     * logged and ends the refresh early.
     */
    private void fillData(boolean selectLast) {
     try {
    	// first get "File Name"
    	Cursor namesCursor = mDbHelper.fetchAllNames();
		startManagingCursor(namesCursor);
        // The count check follows, so an empty names table leaves the box untouched.
        namesCursor.moveToFirst();
        if (namesCursor.getCount() > 0) {
        	EditText filenameTextBox = (EditText) findViewById(R.id.filename);
        	int col_ind_name = namesCursor.getColumnIndexOrThrow("name");
        	String filename = "";
        	try {
        		filename = namesCursor.getString(col_ind_name);
        	} catch (Exception e) {
    			mLogOutput.logStackTrace(e);
        	}
           	filenameTextBox.setText(filename);
        }

        // Get all of the rows from the database and create the item list
        Cursor goalsCursor = mDbHelper.fetchAllGoals();
        startManagingCursor(goalsCursor);

        String[] from = new String[] { "goal", "status", "grade" };
        int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3};
        
        // Now create an array adapter and set it to display using our row
        SimpleCursorAdapter goals =
            new SimpleCursorAdapter(this, R.layout.goals_row, goalsCursor, from, to);
        setListAdapter(goals);

        if (selectLast) {
            if (goalsCursor.getCount() > 0) { 
            		// The last row of fetchAllGoals is treated as the newest goal after a create.
            		goalsCursor.moveToLast();
            		mGoalId = goalsCursor.getLong(goalsCursor.getColumnIndexOrThrow("_id"));        
            }
        } 
        
		if (mGoalId > 0) {   
			try {
				Cursor thisGoalCursor = mDbHelper.fetchGoal(mGoalId);
				startManagingCursor(thisGoalCursor);
		        // Throws if the goal cannot be looked up, which skips the scroll loop.
		        thisGoalCursor.getColumnIndexOrThrow("goal");

		        int nRows = goalsCursor.getCount();
		        	goalsCursor.moveToFirst();
		        	int columnID = goalsCursor.getColumnIndexOrThrow("_id");
		        for (int i=0; i<nRows; i++) {
		        	long currentID = goalsCursor.getLong(columnID);
					if (mGoalId == currentID) {
			            ListView lv = getListView();
			            lv.setSelectionFromTop(i, 10);
			            break;
					} 
		        	goalsCursor.moveToNext();
		        }
			} catch (Exception e) {
				mLogOutput.logStackTrace(e);
			}
        }
      } catch (Exception e) {
			mLogOutput.logStackTrace(e);
      }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // With a SimpleCursorAdapter, id is the row's "_id" value, the same key fetchGoal and
        // goalEdit use.
        mGoalId = id;
        manage_goal_alert = manage_goal_alert_builder.create();
        manage_goal_alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ACTIVITY_CREATE_GOAL) {
        	// Only a successful create selects the last row; a cancel keeps the current selection.
        	if (resultCode == RESULT_OK) {
        		fillData(true);
        	} else {
        		fillData(false);
        	}
        } else if (requestCode == ACTIVITY_EDIT_GOAL) {
        	fillData(false);
        } else if (requestCode == ACTIVITY_RESTORE_DATABASE) {
        	fillData(false);
        }
     }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
    	// Refreshes on every return to the screen, so after a child activity the list is filled
    	// both here and in onActivityResult.
    	fillData(false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 0 is not saved, matching the check in onCreate.
        if (mGoalId > 0) {   
        	outState.putLong("_id", mGoalId);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.goals_list_menu, menu);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
	    boolean res = true;
	    // Each menu id maps to one action; unknown ids go to the superclass and return its result.
	    switch (item.getItemId()) {
	    case R.id.goal_add_id:
	    	createGoal();
	        break;
	    case R.id.goals_reset_id:
	    	resetGoals();
	        break;
	    case R.id.backup_id:
	    	saveDB();
	        break;
	    case R.id.restore_id:
	    	restoreDB();
	        break;
	    case R.id.zeta_id:
	    	zetaCalculator_func();
	        break;
	    default:
        	res = super.onMenuItemSelected(featureId, item);
	    }
        return res;
	}
}
