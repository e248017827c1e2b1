/*
 * Serializable record of one answer option: text, id, punkte.
 */
package de.ixririo.gesundernaehrt.model.Questionnaire;

import java.io.Serializable;

public class Answer implements Serializable {
    public String text;
    public String id;
    public int punkte;
}
