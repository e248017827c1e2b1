/*
 * Holds one questionnaire page; its answers arrive as a Base64 JSON string that transferStringData
 * turns into answerList.
 */
package de.ixririo.gesundernaehrt.model.Questionnaire;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Question implements Serializable {
    public String id;
    public String text;
    public int punkte = -1;
    public List<Answer> answerList;
    public String answers;
    public String title;
    public boolean isIntroPage;
    public boolean isResultPage;
    public int questionNr;

    /**
     * Decodes answers from Base64, parses it as a JSON list of Answer, then nulls answers so a
     * repeat call does nothing; any failure is swallowed and answers stays set.
     */
    public void transferStringData() {
        if (answers != null) {
            Type collectionType = new TypeToken<List<Answer>>() {}.getType();
            try {
                String jsonString = new String(Base64.decode(answers.getBytes(), Base64.DEFAULT));
                Gson gson = new Gson();
                answerList = gson.fromJson(jsonString, collectionType);
                answers = null;
            } catch (Exception e) { }
        }
    }
}
