/*
 * Connects attribute polling to univariate anomaly models. Each resource and attribute pair maps
 * to a model id, which is stored through AnomalyResourceMapperObject.Builder and mirrored in a
 * static in-memory cache keyed "resourceId_attributeId". A polled value enters through
 * applyThreshold, which copies attribute metadata into the caller's resourceInfo map and checks
 * the attribute type. It then trains a model from recent raw rows when none is trained, queries
 * the model, and turns the answer into a critical or clear fault event or a repeat of the last
 * one. The deletion paths remove the mapping row, the cache entry, the threshold entry and the
 * model's output folder together, and the output folder can also be zipped and gzipped into a
 * backup file. The single instance and the shared ML handler are created once, through a lazily
 * loaded holder class.
 */
package com.calvodex.apm.anomaly;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.ConfMonitorConfiguration;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.eventdb.Event;
import com.zlabs.ml.algo.anomalydetection.rpca.QueryResult;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.exception.MLException;
import com.zlabs.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AnomalyAPIImpl implements AnomalyAPI {

	/**
	 * Maps "resourceId_attributeId" keys to model ids. Every put goes through
	 * updateUniVariateCache and every removal through removeUniVariateCache, so the cache and the
	 * threshold entries in Constants change together. The map is static and shared by all callers,
	 * and only isModelExistForResource and isModelTrainedForResource fall back to the database on
	 * a miss.
	 */
	private static LinkedHashMap<String, String> entityVsModelCache = new LinkedHashMap<>();
	/**
	 * ML handler used for both training and querying; the private constructor assigns it, so it is
	 * set once, when the holder class creates the instance.
	 */
	private static ZLabsAnomalyHandler handler;
	
	/**
	 * Holder class: the JVM initialises it, and so builds the instance, only on the first
	 * getInstance call.
	 */
	private static class AnomalyAPIImplHelper
	{
		private static final AnomalyAPIImpl DETECTOR = new AnomalyAPIImpl();
	}

	/**
	 * Builds the handler and wraps any failure as ANOMALY_INITIALIZATION_ERROR. Because this runs
	 * inside the holder's static initialiser, the first getInstance caller receives that unchecked
	 * exception as an ExceptionInInitializerError, and later calls fail with NoClassDefFoundError.
	 */
	private AnomalyAPIImpl() {
		try {
			handler = new ZLabsAnomalyHandler();
		} catch (Exception e) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INITIALIZATION_ERROR, e);
		}
	}
	
	public static AnomalyAPIImpl getInstance() throws AnomalyRuntimeException {
		return AnomalyAPIImplHelper.DETECTOR;
	}
	
	/**
	 * Reads the mapping row for one pair through the builder's GET operation and returns the
	 * object the builder filled; the cache is not consulted.
	 */
	@Override
	public AnomalyResourceMapperObject getAnomalyDetails(Long resourceId, Long attributeId) {
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId).setAttributeId(attributeId);
		builder.build(AnomalyConstants.OPERATIONS.GET);
		return builder.getAnomalyObject();
	}

	/**
	 * Stores a multivariate mapping (type 1) without attribute validation and without touching the
	 * univariate cache or the threshold entries.
	 */
	@Override
	public AnomalyResourceMapperObject addAnomalyDetailsForMultivariate(Long resourceId, Long attributeId,
			String modelId) {
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId)
				.setAttributeId(attributeId).setModelId(modelId).setType(1);
		builder.build(AnomalyConstants.OPERATIONS.ADD);
		return builder.getAnomalyObject();
	}

	/**
	 * Stores a new univariate mapping (type 0). Validation runs first, so an unsupported attribute
	 * type or an existing model throws before the ADD, and the cache and threshold entry are only
	 * updated after build returns.
	 */
	@Override
	public AnomalyResourceMapperObject addAnomalyDetailsForUnivariate(Long resourceId, Long attributeId,
			String modelId) {
		isValidAttributeForML(resourceId,attributeId);
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId)
				.setAttributeId(attributeId).setModelId(modelId).setType(0);
		builder.build(AnomalyConstants.OPERATIONS.ADD);
		updateUniVariateCache(resourceId, attributeId, modelId);
		return builder.getAnomalyObject();

	}
	
	/**
	 * Replaces the model id of a univariate mapping and refreshes the cache, so later cache
	 * lookups see the new id without a database read; validateOnApplyingMLThreshold calls this
	 * after training.
	 */
	@Override
	public AnomalyResourceMapperObject updateAnomalyDetailsForUnivariate(Long resourceId, Long attributeId,
			String modelId) {
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId)
				.setAttributeId(attributeId).setModelId(modelId).setType(0);
		builder.build(AnomalyConstants.OPERATIONS.UPDATE);
		updateUniVariateCache(resourceId, attributeId, modelId);
		return builder.getAnomalyObject();

	}

	/**
	 * Deletes one pair's mapping, cache entry and model folder. An AnomalyRuntimeException from
	 * any step is logged rather than thrown, so the steps after the failing one are skipped and
	 * the caller is not told.
	 */
	@Override
	public void deleteAnomaly(Long resourceId, Long attributeId) {
		try {
			// The model id must be read before the DELETE, because the folder to remove is named
			// after it.
			AnomalyResourceMapperObject anomalyDetails = getAnomalyDetails(resourceId, attributeId);
			String modelKey = anomalyDetails.getModelId();
			AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId)
					.setAttributeId(attributeId).setType(0);
			builder.build(AnomalyConstants.OPERATIONS.DELETE);
			removeUniVariateCache(resourceId, attributeId);
			deleteModelDataFile(modelKey,resourceId,attributeId);
		}catch(AnomalyRuntimeException e) {
			AMLog.warning("[AnomalyAPIImpl]Exception in deleting anomaly with error :" + e.getErrorCode().getAdditionalInfo().toString(),e);
		}
		
	}
	/**
	 * Removes every univariate mapping of one resource. GET_ALL runs before DELETE_ALL on the same
	 * builder, so the list is filled from the rows before they are deleted, and the loop below
	 * then cleans up their cache entries and model folders.
	 */
	public void deleteAnomaly(Long resourceId) {
		ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<AnomalyResourceMapperObject>();
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceId).setList(resourceModelList).setType(0);
		builder.build(AnomalyConstants.OPERATIONS.GET_ALL);
		builder.build(AnomalyConstants.OPERATIONS.DELETE_ALL);
		// A model-folder error here is not caught, so it stops the loop and leaves the cache
		// entries of the later rows in place.
		for(AnomalyResourceMapperObject mapperObj:resourceModelList) {
			String modelKey = mapperObj.getModelId();
			AMLog.debug("[AnomalyAPIImpl] removing model :" + modelKey + " for resourceId:" + mapperObj.getResourceId() + " attributeId:" + mapperObj.getAttributeId());
			removeUniVariateCache(resourceId, mapperObj.getAttributeId());
			deleteModelDataFile(modelKey,mapperObj.getResourceId(),mapperObj.getAttributeId());
		}
		
	}

	/**
	 * Cleans up the univariate mappings of the given attributes across all resources; a null list
	 * returns at once, and an empty one does nothing.
	 */
	public void deleteAnomalyOnAttributeRemoved(List<Long> attributeList) {
		if (attributeList == null) {
			return;
		}
		
		// One list is shared by every builder in the loop, so it collects the rows of all the
		// attributes before any cache or file cleanup starts.
		ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<AnomalyResourceMapperObject>();
		for (Long attributeId : attributeList) {
			AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setAttributeId(attributeId).setList(resourceModelList).setType(0);
			builder.build(AnomalyConstants.OPERATIONS.GET_ALL);
			builder.build(AnomalyConstants.OPERATIONS.DELETE_ALL);
		}
		// As in deleteAnomaly(Long), a model-folder error propagates out of this loop and leaves
		// the cache entries of the remaining rows untouched.
		for(AnomalyResourceMapperObject mapperObj:resourceModelList) {
			String modelKey = mapperObj.getModelId();
			AMLog.debug("[AnomalyAPIImpl] removing model :" + modelKey + " for resourceId:" + mapperObj.getResourceId() + " attributeId:" + mapperObj.getAttributeId());
			removeUniVariateCache(mapperObj.getResourceId(), mapperObj.getAttributeId());
			deleteModelDataFile(modelKey,mapperObj.getResourceId(),mapperObj.getAttributeId());
		}
	}
	/**
	 * Deletes the folder ML_DATA_FOLDER/output/modelId and everything under it.
	 */
	private void deleteModelDataFile(String modelId, Long resourceID, Long attributeID) {
		String fileName = ZLabsAnomalyConstants.ML_DATA_FOLDER + File.separator + "output" + File.separator + modelId;
		Path path = Paths.get(fileName);
		try {
			// Reverse order puts each child before its parent, for example "m/a/x" before "m/a"
			// before "m", so each directory is already empty when its turn comes.
			Files.walk(path).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (Exception ioe) {
			// Files.walk throws NoSuchFileException when the folder does not exist, and that case
			// is only logged. Any other failure becomes MODEL_FILE_NOT_DELETED carrying the ids
			// and the model key.
			if(!(ioe instanceof NoSuchFileException)) {
				throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_FILE_NOT_DELETED.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID).setInfo("MODELKEY",modelId),ioe);
			}
			AMLog.debug("[AnomalyAPIImpl] Model file not generated on removing the configuration for entity : " + getEntity(resourceID, attributeID));
		}
	}

	/**
	 * Queries the stored model with a single value. The model id comes from the mapping row
	 * through the builder, not from the cache.
	 */
	private QueryResult queryUniVariantModelWithData(Long resourceID, Long attributeID, Object valueForValidation) {
		String modelId = getAnomalyDetails(resourceID, attributeID).getModelId();
		List<String> queryData = new ArrayList<String>();
		// The value is sent in its string form; for example, Double 12.5 becomes "12.5" and Long
		// 40 becomes "40".
		queryData.add(String.valueOf(valueForValidation));
		QueryResult queryResult;
		try {
			ModelKey modelKey = handler.getModelKey(AnomalyAlgorithmType.RPCA.getAlgorithm(), modelId);
			queryResult = handler.queryUniVariantModelWithData(modelKey, queryData);
			return queryResult;
		} catch (MLException me) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_QUERYDATA.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID), me);
		}
	}
	
	/**
	 * Returns the "modelId" field of the handler's JSON training result. A missing field raises
	 * JSONException, which is wrapped like an ML failure as ANOMALY_ERROR_IN_TRAINDATA.
	 */
	private String trainUnivariateData(long resourceID, long attributeID, List<String> trainingData) {
		String modelId = null;
			try {
				JSONObject trainingResult = handler.trainUniVariantData(trainingData);
				modelId = trainingResult.getString("modelId");
				return modelId;
			} catch (MLException | JSONException me) {
				throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_TRAINDATA.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID), me);
			}
	}
	
	
	/**
	 * Requires at least 8 values. With 7 or fewer it throws ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA
	 * carrying the count, so this method never returns a shorter list.
	 */
	public List<String> getRawDataToTrain(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo){
		List<String> trainData = getRawData(resourceID,attributeID,resourceInfo);
		int dataSize = trainData.size();
		if(dataSize <= 7) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID).setInfo("RAW_DATA_SIZE",new Integer(dataSize)));
		}
		return trainData;
	}

	/**
	 * Answers from the cache first. With checkInDB false, a cache miss is reported as false after
	 * an info log. With checkInDB true, the mapping row is read and any id found is cached for
	 * next time. Any AnomalyRuntimeException yields false, and only codes other than
	 * MODEL_DOES_NOT_EXISTS print a stack trace.
	 */
	@Override
	public boolean isModelExistForResource(Long resourceID, Long attributeID,boolean checkInDB) {
		String modelId;
		try {
			String entity = getEntity(resourceID, attributeID);
			modelId = getModelFromCache(entity);

			if (modelId == null && !checkInDB) {
				AMLog.info("[AnomalyAPIImpl] Attribute " + attributeID + " for the resource " + resourceID + " does not have an anomaly configuration");
			}

			if (modelId == null && checkInDB) {
				AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceID).setAttributeId(attributeID);
				builder.build(AnomalyConstants.OPERATIONS.GET);
				AnomalyResourceMapperObject obj = builder.getAnomalyObject();
				if (obj != null) {
					modelId = obj.getModelId();
					if (modelId != null) {
						updateUniVariateCache(resourceID, attributeID, modelId);
					}
				}
			}
		} catch (AnomalyRuntimeException e) {
			AMLog.debug("[AnomalyAPIImpl] Exception in isModelExistForResource");
			if (!e.getErrorCode().equals(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS)) {
				e.printStackTrace();
			}
			return false;
		}
		return modelId != null;

	}
	
	/**
	 * Also registers the pair as a threshold entry in Constants, so that registry stays in step
	 * with the cache.
	 */
	private void updateUniVariateCache(Long resourceID,Long attributeID,String modelId){
		AMLog.debug("[AnomalyAPIImpl] inside updateUniVariateCache ::"+ resourceID +" "+attributeID);
		entityVsModelCache.put(getEntity(resourceID, attributeID), modelId);
		Constants.addThresholdEntry(attributeID,resourceID,true);
		
	}
	
	/**
	 * Reverses updateUniVariateCache; the Constants removal takes the ids as strings.
	 */
	private void removeUniVariateCache(Long resourceID,Long attributeID){
		entityVsModelCache.remove(getEntity(resourceID, attributeID));
		Constants.removeThresholdEntry(attributeID.toString(), resourceID.toString());
		
	}
	
	/**
	 * Builds the cache and event entity key; for example, resource 10001 with attribute 705 gives
	 * "10001_705". generateEvent and addEvent build the same format inline.
	 */
	private String getEntity(Long resourceID,Long attributeID) {
		return  resourceID + "_" +attributeID;
	}
	
	/**
	 * Works like isModelExistForResource with the database fallback always on. In addition, a
	 * stored model id of "-1" counts as untrained, so a mapping row can exist and still report
	 * false.
	 */
	@Override
	public boolean isModelTrainedForResource(Long resourceID, Long attributeID) {
		try {
			String entity = getEntity(resourceID, attributeID);
			String modelId = getModelFromCache(entity);

			if (modelId == null) {
				AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setResourceId(resourceID).setAttributeId(attributeID);
				builder.build(AnomalyConstants.OPERATIONS.GET);
				AnomalyResourceMapperObject obj = builder.getAnomalyObject();
				if (obj != null) {
					modelId = obj.getModelId();
					if (modelId != null) {
						updateUniVariateCache(resourceID, attributeID, modelId);
					}
				}
				
			}
			boolean isModelTrained = !modelId.equals("-1");
			return isModelTrained;
		} catch (AnomalyRuntimeException e) {
			AnomalyErrorCode errorCode = e.getErrorCode();
			if (errorCode != AnomalyErrorCode.MODEL_DOES_NOT_EXISTS) {
				e.printStackTrace();
			}
			return false;
		}
	 	}

	/**
	 * Entry point for one polled value. It returns -1 when the attribute details are missing or no
	 * severity was chosen, and otherwise the severity returned by generateEvent (1 or 5).
	 * Exceptions from validation, training or the query propagate to the caller.
	 */
	public int applyThreshold(Long resourceID, Long attributeID, Object valueForValidation,HashMap<String, Object> resourceInfo) {
		
		AMLog.debug("[[AnomalyAPIImpl : applyThreshold] ML Based called fo resourceID:" + resourceID +" attributeID:" + attributeID + " valueForValidation:"+valueForValidation);
		
		// Indexes 0, 1, 2 and 5 of the returned array are read as type, name, units and resource
		// type.
		String[] attributeDetails = DBUtil.getAttributeDetails(attributeID.toString());
		if(attributeDetails == null) {
			AMLog.info("[AnomalyAPIImpl] applyThreshold failed since attributeDetails cannot be obtained for resourceID : " + resourceID + "attributeID:"+attributeID);
			return -1;
		}
		
		int attributeType = Integer.parseInt(attributeDetails[0]);
		String attributeName = attributeDetails[1];
		String units = attributeDetails[2];
		String attributeResourceType = attributeDetails[5];
		// These keys are written into the caller's map and read later by
		// validateOnApplyingMLThreshold, getAttributeDetails and generateEvent, so they must be
		// set before the ML step. The caller must supply MONITORNAME, MONITORTYPE and
		// DATACOLLECTIONTIME itself.
		resourceInfo.put("ATTRIBUTENAME", attributeName);
		resourceInfo.put("UNITS", units);
		resourceInfo.put("ATTRIBUTETYPE", new Integer(attributeType));
		resourceInfo.put("ATTRIBUTE_RESOURCETYPE", attributeResourceType);
		return applyThresholdBasedOnML(resourceID,attributeID,valueForValidation,resourceInfo);
}
	
	/**
	 * The cast to Object selects the general overload; without it, this call would resolve to this
	 * same method and recurse.
	 */
	@Override
	public int applyThreshold(Long resourceID, Long attributeID, Long valueForValidation,HashMap<String, Object> resourceInfo) {
		return applyThreshold(resourceID, attributeID, (Object)valueForValidation, resourceInfo);
	}

	/**
	 * Double values take the same route, so both wrapper types are queried by their string form.
	 */
	public int applyThreshold(Long resourceID, Long attributeID, Double valueForValidation,HashMap<String, Object> resourceInfo) {
		return applyThreshold(resourceID, attributeID, (Object)valueForValidation, resourceInfo);
	}

	
	
	/**
	 * Validates the attribute and trains a model if needed, then queries it and chooses a
	 * severity. Severity is 1, with a formatted detail message, when the result carries upper or
	 * lower anomalies. It is 5 when the result carries none, and -1 when the query result is null,
	 * in which case no event is raised.
	 */
	private int applyThresholdBasedOnML(Long resourceID, Long attributeID, Object valueForValidation,HashMap<String, Object> resourceInfo) {
		boolean isAnomalyDetected = false;
		validateOnApplyingMLThreshold(resourceID, attributeID, resourceInfo);
		int currentSeverity = -1;
		StringBuffer anomalyDetailsMessage = new StringBuffer();

		QueryResult queryResult = queryUniVariantModelWithData(resourceID, attributeID, valueForValidation);
		if (queryResult != null) {
			Map<Integer, Map<String, Double>> upperAnomalyDetails = queryResult.getUpperAnomalies();
			Map<Integer, Map<String, Double>> lowerAnomalyDetails = queryResult.getLowerAnomalies();
			if ((upperAnomalyDetails != null && !upperAnomalyDetails.isEmpty())
					|| (lowerAnomalyDetails != null && !lowerAnomalyDetails.isEmpty())) {
				DecimalFormat twoDecPer = new DecimalFormat("##.##");

				Integer anomalyType;
				Map<Integer, Map<String, Double>> anomalyResultMap;
				// Upper anomalies win when both maps are non-empty; the lower ones are used only
				// otherwise.
				if (upperAnomalyDetails != null && !upperAnomalyDetails.isEmpty()) {
					anomalyType = AnomalyConstants.ANOMALY_DETECTION_UPPER_CATEGORY;
					anomalyResultMap = upperAnomalyDetails;
				} else {
					anomalyType = AnomalyConstants.ANOMALY_DETECTION_LOWER_CATEGORY;
					anomalyResultMap = lowerAnomalyDetails;
				}
				String units = (String) resourceInfo.get("UNITS");
				// Only key 0 is read, matching the single value sent by
				// queryUniVariantModelWithData. If key 0 is absent, severity stays -1 and nothing
				// is raised even though anomalies were reported.
				Map<String, Double> result = anomalyResultMap.get(0);
				if (result != null) {

					Double deviationPercentage = result.get("DeviationPercentage");
					Double deviationDifference = result.get("Difference");
					Double actual = result.get("Actual");
					Double expected = result.get("Expected");
					// The message is HTML with a line break after the heading, followed by type,
					// deviation percentage, expected, actual and difference. Each number is
					// formatted to at most two decimals; for example, 12.3456 becomes "12.35".
					anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.anomalydetails") + "<br>");
					anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.type")
							+ FormatUtil.getString("am.webclient.rca.ml.type." + anomalyType.toString()) + ", ");
					anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.percentageDeviation",
							new String[] { twoDecPer.format(deviationPercentage.doubleValue()) }) + " "
							+ FormatUtil.getString("apminsight.units.percent") + ", ");
					anomalyDetailsMessage
							.append(FormatUtil.getString("am.webclient.rca.ml.expected", new String[] {
									twoDecPer.format(expected.doubleValue()), units }) + ", ");
					anomalyDetailsMessage
							.append(FormatUtil.getString("am.webclient.rca.ml.actual", new String[] {
									twoDecPer.format(actual.doubleValue()), units }) + ", ");
					anomalyDetailsMessage
							.append(FormatUtil.getString("am.webclient.rca.ml.differenceValue", new String[] {
									twoDecPer.format(deviationDifference.doubleValue()) }));
					isAnomalyDetected = true;
					currentSeverity = 1;
				}
			}else {
				// A non-null result with no anomalies is reported as severity 5, so a clear event
				// can follow an earlier critical one.
				isAnomalyDetected = true;
				currentSeverity = 5;
			}
		}

		AMLog.info("[AnomalyAPIImpl] Adaptive threshold matched and its isAnomalyDetected :" + isAnomalyDetected);
		// isAnomalyDetected is true whenever a severity is set, so generateEvent's early return
		// does not trigger on this path.
		if (currentSeverity != -1) {
			return generateEvent(currentSeverity, isAnomalyDetected, resourceID, attributeID, valueForValidation,
				resourceInfo,anomalyDetailsMessage.toString());
		}
		return -1;
	
	}
	
	
	/**
	 * Compares the new severity with the latest stored event for the entity. A change raises a new
	 * event, with critical text for 1 and clear text for 5, while the same severity only repeats
	 * the actions with the previous message. For example, a latest event of 5 followed by 1 gives
	 * a critical event, and another 1 on the next poll gives repeatActions. With no earlier event,
	 * previousSeverity is -1, so the first result always raises an event.
	 */
	private int generateEvent(int currentSeverity, boolean anomalyDetected, Long resourceID, Long attributeID,
			Object valueForValidation, HashMap<String, Object> resourceInfo, String anomalyDetails) {

		if (!anomalyDetected) {
			return -1;
		}

		String resourceDisplayName = (String) resourceInfo.get("MONITORNAME");
		Long dataCollectionTime = (Long) resourceInfo.get("DATACOLLECTIONTIME");
		String resourceType = (String) resourceInfo.get("MONITORTYPE");
		String attributeDisplayName = (String) resourceInfo.get("ATTRIBUTENAME");
		String units = (String) resourceInfo.get("UNITS");
		Integer attributeType = (Integer) resourceInfo.get("ATTRIBUTETYPE");

		String entity = resourceID + "_" + attributeID;
		Integer previousSeverity = -1;
		String previousMessage = "";
		HashMap<String, String> latestEvent = FaultUtil.getLatestEvent(entity);
		if (latestEvent != null && !latestEvent.isEmpty()) {
			// SEVERITY is parsed as an integer, so a missing or non-numeric value throws
			// NumberFormatException here.
			previousSeverity = Integer.parseInt(latestEvent.get("SEVERITY"));
			previousMessage = latestEvent.get("MESSAGE");
		}

		boolean generateEventOnSeverityChange = (currentSeverity != previousSeverity);
		boolean isSameSeverity = currentSeverity == previousSeverity;
		AMLog.debug("[AnomalyAPIImpl : generateEvent] currentSeverity:" + currentSeverity + "\tpreviousSeverity:"
				+ previousSeverity + "\tisSameSeverity:" + isSameSeverity + "\tgenerateEventOnSeverityChange:"
				+ generateEventOnSeverityChange);
		String message = "";
		if (generateEventOnSeverityChange) {
			if (currentSeverity == 1) {
				message = FaultUtil.getString("am.fault.threshold.critical.ml.message",
						new Object[] { attributeDisplayName, resourceDisplayName, valueForValidation, units,
								anomalyDetails });
			} else if (currentSeverity == 5) {
				message = FaultUtil.getString("am.fault.threshold.clear.ml.message",
						new Object[] { attributeDisplayName, resourceDisplayName });
			}

			addEvent(resourceID + "", attributeID + "", resourceType, attributeType, String.valueOf(dataCollectionTime),
					currentSeverity + "", message);
		} else if (isSameSeverity) {
			// Failures while repeating actions become ANOMALY_ERROR_IN_EVENT_GENERATION and reach
			// applyThreshold's caller, whereas addEvent only prints its failures.
			try {
				FaultUtil.repeatActions(resourceID.intValue(), attributeID.intValue(), 1,
						attributeType, previousMessage);
			} catch (Exception ee) {
				throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_EVENT_GENERATION
						.setInfo("MONITORNAME", resourceDisplayName).setInfo("TYPE", resourceType), ee);
			}
		}
		return currentSeverity;
	}
	
	
	/**
	 * The event's source is the resource id, its category is the attribute id, and its entity is
	 * "resourceId_attributeId", the same key generateEvent passes to FaultUtil.getLatestEvent.
	 * Exceptions while adding the event are printed and swallowed.
	 */
	private void addEvent(String resourceID, String attributeID, String resourceType, int attributeType,
			String dataCollectionTime, String severity, String text) {
		Properties eventProp = new Properties();
		Event event = new Event();
		eventProp.put("node", "");
		eventProp.put("source", "" + resourceID);
		eventProp.put("category", "" + attributeID);
		eventProp.put("groupName", FaultUtil.getEventGroup(resourceType, attributeType));
		eventProp.put("entity", "" + resourceID + "_" + attributeID);
		eventProp.put("time", String.valueOf(dataCollectionTime));
		eventProp.put("severity", severity);
		eventProp.put("text", text);
		event.setProperties(eventProp);
		try {
			FaultUtil.addEvent(event, attributeType, resourceType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null on a miss; callers take null to mean "look in the database" or "no model".
	 */
	private String getModelFromCache(String entity) {
		return entityVsModelCache.get(entity);
	}
	
	/**
	 * Runs before a univariate ADD. Only attribute types 0, 6, 7 and 8 pass, and a model already
	 * found in the cache or the database rejects the add with MODEL_ALREADY_EXISTS.
	 */
	private void isValidAttributeForML(Long resourceID, Long attributeID) {
		String[] attributeDetails = DBUtil.getAttributeDetails(attributeID.toString());

		// Type Validation
		int attributeType = Integer.parseInt(attributeDetails[0]);
		boolean isInValidMLAttribute = true;
		switch (attributeType) {
		case 0:
		case 6:
		case 7:
		case 8:
			isInValidMLAttribute = false;
			break;
		default:
			break;
		}
		if (isInValidMLAttribute) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE
					.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID));
		}
		
		// ModelExists Validation
		boolean isModelExistsForResource = isModelExistForResource(resourceID, attributeID,true);
		if(isModelExistsForResource) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_ALREADY_EXISTS
					.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID));
		}
	}
	
	/**
	 * Runs before every model query. It repeats the type check using ATTRIBUTETYPE from
	 * resourceInfo. When no trained model is found, it pulls raw data, trains, and stores the new
	 * id through updateAnomalyDetailsForUnivariate, so the query that follows uses the fresh
	 * model.
	 */
	private void validateOnApplyingMLThreshold(Long resourceID, Long attributeID,
			HashMap<String, Object> resourceInfo) {

		int attributeType = (Integer) resourceInfo.get("ATTRIBUTETYPE");
		boolean isInValidMLAttribute = true;
		switch (attributeType) {
		case 0:
		case 6:
		case 7:
		case 8:
			isInValidMLAttribute = false;
			break;
		default:
			break;
		}
		if (isInValidMLAttribute) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE
					.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID));
		}

		List<String> rawData = null;
		boolean isRawDataAvailable = true;
		boolean isModelNotExistsForResource = !isModelTrainedForResource(resourceID, attributeID);
		if(isModelNotExistsForResource) {
			rawData = getRawDataToTrain(resourceID, attributeID, resourceInfo);
			if(rawData.isEmpty()) {
				isRawDataAvailable = false;
				throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA
						.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID));
				
			}
		}
		
		if (isModelNotExistsForResource && isRawDataAvailable) {
			String modelId = trainUnivariateData(resourceID, attributeID, rawData);
			AMLog.debug("[AnomalyAPIImpl] isModelNotExistsForResource ::" + isModelNotExistsForResource + "\tisRawDataAvailable:" + isRawDataAvailable + "\trawData:" + rawData.size() + "modelId:"+modelId);
			updateAnomalyDetailsForUnivariate(resourceID, attributeID, modelId);
		}

	}
	
	/**
	 * Collects up to 4029 recent non-empty values for one pair, newest first within each table,
	 * from the tables found by getAttributeDetails. The window used for the table lookup reaches
	 * back from now by the configured cleanup interval in days.
	 */
	public List<String> getRawData(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo) {

		Long endTime = System.currentTimeMillis();
		int cleanUpInterval =  Integer.parseInt(DBUtil.getServerConfigValue("am.confdata.cleanupinterval"));
		// Converts days to milliseconds; for example, 30 days give 30 * 86400 * 1000 =
		// 2,592,000,000 ms, and the trailing 1000L keeps that final product in long arithmetic.
		Long startTime = endTime - cleanUpInterval * 24 * 60 * 60 * 1000L;
		Map<String, Object> attributeDetails = getAttributeDetails(resourceID, attributeID, resourceInfo, startTime, endTime);

		@SuppressWarnings("unchecked")
		ArrayList<String> rawTableNames = (ArrayList<String>) attributeDetails.get("DATATABLE");
		String resourceType = (String) attributeDetails.get("RESOURCETYPE");
		String valueColumn = (String) attributeDetails.get("VALUE_COL");
		String collectionTimeColumn = (String) attributeDetails.get("COLTIME_VAL");
		String resourceIDColumn = (String) attributeDetails.get("RESID_COL");
		Boolean isConfMonitor = (Boolean) attributeDetails.get("ISCONFMONITOR");
		String attributeIDColumn = (String) attributeDetails.get("ATTID_COL");
		// An attribute-id column of "-1" means the rows are selected by resource id alone, so no
		// attribute filter is added.
		boolean isAttributeRequiredInWhereCriteria = !"-1".equals(attributeIDColumn);
		String expressionColumn = valueColumn;

		if (!isConfMonitor) {
			cleanUpInterval = Integer.parseInt(DBUtil.getServerConfigValue("am.rawdata.cleanuptime"));
			// When the list contains AM_CAM_DC_ATTRIBUTES, it is replaced by the single table that
			// getCamRawTableName picks. A null table leaves the list empty, so no rows are read
			// and getRawDataToTrain reports insufficient data.
			if (rawTableNames.contains("AM_CAM_DC_ATTRIBUTES")) {
				String tableName = getCamRawTableName(resourceID, attributeID);
				rawTableNames.clear();
				if (tableName != null) {
					rawTableNames.add(tableName);
				}
				// These two tables are queried on their ATTRIBUTEID column and read from VALUE.
				// For that reason the local resourceID is overwritten with the attribute id, and
				// it also appears in any error info raised afterwards.
				if ("AM_CAM_NUMERIC_DATA".equals(tableName) || "AM_CAM_COLUMNAR_DATA".equals(tableName)) {
					resourceIDColumn = "ATTRIBUTEID";
					resourceID = attributeID;
					expressionColumn = "VALUE";
					isAttributeRequiredInWhereCriteria = false;
				}
			}
		}
		// APM-Insight types select an expression built from the value column instead of the column
		// itself.
		if (resourceType.startsWith("APM-Insight")) {
			expressionColumn = APMInsightCommonUtil.getInsightExpressionQuery(valueColumn);
		}
		int tableCount = rawTableNames.size();
		int limit = 4029;
		List<String> trainData = new ArrayList<String>();
		// Tables are read from the last list entry back to the first.
		for (int i = tableCount-1; i >= 0; i--) {
			String tableName = rawTableNames.get(i);
			if (DBUtil.isTableExists(tableName)) {
				String query = "SELECT " + expressionColumn + " FROM " + tableName + " WHERE " + resourceIDColumn + "=" + resourceID;
				if (isAttributeRequiredInWhereCriteria) {
					query = query + " AND " + attributeIDColumn + "=" + attributeID.intValue();
				}
				query = query + " ORDER BY " + collectionTimeColumn + " DESC";
				// The remaining limit is applied to each table and shrinks by the values kept; for
				// example, 3000 values from the first table leave 1029 for the next. A total of
				// exactly 4029 returns at once.
				query = DBQueryUtil.getTopNValues(query, limit);
				AMLog.debug("[AnomalyAPIImpl] Query is : " + query);
				ResultSet rs = null;
				List<String> list = new ArrayList<String>();
				try {
					rs = AMConnectionPool.executeQueryStmt(query);
					while (rs.next()) {
						String val = rs.getString(1);
						// Null and empty strings are skipped, so they never reach training and do
						// not count against the limit.
						if (val == null || val.isEmpty()) {
							continue;
						}
						list.add(val);
					}
				} catch (Exception e) {
					throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_TRAINDATA.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID), e);
				} finally {
					AMConnectionPool.closeResultSet(rs);
				}
				limit -= list.size();
				trainData.addAll(list);
				AMLog.debug("[AnomalyAPIImpl] trainData size ::::" + trainData.size());
				// Missing tables are skipped; if all the tables together yield fewer than 4029
				// values, the shorter list is returned after the loop.
				if(trainData.size() == 4029) {
					return trainData;
				}
			}
		}
		return trainData;
	}
	
	/**
	 * Looks up the pair's storage type through a parameterised join. Besides the cases in the
	 * existing comment, other SQL errors are printed and also yield null.
	 */
	private String getCamRawTableName(Long resourceID, Long attributeID) {
		String tableName = null;
		String query = "SELECT TYPE FROM AM_CAM_DC_ATTRIBUTES INNER JOIN AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER ON AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.ATTRIBUTEID=AM_CAM_DC_ATTRIBUTES.ATTRIBUTEID INNER JOIN AM_CAM_DC_GROUPS ON AM_CAM_DC_GROUPS.GROUPID=AM_CAM_DC_ATTRIBUTES.GROUPID WHERE AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.RESOURCEID=? AND AM_CAM_DC_ATTRIBUTES.ATTRIBUTEID=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, resourceID);
			ps.setLong(2, attributeID);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				int type = rs.getInt(1);
				// Type 0 maps to the numeric table and type 3 to the columnar table. Any other
				// type throws ANOMALY_INVALID_ATTRIBUTE; a missing row leaves null as the result.
				switch (type) {
				case 0:
					tableName = "AM_CAM_NUMERIC_DATA";
					return tableName;
				case 3:
					tableName = "AM_CAM_COLUMNAR_DATA";
					return tableName;
				default:
					break;
				}
				throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE
						.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID).setInfo("TYPE", type));
			}
		} catch (AnomalyRuntimeException are) {
			// Rethrown here so the generic catch below does not swallow the invalid-type error.
			throw are;
		} catch (Exception sqe) {
			sqe.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return tableName;
	}
	
	/**
	 * Assembles the metadata getRawData needs: the table list, the resource, attribute, value and
	 * time columns, and the conf-monitor flag. Ext detail indexes 0, 1, 2, 3, 5 and 6 are read as
	 * table, resource-id column, value column, collection-time column, attribute-id column and
	 * expression.
	 */
	private Map<String, Object> getAttributeDetails(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo, Long startTime, Long endTime){
		String[] attributeExtDetails = DBUtil.getAttributeExtDetails(attributeID.toString());
		Map<String, Object> attributeDetails = new HashMap<String, Object>();
		ArrayList<String> rawTableNames = new ArrayList<String>();
		String tableName = attributeExtDetails[0];
		String valueColumn = attributeExtDetails[2];
		String expression = attributeExtDetails[6];
		attributeDetails.put("RESID_COL", attributeExtDetails[1]);
		attributeDetails.put("COLTIME_VAL", attributeExtDetails[3]);
		attributeDetails.put("ATTID_COL", attributeExtDetails[5]);
		attributeDetails.put("EXPRESSION", expression);
		attributeDetails.put("DISPLAYNAME",(String)resourceInfo.get("ATTRIBUTENAME"));
		String units = (String)resourceInfo.get("UNITS");
		String resourceType = (String)resourceInfo.get("ATTRIBUTE_RESOURCETYPE");
		attributeDetails.put("UNITS", units != null ? units : "");
		attributeDetails.put("RESOURCETYPE", resourceType);
		boolean isConfMonitor = ConfMonitorConfiguration.getInstance().isConfMonitor(resourceType);
		// A type containing an underscore is checked by its part before the first underscore, for
		// example "Foo_Bar" as "Foo", and that result replaces the first check.
		if (resourceType.indexOf("_", 0) != -1) {
			String[] resourceTypes = resourceType.split("_");
			isConfMonitor = ConfMonitorConfiguration.getInstance().isConfMonitor(resourceTypes[0]);
		}
		attributeDetails.put("ISCONFMONITOR", isConfMonitor);

		if (isConfMonitor) {
			// Apart from response time in AM_ManagedObjectData, conf-monitor values are looked up
			// across prefixed tables. The first prefix whose attribute list contains the value
			// column supplies the table list; if none matches, the list stays empty and getRawData
			// reads no rows.
			if (!tableName.equals("AM_ManagedObjectData") || !valueColumn.equalsIgnoreCase("RESPONSETIME")) {

				HashMap prefixVsTableListMap = ConfMonitorUtil.getInstance().getTablesForAttribute(attributeID.toString(), startTime, endTime);
				Iterator prefixes = prefixVsTableListMap.keySet().iterator();
				while (prefixes.hasNext()) {
					String tablePrefix = (String) prefixes.next();
					ArrayList attListInPrefixTables = ConfMonitorUtil.getInstance().getAttlistForPrefix(tablePrefix);
					AMLog.debug("[AnomalyAPIImpl] attListInPrefixTables :::::::" + attListInPrefixTables + "\ttablePrefix" + tablePrefix);
					if (attListInPrefixTables.contains(valueColumn)) {
						rawTableNames = (ArrayList) prefixVsTableListMap.get(tablePrefix);
						break;
					}
				}
				// The value column is wrapped in the special character on both sides and followed
				// by the expression, forming the SELECT expression that getRawData uses as is.
				valueColumn = ConfMonitorUtil.getSpecialCharToAppend() + valueColumn + ConfMonitorUtil.getSpecialCharToAppend() + expression;
				attributeDetails.put("VALUE_COL", valueColumn);
			} else {
				// Response time is read straight from this table by RESOURCEID, and ATTID_COL "-1"
				// tells getRawData to skip the attribute filter.
				rawTableNames.add(tableName);
				attributeDetails.put("RESID_COL", "RESOURCEID");
				attributeDetails.put("VALUE_COL", "RESPONSETIME");
				attributeDetails.put("ATTID_COL", "-1");
				valueColumn = "responsetime";
			}
		} else if (resourceType.startsWith("APM-Insight")) {
			// Instance tables are resolved by the parent resource id. Only this table lookup uses
			// the parent id; the value query in getRawData still uses the caller's id.
			if (resourceType.equalsIgnoreCase("APM-Insight-Instance")) {
				resourceID = (long)DBUtil.getParentIdForChildMo(resourceID.intValue());
			}
			rawTableNames = APMInsightCommonUtil.getInsightTables(tableName, resourceID, startTime, endTime);
			attributeDetails.put("VALUE_COL", valueColumn);
		} else {
			attributeDetails.put("VALUE_COL", valueColumn);
			rawTableNames.add(tableName);
		}
		
		attributeDetails.put("DATATABLE", rawTableNames);
		AMLog.debug("[AnomalyAPIImpl] attributeDetails:"+attributeDetails);
		return attributeDetails;
	}


	/**
	 * Zips the model output folder into mldata/models/backup, then gzips the zip into a .zip.gz
	 * file. The intermediate zip is deleted in every case, and the gzip file name is returned
	 * without its folder. Zip failures and IO errors both become ANOMALY_ZIP_CREATION_ERROR.
	 */
	public String compressAnomalyModelDataForFailOver() {
		String backupedFilesInFolder = "mldata" + File.separator + "models" + File.separator + "backup";
		String modelDirectory = "mldata" + File.separator + "models" + File.separator + "output";
		File backupFolder = new File(backupedFilesInFolder);
		// mkdir creates only the last folder, so mldata/models must already exist.
		if(!backupFolder.exists()) {
			backupFolder.mkdir();
		}
		// The name has one-second resolution, so two backups made in the same second share a name.
		String fileName = getFileName("MLData");
		String zipFileName = fileName + ".zip";
		String gzipFileName = fileName + ".zip.gz";
		String zipRelativePath = backupedFilesInFolder + File.separator + zipFileName;
		String gzipRelativePath = (backupedFilesInFolder + File.separator + gzipFileName);
		GZIPOutputStream gzOut = null;
		FileInputStream in = null;
		try {
			try {
					FileUtils.zipFolder(modelDirectory, zipRelativePath);
			} catch (MLException e) {
				throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ZIP_CREATION_ERROR, e);
			}

			gzOut = new GZIPOutputStream(new FileOutputStream(gzipRelativePath));
			in = new FileInputStream(zipRelativePath);
			byte[] buf = new byte[1024];
			int len;
			// Copies the zip in 1 KB chunks; read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				gzOut.write(buf, 0, len);
			}
			// finish writes the gzip trailer; the finally block then closes the input stream first
			// and the gzip stream second.
			gzOut.finish();

		} catch (IOException e) {
			throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ZIP_CREATION_ERROR, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException io) {
				io.printStackTrace();
			}
			try {
				if (gzOut != null)
					gzOut.close();
			} catch (IOException io) {
				io.printStackTrace();
			}
			(new File(zipRelativePath)).delete();
		}
		// The gzip name is returned only when compression completed without an IOException.
		return gzipFileName;
	}
	
	/**
	 * Builds "prefix_Mon_day_year_hour_minute_second" from the local calendar. Calendar fields 2,
	 * 5, 1, 11, 12 and 13 are MONTH, DAY_OF_MONTH, YEAR, HOUR_OF_DAY, MINUTE and SECOND. Numbers
	 * are not zero-padded, so minute 7 appears as "7".
	 */
	public String getFileName(String prefix) {
		String[] Months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		Calendar rightNow = Calendar.getInstance();
		// MONTH is zero-based, which lets it index the 12-name array directly.
		String uniqueTimeStr = new StringBuilder().append(Months[rightNow.get(2)]).append("_").append(rightNow.get(5))
				.append("_").append(rightNow.get(1)).append("_").append(rightNow.get(11)).append("_")
				.append(rightNow.get(12)).append("_").append(rightNow.get(13)).toString();
		StringBuilder fileName = new StringBuilder();
		fileName.append(prefix).append("_").append(uniqueTimeStr);
		return fileName.toString();
	}
	
	/**
	 * Loads every univariate mapping through CACHE_ALL and passes each one to
	 * updateUniVariateCache, which rebuilds both the cache and the threshold entries. Existing
	 * entries are overwritten, not cleared first.
	 */
	public void cacheAnomalyData() {
		ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<AnomalyResourceMapperObject>();
		AnomalyResourceMapperObject.Builder builder = (new AnomalyResourceMapperObject.Builder()).setList(resourceModelList).setType(0);
		builder.build(AnomalyConstants.OPERATIONS.CACHE_ALL);
		AMLog.debug("[AnomalyAPIImpl] inside cacheAnomalyData ::"+ resourceModelList);
		for(AnomalyResourceMapperObject mapperObj:resourceModelList) {
			String modelKey = mapperObj.getModelId();
			Long resourceId = mapperObj.getResourceId();
			Long attributeId = mapperObj.getAttributeId();
			updateUniVariateCache(resourceId, attributeId, modelKey);
		}
		
	}
}
