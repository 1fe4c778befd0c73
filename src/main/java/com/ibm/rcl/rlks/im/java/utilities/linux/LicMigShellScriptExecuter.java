/*
 * Runs a license migration shell script during an install action and records each outcome as
 * offering user data in the install profile. run reads positional arguments and scans the source
 * license file for a second VENDOR line to decide whether migration is needed, then runs the
 * script in its own directory and waits for it. If migration is needed, the script's result file
 * decides the recorded code; otherwise 0 is recorded. On the success paths, the port stored in the
 * profile is written into the server license file's first SERVER line, and a start script is
 * created. The helpers read instance fields that run sets, so run must be called first.
 */
package com.ibm.rcl.rlks.im.java.utilities.linux;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

public class LicMigShellScriptExecuter {
	private static final String USER_DAT_RLKS_PORT = "user.com.ibm.rcl.rlks.portNumber";
	private static final String USER_DAT_RLKS_LIC_MIG_RESULT = "user.com.ibm.rcl.rlks.licmig.result";
	private static final String USER_DAT_RLKS_LIC_PORT_WRITE_RESULT = "user.com.ibm.rcl.rlks.licportWrite.result";
	private static final String USER_DAT_RLKS_LIC_MIG_SCRIPT_LOCATION = "user.com.ibm.rcl.rlks.licMigScript.loc";
	private static final String USER_DAT_RLKS_LIC_FILE_PATH_SERVER = "user.com.ibm.rcl.rlks.licenseFilePath.server";
	private static final String LIC_MIG_RESULT_FILE_NAME = "licmig.result"; 
	private static final String TMP_FILE_PREFIX = "rlksTemp";
	private String LicScriptName;
	private String LicScriptLoc;
	/**
	 * Script arguments after the script name; element 0 is also the license file that
	 * runMigrationUtility scans for VENDOR lines.
	 */
	private String[] LicScriptArgs;
	private String LicScriptPrompt;
	/**
	 * Port read from profile user data in run and written into the SERVER line by
	 * setLicenseServerPort.
	 */
	private String LicFilePort;
	private String LicForThisServer;
	
