package com.u2.data.quality.test;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.util.logging.LogService;

/**
 * One client side test. ClientTestSession creates it by its class, sets the two fields, passes it
 * every message that arrives on the session's channels and calls startTest, which blocks until
 * the test is over.
 */
public abstract class AbstractClientDataTest {
	protected ClientTestSession clientTestSession = null;
	protected LogService logService = null;

	public AbstractClientDataTest() {
	}

	public abstract void onTestData(U2DataTestMsg msg);

	public abstract void startTest();

	public abstract TestResult getResult();
}
