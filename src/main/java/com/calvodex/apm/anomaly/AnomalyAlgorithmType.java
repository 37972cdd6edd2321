/*
 * Anomaly algorithms by the name ZLabsAnomalyHandler.getModelKey accepts; RPCA is the only
 * constant.
 */
package com.calvodex.apm.anomaly;

public enum AnomalyAlgorithmType
{
    RPCA("RPCA");//No I18N

    private final String algorithm;

    AnomalyAlgorithmType(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }
}
