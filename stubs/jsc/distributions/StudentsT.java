/*
 * Stand-in for the JSC statistics library's Student's t distribution, which Maven Central does
 * not serve: only the members this project calls, handing on to commons-math3's TDistribution.
 */
package jsc.distributions;

import org.apache.commons.math3.distribution.TDistribution;

public class StudentsT {
	private final TDistribution distribution;

	public StudentsT(double df){
		distribution = new TDistribution(df);
	}

	public double inverseCdf(double p){
		return distribution.inverseCumulativeProbability(p);
	}
}
