/*
 * Waits for the running application to report shutdown in status.txt, then runs the update script
 * for the host platform with the package path from the first argument, deletes
 * EC_Upgrade_Key.properties, pauses a minute and launches the start script. On non-Windows hosts a
 * database stop script runs before the start. All progress and child output goes through
 * writeOutputIntoFile into a log under ../logs, whose shared writer main opens first and closes in
 * its finally block. If shutdown is not seen within ten polls, it quits without upgrading.
 */
package com.calvodex.appmanager.ppm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class APMSWUpgrade {

	/**
	 * Shared log writer; null until main opens it, so writeOutputIntoFile must not run earlier.
	 */
	static FileWriter fw = null;
	/**
	 * Stamps each log entry to the second, while the log file name uses minute precision.
	 */
	static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HH_mm_ss");

	public static void main(String[] args) throws Exception{
          java.util.Date date = new java.util.Date(System.currentTimeMillis());
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm");
          // Two runs within the same minute get the same name, and FileWriter without append
          // truncates the earlier log.
          File logFile = new File(".."+File.separator+"logs"+File.separator+"EE_Upgrade_" + sdf.format(date)+".txt");
          fw = new FileWriter(logFile);
		try {
			// With no argument this throws, and the outer catch logs it before any polling.
			String ppmNamewithPath = args[0];
			int count = 0;
			boolean ret = true;
			while(ret){ 
				// Re-read on every poll relative to the working directory; a missing file throws
				// and ends the run through the outer catch.
				String content = new String(Files.readAllBytes(Paths.get("status.txt")));
				writeOutputIntoFile("Content in the status.txt file :"+content);
				// Matches "shutdown" anywhere in the file regardless of case.
				if(content != null && content.toLowerCase().contains("shutdown")){
					writeOutputIntoFile("Applications Manager got shutdown.. Going to upgrade the Applications Manager with PPM file in the location : "+ppmNamewithPath); 
					String upgradeCmd = "sh .."+File.separator+"bin"+File.separator+"EasyUpdateManager.sh "+ppmNamewithPath;
					if(System.getProperty("os.name").startsWith("Windows") || System.getProperty("os.name").startsWith("windows")) {
						upgradeCmd = "cmd /C .."+File.separator+"bin"+File.separator+"EasyUpdateManager.bat \""+ppmNamewithPath+"\"";
					}
					// On Unix the package path goes as its own argument, so spaces survive without
					// quoting; the Windows command quotes it inside one string.
					Process upgradeProcess = upgradeCmd.startsWith("sh ") ? Runtime.getRuntime().exec(new String[]{"sh", ".."+File.separator+"bin"+File.separator+"EasyUpdateManager.sh", ppmNamewithPath}) : Runtime.getRuntime().exec(upgradeCmd);
							try {
								writeOutputIntoFile("upgrade start time "+new java.util.Date(System.currentTimeMillis()).toLocaleString());	
								writeOutputIntoFile("upgradeCmd ======= "+upgradeCmd);
								writeOutputIntoFile("[UPGRADE] waitFor Started");
								InputStream is = null;
								InputStream es = null;
								is = upgradeProcess.getInputStream();
								es = upgradeProcess.getErrorStream();						
								// Output and error streams are drained at the same time so the
								// update script cannot stall on a full pipe while waitFor blocks.
								ReaderThread inpThread = new ReaderThread(is, fw);
								ReaderThread errThread = new ReaderThread(es,fw);					
								inpThread.start();
								errThread.start();					
								upgradeProcess.waitFor();
								writeOutputIntoFile("[UPGRADE] waitFor Completed ");
								writeOutputIntoFile("upgrade End time "+new java.util.Date(System.currentTimeMillis()).toLocaleString());
								
							}catch(Exception e1) {
								writeOutputIntoFile("[UPGRADE] Problem in reading Upgrade Process output/error "+e1.getMessage());
								writeOutputIntoFile("[UPGRADE] Problem in reading Upgrade Process output/error "+Arrays.toString(e1.getStackTrace()));
								// Deleted here on failure and again below in every case;
								// deleteIfExists makes the second call harmless.
								Files.deleteIfExists(Paths.get("EC_Upgrade_Key.properties"));
							}
							writeOutputIntoFile(" Waiting Started. Rename com and classes folders.");
							Files.deleteIfExists(Paths.get("EC_Upgrade_Key.properties"));
							writeOutputIntoFile(" Deleted the EC_Upgrade_Key.properties");
							Thread.sleep(60000);
							// The redirection and trailing & only work because this string is
							// handed to sh -c below.
							String startCmd = "nohup sh .."+File.separator+"startApplicationsManager.sh > nohup.out 2>&1 &";
							
							if(!(System.getProperty("os.name").startsWith("Windows") ||System.getProperty("os.name").startsWith("windows"))) {
									
								//Make sure the pgsql server is stopped on non-Windows systems before restarting.
								
								String pgsqlDownCmd="sh .."+File.separator+"bin"+File.separator+"stopPGSQL.sh";
								writeOutputIntoFile("Just to ensure  ==== "+pgsqlDownCmd);
								Process shutDownProcess1 = Runtime.getRuntime().exec(pgsqlDownCmd);
								
								// The stop script's output is logged line by line, then its error
								// stream, before waiting for it to finish.
								BufferedReader br3= new BufferedReader(new InputStreamReader(shutDownProcess1.getInputStream()));
								String line3=null;
						        while ((line3=br3.readLine())!= null) {
						        writeOutputIntoFile(line3);
						        }
						        
								BufferedReader br4= new BufferedReader(new InputStreamReader(shutDownProcess1.getErrorStream()));
								String line4=null;
						        while ((line4=br4.readLine())!= null) {
						        writeOutputIntoFile(line4);
						        }
						        
						        shutDownProcess1.waitFor();
								//Up to this comment the pgsql server has been stopped. 
							
								writeOutputIntoFile("Start cmd ==== "+startCmd);
								// sh -c runs the start script in the background with its output
								// sent to nohup.out, so the streams read below close once the
								// shell returns.
								Process startProcess = Runtime.getRuntime().exec(new String[]{"sh", "-c", startCmd});
								BufferedReader sbr=new BufferedReader(new InputStreamReader(startProcess.getErrorStream()));
								String sline=null;
								while((sline=sbr.readLine()) != null) {
									writeOutputIntoFile(sline);
								}
								BufferedReader sbr1=new BufferedReader(new InputStreamReader(startProcess.getInputStream()));
								String sline1=null;
								while((sline1=sbr1.readLine()) != null) {
								writeOutputIntoFile(sline1);
								}
							
							}else {
								startCmd="cmd /C .."+File.separator+"startApplicationsManager.bat";
								writeOutputIntoFile(" Start cmd ==== "+startCmd);
								// Error stream is read to its end before output, then the start
								// process is awaited.
								Process startProcess = Runtime.getRuntime().exec(startCmd);						
								BufferedReader sbr=new BufferedReader(new InputStreamReader(startProcess.getErrorStream()));
								String sline=null;
								while((sline=sbr.readLine()) != null) {
									writeOutputIntoFile(sline);
								}
								BufferedReader sbr1=new BufferedReader(new InputStreamReader(startProcess.getInputStream()));
								String sline1=null;
								while((sline1=sbr1.readLine()) != null) {
									writeOutputIntoFile(sline1);
								}						
								startProcess.waitFor();
							}	
							// One upgrade attempt ends the loop whether or not the script
							// succeeded.
							ret = false;
				}else {
					count++;
					writeOutputIntoFile("Retry count : "+count);
					writeOutputIntoFile("Seems like Applications Manager not shutdown. So waiting for next 10 secs to check whether the Applications Manager is shutting down or not");
					Thread.sleep(10 * 1000);
					// Ten failed polls with ten-second sleeps give up after about a hundred
					// seconds.
					if(count == 10){
						writeOutputIntoFile("Max retry count : "+count+ " is reached. but still appmanager not shutdown.. i quit my job!!!");
						ret = false;
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			writeOutputIntoFile("[UPGRADE] Problem in Upgrade process "+ex.getMessage());
		} finally {
			// After this, writeOutputIntoFile would fail, since the writer is closed.
			fw.close();
		}
		      
	}
	/**
	Writes the output of the upgrade process into the log file.
	**/
	public static void writeOutputIntoFile(String out){
		try {
			// Each entry begins with a newline, so the log starts with an empty line; flushing per
			// entry keeps the log complete if the process is killed.
			fw.write("\n "+ sdf.format(new Date()) + " - " + out);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