	public void run(IInvokeContext context, String[] args, PrintWriter writer, IProgressMonitor progress) {
		
		IProfile profile = context.getProfile();
		
		// With fewer than six arguments, failure code 2 is recorded and nothing runs. args[0] is
		// the first command element, args[1] the working directory, args[2] the script name and
		// args[5] the action; args[4] is also the server license path.
		if(args.length >= 6)
		{
			LicScriptPrompt = args[0];
			LicScriptLoc = args[1];
			LicScriptName = args[2];
			LicForThisServer = args[4];
			String Imaction = args[5];
			
			int indCount = 0;
			// With exactly six arguments this array has length 2.
			LicScriptArgs = new String[args.length - 4];
			
				// For update or rollback the script receives args[4] twice; for any other action,
				// such as install, it receives {args[3], args[4]}.
				if(!(Imaction.equals("update") || Imaction.equals("rollback")))
				{
					LicScriptArgs[indCount] = args[3];
				}
				else
				{
					LicScriptArgs[indCount] =  args[4];
				}
				indCount++;
				LicScriptArgs[indCount] =  args[4];
				indCount++;
			// The offering ID is derived from the profile's OS and architecture and scopes every
			// user data read and write below.
			LicFilePort = profile.getOfferingUserData(USER_DAT_RLKS_PORT, getOfferingIDForthisPlatformArch(profile));
			profile.setOfferingUserData(USER_DAT_RLKS_LIC_MIG_SCRIPT_LOCATION, LicScriptLoc + File.separator + LicScriptName, getOfferingIDForthisPlatformArch(profile));
			
			try 
			{
				if(runMigrationUtility())
				{
					// Only codes 1 and 2 are handled; any other value from the result file records
					// nothing.
					switch (readResultFile())
					{
						case 1:
							writeResultUserData(1, USER_DAT_RLKS_LIC_MIG_RESULT, profile);
							// Code 1 also records the server license path, rewrites its port,
							// records that step's 0 or 1, and creates the start script.
							profile.setOfferingUserData(USER_DAT_RLKS_LIC_FILE_PATH_SERVER, LicForThisServer, getOfferingIDForthisPlatformArch(profile));
							writeResultUserData(setLicenseServerPort(), USER_DAT_RLKS_LIC_PORT_WRITE_RESULT, profile);
							createCMDFile(LicScriptLoc);
							
							break;
						case 2:
							writeResultUserData(2, USER_DAT_RLKS_LIC_MIG_RESULT, profile);
							break;
					}
				}
				else
				{
					// "0" result means the license needs no migration and execution succeeded
					writeResultUserData(0, USER_DAT_RLKS_LIC_MIG_RESULT, profile);
					// The port is written into args[4]'s file here too, even though no migration
					// ran.
					writeResultUserData(setLicenseServerPort(), USER_DAT_RLKS_LIC_PORT_WRITE_RESULT, profile);
					createCMDFile(LicScriptLoc);
				}
			} catch (IOException | InterruptedException e) {
				//Result value 2 means issue in migration script execution
				writeResultUserData(2, USER_DAT_RLKS_LIC_MIG_RESULT, profile);
			}		
		}
		else
		{
			writeResultUserData(2, USER_DAT_RLKS_LIC_MIG_RESULT, profile);
		}
	}
	/**
	 * Rewrites only the first line starting with SERVER so that its port field holds LicFilePort
	 * and copies all other lines unchanged. It writes into a temporary file, then copies that file
	 * back over the license file. Returns 0 on success and 1 if opening, reading or writing fails.
	 */
	private int setLicenseServerPort() throws IOException
	{
		int result = 0;
		File licFile = new File(LicForThisServer);
		FileReader licFileReader = null;
		BufferedReader licBufferedReader = null;
		FileWriter tmpFileWriter = null;
		BufferedWriter tmpBufferedWriter = null;
		
		try 
		{
			//create reader for the license file
			licFileReader = new FileReader(licFile);
			licBufferedReader = new BufferedReader(licFileReader);
			
			//create temp file to read server lines
			File tmpFile = File.createTempFile(TMP_FILE_PREFIX, ".tmp");			
			tmpFileWriter = new FileWriter(tmpFile);
			tmpBufferedWriter = new BufferedWriter(tmpFileWriter);
			
			// read line by line, edit the SERVER line and write into tempfile
			String buffString;
			boolean firstServerLine = false;
			String newSERVERString = "";
			String[] splitStr;
			while((buffString = licBufferedReader.readLine()) != null)
			{
				if (buffString.startsWith("SERVER") && !firstServerLine){
					// Splits on single whitespace characters. With port P, "SERVER host id 27000"
					// has four tokens: tokens 1 and 2 are copied and the numeric token 3 is
					// replaced, giving "SERVER host id P". "SERVER host id" has three tokens, so P
					// is appended after token 2.
					splitStr = buffString.split("\\s");
					newSERVERString = "SERVER";
					for (int i = 1; i<splitStr.length; i++){
						try	{
							if (splitStr.length < 4 && i == 2) {
								newSERVERString += ( " " + splitStr[i] + " " + LicFilePort );
							}
							else if (i == 3) {
								//enforce number format
								Integer.parseInt(splitStr[i]); // if is not number then NumberFormatException will be thrown.
								newSERVERString += ( " " + LicFilePort );
							}
							else {
								newSERVERString += " " + splitStr[i];
							}
							
						}
						catch (NumberFormatException n) {
							// A non-numeric fourth token is kept with P inserted before it, so
							// "SERVER host id X" becomes "SERVER host id P X".
							newSERVERString += ( " " + LicFilePort + " " + splitStr[i] );
							continue;
						}		
						
					}
					tmpBufferedWriter.write(newSERVERString);
					tmpBufferedWriter.newLine();
					// Later SERVER lines fail this check and are copied as they are.
					firstServerLine = true;
					continue;
				}
				tmpBufferedWriter.write(buffString);
				tmpBufferedWriter.newLine();
			}
			// Closing the writers here flushes the buffered temp content before the second pass
			// reads it back; the finally block closes the newer streams.
			if (licBufferedReader != null)	licBufferedReader.close();
			if (licFileReader != null)	licFileReader.close();
			if (tmpBufferedWriter != null)	tmpBufferedWriter.close();
			if (tmpFileWriter != null)	tmpFileWriter.close();
			
			// Opening a FileWriter truncates the license file before the temp content is copied
			// in.
			tmpFileWriter = new FileWriter(licFile);
			tmpBufferedWriter = new BufferedWriter(tmpFileWriter);			
			licFileReader = new FileReader (tmpFile);
			licBufferedReader = new BufferedReader(licFileReader);
			
			//copy tempfile into licensefile
			while ((buffString = licBufferedReader.readLine()) != null)
			{
				tmpBufferedWriter.write(buffString);
				tmpBufferedWriter.newLine();
			}
		}
		catch (FileNotFoundException e)	{
			result = 1;
		}
		catch (IOException e)	{
			result = 1;
		}
		finally {
			if (licBufferedReader != null)	licBufferedReader.close();
			if (licFileReader != null)	licFileReader.close();
			if (tmpBufferedWriter != null)	tmpBufferedWriter.close();
			if (tmpFileWriter != null)	tmpFileWriter.close();
			
		}
		
		return result;
	}
	
