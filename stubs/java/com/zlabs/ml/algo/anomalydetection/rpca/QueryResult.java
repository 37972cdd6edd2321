// Stand-in for the ML library's RPCA query result (com.zlabs.ml): per queried index, the values found above or below
// the model's normal band, each with "Actual", "Expected", "Difference" and "DeviationPercentage".
package com.zlabs.ml.algo.anomalydetection.rpca;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryResult
{
    private final Map<Integer, Map<String, Double>> upperAnomalies = new LinkedHashMap<Integer, Map<String, Double>>();
    private final Map<Integer, Map<String, Double>> lowerAnomalies = new LinkedHashMap<Integer, Map<String, Double>>();

    public Map<Integer, Map<String, Double>> getUpperAnomalies()
    {
        return upperAnomalies;
    }

    public Map<Integer, Map<String, Double>> getLowerAnomalies()
    {
        return lowerAnomalies;
    }
}
