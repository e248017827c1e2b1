/*
 * One search hit with flags for its kind; toString returns only the title.
 */
package de.ixririo.gesundernaehrt.model;

public class SearchResult {
    public String title;
    public boolean isFAQ;
    public boolean isGlossar;
    public AccordionObject accordionObject;
    public IndexObject indexObject;

    @Override
    public String toString() {
        return title;
    }
}
