package com.zaltavo.jdx;

import java.lang.reflect.Field;

/**
 * Test helper only: puts JDXUtil's licence manager into the state a valid licence key leaves (a
 * DCD whose licence flags say licensed), so that tests begin behind the licence check. No key is
 * made; the check itself stays in force everywhere else.
 */
public final class TestLicence {
	private TestLicence() {
	}

	public static synchronized void licensed() throws Exception {
		DCD dcd = new DCD(JDXUtil.getConfigDirFileName(JDXUtil.JDX_LICENSE_FILE), 5);
		dcd.normalRunTimeLic = true;
		dcd.normalBasicToolsLic = true;
		dcd.normalServerLic = true;
		dcd.normalStudioLic = true;
		dcd.runTimeNumClassesAllowed = -1;
		dcd.basicToolsNumClassesAllowed = -1;
		dcd.serverNumClassesAllowed = -1;
		DCD.initialized = true;
		Field manager = JDXUtil.class.getDeclaredField("licManager");
		manager.setAccessible(true);
		manager.set(null, dcd);
	}
}
