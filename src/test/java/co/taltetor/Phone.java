package co.taltetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** What the tests share: the phone's card, the app's database, its menus and dialogs. */
final class Phone {
    static final File CARD = new File("target/sdcard").getAbsoluteFile();
    static final File FOLDER = new File(CARD, "You Advance");

    /**
     * Mounts the card, with an empty "You Advance" folder, and makes the next goal list the first
     * of the session. The card stays at one path, since the app keeps it in static fields.
     */
    static void mountCard() throws Exception {
        CARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File[] files = FOLDER.listFiles();
        if (files != null) for (File f : files) f.delete();
        Field first = goalsList.class.getDeclaredField("firstTimeInSession");
        first.setAccessible(true);
        first.set(null, true);
    }

    static goalsDbAdapter db() {
        return new goalsDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /** Picks an item of the activity's options menu as inflated from its menu resource. */
    static void menu(Activity activity, int id) {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        idle();
    }

    /** Types the text into the activity's view, as the user would. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the latest dialog with Yes (true) or No (false). */
    static void answer(boolean yes) {
        dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Phone() {
    }
}
