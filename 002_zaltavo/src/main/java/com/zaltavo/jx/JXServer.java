/*
 * Command-line entry point that parses options, checks the server licence and publishes a
 * JXSessionServerImpl under the given name in an RMI registry. Every argument except the last is
 * an option, and the last is the server name. It first tries an existing registry at the chosen
 * host and port. If that fails for any reason, it creates a registry on this host's port and binds
 * there.
 */
package com.zaltavo.jx;

import com.zaltavo.jdx.JDXUtil;

import java.net.InetAddress;
import java.rmi.RMISecurityManager;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

// This class registers a remote JXSessionServer at a specified address and port number.
public class JXServer
{   
	static String USAGE_TEXT = "Usage: java -DJX_HOME=<JX-HOME-DIR> [-Djdbc.drivers=<JDBC-DRIVER-NAME>] [-Djava.security.policy==<JAVA2-SECURITY-POLICY-FILE>]"+
								        " [-DJDX_CONFIG=<JDX-CONFIG-DIR>] com.zaltavo.jx.JXServer [-RMI_HOSTNAME <RMI-HOST-NAME>] [-RMI_PORT <RMI-PORT-NUM>]"+
								        " [-HELP] <JX-SERVER_NAME>";

	private static void printUsage()
	{
		JXUtilities.log(USAGE_TEXT);
		JXUtilities.log("    where <JX-HOME-DIR>     => The home directory of JX installation");
		JXUtilities.log("          <JDBC-DRIVER-NAME>=> The class name of the JDBC driver to be used (default is JDBC-ODBC driver)");
		JXUtilities.log("          <JAVA2-SECURITY-POLICY-FILE> => The file which has appropriate settings for Java2 security (e.g., %JX_HOME%\\config\\java2.security.policy)");
		JXUtilities.log("          <JDX-CONFIG-DIR>  => The directory containing configuration information, e.g., OR-Mapping files");
		JXUtilities.log("          <RMI-HOST-NAME>   => Where the RMI registry is running; default is the local host");
		JXUtilities.log("          <RMI-PORT-NUM>    => The port number where the RMI Registry is listening; default is 1099");
		JXUtilities.log("          <JX-SERVER-NAME>  => The name with which the J-Exchange (JX) Server registers itself with the registry service");
	}

	public static void main(String[] args)
	{
		
		System.setSecurityManager(new RMISecurityManager());
		
		JXUtilities.log("(c)1997-2019 " + "Acme Data" + ", LLC. All rights reserved");

		try
		{
			int numArgs = args.length;
			
			// The defaults are the local host name and port 1099, the standard RMI registry port.
			// Options can override both.
			String rmiHostName = InetAddress.getLocalHost().getHostName();
			int rmiPortNum = 1099;
			
			if (numArgs <= 0)
			{
				printUsage();
				System.exit(1);
			}
			

			// parse optional arguments
			for (int i = 0; i < (numArgs-1); i++)
			{
				// Options are read only up to the second-to-last argument, and a value option
				// consumes the next argument. Example: -RMI_PORT 2099 srv gives port 2099 and name
				// srv. With -RMI_HOSTNAME srv, the name srv also becomes the host.
				String opt = args[i];
				
				if (!opt.startsWith("-"))
				{
					JXUtilities.log("Error: An option should start with '-'");
					
					printUsage();
					System.exit(1);
				}
				
				// Only the leading dash is stripped, and names compare case-insensitively, so
				// -rmi_port works too.
				opt = opt.substring(1);
				
				if (opt.equalsIgnoreCase("RMI_HOSTNAME"))
				{
					rmiHostName = args[++i];
				}
				else if (opt.equalsIgnoreCase("RMI_PORT"))
				{
					// A non-numeric port throws NumberFormatException; the outer catch logs it and
					// exits with status 1.
					rmiPortNum = new Integer(args[++i]);
				}
				else if (opt.equalsIgnoreCase("help") || opt.equalsIgnoreCase("?"))
				{
					printUsage();
					System.exit(1);
				}
				else
				{
					JXUtilities.log("Error: Unknown option: " + opt);
					printUsage();
					System.exit(1);
				}
			}

			

			// Check if the JX server license is valid
			String minimumVersion = "05.03";
			// If this check throws, the outer catch logs it and exits with status 1 before any
			// registry work.
			JDXUtil.verifyJDXServerLic(minimumVersion);

			// The last argument is the JX server name
			String jxServerName = args[numArgs-1];

			JXUtilities.log("Starting a J-Exchange Server (Version " + minimumVersion + ") with name " + jxServerName);
			
			// The creator of the JXSessionServerImpl object is responsible for hosting it in RMI.
			JXSessionServerImpl jxServer = null;

			try
			{
				// Try using an existing registry first
				Registry rmiRegistry = LocateRegistry.getRegistry(rmiHostName, rmiPortNum);
				JXUtilities.log("LocateRegistry.getRegistry() succeeded from " +
					InetAddress.getLocalHost().getHostAddress() + ": RMI-HOST-NAME=" + rmiHostName + ", RMI-PORT-NUM=" + rmiPortNum);
				
				jxServer = new JXSessionServerImpl(rmiRegistry, jxServerName); 
				rmiRegistry.rebind(jxServerName, jxServer);
			} 
			catch (Exception ex)
			{
				JXUtilities.log("Exception " + ex + " for " + jxServerName + ", RMI-HOST-NAME=" + rmiHostName + ", RMI-PORT-NUM=" + rmiPortNum);
				ex.printStackTrace();

				JXUtilities.log("Creating a local RMI registry");
				// The fallback creates the registry on RMI-PORT-NUM of this host.
				Registry rmiRegistry = LocateRegistry.createRegistry(rmiPortNum);

				// If the failure came from rebind, the object already built against the first
				// registry is reused and bound in the new one.
				if (jxServer == null)
				{
					jxServer = new JXSessionServerImpl(rmiRegistry, jxServerName); 
				}
				rmiRegistry.rebind(jxServerName, jxServer);
			}
			
		}
		catch (Exception e)
		{
			JXUtilities.log("Error: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
