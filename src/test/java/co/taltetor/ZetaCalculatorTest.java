/*
 * Robolectric tests for the zeta calculator screen, reached from the goals list's menu. setUp
 * creates one goal, opens the list, picks the zeta menu item and builds the calculator from the
 * started intent. The tests then type inputs into fields, click buttons and read the shown text
 * back as numbers.
 */
package co.taltetor;

import static co.taltetor.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZetaCalculatorTest {
    /**
     * Every result view id, which clearEmptiesEveryResult checks one by one after Clear.
     */
    private static final int[] RESULTS = {R.id.sum_re_im, R.id.eta_mod, R.id.zeta_value_re, R.id.zeta_value_im,
            R.id.zeta_mod, R.id.zeta_mod_center};
    private goalsList list;
    private Intent opened;
    private zeta_calculator zeta;

    @Before
    public void setUp() throws Exception {
        mountCard();
        // A single goal exists before the list starts, so the last test can expect an adapter
        // count of exactly 1.
        db().createGoal("Learn math", "", "");
        list = Robolectric.buildActivity(goalsList.class).setup().get();
        menu(list, R.id.zeta_id);
        opened = nextStarted(list);
        // Built from the captured intent, so the calculator starts exactly as the list launched
        // it.
        zeta = Robolectric.buildActivity(zeta_calculator.class, opened).setup().get();
    }

    private double number(int id) {
        // parseDouble throws NumberFormatException on empty or non-numeric text, which fails the
        // test.
        return Double.parseDouble(text(zeta, id));
    }

    private void calc(String sigma, String t, String count) {
        type(zeta, R.id.arg_re, sigma);
        type(zeta, R.id.arg_im, t);
        type(zeta, R.id.iter, count);
        // The click comes after all three fields are typed, so the calculation reads the new
        // inputs.
        zeta.findViewById(R.id.btnCalc).performClick();
    }

    @Test
    public void zetaMenuItemOpensTheCalculatorWithItsDefaults() {
        assertEquals(zeta_calculator.class.getName(), opened.getComponent().getClassName());
        assertEquals("0.5", text(zeta, R.id.arg_re));
        assertEquals("14.134725", text(zeta, R.id.arg_im));
        assertEquals("10000", text(zeta, R.id.iter));
    }

    @Test
    public void theDefaultsLieNearTheFirstZero() {
        zeta.findViewById(R.id.btnCalc).performClick();
        // The default imaginary part only approximates the first zero, hence a loose 0.01
        // tolerance.
        assertEquals(0, number(R.id.zeta_mod), 0.01);
        assertEquals(0, number(R.id.zeta_mod_center), 0.01);
    }

    @Test
    public void zetaOfTwoIsPiSquaredOverSix() {
        // The imaginary part is left empty, and the screen is expected to show "0.0" afterward.
        calc("2", "", "10000");
        assertEquals(Math.PI * Math.PI / 6, number(R.id.zeta_value_re), 1e-6);
        assertEquals(0, number(R.id.zeta_value_im), 1e-12);
        assertEquals("0.0", text(zeta, R.id.arg_im));
    }

    @Test
    public void inputsOutOfRangeFallBack() {
        // Non-numeric or zero counts revert to 10000, 2000000 is capped at 1000000, and a negative
        // real part resets to 0.5.
        calc("2", "0", "many");
        assertEquals("10000", text(zeta, R.id.iter));
        calc("2", "0", "0");
        assertEquals("10000", text(zeta, R.id.iter));
        calc("2", "0", "2000000");
        assertEquals("1000000", text(zeta, R.id.iter));
        calc("-1", "0", "10");
        assertEquals("0.5", text(zeta, R.id.arg_re));
    }

    @Test
    public void clearEmptiesEveryResult() {
        zeta.findViewById(R.id.btnCalc).performClick();
        assertFalse(text(zeta, R.id.zeta_mod).isEmpty());
        zeta.findViewById(R.id.btnClear).performClick();
        for (int id : RESULTS) assertEquals("", text(zeta, id));
    }

    @Test
    public void doneClosesCanceledAndTheGoalListStays() {
        zeta.findViewById(R.id.btnDone).performClick();
        assertTrue(zeta.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(zeta).getResultCode());
        // The canceled result is handed to the list by hand before the goal count is checked.
        shadowOf(list).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals(1, list.getListView().getAdapter().getCount());
    }
}
