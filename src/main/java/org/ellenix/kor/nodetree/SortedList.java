package org.ellenix.kor.nodetree;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list that keeps its elements in ascending natural order.
 */
public class SortedList<T extends Comparable<? super T>> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;


	/**
	 * Inserts the element at its place in the order.
	 */
	@Override
	public boolean add(final T element) {
		final int index = Collections.binarySearch(this, element);
		super.add((index < 0) ? -index - 1 : index, element);
		return true;
	}
}
