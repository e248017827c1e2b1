/*
 * Serializable text holder with a German value de, whose string form, equality and hash come from
 * that value alone.
 */
package de.ixririo.gesundernaehrt.model;

import java.io.Serializable;

public class LanguageDependentInfo implements Serializable {

	public String de;

	@Override
	public String toString() {
		return de;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LanguageDependentInfo that = (LanguageDependentInfo) o;

		// Two objects are equal when both de values are null or when they are equal strings;
		// hashCode uses 0 for null to stay consistent with this.
		return !(de != null ? !de.equals(that.de) : that.de != null);
	}

	@Override
	public int hashCode() {
		return de != null ? de.hashCode() : 0;
	}
}
