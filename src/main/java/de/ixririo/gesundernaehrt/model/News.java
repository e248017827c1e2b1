/*
 * Serializable news entry with file, author, time and title, whose visibility follows the same
 * published rule as index entries.
 */
package de.ixririo.gesundernaehrt.model;

import de.ixririo.gesundernaehrt.MainApplication;

import java.io.Serializable;
import java.util.List;

public class News implements Serializable {
    public String file;
    public String id;
    public String autor;
    public String zeit;
    public String titel;
    public Boolean published;

    public boolean isPublished() {
        // Only an explicit false hides the entry, and only when MainApplication.SHOW_UNPUBLISHED
        // is off.
        return MainApplication.SHOW_UNPUBLISHED || published == null || published == true;
    }

    @Override
    public String toString() {
        return titel;
    }

    /**
     * Inner class that wraps a list of news entries in one object.
     */
    public class NewsList {
        public List<News> newsList;
    }
}
