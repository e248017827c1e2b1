/*
 * Describes one content subpage, with names and pdf held as LanguageDependentInfo.
 */
package de.ixririo.gesundernaehrt.model;

import de.ixririo.gesundernaehrt.MainApplication;

import java.io.Serializable;

public class SubpageObject implements Serializable {
    public String subpageId;
    public String type;
    public LanguageDependentInfo names;
    public String smallImg;
    public LanguageDependentInfo pdf;
    public String zeitraum;
    public String videoLink;
    public Boolean isChecklist;
    public Boolean published;

    /**
     * True when the application-wide SHOW_UNPUBLISHED flag is set, or when published is absent or
     * true.
     */
    public boolean isPublished() {
        return MainApplication.SHOW_UNPUBLISHED || published == null || published;
    }

    public String getName() {
        return names != null && names.de != null ? names.de : "";
    }
}
