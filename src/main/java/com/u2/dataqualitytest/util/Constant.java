package com.u2.dataqualitytest.util;

/**
 * Test types sent to the test server in runTest; each is the test's flag in
 * DataQualityTestSvc.startTest.
 */
public class Constant {
	public static final int TEST_TYPE_UDP_DELAY = 1;
	public static final int TEST_TYPE_JITTER_DOWN_STREAM = 2;
	public static final int TEST_TYPE_BANDWIDTH_UP_STREAM = 8;
	public static final int TEST_TYPE_BANDWIDTH_DOWN_STREAM = 0x10;
}
