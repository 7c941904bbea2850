/*
 * Tests the steps list for one goal and the step editor it opens: header, listing, add, edit,
 * delete, delete all, copy, cut and paste. setUp stores two goals, the first with steps A, B and C
 * at 10% and the second with one step. It reaches the steps list as a user would, tapping row 0
 * and the dialog's second item, so the list holds the intent the goal list built. steps() reads a
 * goal's steps in cursor order as "text percent", which the copy and cut tests use to see where a
 * pasted step lands.
 */
package co.taltetor;

import static co.taltetor.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathsTest {
    /**
     * 47 characters, so the header cuts it, while the delete-all message shows it whole.
     */
    private static final String GOAL = "Get fit enough to climb the highest hill around";
    private goalsDbAdapter db;
    private long goalId;
    private long otherGoalId;
    private pathsList paths;

    @Before
    public void setUp() throws Exception {
        mountCard();
        db = db();
        goalId = db.createGoal(GOAL, "", "");
        for (String step : new String[] {"A", "B", "C"}) db.createStep(goalId, step, "10%");
        // A second goal with its own step shows that delete all touches only the listed goal.
        otherGoalId = db.createGoal("Other", "", "");
        db.createStep(otherGoalId, "Other step", "0%");
        goalsList list = Robolectric.buildActivity(goalsList.class).setup().get();
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(dialog()).clickOnItem(1);
        paths = Robolectric.buildActivity(pathsList.class, nextStarted(list)).setup().get();
    }

    private List<String> steps(long goal) {
        List<String> texts = new ArrayList<>();
        Cursor c = db.fetchAllSteps(goal);
        while (c.moveToNext()) texts.add(c.getString(2) + " " + c.getString(3));
        c.close();
        return texts;
    }

    /** Opens the step at the list position as a tap does. */
    private pathEdit open(int position) {
        // Each call builds a new editor from the intent of the tapped position.
        shadowOf(paths.getListView()).performItemClick(position);
        return Robolectric.buildActivity(pathEdit.class, nextStarted(paths)).setup().get();
    }

    @Test
    public void listsTheGoalsStepsUnderItsCutHeader() {
        // The header keeps the first 38 characters and adds "...".
        assertEquals(GOAL.substring(0, 38) + "...", ((TextView) paths.findViewById(R.id.path_header1)).getText().toString());
        ListView list = paths.getListView();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.path_text1)).getText().toString());
        assertEquals("10%", ((TextView) row.findViewById(R.id.path_text2)).getText().toString());
    }

    @Test
    public void addedStepWithPercentFromContextMenuIsStoredAndListed() {
        paths.findViewById(R.id.btnAddStep).performClick();
        Intent add = nextStarted(paths);
        pathEdit step = Robolectric.buildActivity(pathEdit.class, add).setup().get();
        type(step, R.id.step, "D");
        assertTrue(step.findViewById(R.id.percent).performLongClick());
        // Item 5 of the percent dialog stores "50%".
        shadowOf(dialog()).clickOnItem(5);
        step.findViewById(R.id.btnStepConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        // Handing the result back with the add intent refreshes the list to four rows, and the new
        // step is last.
        shadowOf(paths).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(4, paths.getListView().getAdapter().getCount());
        assertEquals("D 50%", steps(goalId).get(3));

        menu(paths, R.id.step_add_id);
        pathEdit empty = Robolectric.buildActivity(pathEdit.class, nextStarted(paths)).setup().get();
        // An empty step confirmed returns RESULT_CANCELED and stores nothing, so the count stays
        // at four.
        empty.findViewById(R.id.btnStepConfirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertEquals(4, steps(goalId).size());
    }

    @Test
    public void tappedStepOpensAndAChangeIsStored() {
        pathEdit step = open(1);
        assertEquals("B", text(step, R.id.step));
        type(step, R.id.step, "B changed");
        menu(step, R.id.step_edit_done_id);
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        assertEquals("B changed 10%", steps(goalId).get(1));
    }

    @Test
    public void deleteAsksWithTheStepTextAndYesRemovesIt() {
        pathEdit step = open(1);
        step.findViewById(R.id.btnDeleteStep).performClick();
        assertEquals(step.getString(R.string.help14) + "B" + step.getString(R.string.help9),
                shadowOf(dialog()).getMessage().toString());
        answer(true);
        assertEquals(List.of("A 10%", "C 10%"), steps(goalId));

        menu(paths, R.id.step_add_id);
        pathEdit unsaved = Robolectric.buildActivity(pathEdit.class, nextStarted(paths)).setup().get();
        // A step not yet saved has nothing to delete, so only a toast appears.
        menu(unsaved, R.id.step_delete_id);
        assertEquals(unsaved.getString(R.string.help22), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllAsksWithTheGoalTextAndRemovesOnlyThatGoalsSteps() {
        paths.findViewById(R.id.btnDeleteAllSteps).performClick();
        assertEquals(paths.getString(R.string.help15) + GOAL + paths.getString(R.string.help9),
                shadowOf(dialog()).getMessage().toString());
        answer(false);
        assertEquals(3, steps(goalId).size());
        menu(paths, R.id.steps_reset_id);
        answer(true);
        assertEquals(0, steps(goalId).size());
        assertEquals(0, paths.getListView().getAdapter().getCount());
        assertEquals(1, steps(otherGoalId).size());
    }

    @Test
    public void copyThenPastePutsTheCopyRightAfterTheCurrentStep() {
        pathEdit b = open(1);
        // With nothing copied, paste shows a toast.
        b.findViewById(R.id.btnPasteStep).performClick();
        assertEquals(b.getString(R.string.help16), ShadowToast.getTextOfLatestToast());

        // A copy made in one editor is pasted from another, so the copied step outlives its
        // editor; pasting on B puts the copy right after B.
        open(0).findViewById(R.id.btnCopyStep).performClick();
        open(1).findViewById(R.id.btnPasteStep).performClick();
        assertEquals(List.of("A 10%", "B 10%", "A 10%", "C 10%"), steps(goalId));
    }

    @Test
    public void cutRemovesTheStepAndPastePutsItBack() {
        pathEdit a = open(0);
        menu(a, R.id.step_cut_id);
        assertTrue(a.isFinishing());
        assertEquals(List.of("B 10%", "C 10%"), steps(goalId));
        // A result refreshes the list after the cut, so position 0 is B; pasting there puts A
        // after B.
        paths.onActivityResult(4, Activity.RESULT_OK, null);
        menu(open(0), R.id.step_paste_id);
        assertEquals(List.of("B 10%", "A 10%", "C 10%"), steps(goalId));
    }

    @Test
    public void exitAndDoneReturnOk() {
        // The Exit button and the done menu item both finish with RESULT_OK; the second list is
        // built from the same intent.
        paths.findViewById(R.id.btnExitStep).performClick();
        assertTrue(paths.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paths).getResultCode());
        pathsList again = Robolectric.buildActivity(pathsList.class, paths.getIntent()).setup().get();
        menu(again, R.id.path_list_done_id);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
