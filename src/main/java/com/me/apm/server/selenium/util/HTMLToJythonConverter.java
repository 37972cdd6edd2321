/*
 * Converts a recorded browser test case, given either as an HTML table or as JSON, into a Jython
 * script built from calls such as begin_step, load_page, click_element and set_text. Both input
 * paths first flatten the source into an ArrayList of Properties. Entry 0 holds BASE_URL, entry 1
 * holds SCRIPT_NAME, and each later entry is one command keyed CN, CT, CV, CTC, CM, SURL and
 * DNAME. Trailing mouseOver commands are trimmed, and the private getJythonScript then walks the
 * list once, building the script text, the resolution and a step-name-to-URL map. The
 * isSeleniumTestCase flag must be set before converting, because it selects the JSON test entry,
 * inserts default steps on the HTML path and forces by-locator output.
 */
package com.me.apm.server.selenium.util;

import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.eum.util.Encrypter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.stream.Stream;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTMLToJythonConverter {
	
	
	
	/**
	 * Plain instance state read by every conversion call, so one converter instance runs all its
	 * conversions in a single mode.
	 */
	private boolean isSeleniumTestCase = false;
	
	/**
	 * @return the isSeleniumTestCase
	 */
	public boolean isSeleniumTestCase() {
		return isSeleniumTestCase;
	}

	/**
	 * @param isSeleniumTestCase the isSeleniumTestCase to set
	 */
	public void setSeleniumTestCase(boolean isSeleniumTestCase) {
		this.isSeleniumTestCase = isSeleniumTestCase;
	}

	/**
	 * HTML input with isAddMonitor false; the private builder still raises it to true when
	 * isSeleniumTestCase is set.
	 */
	public Properties getJythonScript(String testCaseSource) {
		return getJythonScript(testCaseSource, false, false);
	}
	
	public Properties getJythonScript(String testCaseSource, boolean isJSONScript) {
		return getJythonScript(testCaseSource, false, isJSONScript);
	}
	
	
	/**
	 * Returns the builder's Properties with the intermediate command list added under
	 * "parsedTestCase". Any exception prints a stack trace and yields null. For JSON input, the
	 * result of getJythonScriptFromJSONObject is returned as it is, because that method already
	 * adds the list itself.
	 */
	public Properties getJythonScript(String testCaseSource, boolean isAddMonitor, boolean isJSONScript) {
		try{
			Properties props = new Properties();
			if(isJSONScript) {
				props =  getJythonScriptFromJSONObject( testCaseSource, isAddMonitor);
			} else {
			// The source string is parsed in memory; each top-level node's children are passed to
			// getChildren, which appends header and row entries to the shared list in document
			// order.
			Parser parser = Parser.createParser(testCaseSource, null);
			NodeIterator nodeIter = parser.elements();
			ArrayList<Properties> parsedTestCase = new ArrayList<Properties>();
			// parsedTestCase structure.
			//parsedTestCase[0] - Base URL
			//parsedTestCase[1] - Script Name
			//parsedTestCase[m] - Each Base Action properties
			//CN- Command Name
			//CT- Value of Target
			//CTC- Target Candidates
			//CV- Command Value
			//CM- Command Misc (isPassword / Time taken in milliseconds)
			// where m=2..n
			//parsedTestCase[n+1]=Ending mouse Over.
			
			while (nodeIter.hasMoreNodes())
			{ 
				Node node = nodeIter.nextNode();
				NodeList nodeList = node.getChildren();
				// getChildren appends to the list it is given and returns that same list, so this
				// reassignment keeps one list across all top-level nodes.
				parsedTestCase=getChildren(nodeList,parsedTestCase);
			}
			// Strips mouseOver commands from the end, for example sizes 7 with entries 5 and 6 as
			// mouseOver drop to 5; i >= 4 means entries 0 to 3 are never removed.
			int i = parsedTestCase.size() - 1;
			while( i>=4 && parsedTestCase.get(i).getProperty("CN").equals("mouseOver") ) {
				parsedTestCase.remove(i);
				i--;
			}

			// The default steps are inserted only when the parse produced at least one entry.
			if( this.isSeleniumTestCase() && !parsedTestCase.isEmpty() ) {
				this.insertDefaultValuesForSeleniumScript( parsedTestCase );
			}
			
			props=getJythonScript(parsedTestCase, isAddMonitor);
			props.put("parsedTestCase", parsedTestCase);
		  }
			
			return props;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Shifts recorded commands right by two: setResolution goes to index 2 and newStep to index 3,
	 * both right after the BASE_URL and SCRIPT_NAME entries. The list needs at least two entries
	 * for add(2, ...) to succeed.
	 */
	private void insertDefaultValuesForSeleniumScript(ArrayList<Properties> parsedTestCase) {

		Properties resProps = new Properties();
		resProps.setProperty("CN", "setResolution");
		resProps.setProperty("CM", "0");
		resProps.setProperty("CV", "");
		resProps.setProperty("SURL", "");
		resProps.setProperty("CT", "1024,768");
		resProps.setProperty("CTC", "");
		parsedTestCase.add(2, resProps);

		String baseUrl = null;

		// The last entry carrying BASE_URL wins. setProperty rejects a null value, so a list
		// without any BASE_URL entry makes this method throw, and the caller's catch then returns
		// null.
		for( Properties props : parsedTestCase ) {
			if( props.containsKey("BASE_URL") ) {
				baseUrl = props.getProperty("BASE_URL");
			}
		}

		Properties newStepProps = new Properties();
		newStepProps.setProperty("CN", "newStep");
		newStepProps.setProperty("CM", "4000");
		newStepProps.setProperty("CV", "");
		newStepProps.setProperty("SURL", baseUrl);
		// The target of a newStep becomes its step name in the builder, so this step is named
		// after the base URL.
		newStepProps.setProperty("CT", "Loading - "+baseUrl);
		newStepProps.setProperty("CTC", "");
		parsedTestCase.add(3, newStepProps);

	}

  /**
   * Index 0 supplies the base URL, index 1 is only logged, and every later index is translated
   * into zero or more script lines appended in list order. The only exception is authCredentials,
   * whose line is put at the front of the script. Any exception prints a stack trace and returns
   * null.
   */
  private Properties getJythonScript(ArrayList<Properties> parsedTestCase, boolean isAddMonitor) {
	/* Returned properties
	 * errorParsingScript - Error Parsing Html
	 * baseURL - Base URL
	 * resolution - Resolution
	 * stepURLMapper - Step Details
	 * jythonScript - Jython Script 
	 */
		
	try {
		Properties scriptProps = new Properties();
		HashMap<String, String> stepURLMapper = new HashMap<String, String>();
		boolean errorParsingScript = false;
		String baseURL = "";
		String resolution = "1024,768";
		
		String jythonScript = "";
		// Reset to 1 by a Selenium AndWait command and to 0 by newStep, and incremented after
		// every command; when it equals 1 at the end of an iteration, the wait and verify lines
		// are appended.
		int actionCount = 0; // Related to Loading Action - AndWait Actions
		if (this.isSeleniumTestCase()) {
			// Selenium test cases always get the by-locator output and the candidate list
			// argument, whatever the caller passed.
			isAddMonitor = true;
		}
		// String.matches needs a whole-string match, so clickAndWait matches its own alternative
		// and not the click prefix.
		String byRelatedActions = "click|clickAndWait|doubleClick|doubleClickAndWait|mouseOver|mouseOverAndWait|contextMenu|check|uncheck|" +
				"focus|type|typeAndWait|select|selectAndWait|typeKeys";
	
		if( parsedTestCase != null ) {
			boolean verifyStatus = false;
			boolean loadPage = false;
			int stepCount = 1;
			for(int i=0;i<parsedTestCase.size();i++)
			{	
				Properties stepProps = parsedTestCase.get(i);
				if(i==0){
					// Entry 0 must carry BASE_URL. One trailing slash is dropped, so a base ending
					// in '/' joins an open target such as "/login" without a double slash.
					baseURL = ((String) stepProps.get("BASE_URL")).trim();
					if(baseURL.endsWith("/")){
						baseURL = baseURL.substring(0,baseURL.length()-1);
					}
				}
				else if(i==1){
					AMLog.debug("CreateRealBrowserTest : Script Name ====> "+stepProps.get("SCRIPT_NAME"));
				}
				else{
					String cmdName = ((String) stepProps.get("CN")).trim();
					// Backslashes are doubled before quotes are escaped, so a target a"b becomes
					// a\"b and the inserted backslash is not doubled again.
					String cmdTar = ((String) stepProps.get("CT")).trim().replace("\\", "\\\\").replace("\"", "\\\"");
					
					// In Selenium mode each AndWait command opens a new named step before its own
					// line; setting actionCount to 1 makes this same command receive the page-load
					// wait.
					if( this.isSeleniumTestCase() && cmdName.contains("AndWait")) {
						actionCount = 1;
						String url = "";
						// Control characters become spaces, whitespace runs collapse, and the text
						// is cut to 50 characters plus "...". With stepCount 1 and target id=btn
						// this gives "Step - 1 : id=btn", and the next step is numbered 2.
						String stepName = cmdTar.replaceAll("[\\p{C}]", " ").replaceAll("\\s+", " ");
						if(stepName.length()>50){
							stepName = stepName.substring(0,50)+"...";
						}
						stepName = "Step - "+stepCount+++" : "+stepName;
						url = baseURL;
						String mappedURL = baseURL;
						if(mappedURL.length()>250){
							mappedURL = mappedURL.substring(0,250)+"...";
						}
						// The increasing step number keeps keys distinct, so no step overwrites
						// another in the HashMap.
						stepURLMapper.put(stepName,mappedURL);
						jythonScript += "begin_step(\""+stepName+"\")\n";
						// Only when this step sits at index 3 and is the final entry, meaning
						// nothing follows it, is a load_page emitted so the script is not left
						// with an empty step.
						if(i==3 && i==parsedTestCase.size()-1){ // At First
							jythonScript += "load_page(\""+escapeScriptString(url)+"\")\n";
						}
					}
					// Candidates are "#SEP#"-delimited. When CTC is absent, the single target is
					// wrapped as #SEP#target#SEP#, so later splits see exactly one candidate.
					String cmdTarCandidates = ""; // Ordered In Priority
					if(stepProps.get("CTC") != null){
						cmdTarCandidates = ((String) stepProps.get("CTC")).trim().replace("\\", "\\\\").replace("\"", "\\\"");
					}
					else{
						cmdTarCandidates="#SEP#"+((String) stepProps.get("CT")).trim().replace("\\", "\\\\").replace("\"", "\\\"")+"#SEP#";
					}
					
					String cmdMisc = "";
					String stepURL = "";
					String displayName = "";
					
					String intelligentPlayCandidates = "";
					// CM is read only when candidates exist; in Selenium mode it defaults to "0"
					// and is overridden by CM when present.
					if (stepProps.get("CTC") != null) {
						cmdMisc = (String) stepProps.get("CM");
					}
					if (this.isSeleniumTestCase()) {
						cmdMisc = "0";
						if (stepProps.get("CM") != null) {
							cmdMisc = (String) stepProps.get("CM");
						}
					}
					// A step without its own URL is mapped to the base URL.
					if(stepProps.get("SURL") != null){
						stepURL = (String) stepProps.get("SURL");
					}else{
						stepURL = baseURL;
					}
					if(stepProps.get("DNAME") != null){
						displayName = escapeScriptString((String) stepProps.get("DNAME"));
					}
					// Escape backslashes before quotes so the added escapes are not doubled
					String cmdVal = findReplace(findReplace(stepProps.getProperty("CV").trim(), "\\", "\\\\"),"\"","\\\"");
					// Maps the locator prefix to a strategy word such as id, css or xpath, and
					// gives "" when the target has no known prefix.
					String tarValue = getTarValue(cmdTar);
					if (isAddMonitor) {
						// Begins with a closing quote and comma so that, appended after
						// displayName, it ends that argument and adds the candidates as another
						// string. For example, id=btn with display name Go gives
						// click_element_by_id("btn", "Go", "#SEP#id=btn#SEP#").
						intelligentPlayCandidates = "\", \"" + cmdTarCandidates;
					}
					
					// Builds an open call prefix such as _by_id("btn; the command branch below
					// appends the closing quote and the remaining arguments.
					if( cmdName.matches(byRelatedActions)) { // Command Which has one target
						if (isAddMonitor) {
							if (tarValue == null || tarValue.isEmpty()) {
								// An unprefixed target falls back to the first id, name, css,
								// xpath or link candidate. If none fits, errorParsingScript is set
								// and the loop stops, leaving the script built so far.
								cmdTar = getNextPotentialCandidate(cmdTarCandidates);
								tarValue = getTarValue(cmdTar);
								if (tarValue == null || tarValue.isEmpty()) {
									AMLog.debug("Error in parsing WebScript. Invalid tarValue - "+tarValue+". cmdTar = " +cmdTar);
									errorParsingScript = true;
									break;
								}
							}
							
							// An xpath target is either "xpath=..." or starts with "//"; the
							// prefix is cut only in the first form, so //div stays as it is.
							if (tarValue.equals("xpath")) {
								if (cmdTar.indexOf("xpath=") != -1) {
									cmdTar = "_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("xpath=") + 6);
								} else {
									cmdTar = "_by_" + tarValue + "(\"" + cmdTar;
								}
							} else {
								// Everything up to and including the first '=' is dropped, so
								// name=q becomes _by_name("q.
								cmdTar = "_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1);
							}
						} else {
							// Without monitor mode, the locator is replaced by five quoted fields
							// (id, name, css, xpaths, link) taken from the candidates.
							cmdTar = "_test_play(\"" + getFormattedCandidates(cmdTarCandidates);
						}
					}
					else if( cmdName.indexOf("verifyText") != -1){
							// An unprefixed text target gives an empty tarValue, so "Welcome"
							// becomes ("Welcome and verifyTextPresent then emits
							// assert_text_present("Welcome","true").
							cmdTar = tarValue+"(\"" + cmdTar;
					}
					else if( cmdName.equals("open") || cmdName.equals("openAndWait") || cmdName.equals("newStep") || cmdName.equals("authCredentials") || cmdName.equals("setResolution")){
						/// Leave to Respective If block.
					} else{
						// Same open-call pattern for the remaining commands, for example
						// assertAlert with target Hi ends as assert_alert("Hi").
						cmdTar = tarValue + "(\"" + cmdTar;
					}
					// The target is appended to the escaped base URL as a path. loadPage stops the
					// next wait block from emitting wait_for_page_to_load, while the verify line
					// is still emitted.
					if ( cmdName.equals("open") || cmdName.equals("openAndWait") ) {
						loadPage = true;
						
						jythonScript += "load_page(\"" + escapeScriptString(baseURL) + cmdTar + "\")\n";
						scriptProps.put("addParam" , cmdTar);
					}
					else if(cmdName.equals("newStep"))  
					{
						actionCount = 0;
						String url = "";
						String stepName = cmdTar.replaceAll("[\\p{C}]", " ").replaceAll("\\s+", " ");
						if(stepName.length()>50){
							stepName = stepName.substring(0,50)+"...";
						}
						stepName = "Step - "+stepCount+++" : "+stepName;
						// The full step URL is kept for load_page before it is truncated; the cut
						// to 250 characters plus "..." applies only to the stored mapping.
						url = stepURL;
						if(stepURL.length()>250){
							stepURL = stepURL.substring(0,250)+"...";
						}
						stepURLMapper.put(stepName,stepURL);
						jythonScript += "begin_step(\""+stepName+"\")\n";
						if(i==3 && i==parsedTestCase.size()-1){ // At First
							jythonScript += "load_page(\""+escapeScriptString(url)+"\")\n";
						}
					}
					else if (cmdName.equals("setResolution")){
						// The escaped target, for example 1024,768, replaces the default; no
						// script line is emitted.
						resolution = cmdTar;
					}
					
					else if ( cmdName.equals("click") || cmdName.equals("clickAndWait") ) {
						jythonScript += "click_element" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					
					else if ( cmdName.equals("doubleClick") || cmdName.equals("doubleClickAndWait") ) {
						jythonScript += "double_click" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					
					else if ( cmdName.equals("select") || cmdName.equals("selectAndWait") ) {
						// Reads the raw CV rather than the escaped cmdVal. With label=Red the call
						// is select_text, and Red is escaped by escapeScriptString; value= and
						// index= pick select_value and select_index.
						String selectProp = stepProps.getProperty("CV");
						String scriptCmd = "";
						String selectVal = "";
						if ( selectProp.startsWith("label") ) {
							scriptCmd = "select_text" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1 );
						}
						else if ( selectProp.startsWith("value") ) {
							scriptCmd = "select_value" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1 );
						}
						else if ( selectProp.startsWith("index") ) {
							scriptCmd = "select_index" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1 );
						}
						jythonScript += scriptCmd + "\", \"" + escapeScriptString(selectVal) + "\",\""+ displayName + intelligentPlayCandidates + "\")\n";
					}
					
					else if ( cmdName.equals("mouseOver") || cmdName.equals("mouseOverAndWait") ) {
						// Outside monitor mode, mouse_over receives the current actionCount as an
						// unquoted numeric argument.
						if(!isAddMonitor){
							jythonScript += "mouse_over" + cmdTar + "\"," + actionCount + ", \"" + displayName + "\")\n";
						}else{
							jythonScript += "mouse_over" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
						}
					}
					else if ( cmdName.equals("contextMenu")) {
						jythonScript += "context_menu" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					else if( cmdName.equals("check")) {
						jythonScript += "check" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					else if( cmdName.equals("uncheck")) {
						jythonScript += "uncheck" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					else if( cmdName.equals("focus")) {
						jythonScript += "focus" + cmdTar + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					
					else if ( cmdName.equals("type") || cmdName.equals("typeAndWait") ) {
						// A CM of "isPassword" marks password input: the raw trimmed CV is
						// DES-encrypted by Encrypter and emitted through set_password instead of
						// being inlined.
						if(!cmdMisc.isEmpty() && cmdMisc.equals("isPassword")){
							Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
							jythonScript += "set_password" + cmdTar + "\",\"" + encrypter.encrypt(stepProps.getProperty("CV").trim()) + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
						}
						else { // normal
							jythonScript += "set_text" + cmdTar + "\",\"" + cmdVal + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
						}
					}
					
					else if ( cmdName.equals("typeKeys") ) {
						jythonScript += "type_keys" + cmdTar + "\",\"" + cmdVal + "\", \"" + displayName + intelligentPlayCandidates + "\")\n";
					}
					
					else if( cmdName.equals("authCredentials")){
						// Quotes and backslashes in cmdMisc are escaped before encryption, and the
						// line is prepended, so credentials are set before every other call
						// wherever the command appears.
						Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
						
						cmdMisc = findReplace(findReplace(cmdMisc, "\\", "\\\\"), "\"" , "\\\"");
						
						String authLine = "set_auth_credentials(\""+cmdTar+"\",\""+cmdVal+"\",\""+encrypter.encrypt(cmdMisc)+"\")\n";
						jythonScript = authLine + jythonScript;
					}
					else if( cmdName.equals("selectFrame") ) {
						// relative=up passes through unchanged; otherwise a frame is picked by
						// strategy, or in non-monitor mode by id, name and src candidates, where
						// the last candidate of each kind wins. Both forms are always followed by
						// the wait and verify lines.
						if ( cmdTar.indexOf("relative=up") != -1 ) {
							jythonScript += "select_frame(\"relative=up\")\n";
						}
						else {
							if (isAddMonitor) {
								jythonScript += "select_frame_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1 ) + "\")\n";
							} else {
									String id = "";
									String name = "";
									String src = "";
									String identifiers[] = cmdTarCandidates.split("#SEP#");
									for( String identifier : identifiers ) {
										if( identifier.trim().length() > 0 ) {
											if( identifier.startsWith("id=") ){
												id = identifier.substring(identifier.indexOf("=")+1);
											}
											else if( identifier.startsWith("name=") ) {
												name = identifier.substring(identifier.indexOf("=")+1);
											}
											else if( identifier.startsWith("src=") ) {
												src = identifier.substring(identifier.indexOf("=")+1);
											}
										}
									}
									jythonScript += "select_frame_test_play(\"" + id + "\", \"" + name + "\", \"" + src + "\")\n";
							}
						}
						jythonScript += "wait_for_page_to_load()\n";
						jythonScript += "verify_page_load_status()\n";
					}
					
					else if( cmdName.equals("selectWindow") ) {
						// Same scheme as selectFrame, using name, title and index candidates.
						if (isAddMonitor) {
							jythonScript += "select_window_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1 ) + "\")\n";
						} else {
							String name = "";
							String title = "";
							String index = "";
							String identifiers[] = cmdTarCandidates.split("#SEP#");
							for( String identifier : identifiers ) {
								if( identifier.trim().length() > 0 ) {
									if( identifier.startsWith("name=") ){
										name = identifier.substring(identifier.indexOf("=")+1);
									}
									else if( identifier.startsWith("title=") ) {
										title = identifier.substring(identifier.indexOf("=")+1);
									}
									else if( identifier.startsWith("index=") ) {
										index = identifier.substring(identifier.indexOf("=")+1);
									}
								}
							}
							jythonScript += "select_window_test_play(\"" + name + "\", \"" + title + "\", \"" + index + "\")\n";
						}
						jythonScript += "wait_for_page_to_load()\n";
						jythonScript += "verify_page_load_status()\n";
					}
					else if( cmdName.equals("close") || cmdName.equals("closeAndWait") ){
						// Same scheme as selectWindow, but closing a window adds no wait or verify
						// lines.
						if (isAddMonitor) {
							jythonScript += "close_window_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1 ) + "\")\n";
						} else {
							String name = "";
							String title = "";
							String index = "";
							String identifiers[] = cmdTarCandidates.split("#SEP#");
							for( String identifier : identifiers ) {
								if( identifier.trim().length() > 0 ) {
									if( identifier.startsWith("name=") ){
										name = identifier.substring(identifier.indexOf("=")+1);
									}
									else if( identifier.startsWith("title=") ) {
										title = identifier.substring(identifier.indexOf("=")+1);
									}
									else if( identifier.startsWith("index=") ) {
										index = identifier.substring(identifier.indexOf("=")+1);
									}
								}
							}
							jythonScript += "close_window_test_play(\"" + name + "\", \"" + title + "\", \"" + index + "\")\n";
						}
					}
					else if( cmdName.equals("verifyTextPresent") ) {
						jythonScript += "assert_text_present" + cmdTar + "\",\"true\")\n";
					}
					else if( cmdName.equals("verifyTextNotPresent") ) {
						jythonScript += "assert_text_not_present" + cmdTar + "\",\"true\")\n";
					}
					else if( cmdName.equals("assertTitle")) {
						// assertTitle is only logged and emits nothing.
						AMLog.debug("CreateRealBrowserTest : Assert Tile excluded");
					}
					else if( cmdName.equals("chooseCancelOnNextConfirmation") ) {
						// Dialog commands set verifyStatus only at actionCount 2, deferring the
						// wait and verify to the next command outside the dialog list.
						jythonScript += "set_accept_next_alert(\"false\")\n";
						if( actionCount == 2 ) {
							verifyStatus = true;
						}
					}
					else if( cmdName.equals("assertConfirmation")) {
						jythonScript += "assert_confirmation" + cmdTar + "\")\n";
						if( actionCount == 2 ) {
							verifyStatus = true;
						}
					}
					else if( cmdName.equals("assertAlert")) {
						jythonScript += "assert_alert" + cmdTar + "\")\n";
						if( actionCount == 2 ) {
							verifyStatus = true;
						}
					}
					else if( cmdName.equals("answerOnNextPrompt") ) {
						jythonScript += "answer_on_next_prompt" + cmdTar + "\")\n";
						if( actionCount == 2 ) {
							verifyStatus = true;
						}
					}
					else if( cmdName.equals("assertPrompt") ) {
						jythonScript += "assert_prompt" + cmdTar + "\")\n";
						if( actionCount == 2 ) {
							verifyStatus = true;
						}
					}
					else{
						AMLog.debug("CreateRealBrowserTest : UnIdentified Command ====> "+cmdName);
					}
					// After a newStep, actionCount is 0, so the wait lands on the next command,
					// where it is 1. If that command is a dialog command, it is excluded here,
					// actionCount becomes 2, a second dialog command sets verifyStatus, and the
					// next ordinary command then gets the deferred wait.
					if(actionCount == 1 || verifyStatus){ // AndWait actions load Ex:- clickAndWait mouseOverAndWait + after Selection(Even if it is not load action)
						if(!cmdName.matches("chooseCancelOnNextConfirmation|assertConfirmation|"
								+ "assertAlert|answerOnNextPrompt|assertPrompt|authCredentials")){
							// Both flags are reset only inside this block, so loadPage from an
							// open persists until the next wait block is emitted.
							if(!loadPage){ // if Load action, wait_for_page_should not happen
								jythonScript += "wait_for_page_to_load()\n";
							}
							jythonScript += "verify_page_load_status()\n";
							verifyStatus = false;
							loadPage = false;
						}
					}
					actionCount++;
				}
					
			}
			
		}
		// Non-String values are stored, and Properties.getProperty returns null for non-String
		// values, so callers must read these with get().
		scriptProps.put("errorParsingScript", errorParsingScript);
		scriptProps.put("baseURL", baseURL);
		scriptProps.put("resolution", resolution);
		scriptProps.put("stepURLMapper", stepURLMapper);
		scriptProps.put("jythonScript", jythonScript);
		return scriptProps;
	}catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}
  
  /**
   * Recursive walk in document order. The first link in a head gives the BASE_URL entry, table row
   * 0 gives SCRIPT_NAME, each later row becomes one command entry, and every other node's children
   * are searched. Failures are rethrown unchecked.
   */
  private ArrayList<Properties> getChildren(NodeList nodeList, ArrayList<Properties> parsedTestCase) {
	  try{  
	   
	  for (int k=0;nodeList != null && k<nodeList.size();k++){  
		  		//getting base url
				if (nodeList.elementAt(k) instanceof HeadTag)
				{
					NodeList nl = new NodeList();
					nl = ((HeadTag) nodeList.elementAt(k)).getChildren();
					
				  for (int i=0;i<nl.size();i++){  
					  String txt=nl.elementAt(i).toHtml(); 
					  if((txt != null) && (txt.trim().startsWith("<link"))){
								txt = txt.trim();
								// The 6 is the length of href=", so the URL is the text between
								// that marker and the next quote.
								int hrefStart = txt.indexOf("href=\"")+6;
								String baseUrl = txt.substring(hrefStart,txt.indexOf("\"",hrefStart));
								Properties props = new Properties();
								props.put("BASE_URL", baseUrl);
								parsedTestCase.add(props);
								break;
							}					    
				  }
				}
				//mapping each row of the  script to a property file
				else if (nodeList.elementAt(k) instanceof TableTag)
				{
					TableTag tag = (TableTag) nodeList.elementAt(k);
				  TableRow[] rows = tag.getRows();
				  for (int j = 0; j < rows.length; j++){ 
					  TableRow tr = rows[j];
					  Properties props = new Properties();
					  TableColumn[] td = tr.getColumns();
					  for (int k2 = 0; k2 < td.length; k2++){  
						 // Every cell of row 0 overwrites SCRIPT_NAME, so the last cell's text is
						 // kept.
						 if(j==0){
							 props.put("SCRIPT_NAME", td[k2].toPlainTextString());
						 }
						 else{
							 // Column position decides the key: 0 to 6 map to CN, CT, CV, CTC, CM,
							 // SURL and DNAME; further columns are ignored.
							 if(k2==0)
								 props.put("CN", td[k2].toPlainTextString()); // CommandName
							 else if (k2==1)
								 props.put("CT", td[k2].toPlainTextString()); // CommandTarget
							 else if (k2==2)
								 props.put("CV", td[k2].toPlainTextString()); // CommandValue
							 else if (k2==3)
								 props.put("CTC", td[k2].toPlainTextString()); // CommandTargetCandidates
							 else if (k2==4)
								 props.put("CM", td[k2].toPlainTextString()); // CommandMisc
							 else if (k2==5)
								 props.put("SURL", td[k2].toPlainTextString()); // Step Url
							 else if (k2==6)
								 props.put("DNAME", td[k2].toPlainTextString()); // Display Name
						 }
					  }	
					  // Every row is appended, whatever its column count, so a short row simply
					  // lacks the later keys.
					  parsedTestCase.add(props);
				  }  
				}  
				else{
					// The returned list is not needed, since the recursion appends to the same
					// list.
					getChildren(nodeList.elementAt(k).getChildren(),parsedTestCase);
				}
	 	}  
	  }catch (Exception e) {
		  throw new RuntimeException(e);
	}
	  return parsedTestCase;
	}
  
  /**
   * Prefixes are checked in order after trimming; link= and linktext= both give linktext, and a
   * leading "//" counts as xpath. A null or unknown target gives "".
   */
  private static String getTarValue(String cmdTar) {
			if (cmdTar != null) {
				cmdTar = cmdTar.trim();
				if (cmdTar.startsWith("id=")) {
					return "id";
				}
				
				if (cmdTar.startsWith("name=")) {
					return "name";
				}
				
				if (cmdTar.startsWith("link=") || cmdTar.startsWith("linktext=")) {
					return "linktext";
				}
				
				if (cmdTar.startsWith("css=")) {
					return "css";
				}
				
				if (cmdTar.startsWith("//") || cmdTar.startsWith("xpath=")) {
					return "xpath";
				}
				
				if (cmdTar.startsWith("src=")) {
					return "src";
				}
				
				if (cmdTar.startsWith("title=")) {
					return "title";
				}
				
				if (cmdTar.startsWith("index=")) {
					return "index";
				}
				
			}
		
		return "";
	}
  
  /**
   * Splits on #SEP#; the last id, name, css and link win, while every xpath is kept, each one
   * prefixed by #XPATH#. For example, #SEP#id=a#SEP#xpath=//b#SEP# gives a","","","#XPATH#//b","
   * ready to sit between the quotes of _test_play("...").
   */
  private static String getFormattedCandidates(String candidates) {
	  try {
		  String id = "", name = "", css = "", linkText = "", xPath = "";
		  String identifiers[] = candidates.split("#SEP#");
		  for( String identifier : identifiers ) {
			  if( identifier.trim().length() > 0 ) {
				  if( identifier.startsWith("id=") ){
					  id = identifier.substring(identifier.indexOf("=")+1);
				  }
				  else if( identifier.startsWith("name=") ) {
					  name = identifier.substring(identifier.indexOf("=")+1);
				  }
				  else if( identifier.startsWith("css=") ) {
					  css = identifier.substring(identifier.indexOf("=")+1);
				  }
				  else if( identifier.startsWith("xpath=") ) {
					  xPath += "#XPATH#" + identifier.substring(identifier.indexOf("=")+1);
				  }
				  else if( identifier.startsWith("link=") ) {
					  linkText = identifier.substring(identifier.indexOf("=")+1);
				  }
			  }
		  }
		  
		  candidates = id + "\",\"" + name + "\",\"" + css + "\",\"" + xPath + "\",\"" + linkText;
		  return candidates;
	  } catch ( Exception e ) {
		  e.printStackTrace();
	  }
	  return null;
  }
  
  /**
   * Literal, non-regex replacement, left to right and without overlaps; inserted text is never
   * rescanned. find must be non-empty, since indexOf of an empty string is 0 at every position.
   */
  public static String findReplace(String str, String find, String replace) {
		StringBuilder des = new StringBuilder();
		int indexOfVal =  str.indexOf(find);
		while( indexOfVal  != -1 ) {
			des.append(str.substring(0, indexOfVal));
			des.append(replace);
			str = str.substring(indexOfVal + find.length());
			indexOfVal = str.indexOf(find);
		}
		des.append(str);
		return des.toString();
	}
  
  /**
   * Backslash goes first so later escapes are not doubled; a"b followed by a newline becomes
   * a\"b\n written as two characters. null passes through as null.
   */
  private static String escapeScriptString(String value) {
		if (value == null) {
			return null;
		}
		return findReplace(findReplace(findReplace(findReplace(value, "\\", "\\\\"), "\"", "\\\""), "\n", "\\n"), "\r", "\\r");
	}
  
  /**
   * Returns the first candidate with an id, name, css, xpath or link prefix; other kinds are
   * skipped. An xpath candidate is cut at its #XPATH marker, and one without the marker makes
   * substring throw, which yields "". An empty result makes the caller flag a parsing error.
   */
  private static String getNextPotentialCandidate(String candidates) {
	  try {
		  String identifiers[] = candidates.split("#SEP#");
		  for( String identifier : identifiers ) {
			  if( identifier.trim().length() > 0 ) {
				  if( identifier.startsWith("id=") ){
					  return identifier;
				  }
				  else if( identifier.startsWith("name=") ) {
					  return identifier;
				  }
				  else if( identifier.startsWith("css=") ) {
					  return identifier;
				  }
				  else if( identifier.startsWith("xpath=") ) {
					  String toReturn = identifier.substring(0,identifier.indexOf("#XPATH"));
					  return toReturn;
				  }
				  else if( identifier.startsWith("link=") ) {
					  return identifier;
				  }
					
				}
			 }
	  } catch ( Exception e ) {
		  e.printStackTrace();
	  }
	  return "";
  }

  /**
   * Top-level "url" becomes the BASE_URL entry; Selenium mode reads the first entry of "tests",
   * otherwise the last entry of "_tests" is used. That test's "name" becomes SCRIPT_NAME and each
   * entry of "commands" becomes one command entry. No default steps are inserted on this path, and
   * any exception is logged and yields null.
   */
  private Properties getJythonScriptFromJSONObject( String testCaseSource, boolean isAddMonitor) {
	  try {
		  ArrayList<Properties> parsedTestCase = new ArrayList<Properties>();	 
		  JSONObject testCaseJSON = new JSONObject( testCaseSource );
		  
		  Properties scriptProps = new Properties();
		  
		  // Without "url", the next entry lands at index 0, where the builder expects BASE_URL.
		  if( testCaseJSON.has( "url" ) ) {
			  scriptProps.put("BASE_URL",  testCaseJSON.getString( "url" ) );
			  parsedTestCase.add(scriptProps);
		  }
		  
		  if( this.isSeleniumTestCase() ) {
			  JSONArray testCaseArray = testCaseJSON.getJSONArray("tests");
			  testCaseJSON = testCaseArray.getJSONObject(0);
		  } else {
			  JSONArray testCaseArray = testCaseJSON.getJSONArray("_tests");
			  testCaseJSON = testCaseArray.getJSONObject(testCaseArray.length() - 1);
		  }
		  
		  if( testCaseJSON.has( "name" ) ) {
			  scriptProps = new Properties();
		  	  scriptProps.put("SCRIPT_NAME", testCaseJSON.getString( "name" ) );
		  	  parsedTestCase.add(scriptProps);
		  }
		  
		  JSONArray testCaseArray = testCaseJSON.getJSONArray("commands");
	  	  for (int i=0;i<testCaseArray.length();i++){
	  		  	scriptProps = new Properties();
				testCaseJSON = testCaseArray.getJSONObject(i);
				if( testCaseJSON.has("command") ) {
					scriptProps.put("CN", testCaseJSON.getString("command")); // CommandName
				}
				if( testCaseJSON.has("target") ) {
					scriptProps.put("CT", testCaseJSON.getString("target")); // CommandTarget
				}
				if( testCaseJSON.has("value") ) {
					scriptProps.put("CV", testCaseJSON.getString("value")); // CommandValue
				}
				// Each target is an array whose element 0 is the locator string. The replaceAll
				// merges consecutive xpaths: [["id=a"],["xpath=//b"],["xpath=//c"]] gives
				// #SEP#id=a#SEP#xpath=//b#XPATH#//c#XPATH##SEP#, one candidate holding both
				// xpaths.
				if ( testCaseJSON.has("targets") ) {
					 JSONArray targetArray = new JSONArray();
					 targetArray = testCaseJSON.getJSONArray("targets");
					 String targetString = "#SEP#";
					 String targetValue = "";
					 if (isValidForTargets(testCaseJSON.getString("command"))) {
						 if (targetArray.length() > 0) {
							 // CommandTargetCandidates
								for (int j = 0; j < targetArray.length(); j++) {
									targetValue = targetArray.getJSONArray(j).getString(0);
									if (targetValue.startsWith("xpath=")) {
										targetString += targetValue + "#XPATH#" + "#SEP#";
									} else {
										targetString += targetValue + "#SEP#";
									}
								}
								targetString = targetString.replaceAll("#XPATH##SEP#xpath=", "#XPATH#");
								scriptProps.put("CTC", targetString);
							} else if (!testCaseJSON.getString("target").isEmpty()) {
								if (testCaseJSON.getString("target").startsWith("xpath=")) {
									targetString += testCaseJSON.getString("target") + "#XPATH#" + "#SEP#";
								} else {
									targetString += testCaseJSON.getString("target") + "#SEP#";
								}
								scriptProps.put("CTC", targetString);
							}
					 } else {
						 // Commands outside the enum get an empty but non-null CTC, so the builder
						 // does not fall back to wrapping CT.
						 scriptProps.put("CTC", "");
					 }
				}
				if( testCaseJSON.has("stepTime") ) {
					scriptProps.put("CM", testCaseJSON.getString("stepTime")); // CommandMisc
				}
				if( testCaseJSON.has("URL") ) {
					scriptProps.put("SURL", testCaseJSON.getString("URL")); // Step URL
				}
				if( testCaseJSON.has("actionName") ) {
					scriptProps.put("DNAME", testCaseJSON.getString("actionName")); // DisplayName
				}
				parsedTestCase.add(scriptProps);
			 }
	  	  // Same trim of trailing mouseOver commands as on the HTML path, keeping entries 0 to 3.
	  	  int i = parsedTestCase.size() - 1;
		  while( i>=4 && parsedTestCase.get(i).getProperty("CN").equals("mouseOver") ) {
			  AMLog.debug("Removing extra mouse Over from the script");
				parsedTestCase.remove(i);
			  i--;
		  }
		  
		  Properties props = getJythonScript(parsedTestCase, isAddMonitor);
		  props.put("parsedTestCase", parsedTestCase);
		  return props;
	  } catch(Exception e) {
		  AMLog.debug("CreateRealBrowserTest: getJythonScriptFromJSONObject exception = " + e);
	  }
	  return null;
  }
  
  /**
   * Exact, case-sensitive match of the command against every enum value.
   */
  private static boolean isValidForTargets(String command) {
	if(Stream.of(Commands.values()).anyMatch(e -> e.getValue().equals(command))) {
		return true;
	}
	return false;
  }
  
  /**
   * Command names whose JSON "targets" list is turned into candidates; any other command gets an
   * empty candidate string.
   */
  enum Commands {
	CLICK("click"),
	CLICK_AND_WAIT("clickAndWait"),
	DOUBLE_CLICK("doubleClick"),
	DOUBLE_CLICK_AND_WAIT("doubleClickAndWait"),
	MOUSEOVER("mouseOver"),
	MOUSEOVER_AND_WAIT("mouseOverAndWait"),
	CONTEXT_MENU("contextMenu"),
	CHECK("check"),
	CHECK_AND_WAIT("checkAndWait"),
	UNCHECK("uncheck"),
	UNCHECK_AND_WAIT("uncheckAndWait"),
	FOCUS("focus"),
	FOCUS_AND_WAIT("focusAndWait"),
	TYPE("type"),
	TYPE_AND_WAIT("typeAndWait"),
	SELECT("select"),
	SELECT_AND_WAIT("selectAndWait"),
	TYPE_KEYS("typeKeys"),
	TYPE_KEYS_AND_WAIT("typeKeysAndWait"),
	SEND_KEYS("sendKeys"),
	SEN_KEYS_AND_WAIT("sendKeysAndWait"),
	SELECT_WINDOW("selectWindow"),
	SELECT_FRAME("selectFrame"),
	CLOSE("close"),
	CLOSE_AND_WAIT("closeAndWait"); 
	
	private final String value;
	
	private Commands(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
  }
}
