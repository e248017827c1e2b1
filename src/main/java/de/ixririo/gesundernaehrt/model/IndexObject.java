/*
 * Serializable node of a content index tree. A node is a group or a detail depending on its type
 * string, and it holds child nodes, subpages, images and a German display name. Whether it is
 * visible depends on a global flag together with its own published value.
 */
package de.ixririo.gesundernaehrt.model;

import de.ixririo.gesundernaehrt.MainApplication;

import java.io.Serializable;
import java.util.ArrayList;

public class IndexObject implements Serializable {


	@Override
	public String toString() {
		// Prints the display name when one is present, otherwise the default object text.
		return (names != null) ? names.toString() : super.toString();
	}

	public String type;
	public String groupId;
	public String detailId;
	public String parentId;
	public LanguageDependentInfo names;
	public String smallImg;
	public String smallImgCircle;
	public String zeitraum;
	public ArrayList<IndexObject> items;
	public ArrayList<SubpageObject> subpages;
	public String directLink;
	public Boolean published;

	/**
	 * type is compared as a plain string, so a null or unknown type is neither a group nor a
	 * detail.
	 */
	public boolean isGroup() {
		return "group".equals(type);
	}

	public boolean isDetail() {
		return "detail".equals(type);
	}

	public boolean isPublished() {
		// Only an explicit false hides the node, and even then only when
		// MainApplication.SHOW_UNPUBLISHED is off; null counts as published.
		return MainApplication.SHOW_UNPUBLISHED || published == null || published == true;
	}

	public String getName() {
		// Returns the German name, or an empty string when names or its de value is missing.
		return (names != null && names.de != null) ? names.de : "";
	}

}
