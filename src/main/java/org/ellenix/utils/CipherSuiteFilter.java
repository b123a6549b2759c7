package org.ellenix.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a global filtering strategy for all possible cipher suites.
 *
 *
 * Contemplate and decide whether a certain list qualifies as a good choice from its own perspective
 * Certain application scenarios probably require only a sub-set of the cipher suite list.
 */
public final class CipherSuiteFilter {

    /**
     * A list of blacklisted strings in cipher suites. If a cipher suite descriptor string contains
     * one of the values (e.g. NULL), it is not used for encryption!
     */
    private static final String[] BLACKLIST_PATTERN = new String[] {"NULL", "MD5", "anon", "ANON"};

    /**
     * Private constructor.
     *
     */
    private CipherSuiteFilter() {
        // nothing to do
    }

    /**
     * Return a list of cipher suites that are not blacklisted.
     *
     * @param rawCipherSuites the raw cipher suites
     * @return the string[]
     */
    public static String[] filterCipherSuites(final String[] rawCipherSuites) {
        // work on a synchronized copy of the list, iterating over the original array while
        // removing blacklisted entries from the copy
        final List<String> filteringList = Collections.synchronizedList(new ArrayList<String>());
        Collections.addAll(filteringList, rawCipherSuites);

        // filter those cipher suites that are blacklisted
        for (final String cipherSuite : rawCipherSuites) {
            for (final String pattern : BLACKLIST_PATTERN) {
                if (cipherSuite.contains(pattern)) {
                    filteringList.remove(cipherSuite);
                    break;
                }
            }
        }
        return filteringList.toArray(new String[0]);
    }

    /**
     * Return a list of supported cipher suites that are not blacklisted.
     *
     * @param requestedCiphersuites the requested ciphersuites
     * @param supportedCipherSuites the supported cipher suites
     * @return the string[]
     */
    public static String[] filterCipherSuitesAgainstSupported(final String[] requestedCiphersuites,
            final String[] supportedCipherSuites) {
        // just check if the input is null or empty
        if (requestedCiphersuites == null || requestedCiphersuites.length == 0
                || supportedCipherSuites == null || supportedCipherSuites.length == 0) {
            return new String[0];
        }

        // use a synchronized copy of the supported cipher suite list for the lookups
        final List<String> filteringList = Collections.synchronizedList(new ArrayList<String>());
        Collections.addAll(filteringList, supportedCipherSuites);

        final List<String> result = new ArrayList<String>();

        // filter those cipher suites that are blacklisted
        for (final String cipherSuite : requestedCiphersuites) {
            if (filteringList.contains(cipherSuite)) {
                boolean blacklisted = false;
                for (final String pattern : BLACKLIST_PATTERN) {
                    if (cipherSuite.contains(pattern)) {
                        blacklisted = true;
                        break;
                    }
                }
                if (!blacklisted) {
                    result.add(cipherSuite);
                }
            }
        }
        return result.toArray(new String[0]);
    }
}
