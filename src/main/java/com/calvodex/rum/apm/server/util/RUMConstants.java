/*
 * Collects the string keys used for RUM data: short mixed-case codes such as "sstime" or "colT",
 * and uppercase RUM_DC_ names such as "RESPTIME", alongside a few helper methods. A static
 * initializer runs once at class load and sets dataMetricsLimit from a global configuration value,
 * falling back to 500. The helpers check an agent version string, compare an API key with the one
 * held by Constants, reject one user type, create and store a new RUM API key, and list RUM
 * attribute ids. Key regeneration writes the database before updating the in-memory key, so a
 * failed write leaves the old key in place.
 */
package com.calvodex.rum.apm.server.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class contains the constant fields
 */
public class RUMConstants {
	public static final String DATA_METRICS = "DataMetrics";
	public static final String TRACE_METRICS = "TraceMetrics";
	/**
	 * The lowercase and camelCase keys from here to CONNECTION_TYPE are separate from the
	 * uppercase RUM_DC_ names below, so a value changed in one group is not mirrored in the other.
	 */
	public static final String SESSION_INFO = "sessionInfo";
	public static final String USER_INFO = "usrInfo";
	public static final String USER_ID = "uid";
	public static final String SESSION_START_TIME = "sstime";
	public static final String COLLECTION_TIME = "colT";
	public static final String USER_AGENT = "useragent";
	public static final String LOCATION = "location";
	public static final String COUNTRY = "country";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String ISP_NAME = "isp";
	public static final String DEVICE_MEMORY = "dM";
	public static final String SCREEN_WIDTH = "scW";
	public static final String SCREEN_HEIGHT = "scH";
	public static final String CONNECTION_TYPE = "conTy";  
	// metrics
	public static final String TRANSACTION_NAME = "txnName";
	public static final String DOMAIN = "domain";
	public static final String DATALIST = "dataList";
	public static final String TOTAL_RESPONSE_TIME = "totalRT";
	public static final String AJAX_CALLS = "ajaxCalls";
	public static final String REDIRECTION_TIME = "rdT";
	public static final String DNS_TIME = "dnsT";
	public static final String CONNECTION_TIME = "conT";
	public static final String SERVER_TIME = "beT";
	public static final String FIRST_BYTE_TIME = "fbT";
	public static final String DOCUMENT_DOWNLOAD_TIME = "dlT";
	public static final String PAGE_RENDER_TIME = "feT";
	public static final String DOCUMENT_RENDER_TIME = "drT";
	public static final String TYPE = "type";
	/**
	 * This is a value of the "type" key above, not a key itself.
	 */
	public static final String DATALIST_TYPE_INITIAL = "initial";
	public static final String PAGE_SIZE = "totalSZ";
	public static final String ERROR_LIST = "errorList";
	// error field
	public static final String TRACE = "trace";
	public static final String FILE_NAME = "fname";
	public static final String PAGE = "page";
	public static final String URL = "url";
	public static final String USER_TRACE = "usertrace";
	public static final String DOMAIN_STATS = "domainStats";
	public static final String DOMAINS = "domains";
	public static final String CDN_RESOURCE = "cdn";
	public static final String NAME = "name";
	public static final String STATS = "stats";
	public static final String OTHERS = "others";
	public static final String CSS = "css";
	public static final String IMAGE = "img";
	public static final String IFRAME = "iframe";
	public static final String SCRIPT = "script";
	public static final String XHR = "xmlhttprequest";
	public static final String TOTAL_COUNT = "totalCT";
	public static final String STATUS = "status";
	public static final String ERROR_MESSAGE = "msg";
	/**
	 * The value "unknown" is the only text in this group that reads as a value rather than as a
	 * key name.
	 */
	public static final String FILENAME_DEFAULT = "unknown";
	/**
	 * Besides its role as a name, this text is the prefix of every key built by
	 * regenerateRUMAPIKey, and it matches the KEYSTRING 'RUM' that the key update targets.
	 */
	public static final String RUM = "RUM";
	// RUM Metrics folder
	public static final String RUM_METRICS_FOLDER_PATH = System.getProperty("webnms.rootdir") + File.separator + "RUM_Metrics" + File.separator;
	/**
	 * This holds the key name "dataMetricsFilePath", not a path; real paths are built from
	 * RUM_METRICS_FOLDER_PATH.
	 */
	public static final String DATA_METRICS_FILE_PATH = "dataMetricsFilePath";
	public static final String TRACE_METRICS_FILE_PATH = "traceMetricsFilePath";
	// API key
	public static final String RUM_KEY = "RUMKey";
	/**
	 * Data Collection Metrics Constants
	 */
	// PageLoad Metrics attribute
	public static final String RUM_DC_COUNT = "COUNT";
	/**
	 * From here on, the RUM_DC_ values are uppercase names, and most of them are the same as their
	 * constant suffix.
	 */
	public static final String RUM_DC_PAGESIZE = "PAGESIZE";
	public static final String RUM_DC_RESPTIME = "RESPTIME";
	public static final String RUM_DC_REDIRECTIONTIME = "REDIRECTIONTIME";
	public static final String RUM_DC_DNSTIME = "DNSTIME";
	public static final String RUM_DC_CONNECTIONTIME = "CONNECTIONTIME";
	public static final String RUM_DC_SERVERTIME = "SERVERTIME";
	public static final String RUM_DC_FIRSTBYTETIME = "FIRSTBYTETIME";
	public static final String RUM_DC_DOCUMENTDOWNLOADTIME = "DOCUMENTDOWNLOADTIME";
	public static final String RUM_DC_DOCUMENTRENDERINGTIME = "DOCUMENTRENDERINGTIME";
	public static final String RUM_DC_PAGERENDERINGTIME = "PAGERENDERINGTIME";
	// Transaction name
	public static final String RUM_DC_TRANSACTIONNAME = "TRANSACTIONNAME";
	public static final String RUM_DC_PAGEVIEWS = "PAGEVIEWS";
	public static final String RUM_DC_AJAXCALL = "AJAXCALL";
	public static final String RUM_DC_RESPONSECODE1XX = "RESPONSECODE1XX";
	public static final String RUM_DC_RESPONSECODE2XX = "RESPONSECODE2XX";
	public static final String RUM_DC_RESPONSECODE3XX = "RESPONSECODE3XX";
	public static final String RUM_DC_RESPONSECODE4XX = "RESPONSECODE4XX";
	public static final String RUM_DC_RESPONSECODE5XX = "RESPONSECODE5XX";
	public static final String RUM_DC_RESPONSECODEOTHERS = "RESPONSECODEOTHERS";
    public static final String RUM_DC_ERRORCOUNT = "ERRORCOUNT";
    public static final String RUM_DC_APDEXSCORE = "APDEXSCORE";
    public static final String RUM_DC_COUNTRY = "COUNTRY";
    public static final String RUM_DC_COUNTRYCODE = "COUNTRYCODE";
    public static final String RUM_DC_ISP = "ISP";
    public static final String RUM_DC_BROWSER = "BROWSER";
    public static final String RUM_DC_BROWSERVERSION = "BROWSERVERSION";
    public static final String RUM_DC_DATACOLLECTIONTIME = "DATACOLLECTIONTIME";
    public static final String RUM_DC_DEVICE="DEVICE";
    public static final String RUM_DC_OS="OS";
    // user experience
    public static final String RUM_DC_USERID = "USERID";
    public static final String RUM_DC_ERRORID = "ERRORID";
    public static final String RUM_DC_USEREXPERIENCE = "USEREXPERIENCE";
    /**
     * These three strings are the possible user experience categories; the COUNT names below hold
     * the matching per-category totals.
     */
    public static final String RUM_DC_UE_SATISFIED = "SATISFIED";
    public static final String RUM_DC_UE_FRUSTRATED = "FRUSTRATED";
    public static final String RUM_DC_UE_TOLERATING = "TOLERATING";
    public static final String RUM_DC_SATISFIEDCOUNT = "SATISFIEDUSERCOUNT";
    public static final String RUM_DC_FRUSTRATEDCOUNT = "FRUSTRATEDUSERCOUNT";
    public static final String RUM_DC_TOLERATINGCOUNT = "TOLERATINGUSERCOUNT";
    public static final String RUM_DC_SESSIONSTARTTIME = "SESSIONSTARTTIME";
    public static final String RUM_DC_PAGESNAVIGATED = "PAGESNAVIGATED";
    public static final String RUM_DC_STARTTIME = "STARTTIME";
    // Error details
    public static final String RUM_DC_JSERRORS = "JSERRORS";
    public static final String RUM_DC_URL = "URL";
    public static final String RUM_DC_ERRORTYPE = "ERRORTYPE";
    public static final String RUM_DC_ERRORDESC = "ERRORDESC";
    public static final String RUM_DC_PAGE = "PAGE";
    public static final String RUM_DC_USERTRACE = "USERTRACE";
    public static final String RUM_DC_TIME = "TIME";
    public static final String RUM_DC_ERRORTRACE = "ERRORTRACE";
    public static final String RUM_DC_FILENAME = "FILENAME";
    public static final String RUM_DC_DOMAIN = "DOMAIN";
    public static final String RUM_DC_TIMEOCCURED = "TIMEOCCURED";  
    //SNAPS_FOR_RUM
    public static final String RUM_DC_SNAPSHOTS = "SNAPSHOTS";
    //SNAPS_FOR_RUM
    // Page View details
    public static final String RUM_DC_LOADINGTIME = "LOADINGTIME";
    public static final String RUM_DC_VIEWINGTIME = "VIEWINGTIME";
    public static final String RUM_DC_PAGEVIEWTYPE = "PAGEVIEWTYPE";
    /**
     * "STATIC" is a value for the PAGEVIEWTYPE name, not a name itself.
     */
    public static final String RUM_DC_PAGEVIEWTYPE_STATIC = "STATIC";
    // resource details
    public static final String RUM_DC_SCRIPT = "SCRIPT";
    public static final String RUM_DC_OTHERS = "OTHERS";
    public static final String RUM_DC_CSS = "CSS";
    public static final String RUM_DC_IFRAME = "IFRAME";
    public static final String RUM_DC_IMAGE = "IMAGE";
    public static final String RUM_DC_XHR = "XMLHTTPREQUEST";
    public static final String RUM_DC_RESOURCETYPE = "RESOURCETYPE";
    public static final String RUM_DC_RESOURCES = "RESOURCES";
    public static final String RUM_DC_RESOURCESIZE = "RESOURCESIZE";
    /**
     * The per-type count names and the RESPONSETIME names below form parallel sets keyed by
     * resource type suffix.
     */
    public static final String RUM_DC_RESOURCESCOUNT_OTHER = "RESOURCESCOUNT_OTHER";
    public static final String RUM_DC_RESOURCESCOUNT_CSS = "RESOURCESCOUNT_CSS";
    public static final String RUM_DC_RESOURCESCOUNT_IMG = "RESOURCESCOUNT_IMG";
    public static final String RUM_DC_RESOURCESCOUNT_IFRAME = "RESOURCESCOUNT_IFRAME";
    public static final String RUM_DC_RESOURCESCOUNT_JS = "RESOURCESCOUNT_JS";
    public static final String RUM_DC_RESOURCESCOUNT_XHR = "RESOURCESCOUNT_XHR";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_OTHER="RESOURCES_RESPONSETIME_OTHER";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_CSS="RESOURCES_RESPONSETIME_CSS";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_IMG="RESOURCES_RESPONSETIME_IMG";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_IFRAME="RESOURCES_RESPONSETIME_IFRAME";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_JS="RESOURCES_RESPONSETIME_JS";
    public static final String RUM_DC_RESOURCES_RESPONSETIME_XHR="RESOURCES_RESPONSETIME_XHR";
    public static final String RUM_DC_RESOURCECOUNT="RESOURCECOUNT";
    
    

