/*
 * Drives the goal list's backup and restore menu items against a real database and a simulated
 * card folder. It checks the XML written, the files the restore screen lists, and what each
 * restore leaves in the goals and steps tables. setUp empties the folder and stores one goal with
 * two steps whose text holds XML special characters, then starts the goal list. The helpers type a
 * file name, pick menu items and open the restore screen from the intent the list started. goals()
 * reads the tables back as plain strings, so a whole state is compared in one assertion. The
 * restore helpers need the list started first, because the restore screen is built from the list's
 * next started intent.
 */
package co.taltetor;

import static co.taltetor.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.Menu;
import android.view.Window;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Holds an ampersand and angle brackets, so the backup test can see them escaped in the XML
     * and the restore test can see them come back unchanged.
     */
    private static final String GOAL = "Fish & <chips>";
    private goalsDbAdapter db;
    private goalsList list;
    /**
     * Kept from the last openRestore, so a test can hand the restore screen's result back to the
     * list with the same intent.
     */
    private Intent restoreIntent;

    @Before
    public void setUp() throws Exception {
        // Runs before the list starts: it empties the folder and marks the next list as the
        // session's first, so the list's start copies the sample file that the empty-name test
        // expects to find alone.
        mountCard();
        db = db();
        // Status "half done" and grade "C" reappear in the string goals() builds after a restore
        // of this data.
        long id = db.createGoal(GOAL, "half done", "C");
        db.createStep(id, "salt > pepper", "50%");
        db.createStep(id, "vinegar", "0%");
        list = Robolectric.buildActivity(goalsList.class).setup().get();
    }

    private void backup(String name) {
        // The typed name sits in the list's filename field, which the backup item then reads, so
        // the field is set before the menu is picked.
        type(list, R.id.filename, name);
        menu(list, R.id.backup_id);
    }

    private restoreDatabase openRestore() {
        menu(list, R.id.restore_id);
        // Pops the intent queued by the restore item, so the screen is built with the same extras
        // the app gave it.
        restoreIntent = nextStarted(list);
        return Robolectric.buildActivity(restoreDatabase.class, restoreIntent).setup().get();
    }

    /**
     * Opens a fresh restore screen on each call, so a test can restore twice without reusing a
     * finished activity.
     */
    private void restore(String name, boolean yes) {
        choose(name);
        answer(yes);
    }

    /** Picks the backup on a new restore screen, which asks whether to restore it. */
    private restoreDatabase choose(String name) {
        restoreDatabase screen = openRestore();
        ListAdapter files = screen.getListView().getAdapter();
        // Items are compared with the name as listed, without ".xml"; every matching position is
        // clicked.
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItem(i).equals(name)) shadowOf(screen.getListView()).performItemClick(i);
        }
        // The confirmation is the two resource strings with the chosen name between them.
        assertEquals(screen.getString(R.string.help17) + name + screen.getString(R.string.help18),
                shadowOf(dialog()).getMessage().toString());
        return screen;
    }

    /** Every goal with its steps, as "goal|status|grade: step percent, ...". */
    private List<String> goals() {
        List<String> all = new ArrayList<>();
        Cursor goals = db.fetchAllGoals();
        while (goals.moveToNext()) {
            // Column 1 is the goal, 2 the status and 3 the grade, and steps add columns 2 and 3.
            // The setUp data gives "Fish & <chips>|half done|C: salt > pepper 50% vinegar 0%".
            StringBuilder goal = new StringBuilder(goals.getString(1) + "|" + goals.getString(2) + "|" + goals.getString(3) + ":");
            Cursor steps = db.fetchAllSteps(goals.getLong(0));
            while (steps.moveToNext()) goal.append(" ").append(steps.getString(2)).append(" ").append(steps.getString(3));
            // Each goal's step cursor is closed inside the loop, so no cursor is left open per
            // goal.
            steps.close();
            all.add(goal.toString());
        }
        goals.close();
        return all;
    }

    private String fileName() {
        Cursor names = db.fetchAllNames();
        // Reads only the first stored row's column 1, so a name must have been stored before this
        // is called.
        names.moveToFirst();
        String name = names.getString(1);
        names.close();
        return name;
    }

    private static void write(String name, String text) throws Exception {
        // Writes straight into the card folder, bypassing the app, to make files the app never
        // wrote.
        Files.write(new File(FOLDER, name).toPath(), text.getBytes());
    }

    @Test
    public void backupWithAnEmptyNameWritesNothing() {
        // With an empty name, only the toast appears and the sample copied at list start stays the
        // only XML file.
        backup("");
        assertEquals(list.getString(R.string.help10), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"Sample Goals and Steps.xml"}, FOLDER.list((dir, name) -> name.endsWith(".xml")));
    }

    @Test
    public void backupWritesEveryGoalAndStepAndRemembersTheName() throws Exception {
        // The slash in "my/goals" becomes "my-goals.xml" on disk, while a newly started list still
        // shows "my/goals", so the remembered name is the typed one.
        backup("my/goals");
        assertEquals(list.getString(R.string.help11) + "my-goals.xml", ShadowToast.getTextOfLatestToast());
        String xml = new String(Files.readAllBytes(new File(FOLDER, "my-goals.xml").toPath()));
        // Expects "&" as "&amp;" and "<" and ">" as "&lt;" and "&gt;" inside single-quoted col
        // elements.
        assertTrue(xml, xml.contains("<col name='goal'>Fish &amp; &lt;chips&gt;</col><col name='status'>half done</col>"));
        assertTrue(xml, xml.contains("<col name='step'>salt &gt; pepper</col><col name='percent'>50%</col>"));
        assertTrue(xml, xml.contains("<col name='step'>vinegar</col>"));
        goalsList next = Robolectric.buildActivity(goalsList.class).setup().get();
        assertEquals("my/goals", text(next, R.id.filename));
    }

    @Test
    public void backupToAnExistingNameAsksAndNoKeepsTheFile() throws Exception {
        // A plain marker text, so reading it back unchanged proves No left the file alone.
        write("old.xml", "as it was");
        backup("old");
        assertEquals(list.getString(R.string.help5) + "old.xml" + list.getString(R.string.help6),
                shadowOf(dialog()).getMessage().toString());
        answer(false);
        assertEquals("as it was", new String(Files.readAllBytes(new File(FOLDER, "old.xml").toPath())));
    }

    @Test
    public void restoreListsBackupsAndYesReplacesGoalsAndStepsWithTheFiles() throws Exception {
        // Backs up the setUp data, then replaces the tables with one newer goal, so "before"
        // differs from what "saved" holds.
        backup("saved");
        // A non-XML file in the folder must not appear; the expected set has only the two XML
        // names without extension.
        write("notes.txt", "not a backup");
        db.resetGoals();
        db.createGoal("Newer goal", "", "A");
        List<String> before = goals();

        restoreDatabase screen = openRestore();
        Set<String> names = new TreeSet<>();
        ListAdapter files = screen.getListView().getAdapter();
        for (int i = 0; i < files.getCount(); i++) names.add(files.getItem(i).toString());
        assertEquals(Set.of("Sample Goals and Steps", "saved"), names);

        // No keeps the newer goal. Yes replaces it with the saved goal and both steps, and stores
        // "saved" as the file name.
        restore("saved", false);
        assertEquals(before, goals());
        restore("saved", true);
        assertEquals(List.of(GOAL + "|half done|C: salt > pepper 50% vinegar 0%"), goals());
        assertEquals("saved", fileName());
        // Hands RESULT_OK back to the list as the restore screen would; the list then shows the
        // one restored goal and the restored name.
        shadowOf(list).receiveResult(restoreIntent, Activity.RESULT_OK, null);
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("saved", text(list, R.id.filename));
    }

    @Test
    public void theSampleFileRestoresItsGoals() {
        // Uses only the sample copied at list start; it restores two goals, the first ending with
        // three steps.
        restore("Sample Goals and Steps", true);
        List<String> goals = goals();
        assertEquals(2, goals.size());
        assertTrue(goals.get(0), goals.get(0).endsWith(": Run 5 km without a stop 100% Run 10 km 60% Run 21 km 0%"));
    }

    @Test
    public void aForeignDatabaseOrTableLeavesNoGoals() throws Exception {
        // The database name points at another package's path, and the restore ends with no goals
        // at all, neither the setUp goal nor the file's row.
        write("foreign.xml", "<export-database name='/data/data/other.app/databases/x'><table name='goals'><row>"
                + "<col name='_id'>1</col><col name='goal'>g</col><col name='status'>s</col><col name='grade'>A</col>"
                + "</row></table></export-database>");
        restore("foreign", true);
        assertEquals(0, goals().size());

        // A goal is added first, so the second check shows that a file whose only table is not a
        // goals table also leaves no goals.
        db.createGoal("Kept until the restore", "", "");
        write("table.xml", "<export-database name='/data/data/co.taltetor/databases/youAdvanceData'>"
                + "<table name='secrets'><row><col name='_id'>1</col></row></table></export-database>");
        restore("table", true);
        assertEquals(0, goals().size());
    }

    @Test
    public void aBackupOfMoreThanFiveHundredGoalsRestoresWhole() throws Exception {
        // 501 goals, one past five hundred, with one step on the last; checking index 500 shows
        // the final row and its step arrived.
        StringBuilder xml = new StringBuilder("<export-database name='/data/data/co.taltetor/databases/youAdvanceData'><table name='goals'>");
        for (int i = 1; i <= 501; i++) {
            xml.append("<row><col name='_id'>" + i + "</col><col name='goal'>g" + i + "</col><col name='status'></col><col name='grade'>A</col></row>");
        }
        // The step's goal_id matches the last row's _id of 501, and its empty status gives
        // "g501||A: last 5%".
        write("many.xml", xml + "</table><table name='paths'><row><col name='goal_id'>501</col><col name='_id'>1</col>"
                + "<col name='step'>last</col><col name='percent'>5%</col></row></table></export-database>");
        restore("many", true);
        List<String> goals = goals();
        assertEquals(501, goals.size());
        assertEquals("g501||A: last 5%", goals.get(500));
    }

    @Test
    public void aBackupRemovedBeforeYesChangesNothing() throws Exception {
        // Has the app's database name but no tables; deleting it between the choice and Yes leaves
        // the tables as they were while the screen still finishes.
        write("gone.xml", "<export-database name='/data/data/co.taltetor/databases/youAdvanceData'></export-database>");
        List<String> before = goals();
        restoreDatabase screen = choose("gone");
        new File(FOLDER, "gone.xml").delete();
        answer(true);
        assertTrue(screen.isFinishing());
        assertEquals(before, goals());
    }

    @Test
    public void cancelClosesWithNoChange() {
        List<String> before = goals();
        restoreDatabase screen = openRestore();
        // Both the Cancel button and the option with id Menu.FIRST close the screen; each uses a
        // fresh screen because the first is already finishing.
        screen.findViewById(R.id.btnRestoreCancel).performClick();
        assertTrue(screen.isFinishing());
        restoreDatabase again = openRestore();
        again.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST, 0);
        assertTrue(again.isFinishing());
        assertEquals(before, goals());
    }

    @Test
    public void withoutStorageBackupAndRestoreSayItIsMissing() {
        // Marks storage removed after setUp mounted it; both menu items then show the same toast
        // and restore starts no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backup("any");
        assertEquals(list.getString(R.string.help7), ShadowToast.getTextOfLatestToast());
        // Cleared so the second toast check cannot pass on the backup's toast.
        ShadowToast.reset();
        menu(list, R.id.restore_id);
        assertEquals(list.getString(R.string.help7), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(list));
    }
}
