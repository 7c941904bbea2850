/*
 * Edits one step of a goal's path: its text, and a percent value that is picked from a context
 * menu on the percent view. onCreate reads the goal header, the goal id and the step id, loads the
 * stored row through populateFields and wires the buttons. saveState writes the fields back on
 * pause, on instance save and on confirm. It inserts when the step id is 0 and updates when the id
 * is positive. Copy, cut and paste share the file GoalStep.out in the app data directory, which
 * holds two serialized strings: the step text, then the percent. Paste puts the saved step after
 * the current one by re-creating every later step.
 */
package co.taltetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class pathEdit extends Activity {

    private EditText mStepText;

    private TextView mPercentText;
    private TextView mHeader;

    /**
     * Goal that the step belongs to; it is -1 when the launching intent has no extras.
     */
    private Long mGoalId;
    /**
     * 0 means a step that has not been inserted yet, and a positive value is a stored row id. It
     * becomes null after a confirmed delete, and saveState then writes nothing.
     */
    private Long mStepId;

    /**
     * Directory that holds GoalStep.out, the one-step clipboard written by copy and cut and read
     * by paste.
     */
    private String appDataDir;

    private goalsDbAdapter mDbHelper;
    protected LogOutput mLogOutput;

    /**
     * Number of characters of step text shown in the delete confirmation before "..." is appended.
     */
    private static final int STEP_MAX_LENGTH_ALERT = 70;

    private static final int HEADER_MAX_LENGTH = 38;
    /**
     * Used instead of HEADER_MAX_LENGTH when the display is wider than it is tall.
     */
    private static final int HEADER_LAND_MAX_LENGTH = 65;

    private Button deleteStepButton;
    private AlertDialog del_step_alert;
    private AlertDialog.Builder del_step_alert_builder;

    private Button copyStepButton;
    private Button cutStepButton;
    private Button pasteStepButton;

    /**
     * Eleven consecutive item ids starting at Menu.FIRST, one per grade string;
     * onContextItemSelected maps each id back to the same string that labels it.
     */
    private static final int GRADE_0 = Menu.FIRST;
    private static final int GRADE_10 = Menu.FIRST + 1;
    private static final int GRADE_20 = Menu.FIRST + 2;
    private static final int GRADE_30 = Menu.FIRST + 3;
    private static final int GRADE_40 = Menu.FIRST + 4;
    private static final int GRADE_50 = Menu.FIRST + 5;
    private static final int GRADE_60 = Menu.FIRST + 6;
    private static final int GRADE_70 = Menu.FIRST + 7;
    private static final int GRADE_80 = Menu.FIRST + 8;
    private static final int GRADE_90 = Menu.FIRST + 9;
    private static final int GRADE_100 = Menu.FIRST + 10;

    /**
     * Carries a step's text and percent between the cursor and the clipboard file; only the two
     * strings are serialized, never the object itself.
     */
    public class goalStep {
        public String _step;
        public String _procent;
        public goalStep(String step, String procent) {
            _step = step;
            _procent = procent;
        }
    }

    /**
     * Ids come from the saved state first and from the launching intent second, so a recreated
     * screen keeps the row it was editing, including one that saveState inserted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogOutput = new LogOutput();
        appDataDir = getApplicationInfo().dataDir;

        mDbHelper = new goalsDbAdapter(this);
        mDbHelper.open();

        setContentView(R.layout.path_edit);

        mStepText = (EditText) findViewById(R.id.step);

        mPercentText = (TextView) findViewById(R.id.percent);
        registerForContextMenu(mPercentText);

        mHeader = (TextView) findViewById(R.id.step_header1);

        String goalHeader = null;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            goalHeader = extras.getString("goal");
        }

        int maxHeaderLength = HEADER_MAX_LENGTH;

        // For example, a 50-character header is cut to 38 characters plus "..." in portrait and
        // shown whole in landscape, where the limit is 65.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (width > height) {
            maxHeaderLength = HEADER_LAND_MAX_LENGTH;
        }

        // The launching intent must carry a "goal" string, because its length is read here with no
        // null check. Only a header that was cut gets "...".
        if (goalHeader.length() > maxHeaderLength) {
            goalHeader = goalHeader.substring(0, maxHeaderLength) + "...";
        }
        // Newlines are replaced only after the cut, so they count toward the length limit.
        goalHeader = goalHeader.replace('\n', ' ');

        mHeader.setText(goalHeader);

        // Bundle.getLong returns 0 for a missing key, so a saved state always yields a non-null
        // id.
        mGoalId = (savedInstanceState != null ?
                savedInstanceState.getLong("goal_id") : null);

        if (mGoalId == null) {
            Bundle factExtras = getIntent().getExtras();
            mGoalId = factExtras != null ? factExtras.getLong("goal_id") : -1;
        }

        mStepId = (savedInstanceState != null ?
                savedInstanceState.getLong("_id") : null);

        if (mStepId == null) {
            Bundle factExtras = getIntent().getExtras();
            // A launch for a new step carries no "_id" extra, so getLong gives 0; populateFields
            // then loads nothing and saveState inserts.
            mStepId = factExtras != null ? factExtras.getLong("_id") : null;
        }

        populateFields();

        deleteStepButton = (Button)this.findViewById(R.id.btnDeleteStep);
        deleteStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteStep();
            }
        });

        // Built once here; deleteStep sets the message before each show. Setting mStepId to null
        // before finish matters, because finish leads to onPause and saveState, which would
        // otherwise write the deleted row back.
        del_step_alert_builder = new AlertDialog.Builder(this);
        del_step_alert_builder.setCancelable(false)
                .setPositiveButton(getString(R.string.help23),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                mDbHelper.deleteStep(mGoalId, mStepId);
                                mStepId = null;
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.help24),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        copyStepButton = (Button)this.findViewById(R.id.btnCopyStep);
        copyStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuCopy();
            }
        });

        cutStepButton = (Button)this.findViewById(R.id.btnCutStep);
        cutStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuCut();
            }
        });

        pasteStepButton = (Button)this.findViewById(R.id.btnPasteStep);
        pasteStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPaste();
            }
        });

        Button confirmButton = (Button)this.findViewById(R.id.btnStepConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // saveState returns RESULT_CANCELED for empty text and RESULT_OK otherwise. On a
                // create, pathsList selects the last row only on RESULT_OK.
                int res = saveState();
                setResult(res);
                finish();
            }
        });
    }

    /**
     * Shows a confirmation that quotes the step, cut to STEP_MAX_LENGTH_ALERT characters. An empty
     * cursor shows a toast instead, and the dialog is never opened.
     */
    private void deleteStep()
    {
        try
        {
            Cursor step = mDbHelper.fetchStep(mGoalId, mStepId);
            startManagingCursor(step);
            if (step.getCount() > 0) {

                int col_ind_step = step.getColumnIndexOrThrow
                        ("step");

                String stepHeader = step.getString(col_ind_step);
                if (stepHeader.length() > STEP_MAX_LENGTH_ALERT) {
                    stepHeader = stepHeader.substring(0, STEP_MAX_LENGTH_ALERT) + "...";
                }
                stepHeader = stepHeader.replace('\n', ' ');

                del_step_alert_builder.setMessage(
                        getString(R.string.help14) +
                                stepHeader +
                                getString(R.string.help9));
            }
            else
            {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.help22);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        catch (IllegalArgumentException e){
            mLogOutput.logStackTrace(e);
        }
        // Also reached after a missing column was logged, in which case the dialog keeps whatever
        // message the builder last had.
        del_step_alert = del_step_alert_builder.create();
        del_step_alert.show();
    }

    /**
     * Runs in onCreate and again on every onResume. Because onPause has already saved the fields,
     * reloading them from the database does not lose edits.
     */
    private void populateFields() {
        if (mStepId > 0) {
            try
            {
                Cursor step = mDbHelper.fetchStep(mGoalId, mStepId);
                startManagingCursor(step);

                int col_ind_step = step.getColumnIndexOrThrow
                        ("step");
                int col_ind_percent = step.getColumnIndexOrThrow
                        ("percent");

                mStepText.setText(step.getString(col_ind_step));
                mPercentText.setText(step.getString(col_ind_percent));
            }
            catch (IllegalArgumentException e){
                mLogOutput.logStackTrace(e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving first turns a new step (id 0) into a stored row and records its real id, so the
        // recreated activity updates that row instead of inserting a second one.
        saveState();
        try
        {
            outState.putLong("goal_id", mGoalId);
            // A null mStepId makes this unboxing throw; the catch logs it, and goal_id is already
            // stored by then.
            outState.putLong("_id", mStepId);
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause writes the screen. After the first insert mStepId holds the new id, so later
        // pauses update the row rather than duplicate it.
        saveState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }

    /**
     * Writes the screen to the database: id 0 inserts, id > 0 updates, and a null id (after a
     * delete) writes nothing. It returns RESULT_CANCELED only for empty text and RESULT_OK in
     * every other case, failures included.
     */
    private int saveState() {

        try
        {

            String step = mStepText.getText().toString();

            // do not create comleatly empty record
            if (step.equals("")) return RESULT_CANCELED;

            String percent = mPercentText.getText().toString();

            // Checked after the empty-text test, so an emptied field after a delete still returns
            // RESULT_CANCELED.
            if (mStepId == null) return RESULT_OK;

            if (mStepId > 0) {
                mDbHelper.updateStep(mGoalId, mStepId, step, percent);
            } else {
                // A non-positive id from createStep leaves mStepId at 0, so the next save tries to
                // insert again.
                long id = mDbHelper.createStep(mGoalId, step, percent);
                if (id > 0) {
                    mStepId = id;
                }
            }
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
        }
        return RESULT_OK;
    }

    /**
     * Shown on a long press of mPercentText, which onCreate registers; it lists the eleven grades
     * in ascending order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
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

    /**
     * Only the view changes here; the chosen grade reaches the database on the next saveState.
     * Unknown ids return false so that other handlers can take them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selResult = true;
        switch(item.getItemId()) {
            case GRADE_0:
                mPercentText.setText(R.string.grade_0);
                break;
            case GRADE_10:
                mPercentText.setText(R.string.grade_10);
                break;
            case GRADE_20:
                mPercentText.setText(R.string.grade_20);
                break;
            case GRADE_30:
                mPercentText.setText(R.string.grade_30);
                break;
            case GRADE_40:
                mPercentText.setText(R.string.grade_40);
                break;
            case GRADE_50:
                mPercentText.setText(R.string.grade_50);
                break;
            case GRADE_60:
                mPercentText.setText(R.string.grade_60);
                break;
            case GRADE_70:
                mPercentText.setText(R.string.grade_70);
                break;
            case GRADE_80:
                mPercentText.setText(R.string.grade_80);
                break;
            case GRADE_90:
                mPercentText.setText(R.string.grade_90);
                break;
            case GRADE_100:
                mPercentText.setText(R.string.grade_100);
                break;
            default:
                selResult = false;
                break;
        }
        return selResult;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.step_edit_menu, menu);
        return true;
    }

    /**
     * Options menu that mirrors the buttons. Delete only opens the confirmation, while Done saves,
     * returns the result to the caller and finishes.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean selResult = true;
        int result = RESULT_OK;
        switch(item.getItemId()) {
            case R.id.step_delete_id:
                deleteStep();
                break;
            case R.id.step_copy_id:
                menuCopy();
                break;
            case R.id.step_cut_id:
                menuCut();
                break;
            case R.id.step_paste_id:
                menuPaste();
                break;
            case R.id.step_edit_done_id:
                result = saveState();
                setResult(result);
                finish();
                break;
            default:
                selResult = super.onMenuItemSelected(featureId, item);
                break;
        }
        return selResult;
    }

    /**
     * Copies the stored row, not the text on screen, so edits that have not been saved since the
     * last pause are not copied. On success the activity finishes; on an exception it logs and
     * stays open.
     */
    private void menuCopy() {
        try
        {
            Cursor step = mDbHelper.fetchStep(mGoalId, mStepId);
            startManagingCursor(step);
            if (step.getCount() > 0) {

                int col_ind_step = step.getColumnIndexOrThrow
                        ("step");
                int col_ind_percent = step.getColumnIndexOrThrow
                        ("percent");

                String currenrStep = step.getString(col_ind_step);
                String currentPercent = step.getString(col_ind_percent);

                goalStep mGoalStep = new goalStep(currenrStep, currentPercent);
                // FileOutputStream overwrites the file, so the clipboard holds one step at a time.
                // The text is written before the percent, and menuPaste reads them back in the
                // same order.
                FileOutputStream fos =
                        new FileOutputStream(appDataDir+"/GoalStep.out");
                ObjectOutputStream oos =
                        new ObjectOutputStream(fos);
                oos.writeObject(mGoalStep._step);
                oos.writeObject(mGoalStep._procent);

                oos.flush();
                oos.close();
                fos.close();
            }
            else
            {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.help22);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
            return;
        }
        finish();
    }

    /**
     * Works like menuCopy, but the row is deleted only after the file has been written; any
     * exception returns before the delete.
     */
    private void menuCut() {
        try
        {
            Cursor step = mDbHelper.fetchStep(mGoalId, mStepId);
            startManagingCursor(step);
            if (step.getCount() > 0) {

                int col_ind_step = step.getColumnIndexOrThrow
                        ("step");
                int col_ind_percent = step.getColumnIndexOrThrow
                        ("percent");

                String currenrStep = step.getString(col_ind_step);
                String currentPercent = step.getString(col_ind_percent);

                goalStep mGoalStep = new goalStep(currenrStep, currentPercent);
                FileOutputStream fos =
                        new FileOutputStream(appDataDir+"/GoalStep.out");
                ObjectOutputStream oos =
                        new ObjectOutputStream(fos);
                oos.writeObject(mGoalStep._step);
                oos.writeObject(mGoalStep._procent);

                oos.flush();
                oos.close();
                fos.close();
            }
            else
            {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.help22);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
            return;
        }
        mDbHelper.deleteStep(mGoalId, mStepId);
        finish();
    }

    /**
     * Needs the current step to exist in the database, since the pasted step goes after it. If the
     * file is missing or cannot be read, for example because nothing was copied since pathsList
     * last cleared it, a toast is shown and nothing changes.
     */
    private void menuPaste() {
        goalStep mGoalStep;
        try
        {
            Cursor step = mDbHelper.fetchStep(mGoalId, mStepId);
            startManagingCursor(step);
            if (step.getCount() > 0) {

                FileInputStream fis =
                        new FileInputStream(appDataDir+"/GoalStep.out");
                ObjectInputStream ois = new ObjectInputStream(fis);

                String st, pro;

                st = (String) ois.readObject();
                pro = (String) ois.readObject();

                mGoalStep = new goalStep(st, pro);

                ois.close();
                fis.close();
            }
            else
            {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.help22);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        catch (Exception e)
        {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.help16);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        Cursor stepsCursor;
        try
        {
            stepsCursor = mDbHelper.fetchAllSteps(mGoalId);
        }
        catch (Exception e)
        {
            mLogOutput.logStackTrace(e);
            return;
        }
        // A goal with no steps shows a toast and inserts nothing.
        if (stepsCursor.getCount() <= 0)
        {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.help21);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        else if (stepsCursor == null) mStepId = null;
        else
        {
            try
            {
                stepsCursor.moveToFirst();

                startManagingCursor(stepsCursor);

                int col_ind_step_id = stepsCursor.getColumnIndexOrThrow
                        ("_id");
                int col_ind_step = stepsCursor.getColumnIndexOrThrow
                        ("step");
                int col_ind_percent = stepsCursor.getColumnIndexOrThrow
                        ("percent");

                long currentStepId;
                String currenrStep, currentPercent;

                // Walks the rows from the first until it meets the current step. If the step is
                // never found, the loop stops at the last row with nothing inserted, and the
                // activity still finishes.
                while (true) {
                    currentStepId = stepsCursor.getLong(col_ind_step_id);
                    // mStepId is unboxed, so this compares row ids by value. For rows A, B, C with
                    // A current, the code creates P, then deletes and re-creates B and then C, so
                    // the creation order becomes A, P, B, C.
                    if (currentStepId == mStepId) {
                        // insert the pasted step, then re-create every following step
                        // so that the pasted one ends up right after the current step
                        mDbHelper.createStep(mGoalId, mGoalStep._step, mGoalStep._procent);
                        while (stepsCursor.isLast() == false) {
                            stepsCursor.moveToNext();
                            currentStepId = stepsCursor.getLong(col_ind_step_id);
                            currenrStep = stepsCursor.getString(col_ind_step);
                            currentPercent = stepsCursor.getString(col_ind_percent);
                            mDbHelper.deleteStep(mGoalId, currentStepId);
                            mDbHelper.createStep(mGoalId, currenrStep, currentPercent);
                        }
                        break;
                    }
                    else
                    {
                        if (stepsCursor.isLast()) break;
                        stepsCursor.moveToNext();
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                mLogOutput.logStackTrace(e);
            }
            // Runs even when a column lookup failed part way through the loop.
            finish();
        }
    }
}
