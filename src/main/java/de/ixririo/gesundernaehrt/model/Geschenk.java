/*
 * Plain holder for one gift entry, identified by the day number it belongs to.
 */
package de.ixririo.gesundernaehrt.model;

public class Geschenk {
	
	public String id;
    public int tag; // 23 for 23 days
    public String title;
	public String inhalt;

}
