/*
 * Holds a questionnaire whose questions and result rules arrive as Base64-encoded JSON strings,
 * and picks the result rule that fits a set of answer points. transferStringData has to run first,
 * since it fills questionList and ruleList. getApplyingRule sums the points and passes each rule's
 * logik to checkRuleApplies, which splits it into comparisons for checkPartApplies; resolveOperand
 * turns each side of a comparison into a number.
 */
package de.ixririo.gesundernaehrt.model.Questionnaire;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.model.Rule;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Questionnaire implements Serializable {
    private static final String LOG_TAG_RULES = "Quest_rule_engine";
    public String titel;
    public String id;
    public String questionsData;
    public String resultList;

    public List<Question> questionList;
    public List<Rule> ruleList;

    public String einleitung;

    /**
     * Each block runs only while its source string is non-null and nulls it once parsed, so a
     * second call skips that block; exceptions are swallowed.
     */
    public void transferStringData() {
        if (questionsData != null) {
            Type collectionType = new TypeToken<List<Question>>() {}.getType();
            try {
                String jsonString = new String(Base64.decode(questionsData.getBytes(), Base64.DEFAULT));
                Gson gson = new Gson();
                questionList = gson.fromJson(jsonString, collectionType);
                questionsData = null;

                for (Question q: questionList) {
                    q.transferStringData();
                }

            } catch (Exception e) { }
        }

        if (resultList != null) {
            Type collectionType = new TypeToken<List<Rule>>() {}.getType();
            try {
                String jsonString = new String(Base64.decode(resultList.getBytes(), Base64.DEFAULT));
                Gson gson = new Gson();
                ruleList = gson.fromJson(jsonString, collectionType);
                resultList = null;
            } catch (Exception e) { }
        }
    }

    /**
     * Runs two passes. The AND pass clears applies when any &-separated piece fails, and the OR
     * pass sets it back when any |-separated piece holds. A piece still holding the other
     * separator yields more than two operands and fails. For example, with sum 7, "p>5|p<2" fails
     * the AND pass as one whole piece, but the OR pass finds p>5 true.
     */
    private boolean checkRuleApplies(String ruleStr, int sum, List<Integer> points) {
        boolean applies = true;
        try {
            String[] partsArr = ruleStr.split("&"); // AND rules
            String[] orPartsArr = ruleStr.split("\\|"); // OR rules

            for (String partStr: partsArr) {
                if (!checkPartApplies(partStr, sum, points)) {
                    applies = false;
                    break;
                }
            }

            // a single matching OR part makes the rule apply
            for (String partStr: orPartsArr) {
                if (checkPartApplies(partStr, sum, points)) {
                    applies = true;
                    break;
                }
            }


            if (applies) {
                Log.d(LOG_TAG_RULES, "rule " + ruleStr + " applies!");
            } else {
                Log.d(LOG_TAG_RULES, "rule " + ruleStr + " DOES NOT apply!");
            }


        } catch (Exception e) {
            // Bad numbers or an out-of-range s index thrown by resolveOperand land here, so the
            // whole rule counts as not applying.
            applies = false;
            Log.e(LOG_TAG_RULES,"Error evaluating rule >> " + ruleStr + " <<!", e);
        }
        return applies;
    }

    /**
     * p keeps the passed sum. A leading s picks points by zero-based index after every s is
     * stripped, and anything else is parsed as an integer. For example, with points [3,4], "s1"
     * gives 4 and " 5 " gives 5.
     */
    private int resolveOperand(String operand, int sum, List<Integer> points) throws Exception {
        operand = operand.trim();

        if (!"p".equals(operand)) {
            if (operand.indexOf("s") == 0) {
                int nr = Integer.parseInt(operand.replaceAll("s",""));
                sum = points.get(nr);
            } else {
                sum = Integer.parseInt(operand);
            }
        }

        return sum;
    }

    boolean checkPartApplies(String partStr, int sum, List<Integer> points) throws Exception {
        boolean applies = false;
        // Any run of <, = or > must leave exactly two operands, so "p>=5" yields p and 5; no
        // operator or several operators log a format error and return false.
        String[] tmpArr = partStr.split("[<=>&]+");
        if (tmpArr.length != 2) {
            Log.e(LOG_TAG_RULES,"rule part " + partStr + " has wrong format!");
        } else {
            int operand1 = resolveOperand(tmpArr[0], sum, points);
            int operand2 = resolveOperand(tmpArr[1], sum, points);

            // Operators are tested in the order >, <, =, and the first one found in the part
            // decides the comparison; an = next to > or < also lets equal operands pass.
            if (partStr.indexOf(">") > -1) {
                // >

                if (operand1 > operand2 || (partStr.indexOf("=") > -1 && operand1 == operand2)) {
                    applies = true;
                } else {
                    applies = false;
                }
            } else if (partStr.indexOf("<") > -1) {
                // <
                if (operand1 < operand2 || (partStr.indexOf("=") > -1 && operand1 == operand2)) {
                    applies = true;
                } else {
                    applies = false;
                }
            } else if (partStr.indexOf("=") > -1) {
                // =
                if (operand1 == operand2) {
                    applies = true;
                } else {
                    applies = false;
                }
            }

            if (applies) {
                Log.d(LOG_TAG_RULES,"rule part " + partStr  + " applies!");
            } else {
                Log.d(LOG_TAG_RULES,"rule part " + partStr  + " (" + operand1 + " | " + operand2 +" DOES NOT apply!");
            }
        }
        return applies;
    }

    /**
     * Returns the first rule in ruleList order whose logik holds, or null when none match, the
     * list is empty or unset, or points is null. For example, points [3,4] give sum 7, and "p>=7"
     * then matches through the equality check.
     */
    public Rule getApplyingRule(List<Integer> points) {
        try {
            int sum = 0;
            for (Integer p : points) {
                sum += p;
            }

            if (ruleList != null && ruleList.size() > 0) {
                for (Rule rule : ruleList) {
                    if (checkRuleApplies(rule.logik, sum, points)) {
                        return rule;
                    }
                }
            }

            return null;
        } catch (Exception e) { }
        return null;
    }

}
