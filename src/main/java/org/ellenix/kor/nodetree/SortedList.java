package org.ellenix.kor.nodetree;

import java.util.ArrayList;

/**
 * Completed by issue #3.
 */
public class SortedList<T extends Comparable<? super T>> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(final T element) {
		throw new UnsupportedOperationException("issue #3");
	}
}
