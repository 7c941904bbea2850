/*
 * Opens the goal editor when an alarm broadcast arrives and passes on the goal row id from the
 * "_id" extra. If that fails, for example when there are no extras, it shows a short toast
 * instead.
 */
package co.taltetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {
	
    private static final int ACTIVITY_EDIT_GOAL = 1;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		
    		Long mRowId = intent.getExtras().getLong("_id");
    		Intent alarmIntent = new Intent(context,goalEdit.class);
    		alarmIntent.putExtra("_id", mRowId);
			// Needed because the receiver's context is not an activity.
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmIntent);
    		
    	} catch (Exception e) {
    		Toast.makeText(context, "Received an alarm", Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
    	}
    	
    }
}
