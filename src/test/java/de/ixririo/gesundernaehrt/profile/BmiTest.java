package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class BmiTest {

    private Activity bmi;

    @Before
    public void open() throws Exception {
        MainApplication.locked = false;
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("bmi://");
        bmi = Screens.next(main);
    }

    /** Types height and weight; returns the shown index and the result page. */
    private String[] enter(String cm, String kg) {
        ((TextView) bmi.findViewById(R.id.txtBodyheight)).setText(cm);
        ((TextView) bmi.findViewById(R.id.txtWeight)).setText(kg);
        // The result is read from the last HTML given to the WebView, so each call sees the page
        // produced by the edits just made.
        String page = shadowOf((WebView) bmi.findViewById(R.id.lblBMIResultText)).getLastLoadDataWithBaseURL().data;
        return new String[]{((TextView) bmi.findViewById(R.id.lblCalculatedBMI)).getText().toString(), page};
    }

    @Test
    public void indexAndTextFollowEveryEditAndInvalidInputShowsDashes() {
        assertEquals("BMI-Rechner", ((TextView) bmi.findViewById(R.id.lblLayerTitle)).getText().toString());
        String[] shown = enter("170", "65");
        // 65 / 1.70² = 65 / 2.89 ≈ 22.49, shown with one decimal place and a comma.
        assertEquals("22,5", shown[0]);
        assertTrue(shown[1], shown[1].contains("<h2>Normalgewicht</h2>") && shown[1].contains("<b>22,5</b>"));

        shown = enter("170", "95,5");
        // 95.5 / 2.89 ≈ 33.04, so the input "95,5" is read with the comma as the decimal
        // separator.
        assertEquals("33,0", shown[0]);
        assertTrue(shown[1].contains("<h2>Starkes Übergewicht</h2>"));

        shown = enter("170", "");
        assertEquals("--", shown[0]);
        // An empty weight leaves the result page empty while the index shows dashes.
        assertEquals("", shown[1]);
        bmi.findViewById(R.id.btnClose).performClick();
        assertTrue(bmi.isFinishing());
    }

    @Test
    public void categoriesChangeAtTheirBounds() {
        // At 100 cm the BMI equals the weight, so each string tests one bound directly: 18.5 is
        // still underweight, while 25 and 30 already start the next category.
        String[][] cases = {
                {"18.5", "<h2>Untergewicht</h2>"}, {"18.6", "<h2>Normalgewicht</h2>"},
                {"24.9", "<h2>Normalgewicht</h2>"}, {"25", "<h2>Übergewicht</h2>"},
                {"29.9", "<h2>Übergewicht</h2>"}, {"30", "<h2>Starkes Übergewicht</h2>"}};
        for (String[] c : cases) {
            String page = enter("100", c[0])[1];
            assertTrue(c[0] + " " + page, page.contains(c[1]));
        }
    }
}
