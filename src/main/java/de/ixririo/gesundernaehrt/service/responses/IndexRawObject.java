package de.ixririo.gesundernaehrt.service.responses;

/**
 * A Java Object class that is used by the JSON parser to parse index entries into this form.
 */
public class IndexRawObject {

    /**
     * A missing key leaves sortIndex at 0 and the String fields null.
     */
    public int sortIndex;

    public String themengebietId;

    public String zeitraum;

    public String detailPages;

    public String smallImg;

    public String smallImgCircle;

    public String linkData;
}
