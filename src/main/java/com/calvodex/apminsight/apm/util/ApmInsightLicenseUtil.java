/*
 * Decides whether APM Insight agents may be added or kept, based on the product's license, edition
 * and per-agent evaluation windows, and answers the APMInsightLicenseHandler calls. A single
 * shared instance loads module properties and free-edition details in init(), and stamps each
 * agent type's evaluation end time onto the ApmInsightLicenseType enum constants.
 * isLicenseOK(String) is the central check; getUnsupportedTypes and checkAPMInsightApporInsLicense
 * build on it, and getUnsupportedApplications turns its failures into a database lookup of
 * affected applications. Every check also writes remaining evaluation days into the static
 * FreeEditionDetails.addOnEvalDaysProps, so calling a check changes state that other code reads.
 */
package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.license.APMInsightLicenseHandler;
import com.calvodex.apminsight.server.license.ApmInsightLicenseType;
import com.calvodex.appmanager.plugin.PluginUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class ApmInsightLicenseUtil implements APMInsightLicenseHandler {

    /**
     * Property key read from module properties; its value is compared case-insensitively with
     * E_TRUE, and a missing key counts as E_FALSE.
     */
    private static final String ENABLED   = "Enabled";
    private static final String E_TRUE    = "true";
    private static final String E_FALSE   = "false";
    /**
     * User-type codes compared against FreeEditionDetails.getUserType(); FREE is not referenced in
     * this class.
     */
    private static final String TRIAL     = "T";
    private static final String FREE      = "F";
    private static final String REGISTERED = "R";

    /**
     * Instance returned by getInstance(); created on the first call and reused afterwards.
     */
    private static volatile ApmInsightLicenseUtil licenseSingletonObj = null;

    /**
     * Module properties for the ALL license type; when their Enabled flag is true, a registered
     * user gets every agent type.
     */
    private Properties apminsightAllProps = null;
    private Wield wield = null;
    private FreeEditionDetails freeEditionDetails = null;

    public ApmInsightLicenseUtil() {
        init();
    }

    public static ApmInsightLicenseUtil getInstance(){
        if(licenseSingletonObj==null){
            licenseSingletonObj = new ApmInsightLicenseUtil();
        }
        return licenseSingletonObj;
    }
    
    /**
     * Reloads license data; the evaluation end times are written to enum constants, so they are
     * shared by every instance and by any code reading those constants.
     */
    private void init() {
        wield = Wield.getInstance();
        apminsightAllProps = wield.getModuleProperties(ApmInsightLicenseType.ALL.getLicenseTypeInLincenseFile());
        freeEditionDetails = FreeEditionDetails.getFreeEditionDetails();
        
        // JAVA and DOTNET share one install-time key, and PHP and NODEJS share another; other
        // types keep whatever end time the enum already holds.
        ApmInsightLicenseType.JAVA.setEvaluationEndTime(freeEditionDetails.loadTime("servicepack11600.installtime"));
        ApmInsightLicenseType.DOTNET.setEvaluationEndTime(freeEditionDetails.loadTime("servicepack11600.installtime"));
        ApmInsightLicenseType.PHP.setEvaluationEndTime(freeEditionDetails.loadTime("servicepack14650.installtime"));
        ApmInsightLicenseType.NODEJS.setEvaluationEndTime(freeEditionDetails.loadTime("servicepack14650.installtime"));

    }

    /**
     * Rereads license properties and end times so later checks see changed license data.
     */
    public void update(){
        init();
    }

    /**
     * Returns true only when the user type is TRIAL, and then records the trial's evaluation days
     * for JAVA, DOTNET, PHP and NODEJS; it returns false for any other or null user type.
     */
    public Boolean isLicenseOK(){

        if (freeEditionDetails.getUserType()!=null && freeEditionDetails.getUserType().equals(TRIAL)) {
            FreeEditionDetails.addOnEvalDaysProps.setProperty(ApmInsightLicenseType.JAVA.getLicenseTypeInLincenseFile(),""+freeEditionDetails.getEvaluationDays());
            FreeEditionDetails.addOnEvalDaysProps.setProperty(ApmInsightLicenseType.DOTNET.getLicenseTypeInLincenseFile(),""+freeEditionDetails.getEvaluationDays());
            FreeEditionDetails.addOnEvalDaysProps.setProperty(ApmInsightLicenseType.PHP.getLicenseTypeInLincenseFile(),""+freeEditionDetails.getEvaluationDays());
            FreeEditionDetails.addOnEvalDaysProps.setProperty(ApmInsightLicenseType.NODEJS.getLicenseTypeInLincenseFile(),""+freeEditionDetails.getEvaluationDays());
            return true;
        }
        return false;
    }


    /**
     * Checks run in order: admin server fails, It360 passes, then data collection or plugin limits
     * give LICENSE_INSTANCES_EXCEEDED, then Cloud Ruby, trial, full-suite, Ruby, per-type licenses
     * and evaluation window. Only an expired registered or non-trial user gets LICENSE_EXPIRED.
     */
    public ResponseCode isLicenseOK(String agentType ){
        if(EnterpriseUtil.isAdminServer()) {
            return ResponseCode.INSTANCE_ADD_FAILED_ADMINSERVER;
        }
        if(Constants.isIt360){
            return ResponseCode.LICENSE_OK;
        } else if(DataCollectionControllerUtil.isallowed() && PluginUtil.isallowedForOPMPlus("APM-Insight-Instance")){

            long evaluationTime = -1;
            // Only DOTNET_CORE gets its own window; every other type keeps -1 and later falls back
            // to the enum's end time.
            if(agentType.equalsIgnoreCase("DOTNET_CORE")){
                //.NET Core evaluation ends 30 days after the service pack install time
                evaluationTime = freeEditionDetails.loadTime("servicepack14650.installtime") + 24*60*60*1000*30L;
            }
            // Subtypes collapse to their base enum name, e.g. "DOTNET_SERVICE" becomes "DOTNET"
            // and "PHP_WINDOWS" becomes "PHP"; "java" becomes JAVA after toUpperCase. A name with
            // no matching constant makes valueOf throw IllegalArgumentException.
            agentType = (agentType.length() >= 6 && agentType.substring(0,6).equalsIgnoreCase("DOTNET")) ? "DOTNET" : agentType;
            agentType = agentType.equalsIgnoreCase("PHP_WINDOWS") ? "PHP" : agentType;
            ApmInsightLicenseType agentLicenseType = ApmInsightLicenseType.valueOf(agentType.toUpperCase());
            
            if("CLOUD".equals(Constants.getCategorytype()) && ApmInsightLicenseType.RUBY.equals(agentLicenseType)) {
                return ResponseCode.LICENSE_OK;
            }
            // A trial user passes for every agent type here, and the call also refreshes the
            // trial's evaluation days.
            if(isLicenseOK()){
                return ResponseCode.LICENSE_OK;
            } else if(freeEditionDetails.getUserType().equals(REGISTERED)){
                // A full-suite license makes evaluation counters irrelevant, so the four types'
                // remaining-day entries are removed.
                if(apminsightAllProps != null && apminsightAllProps.getProperty(ENABLED,E_FALSE).equalsIgnoreCase(E_TRUE)){
                    FreeEditionDetails.addOnEvalDaysProps.remove(ApmInsightLicenseType.JAVA.getLicenseTypeInLincenseFile());
                    FreeEditionDetails.addOnEvalDaysProps.remove(ApmInsightLicenseType.DOTNET.getLicenseTypeInLincenseFile());
                    FreeEditionDetails.addOnEvalDaysProps.remove(ApmInsightLicenseType.PHP.getLicenseTypeInLincenseFile());
                    FreeEditionDetails.addOnEvalDaysProps.remove(ApmInsightLicenseType.NODEJS.getLicenseTypeInLincenseFile());
                    return ResponseCode.LICENSE_OK;
                }else {
                    if(agentLicenseType.equals(ApmInsightLicenseType.RUBY)) {
                        return ResponseCode.LICENSE_OK;
                    }
                    // Falls back to a license for this single agent type, read from the module
                    // properties under the type's own license-file name.
                    Properties typeSpecific = wield.getModuleProperties(agentLicenseType.getLicenseTypeInLincenseFile());
                    if(typeSpecific != null && typeSpecific.getProperty(ENABLED,E_FALSE).equalsIgnoreCase(E_TRUE)){
                        FreeEditionDetails.addOnEvalDaysProps.remove(agentLicenseType.getLicenseTypeInLincenseFile());
                        return ResponseCode.LICENSE_OK;
                    }
                    else{
                        long curtime = System.currentTimeMillis();
                        // Uses the DOTNET_CORE window when one was computed, otherwise the type's
                        // end time set in init().
                        evaluationTime = (evaluationTime != -1) ? evaluationTime : agentLicenseType.getEvaluationEndTime();
                        if (curtime <= evaluationTime) {
                            try{
                                long remaindays = evaluationTime-curtime;
                                // Integer division truncates, so 2.5 days left (216,000,000 ms) is
                                // stored as 2, and less than one day is stored as 0 while still
                                // passing.
                                int remdaysinint = new Long((remaindays/1000/60/60/24)).intValue();
                                FreeEditionDetails.addOnEvalDaysProps.setProperty(agentLicenseType.getLicenseTypeInLincenseFile(),""+remdaysinint);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return ResponseCode.LICENSE_OK;
                        }
                    }
                }
            }
            return ResponseCode.LICENSE_EXPIRED;
        }
        return ResponseCode.LICENSE_INSTANCES_EXCEEDED;
    }

    /**
     * Returns an empty list for trial users or registered users with the full-suite license;
     * otherwise it queries the applications of the given type whose agent types fail the license
     * check. Any exception leaves whatever list was built so far.
     */
    public ArrayList<Object[]> getUnsupportedApplications(String managedObjectType){
        ArrayList<Object[]> unsupportedApplications = new ArrayList<>();
        try{
            if(isLicenseOK()){
                return unsupportedApplications;
            }
            else if(freeEditionDetails.getUserType().equalsIgnoreCase(REGISTERED)){
                if(apminsightAllProps != null && apminsightAllProps.getProperty(ENABLED,E_FALSE).equalsIgnoreCase(E_TRUE)){
                    return unsupportedApplications;
                }
            }

            // The unsupported type names are joined into one CSV value that fills the query's
            // second parameter.
            String unsupportedTypes = StringUtils.getAsCSV(getUnsupportedTypes().toArray(), true);
            try {
                // getUnsupportedTypes always includes ALL and NONE, so this query normally runs,
                // and unlicensed applications found are logged at SEVERE.
                if(!StringUtils.isEmptyString(unsupportedTypes)) {
                    String query = SQLQueryAPI.getSQLString("get.unsupported.apminsight.apps", new Object[]{managedObjectType, unsupportedTypes});
                    unsupportedApplications = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

                    if(unsupportedApplications.size() > 0){
                        APMInsightLogger.getClientLogger().log(Level.SEVERE, " Applications of type " + managedObjectType + " found without license.");
                    }
                }
            }
            catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching unsupported apminsight applications", e);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return unsupportedApplications;
    }

    /**
     * Collects enum names whose license check fails, plus ALL and NONE unconditionally;
     * short-circuiting means those two are never passed to isLicenseOK. Each check can also update
     * the evaluation-day properties.
     */
    private ArrayList<String> getUnsupportedTypes(){
        ArrayList<String> unSupportedTypes = new ArrayList<>();
        for(ApmInsightLicenseType licenseType : ApmInsightLicenseType.values()){
            if(licenseType.equals(ApmInsightLicenseType.ALL)
                    || licenseType.equals(ApmInsightLicenseType.NONE)
                    || isLicenseOK(licenseType.name()) != ResponseCode.LICENSE_OK){
                unSupportedTypes.add(licenseType.name());

                // Subtypes are checked only when base DOTNET fails; DOTNET_CORE can still pass
                // through its own 30-day window while DOTNET has expired.
                if(licenseType.name().equalsIgnoreCase("DOTNET")){
                    if (isLicenseOK("DOTNET_CORE") != ResponseCode.LICENSE_OK){
                        unSupportedTypes.add("DOTNET_CORE");
                    }
                    if (isLicenseOK("DOTNET_SERVICE") != ResponseCode.LICENSE_OK){
                        unSupportedTypes.add("DOTNET_SERVICE");
                    }
                    if (isLicenseOK("DOTNET_DESKTOP") != ResponseCode.LICENSE_OK){
                        unSupportedTypes.add("DOTNET_DESKTOP");
                    }
                    if (isLicenseOK("DOTNET_AZURE_APP_SERVICE") != ResponseCode.LICENSE_OK) {
                        unSupportedTypes.add("DOTNET_AZURE_APP_SERVICE");
                    }
                }

                // PHP_WINDOWS maps to PHP inside isLicenseOK, so it is only checked after PHP
                // itself has failed.
                if(licenseType.name().equalsIgnoreCase("PHP")){
                    if (isLicenseOK("PHP_WINDOWS") != ResponseCode.LICENSE_OK){
                        unSupportedTypes.add("PHP_WINDOWS");
                        }
                    }
                }
            }
        return unSupportedTypes;
        }

    /**
     * Returns false only when a type is found for the resource and that type fails the license
     * check. A null id, no type found or a failed lookup all return true.
     */
    public boolean checkAPMInsightApporInsLicense(Long resourceId)
    {
        List<String> agentType = null;
        if(resourceId != null)
        {
            try {
                // The instance type is tried first; the application type is queried only when the
                // instance query gives no rows.
                String query = SQLQueryAPI.getSQLString("get.instance.type", new Object[]{resourceId});
                agentType = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if(agentType == null || agentType.isEmpty()) {
                    query = SQLQueryAPI.getSQLString("get.application.type", new Object[]{resourceId});
                    agentType = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            if (agentType != null && !agentType.isEmpty() && agentType.get(0) != null && isLicenseOK(agentType.get(0)) != ResponseCode.LICENSE_OK) {
                return false;
            }
        }
        return true;

    }
    /**
     * Returns the given ids followed by the instance resource ids found for them. It returns an
     * empty array if any id fails to parse, and null when the input is null or empty, the query
     * finds nothing or throws.
     */
    public String[] getAppInstanceResourceIds(String[] appresIds){
        List<String> resourceIdList = null;
        List<String> resIds = new ArrayList<String>();
        String[] resIdsArr = null;
        if(appresIds != null && appresIds.length > 0) {
            for (int i=0;appresIds.length > 0 && i < appresIds.length; i++) {
                String resourceId = appresIds[i];
                try {
                    // Each id must parse as a long before any id is put into the query; the parsed
                    // value itself is discarded.
                    AMSecurityUtil.parseLong(resourceId);
                } catch (Exception e) {
                    AMLog.debug("[ApmInsightLicenseUtil] : [getAppInstanceResourceIds] Resource Id  "+resourceId+"  seems incorrect. Error Message: "+e.getMessage());
                    return new String[0];
                }
            }
            resIds.addAll(Arrays.asList(appresIds));
            try {
                String  appresIdstring = StringUtils.getAsCSV(appresIds, false);
                String query = SQLQueryAPI.getSQLString("get.application.instance.resourceids",  new Object[]{appresIdstring});
                resourceIdList = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if(resourceIdList != null && resourceIdList.size() > 0){
                    resIds.addAll(resourceIdList);
                    // The array is built only when the query returns rows, so valid ids with no
                    // instances give null rather than just the input ids.
                    resIdsArr = resIds.stream().toArray(String[]::new);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resIdsArr;
    }

    @Override
    public long getEvaluationDays() {
        return freeEditionDetails.getEvaluationDays();
    }

    @Override
    public String getDateOfLicenseExpiry() {
     return freeEditionDetails.getDateOfLicenseExpiry();
    }

    @Override
    public ResponseCode isLicenseOKToAddNewInstance(String agentType) {
        return this.isLicenseOK(agentType);
    }

    /**
     * The host-based handler methods do not check anything: each returns a fixed null or false.
     */
    @Override
    public Long isHostAllowed(String hostName) throws Exception {
        return null;
    }

    @Override
    public boolean isHostAllowed(Long instanceId) throws Exception {
        return false;
    }

    @Override
    public boolean isHostLicenseOKay() {
        return false;
    }

    @Override
    public ResponseCode isHostLicenseOkToAddNewInstance(String s) {
        return null;
    }

    @Override
    public ResponseCode isHostLicenseOkToAddNewInstance(long l) {
        return null;
    }

    @Override
    public ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance() {
        return null;
    }
}