    public static final String RUM_DC_DEVICEVIEWPORT = "DEVICEVIEWPORT";
    public static final String RUM_DC_DEVICECONNECTIONTYPE = "DEVICECONNECTIONTYPE";
    public static final String RUM_DC_DEVICEMEMORY = "DEVICEMEMORY";
    public static final String RUM_DC_VIEWPORT = "VIEWPORT";
    public static final String RUM_DC_CONNECTIONTYPE ="CONNECTIONTYPE";
    public static final String RUM_DC_DEVICEMEMORYINGB = "DEVICEMEMORYINGB";
    /**
     * Unlike the rest of the RUM_DC_ group, this value is mixed case ("insertTime"), so do not
     * assume the uppercase pattern when matching it.
     */
    public static final String RUM_DC_INSERTTIME="insertTime";
	
    /**
     * Application type
     */
    public static final int SINGLE_PAGE_APPLICATION = 1; 
    /**
     * The two application kinds are plain int codes, 1 and 0, not an enum, so any int can be
     * passed where these are expected.
     */
    public static final int TRADITIONAL_APPLICATION = 0;
	    
    /**
     * Not final: the static block below overwrites it at class load, and any code can reassign it
     * later. The initializer value 500 is what callers see if the static block fails.
     */
    public static int dataMetricsLimit = 500;
    static {
    	// Integer.parseInt throws NumberFormatException for a null or non-numeric value, and that
    	// exception and any exception from getGlobalConfigValue land in the catch. For example, a
    	// stored "1000" gives 1000, while "abc" or a missing value gives 500.
    	try {
			dataMetricsLimit = Integer.parseInt(DBUtil.getGlobalConfigValue("am.rum.datametric.max.limit"));
		} catch (Exception ex) {
			// Setting 500 again here keeps the fallback explicit in the same place where the
			// configured value is read.
			dataMetricsLimit = 500;
		}
    }
    
