/*
 * Lists the steps of one goal, where the goal id arrives as the "_id" extra, under a header cut to
 * fit the screen width. Tapping a row or adding a step opens pathEdit with startActivityForResult.
 * fillData rebinds the list each time and scrolls to mStepId; it runs on create, on resume, after
 * each result and after a reset. Each creation deletes GoalStep.out, so a paste in pathEdit only
 * finds a step copied or cut after that point. mStepId survives recreation only when it is
 * positive.
 */
package co.taltetor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

public class pathsList extends ListActivity {

    private String goalHeader;
    private TextView mHeader;

    private String appDataDir;

    /**
     * Request codes that onActivityResult uses to tell a return from a new step apart from a
     * return from an edit.
     */
    private static final int ACTIVITY_CREATE_PATH = 3;
    private static final int ACTIVITY_EDIT_PATH = 4;

    private static final int STEP_MAX_LENGTH_ALERT = 70;

    private static final int HEADER_MAX_LENGTH = 38;
    private static final int HEADER_LAND_MAX_LENGTH = 65;

    private static final int STEP_LAND_MAX_LENGTH = 56;
    private static final int STEP_MAX_LENGTH = 33;

    private AlertDialog del_step_alert;
    private AlertDialog.Builder del_step_alert_builder;

    private AlertDialog reset_steps_alert;
    private AlertDialog.Builder reset_steps_alert_builder;

    /**
     * Taken from this activity's "_id" extra and passed on to pathEdit as "goal_id".
     */
    private Long mGoalId;
    /**
     * Row to scroll to; null means no selection.
     */
    private Long mStepId;

    private goalsDbAdapter mDbHelper;

    protected LogOutput mLogOutput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStepId = (savedInstanceState != null ?
                savedInstanceState.getLong("_id") : null);

        // onSaveInstanceState stores only positive ids, and getLong returns 0 when none was
        // stored, so 0 is turned back into "no selection".
        if (mStepId != null && mStepId == 0) mStepId = null;

        mLogOutput = new LogOutput();
        appDataDir = getApplicationInfo().dataDir;
        mDbHelper = new goalsDbAdapter(this);
        mDbHelper.open();
        // drop any step left over from an earlier copy or cut
        File goalstepFile = new File(appDataDir+ "/GoalStep.out");
        if (goalstepFile.exists()) goalstepFile.delete();

        setContentView(R.layout.path_list);

        Bundle extras = getIntent().getExtras();

        mHeader = (TextView) findViewById(R.id.path_header1);

        goalHeader = extras != null ? extras.getString("goal") : null;

        int maxHeaderLength = HEADER_MAX_LENGTH;

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (width > height) {
            maxHeaderLength = HEADER_LAND_MAX_LENGTH;
        }

        // For example, a 50-character header in portrait becomes its first 38 characters plus
        // "...", while a 20-character header is kept whole. Newlines are replaced after the cut.
        String goalHeaderChopped = goalHeader.substring(0, goalHeader.length() > maxHeaderLength ?
                maxHeaderLength : goalHeader.length());
        goalHeaderChopped = goalHeaderChopped.replace('\n', ' ');
        if (goalHeader.length() > maxHeaderLength) {
            goalHeaderChopped += "...";
        }

        mHeader.setText(goalHeaderChopped);

        mGoalId = (extras != null ? extras.getLong("_id") : null);

        fillData(false);

