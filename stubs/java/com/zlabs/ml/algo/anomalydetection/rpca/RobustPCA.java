// Stand-in for the ML library's robust PCA (com.zlabs.ml): principal component pursuit by the inexact augmented
// Lagrange multiplier method, splitting a matrix X into a low-rank part L and a sparse part S (X = L + S).
package com.zlabs.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class RobustPCA
{
    private static final int MAX_ITERATIONS = 1000;
    private static final double TOLERANCE = 1e-7;

    private final RealMatrix low;
    private final RealMatrix sparse;

    public RobustPCA(double[][] data)
    {
        RealMatrix x = MatrixUtils.createRealMatrix(data);
        int m = x.getRowDimension();
        int n = x.getColumnDimension();
        RealMatrix l = MatrixUtils.createRealMatrix(m, n);
        RealMatrix s = MatrixUtils.createRealMatrix(m, n);
        double normX = x.getFrobeniusNorm();
        if (normX > 0)
        {
            double lambda = 1.0 / Math.sqrt(Math.max(m, n));
            double norm2 = new SingularValueDecomposition(x).getNorm();
            double normInf = maxAbs(x) / lambda;
            RealMatrix y = x.scalarMultiply(1.0 / Math.max(norm2, normInf));
            double mu = 1.25 / norm2;
            double muBar = mu * 1e7;
            for (int k = 0; k < MAX_ITERATIONS; k++)
            {
                l = shrinkSingularValues(x.subtract(s).add(y.scalarMultiply(1 / mu)), 1 / mu);
                s = shrink(x.subtract(l).add(y.scalarMultiply(1 / mu)), lambda / mu);
                RealMatrix z = x.subtract(l).subtract(s);
                y = y.add(z.scalarMultiply(mu));
                mu = Math.min(mu * 1.5, muBar);
                if (z.getFrobeniusNorm() / normX < TOLERANCE)
                {
                    break;
                }
            }
        }
        this.low = l;
        this.sparse = s;
    }

    public double[][] getLowRank()
    {
        return low.getData();
    }

    public double[][] getSparse()
    {
        return sparse.getData();
    }

    private static double maxAbs(RealMatrix x)
    {
        double max = 0;
        for (double[] row : x.getData())
        {
            for (double v : row)
            {
                max = Math.max(max, Math.abs(v));
            }
        }
        return max;
    }

    private static RealMatrix shrink(RealMatrix x, double tau)
    {
        double[][] d = x.getData();
        for (double[] row : d)
        {
            for (int j = 0; j < row.length; j++)
            {
                row[j] = Math.signum(row[j]) * Math.max(Math.abs(row[j]) - tau, 0);
            }
        }
        return MatrixUtils.createRealMatrix(d);
    }

    private static RealMatrix shrinkSingularValues(RealMatrix x, double tau)
    {
        SingularValueDecomposition svd = new SingularValueDecomposition(x);
        double[] sv = svd.getSingularValues();
        double[] shrunk = new double[sv.length];
        for (int i = 0; i < sv.length; i++)
        {
            shrunk[i] = Math.max(sv[i] - tau, 0);
        }
        return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(shrunk)).multiply(svd.getVT());
    }
}
