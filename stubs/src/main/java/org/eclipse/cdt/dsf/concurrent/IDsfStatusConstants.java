/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

/**
 * Status codes used by the DSF stand-in.
 */
public interface IDsfStatusConstants {
	int NOT_SUPPORTED = 10002;
	int INVALID_STATE = 10003;
	int REQUEST_FAILED = 10004;
	int INTERNAL_ERROR = 10005;
}
