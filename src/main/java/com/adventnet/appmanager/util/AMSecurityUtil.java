/*
 * Collects static helpers that check or clean values taken from requests before they reach SQL
 * text, HTML output, redirects, file paths, XML parsers and object deserialization. Numeric input
 * is parsed and written back as digits, HTML is filtered through an AntiSamy policy or encoded
 * with the ESAPI encoder, and redirect targets and file names are normalized and then held to
 * whitelist prefixes or fixed folders. The keystore password, the probe key and the publish keys
 * are read from the DBPOLL table once and then kept in static fields, so later calls skip the
 * database. A static initializer fills the publish key names, the resource type lists and the
 * AntiSamy policy, and the methods that read them depend on it.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.me.apm.server.audit.AuditUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.owasp.esapi.Encoder;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AMSecurityUtil {
	public static final String ENCODEFORHTML = "encodeForHTML";
	public static final String ENCODEFORHTMLATTRIBUTE = "encodeForHTMLAttribute";
	public static final String ENCODEFORCSS = "encodeForCSS";
	public static final String ENCODEFORJAVASCRIPT = "encodeForJavaScript";
	public static final String ENCODEFORURL = "encodeForURL";
	public static final String URLREGEX = "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&;%\\$#_@]*)?$";
	public static final String IP_ADDRESS_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	/**
	 * One or more ASCII letters, digits or underscores, with nothing else allowed from start to
	 * end.
	 */
	public static final String APM_TABLENAME_REGEX = "^[0-9a-zA-Z\\_]+$";
	public static final String OSNAMES = "^(AIX|AS400\\/iSeries|Centos|Linux|Mac OS|Novell|Red Hat|Sun Solaris|Ubuntu|Unknown)$";
	public static final String ACCESS_RESTRICTED_PAGE = "/jsp/formpages/AccessRestricted.jsp";
	/**
	 * The shared scanner is used with policy, which stays null if the static block fails to load
	 * the policy file; in that case filterHTMLcontent hands input back unchanged.
	 */
	private static AntiSamy antiSamy = new AntiSamy();
	private static Policy policy = null;
	/**
	 * Null until the first getApmKeyStorePassword call. If the DBPOLL row is missing it stays
	 * null, so the query runs again on the next call.
	 */
	private static String apmKeyStorePassword = null;
	static Encoder esapi = org.owasp.esapi.ESAPI.encoder();
	/**
	 * Resource types whose text encodeHTML(text, resType) leaves unencoded; filled in the static
	 * block.
	 */
	private static ArrayList<String> notEncodeList;
	/**
	 * Resource types for which isNoConf returns true; filled in the static block.
	 */
	private static ArrayList<String> noConfList;
	/**
	 * Null means the Tomcat connectors have not been inspected yet; after the first isHTTPEnabled
	 * call it holds the cached answer.
	 */
	private static Boolean httpPortConnectorPresent = null;
	private static String sslEnabledProtocols = null;
	/**
	 * Holds the decrypted probe key once it has been read or generated, so getProbeKey does not
	 * query the database again.
	 */
	private static String probeKey = null;
	/**
	 * Publish keys cached by key name. setPublishKey only stores names found in
	 * publishKeyStringList.
	 */
	public static HashMap<String, String> publishKeys = new HashMap<String, String>();
	public static ArrayList<String> publishKeyStringList;
	/**
	 * Points to the conf folder one level above webnms.rootdir. getProp reloads this file on every
	 * lookup, so edits take effect without a restart.
	 */
	private static String blackListFilePath = System.getProperty("webnms.rootdir")+File.separator+".."+File.separator+"conf"+File.separator+"BlackListCommands.properties";
	public static final String AM_DISPLAYNAME_REGEXKEY = "am.monitor.displayname.regex";
	/**
	 * Fallback display-name rule allowing Unicode letters and digits, dot, hyphen, underscore and
	 * space. matchPattern uses it when the properties file has no separate value for
	 * AM_DISPLAYNAME_REGEXKEY.
	 */
	public static String default_AM_DISPLAYNAME_REGEXVALUE = "^[\\p{L}\\p{N}\\.\\-\\_\\ ]+$";

	public static String getApmKeyStorePassword() {
		// Lazy load. A setApmKeyStorePassword call made earlier wins, because the cache is no
		// longer null.
		if (apmKeyStorePassword == null) {
			apmKeyStorePassword = getKeyStorePasswordFromDBPoll();
		}

		return apmKeyStorePassword;
	}

	public static void setApmKeyStorePassword(String password) {
		apmKeyStorePassword = password;
	}

	/**
	 * The new name must first pass SecurityUtil.isValid. An unchanged name is then accepted
	 * without the display-name regex, so a name stored earlier that fails the current regex can
	 * still be saved again as it is.
	 */
	public static boolean validDisplayNameUpdate(String newName, String oldName) {
		if (SecurityUtil.isValid(newName)) {
			if (newName.equals(oldName)) {
				return true;
			} else {
				return matchDisplayNamePattern(newName);
			}
		} else {
			return false;
		}
	}

	/**
	 * Get the uploaded file list from Request object.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<UploadedFileItem> getUploadedFilesList(
			HttpServletRequest request) {
		// The list is taken from the MULTIPART_FORM_REQUEST request attribute. When that attribute
		// is absent the method returns null, not an empty list. A value that is not an ArrayList
		// fails the cast, is caught, and also gives null.
		String errormsg = "AMSecurityUtil.java::getUploadedFilesList ";
		ArrayList<UploadedFileItem> filesList = null;
		// Get the MultipartFormItems
		try {
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				filesList = (ArrayList<UploadedFileItem>) request
						.getAttribute("MULTIPART_FORM_REQUEST");
				AMLog.info(errormsg + "filesList size: " + filesList.size());
			}
		} catch (Exception e) {
			errormsg = errormsg + e.getMessage();
			AMLog.debug(errormsg, e);
			e.printStackTrace();
		}
		// A null list is logged as size 0, so this line never fails on null.
		AMLog.info(errormsg + "filesList size: " + (filesList != null ? filesList.size() : 0)
				+ "is returned.");
		return filesList;
	}

	/**
	 * Get the first uploaded file from Request object.
	 */
	public static UploadedFileItem getFirstUploadedFile(
			HttpServletRequest request) {
		// Returns the first item of getUploadedFilesList, or null when the list is null or empty.
		String errormsg = "AMSecurityUtil.java::getUploadedFile ";
		UploadedFileItem fileItem = null;
		ArrayList<UploadedFileItem> filesList = null;
		// Get the first MultipartFormItems
		try {
			filesList = getUploadedFilesList(request);
		} catch (Exception e) {
			errormsg = errormsg + e.getMessage();
			AMLog.debug(errormsg, e);
			e.printStackTrace();
		}
		if (filesList != null && filesList.size() > 0) {
			AMLog.info(errormsg + "filesList.get(0) returned");
			return filesList.get(0);
		}
		return fileItem;
	}
	
	public static boolean validateReadOnlyQuery(String query) {
		boolean found = false;
		try {
			// Returns true when a statement, or a parenthesised part of one, begins with one of the
			// listed keywords, ignoring case. For example, "select 1; drop table t" gives true, while
			// "select LASTUPDATE from t order by 1 DESC" gives false.
			String regex = "(?i)(^|;|\\()\\s*\\(*\\s*(CREATE|ALTER|DROP|TRUNCATE|RENAME|INSERT|UPDATE|DELETE|MERGE|LOCK TABLE|CALL|EXPLAIN PLAN|GRANT|REVOKE|ANALYZE|AUDIT|COMMENT|COMMIT|ROLLBACK|SAVEPOINT|SET TRANSACTION|SET ROLE|SHOW|USE|DESC|DESCRIBE|COPY)\\b";
			Pattern pattern = Pattern.compile(regex);
			Matcher m = pattern.matcher(query);
			found = m.find();
		} catch (Exception e) {
			// A null query throws inside matcher and ends up here, so null input gives false.
			e.printStackTrace();
		}

		return found;
	}
	public static String filterHTMLcontent(String htmlContent) {
		AMLog.info("AMSecurityUtil::filterHTMLcontent htmlContent :\n"+htmlContent);
		if(htmlContent == null) {return "";}
		// With no policy loaded, or when the scan returns nothing, the input is returned
		// unchanged. Null input, and input the scan fails on, map to "".
		if(policy != null) {
			try {
				// AntiSamy.SAX selects the SAX-based scanner. Whitespace and formatting follow the
				// directives that the static block set on the policy.
				CleanResults cr = antiSamy.scan(htmlContent, policy, AntiSamy.SAX);
				// A null scan result is not treated as an error; control falls through and the
				// unfiltered input is returned.
				if(cr != null) {
					String cleanHtmlContent = cr.getCleanHTML();
					AMLog.info("AMSecurityUtil::filterHTMLcontent cleanHtmlContent :\n"+cleanHtmlContent);
					return cleanHtmlContent;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		AMLog.info("AMSecurityUtil::filterHTMLcontent return htmlContent :\n"+htmlContent);
		return htmlContent;
	}
	
	public static boolean validateIPAddress(String ipAddress) {
		// IPv4 only
		Pattern pattern = Pattern.compile(IP_ADDRESS_REGEX);
		Matcher matcher = pattern.matcher(ipAddress);
		return matcher.find();
	}
	
	/**
	 * Whole-string check against URLREGEX. A null url throws inside matcher, is caught, and gives
	 * false.
	 */
	public static boolean isValidUrl(String url) {
		Matcher m;
		try {
			Pattern pattern = Pattern.compile(URLREGEX);
			m = pattern.matcher(url);
			if (m.find()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the apmKeystorePassword row, decoding VALUESTRING through DBQueryUtil.decodeToString.
	 * Only the first row is used, and any failure returns null.
	 */
	private static String getKeyStorePasswordFromDBPoll() {
		String password = null;
		ResultSet rs = null;
		try {
			rs = AMConnectionPool
					.executeQueryStmt("SELECT "
							+ DBQueryUtil.decodeToString("VALUESTRING")
							+ " AS PASSWORD FROM DBPOLL WHERE KEYSTRING='apmKeystorePassword'");
			if (rs.next()) {
				password = rs.getString("PASSWORD");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the pooled result set is always released.
			AMConnectionPool.closeResultSet(rs);
		}

		return password;
	}

	/*
	 * The below methods are to be used to encode HTML, decode HTML, encode URL,
	 * encode for Javascript, encode for HTML attribute and encode for CSS
	 */

	public static String encodeHTML(String text) {

		// If the encoder throws, the input is returned as it was given, without encoding. The
		// other encode and decode helpers below follow the same rule.
		try {
			text = esapi.encodeForHTML(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static String decodeHTML(String text) {

		try {
			// Reverses HTML entity encoding, so "&lt;b&gt;" becomes "<b>".
			text = esapi.decodeForHTML(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static String encodeURL(String text) {
		try {
			// Percent-encodes the text for use as a URL component.
			text = esapi.encodeForURL(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text;
	}

	public static String encodeJavaScript(String text) {
		// Escapes the text for placement inside a JavaScript string.
		try {
			text = esapi.encodeForJavaScript(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text;
	}

	public static String encodeHTMLAttribute(String text) {

		try {
			// Uses attribute encoding, which escapes more characters than encodeHTML because
			// attribute values may be unquoted.
			text = esapi.encodeForHTMLAttribute(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static String encodeCSS(String text) {
		try {
			// Escapes the text for use inside a CSS value.
			text = esapi.encodeForCSS(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Trims first. Null, blank and "null" in any case give null without an exception. " 42 " gives
	 * 42. Text that is not a number rethrows NumberFormatException only when throwEx is true, and
	 * otherwise gives null.
	 */
	public static Long parseLong(String s, boolean throwEx) {
		Long temp = null;
		try {
			if (s != null && !"null".equalsIgnoreCase(s.trim()) && !""
					.equals(s.trim())) {
				temp = Long.parseLong(s.trim());
			}
		} catch (Exception e) {
			if (throwEx) {
				throw e;
			}
		}
		return temp;
	}

	public static String parseLongtoStr(String s) {
		// Defaults to rethrowing on text that is not numeric.
		return parseLongtoStr(s, true);
	}
	
	public static String parseLongtoStr(String s, boolean throwex) {
		return parseLongtoStr(s, throwex, false);
	}
	
	/**
	 * With onlyNull false, null gives null, exactly "null" gives "null", blank gives "", and
	 * anything else is parsed. Because of case, "NULL" passes the check, parseLong returns null,
	 * and String.valueOf yields the text "null". With onlyNull true, "null" and blank reach
	 * parseLong, and its null result is returned as null.
	 */
	public static String parseLongtoStr(String s, boolean throwex, boolean onlyNull) {
		try {
			if(s==null) {
				return null;
			}
			if(!onlyNull && "null".equals(s)) {
				return "null";
			}
			if(!onlyNull && "".equals(s.trim())) {
				return "";
			}
			Long ret = parseLong(s, throwex);
			if(onlyNull && ret == null) {
				return null;
			}
			// String.valueOf on a null Long returns the four-letter text "null", not a null
			// reference; this only happens when throwex is false.
			return String.valueOf(ret);
		}catch(Exception e) {
			e.printStackTrace();
			if(throwex) {
				throw e;
			}
		}
		return null;
	}
	public static Long parseLong(String s) {
		return parseLong(s, true);
	}
	
	/**
	 * Only validates and returns nothing; the first piece that is not a number throws. The
	 * delimiter is a regex for split, and empty pieces, as in "1,,2", give null from parseLong
	 * without throwing.
	 */
	@Deprecated
	public static void parseLongArray(String s, String delimiter) {
		if(delimiter == null || "".equals(delimiter)) {
			delimiter = ",";
		}
		if ( s != null && !"null".equalsIgnoreCase(s) && !"".equals(s.trim()) ) {
			for(String str: s.split(delimiter)) {
				parseLong(str);
			}
		}
	}
	
	public static void parseLongArray(String s) {
		parseLongArray(s,",");
	}
	
	/**
	* Recommended to use parseLongArray(String s)
	*/
	@Deprecated
	public static void parseLongArray(String... s) {
		// Joins the arguments with Arrays.toString and removes the brackets: {"1","2"} becomes
		// "[1, 2]" and then "1, 2". The space left before each piece is trimmed later by
		// parseLong.
		if (s == null || s.length == 0) {
			return ;
		}
		String str = Arrays.toString(s);
		parseLongArray(str.substring(1, str.length() - 1),",");
	}

	/**
	 * A null resType, or a type listed in notEncodeList, leaves the text unencoded; every other
	 * type goes through encodeHTML.
	 */
	public static String encodeHTML(String text, String resType) {

		try {
			if (resType != null && !notEncodeList.contains(resType)) {
				text = encodeHTML(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * The result has the same length as the input. Entries that fail to parse stay null, and
	 * nothing is trimmed, so " 5" gives null.
	 */
	public static Long[] parseLongMultiple(String... str) {
		if(str == null) {
			return null;
		}
		Long[] toreturn = new Long[str.length];
		for(int i=0;i<toreturn.length;i++) {
			try {
				toreturn[i] = Long.parseLong(str[i]);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return toreturn;
	}

	/**
	 * Splits on commas and parses each piece with rethrow on, so one bad piece throws
	 * NumberFormatException. An empty piece between commas becomes a null element, and split drops
	 * trailing empty pieces, so "1,2," gives two elements.
	 */
	public static Long[] getLongArray(String s) {
		if (s != null && !"null".equalsIgnoreCase(s) && !"".equals(s.trim())) {
			String[] str = s.split(",");
			int length = str.length;
			Long[] toreturn = new Long[length];
			for (int i = 0; i < length; i++) {
				toreturn[i] = parseLong(str[i]);
			}
			return toreturn;
		}
		return null;
	}
	
	public static String[] getParsedStringArray(String[] s) {
		// Defaults to not throwing, so a bad element becomes the text "null" through
		// parseLongtoStr.
		return getParsedStringArray(s,false);
	}
	
	public static String[] getParsedStringArray(String[] s, boolean throwex) {
		if(s==null) {
			return null;
		}
		int length = s.length;
		String[] toreturn = new String[length];
		for (int i = 0; i < length; i++) {
			// Elements are converted one by one. With throwex true, the first bad element ends the
			// whole call.
			toreturn[i] = parseLongtoStr(s[i], throwex);
		}
		return toreturn;
	}

	/**
	 * Returns the comma separated values that parse as long, skipping the others
	 */
	public static String getLongArrayasString(String s) {
		// Example: "1,'2',x" gives "1,2". The quotes around 2 are removed and x is skipped.
		// Returns null when no piece parses, and also for null, blank or "null" input.
		if (s != null && !"null".equalsIgnoreCase(s) && !"".equals(s.trim())) {
			String[] str = s.split(",");
			int length = str.length;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length; i++) {
				try {
					// Each quote becomes a NUL character. trim removes characters at or below a
					// space, so a quote at either end goes away, while one in the middle stays and
					// the piece fails to parse.
					str[i] = str[i].replace('\'', Character.MIN_VALUE);
					long l = Long.parseLong(str[i].trim());
					sb.append(l + ",");
				} catch (Exception e) {
				}
			}
			if (sb.length() == 0) {
				return null;
			}
			// Drops the comma that follows the last number.
			return sb.substring(0, sb.length() - 1);
		}
		return null;
	}

	/**
	 * Returns a copy of the vector holding only the elements that parse as long,
	 * as strings. "null" elements are kept only if includeNull is true.
	 * 
	 * This is helpful for passing numeric Vectors as Where or Order By
	 * in queries to avoid SQL Injection attempts.
	 * 
	 * @param original vector to copy
	 * @param includeNull whether "null" elements are kept
	 * @return copy of passed Vector
	 */

	@SuppressWarnings({"unchecked","rawtypes"})
	public static Vector getParsedVector(Vector original, boolean includeNull){
		// Example: with includeNull false, ["5", " '6' ", "x", null] gives ["5", "6"]. A null
		// element turns into "null" through String.valueOf, so includeNull decides whether it is
		// kept.
		if(original==null) {
		  return null;
		}
		Vector copy = new Vector();
		try{
			for(int i=0;i<original.size();i++){
				try{
					String elem = String.valueOf(original.get(i));
					// NUL replaces each quote and trim removes those at the ends, the same method
					// getLongArrayasString uses.
					elem = elem.replace('\'', Character.MIN_VALUE).trim();
					String copy_elem;
					if ("null".equalsIgnoreCase(elem)) {
						if (includeNull) {
							copy_elem = "null";
						} else {
							continue;
						}
					} else {
						// Uses the non-throwing form, so elements that do not parse are skipped
						// instead of stopping the copy.
						Long l = parseLong(elem, false);
						if(l==null) {
							continue;
						}
						copy_elem = String.valueOf(l);
					}
					copy.add(copy_elem);					
				}catch(Exception e){}
			}			
		}catch(Exception e){}
		return copy;
	}
	
	public static String getINConditionForLongVector(String column, Vector v){
		// Example: column "ID" and the vector [1, "a", 3] give "ID in (1,null,3)", because an
		// element that does not parse becomes the literal null. A null or empty vector gives "ID
		// in (-10)", so the clause is never empty.
		StringBuffer sb = new StringBuffer(column+" in (");
		if(v != null && v.size() > 0){
			for(int i=0; i<v.size(); i++){
				String elem = v.get(i)+"";
				String parsed = getValidatedLongAsString(elem, false, true);
				if(i+1 == v.size()){
					sb.append(parsed+")");
				}else{
					sb.append(parsed+",");
				}
			}
		}else{
			sb.append("-10)");
		}
		return sb.toString();
	}
	
	/**
	 * Removes quotes at the ends as getLongArrayasString does, then parses. Any exception is
	 * swallowed here, so bad input gives null whatever throwex is; throwex only changes whether
	 * parseLongtoStr prints a stack trace.
	 */
	public static String getValidatedLongAsString(String s, boolean throwex, boolean onlyNull) {
		if(s==null) {
			return null;
		}
		String ret = null;
		try {
			s = s.replace('\'', Character.MIN_VALUE).trim();
			ret = parseLongtoStr(s, throwex, onlyNull);
		}catch(Exception e) {
		}
		
		return ret;
	}
	
	public static String parseEntityIdasLong(String s, boolean throwex) {
		// Example: "12_34" gives "12_34". With throwex false, "12_ab" gives "12_null".
		return splitAndParseAsLong(s, "_", throwex);
	}
		
	/**
	 * The delimiter is split as a regex but appended back literally, with a comma when delim is
	 * null. "1,,2" keeps its empty middle piece as "", and split drops trailing empty pieces, so
	 * "1,2," gives "1,2".
	 */
	public static String splitAndParseAsLong(String s, String delim, boolean throwex) {
		try{
			if(delim==null){ delim = ",";}
			if(s==null) {
				return null;
			}
			if("null".equals(s)) {
			   return "null";
			}
			if("".equals(s.trim())) {
				return "";
			}
			String[] parts = s.split(delim);
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<parts.length; i++) {
				sb.append(parseLongtoStr(parts[i], throwex));
				if(i != parts.length-1) {
					sb.append(delim);
				}
			}
			return sb.toString();
		}catch(Exception e) {
			if(throwex) {throw e;}
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isNoConf(String resourceType) {
		// A null type is simply not found, so it gives false.
		if (noConfList.contains(resourceType)) {
			return true;
		}
		return false;
	}
	
	public static String getAlphaNumericValue(int length) {
		// Start and end of 0, with letters and numbers both true, restrict the output to ASCII
		// letters and digits. A new SecureRandom is created on each call.
		return RandomStringUtils.random(length, 0, 0, true, true, null, new SecureRandom());
	}
	
	/**
	 * Lower-case only, so getRandomHexString never outputs A to F.
	 */
	private static final char[] HEXDIGITS = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


    /**
     * @param size sized string to be generated
     * @return Random Hex String
     */
    public static String getRandomHexString(int size) {
		// Each character is picked uniformly from the 16 digits. A size of zero or less gives "".
		StringBuffer  sb = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < size; i++) {
			sb.append(HEXDIGITS[random.nextInt(HEXDIGITS.length)]);
		}
		return sb.toString();
	}
    
    /**
     * This method is prone to multiple problems hence not recommended to use.
     */
    @Deprecated
    public static boolean checkPathTraversal(String path) {
		// True means the path is flagged: it is relative, its canonical and absolute forms differ
		// (as with "/opt/a/../b" or a symbolic link), it contains a ".." segment, or it cannot be
		// resolved. False means none of these held.
		boolean toreturn = false;
		File file = new File(path);
		if (!file.isAbsolute()) {
			toreturn = true;
			AMLog.debug("AMSecurityUtil::checkPathTraversal Path is not absolute!");
		}
		String pathUsingCanonical = null, pathUsingAbsolute = null;
		try {
			pathUsingCanonical = file.getCanonicalPath();
			pathUsingAbsolute = file.getAbsolutePath();
			if (pathUsingCanonical == null || pathUsingAbsolute == null || !pathUsingCanonical.equals(pathUsingAbsolute)) {
				toreturn = true;
				AMLog.debug("AMSecurityUtil::checkPathTraversal Canonical and Absolute path are not equal!");
			} else {
				if (path.contains("../") || path.contains("..\\")) {
					toreturn = true;
					AMLog.debug("AMSecurityUtil::checkPathTraversal Path containe either ..\\ or ../");
				}
			}
		} catch (Exception e) {
			toreturn = true;
			AMLog.debug("AMSecurityUtil::checkPathTraversal path cannot be resolved! :: Error Message" + e.getMessage());
			e.printStackTrace();
		}
		AMLog.debug("AMSecurityUtil::checkPathTraversal Path: "+ path +", "+toreturn);
		return toreturn;
	}
	
	public static String insertOrUpdateProbekey(boolean fromSystemCall) {
		// Sixteen-character key. It is encrypted twice before storage: first with AMEncryption,
		// then inside SQL with AES_ENCRYPT under Constants.ENCODEKEY.
		try {
			String randomKey = getAlphaNumericValue(16);
			// getProbeKey may load and cache the stored key here. A null result, which also
			// happens when the read fails, leads to an INSERT; otherwise the existing row is
			// updated.
			if (getProbeKey() == null) {  
				AMConnectionPool.executeUpdateStmt("insert into DBPOLL  values ('PROBEKEY'," +
						DBQueryUtil.AES_ENCRYPT("'"+ AMEncryption.encrypt(randomKey)+ "'","'"+Constants.ENCODEKEY+"'") + ")");
				AMLog.debug("AMSecurityUtil::insertOrUpdateProbekey probeKey inserted!");
			} else {
				AMConnectionPool.executeUpdateStmt("UPDATE DBPOLL SET VALUESTRING = " +
						DBQueryUtil.AES_ENCRYPT("'"+AMEncryption.encrypt(randomKey)+"'","'"+Constants.ENCODEKEY+"'") + " where KEYSTRING='PROBEKEY'");
				AMLog.debug("AMSecurityUtil::insertOrUpdateProbekey probeKey updated!");
			}
			
			// The cache is updated only after the write returns without an exception. If the write
			// fails, the previously cached key, possibly null, is returned.
			probeKey = randomKey;
			
			// Only calls flagged as system calls write an audit entry.
			if (fromSystemCall) {
				AuditUtil auditUtil = new AuditUtil();
				auditUtil.addChangestoAudit(256, 0L, "am.webclient.probregistrationkey.success.msg", new String[] {}, System.currentTimeMillis());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return probeKey;
	}

	public static String getProbeKey() {
		// After the first successful read the key comes only from memory; insertOrUpdateProbekey
		// is the only code that changes it.
		if (probeKey != null) {
			return probeKey;
		}
		// Decrypts in SQL with AES_DECRYPT and then in Java with AMEncryption.decrypt, the reverse
		// of the order used when writing. With no row, probeKey stays null and the query runs
		// again next time.
		String query = "select " + DBQueryUtil.AES_DECRYPT("VALUESTRING", "'"+Constants.ENCODEKEY+"'") + " as VALUE from DBPOLL WHERE KEYSTRING='PROBEKEY'";
		try {
			try(ResultSet res = AMConnectionPool.executeQueryStmt(query)) {
				if (res.next()) {
					probeKey = AMEncryption.decrypt(res.getString("VALUE"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return probeKey;
	}

	/**
	 * The check runs on the canonical form, but the returnPath as given is what gets returned.
	 * Example: "/jsp/a/../../x.jsp" becomes "/x.jsp", so the whitelist "/jsp/" does not match and
	 * ACCESS_RESTRICTED_PAGE is returned. With a null returnPath or null whitelist the errorPath
	 * is returned as given, possibly null.
	 */
	public static String validateActionForward(String returnPath, String errorPath, String... whiteListurls) {
		String uri = null;
		if (returnPath != null && whiteListurls != null) {
			try {
				uri = geCanonicalizedURI(returnPath);

				for (int i = 0; i < whiteListurls.length; i++) {
					// The first prefix that matches decides the result. If the canonical URI still
					// holds a dot-dot sequence, including one in the query string that is appended
					// unchanged, the loop stops and the path is rejected.
					if (uri.startsWith(whiteListurls[i])) {
						if (!uri.contains("../") && !uri.contains("/..")
								&& !uri.contains("\\..") && !uri.contains("..\\")) {
							return returnPath;
						} else {
							AMLog.debug("ERROR : AMSecurityUtil::validateActionForward : [ReturnPath contains vulnerable characters!]");
							break;
						}
					}
				}
				
				// Keeps the error page from being the same rejected path, which would otherwise be
				// returned as the target again.
				if (errorPath == null || errorPath.equals(returnPath)) {
					errorPath = ACCESS_RESTRICTED_PAGE;	// Default Page to redirect when an error occurs
				}

				AMLog.logFilterDebug("ERROR : AMSecurityUtil::validateActionForward : [Return Path is not allowed or safe!]" +
						"\nreturn_path    : " + returnPath +
						"\nvalidated_path : " + uri + 
						"\nwhitelist      : " + Arrays.toString(whiteListurls) +
						"\nerror_path     : " + errorPath+
						"\n");

				return errorPath;
			} catch (Exception e) {
				// An exception, for example a malformed percent escape thrown by URLDecoder,
				// returns errorPath without the ACCESS_RESTRICTED_PAGE default being applied.
				e.printStackTrace();
			}
			return errorPath;
		} else {
			if (errorPath != null) {
				return errorPath;
			}
		}

		return null;
	}
	
	public static String geCanonicalizedURI(String returnPath) throws Exception {
		// Example: "a%2Fb/../c?q=1" decodes to "a/b/../c", normalizes to "a/c", and becomes
		// "a/c?q=1". Decoding before normalizing means an encoded "%2e%2e" is resolved like a
		// literal "..". The query part is neither decoded nor normalized.
		String queryParam = "";
		String toReturn;
		int pos = returnPath.indexOf("?");
		if (pos >= 0) {
			toReturn = returnPath.substring(0, pos);
			queryParam = returnPath.substring(pos);
		} else {
			toReturn = returnPath;
		}
		toReturn = URLDecoder.decode(toReturn, StandardCharsets.UTF_8.toString());
		toReturn = normalize(toReturn, true, false);
		// If normalize returned null because the path climbs above its root, the concatenation
		// turns it into the text "null" followed by the query, so "../x" gives "null".
		toReturn += queryParam;
		return toReturn;
	}

	public static String validateActionForward(String returnPath, String... whiteListurls) {
		// Passes a null error path, so a rejected returnPath leads to ACCESS_RESTRICTED_PAGE.
		return validateActionForward(returnPath, null,whiteListurls);
	}
	
	public static String normalize(String path, boolean replaceBackSlash) {
		// Keeps a leading slash even when normalization had to add one.
		return normalize(path, replaceBackSlash, true);
	}
	
	/**
	 * Normalize a relative URI path that may have relative values ("/./", "/../", and so on ) in it.  
	 * <p>
	 * <strong>WARNING</strong> - This method is useful only for normalizing application-generated paths.  It does not try to perform
	 * security checks for malicious input.  
	 * @param path Relative path to be normalized
	 * @param replaceBackSlash Should '\\' be replaced with '/'
	 * @param addLeadingSlash Should a leading slash added during normalization be kept
	 * @return Normalized path, or null if the path goes outside its context
	 */
	public static String normalize(String path, boolean replaceBackSlash, 
			boolean addLeadingSlash) {

		if (path == null) {
			return null;
		}

		// Create a place for the normalized path
		String normalized = path;

		// Backslashes are converted before the leading-slash check, so "\a" becomes "/a" and no
		// extra slash is added.
		if (replaceBackSlash && normalized.indexOf('\\') >= 0) {
			normalized = normalized.replace('\\', '/');
		}

		// Add a leading slash if necessary
		boolean leadingSlashAdded = false;
		if (!normalized.startsWith("/")) {
			normalized = "/" + normalized;
			leadingSlashAdded = true;
		}

		// Add a trailing slash so that a final "/." or "/.." gets resolved
		boolean addedTrailingSlash = false;
		if (normalized.endsWith("/.") || normalized.endsWith("/..")) {
			normalized += "/";
			addedTrailingSlash = true;
		}

		// Resolve occurrences of "//" in the normalized path
		while (true) {
			// Removes one character per pass, so "///" collapses to "/" after two passes.
			int index = normalized.indexOf("//");
			if (index < 0) {
				break;
			}

			normalized = normalized.substring(0, index)
					+ normalized.substring(index + 1);
		}

		// Resolve occurrences of "/./" in the normalized path
		while (true) {
			int index = normalized.indexOf("/./");
			if (index < 0) {
				break;
			}

			// Cutting out "/." leaves the following slash, so "/a/./b" becomes "/a/b".
			normalized = normalized.substring(0, index)
					+ normalized.substring(index + 2);
		}

		// Resolve occurrences of "/../" in the normalized path
		while (true) {
			int index = normalized.indexOf("/../");
			if (index < 0) {
				break;
			}

			if (index == 0) {
				return null;  // Trying to go outside our context
			}

			// Example: in "/a/b/../c" the match is at 4 and the previous slash is at 2, so "/a"
			// plus "/c" gives "/a/c".
			int index2 = normalized.lastIndexOf('/', index - 1);
			normalized = normalized.substring(0, index2)
					+ normalized.substring(index + 3);
		}

		// Remove trailing slash, if added
		if (normalized.length() > 1 && addedTrailingSlash) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}

		// Remove leading slash, if added and not wanted
		if (!addLeadingSlash && leadingSlashAdded) {
			normalized = normalized.substring(1);
		}

		return normalized;
	}

	/**
	 * Deserializes an object from the stream, allowing only the expected type, arrays,
	 * Strings, Numbers and the given safe classes, and limiting the bytes read.
	 * 
	 * @param type - expected object type deserialized
	 * @param safeClasses - further classes that are allowed to be deserialized
	 * @param maxObjects - maximum objects that can be deserialized, -1 for no limit
	 * @param maxBytes - maximum bytes that can be deserialized
	 * @param in - the InputStream object from which the object has to be deserialized
	 *
	 * @return The deserialized Object, or null if deserialization fails
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */

	@SuppressWarnings("unchecked")
	public static <T> T safeReadObject(final Class<?> type, final List<Class<?>> safeClasses,
			final long maxObjects, final long maxBytes, final InputStream in)
					throws IOException, ClassNotFoundException {
		// Count the bytes read and stop when maxBytes is exceeded
		InputStream lis = new FilterInputStream(in) {
			// Bytes counted so far through the two read methods below.
			private long len = 0;
			@Override
			public int read() throws IOException {
				int val = super.read();
				if (val != -1) {
					len++;
					checkLength();
				}
				return val;
			}

			@Override
			public int read(byte[] b, int off, int len1) throws IOException {
				int val = super.read(b, off, len1);
				// End of stream (-1) and zero-length reads add nothing to the count.
				if (val > 0) {
					len += val;
					checkLength();
				}
				return val;
			}

			private void checkLength() throws IOException {
				// The limit is strictly greater than, so exactly maxBytes bytes are allowed.
				if(len > maxBytes) {
					throw new SecurityException(
							"Security violation: attempt to deserialize "
									+ "too many bytes from stream. Limit is " + maxBytes);                        
				}
			}
		};

		ObjectInputStream ois;
		ois = new ObjectInputStream(lis) {
			private int objCount = 0;
			// Calling enableResolveObject(true) in a field initializer switches on the
			// resolveObject hook for this stream; without it resolveObject is never called and the
			// object limit has no effect.
			boolean resolveEnabled = enableResolveObject(true);

			@Override
			protected Object resolveObject(Object obj) throws IOException {
				// The count increases once for each object passed to resolveObject. A maxObjects
				// of -1 skips the limit entirely.
				if(maxObjects != -1L && ++objCount > maxObjects) {
					throw new SecurityException(
							"Security violation: attempt to deserialize "
									+ "too many objects from stream. Limit is " + maxObjects);
				}
				return super.resolveObject(obj);
			}

			@Override
			protected Class<?> resolveClass(ObjectStreamClass osc)
					throws IOException, ClassNotFoundException {

				// The class is loaded first and then checked. Any array class passes, as do
				// exactly the expected type (not its subclasses), String, Number and its
				// subclasses, and classes listed in safeClasses; anything else stops the read.
				Class<?> clazz = super.resolveClass(osc);
				if (clazz.isArray() || clazz.equals(type) || clazz.equals(String.class) ||
						Number.class.isAssignableFrom(clazz) || safeClasses.contains(clazz)) {

					return clazz;
				} else {
					throw new SecurityException("Security violation: attempt to "
							+ "deserialize unauthorized " + clazz);
				}
			}
		};

		// Actual Deserialisation
		try {
			// Failures inside readObject, including the SecurityException thrown above, are
			// printed and give null. Exceptions from building the stream, which reads the stream
			// header, reach the caller.
			return ((T)ois.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ois != null) {
					// Closing the object stream also closes the filter and the caller's stream
					// beneath it.
					ois.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return null; 
	}
	
	public static boolean isWhitelistedCommand(String command) {
		// The command must equal one of the property values exactly; keys are not compared. The
		// file is reloaded on every call, and a missing or unreadable file gives false.
		try {
			Properties whitelistedCommands = new Properties();
			String filePath = System.getProperty("webnms.rootdir")+File.separator+"conf"+File.separator+"AM_WhitelistedCommands.conf";
			whitelistedCommands.load(new FileInputStream(new File(filePath)));
			if (!whitelistedCommands.containsValue(command)) {
				return false;
			}
		} catch (Exception e) {
			AMLog.debug("Exception while checking for the whiteisted commands. Command received= " + command +" | Exception= "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public static boolean isHTTPEnabled() {
		if(httpPortConnectorPresent != null) {
			return httpPortConnectorPresent;
		}
		// Set before the lookup, so a failed JMX query caches false for the rest of the run.
		httpPortConnectorPresent = false;
		try {
			// Uses the first registered MBean server and the Catalina Service connector list. One
			// connector whose secure attribute is false is enough to return true.
			javax.management.MBeanServer mBeanServer =javax.management.MBeanServerFactory.findMBeanServer(null).get(0);
			ObjectName [] objNames = (ObjectName [])mBeanServer.getAttribute(new  ObjectName("Catalina", "type","Service"),  "connectorNames");
			for(ObjectName on : objNames) {
				Object secure = mBeanServer.getAttribute(on, "secure");
				if(!(Boolean.valueOf(secure.toString()))) {
					httpPortConnectorPresent = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return httpPortConnectorPresent;
	}
	
	public static String getsslEnabledProtocols() {
		// Only a non-null result is cached, so a failed or empty lookup is tried again on the next
		// call.
		if(sslEnabledProtocols != null) {
			return sslEnabledProtocols;
		}
		try {
			javax.management.MBeanServer mBeanServer =javax.management.MBeanServerFactory.findMBeanServer(null).get(0);
			ObjectName [] objNames = (ObjectName [])mBeanServer.getAttribute(new  ObjectName("Catalina", "type","Service"),  "connectorNames");
			for(ObjectName on : objNames) {
				Object protocols = mBeanServer.getAttribute(on, "sslEnabledProtocols");
				if(protocols != null) {
					// Each connector overwrites the previous value, so the last one with a
					// protocol list wins.
					sslEnabledProtocols = String.valueOf(protocols);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sslEnabledProtocols;
	}
	
	/**
	 * @param name: Name of the entity like monitor name
	 * @return true if the name is valid else return false
	 */
	public static Boolean isValidName(String name) {
		// The default regex rejects any of the listed characters, and the properties file can
		// replace it. Backslash, "--" and "$$" are rejected on top of that. "web-01" passes, while
		// "a--b" and "a/b" fail, and an empty name fails because the regex needs one character.
		Boolean toReturn = false;
		String nameValidationRegex = "[^/\\:;|\\[\\]=,*?<>\"`%'^]+"; 
		if (name == null) {
			return toReturn;
		}
		try {
			nameValidationRegex = getBlackListCommandProp("am.name.validation.regex", nameValidationRegex);
			if (name.matches(nameValidationRegex) && !name.contains("\\")) {
				if(!name.contains("--") && !name.contains("$$")) {
					toReturn = true;
				}
			}
		} catch (Exception e) {
			AMLog.debug("AMSecurityUtil :: isValidName() :: Exception occured while validating the name :: " + name + " :: Error Message  :: "+e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}
	
	
	public static String getBlackListCommandProp(String key, String defaultValue) {
		// Looks the key up in the properties file at blackListFilePath, falling back to the
		// default.
		return getProp(blackListFilePath, key, defaultValue);
	}
	
	public static String getProp(String filePath, String key, String defaultValue) {
		// A missing file, unreadable file or absent key gives defaultValue.
		String value = defaultValue;
		try {
			Properties blackListedCommands = new Properties();
			blackListedCommands.load(new FileInputStream(filePath));
			value = blackListedCommands.getProperty(key, defaultValue);
		} catch (Exception e) {
			AMLog.debug("AMSecurityUtil :: getBlackListCommandProp() : " + filePath + "|" + key + "|" + defaultValue);
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * With security_regex_xml true, the rule is matched through the security filter configuration
	 * for WEBCONTEXT, and its regex is fetched only for the log. Otherwise the regex comes from
	 * the properties file, and a null result or any exception gives false.
	 */
	public static boolean matchPattern (String value, String regexKey, boolean security_regex_xml) {
		boolean isMatch = false;
		if (value == null || regexKey == null) {
			AMLog.debug("AMSecurityUtil.matchPattern Invalid values! : Value:["+value+"], RegexKey:["+regexKey+"], Security_regex_xml:["+security_regex_xml+"].");
			return isMatch;
		}

		String regexValue = "";
		try {
			if (security_regex_xml) {
				isMatch = SecurityUtil.matchPattern(value, regexKey, WEBCONTEXT);
				if (!isMatch) {
					regexValue = com.adventnet.iam.security.SecurityFilterProperties.getInstance(WEBCONTEXT).getRegexRule(regexKey).getValue();
				}
			} else {
				// The key is passed as its own default, so a returned value equal to the key means
				// no entry was found.
				regexValue = getBlackListCommandProp(regexKey, regexKey); 	//So, that in case of an exception, we can return the regex key and investigate on the properties file.
				if(regexValue == null || regexValue.isEmpty() || regexValue.equals(regexKey)) {
					AMLog.debug("AMSecurityUtil::matchPattern : " + regexKey + ". Regex value is invalid/same : " + regexValue);
					// Only the display-name key has a fallback. For any other missing key the key
					// text itself is used as the regex.
					if(regexKey.equals(AM_DISPLAYNAME_REGEXKEY)) {
						regexValue = default_AM_DISPLAYNAME_REGEXVALUE;
					}
				}
				isMatch = SecurityUtil.matchPattern(value, regexValue);
			}
		} catch (Exception e) {
			AMLog.debug("AMSecurityUtil.matchPattern Not Matches! : "
					+ "Value:["+value+"], RegexKey:["+regexKey+"], RegexValue:["+regexValue+"], Security_regex_xml:["+security_regex_xml+"].");
			e.printStackTrace();
		}

		if (!isMatch) {
			AMLog.debug("AMSecurityUtil.matchPattern Not Matches! : "
					+ "Value:["+value+"], RegexKey:["+regexKey+"], RegexValue:["+regexValue+"], Security_regex_xml:["+security_regex_xml+"].");
		}

		return isMatch;
	}
	
	public static boolean matchPattern (String value, String regexKey) {
		return matchPattern(value, regexKey, false);
	}

	public static boolean matchDisplayNamePattern(String value) {
		return matchPattern(value, AM_DISPLAYNAME_REGEXKEY);
	}
	
	public static String matchOrderByPattern (String value) {
		// Checks the value against the am.query.orderby.list rule from the security filter
		// configuration. Returns the value when it matches and null otherwise.
		try {
			boolean isMatch = matchPattern(value, "am.query.orderby.list", true);
			if (isMatch) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AMLog.debug("AMSecurityUtil.matchOrderByPattern Not Matches! : "
				+ "Value:["+value+"], Regex:["+APM_TABLENAME_REGEX+"]");
		
		return null;
	}
	
	public static String getPublishKey(String keyString) {
		// Defaults to creating and storing a key when none exists yet.
		return getPublishKey(keyString, true);
	}
	
	public static String matchTableNamePattern(String value) {
		// Returns the value when it matches APM_TABLENAME_REGEX and null otherwise: "ORDER_1"
		// passes, while "a b" and "" fail.
		try {
			boolean isMatch = SecurityUtil.isValidPattern(value, APM_TABLENAME_REGEX);
			if (isMatch) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		AMLog.debug("AMSecurityUtil.matchTableNamePattern Not Matches! : "
				+ "Value:["+value+"], Regex:["+APM_TABLENAME_REGEX+"]");

		return null;
	}


	// This method is used to get the publish key from DBPOLL.
	// Keys present in publishKeyStringList will be retrieved from DBPOLL only if they have some value else they will be inserted into DBPOLL and the key will be returned.
	// If publishKeyStringList has key which is not having a value in DBPOLL and generateKeyIfNotAvailable is false, then it returns null. 
	public static String getPublishKey(String keyString, boolean generateKeyIfNotAvailable) {
		PreparedStatement ps = null, ps1 = null;
		ResultSet rs = null;
		String publishKey = null;
		try {
			// Names not in the list return null before any cache or database access.
			boolean isValid = publishKeyStringList.contains(keyString);
			if (!isValid) {
				return null;
			}
			// Only a non-null cached value counts as a hit.
			if(publishKeys != null && publishKeys.containsKey(keyString) && publishKeys.get(keyString) != null)	{
				publishKey = publishKeys.get(keyString);
			}
			else{
				String qry = "SELECT "+DBQueryUtil.decodeToString("VALUESTRING")+" as PUBLISHKEY from DBPOLL WHERE KEYSTRING=?";
				ps = AMConnectionPool.getPreparedStatement(qry);
				ps.setString(1, keyString);
				rs = ps.executeQuery();
				if (rs.next()) {
					publishKey = rs.getString("PUBLISHKEY");
				} else if (generateKeyIfNotAvailable) {
					// The new 32-character key is inserted with DBQueryUtil.encode, and the key
					// name is bound as a parameter.
					publishKey = getAlphaNumericValue(32);
					qry = "INSERT INTO DBPOLL VALUES (?, "+DBQueryUtil.encode(publishKey)+")";
					ps1 = AMConnectionPool.getPreparedStatement(qry);
					ps1.setString(1, keyString);
					ps1.execute();
				}
				// The cache is written only in generating mode. With false, a key found in the
				// database is returned but not cached, so each such call queries again.
				if(generateKeyIfNotAvailable) {
					setPublishKey(keyString, publishKey);
				}
			}
		} catch (Exception ex) {
			AMLog.debug("Error while executing AMSecurityUtil - getPublishKey() : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Both statements and the result set are released whichever branch ran.
			AMConnectionPool.closeResultSet(rs);
			AMConnectionPool.closePreparedStatement(ps);
			AMConnectionPool.closePreparedStatement(ps1);
		}
		return publishKey;
	}
	
	public static void setPublishKey(String keyString, String valueString) {
		// Names outside publishKeyStringList are silently ignored.
		try {
			boolean isValid = publishKeyStringList.contains(keyString);
			if (isValid) {
				publishKeys.put(keyString, valueString);
			}
		} catch (Exception ex) {
			AMLog.debug("Error while executing AMSecurityUtil - setPublishKey() : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public static String updatePublishKey(String keyString) {
		PreparedStatement ps = null;
		String publishKey = null;
		try {
			boolean isValid = publishKeyStringList.contains(keyString);
			if (!isValid) {
				return null;
			}
			// A new 32-character key replaces the stored value. The cache is updated only after
			// the UPDATE runs without an exception; on failure null is returned and the cached key
			// is left as it was.
			publishKey = getAlphaNumericValue(32);
			String qry = "UPDATE DBPOLL SET VALUESTRING = "+DBQueryUtil.encode(publishKey)+"WHERE KEYSTRING=?";
			ps = AMConnectionPool.getPreparedStatement(qry);
			ps.setString(1, keyString);
			ps.execute();
			setPublishKey(keyString, publishKey);
		} catch (Exception ex) {
			AMLog.debug("Error while executing AMSecurityUtil - regeneratePublishKey() : " 
					+ ex.getMessage());
			ex.printStackTrace();
			publishKey = null;
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
		return publishKey;
	}
	
	public static boolean isValidPublishKey(String keyString, String valueString) {
		// Never generates a key. A missing or empty stored key gives false, and the comparison is
		// exact and case-sensitive, so a null valueString also gives false.
		try {
			boolean isValidKeyString = publishKeyStringList.contains(keyString);
			if (!isValidKeyString) {
				return false;
			}
			String publishKey = getPublishKey(keyString, false);
			if (StringUtils.isEmpty(publishKey)) {
				return false;
			}
			if(!publishKey.equals(valueString)) {
				return false;
			}
		} catch (Exception ex) {
			AMLog.debug("Error while executing AMSecurityUtil - isValidPublishKey() : " 
					+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	static
	{
		try {
			// The lists are filled before the policy is loaded, so a failure loading the policy
			// still leaves them ready.
			publishKeyStringList = new ArrayList<String>();
			publishKeyStringList.addAll(Arrays.asList("Dashboard", "BusinessView","JSONFeed")) ;
			
			notEncodeList = new ArrayList<String>();
			notEncodeList.addAll(Arrays.asList("SAP-CCMS", "PHP", "Windows Perf",
					"SAP", "OVM", "VCENTER", "RHV", "HORIZON",
					"JMX1.2-MX4J-RMI", "Service", "Generic WMI",
					"Custom-Application", "SAP CCMS", "JMX/SNMP Dashboard",
					"Oracle AS", "Web Server", "Oracle Application Server",
					"JMX Applications", "ORACLE-APP-server",
					"WEBLOGIC-Integration"));

			noConfList = new ArrayList<String>();
			noConfList.addAll(Arrays.asList("SAP-CCMS", "PHP", "SAP",
					"JMX1.2-MX4J-RMI", "Custom-Application", "SAP CCMS",
					"JMX/SNMP Dashboard", "Oracle AS", "Web Server"));

			// The policy path is built from the process working directory, not from
			// webnms.rootdir.
			String antisamyPolicyFile = new java.io.File(".")
					.getCanonicalPath()
					+ java.io.File.separator
					+ "conf"
					+ java.io.File.separator
					+ "antisamy-myspace-1.4.4.xml";

			policy = Policy.getInstance(antisamyPolicyFile);
			// cloneWithDirective returns a new Policy, hence the reassignment. These directives
			// keep whitespace and stop the cleaned HTML from being reformatted.
			policy = policy.cloneWithDirective("preserveSpace", "true");
			policy = policy.cloneWithDirective("formatOutput", "false");
			StartUtil
					.printStr("AMSecurityUtil.java:: Loaded Policy Object from File location:"
							+ antisamyPolicyFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Being a non-constant static, it is assigned in textual order after the static block, so it
	 * is still null while that block runs; the block does not read it.
	 */
	public static final String WEBCONTEXT = System.getProperty("webnms.rootdir")+File.separator;

	/*
	 * Methods to identify the type of REST API URL
	 */
	
	public static final String REST_API_CLIENT_V3_BASEURI = "/api/v3/";	//REST API v3
	public static final String REST_API_EMBER_CLIENT_V3_BASEURI = "/client/api/v3/";	//REST API v3
	
	/**
	 * Expects an already normalized URI. "/client/api/v3/monitors" gives true, and a null URI
	 * throws.
	 */
	public static boolean isAPIV3(String normalizedReqURI) {
		return normalizedReqURI.startsWith(REST_API_CLIENT_V3_BASEURI) || normalizedReqURI.startsWith(REST_API_EMBER_CLIENT_V3_BASEURI);
	}
	
	/**
	 * A prefix check on the normalized URI.
	 */
	public static boolean isEmberURL(String normalizedReqURI) {
		return normalizedReqURI.startsWith("/apm/");
	}

	/**
	 * Secure processing is turned on, external general and parameter entities and external DTD
	 * loading are turned off, and the Xerces security manager is set with an entity expansion
	 * limit of zero. A factory that rejects any of these features throws, and the exception
	 * reaches the caller.
	 */
	public static SAXParser getSecureSAXParser() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Disallow entity expansion
		org.apache.xerces.util.SecurityManager manager = new org.apache.xerces.util.SecurityManager();
		manager.setEntityExpansionLimit(0);
		
		SAXParser saxParser = factory.newSAXParser();
		saxParser.setProperty("http://apache.org/xml/properties/security-manager", manager);

		return saxParser;
	}

	public static XMLReader getXMLReader(DefaultHandler handler) throws Exception {
		// One handler receives content, error and DTD events. A null handler leaves the reader's
		// own defaults in place.
		XMLReader xmlReader = com.adventnet.iam.security.SecurityUtil.getSAXXMLReader();

		if (handler != null) {
			xmlReader.setContentHandler(handler);
			xmlReader.setErrorHandler(handler);
			xmlReader.setDTDHandler(handler);
		}

		return xmlReader;
	}
	
	// Initializing Default APM Folders available
		public enum AMFolders {
			/**
			 * Each path is built from webnms.rootdir when the enum is initialized, and the File is
			 * created once. getCanonicalPath resolves it again on every call.
			 */
			APM_HOME_FOLDER(System.getProperty("webnms.rootdir")+File.separator+".."+File.separator),
			APM_WORKING_FOLDER(System.getProperty("webnms.rootdir")),
			APM_BACKUP_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"backup"),
			DEBUG_INFO_URL(System.getProperty("webnms.rootdir")+File.separator+"Debug-Info"+File.separator+"URL"+File.separator),
			RBM_SCREENSHOTS(System.getProperty("webnms.rootdir")+File.separator+"projects"+File.separator+"webscripts"+File.separator+"ScreenShots"),
			WT_CERTFOLDER(Constants.WT_CERTFOLDER),
			SUPPORT_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"support"+File.separator),
			WIDGETS_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"Widgets"+File.separator),
			WEBCLIENT_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"webclient"+File.separator),
			INPRODAD_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"images"+File.separator+"inProdAd"+File.separator),
			TEMP_SS_FOLDER(Constants.SCREENSHOT_TEMP_PATH),
			BULK_DISCOVERY(System.getProperty("webnms.rootdir")+File.separator+"bulkadd"),
			BULK_DISCOVERY_DATA(System.getProperty("webnms.rootdir")+File.separator+"bulkadd"+File.separator+"data"+File.separator),
			USERS_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"users"+File.separator),
			MIBS_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"mibs"+File.separator),
			HOTFIXES_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"hotfixes"+File.separator),
			IMAGES_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"images"+File.separator),
			IMAGES_MAPS_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"images"+File.separator+"maps"),
			CLASSES_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"classes"+File.separator),
			RBM_TESTSCRIPT_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"projects"+File.separator+"webscripts"+File.separator+"test"),
			DEBUG_INFO_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"Debug-Info"+File.separator),
			DEBUG_INFO_WEBSPHERE(System.getProperty("webnms.rootdir")+File.separator+"Debug-Info"+File.separator+"WebSphere"+File.separator),
			HTML_DATA(System.getProperty("webnms.rootdir")+File.separator+"html"+File.separator+"Data"+File.separator),
			URL_CERT_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"Cert"+File.separator+"URL"+File.separator),
			REPORT_FOLDER(System.getProperty("webnms.rootdir")+File.separator+".."+File.separator+"Reports"+File.separator),
			REPORT_FILES_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"ReportFiles"+File.separator),
			DEBUG_INFO_WEBSERVICE(System.getProperty("webnms.rootdir")+File.separator+"Debug-Info"+File.separator+"WebService"+File.separator),
			JREMONITOR_THREADUMP_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"html"+File.separator+"Data"+File.separator+"JREMonitor"+File.separator+"ThreadDump"+File.separator),
			USER_UPLOAD_FOLDER(System.getProperty("webnms.rootdir")+File.separator+"userUploads"+File.separator);
			
			File folderPath = null;
			AMFolders(String location){
				this.folderPath = new File(location);
			}
			public String getCanonicalPath() throws IOException {
				return this.folderPath.getCanonicalPath();
			}
		}
		/**
		 * To get file with filename specified within the desired folder
		 * @param AMFolders folder --- Specify the folder which contains the canonical path we want to validate
		 * @param String filename
		 * @return File object
		 */
		public static File getSecureFile(AMFolders folder,String filename) throws Exception {
			// Treats filename as a name relative to the folder, not as a full path.
			return getSecureFile(folder, filename, false);
		}
		
		public static File getSecureFile(AMFolders folder,String filename, boolean fullpath) throws Exception {
			File temp = null;
			// Only the last name component of a full path is kept, so "/etc/x/a.log" becomes
			// "a.log".
			if(fullpath) { // Only the file name of the given full path is used
				temp = new File(filename);
				filename = temp.getName();
			}
			temp = new File(folder.getCanonicalPath(), filename);
			String folderPath = folder.getCanonicalPath();
			// The trailing separator prevents a sibling folder sharing the same prefix, such as
			// "backup2" next to "backup", from passing.
			String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			// Example: with folder "/opt/w/backup", "a.zip" resolves inside and is returned, while
			// "../conf/a" resolves to "/opt/w/conf/a" and the IOException below is thrown.
			if(temp!=null && temp.getCanonicalPath()!=null && (temp.getCanonicalPath().equals(folderPath) || temp.getCanonicalPath().startsWith(folderPrefix))) {
				return temp;
			}
			throw new IOException("AMSecurityUtil.getSecureFile:: File location not as expected. " +
					"\nFilename  : " + filename +
					"\nFolder    : " + folder.getCanonicalPath() + 
					"\nFilepath  : " + temp);	
		}

}
