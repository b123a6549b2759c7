package org.ellenix.kor.nodetree;

import java.util.List;

/**
 * Logs the addresses whose structure changed, in segments closed by log point ids.
 */
public interface IStructureUpdateLogger {

	void logChangedAddress(String address);

	/**
	 * @return the addresses of the open segment
	 */
	List<String> getCurrentChangeLog();

	/**
	 * Closes the open segment under the given id.
	 */
	void newLogpointId(long id);

	/**
	 * @return the addresses of the segments closed after the given id, and of the open one
	 */
	List<String> getChangeLogSinceId(long id);

	void clear();
}
