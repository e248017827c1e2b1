/*
 * Serializable result rule; logik holds the expression Questionnaire evaluates.
 */
package de.ixririo.gesundernaehrt.model;

import java.io.Serializable;

public class Rule implements Serializable {
    public String inhalt;
    public String id;
    public String warn;
    public String logik;
}
