// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.log;

/**
 * A logger; it is made but nothing calls it.
 */
public final class Logger {
}
