// Stand-in for the ML library's model handle (com.zlabs.ml wrapper): the algorithm and the folder its model is kept in.
package com.zlabs.ml.wrapper.api;

import java.io.File;

public class ModelKey
{
    private final String algorithm;
    private final String modelId;
    private final File modelDir;

    public ModelKey(String algorithm, String modelId, File modelDir)
    {
        this.algorithm = algorithm;
        this.modelId = modelId;
        this.modelDir = modelDir;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getModelId()
    {
        return modelId;
    }

    public File getModelDir()
    {
        return modelDir;
    }
}
