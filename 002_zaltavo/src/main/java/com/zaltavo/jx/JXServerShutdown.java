package com.zaltavo.jx;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.ServerException;

// This class submits a shutdown request by contacting the JXSessionServer 
// with the specified URL.
public class JXServerShutdown
{   
	public static void main(String[] args)
	{
		System.setSecurityManager(new RMISecurityManager());
		
		int numArgs = args.length;
		if (numArgs <= 0)
		{
			JXUtilities.log("USAGE: java com.zaltavo.jx.JXServerShutdown <JXServerURL>");
			JXUtilities.log("");
			JXUtilities.log("where <JXServerURL> can be specified in one of the following ways:");
			JXUtilities.log("                       <JXServerName>");
			JXUtilities.log("                       rmi://<hostname>[:<portNumber>]/<JXServerName>");
			JXUtilities.log("                       rmi://www.yourserver.com/<JXServerName>");
			
			System.exit(1);
		}
		
		// Only the last argument is used, and earlier ones are ignored.
		String jxServerURL = args[numArgs-1];

		
		boolean connected = false;
			
		try
		{
			JXSessionServer jxServer =	(JXSessionServer) Naming.lookup(jxServerURL);
			connected = true;
			
			JXUtilities.log("Sending shutdown request to JX Server " + jxServerURL);
			// The server exits during this call, so the connection errors that follow go unreported;
			// a refusal thrown by the server (a ServerException here) is reported and exits with 1.
			jxServer.shutdown(0);			
		}
		catch (Exception ex)
		{
			// other errors after the lookup succeeded are ignored
			if (connected == false || ex instanceof ServerException)
			{
				JXUtilities.log("Error " + ex);
				ex.printStackTrace();
				System.exit(1);
			}
		}
		
		// The exit code is 0 once the lookup has succeeded and the server has not refused.
		System.exit(0);
	}
}
