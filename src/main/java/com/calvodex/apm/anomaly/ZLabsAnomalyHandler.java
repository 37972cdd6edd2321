/*
 * Trains univariate RPCA models on values given as text, saves each in its own folder named by a
 * random UUID under ML_DATA_FOLDER/output, and loads them again to score new values. The
 * constructor makes sure that folder exists. trainUniVariantData returns the new model id.
 * getModelKey turns an algorithm name and model id back into a key only when the folder is there.
 * queryUniVariantModelWithData then loads the model from the key's folder. Parse, missing-model
 * and file errors reach the caller as MLException.
 */
package com.calvodex.apm.anomaly;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import com.adventnet.appmanager.logging.AMLog;
import com.zlabs.ml.algo.anomalydetection.rpca.QueryResult;
import com.zlabs.ml.algo.anomalydetection.rpca.RPCAModel;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.exception.MLException;

/** Trains and queries univariate RPCA models through the ML library; each model is a folder under ML_DATA_FOLDER/output. */
public class ZLabsAnomalyHandler
{
    private final File outputFolder;

    public ZLabsAnomalyHandler() throws IOException
    {
        outputFolder = new File(ZLabsAnomalyConstants.ML_DATA_FOLDER, "output");//No I18N
        // An existing directory is reused; a missing one that cannot be made fails here at
        // construction instead of at the first save.
        if (!outputFolder.isDirectory() && !outputFolder.mkdirs())
        {
            throw new IOException("Cannot create " + outputFolder.getAbsolutePath());//No I18N
        }
    }

    public ModelKey getModelKey(String algorithm, String modelId) throws MLException
    {
        if (!AnomalyAlgorithmType.RPCA.getAlgorithm().equals(algorithm))
        {
            throw new MLException("Unknown algorithm " + algorithm);//No I18N
        }
        // String.valueOf keeps a null id from throwing here; the null check below still rejects
        // it, since the path would otherwise name a folder called "null".
        File dir = new File(outputFolder, String.valueOf(modelId));
        if (modelId == null || !dir.isDirectory())
        {
            throw new MLException("No model " + modelId);//No I18N
        }
        return new ModelKey(algorithm, modelId, dir);
    }

    public QueryResult queryUniVariantModelWithData(ModelKey key, List<String> values) throws MLException
    {
        try
        {
            // The model is read from disk on every query; nothing is cached between calls.
            return RPCAModel.load(key.getModelDir()).query(toNumbers(values));
        }
        catch (IOException e)
        {
            throw new MLException("Model " + key.getModelId() + " cannot be read", e);//No I18N
        }
    }

    /** Trains a model on the values and returns {"modelId", "expected", "spread", "outliers"}. */
    public JSONObject trainUniVariantData(List<String> values) throws MLException
    {
        List<Double> numbers = toNumbers(values);
        // The count is taken after parsing, and fewer than two values are refused: ["4"] fails
        // while ["4","5"] trains.
        if (numbers.size() < 2)
        {
            throw new MLException("Too few values to train: " + numbers.size());//No I18N
        }
        double[] series = new double[numbers.size()];
        for (int i = 0; i < series.length; i++)
        {
            series[i] = numbers.get(i);
        }
        RPCAModel model = RPCAModel.train(series);
        // A fresh random id per training gives each model a new folder, so training again does not
        // write over an earlier model.
        String modelId = UUID.randomUUID().toString();
        try
        {
            model.save(new File(outputFolder, modelId));
        }
        catch (IOException e)
        {
            throw new MLException("Model " + modelId + " cannot be saved", e);//No I18N
        }
        AMLog.debug("[ZLabsAnomalyHandler] trained model " + modelId + " on " + series.length + " values, expected " + model.getExpected() + " spread " + model.getSpread());//No I18N
        JSONObject result = new JSONObject();
        result.put("modelId", modelId);
        result.put("expected", model.getExpected());
        result.put("spread", model.getSpread());
        result.put("outliers", model.getOutlierCount());
        return result;
    }

    /**
     * Each value is trimmed before parsing, so " 12.5 " reads as 12.5; the first value that is not
     * a number aborts the whole list.
     */
    private static List<Double> toNumbers(List<String> values) throws MLException
    {
        List<Double> numbers = new ArrayList<Double>();
        for (String v : values)
        {
            try
            {
                numbers.add(Double.parseDouble(v.trim()));
            }
            catch (NumberFormatException e)
            {
                throw new MLException("Not a number: " + v, e);//No I18N
            }
        }
        return numbers;
    }
}