	/**
	 * Returns true once a second line containing VENDOR appears before any FEATURE or INCREMENT
	 * line. For example, lines "VENDOR a" and "VENDOR b" give a count of 2 on the second line. A
	 * read failure is rethrown with the localized validation message. The script's exit code is
	 * not checked.
	 */
	private boolean runMigrationUtility() throws IOException, InterruptedException
	{	
		//Validation of License file for migration required
		boolean isMigneeded = false;
		
		try {
			  File licFile = new File(LicScriptArgs[0]);
			  FileReader licFileReader = new FileReader(licFile);
			  BufferedReader licFileBuffReader = new BufferedReader(licFileReader);
			  int vendor_count = 0;
			  String strLine;
			  while ((strLine = licFileBuffReader.readLine()) != null)
			  {
				    if(strLine.contains("VENDOR"))
				    {
				    	vendor_count += 1;
				    }
					if( vendor_count > 1)
					{
						isMigneeded = true;
	            		break;
					}
					
					//Stop scanning once the feature lines begin
					if(strLine.contains("FEATURE") || strLine.contains("INCREMENT"))
					{
						break;
					}
		      }
			  if (licFileBuffReader != null) licFileBuffReader.close();
			  if (licFileReader != null) licFileReader.close();
		} catch (IOException e) {
			throw new IOException(Messages.MIG_SCRIPT_EXEC_ERR_LIC_FILE_VALIDATION, e);
		}
		
		ArrayList<String> command = new ArrayList<String>();
		
		command.add(LicScriptPrompt);
		command.add(LicScriptName);

		for(int i = 0; i < LicScriptArgs.length; i++)
		{
			command.add(LicScriptArgs[i]);
		}
		
		// The command is args[0], the script name and the script arguments, run with the script
		// directory as working directory; waitFor blocks until the script ends.
		ProcessBuilder proc = new ProcessBuilder(command);
		File procWorkDir = new File(LicScriptLoc);
		proc.directory(procWorkDir);
		Process procObj = proc.start();
		
		procObj.waitFor();		
	    
		return isMigneeded;
	}
	
	/**
	 * Stores the integer as a decimal string under the given key, scoped to this platform's
	 * offering ID.
	 */
	private void writeResultUserData(int result, String userData, IProfile profile)
	{
		String result_str = Integer.toString(result);
		profile.setOfferingUserData(userData, result_str, getOfferingIDForthisPlatformArch(profile));
	}
	
	/**
	 * Reads only the first line of licmig.result in the script directory and parses it as an
	 * integer. A missing or empty file yields 2.
	 */
	private int readResultFile()
	{
		int result = 2;
		
		try 
		{
			File resultFile = new File(LicScriptLoc + System.getProperty("file.separator") + LIC_MIG_RESULT_FILE_NAME);
			FileReader resultFileReader = new FileReader(resultFile);
			BufferedReader resultFileBuffReader = new BufferedReader(resultFileReader);
			String strLine;
			if((strLine = resultFileBuffReader.readLine()) != null)
			{
				result = Integer.parseInt(strLine);
			}
			else
			{
				result = 2;
			}
			
			if (resultFileBuffReader != null) resultFileBuffReader.close();
			if (resultFileReader != null) resultFileReader.close();
		} catch (IOException e) {
			result = 2;
		}
		
		return result;
	}
	
	/**
	 * Maps the profile's OS and architecture to one of six offering IDs. Unmatched pairs, such as
	 * linux with ia64, return null. The matched flag keeps later branches from replacing an ID
	 * once one is set.
	 */
	public String getOfferingIDForthisPlatformArch(IProfile profile)
	{
		String offeringID = null;
		String os = profile.getOS();
		String arch = profile.getArch();		
		boolean matched = false;

		if (!matched &&
				os.equals("linux")) {
			if (!matched &&
					arch.equals("x86")) {
				offeringID = "com.ibm.rational.license.key.server.linux.x86";
				matched = true;
			}
			if (!matched &&
					arch.equals("ppc")) {
				offeringID = "com.ibm.rational.license.key.server.linux.ppc";
				matched = true;
			}
		}
		if (!matched &&
				os.equals("solaris")) {
			if (!matched &&
					arch.equals("x86")) {
				offeringID = "com.ibm.rational.license.key.server.solaris.x86";
				matched = true;
			}
			if (!matched &&
					arch.equals("sparc")) {
				offeringID = "com.ibm.rational.license.key.server.solaris.sparc";
				matched = true;
			}
		}
		if (!matched &&
				os.equals("aix")) {
			if (!matched &&
					arch.equals("ppc")) {
				offeringID = "com.ibm.rational.license.key.server.aix.ppc";
				matched = true;
			}
		}
		if (!matched &&
				os.equals("hpux")) {
			if (!matched &&
					arch.equals("ia64")) {
				offeringID = "com.ibm.rational.license.key.server.hpux.itanium";
				matched = true;
			}
		}
		return offeringID;
	}
	/**
	 * Creates start_server_after_install in the parent of the given directory, so loc /opt/x/bin
	 * gives /opt/x/start_server_after_install. The file holds a shebang line and a call to
	 * server_start_stop.sh start. The executable bit is set before writing, and rewriting the file
	 * keeps it. Errors are printed, not thrown.
	 */
	private static void createCMDFile(String loc){
		String file_name = "start_server_after_install";
		File locFile = new File(loc);
		String complete_path = locFile.getParent() + System.getProperty("file.separator") + file_name;
		File file = new File(complete_path);
		try {
			file.createNewFile();
			file.setExecutable(true);
			FileWriter fstream = new FileWriter(complete_path);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("#!/bin/sh");
			out.newLine();
			out.write("./server_start_stop.sh start");
			out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
