/*
 * Edits one goal record (goal text, status text and grade) through goalsDbAdapter, and can set an
 * alarm broadcast for it. onCreate opens the database, takes the row id from saved state or the
 * intent extras, fills the fields and wires the buttons. The date and time pickers write an alert
 * line into the status text and set scheduleFlag; confirming, by button or by menu, saves,
 * schedules the alarm if a time was picked, sets the result and finishes. saveState inserts while
 * mGoalRowId is null or 0 and updates after that. It also runs on pause, on instance save, and
 * before delete or path editing, so those steps work on a stored row.
 */
package co.taltetor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class goalEdit extends Activity {
	
	/* constants */
	private static final int GOAL_MAX_LENGTH_ALERT = 45;
	private static final int GOAL_LAND_MAX_LENGTH = 50;

	/* private variables */
	private goalsDbAdapter mDbHelper;
    private EditText mGoalText;
    private EditText mStatusText;
    private TextView mGradeText;
    /**
     * Null or 0 means the goal has no row yet; saveState replaces it with the id from the first
     * successful insert.
     */
    private Long mGoalRowId;
	protected LogOutput mLogOutput;
	private Button deleteGoalButton;
	private AlertDialog.Builder del_goal_alert_builder;
	private AlertDialog del_goal_alert;
    private Button scheduleTimeButton;
    private Button scheduleDatelButton;
    /**
     * The date and time fields start at the current time in onCreate and seed the pickers; mMonth
     * is zero-based, as in Calendar.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Set by either picker; only when true does confirming call scheduleAlert.
     */
    private boolean scheduleFlag = false;
    
    /* constants */
    private static final int ACTIVITY_EDIT_GOAL=1;
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    private static final int ACTIVITY_EDIT_PATH = 5;

    /* grade context menu item ids */
    private static final int GRADE_AP = 1;
    private static final int GRADE_A = 2;
    private static final int GRADE_AM = 3;
    private static final int GRADE_BP = 4;
    private static final int GRADE_B = 5;
    private static final int GRADE_BM = 6;
    private static final int GRADE_CP = 7;
    private static final int GRADE_C = 8;
    private static final int GRADE_CM = 9;
    private static final int GRADE_D = 10;
    private static final int GRADE_0 = 11;
    private static final int GRADE_10 = 12;
    private static final int GRADE_20 = 13;
    private static final int GRADE_30 = 14;
    private static final int GRADE_40 = 15;
    private static final int GRADE_50 = 16;
    private static final int GRADE_60 = 17;
    private static final int GRADE_70 = 18;
    private static final int GRADE_80 = 19;
    private static final int GRADE_90 = 20;
    private static final int GRADE_100 = 21;
      
    private OnDateSetListener mDateSetListener =
    	       new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	           mYear = year;
    	           mMonth = monthOfYear;
    	           mDay = dayOfMonth;	        	   
	        	   updateDisplay();
	        	   scheduleFlag = true;
    	       }
    	   };    	   

    private OnTimeSetListener mTimeSetListener =
     	       new TimePickerDialog.OnTimeSetListener() {

				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	           mHour = hourOfDay;
    	           mMinute = minute;	        	   
	        	   updateDisplay();
	        	   scheduleFlag = true;
    	       }    	   
    	   };  	   
    	   
    /**
     * Activity calls this only the first time an id is shown and keeps the dialog after that, so
     * the pickers start at the field values held then; false makes the time picker use 12-hour
     * display. Any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
    	case TIME_DIALOG_ID:
    		return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
        }
        return null;
    }
    
    // replaces any previous alert line in the status text with the chosen date/time
    private void updateDisplay(){
    	String temp = mStatusText.getText().toString(); 
    	int ind = temp.indexOf("-Alert-");
    	// Cuts from the marker to the end and trims, which also removes the newline before it, so
    	// picking again leaves one alert line rather than piling them up.
    	if (ind > -1){
    		temp = temp.substring(0, ind).trim();
    		mStatusText.setText(temp);
    	}
		// Example: mMonth 2, mDay 9, mYear 2030, mHour 0, mMinute 5 gives "-Alert-   3-9-2030
		// 12:05 AM"; mHour 13 would give "01:05 PM".
		mStatusText.append(new StringBuilder().append("\n-Alert-   ")
        .append(mMonth + 1).append("-")
        .append(mDay).append("-")
        .append(mYear).append(" ")
        .append(pad(dayHour(mHour))).append(":")
        .append(pad(mMinute))
        .append(" ")
        .append(dayAM(mHour)));  

    }
    
    /**
     * Converts a 0–23 hour to 12-hour form: 0 becomes 12, 13 becomes 1, and 12 stays 12.
     */
    private static int dayHour(int h){
    	if (h == 0) return 12;
    	return (h > 12)? (h - 12) : h;
    }
    
    /**
     * Hour 12 counts as PM, so noon shows "12:00 PM" and midnight "12:00 AM".
     */
    private static String dayAM(int h){
    	return (h >= 12 ? "PM" : "AM");
    }

    /**
     * Pads to two digits: 7 becomes "07" and 15 stays "15".
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
    private void scheduleAlert(){
    	Calendar cal = Calendar.getInstance();
    	// set leaves the seconds and milliseconds of now in place, so the alarm fires within the
    	// chosen minute at the current second.
    	cal.set(mYear, mMonth, mDay, mHour, mMinute);
    	
    	Calendar current_cal = Calendar.getInstance();
    	// A chosen time that is not in the future schedules nothing.
    	if (current_cal.getTimeInMillis() < cal.getTimeInMillis()){
	    	Intent intent = new Intent(this, AlarmReceiver.class);
	    	intent.putExtra("_id", mGoalRowId);
	    	// Every goal uses request code 1 with the same target, so the intents compare equal.
	    	// The new alarm therefore replaces any earlier one, and FLAG_UPDATE_CURRENT puts this
	    	// goal's id into its extras.
	    	PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    	AlarmManager am=(AlarmManager)getSystemService(Activity.ALARM_SERVICE);
	    	am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    	}
	}    
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		mLogOutput = new LogOutput();
	    mDbHelper = new goalsDbAdapter(this);
	    mDbHelper.open();    
	    setContentView(R.layout.goal_edit);
	    // Seeds the picker fields with the current date and time, so confirming with only a date
	    // picked uses the present hour and minute.
	    Calendar calendar = Calendar.getInstance();
	    
	    mYear = calendar.get(Calendar.YEAR);
	    mMonth = calendar.get(Calendar.MONTH);
	    mDay = calendar.get(Calendar.DAY_OF_MONTH);
	    mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
	    
	    Button scheduleDateButton = (Button) findViewById(R.id.btnDate);
        scheduleDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
	    Button scheduleTimeButton = (Button) findViewById(R.id.btnTime);
        scheduleTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });	    
        
	    mGoalText = (EditText) findViewById(R.id.goal);
	    mStatusText = (EditText)findViewById(R.id.status);
	    mGradeText = (TextView)findViewById(R.id.grade);
	    // A long press on the grade view opens the grade menu built in onCreateContextMenu.
	    registerForContextMenu(mGradeText);	    	    
	    Bundle extras = getIntent().getExtras();
	    // Saved state comes before the intent extras. Bundle.getLong returns 0 for a missing key,
	    // and saveState treats 0 like null, so both mean a new goal.
	    mGoalRowId = savedInstanceState != null ? savedInstanceState.getLong("_id") 
	            								: null;
	    if (mGoalRowId == null){
	        mGoalRowId = extras != null ? extras.getLong("_id") 
	                						: null;
	    }
		
	    populateFields();

        deleteGoalButton = (Button)findViewById(R.id.btnDeleteGoal);
        deleteGoalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteGoal();
			}
        });    
        
        // Built once with fixed buttons; deleteGoal sets the message before each create.
        del_goal_alert_builder = new AlertDialog.Builder(this);
        del_goal_alert_builder.setCancelable(false)
               .setPositiveButton(getString(R.string.help23), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	// Deletes by the id that deleteGoal's saveState has just made sure exists.
                	mDbHelper.deleteGoal(mGoalRowId);
           	        finish();
                   }
               })
               .setNegativeButton(getString(R.string.help24), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });            
	    
        final Button confirmButton = (Button) findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// saveState runs first, so the alarm of a new goal carries its new row id.
               		int res = saveState();
                	if (scheduleFlag){
                		scheduleAlert();  
                	}
	                setResult(res);
	                finish();
                }
        });
        

		final Button editPathButton = (Button) findViewById(R.id.btnEditPath);
	    editPathButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				editPath();
			}
		});		
        
	}
	
	private void deleteGoal(){
		// This saves first, as editPath does, so a new goal has a row that Yes deletes and onPause
		// then only updates.
		saveState();
		try{
	    	Cursor goal = mDbHelper.fetchGoal(mGoalRowId);
	    	startManagingCursor(goal);
	    	int col_ind_goal = goal.getColumnIndexOrThrow("goal");
	    	String goalHeader = goal.getString(col_ind_goal);
			// Only a header that was cut gets "...".
			if (goalHeader.length() > GOAL_MAX_LENGTH_ALERT){ 
				goalHeader = goalHeader.substring(0, GOAL_MAX_LENGTH_ALERT) + "...";
			}
			// Newlines become spaces so the header reads as one line inside the message.
			goalHeader = goalHeader.replace('\n', ' ');
	    	// If fetching the goal throws, as when an empty new goal has no row, no dialog is
	    	// shown.
	    	del_goal_alert_builder.setMessage(getString(R.string.help8) + goalHeader + getString(R.string.help9));
		} catch (Exception e){
			mLogOutput.logStackTrace(e);
			return;
		}
		// A new dialog is created on each call so that it shows the message set just above.
		del_goal_alert = del_goal_alert_builder.create();                                                                      
		del_goal_alert.show();   
	}

	/**
	 * Empty goal text shows a toast and saves nothing. Otherwise it saves first, so pathsList gets
	 * a stored row id, and it passes the id and the current goal text.
	 */
	private void editPath(){
		if (mGoalText.getText().toString().equals("")){
			Context context = getApplicationContext();
			CharSequence text = getString(R.string.help13);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.setGravity(Gravity.CENTER, 0, 0); 
			toast.show();		    
		} else {
			saveState();
			try{
				Intent i = new Intent(this, pathsList.class);
				i.putExtra("_id", mGoalRowId);
				i.putExtra("goal", mGoalText.getText().toString());
		        startActivityForResult(i, ACTIVITY_EDIT_PATH);
		        
			} catch (Exception e){
				mLogOutput.logStackTrace(e);
			}
		}
	}


	
	/**
	 * Reads only a stored row (id above 0). If the fetch or a column lookup throws, the error is
	 * logged and the fields keep their text.
	 */
	private void populateFields() {
		if ((mGoalRowId != null)&&(mGoalRowId > 0)){
		    try{
		    	Cursor goal = mDbHelper.fetchGoal(mGoalRowId);
		    	startManagingCursor(goal);
		        mGoalText.setText(goal.getString(
		                goal.getColumnIndexOrThrow("goal")));
		        mStatusText.setText(goal.getString(
		                goal.getColumnIndexOrThrow("status")));
		        mGradeText.setText(goal.getString(
		                goal.getColumnIndexOrThrow("grade")));
		    } catch (Exception e){
		    	mLogOutput.logStackTrace(e);
    	    } 
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    saveState();
	    if ((mGoalRowId != null)&&(mGoalRowId > 0)){
	    	try{
	    		outState.putLong("_id", mGoalRowId);
			} catch (Exception e){
				mLogOutput.logStackTrace(e);
			}
	    }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    saveState();
	}

	@Override
	protected void onDestroy() {
	    // Closes the adapter opened in onCreate; database calls after this point would find it
	    // closed.
	    super.onDestroy();
	    mDbHelper.close();
	}

	@Override
	protected void onResume() {
	    // Reloads the fields from the database, which onPause has just written, including after
	    // returning from pathsList. It also runs after onCreate, so the fields are loaded twice on
	    // start.
	    super.onResume();
	    populateFields();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Adds the 21 grade items in display order, with ids 1 to 21 that onContextItemSelected
	    // maps back to the same strings.
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, GRADE_AP, 0, R.string.grade_ap);
	    menu.add(0, GRADE_A, 0, R.string.grade_a);
	    menu.add(0, GRADE_AM, 0, R.string.grade_am);
	    menu.add(0, GRADE_BP, 0, R.string.grade_bp);
	    menu.add(0, GRADE_B, 0, R.string.grade_b);
	    menu.add(0, GRADE_BM, 0, R.string.grade_bm);
	    menu.add(0, GRADE_CP, 0, R.string.grade_cp);
	    menu.add(0, GRADE_C, 0, R.string.grade_c);
	    menu.add(0, GRADE_CM, 0, R.string.grade_cm);
	    menu.add(0, GRADE_D, 0, R.string.grade_d);
	    menu.add(0, GRADE_0, 0, R.string.grade_0);
	    menu.add(0, GRADE_10, 0, R.string.grade_10);
	    menu.add(0, GRADE_20, 0, R.string.grade_20);
	    menu.add(0, GRADE_30, 0, R.string.grade_30);
	    menu.add(0, GRADE_40, 0, R.string.grade_40);
	    menu.add(0, GRADE_50, 0, R.string.grade_50);
	    menu.add(0, GRADE_60, 0, R.string.grade_60);
	    menu.add(0, GRADE_70, 0, R.string.grade_70);
	    menu.add(0, GRADE_80, 0, R.string.grade_80);
	    menu.add(0, GRADE_90, 0, R.string.grade_90);
	    menu.add(0, GRADE_100, 0, R.string.grade_100);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Only changes the shown grade; it reaches the database at the next saveState.
	    switch(item.getItemId()) {
	    case GRADE_AP:
	        mGradeText.setText(R.string.grade_ap);
	        return true;
	    case GRADE_A:
	        mGradeText.setText(R.string.grade_a);
	        return true;
	    case GRADE_AM:
	        mGradeText.setText(R.string.grade_am);
	        return true;
	    case GRADE_BP:
	        mGradeText.setText(R.string.grade_bp);
	        return true;
	    case GRADE_B:
	        mGradeText.setText(R.string.grade_b);
	        return true;
	    case GRADE_BM:
	        mGradeText.setText(R.string.grade_bm);
	        return true;
	    case GRADE_CP:
	        mGradeText.setText(R.string.grade_cp);
	        return true;
	    case GRADE_C:
	        mGradeText.setText(R.string.grade_c);
	        return true;
	    case GRADE_CM:
	        mGradeText.setText(R.string.grade_cm);
	        return true;
	    case GRADE_D:
	        mGradeText.setText(R.string.grade_d);
	        return true;
	    case GRADE_0:
	        mGradeText.setText(R.string.grade_0);
	        return true;
	    case GRADE_10:
	        mGradeText.setText(R.string.grade_10);
	        return true;	
	    case GRADE_20:
	        mGradeText.setText(R.string.grade_20);
	        return true;
	    case GRADE_30:
	        mGradeText.setText(R.string.grade_30);
	        return true;
	    case GRADE_40:
	        mGradeText.setText(R.string.grade_40);
	        return true;
	    case GRADE_50:
	        mGradeText.setText(R.string.grade_50);
	        return true;	   
	    case GRADE_60:
	        mGradeText.setText(R.string.grade_60);
	        return true;
	    case GRADE_70:
	        mGradeText.setText(R.string.grade_70);
	        return true;
	    case GRADE_80:
	        mGradeText.setText(R.string.grade_80);
	        return true;	
	    case GRADE_90:
	        mGradeText.setText(R.string.grade_90);
	        return true;	
	    case GRADE_100:
	        mGradeText.setText(R.string.grade_100);
	        return true;	
	    }
	    // Ids this activity did not add return false, so other handlers can take them.
	    return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.goal_edit_menu, menu);
	    return true;
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Delete, path and the two picker items share their button handlers; unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.goal_delete_id:
            deleteGoal();
            return true;
        case R.id.steps_id:
            editPath();
            return true;
        case R.id.goal_edit_done_id:
        	// Same sequence as the confirm button: save, alarm if a time was picked, then return
        	// the save result.
       		int res = saveState();
        	if (scheduleFlag){
        		scheduleAlert();  
        	}
            setResult(res);
            finish();
            return true; 
        case R.id.schedule_date_id:
            showDialog(DATE_DIALOG_ID);
            return true;
        case R.id.schedule_time_id:
            showDialog(TIME_DIALOG_ID);
            return true;            
       }
        return super.onMenuItemSelected(featureId, item);    	
    }

    @SuppressWarnings("null")
	private int saveState(){
        try{
        	String goal = mGoalText.getText().toString();
        	if (goal.equals("")){
        		return RESULT_CANCELED;
        	} else{
            	String status = mStatusText.getText().toString();
            	String grade = mGradeText.getText().toString();
            	// Null and 0 take the same insert path. An id of 0 or below from createGoal leaves
            	// mGoalRowId as it was, so the next save tries to insert again.
            	if (mGoalRowId == null){
            		long id = mDbHelper.createGoal(goal, status, grade);
            		if (id > 0) {
            			mGoalRowId = id;
            		}
            	} else if (mGoalRowId == 0){
            		long id = mDbHelper.createGoal(goal, status, grade);
            		if (id > 0) {
            			mGoalRowId = id;
            		}            		
            	} else {
            		mDbHelper.updateGoal(mGoalRowId, goal, status, grade);
            	}
        	}
    	} catch (Exception e){
    		mLogOutput.logStackTrace(e);
    	} 
    	return RESULT_OK;
    }	
}
