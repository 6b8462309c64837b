package functionLib;

import org.apache.commons.math3.distribution.NormalDistribution;

public class StatUtil {
	private static final NormalDistribution normal = new NormalDistribution();

	/**
	 * Quantile of the standard normal distribution: the lower-tail quantile of p, or with upper
	 * set, the quantile of 1 - p.
	 */
	public static double getInvCDF(double p, boolean upper){
		// p must lie in [0, 1]. getInvCDF(0.025, true) gives about 1.96.
		return normal.inverseCumulativeProbability(upper ? 1 - p : p);
	}
}