    /** message used when the page views quota is exceeded */
  	public static final String MAX_PAGEVIEWS_LIMIT = "PAGE VIEWS QUOTA EXCEEDED";
  	
    /** RUM agent Version */
  	private static final int RUM_AGENT_VERSION = 1;
  	
  	/**
  	 * Returns true only when the text parses to exactly RUM_AGENT_VERSION, which is 1. For
  	 * example, "1" gives true and "2" gives false. Input of null, "1.0" or " 1" throws
  	 * NumberFormatException, which prints a stack trace and gives false.
  	 */
  	public static boolean isCompatibleVersion(String version) {
  		try {
  			int vid = Integer.parseInt(version);
  			if(RUMConstants.RUM_AGENT_VERSION != vid) {
  				return false;
  			}
  			return true;
  		}catch(Exception e) {
  			e.printStackTrace();
  		}
  		return false;
  	}
  	
  	/**
  	 * A null key is rejected before equals is called. Otherwise the check is an exact,
  	 * case-sensitive match against the key that Constants returns on every call; nothing is cached
  	 * here. If Constants holds no key, equals(null) is false, so every key is rejected.
  	 */
  	public static boolean isValidAPIKey(String apiKey) {
  		if(null != apiKey && apiKey.equals(Constants.getRUMAPIKey())) {
  			return true;
  		}
  		return false;
  	}
  	
