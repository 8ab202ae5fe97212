package com.zaltavo.jx;

import com.zaltavo.jdx.TestLicence;

/** Test helper: starts JXServer in its own process, behind the licence check. */
public class ServerLauncher {
	public static void main(String[] args) throws Exception {
		TestLicence.licensed();
		JXServer.main(args);
	}
}
