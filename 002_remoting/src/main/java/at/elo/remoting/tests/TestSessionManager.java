/*
 * Interactive console check of EloSessionManager on a fixed local directory: looks up a session
 * twice by one API key and prints its user name, then reads keys from standard input until q.
 */
package at.elo.remoting.tests;

import at.elo.remoting.EloSession;
import at.elo.remoting.EloSessionManager;

import java.util.Scanner;

public class TestSessionManager
{
	public static void main(String[] args) throws Exception
	{
		String testDir = "E:\\Testdaten\\ELOSoap";
		
		// Try-with-resources closes the manager once the loop ends.
		try ( EloSessionManager sessionManager = new EloSessionManager(null, testDir) )
		{
			Scanner scan = new Scanner(System.in);
			
			EloSession testSession = sessionManager.findByApiKey("YOUR_API_KEY", true);

            testSession = sessionManager.findByApiKey("YOUR_API_KEY", true);
            
            System.out.println(testSession.getUserName());
			
			while (true)
			{				 
				String line = scan.nextLine();
				if ("q".equalsIgnoreCase(line))
				{
					break;
				}
				
				String apiKey = line;				
				// A failing lookup is caught per line, so one bad key prints its error without
				// ending the loop.
				try
				{
					EloSession session = sessionManager.findByApiKey(apiKey, true);
					System.out.println("Successfully got session for API key " + apiKey);
					System.out.println("Session-Id: " + session.getSessionId());
				}
				catch (Exception ex)
				{
					System.out.println("Cannot get session for API key " + apiKey);
					System.err.println(ex.toString());
				}
			}			
			scan.close();
		}
	}
}
