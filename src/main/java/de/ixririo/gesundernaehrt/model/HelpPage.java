/*
 * Serializable help page with a title, sort position, keyword and content.
 */
package de.ixririo.gesundernaehrt.model;

import java.io.Serializable;

public class HelpPage implements Serializable {
	
	public String id;
    public String title;
    public int position;
	public String keyword;
	public String inhalt;

}
