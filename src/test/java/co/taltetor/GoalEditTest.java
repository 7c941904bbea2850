/*
 * Exercises the goal editor as reached from the goal list: adding, editing, deleting, scheduling
 * an alert and opening a goal's steps. Each case is checked against the goals table through a real
 * adapter. setUp starts an empty goal list. addGoal and editGoal build the editor from the intent
 * the list started. editGoal first passes the list a result, so a goal stored after the list
 * started is at row 0. onlyGoal asserts exactly one stored row, so it also checks that nothing
 * extra was saved.
 */
package co.taltetor;

import static co.taltetor.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GoalEditTest {
    private goalsDbAdapter db;
    private goalsList list;

    @Before
    public void setUp() throws Exception {
        mountCard();
        db = db();
        list = Robolectric.buildActivity(goalsList.class).setup().get();
    }

    /** Opens the editor as the goal list's Add does. */
    private goalEdit addGoal() {
        list.findViewById(R.id.btnAddGoal).performClick();
        return Robolectric.buildActivity(goalEdit.class, nextStarted(list)).setup().get();
    }

    /** Opens the editor on the goal as the goal list's Edit goal does. */
    private goalEdit editGoal(long id) {
        // Passes a result to the list, so the goal created after the list started is at row 0.
        // Then tapping the row and the dialog's first item starts the editor.
        list.onActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(dialog()).clickOnItem(0);
        Intent intent = nextStarted(list);
        // The intent must carry the goal's id under "_id" before the editor is built from it.
        assertEquals(id, intent.getLongExtra("_id", 0));
        return Robolectric.buildActivity(goalEdit.class, intent).setup().get();
    }

    /** The only stored goal: its id, text, status and grade. */
    private String[] onlyGoal() {
        Cursor goals = db.fetchAllGoals();
        assertEquals(1, goals.getCount());
        goals.moveToFirst();
        // Columns 0 to 3 hold id, goal, status and grade, all read as strings, so the first stored
        // id compares as "1".
        String[] row = {goals.getString(0), goals.getString(1), goals.getString(2), goals.getString(3)};
        goals.close();
        return row;
    }

    @Test
    public void newGoalWithGradeFromContextMenuIsStored() {
        goalEdit editor = addGoal();
        type(editor, R.id.goal, "Read ten books");
        type(editor, R.id.status, "Two read");
        // A long press on the grade opens a list dialog, and item 3 stores "B+".
        assertTrue(editor.findViewById(R.id.grade).performLongClick());
        shadowOf(dialog()).clickOnItem(3);
        editor.findViewById(R.id.btnConfirm).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertArrayEquals(new String[] {"1", "Read ten books", "Two read", "B+"}, onlyGoal());

        // A second editor confirmed with empty fields returns RESULT_CANCELED; onlyGoal still
        // finds one row, so nothing was stored.
        goalEdit empty = addGoal();
        empty.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        onlyGoal();
    }

    @Test
    public void storedGoalIsUpdated() {
        long id = db.createGoal("Swim", "", "C");
        goalEdit editor = editGoal(id);
        assertEquals("Swim", text(editor, R.id.goal));
        type(editor, R.id.goal, "Swim 1 km");
        // The menu's done item saves like Confirm; status stays "" and grade stays "C".
        menu(editor, R.id.goal_edit_done_id);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertArrayEquals(new String[] {"" + id, "Swim 1 km", "", "C"}, onlyGoal());
    }

    @Test
    public void deleteAsksWithTheGoalTextAndYesRemovesGoalAndSteps() {
        String text = "Walk the whole coast path from one end to the other";
        long id = db.createGoal(text, "", "");
        db.createStep(id, "Buy boots", "0%");
        goalEdit editor = editGoal(id);
        editor.findViewById(R.id.btnDeleteGoal).performClick();
        // The goal text has 51 characters, so the message shows the first 45 plus "...". The
        // 15-character text in the next test appears whole.
        assertEquals(editor.getString(R.string.help8) + text.substring(0, 45) + "..." + editor.getString(R.string.help9),
                shadowOf(dialog()).getMessage().toString());
        // No keeps the goal; the menu's delete item then asks again, and Yes removes the goal and
        // its step.
        answer(false);
        onlyGoal();

        menu(editor, R.id.goal_delete_id);
        answer(true);
        assertTrue(editor.isFinishing());
        assertEquals(0, db.fetchAllGoals().getCount());
        assertEquals(0, db.fetchAllSteps(id).getCount());
    }

    @Test
    public void deletingANewGoalLeavesNoGoal() {
        list.findViewById(R.id.btnAddGoal).performClick();
        // The controller is kept, so the editor can be paused, stopped and destroyed after Yes.
        // The table is checked only after that, so nothing saved while closing may leave the new
        // goal behind.
        ActivityController<goalEdit> screen = Robolectric.buildActivity(goalEdit.class, nextStarted(list)).setup();
        goalEdit editor = screen.get();
        type(editor, R.id.goal, "Learn to juggle");
        editor.findViewById(R.id.btnDeleteGoal).performClick();
        assertEquals(editor.getString(R.string.help8) + "Learn to juggle" + editor.getString(R.string.help9),
                shadowOf(dialog()).getMessage().toString());
        answer(true);
        assertTrue(editor.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(0, db.fetchAllGoals().getCount());
    }

    /**
     * Presses a picker's positive button and runs the main looper, so its set listener has run
     * before the next step.
     */
    private static void pick(DialogInterface dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickedDateAndTimeScheduleAnAlarmThatReopensTheNewGoal() {
        goalEdit editor = addGoal();
        type(editor, R.id.goal, "Call the bank");
        // Next year, so the chosen moment is in the future whatever today is.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        editor.findViewById(R.id.btnDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 in the picker, so January 15 appears as "1-15-" and 21:05 as "09:05
        // PM".
        date.updateDate(year, 0, 15);
        pick(date);
        menu(editor, R.id.schedule_time_id);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 5);
        pick(time);
        String status = text(editor, R.id.status);
        assertEquals("-Alert-   1-15-" + year + " 09:05 PM", status.trim());

        // Confirm stores the goal and schedules the alarm; only the trigger's year and hour of day
        // are checked.
        editor.findViewById(R.id.btnConfirm).performClick();
        long id = Long.parseLong(onlyGoal()[0]);
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(year, when.get(Calendar.YEAR));
        assertEquals(21, when.get(Calendar.HOUR_OF_DAY));

        try {
            // Fires the alarm's pending intent as the alarm manager would; its checked exception
            // is rethrown as a test failure.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // After the looper runs, the app has started the editor with the stored goal's id, and an
        // editor built from that intent loads the goal text.
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(goalEdit.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("_id", 0));
        goalEdit reopened = Robolectric.buildActivity(goalEdit.class, opened).setup().get();
        assertEquals("Call the bank", text(reopened, R.id.goal));
    }

    @Test
    public void stepsNeedAGoalTextThenSaveAndOpenThePath() {
        goalEdit editor = addGoal();
        // With no goal text, the steps button shows a toast and starts nothing.
        editor.findViewById(R.id.btnEditPath).performClick();
        assertEquals(editor.getString(R.string.help13), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(editor));

        type(editor, R.id.goal, "Plant a garden");
        // The steps item stores the typed goal, found by onlyGoal, then starts the steps list with
        // its id and text.
        menu(editor, R.id.steps_id);
        long id = Long.parseLong(onlyGoal()[0]);
        Intent path = nextStarted(editor);
        assertEquals(pathsList.class.getName(), path.getComponent().getClassName());
        assertEquals(id, path.getLongExtra("_id", 0));
        assertEquals("Plant a garden", path.getStringExtra("goal"));
    }
}