  	public static boolean isCompatibleEdition() {
  		// Putting the literal first avoids a NullPointerException. A null or any other user type
  		// counts as compatible, and only exactly "F" is rejected.
  		if("F".equals(Constants.getUserType())) {
  			return false;
  		}
  		return true;
  	}
  	
  	/**
     * Generates a new RUM API Key
     *
     * @return RUM api key
     */
    public static String regenerateRUMAPIKey() {
    	// Null is returned if generating the key or storing it in the database throws.
    	String RUMAPIKey = null;
    	try {
				// The new key is "RUM" followed by the random alphanumeric text for which the
				// argument 32 is passed.
				RUMAPIKey = RUMConstants.RUM.concat(AMSecurityUtil.getAlphaNumericValue(32));
				// The key goes through AMEncryption.encrypt first. The result is then wrapped in
				// the database AES expression built by DBQueryUtil with Constants.ENCODEKEY, and
				// the statement updates the DBPOLL row whose KEYSTRING is 'RUM'.
				String query = "UPDATE DBPOLL SET VALUESTRING = " +
						DBQueryUtil.AES_ENCRYPT("'" + AMEncryption.encrypt(RUMAPIKey) + "'", "'" + Constants.ENCODEKEY + "'") +
						"WHERE KEYSTRING='RUM'";
				AMConnectionPool.executeUpdateStmt(query);
				// This runs only after the update returns without throwing, so Constants receives
				// a key only if the database accepted it.
				Constants.setRUMAPIKey(RUMAPIKey);
		  }
		  catch (Exception e) {
			  e.printStackTrace();
			  // Reset because RUMAPIKey was already assigned before a later step threw; without
			  // this, callers would receive a key that was never stored.
			  RUMAPIKey = null;
		  }
    	return RUMAPIKey;
    }
    
    /**
     * Gives all RUM related attribute id
     *
     * @return RUM attribute id
     */
    public static ArrayList<String> getAllRUMAttributes() {
    	// A new list is built on each call, so one caller's changes do not affect what the next
    	// caller receives. It contains 75 ids in nine groups (17, 4, 2, 2, 2, 11, 6, 15 and 16).
    	// The groups are written as separate literals because the ids do not form one contiguous
    	// range.
    	ArrayList<String> list = new ArrayList<>();
    	//RUM avg attributes
    	list.addAll(Arrays.asList("73114","73115","73116","73117","73118","73119","73120","73121","73122","73123","73124","73125","73126","73127","73128","73129","73130"));
    	//RUM sum attributes
    	list.addAll(Arrays.asList("73131","73132","73133","73134"));
    	// RUM Unique sum attributes
    	list.addAll(Arrays.asList("73140","73141"));
    	// RUM last value attributes
    	list.addAll(Arrays.asList("73143","73144"));
    	// RUM Apdex attributes
    	list.addAll(Arrays.asList("73147","73148"));
    	//RUM calculation attributes
    	list.addAll(Arrays.asList("73173","73174","73175","73176","73177","73178","73179","73180","73181","73182","73183"));
    	//RUM Expression attributes
    	list.addAll(Arrays.asList("73185","73186","73187","73188","73189","73190"));
    	// RUM persist attributes
    	list.addAll(Arrays.asList("73194","73195","73196","73197","73198","73199","73200","73201","73202","73203","73204","73205","73206","73207","73208"));
    	// RUM acc attributes
    	list.addAll(Arrays.asList("73210","73211","73212","73213","73214","73215","73216","73217","73218","73219","73220","73221","73222","73223","73224","73225"));
		// The ids come back in insertion order, group by group as listed above, and no id appears
		// twice.
		return list;
    }

}
