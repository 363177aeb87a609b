package com.elviro.common;

import java.util.Comparator;

/**
 * Orders objects by their text (null first).
 */
public class DefaultComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		String s1 = (o1 == null) ? "" : o1.toString();
		String s2 = (o2 == null) ? "" : o2.toString();
		return s1.compareTo(s2);
	}
}
