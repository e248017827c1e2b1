/*
 * App profile holding a list of children, with a static index that selects the current child. Each
 * getter and setter reads or writes the field on getCurrentChildData, so they act on whichever
 * child the index points to. Body height and weight are kept only as fixed placeholder accessors.
 */
package de.ixririo.gesundernaehrt.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Profile {

    /**
     * Static, so the selection is shared by every Profile instance and survives reloading the
     * profile.
     */
    public static int currentChildIndex = 0;

	public List<ChildData> children;

	public ChildData getCurrentChildData() {
		// When there is no child at the index, a fresh ChildData is returned that is not stored in
		// the list, so setters then write into a discarded object.
		if (children == null || children.size() == 0 || children.size() <= currentChildIndex)
			return new ChildData();

		return children.get(currentChildIndex);
	}

    public Date getBirthDate() {
        return getCurrentChildData().birthDate;
    }
    public void setBirthDate(Date value) {
        getCurrentChildData().birthDate = value;
    }

    /**
     * Always -1, and the setter ignores its argument.
     */
    public int getBodyHeight() {
        return -1; //value not used anymore
    }
    public void setBodyHeight(int value) {
        //value not used anymore
    }

    public String getEmailDad() {
        return getCurrentChildData().emailDad;
    }
    public void setEmailDad(String value) {
        getCurrentChildData().emailDad = value;
    }

    public String getName() {
        return getCurrentChildData().name;
    }
    public void setName(String value) {
        getCurrentChildData().name = value;
    }

    public String getNameDad() {
        return getCurrentChildData().nameDad;
    }
    public void setNameDad(String value) {
        getCurrentChildData().nameDad = value;
    }

    /**
     * Always returns -1, and the setter ignores its argument.
     */
    public BigDecimal getWeight() {
        //value not used anymore
        return new BigDecimal("-1");
    }
    public void setWeight(BigDecimal value) {
        //value not used anymore
    }

    /**
     * Moves to the next child and wraps around: with 3 children, index 2 becomes 3 and then 0.
     * With no children the index stays unchanged.
     */
    public static void nextChild(Profile p) {
		if (p.children != null && p.children.size() != 0) {
            currentChildIndex += 1;
            if (currentChildIndex > p.children.size() - 1)
                currentChildIndex = 0;
        }
    }
}