        Button addStepButton = (Button)this.findViewById(R.id.btnAddStep);
        addStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createStep();
            }
        });

        Button resetStepsButton = (Button)this.findViewById(R.id.btnDeleteAllSteps);
        resetStepsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetSteps();
            }
        });

        Button exitStepsButton = (Button)this.findViewById(R.id.btnExitStep);
        exitStepsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Confirming clears the goal's path, drops the selection and rebinds the list, so the
        // empty list is shown at once.
        reset_steps_alert_builder = new AlertDialog.Builder(this);
        reset_steps_alert_builder.setCancelable(false)
                .setPositiveButton(getString(R.string.help23),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                mDbHelper.resetPath(mGoalId);
                                mStepId = null;
                                fillData(false);
                            }
                        })
                        .setNegativeButton(getString(R.string.help24),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
    }

    /**
     * No "_id" extra is sent, so pathEdit reads step id 0 and inserts a new row.
     */
    private void createStep() {
        try
        {
            Intent i = new Intent(this, pathEdit.class);
            i.putExtra("goal", goalHeader);
            i.putExtra("goal_id", mGoalId);
            startActivityForResult(i, ACTIVITY_CREATE_PATH);
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
        }
    }

    private void editStep() {
        try
        {
            Intent i;
            i = new Intent(this, pathEdit.class);
            i.putExtra("goal", goalHeader);
            i.putExtra("goal_id", mGoalId);
            // mStepId was just set from the tapped row by onListItemClick.
            i.putExtra("_id", mStepId);
            startActivityForResult(i, ACTIVITY_EDIT_PATH);
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
        }
    }

    private void resetSteps()
    {
        // Rebuilt on each call, so the message quotes the full, uncut header.
        reset_steps_alert_builder.setMessage(getString(R.string.help15) + goalHeader + getString(R.string.help9));
        reset_steps_alert = reset_steps_alert_builder.create();
        reset_steps_alert.show();
    }

    /**
     * With selectLast set, the last row's id becomes mStepId before the scan. The scan then finds
     * the position of mStepId and scrolls that row 10 pixels from the top; a match on the third
     * row, for instance, calls setSelectionFromTop(2, 10). With no match the list keeps its
     * default position.
     */
    private void fillData(boolean selectLast) {
        try
        {
            Cursor stepsCursor = mDbHelper.fetchAllSteps(mGoalId);
            startManagingCursor(stepsCursor);

            String[] from = new String[] { "step",
                    "percent" };
            int[] to = new int[] { R.id.path_text1, R.id.path_text2 };

            SimpleCursorAdapter steps =
                    new SimpleCursorAdapter(this, R.layout.path_row, stepsCursor, from, to);
            setListAdapter(steps);

            if (selectLast && (stepsCursor.getCount() > 0)) {
                stepsCursor.moveToLast();
                mStepId = stepsCursor.getLong(stepsCursor.getColumnIndexOrThrow(
                        "_id"));
            }

            if (mStepId != null && mStepId != 0)
            {
                try
                {
                    int n = stepsCursor.getCount();
                    stepsCursor.moveToFirst();
                    int columnID = stepsCursor.getColumnIndexOrThrow("_id");
                    for (int i = 0; i < n; i++) {
                        if (mStepId == stepsCursor.getLong(columnID)) {
                            getListView().setSelectionFromTop(i, 10);
                            return;
                        }
                        stepsCursor.moveToNext();
                    }
                }
                catch (Exception e)
                {
                    mLogOutput.logStackTrace(e);
                }
            }
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The id supplied to a row click is the cursor's "_id" column, which is the step's row id.
        mStepId = id;
        editStep();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The system calls onActivityResult before onResume, and onResume's fillData(false) keeps
        // the mStepId chosen here, so the selection survives both refreshes.
        if (requestCode == ACTIVITY_CREATE_PATH) {
            // pathEdit returns RESULT_OK for any non-empty text, and the step it just saved is
            // then selected as the last row. Empty text returns RESULT_CANCELED and keeps the
            // previous selection.
            if (resultCode == RESULT_OK)
            {
                fillData(true);
            }
            else
            {
                fillData(false);
            }
        }
        else if (requestCode == ACTIVITY_EDIT_PATH)
        {
            // The edited step keeps its id, so the same row stays selected.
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
        fillData(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only positive ids, which is what onCreate expects when it restores the selection.
        if (mStepId != null && mStepId > 0) outState.putLong("_id", mStepId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.path_list_menu, menu);
        return true;
    }

    /**
     * Options menu that mirrors the three buttons: add, reset and done.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean selResult = true;
        switch(item.getItemId()) {
            case R.id.step_add_id:
                createStep();
                break;
            case R.id.steps_reset_id:
                resetSteps();
                break;
            case R.id.path_list_done_id:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                selResult = super.onMenuItemSelected(featureId, item);
                break;
        }
        return selResult;
    }
}
