/*
 * Drives the questionnaire screen end to end. Before each test, start unpacks the bundled content
 * and launches the app. The open helper hands a link to the main screen's active fragment and
 * builds the questionnaire activity from the intent that fragment started. The page helper finds a
 * page's view by the position of its question in the activity's static question list. One test
 * answers three questions and checks the text on the result page; the other checks that an unknown
 * questionnaire link raises an error dialog.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.ui.fragments.QuestionPageFragment;
import de.ixririo.gesundernaehrt.ui.views.QuestionnaireActivtiy;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /**
     * The launched main activity that every link is handed to; start sets it anew before each
     * test.
     */
    Activity main;

    @Before
    public void start() throws Exception {
        // The bundled content, as the first start installs it: the sync task installs it only if
        // it runs before the home screen creates the data directory, and it queues behind the
        // tasks earlier tests left.
        Application app = RuntimeEnvironment.getApplication();
        FileHelper.unzip(app, "content.zip", FileHelper.getDataDirectory(app));
        main = RunApp.launch();
    }

    @Test
    public void questionnaireFromLinkShowsTextOfFirstMatchingRule() throws Exception {
        // Page 0 is the introduction, so question nr sits at pager position nr and the result page
        // at position 4.
        QuestionnaireActivtiy q = open("fragebogen://1");
        assertTrue(RunApp.texts(page(q, 0)).contains("Einleitung"));

        // Three answers of 3 points each; the last one, given while the result page is alive,
        // makes the first rule "p>7" hold.
        for (int nr = 1; nr <= 3; nr++) {
            // Each nextPage is followed by settle so that the page change and the new page's view
            // have run before page looks the view up.
            q.nextPage(null);
            RunApp.settle(1000);
            View page = page(q, nr);
            assertTrue(RunApp.texts(page).contains("Frage " + nr));
            ((RadioGroup) page.findViewById(R.id.question_answers)).getChildAt(0).performClick();
        }
        q.nextPage(null);
        RunApp.settle(1000);
        View result = page(q, 4);
        assertTrue(RunApp.texts(result).contains("Ergebnis"));
        // The HTML is read from the last loadDataWithBaseURL call that the Robolectric shadow
        // recorded, not from rendering; it is also the failure message.
        String html = shadowOf((WebView) result.findViewById(R.id.questionnaire_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Sehr gut! Ihr Kind isst ausgewogen."));
    }

    @Test
    public void unknownQuestionnaireShowsErrorAlert() throws Exception {
        QuestionnaireActivtiy q = open("fragebogen://99");
        // The error appears as a dialog, so its texts are gathered from that dialog's decor view;
        // the whole list is printed if the check fails.
        List<String> texts = RunApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Fehler beim Aufbauen des Fragebogens!"));
    }

    private QuestionnaireActivtiy open(String link) throws Exception {
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink(link);
        // handleLink only requests the activity; getNextStartedActivity returns the Intent it
        // asked for, which is then built and brought to resumed by setup.
        Intent intent = shadowOf(main).getNextStartedActivity();
        QuestionnaireActivtiy q = Robolectric.buildActivity(QuestionnaireActivtiy.class, intent).setup().get();
        RunApp.settle(300);
        return q;
    }

    private static View page(QuestionnaireActivtiy q, int position) {
        for (Fragment f : q.getFragmentManager().getFragments()) {
            // Every fragment in the manager is cast to QuestionPageFragment, so any other fragment
            // there would throw ClassCastException.
            QuestionPageFragment p = (QuestionPageFragment) f;
            // A page whose view is null (one the pager has let go of) is skipped, so asking for
            // such a position ends in the AssertionError below.
            if (QuestionnaireActivtiy.questions.indexOf(p.question) == position && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }
}
