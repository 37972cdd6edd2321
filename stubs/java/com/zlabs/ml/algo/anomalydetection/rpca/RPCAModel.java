// Stand-in for the ML library's univariate RPCA model (com.zlabs.ml). Training folds the series into a matrix of
// PERIOD rows, normalises it and splits it with RobustPCA: the sparse part takes the outliers, so the expected level
// (mean of the low-rank part) is not pulled by them; the spread is the series' robust deviation from that level
// (1.4826 x median absolute deviation). A queried value outside expected +/- K spreads is an upper or lower anomaly.
// The model is kept as model.properties.
package com.zlabs.ml.algo.anomalydetection.rpca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RPCAModel
{
    private static final int PERIOD = 7;
    private static final double K = 3.0;
    private static final String FILE = "model.properties";//No I18N

    private final double expected;
    private final double spread;
    private final int outliers;

    private RPCAModel(double expected, double spread, int outliers)
    {
        this.expected = expected;
        this.spread = spread;
        this.outliers = outliers;
    }

    /** Trains on at least two values. */
    public static RPCAModel train(double[] series)
    {
        int rows = series.length >= 2 * PERIOD ? PERIOD : series.length / 2;
        int cols = series.length / rows;
        int n = rows * cols;
        double mean = 0;
        for (int i = 0; i < n; i++)
        {
            mean += series[i];
        }
        mean /= n;
        double var = 0;
        for (int i = 0; i < n; i++)
        {
            var += (series[i] - mean) * (series[i] - mean);
        }
        double sd = Math.sqrt(var / n);
        double[][] x = new double[rows][cols];
        for (int i = 0; i < n; i++)
        {
            x[i % rows][i / rows] = sd == 0 ? 0 : (series[i] - mean) / sd;
        }
        RobustPCA rpca = new RobustPCA(x);
        double[][] l = rpca.getLowRank();
        double[][] s = rpca.getSparse();
        double level = 0;
        double[] cleaned = new double[n];
        int outliers = 0;
        for (int i = 0; i < n; i++)
        {
            level += l[i % rows][i / rows];
            double sv = s[i % rows][i / rows];
            cleaned[i] = mean + sd * (x[i % rows][i / rows] - sv);
            if (Math.abs(sv) > 1e-6)
            {
                outliers++;
            }
        }
        double expected = mean + sd * level / n;
        double[] deviation = new double[n];
        for (int i = 0; i < n; i++)
        {
            deviation[i] = series[i] - expected;
        }
        double spread = 1.4826 * median(absDeviations(deviation, median(deviation)));
        if (spread == 0)
        {
            double dev = 0;
            for (double c : cleaned)
            {
                dev += (c - expected) * (c - expected);
            }
            spread = Math.sqrt(dev / n);
        }
        return new RPCAModel(expected, spread, outliers);
    }

    private static double median(double[] values)
    {
        double[] v = values.clone();
        Arrays.sort(v);
        return v.length % 2 == 1 ? v[v.length / 2] : (v[v.length / 2 - 1] + v[v.length / 2]) / 2;
    }

    private static double[] absDeviations(double[] values, double center)
    {
        double[] d = new double[values.length];
        for (int i = 0; i < d.length; i++)
        {
            d[i] = Math.abs(values[i] - center);
        }
        return d;
    }

    public QueryResult query(List<Double> values)
    {
        QueryResult result = new QueryResult();
        for (int i = 0; i < values.size(); i++)
        {
            double actual = values.get(i);
            double diff = actual - expected;
            if (Math.abs(diff) <= K * spread)
            {
                continue;
            }
            Map<String, Double> detail = new HashMap<String, Double>();
            detail.put("Actual", actual);
            detail.put("Expected", expected);
            detail.put("Difference", Math.abs(diff));
            detail.put("DeviationPercentage", expected == 0 ? 100.0 : Math.abs(diff) * 100 / Math.abs(expected));
            (diff > 0 ? result.getUpperAnomalies() : result.getLowerAnomalies()).put(i, detail);
        }
        return result;
    }

    public double getExpected()
    {
        return expected;
    }

    public double getSpread()
    {
        return spread;
    }

    public int getOutlierCount()
    {
        return outliers;
    }

    public void save(File dir) throws IOException
    {
        dir.mkdirs();
        Properties p = new Properties();
        p.setProperty("expected", Double.toString(expected));
        p.setProperty("spread", Double.toString(spread));
        p.setProperty("outliers", Integer.toString(outliers));
        try (OutputStream out = new FileOutputStream(new File(dir, FILE)))
        {
            p.store(out, "RPCA univariate model");//No I18N
        }
    }

    public static RPCAModel load(File dir) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, FILE)))
        {
            p.load(in);
        }
        return new RPCAModel(Double.parseDouble(p.getProperty("expected")), Double.parseDouble(p.getProperty("spread")),
                Integer.parseInt(p.getProperty("outliers")));
    }
}
