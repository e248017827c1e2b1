/*
 * Serializable holder for one accordion entry, with its id, title and content text.
 */
package de.ixririo.gesundernaehrt.model;

import java.io.Serializable;

public class AccordionObject implements Serializable {
    public String id;
    public String titel;
    public String inhalt;
}
