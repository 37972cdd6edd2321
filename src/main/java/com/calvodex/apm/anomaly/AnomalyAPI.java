/*
 * Contract for anomaly detection on one monitor attribute, keyed by resource id and attribute id.
 * It adds, updates, reads and deletes the link to a trained model, tells whether a model exists or
 * is trained, and checks a new value against that model.
 */
package com.calvodex.apm.anomaly;

import java.util.HashMap;

/** Anomaly (ML threshold) configuration and detection for a monitor's attribute. */
public interface AnomalyAPI
{
    AnomalyResourceMapperObject getAnomalyDetails(Long resourceId, Long attributeId);

    AnomalyResourceMapperObject addAnomalyDetailsForMultivariate(Long resourceId, Long attributeId, String modelId);

    AnomalyResourceMapperObject addAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId);

    AnomalyResourceMapperObject updateAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId);

    void deleteAnomaly(Long resourceId, Long attributeId);

    boolean isModelExistForResource(Long resourceId, Long attributeId, boolean checkInDB);

    boolean isModelTrainedForResource(Long resourceId, Long attributeId);

    int applyThreshold(Long resourceId, Long attributeId, Long valueForValidation, HashMap<String, Object> resourceInfo);
}
