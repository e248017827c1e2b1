/*
 * Checks that Questionnaire.getApplyingRule returns the first rule in list order whose logik
 * expression holds for a list of points, or null when none holds. Each rule's id equals its logik
 * string, so every assertion names the expected winner.
 */
package de.ixririo.gesundernaehrt.model.Questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import de.ixririo.gesundernaehrt.model.Rule;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireRulesTest {

    @Test
    public void firstHoldingRuleWinsOverPointsOfIntroQuestionsAndResult() {
        // Points are intro, questions 1 and 2, result; p is their sum, sN the points at N.
        Questionnaire q = new Questionnaire();
        q.ruleList = new ArrayList<>();
        // Neither "x>1" nor "p>" wins in any case below, although both come first.
        for (String logik : new String[] {"x>1", "p>", "s1>2&s2>2", "s1=0|s2=0", "s1<=1&s2>=2", "p>3"}) {
            Rule rule = new Rule();
            rule.id = logik;
            rule.logik = logik;
            q.ruleList.add(rule);
        }

        // Both s1 and s2 equal 3; p>3 also holds (sum 6), but it comes later in the list.
        assertEquals("s1>2&s2>2", q.getApplyingRule(Arrays.asList(0, 3, 3, 0)).id);
        assertEquals("s1=0|s2=0", q.getApplyingRule(Arrays.asList(0, 3, 0, 0)).id);
        // The sum is 0+3+1+0 = 4 > 3, and no earlier rule holds.
        assertEquals("p>3", q.getApplyingRule(Arrays.asList(0, 3, 1, 0)).id);
        // The sum of 4 would also satisfy p>3, but list order decides.
        assertEquals("s1<=1&s2>=2", q.getApplyingRule(Arrays.asList(0, 1, 2, 1)).id);
        // The sum is 1, s1 is 2 and s2 is -1, so no rule holds.
        assertNull(q.getApplyingRule(Arrays.asList(0, 2, -1, 0)));
    }
}
