/*
 * Serializable record of one child in the profile: id, name, picture path and id, sex, birth date,
 * and a parent's name and email.
 */
package de.ixririo.gesundernaehrt.model;

import java.io.Serializable;
import java.util.Date;

public class ChildData implements Serializable {

	public String id;
    public String name;
    public String imgPath; // file path
    public String imgId; // file id
	public boolean isFemale;
	public Date birthDate;
	public String nameDad;
	public String emailDad;
}
