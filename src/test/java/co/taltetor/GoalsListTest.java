/*
 * Checks the goal list's start and the ways out of it: how a stored goal row and the remembered
 * file name are shown, the copy of the bundled sample on the session's first start, Add by button
 * and menu, the tap dialog leading to the editor or the steps list, and reset. setUp stores one
 * goal with one step and a file name before any list starts, so each start() sees them as it is
 * created.
 */
package co.taltetor;

import static co.taltetor.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GoalsListTest {
    private goalsDbAdapter db;
    private long goalId;

    @Before
    public void setUp() throws Exception {
        mountCard();
        db = db();
        goalId = db.createGoal("Learn Spanish", "Lesson 3 done", "B+");
        db.createStep(goalId, "Buy a book", "100%");
        // The name the list shows in its filename field on start.
        db.createFileName("my goals");
    }

    private goalsList start() {
        return Robolectric.buildActivity(goalsList.class).setup().get();
    }

    @Test
    public void showsStoredGoalsAndTheRememberedFileName() {
        goalsList activity = start();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Passing no recycled view builds a fresh row, whose three text views show goal, status
        // and grade.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Learn Spanish", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("Lesson 3 done", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals("B+", ((TextView) row.findViewById(R.id.text3)).getText().toString());
        assertEquals("my goals", text(activity, R.id.filename));
    }

    @Test
    public void firstStartCopiesTheSampleFileAndKeepsOneAlreadyThere() throws Exception {
        File sample = new File(FOLDER, "Sample Goals and Steps.xml");
        start();
        // On the first start, the copy must match the bundled asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets", sample.getName()).toPath()),
                Files.readAllBytes(sample.toPath()));

        // mountCard empties the folder and resets the first-start flag; writing own content before
        // the second start shows that an existing file is kept, not overwritten.
        mountCard();
        Files.write(sample.toPath(), "mine".getBytes());
        start();
        assertEquals("mine", new String(Files.readAllBytes(sample.toPath())));
    }

    @Test
    public void addButtonAndMenuOpenTheGoalEditor() {
        goalsList activity = start();
        activity.findViewById(R.id.btnAddGoal).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(goalEdit.class.getName(), intent.getComponent().getClassName());
        // The button opens the editor without "_id", which is the new-goal case.
        assertFalse(intent.hasExtra("_id"));

        menu(activity, R.id.goal_add_id);
        assertEquals(goalEdit.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void tappingAGoalOffersEditGoalAndEditPath() {
        goalsList activity = start();
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(0);
        // Dialog item 0 is the edit-goal entry and item 1 the edit-path entry; the path intent
        // also carries the goal text.
        assertEquals(activity.getString(R.string.help34), shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        Intent edit = nextStarted(activity);
        assertEquals(goalEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(goalId, edit.getLongExtra("_id", 0));

        shadowOf(list).performItemClick(0);
        assertEquals(activity.getString(R.string.help35), shadowOf(dialog()).getItems()[1]);
        shadowOf(dialog()).clickOnItem(1);
        Intent path = nextStarted(activity);
        assertEquals(pathsList.class.getName(), path.getComponent().getClassName());
        assertEquals(goalId, path.getLongExtra("_id", 0));
        assertEquals("Learn Spanish", path.getStringExtra("goal"));
    }

    @Test
    public void resetAsksFirstAndYesEmptiesGoalsStepsAndFileName() {
        goalsList activity = start();
        menu(activity, R.id.goals_reset_id);
        assertEquals(activity.getString(R.string.help4), shadowOf(dialog()).getMessage().toString());
        // No leaves the one row. Yes then empties the list, removes the goal's steps and clears
        // the filename field.
        answer(false);
        assertEquals(1, activity.getListView().getAdapter().getCount());

        menu(activity, R.id.goals_reset_id);
        answer(true);
        assertEquals(0, activity.getListView().getAdapter().getCount());
        Cursor steps = db.fetchAllSteps(goalId);
        assertEquals(0, steps.getCount());
        assertEquals("", text(activity, R.id.filename));
    }
}
