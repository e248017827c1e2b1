/*
 * Plain holder for one development step: its week, text, link and two small image references.
 */
package de.ixririo.gesundernaehrt.model;

public class DevelopmentStep {

	public String id;
    public String woche;
    public String text;
	public String link;
	public String smallImg;
	public String smallImgCircle;

}
