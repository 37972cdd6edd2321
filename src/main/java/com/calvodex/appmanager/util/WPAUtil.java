/*
 * Locates and launches the headless Firefox used for page captures, and reads back the timestamps
 * of captures already saved on disk. checkForAddon tells whether the bundled driver, browser and
 * extension are on disk. setupBrowser then builds a profile and options, optionally with the
 * extension and a proxy from a config table, and tries up to three launches through
 * getFireFoxInstance. Callers then pass the returned driver to captureScreenShot and end with
 * closeBrowser. The date helpers read folder names under WPA_FILE_PATH/<resourceId>, where day
 * folders (dd-MM-yyyy) hold capture folders (dd-MM-yyyy-HH-mm).
 */
package com.calvodex.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.wsm.util.FileUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WPAUtil {
	
	//  WPA reference
	private static final String FIREFOX_BINARY_PATH = "." + File.separator + "wpaAddons" +  File.separator + "Browser" + File.separator + "Mozilla Firefox" + File.separator;
	/**
	 * All of these paths start with ".", so they resolve against the process working directory
	 * rather than any install location.
	 */
	private static final String GECKODRIVER_PATH = "." +  File.separator + "wpaAddons" +  File.separator + "GeckoDriver" + File.separator;
	private static final String WPA_EXTENSION_PATH = "." + File.separator + "wpaAddons" +  File.separator + "Extension" + File.separator + "wpaaddon.xpi";
	private static final String PAGESPEED_INSIGHTS_PATH = "." + File.separator + "wpaAddons" +  File.separator +  "PageSpeedInsights" + File.separator +  "pagespeed_bin";
	private static final String WPA_FILE_PATH = "."  + File.separator + "wpa" + File.separator + "Resources" + File.separator;
	
	/**
	 * Evaluated once at class load; it picks between the ".exe" and plain file names for the
	 * driver and browser.
	 */
	private static boolean isWindows=System.getProperty("os.name").toLowerCase().contains("windows");

	public static final String DATE_FORMATTER = "dd-MM-yyyy";
	public static final String DATE_TIME_FORMATTER = "dd-MM-yyyy-HH-mm";
	
	/**
	 * Pieces of a self-submitting HTML page: head, then the form line, then one hidden input per
	 * entry, then the closing body. The onload handler submits the first form. $URL, $KEY and
	 * $VALUE are placeholders left for the caller to substitute.
	 */
	public static final String POST_SCRIPT_HEAD = "<!DOCTYPE html>\n"
            + "<html>\n"
            + " <head>\n"
            + "  <title>&hellip;</title>\n"
            + "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
            + "  <script type=\"text/javascript\">\n"
            + "   function dosubmit() { document.forms[0].submit(); }\n"
            + "  </script>\n"
            + " </head>\n"
            + " <body onload=\"dosubmit();\">\n";
	public static final String POST_SCRIPT_FORMACTION = "<form action=\"$URL\" method=\"POST\" accept-charset=\"utf-8\">\n";
	public static final String POST_SCRIPT_CONTENT = "<input type=\"hidden\" name=\"$KEY\" value=\"$VALUE\">";
	public static final String POST_SCRIPT_BODY = "</form>\n"
	            + " </body>\n"
	            + "</html>\n";
	
	
	public static String getWPAFilePath() {
		return WPA_FILE_PATH;
	}
	public static String getPageSpeedPath() {
		return PAGESPEED_INSIGHTS_PATH;
	}

	/**
	 * True only when the driver, the browser binary and the extension all exist; the PageSpeed
	 * binary is not checked here.
	 */
	public static boolean checkForAddon() {
		String driverPath = null;
		String ffBinaryPath = null;
		if(isWindows) {
			driverPath=GECKODRIVER_PATH+"geckodriver.exe";
			ffBinaryPath=FIREFOX_BINARY_PATH+"firefox.exe";
		}else {
			driverPath=GECKODRIVER_PATH+"geckodriver";
			ffBinaryPath=FIREFOX_BINARY_PATH+"firefox";
		}
		if (FileUtil.doesFileExists(driverPath)
				&& FileUtil.doesFileExists(ffBinaryPath)
				&& FileUtil.doesFileExists(WPA_EXTENSION_PATH)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns epoch milliseconds, as strings, for each png whose parent folder name parses with
	 * DATE_TIME_FORMATTER. For example, a file in ".../01-02-2021-10-30/" yields the millis of
	 * 10:30 on 1 Feb 2021 in the default time zone. Folders that fail to parse are logged and
	 * skipped.
	 */
	public static ArrayList<String> getAllCollectionTime(String resourceId) {
		ArrayList<String> dates= new ArrayList<>();
		Vector vector= new Vector();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMATTER);  
		FileUtil.listAllFiles(WPA_FILE_PATH+resourceId, "png", vector);
		Iterator value = vector.iterator();
		while (value.hasNext()) {
			File ssFile = new File(value.next().toString());
			String date = ssFile.getParentFile().getName();
			try {
				Date cd = formatter.parse(date);
				dates.add(String.valueOf(cd.getTime()));
			} catch (Exception e) {
				AMLog.debug("RESID :: " + resourceId + " WPAUtil :: getAllCollectionTime() :: failed to parse folder name :: " + date + " :: message :: " + e.getMessage());
				e.printStackTrace();
			}
		}
		// The list is sorted in descending string order; when nothing parsed, null is returned
		// rather than an empty list.
		if(!dates.isEmpty()) {
			Collections.sort(dates, Collections.reverseOrder());
			return dates;
		}

        return null;
	}
	
	
	/**
	 * Descends two levels: first picks the newest day folder, then the newest capture folder
	 * inside it, and returns that time in epoch millis. It returns null if either level has no
	 * parsable folder or any step throws.
	 */
	public static String getLastCollectionTime(String resourceId) {
		try {
			String rootPath = WPA_FILE_PATH+resourceId;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATTER);
			// Fetch latest date
			String lastDate = getSortedDate(rootPath,sdf);
			if(lastDate == null) {
				return null;
			}
			// Fetch latest datetime
			rootPath = rootPath+File.separator+lastDate;
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMATTER);  
			String lastDateTime = getSortedDate(rootPath,formatter);
			if(lastDateTime == null) {
				return null;
			}
			Date date = formatter.parse(lastDateTime);
			return String.valueOf(date.getTime());
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses every entry name in the directory with the given format, ignoring entries that fail,
	 * and returns the latest date re-formatted with the same pattern. For example, entries
	 * "15-01-2021" and "01-02-2021" give "01-02-2021".
	 */
	public  static String getSortedDate(String path, SimpleDateFormat format) {
		File rootPath = new File(path);
		File[] folders = rootPath.listFiles();
		// listFiles() returns null when the path is missing or not a directory
		if (folders == null) {
			return null;
		}
		ArrayList<Date> dates = new ArrayList<>();
		for (int i = 0; i < folders.length; i++) {
			String date = folders[i].getName();
			try {
				Date cd = format.parse(date);
				dates.add(cd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (dates.size() > 0) {
			Collections.sort(dates,
					Collections.reverseOrder());
			String recentDate = format.format(dates.get(0));
			return recentDate;
		}
        return null;
	}

    /**
     * Deletion failures are swallowed; callers get no signal that the folder is still there.
     */
    public static void deleteFolder(String dirPath){
		try{
				File folderToDelete = new File(dirPath);
				if (folderToDelete.exists()) {
					FileUtils.deleteQuietly(folderToDelete);
				}
		}catch(Exception ex){
			AMLog.debug("WPAUtil :: deleteFolder() :: failed to delete folder :: folderpath :: " + dirPath  + " :: message :: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		
	}    
    
    /**
     * Plain browser: no extension, no proxy, no devtools.
     */
    public static WebDriver setupBrowser(){
    	return setupBrowser(false, null);
    }

	/**
	 * Returns a running headless driver, or null when all launch attempts fail or any setup step
	 * throws. config is only read when fromWPA is true.
	 */
	public static WebDriver setupBrowser(boolean fromWPA, Hashtable config) {
		WebDriver webDriver = null;
		try {
			File geckoDriver = null;
			FirefoxBinary ffbinary = null;

			boolean isWindows=System.getProperty("os.name").toLowerCase().contains("windows");
                                        
            if(isWindows){
            	geckoDriver = new File(GECKODRIVER_PATH+ "geckodriver.exe");
            	ffbinary = new FirefoxBinary(new File(FIREFOX_BINARY_PATH+ "firefox.exe"));
            }else{
            	geckoDriver = new File(GECKODRIVER_PATH+ "geckodriver");
            	ffbinary = new FirefoxBinary(new File(FIREFOX_BINARY_PATH+ "firefox"));            	
            }
            
            // This is a JVM-wide system property, so it affects every FirefoxDriver created
            // afterwards in the process.
            System.setProperty("webdriver.gecko.driver", geckoDriver.getCanonicalPath());
            String blank_page = "." + File.separator + "wpaAddons" + File.separator + "BlankPage" + File.separator + "Blank.html";
            try{
            	File blankPage = new File(blank_page);
            	if(!blankPage.exists()){
                	blankPage.createNewFile();
            	}
            	blank_page = "file://" + blankPage.getCanonicalPath();
            }catch(Exception e){
            	e.printStackTrace();
            }
            FirefoxProfile profile = new FirefoxProfile();

            profile.setPreference("dom.webnotifications.enabled", false);
            profile.setPreference("dom.push.enabled", false);

            // Disabling auto update of firefox
            profile.setPreference("app.update.autoUpdateEnabled", false);
            profile.setPreference("app.update.silent", false);
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            profile.setPreference("dom.ipc.plugins.enabled.libflashplayer.so", "true");
			profile.setPreference("plugin.state.flash", 2);
			//to ignore cert errors
			profile.setAcceptUntrustedCertificates(true);
			
            DesiredCapabilities desiredCapabilities = DesiredCapabilities.firefox();
            desiredCapabilities.setCapability("unexpectedAlertBehaviour", "ignore");
            FirefoxOptions options = new FirefoxOptions();
            options.setBinary(ffbinary);
			// Only WPA runs load the extension, open devtools and honour the proxy settings.
			if(fromWPA) {
	            File extension = new File(WPA_EXTENSION_PATH);
				profile.addExtension(extension);
				
				profile.setPreference("devtools.toolbox.footer.height", 1); 
				
				//configure proxy
				boolean proxyRequired =  Boolean.valueOf(Util.getProperty(config, "isProxyRequired", "false"));
				if(proxyRequired) {
					String proxyHost   =Util.getProperty(config, "host", "");  
					String proxyPort   = Util.getProperty(config, "port", "");
					String proxyUsername =Util.getProperty(config, "username", "");   
					String proxyPassword =Util.getProperty(config, "password", "");   
					// setProxy returns null when host or port is empty, and that null is still
					// stored as the proxy capability.
					Proxy proxy= setProxy(proxyHost,proxyPort,proxyUsername,proxyPassword);
					desiredCapabilities.setCapability("proxy", proxy);  
				}

				
				options.addArguments("-devtools"); 
				options.addArguments("--auto-open-devtools-for-tabs");
			}
            desiredCapabilities.setCapability(FirefoxDriver.PROFILE, profile);
    		options.addArguments("--disable-notifications");
    	    options.addArguments("--no-sandbox"); 
    	    options.addArguments("ignore-certificate-errors");
    		//to accept ssl certs
    	    options.setAcceptInsecureCerts(true);
    		// Headless is applied to every launch, with or without fromWPA.
    		options.setHeadless(true);
            desiredCapabilities.setCapability(FirefoxOptions.FIREFOX_OPTIONS,options );
			//to launch browser and make sure it is working
			 int retryCount = 0;
			while (webDriver == null) {
				if (retryCount > 2) { // for retry thrice
					return null;
				}
				webDriver = getFireFoxInstance(webDriver, desiredCapabilities,
						blank_page);
				retryCount++;
			}
			
		} catch (IllegalStateException ex) {
			AMLog.debug("WPAUtil :: setupBrowser() :: Addons not present :: Message :" + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception e) {
			AMLog.debug("WPAUtil::"	+ " setupBrowser() :: Exception notified :: Message :"+ e.getMessage());
			e.printStackTrace();
		}
        	
        return webDriver;
	}

	/**
	 * The same host:port is used for HTTP, FTP and SSL traffic. Credentials are set only when a
	 * username is given, and then only through the SOCKS fields.
	 */
	private static Proxy setProxy(String proxyHost,String proxyPort,String proxyUsername,String proxyPassword) {
		Proxy proxy = null;
		try {
			if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
				String proxyurl = proxyHost + ":" + proxyPort;
				proxy = new Proxy();
				proxy.setHttpProxy(proxyurl);
				proxy.setFtpProxy(proxyurl);
				proxy.setSslProxy(proxyurl);
				if (!proxyUsername.isEmpty()) {
					proxy.setSocksUsername(proxyUsername);
					proxy.setSocksPassword(proxyPassword);
				}
				AMLog.debug("WPAUtil :: setProxy :: Setting proxy is Done!");
			}
		} catch (Exception e) {
			AMLog.debug("WPAUtil :: Failed to setup proxy :: Message "
					+ e.getMessage());
			proxy = null;
		}
		return proxy;
	}

	/**
	 * The driver argument is overwritten, so its incoming value does not matter. A launch counts
	 * as successful only if the blank page loads within the 5 second page-load timeout.
	 */
	private static WebDriver getFireFoxInstance(WebDriver driver,
			DesiredCapabilities desiredCapabilities, String blank_page) {

		try {

			driver = new FirefoxDriver(desiredCapabilities);
			driver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
			driver.get(blank_page);
			AMLog.debug("WPAUtil :: getFireFoxInstance() :: FireFox v81 launched successfully! ");
		} catch (Exception e) {

			// Quits any half-started browser so a failed attempt does not leave a process behind;
			// closeBrowser tolerates null.
			closeBrowser(driver);
			driver = null;
			AMLog.debug("WPAUtil :: getFireFoxInstance() :: Failed to setup browser :: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return driver;
	}

 /**
  * Any pending alert is accepted first, so each call may wait up to a second in acceptAlerts. All
  * errors are logged and swallowed, so the caller cannot tell whether the image was written.
  */
 public static void captureScreenShot(WebDriver driver, String destinationPath) {
         	try{
				//Accept alert pop up if it's present
				acceptAlerts(driver);

				//for screenshot
            	File imgFile=new File(destinationPath);
            	AMLog.debug("WPAUtil :: going to take screenshot :: imagePath :"+imgFile.getCanonicalPath());
				TakesScreenshot screenshot=(TakesScreenshot)driver;
				File srcFile=screenshot.getScreenshotAs(OutputType.FILE);
				try {
					FileHandler.copy(srcFile, imgFile);
				} finally {
					// The temporary screenshot file is removed even when the copy throws.
					FileUtils.deleteQuietly(srcFile);
				}
			}catch(Exception e){
            	AMLog.debug("WPAUtil :: Screenshot failure!");
				e.printStackTrace();
			}
	}
 
 	/**
 	 * Waits at most one second for an alert. When none appears, the timeout exception is caught
 	 * and only logged, which is the normal path.
 	 */
 	private static void acceptAlerts(WebDriver driver) {
     	try{
	 		WebDriverWait wait = new WebDriverWait(driver, 1);
	 		wait.until(ExpectedConditions.alertIsPresent());
	 		Alert alert = driver.switchTo().alert();
	        alert.accept();
     	}catch(Exception ex){
     		AMLog.debug("WPAUtil :: acceptAlerts() :: Alert not found!");
     		ex.printStackTrace();
     	}
 	}
	
 	
 /**
  * Null-safe; quit errors are logged rather than rethrown, so it can be called from catch blocks.
  */
 public static void closeBrowser(WebDriver driver) {
        try {
            if (driver != null) {
                driver.quit();
            }
        } catch (Exception e) {
            AMLog.debug("WPAUtil :: closeBrowser :: Exception notified while closing browser :: "+ e.getMessage());
            e.printStackTrace();
        }
    }
 
 public static void sleep(long time) {
	 try {
		Thread.sleep(time);
	} catch (InterruptedException ie) {
		// Restores the interrupt flag so code above this call can still see that the thread was
		// interrupted.
		Thread.currentThread().interrupt();
		ie.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
 }
	
 	/**
 	 * Resolves the name to an address string, and returns an empty string rather than null when
 	 * resolution fails.
 	 */
 	public static String getIPAddress(String domain) {
	 	String ip = "";
	 	try {
			InetAddress inet = InetAddress.getByName(domain);
			 ip = inet.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return ip;
 	}

}
