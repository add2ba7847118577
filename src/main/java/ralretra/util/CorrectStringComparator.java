/*
 * Orders strings with null first, then by length, so "b" sorts before "aa", and compares them
 * lexicographically only when the lengths are equal.
 */
package ralretra.util;

import java.util.Comparator;

public class CorrectStringComparator implements Comparator<String> {

	public int compare(String one, String two) {
		if (one == null) {
			if (two == null) {
				return 0;
			} else {
				return -1;
			}
		} else if (two == null) {
			return 1;
		} else if (one.length() < two.length()) {
			return -1;
		} else if (two.length() < one.length()) {
			return 1;
		} else {
			return one.compareTo(two);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Any two instances of this exact class count as equal.
		if (this.getClass() == obj.getClass()) {
			return true;
		} else {
			return false;
		}
	}
}
