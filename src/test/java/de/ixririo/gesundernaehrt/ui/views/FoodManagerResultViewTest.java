/*
 * Draws FoodManagerResultView into a 400 × 300 bitmap using hand-built pages and a callback that
 * returns fixed portion counts per step. It then reads the view's touchPlaces, which map icon
 * rectangles to step numbers, and warningsToPlace to see which steps were warned. One test checks
 * how each step's rules decide its warning; the other checks which icons are coloured for a
 * portion count by sampling each icon's centre pixel.
 */
package de.ixririo.gesundernaehrt.ui.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import de.ixririo.gesundernaehrt.model.FoodManagerPage;
import de.ixririo.gesundernaehrt.model.Rule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodManagerResultViewTest {

    @Test
    public void rulesOfEachStepDecideItsWarning() {
        // p is the step's own count, sN the count of step N; "&" joins parts; "|" and a bad
        // operand make a rule malformed, so it never holds; the first holding rule decides.
        List<FoodManagerPage> pages = Arrays.asList(
                page(rule("p>2", "yes")),
                page(rule("s0>1&p<1", "yes")),
                page(rule("p<1|p>9", "yes"), rule("x>1", "yes"), rule("p>4", "no"), rule("p>0", "yes")));

        // Counts 3,0,5: step 0 has 3 > 2; step 1 has s0 = 3 > 1 and p = 0 < 1. Step 2 skips its
        // two malformed rules, and p > 4 holds with "no", so it is not warned.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1)), warnedSteps(draw(pages, "n#0,1,2", 3, 0, 5)));
        // Counts 1,0,1: 1 > 2 fails, s0 = 1 > 1 fails, and for step 2 p > 4 fails while p > 0
        // holds with "yes".
        assertEquals(new TreeSet<>(Arrays.asList(2)), warnedSteps(draw(pages, "n#0,1,2", 1, 0, 1)));
        // Counts 2,1,0: 2 > 2 fails, p = 1 < 1 fails, and with p = 0 neither p > 4 nor p > 0
        // holds, so no step is warned.
        assertEquals(new TreeSet<Integer>(), warnedSteps(draw(pages, "n#0,1,2", 2, 1, 0)));
    }

    @Test
    public void portionCountColoursTheFirstIconsOfARunAcrossRows() {
        // Two rows of two step-0 icons with a count of 3: the run colours both icons of the first
        // row and the first icon of the second.
        FoodManagerResultView view = draw(Arrays.asList(page()), "n#0,0|n#0,0", 3);
        List<Rect> icons = new ArrayList<>(view.touchPlaces.keySet());
        // Sorting by top, then left, puts the icons in reading order, row by row.
        Collections.sort(icons, (a, b) -> a.top != b.top ? a.top - b.top : a.left - b.left);
        List<Boolean> coloured = new ArrayList<>();
        for (Rect r : icons) {
            int c = bitmap.getPixel(r.centerX(), r.centerY());
            // An icon counts as coloured when its centre is clearly reddish: red exceeds green by
            // more than 50.
            coloured.add(Color.red(c) - Color.green(c) > 50);
        }
        assertEquals(Arrays.asList(true, true, true, false), coloured);
    }

    /**
     * Set by each draw and read by the colour test, so it always holds the most recent drawing.
     */
    private Bitmap bitmap;

    /**
     * portions are indexed by step number and serve both getPortionCount and getAllPortions.
     */
    private FoodManagerResultView draw(List<FoodManagerPage> pages, String structure, Integer... portions) {
        final List<Integer> counts = Arrays.asList(portions);
        FoodManagerResultView view = new FoodManagerResultView(RuntimeEnvironment.getApplication());
        view.allPages = pages;
        view.pyramideStructure = structure;
        view.callback = new FoodManagerResultView.FoodManagerResultViewCallback() {
            public void showHintForStep(int nr, String text, String title) {
            }

            public int getPortionCount(int nr) {
                return counts.get(nr);
            }

            public List<Integer> getAllPortions() {
                return counts;
            }
        };
        // Exact measure specs fix the view at 400 × 300 so that layout and drawing match the
        // bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return view;
    }

    private static Set<Integer> warnedSteps(FoodManagerResultView view) {
        Set<Integer> steps = new TreeSet<>();
        for (Rect r : view.warningsToPlace) steps.add(view.touchPlaces.get(r));
        return steps;
    }

    private static FoodManagerPage page(Rule... rules) {
        FoodManagerPage page = new FoodManagerPage();
        // Each page gets one icon so that the view has something to place for every step.
        page.foodIcons = Arrays.asList("data/obst.png");
        page.resultListsDecoded = Arrays.asList(rules);
        return page;
    }

    private static Rule rule(String logik, String warn) {
        Rule rule = new Rule();
        rule.logik = logik;
        rule.warn = warn;
        return rule;
    }
}
