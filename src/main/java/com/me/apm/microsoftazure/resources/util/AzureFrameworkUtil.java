/*
 * Fetches Azure metric values for one resource and returns them as parser output text. getData
 * loads the metric layout for the monitor type if it is not already cached and seeds a result map.
 * It then calls getPerformanceMetrics, which sends one request per SCALAR group through a thread
 * pool and hands each non-blank response to parseMetricResponse. parseMetricResponse reduces each
 * metric's data points through getActualValueFromDataPoints into "MAPPINGNAME=value" lines in the
 * map's SCALAR list. Errors from calls that returned nothing are gathered in two per-instance
 * sets, and getInstance returns a new object on every call, so each caller gets its own sets.
 */
package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.ProxyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureFrameworkUtil {
	/**
	 * Created only in getData, right before getPerformanceMetrics runs, so getPerformanceMetrics
	 * relies on getData having set them up before a blank response arrives.
	 */
	private Set<String> performanceMetricErrorMessages = null,performanceMetricErrorResponseMessages = null; 

	public static AzureFrameworkUtil getInstance() {
		return new AzureFrameworkUtil();
	}

	public String getData(Properties props, String resourceId, HashMap<String, String> replaceTagValues, HashMap<String, String> keys) {
		StringBuffer toReturn = new StringBuffer();
		long providerId = -1L;
		try {
			String monitorType = keys.get("MonitorType");
			// Both cache keys are the monitor type plus a suffix, e.g. "X" gives "XconfigKey" and
			// "XmetricKey"; the XML is read only when neither cache has an entry.
			if (CloudUtility.configurationDataStructureMap.get((monitorType + "configKey")) == null && CloudUtility.performanceMetricsStructureMap.get((monitorType + "metricKey")) == null) {
				CloudUtility.getFromXML(monitorType, keys.get("filePath"));
			}

			// With a blank or missing providerId nothing is fetched and an empty string is
			// returned; a non-numeric value makes parseLong throw, which is caught below with the
			// same empty result.
			if (!StringUtils.isBlank(keys.get("providerId"))) {
				providerId = Long.parseLong(keys.get("providerId"));
				// SCALAR is the list the fetch and parse steps append "name=value" lines to; the
				// two tabular maps stay empty here but outputParser still receives them.
				HashMap<String, Object> mapWithValues = new HashMap<>();;
				mapWithValues.put("SCALAR", new ArrayList<String>());
				mapWithValues.put("configurationTabularData", new HashMap<>());
				mapWithValues.put("performanceMetricsData", new HashMap<>());
				performanceMetricErrorMessages = new HashSet<String>();
				performanceMetricErrorResponseMessages = new HashSet<String>();
				getPerformanceMetrics(resourceId, replaceTagValues, mapWithValues, monitorType + "metricKey", keys.get("status"), providerId,props);

				if (performanceMetricErrorMessages != null && !performanceMetricErrorMessages.isEmpty()) {
					// Distinct messages are concatenated with no separator, in the set's iteration
					// order.
					props.setProperty("error", String.join("", performanceMetricErrorMessages));
				}

				if (performanceMetricErrorResponseMessages != null && !performanceMetricErrorResponseMessages.isEmpty()) {
					props.setProperty("errorResponse", String.join("", performanceMetricErrorResponseMessages));
				}

				if (AMLog.getLogLevel() == 4) {
					AMLog.debug("AzureFrameworkUtil::ResID::" + resourceId + ":::getData()::::Framed Map with values::" + mapWithValues);
				}

				// If anything above throws, toReturn stays empty and the empty string is returned.
				toReturn.append(CloudUtility.getInstance().outputParser(mapWithValues, resourceId, monitorType));
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureFrameworkUtil::ResID::" + resourceId + "::getData()::::Exception while executing getData()\nException::" + e.getMessage());
		}
		return toReturn.toString();
	}

	/**
	 * Builds one request task per SCALAR group whose URL tags all resolve, runs them together, and
	 * parses or collects errors for each result in task order; when status is not RUNNING, each
	 * mapped metric gets "-" and no requests are made.
	 */
	public void getPerformanceMetrics(String resourceId, HashMap<String, String> replaceTagValues, HashMap<String, Object> confMap, String metricKey, String status, long providerId,Properties additionalInfo) {
		Properties props=null;
		HashMap<String, HashMap<String, String>> groupData = null;
		List<HashMap<String, HashMap<String, String>>> groupDataList = new ArrayList<>();
		List<Properties> groupPropsList = new ArrayList<>();
		try {
			HashMap<String, Object> performanceMetricsMap = (HashMap<String, Object>) CloudUtility.performanceMetricsStructureMap.get(metricKey);
			Iterator<Map.Entry<String, Object>> metricGroupIterator = performanceMetricsMap.entrySet().iterator();
			List<Callable<String>> taskList = new ArrayList<>();
			while (metricGroupIterator.hasNext()) {
				Map.Entry<String, Object> entrySet = metricGroupIterator.next();
				groupData = (HashMap<String, HashMap<String, String>>) entrySet.getValue();
				String groupName = entrySet.getKey();
				// The match is a substring test on one string, so a group is skipped whenever its
				// name appears anywhere in it, e.g. group "Cpu" is skipped by "CpuTime".
				if(additionalInfo.get("NotSupportedGroupIDsInCurrentPoll")!=null) {
					String notSupportedGroupIDs= (String) additionalInfo.get("NotSupportedGroupIDsInCurrentPoll");
					if(notSupportedGroupIDs.contains(groupName)) {
						continue;
					}
				}
				// Each group map holds one entry keyed by the group name with the URL details;
				// every other key is a metric name.
				HashMap<String, String> urlDetails = groupData.get(groupName);
				String path = urlDetails.get("URLPATH");
				String hostname = urlDetails.get("HOSTNAME");
				String group = urlDetails.get("GROUP");
				String replacetags = urlDetails.get("REPLACETAGS");

				HashMap<String, Object> urlMap = CloudUtility.URLReplacer(replacetags, replaceTagValues, path);
				// A group with any unreplaced tag is dropped entirely: no request and no "-"
				// placeholders.
				boolean allReplaced = (boolean) urlMap.get("allReplaced");
				String urlpath = (String) urlMap.get("urlpath");

				if (allReplaced) {

					if ("SCALAR".equalsIgnoreCase(group)) {
						Set<String> metricNamesList = groupData.keySet();
						Set<String> tempMetricsList = new HashSet<>(metricNamesList);
						// Removing the URL-details entry leaves only the metric names to request
						// or fill.
						tempMetricsList.remove(groupName);
						// A new Properties per group, so each task gets its own object to read
						// back after the call.
						props = new Properties();	
						if (additionalInfo.get("toCheckResponseIfError") != null) {
							props.put("toCheckResponseIfError", true);
						}
						if (additionalInfo.get("RequestHeaders") != null) {
							props.put("RequestHeaders", additionalInfo.get("RequestHeaders"));
						}

						if ("RUNNING".equals(status)) {
							HashMap<String, Properties> proxyChecks = new HashMap<>();
							proxyChecks.put(hostname, ProxyUtil.proxyCheck(hostname));

							// MetricsToBeCollected, when present, replaces the metric list for
							// every group; otherwise the group's own names are joined, e.g. {a, b}
							// becomes "a,b" (HashSet order is not fixed) before encoding.
							if (additionalInfo.containsKey("MetricsToBeCollected")) {
								urlpath = urlpath.replace("##MetricNames##", EnterpriseUtil.encodeString((String)additionalInfo.get("MetricsToBeCollected")));
							} else {
								urlpath = urlpath.replace("##MetricNames##", EnterpriseUtil.encodeString(String.join(",", tempMetricsList)));
							}

							// OAuth is used only for a positive provider id.
							boolean isOAuth=providerId>0L;
							taskList.add(getCallableforAPIResponse(hostname, urlpath,isOAuth,providerId,props));
							// Added in the same order as taskList, so a future's position finds
							// its group's metric details and request properties.
							groupDataList.add(groupData);
							groupPropsList.add(props);
						} else {
							ArrayList<String> scalarMetricsList = (ArrayList<String>) confMap.get("SCALAR");
							for(String metricName : tempMetricsList) {
								HashMap<String,String> metricDetails = groupData.get(metricName);
								if(!StringUtils.isBlank(metricDetails.get("MAPPINGNAME"))) {
									scalarMetricsList.add(metricDetails.get("MAPPINGNAME") + "=" + "-" + "\n");
								}		
							}
						}
					}
				}
			}			
			// invokeAll blocks until every task has finished, so all responses are ready before
			// parsing starts.
			ExecutorService executor = Executors.newFixedThreadPool(AzureResourcesUtil.getMaxThreadCount());
			try {
				// futures come back in task order, matching groupDataList
				List<Future<String>> futures = executor.invokeAll(taskList);
				int index=0;
				for (Future<String> future : futures) {
					try {
						// An exception thrown inside a task comes back here wrapped by future.get
						// and is caught per future, so other groups are still parsed.
						String response = future.get();
						if(!StringUtils.isBlank(response)) {
							parseMetricResponse(response, groupDataList.get(index), resourceId, confMap);
						} else {
							// A blank response means the call produced no data. Any "error" or
							// "errorResponse" left in that group's request properties is collected
							// for getData to report.
							props = groupPropsList.get(index);
							if(props.getProperty("error") != null) {
								performanceMetricErrorMessages.add(props.getProperty("error"));
							}
							if(props.get("toCheckResponseIfError") != null && props.getProperty("errorResponse") != null) {
								performanceMetricErrorResponseMessages.add(props.getProperty("errorResponse"));
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					// Incremented outside the try so a failed future does not shift later
					// responses onto the wrong group.
					index=index+1;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not invokeAll was interrupted; by this point no task is still
				// running.
				executor.shutdown();
			}
		}catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureFrameworkUtil::[" + resourceId + "]::getPerformanceMetrics()::Exception while getting data from Azure Metric API::Reason::" + e.getMessage());
		}
	}

	/**
	 * Expects a JSON object whose "value" array holds metrics, each with name.value and
	 * timeseries[0].data; only metrics found in groupData with a non-blank MAPPINGNAME add a line,
	 * and a metric with no usable data points is written with value -1.
	 */
	public static void parseMetricResponse(String response,HashMap<String, HashMap<String, String>> groupData,String resourceId,HashMap<String, Object> confMap) {
		JSONObject metricsJsonObject =null;
		String metricName = null;
		try {
			metricsJsonObject = new JSONObject(response);
			if(metricsJsonObject!=null && metricsJsonObject.has("value") && metricsJsonObject.getJSONArray("value") !=null && metricsJsonObject.getJSONArray("value").length() > 0) {
				ArrayList<String> scalarMetricsList = (ArrayList<String>) confMap.get("SCALAR");
				JSONArray metricList =  metricsJsonObject.getJSONArray("value");
				for(int i=0; i < metricList.length() ; i++) {
					// Each metric has its own try, so one malformed entry is logged and skipped
					// while the rest are still added.
					try {
						JSONObject metric = metricList.getJSONObject(i);
						if(metric.has("name") && metric.getJSONObject("name")!=null && metric.getJSONObject("name").has("value")) {
							metricName = metric.getJSONObject("name").getString("value");
							if(!StringUtils.isBlank(metricName) && groupData.get(metricName)!=null && !StringUtils.isBlank(groupData.get(metricName).get("MAPPINGNAME"))){
								double value = -1;
								// Defaults when the metric's config is blank: average statistic,
								// decimals kept, all data points aggregated.
								String statistic ="average";
								String decimal ="TRUE";
								boolean isRecentDataPointNeeded=false; 
								HashMap<String, String> metricMap = groupData.get(metricName);
								if(!StringUtils.isBlank(metricMap.get("MAPPINGNAME"))) {
									if(!StringUtils.isBlank(metricMap.get("STATISTIC"))) {
										statistic = metricMap.get("STATISTIC");
									}
									if(!StringUtils.isBlank(metricMap.get("DECIMAL"))) {
										decimal = metricMap.get("DECIMAL");
									}
									if(!StringUtils.isBlank(metricMap.get("RECENTDATAPOINT")) && "YES".equalsIgnoreCase(metricMap.get("RECENTDATAPOINT"))) {
										isRecentDataPointNeeded = true;
									}
									if(metric.has("timeseries") && metric.getJSONArray("timeseries")!=null && metric.getJSONArray("timeseries").length()>0) {
										// Only the first timeseries is read; any others are
										// ignored.
										JSONObject dataObject = metric.getJSONArray("timeseries").getJSONObject(0);
										if(dataObject!=null && dataObject.has("data") && !dataObject.isNull("data") && dataObject.getJSONArray("data").length()>0) {
											JSONArray data = dataObject.getJSONArray("data");
											value = getActualValueFromDataPoints(statistic,data,isRecentDataPointNeeded);
											// Rounding applies only when DECIMAL is FALSE and the
											// value is positive, so the -1 "no data" value is
											// never rounded; e.g. 2.5 becomes 3.0.
											if("FALSE".equalsIgnoreCase(decimal) && value > 0) {
												value = Math.round(value);
											}
										}
									}
								}

								scalarMetricsList.add(groupData.get(metricName).get("MAPPINGNAME") + "=" + CloudUtility.checkMetricResult(value) + "\n");
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
						AMLog.debug("AzureFrameworkUtil::[" + resourceId + "]::parseMetricResponse()::Exception while looping individual Metric JSON Object::Reason::" + e.getMessage());
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureFrameworkUtil::[" + resourceId + "]::parseMetricResponse()::Exception while parsing Azure Metric API response::Reason::" + e.getMessage());
		}

	}

	/**
	 * Returns -1 when data is empty, no point has the statistic, or the statistic name is not one
	 * of the four handled; the statistic string is also the JSON field read from each point, so
	 * that lookup is case-sensitive even though the name comparison below is not.
	 */
	public static double getActualValueFromDataPoints(String statistic,JSONArray data,boolean isRecentDataPointNeeded) {
		double toReturn = -1;
		try {
			if(data != null && data.length()>0)
			{
				int size =data.length();
				// The recent path returns the last point that has the field, unchanged, whatever
				// the statistic name; no aggregation happens.
				if (isRecentDataPointNeeded) {
					// walk backwards to the latest data point that has the statistic
					for(int i=size-1;i>=0;i--) {
						try {
						JSONObject dataPoint = data.getJSONObject(i);
						if(dataPoint!=null && dataPoint.has(statistic)) {
							toReturn =dataPoint.getDouble(statistic);
							break;
						}
						}catch (Exception e) {
							AMLog.debug("AzureMonitor::Statistic::"+statistic+"::DataPoints="+data+"::getActualValueFromDataPoints()::Exception occurred while retriving recent data point::["+e.getMessage()+"]");
							e.printStackTrace();
						}
					}
				}else {
					double totalValue = 0;
					double temp = 0;
					List<Double> validDatapoints = new ArrayList<Double>(); 
					for(int  i=0;i < size;i++) {
						// This loop has no per-point try, so one unreadable point sends control to
						// the outer catch and the result is -1.
						JSONObject dataPoint = data.getJSONObject(i);
						if(dataPoint!=null && dataPoint.has(statistic)) {
							temp = dataPoint.getDouble(statistic);
							totalValue=totalValue+temp;
							validDatapoints.add(temp);
						}
					}

					// Size now counts only points that had the field, so gaps are ignored; e.g.
					// four points where three have average 2, 4 and 9 give 15/3 = 5, total 15,
					// maximum 9, minimum 2.
					size = validDatapoints.size();
					if(size >0) {
						if("average".equalsIgnoreCase(statistic)) {
							toReturn = totalValue/size;
						}else if("total".equalsIgnoreCase(statistic)) {
							toReturn = totalValue;
						}else if("maximum".equalsIgnoreCase(statistic)) {
							// Sorting ascending puts the maximum last and the minimum first.
							Collections.sort(validDatapoints);
							toReturn = validDatapoints.get(size-1);
						}else if("minimum".equalsIgnoreCase(statistic)) {		
							Collections.sort(validDatapoints);
							toReturn = validDatapoints.get(0);
						}
					}

				}
			}
		}catch (Exception e) {
			AMLog.debug("AzureMonitor::Statistic::"+statistic+"::DataPoints="+data+"::getActualValueFromDataPoints()::Exception occurred while aggregating data points::["+e.getMessage()+"]");
			e.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * The proxy check runs when the task executes rather than when it is built, and the same props
	 * object is passed on, which the blank-response branch of getPerformanceMetrics later reads
	 * for "error" and "errorResponse".
	 */
	private static Callable<String> getCallableforAPIResponse(final String hostname, final String urlPath, final boolean isOAuth, final long providerId, final Properties props) {
		return new Callable<String>() {
			@Override
			public String call() throws Exception {
				HashMap<String, Properties> proxyChecks = new HashMap<>();
				proxyChecks.put(hostname, ProxyUtil.proxyCheck(hostname));
				return CloudUtility.getResponse(hostname, "G", urlPath, isOAuth, providerId, proxyChecks, null, false, props);
			}
		};
	}
}
