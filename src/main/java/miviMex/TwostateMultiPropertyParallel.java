package miviMex;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.StateBit;

import functionLib.RandomProvider;
import functionLib.StatUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

import parallel.Simulate;

/**
 * Estimates, for each property, the steady-state probability that a state satisfies it, with m
 * chains run in parallel. Each chain is reduced to a two-state process: state A means the property
 * holds and state B means it does not. Gelman-Rubin fixes the burn-in, then Raftery-Lewis fixes
 * how many samples are needed.
 */
public class TwostateMultiPropertyParallel extends MiviMex {

	/**
	 * Compute Steady state quantities with: <br>
	 * 1. Use Gelman Rubin to determine the burn-in length <br>
	 * 2. Use Raftery & Lewis to determine the trajectory length <br>
	 * The algorithm:<br>
	 * a. Simulate m instances with n steps. <br>
	 * b. Asymptotically, the variance of instances is the same as the overall
	 * variance.<br>
	 * c. Stop simulation if the PSRF is close enough to 1 <br>
	 * 
	 * Runs m instances concurrently in multiple threads with the forkjoin
	 * framework.
	 */

	private List<StateBit> trajectory;
	private List<List> trajectories;
	private BitSetPBN pbn;

	private String outputName;
	private int m; // The number of instances in the chain
	// Half of the current sample length of each chain
	private int n;
	// The number of sample points to be fetched
	private int twon;
	// The number of round counter
	private int count;
	// The number of index before extension:
	private int previousIndex;

	private List<List> positiveIndex;
	private List<List> negativeIndex;

	private StateBit[] initialState;
	BitSetPBNSimulationEngine engine;
	int statesize;

	private boolean convergeRun = false;

	// Parameters for Raftery-Lewis calculation
	long Nmax; // Computed sample size N
	int kstep = 1; // After each kstep samples, fetch one sample
	private double threshold = 0.001; // Threshold of |1 - psrf|
										// to determine convergence
	private double precision = 0.01;// The precision factor of the program for
									// steady state distribution
	private double confidence = 0.95; // The confidence of the program on the
										// precision
	private double alpha[]; // Probability of transition from state A to
							// state B
	private double beta[]; // Probability of transition from state B to
							// state A

	private int countStep = 0; // counter of steps after burn-in length
	private long stateA[][]; // record sate A count
	private long stateB[][]; // record sate B count
	private long burnInStateA[];
	private long burnInStateB[];
	private int maxRecord = 60000;

	private long[][][] transitionsLast; // Transition matrix summed over all
										// chains
	private long[][][][] transitionsLastChain; // Transition matrix for
												// each chain
	private long[][][] transitionsBurnIn; // Transition matrix for computation of
											// burn in phase
	private boolean transitionBurnInComputed[];
	int index1[][]; // The current state, each property with m chains
	int index2[][];
	// How many steps has been calculated for each chain.
	private long[] countSteps;

	private Simulate parallelSimulate;
	private ForkJoinPool pool;
	private boolean expressionSet = false;

	private int numProperty = 1;
	boolean[] propertyDone;

	public static final int minPriority = 0;
	public static final int maxPriority = 1;
	private int extensionPolicy = minPriority;

	public TwostateMultiPropertyParallel(BitSetPBN pbn) {
		this.pbn = pbn;
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyyMMdd-HHmm");
		// A timestamp and a random int keep separate runs from sharing a log. The log is opened in
		// append mode.
		outputName = "gelman" + df.format(new Date())
				+ RandomProvider.getInstance().getRandom().nextInt() + ".txt";
		m = 10;
		n = 10;
		twon = 2 * n;
		countSteps = new long[m];
	}

	public void setExtensionPolicy(int policy) {
		extensionPolicy = policy;
	}

	/**
	 * Set the precision and confidence factor, the program uses
	 * 1-confidence/2<=2Phi((N*precision^2)^(1/2))-1 to compute steady state.
	 * 
	 * 
	 * @param precision
	 * @param confidence
	 */
	public void setParameters(double precision, double confidence) {
		this.precision = precision;
		this.confidence = confidence;
	}

	/**
	 * Arrays sized by m are built in initialise, so m must be set before runConverge.
	 */
	public void setM(int m) {
		this.m = m;
		countSteps = new long[m];
	}

	public void setKstep(int kstep) {
		this.kstep = kstep;
	}

	public void initialise() {

		initialState = new StateBit[m];

		engine = new BitSetPBNSimulationEngine(pbn, this);

		statesize = pbn.getN();
		stateA = new long[numProperty][m];
		stateB = new long[numProperty][m];
		burnInStateA = new long[numProperty];
		burnInStateB = new long[numProperty];
		index1 = new int[numProperty][m];
		index2 = new int[numProperty][m];

		transitionsLast = new long[numProperty][2][2];
		transitionsLastChain = new long[m][numProperty][2][2];
		transitionsBurnIn = new long[numProperty][2][2];
		transitionBurnInComputed = new boolean[numProperty];

		alpha = new double[numProperty];
		beta = new double[numProperty];
		propertyDone = new boolean[numProperty];
	}

	public void reInitialise() {
		trajectories = null;
		reInitialiseAlphaBeta();
		convergeRun = false;
	}

	/**
	 * When initialise has not run yet, this allocates the matrices instead of clearing them.
	 */
	private void reInitialiseAlphaBeta() {
		countStep = 0;
		if (transitionsLast != null) {
			for (int i = 0; i < numProperty; i++) {
				transitionsLast[i][0][0] = 0;
				transitionsLast[i][0][1] = 0;
				transitionsLast[i][1][0] = 0;
				transitionsLast[i][1][1] = 0;
				transitionsBurnIn[i][0][0] = 0;
				transitionsBurnIn[i][0][1] = 0;
				transitionsBurnIn[i][1][0] = 0;
				transitionsBurnIn[i][1][1] = 0;
			}
		} else {
			transitionsLast = new long[numProperty][2][2];
			transitionsBurnIn = new long[numProperty][2][2];
			transitionsLastChain = new long[m][numProperty][2][2];
		}
	}

	public String getLogFile() {
		return outputName;
	}

	public void setLogFile(String outputName) {
		this.outputName = outputName;
	}

	/**
	 * From current state setting, run simulation to determine the burn-in
	 * length.
	 * 
	 * @throws Exception
	 */
	public void runConverge() throws Exception {
		if (!expressionSet) {
			throw new Exception("Please set the property first!");
		}
		initialise();

		// Values for PSRF calculation
		double sj[] = new double[m];
		double mean[] = new double[m];
		double meansquare[] = new double[m];
		double covwxsquare;
		double covwx; // Covariance of within sequence variance and mean
						// (E_1^2,E_2^2,...E_n^2)and (V_1,V_2,...,V_n).
		double covwb; // Covariance of between sequence variance and within
						// sequence variance (W).
		double mean_meansquare;
		double within;
		double grandmean;
		double between;
		double varianceW;
		double varianceB;
		double varianceV;

		boolean done = false;
		boolean done1 = false;

		int endIndex = pbn.getN() - 1;
		Covariance covariance = new Covariance();

		// Assign initial state of Markov Chain for each instance
		long statespace = (long) Math.pow(2, pbn.getN());
		statespace = statespace / m;
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<List>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		int extension = n;// Starting extension length.

		previousIndex = 0;

		parallelSimulate = new Simulate(trajectories, extension * 2, 0,
				trajectories.size() - 1, engine, initialState);
		pool = new ForkJoinPool();
		// Each round first simulates extension*2*kstep steps per chain. Only every kstep-th step
		// is stored, so this adds 2*extension samples and each trajectory reaches twon samples.
		// For example, with n=10 the first round stores 20 samples. If the round fails, n becomes
		// 20 and the next round adds 20 more, for 40 in total.
		while (!done) {
			parallelSimulate.reinitialize();
			parallelSimulate.setMaxIndex(trajectories.size() - 1);
			parallelSimulate.setMinIndex(0);
			parallelSimulate.setSteps(extension * 2 * kstep);
			pool.invoke(parallelSimulate);

			updateTransition();

			within = 0.0;
			grandmean = 0.0;
			mean_meansquare = 0.0;
			double[] values = new double[n];
			// Calculate column means
			for (int i = 0; i < m; i++) {
				mean[i] = 0.0;
				for (int j = 0; j < n; j++) {
					mean[i] += ((StateBit) trajectories.get(i).get(j + n))
							.getDoubleValue(0, endIndex);
				}
				mean[i] /= n;
				meansquare[i] = Math.pow(mean[i], 2);

				sj[i] = 0.0;
				for (int j = n; j < twon; j++) {
					values[j - n] = ((StateBit) trajectories.get(i).get(j))
							.getDoubleValue(0, endIndex);
				}
				sj[i] = StatUtils.variance(values);
			}

			// Compute the variables for PSRF
			within = StatUtils.mean(sj); // Mean of variance within sequence
			grandmean = StatUtils.mean(mean);
			mean_meansquare = StatUtils.mean(meansquare);
			between = n * StatUtils.variance(mean); // Between sequence
													// variance

			varianceW = StatUtils.variance(sj); // Variance of within sequence
												// variance
			varianceW = varianceW / m;
			varianceB = 2.0 * between * between / (m - 1); // Variance of
															// between sequence
															// variance

			covwxsquare = covariance.covariance(sj, meansquare);
			covwx = covariance.covariance(sj, mean);
			covwb = ((double) n / m)
					* (covwxsquare - 2 * grandmean * covwx);

			// Pooled variance constituents
			varianceV = (Math.pow(n - 1, 2) * varianceW
					+ Math.pow(1 + 1.0 / m, 2) * varianceB
					+ 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);

			// This is the pooled variance estimate V = (1-1/n)W + (m+1)/(mn)B. The PSRF below
			// scales sqrt(V/W) by (df+3)/(df+1).
			double variance = (1 - 1 / (double) n) * within + (m + 1)
					/ (double) (m * n) * between;

			double df = 2.0 * variance * variance / varianceV;

			double psrf = Math.sqrt(variance / within * (df + 3) / (df + 1));

			// A zero varianceV would make df infinite, so it is treated as not converged.
			// Convergence needs two rounds in a row within the threshold, and n still doubles
			// after the first of them.
			if (Math.abs(1 - psrf) > threshold || varianceV == 0.0) {
				done = false;
				done1 = false;
				extension = n;
				n += extension;
				twon = n * 2;
			} else {
				if (done1) {
					done = true;
				} else {
					done1 = true;
					extension = n;
					n += extension;
					twon = n * 2;
				}
			}
			// the stored trajectories must hold the doubled window 2n
			if (twon > maxRecord) {
				maxRecord = twon + 100;
			}
		}

		// Burn-in is done
		convergeRun = true;
	}

	/**
	 * Totals are rebuilt from the per-chain matrices after each parallel run. Each chain writes
	 * only its own slot there, so the chains never update a shared counter while simulating.
	 */
	private void updateTransition() {
		for (int j = 0; j < numProperty; j++) {
			transitionsLast[j][0][0] = 0;
			transitionsLast[j][0][1] = 0;
			transitionsLast[j][1][0] = 0;
			transitionsLast[j][1][1] = 0;
			for (int i = 0; i < m; i++) {
				transitionsLast[j][0][0] += transitionsLastChain[i][j][0][0];
				transitionsLast[j][0][1] += transitionsLastChain[i][j][0][1];
				transitionsLast[j][1][0] += transitionsLastChain[i][j][1][0];
				transitionsLast[j][1][1] += transitionsLastChain[i][j][1][1];
			}
		}
	}

	/**
	 * Runs n steps per chain once, with no convergence check. The parameter n shadows the field.
	 */
	public void quickTestSimulation(int n) throws Exception {
		initialise();
		// Assign initial state of Markov Chain for each instance
		long statespace = (long) Math.pow(2, pbn.getN());
		statespace = statespace / m;
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<List>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		int extension = n;// Starting extension length.

		previousIndex = 0;

		parallelSimulate = new Simulate(trajectories, extension, 0,
				trajectories.size() - 1, engine, initialState);
		pool = new ForkJoinPool();
		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size() - 1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extension);
		pool.invoke(parallelSimulate);

	}

	/**
	 * Compute the probability of being in state A <br>
	 * The formula: P(stateA)=#(stateA)/(#(stateA)+#(stateB))<br>
	 * Includes the data of all chains, excluding the burn-in phase.
	 * 
	 * @return
	 */
	public double[] calDistribution() {
		long stateA[] = new long[numProperty];
		long stateB[] = new long[numProperty];
		double result[] = new double[numProperty];
		for (int j = 0; j < numProperty; j++) {
			stateA[j] -= burnInStateA[j];
			stateB[j] -= burnInStateB[j];
			for (int i = 0; i < m; i++) {
				stateA[j] += this.stateA[j][i];
				stateB[j] += this.stateB[j][i];
			}

			long total = stateA[j] + stateB[j];
			if (total != 0) {
				result[j] = (double) stateA[j] / total;

			} else {
				result[j] = 0.0;
			}
		}
		return result;
	}

	/**
	 * 
	 * If the formula for calculating N is corresponding two <br>
	 * 1) 1-alpha<=Phi(N*precision*precision);<br>
	 * 2) 2*Phi*(N*precision^2)-1>=1-alpha;<br>
	 * will return ,for each Property, array[x][i]: x=0: The relative frequency
	 * of property i;<br>
	 * x=1: steady-state sample size N to be computed for Property i; <br>
	 * x=2: Actual number of samples.
	 * 
	 * @return
	 * @throws Exception
	 */
	public double[][] computeSteadyState() throws Exception {
		// Without a prior runConverge, the trajectories and transition counts are empty, so
		// burn-in is run first.
		if (!convergeRun) {
			runConverge();
		}

		double result[][] = new double[3][numProperty];

		// The inverse normal CDF with given confidence
		double invPhi = StatUtil
				.getInvCDF(1.0 / 2 * (1.0 + confidence),
						false);

		PrintWriter pw = new PrintWriter(new FileWriter(outputName, true));
		System.out.println("Detailed information is stored in " + outputName);

		calAlphaBeta(n);
		long countStep = 0;

		for (int i = 0; i < m; i++) {
			countStep += countSteps[i];
		}
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date start = new Date();
		pw.println("Program started at " + df.format(start));
		pw.println("Total number of nodes is " + pbn.getN() + ".");
		pw.println("Total number of properties to check is " + numProperty
				+ ".");
		pw.println("===============================================");
		pw.println("property index: (nodes with value 1,nodes with value 2)");
		List<Integer> element;
		for (int i = 0; i < numProperty; i++) {
			pw.print("Property " + i + ": (");
			element = positiveIndex.get(i);
			for (int j : element) {
				pw.print(" " + j);
			}
			pw.print(",");
			element = negativeIndex.get(i);
			for (int j : element) {
				pw.print(" " + j);
			}
			pw.println(")");
		}
		pw.println("===============================================");
		pw.println("Approximation is " + precision + ", confidence is "
				+ confidence + ", fetch sample every " + kstep + " steps.");
		for (int i = 0; i < numProperty; i++) {
			if (!propertyDone[i]) {
				pw.println("property " + i + ": alpha=" + alpha[i] + ",beta="
						+ beta[i]);
			}
		}
		long extensionPerChain;
		long[] N = new long[numProperty];

		int round = 0;
		long[] maxLength = new long[numProperty];
		// alpha and beta are re-estimated on longer runs until every unfinished property has both
		// above 3/(total steps) and they are not both near 1.
		while (checkAlphaBeta()) {
			extensionPerChain = n;
			System.out.println("Extend for avaiable alpha beta by "
					+ (extensionPerChain * kstep) + " per chain");
			// The long overload gives each chain (extensionPerChain*m*kstep)/m+1 steps.
			simulate(extensionPerChain * m * kstep);
			calAlphaBeta(extensionPerChain);
			for (int i = 0; i < numProperty; i++) {
				if (!propertyDone[i]) {
					pw.println("property " + i + ": alpha=" + alpha[i]
							+ ",beta=" + beta[i]);
				}
			}
			round++;
		}

		for (int i = 0; i < numProperty; i++) {
			if (!propertyDone[i]) {
				// This is the Raftery-Lewis sample size N = ab(2-a-b)/((a+b)^3
				// (precision/invPhi)^2), rounded up before being scaled by kstep into steps. For
				// example, alpha=0.1, beta=0.2, precision 0.01 and invPhi 1.96 give
				// 0.034/(0.027*2.603e-5), which is about 48,380.
				N[i] = (long) Math
						.ceil((alpha[i] * beta[i] * (2 - alpha[i] - beta[i]))
								/ (Math.pow((alpha[i] + beta[i]), 3) * Math
										.pow(precision / invPhi, 2)))
						* kstep;
				// The samples available are all counted transitions less m*(n-1). For example,
				// 1000 transitions with m=4 and n=40 give 844.
				maxLength[i] = transitionsLast[i][0][0] + transitionsLast[i][0][1]
						+ transitionsLast[i][1][0] + transitionsLast[i][1][1]
						- m * (n - 1);
			}
		}

		count = 0;

		for (int i = 0; i < numProperty; i++) {
			if (!propertyDone[i]) {
				pw.println("property " + i + ": N=" + N[i]);
			}
		}

		// getExtensionLength also marks satisfied properties as done. From then on, calAlphaBeta
		// and updateTransition skip those properties, so their counts and estimates stay fixed.
		while ((extensionPerChain = getExtensionLength(N, maxLength)) > 0) {
			round++;
			// Affected by the interval, hence the extension might not be integer 
			// multiple of m. Compute how many times the original simulation over
			// needed and increase the extensionPerChain to guarantee computed extension
			// is an integer multiple times of m.
			extensionPerChain = (long) Math
					.ceil((double) (extensionPerChain * kstep) / m);
			simulate(extensionPerChain * m);
			calAlphaBeta(extensionPerChain);
			pw.println("Re-estimating round " + round);
			for (int i = 0; i < numProperty; i++) {
				if (!propertyDone[i]) {
					N[i] = (long) Math
							.ceil((alpha[i] * beta[i]
									* (2 - alpha[i] - beta[i]))
									/ (Math.pow((alpha[i] + beta[i]), 3) * Math
											.pow(precision / invPhi, 2)))
							* kstep;
					maxLength[i] = transitionsLast[i][0][0]
							+ transitionsLast[i][0][1]
							+ transitionsLast[i][1][0]
							+ transitionsLast[i][1][1] - m * (n - 1);
					pw.println("\t property " + i + ": alpha=" + alpha[i]
							+ ", beta=" + beta[i] + ", N=" + N[i] + ".");
				}
			}
		}

		double epsilon = 1e-10; // Error tolerance
		int[] M = new int[numProperty];// Burn-in length
		// This is the burn-in length for a two-state chain, at which the distance to stationarity
		// falls below epsilon. For example, alpha=0.1 and beta=0.2 give ln(1.5e-10)/ln(0.7) =
		// 63.4, so 64 samples. It is only logged.
		for (int i = 0; i < numProperty; i++) {
			M[i] = (int) Math.ceil(Math.log(epsilon * (alpha[i] + beta[i])
					/ Math.max(alpha[i], beta[i]))
					/ Math.log(Math.abs(1 - alpha[i] - beta[i])));
		}
		System.out.println("Total extending times: " + round + "\n");

		pw.println("Re-estimation times=" + round);

		result[0] = calDistribution();
		for (int i = 0; i < numProperty; i++) {
			result[1][i] = N[i];
			result[2][i] = maxLength[i];
		}
		Nmax = 0;
		for (int i = 0; i < numProperty; i++) {
			pw.println("property " + i 
					+ ": final M=" + (M[i] * kstep) + ", final N="
					+ N[i] + ", probability=" + result[0][i] + ",sample size="
					+ result[1][i] + ",actual size=" + maxLength[i]);
			if (N[i] > Nmax) {
				Nmax = N[i];
			}
		}

		pw.close();

		return result;
	}

	/**
	 * The threshold is 3 over the total steps, so 80,000 steps give 3.75e-5. A rate below it means
	 * too few switches were seen to trust the estimate, unless the chains never switched into or
	 * out of the property while the threshold is below the precision: the share seen, 0 or 1, is
	 * then within the precision.
	 */
	private boolean checkAlphaBeta() {
		// check if alpha or beta of any unfinished property is too small
		// for the current number of samples, or both are close to 1
		int countStep = 0;
		for (int j = 0; j < m; j++) {
			countStep += countSteps[j];
		}
		double threshold = 3.0 / countStep;
		for (int i = 0; i < numProperty; i++) {
			if (!propertyDone[i]) {
				if ((alpha[i] < threshold || beta[i] < threshold
						|| (alpha[i]>0.9999999 && beta[i]>0.9999999))
						&& (alpha[i] + beta[i] > 0 || threshold >= precision)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Any property with N below its available samples is marked done. The min policy returns the
	 * smallest outstanding deficit and the max policy the largest. The result is 0 once no
	 * unfinished property still needs samples.
	 */
	private long getExtensionLength(long[] N, long[] maxLength) {
		boolean minPri = true;
		long extension;
		boolean needExtension = false;
		if (extensionPolicy == minPriority) {
			extension = Long.MAX_VALUE;
		} else {
			extension = 0L;
			minPri = false;
		}
		for (int i = 0; i < numProperty; i++) {
			if (!propertyDone[i]) {
				if (N[i] < maxLength[i]) {
					propertyDone[i] = true;
				} else {
					if (minPri) {
						// min priority
						if (N[i] - maxLength[i] < extension) {
							extension = N[i] - maxLength[i];
							needExtension = true;
						}
					} else {
						if (N[i] - maxLength[i] > extension) {
							extension = N[i] - maxLength[i];
							needExtension = true;
						}
					}
				}
			}
		}
		if (!needExtension) {
			extension = 0L;
		}
		return extension;
	}

	/**
	 * 
	 * @param length
	 *            : total simulation length, or extended length per chain
	 * @param isTotalLength
	 * @throws Exception
	 */
	public void calAlphaBeta(int length, boolean isTotalLength)
			throws Exception {
		if (isTotalLength) {
			// length given is total length
			countStep = 0;
			for (int i = 0; i < m; i++) {
				countStep += countSteps[i];
			}
			if (length < countStep) {
				throw new Exception(
						"The number of processed samples is bigger than the length. No need to recompute.");
			}
			// countStep counts samples already processed, so only the remainder is passed on. A
			// length below it throws.
			calAlphaBeta(length - countStep);
		} else {
			// length given is extended length per chain (steps)
			calAlphaBeta(length);
		}
	}

	public void calAlphaBeta(int length) throws Exception {
		int index1[][] = new int[numProperty][m];
		int index2 = 0;

		long[][][] transitionsLast = new long[numProperty][2][2];
		// check burn-in state of each property for every chain
		for (int iProp = 0; iProp < numProperty; iProp++) {
			if (!propertyDone[iProp]) {
				// Burn-in transitions are counted once per property, from samples 0 to n of each
				// chain. That is n transitions per chain, using the n left by runConverge. Each
				// trajectory must therefore hold at least n+1 samples.
				if (!transitionBurnInComputed[iProp]) {
					for (int i = 0; i < m; i++) {
						if (evaluateState((StateBit) trajectories.get(i).get(0),
								iProp)) {
							index1[iProp][i] = 1;
							burnInStateA[iProp]++;
						} else {
							index1[iProp][i] = 0;
							burnInStateB[iProp]++;
						}
						for (int j = 1; j < n + 1; j++) {
							int bridge = index1[iProp][i];
							if (evaluateState(
									(StateBit) trajectories.get(i).get(j),
									iProp)) {
								index1[iProp][i] = 1;
								index2 = 1;
								burnInStateA[iProp]++;
							} else {
								index1[iProp][i] = 0;
								index2 = 0;
								burnInStateB[iProp]++;
							}
							transitionsBurnIn[iProp][bridge][index2]++;
						}
					}
					transitionBurnInComputed[iProp] = true;
				}
				// Burn-in transitions are removed from the cumulative totals, so alpha and beta
				// use only post-burn-in data.
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						transitionsLast[iProp][i][j] = this.transitionsLast[iProp][i][j]
								- transitionsBurnIn[iProp][i][j];
					}
				}

				// beta is the rate B->A, from row 0 of the matrix. alpha is the rate A->B, from
				// row 1. A row with no transitions gives a rate of 0, which checkAlphaBeta then
				// treats as too small, unless both rates are 0 past 3/precision steps.
				if (transitionsLast[iProp][0][0] + transitionsLast[iProp][0][1] == 0) {
					beta[iProp] = 0.0;
				} else {
					beta[iProp] = (double) transitionsLast[iProp][0][1]
							/ (transitionsLast[iProp][0][0] + transitionsLast[iProp][0][1]);
				}

				if (transitionsLast[iProp][1][0] + transitionsLast[iProp][1][1] == 0) {
					alpha[iProp] = 0.0;
				} else {
					alpha[iProp] = (double) transitionsLast[iProp][1][0]
							/ (transitionsLast[iProp][1][0] + transitionsLast[iProp][1][1]);

				}
			}
		}
	}

	public void calAlphaBeta(long length) throws Exception {
		int index1[][] = new int[numProperty][m];
		int index2 = 0;

		long[][][] transitionsLast = new long[numProperty][2][2];
		// check burn-in state of each property for every chain
		for (int iProp = 0; iProp < numProperty; iProp++) {
			if (!propertyDone[iProp]) {
				// Same computation as the int overload; see the comments there.
				if (!transitionBurnInComputed[iProp]) {
					for (int i = 0; i < m; i++) {
						if (evaluateState((StateBit) trajectories.get(i).get(0),
								iProp)) {
							index1[iProp][i] = 1;
							burnInStateA[iProp]++;
						} else {
							index1[iProp][i] = 0;
							burnInStateB[iProp]++;
						}
						for (int j = 1; j < n + 1; j++) {
							int bridge = index1[iProp][i];
							if (evaluateState(
									(StateBit) trajectories.get(i).get(j),
									iProp)) {
								index1[iProp][i] = 1;
								index2 = 1;
								burnInStateA[iProp]++;
							} else {
								index1[iProp][i] = 0;
								index2 = 0;
								burnInStateB[iProp]++;
							}
							transitionsBurnIn[iProp][bridge][index2]++;
						}
					}
					transitionBurnInComputed[iProp] = true;
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						transitionsLast[iProp][i][j] = this.transitionsLast[iProp][i][j]
								- transitionsBurnIn[iProp][i][j];
					}
				}

				if (transitionsLast[iProp][0][0] + transitionsLast[iProp][0][1] == 0) {
					beta[iProp] = 0.0;
				} else {
					beta[iProp] = (double) transitionsLast[iProp][0][1]
							/ (transitionsLast[iProp][0][0] + transitionsLast[iProp][0][1]);
				}

				if (transitionsLast[iProp][1][0] + transitionsLast[iProp][1][1] == 0) {
					alpha[iProp] = 0.0;
				} else {
					alpha[iProp] = (double) transitionsLast[iProp][1][0]
							/ (transitionsLast[iProp][1][0] + transitionsLast[iProp][1][1]);

				}
			}
		}
	}

	/**
	 * A runPlot method to plot the PSRF values with different n,m values. Call
	 * this method in main() and run the statistical method to print the
	 * information without the need of computing the steady state probability and
	 * sample size.
	 * 
	 * @throws Exception
	 */
	public void runPlot() throws Exception {

		initialise();
		// Values for PSRF calculation
		StateBit[] initialState = new StateBit[m];
		double sj[] = new double[m];
		double mean[] = new double[m];
		int statesize = pbn.getN();
		double covwxsquare;
		double covwx; // Covariance of within sequence variance and mean
		// (E_1^2,E_2^2,...E_n^2)and (V_1,V_2,...,V_n).
		double covwb; // Covariance of between sequence variance and within
						// sequence variance (W).
		double mean_meansquare = 0.0;
		double within;
		double grandmean;
		double between;
		double varianceW;
		double varianceB;
		double varianceV;
		double variance;
		double psrf;
		double df;

		BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn,
				this);

		RandomProvider.getInstance().getRandom();

		// Assign initial state of Markov Chain for each instance
		long statespace = (long) Math.pow(2, pbn.getN());
		statespace = statespace / m;
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<List>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		previousIndex = 0;
		int extension = n;

		// Runs 500 rounds and prints the PSRF each time. n grows by 5 per round instead of
		// doubling.
		for (int k = 1; k < 501; k++) {
			// Begin simulation after each loop from the last state, so the
			// simulation will not be done repeatly
			for (int i = 0; i < m; i++) {
				count = i;
				initialState[i] = engine.simulate(extension * 2
						* kstep, initialState[i], i);
			}

			// Asymptotically, the V values of each instances will be close to
			// the final value,
			// Hence the grand mean will be close to one of the V values.
			// Calculate root mean square error

			within = 0.0;
			grandmean = 0.0;
			mean_meansquare = 0.0;
			for (int i = 0; i < m; i++) {
				// Calculate column means
				mean[i] = 0.0;
				for (int j = 0; j < n; j++) {
					mean[i] += ((StateBit) trajectories.get(i).get(j + n)).getDoubleValue(0, statesize - 1);
				}
				mean[i] /= n;
				mean_meansquare += mean[i] * mean[i];
				grandmean += mean[i];
				sj[i] = 0.0;
				for (int j = n; j < twon; j++) {
					sj[i] += Math.pow(
							((StateBit) trajectories.get(i).get(j)).getDoubleValue(0, statesize - 1) - mean[i], 2.0);
				}
				sj[i] /= (n - 1);
				within += sj[i];
			}

			within = within / m;
			grandmean = grandmean / m;
			mean_meansquare = mean_meansquare / m;

			between = 0.0;
			for (int i = 0; i < m; i++) {
				between += Math.pow(grandmean - mean[i], 2);
			}
			between = between * n / (m - 1); // Between
												// sequence
												// variance

			varianceW = 0.0;
			for (int i = 0; i < m; i++) {
				varianceW += Math.pow(sj[i] - within, 2);
			}
			varianceW = varianceW / (m - 1);
			varianceW = varianceW / m;
			varianceB = 2 * between * between / (m - 1); // Variance of between
															// sequence variance

			covwxsquare = 0.0;
			covwx = 0.0;
			for (int i = 0; i < m; i++) {
				covwxsquare += (sj[i] - within)
						* (mean[i] * mean[i] - mean_meansquare);
				covwx += (sj[i] - within) * (mean[i] - grandmean);
			}
			covwxsquare = covwxsquare / (m - 1);
			covwx = covwx / (m - 1);
			covwb = ((double) n / m) * (covwxsquare - 2 * grandmean * covwx);

			// Pooled variance constituents
			varianceV = (Math.pow(n - 1, 2) * varianceW
					+ Math.pow(1 + 1.0 / m, 2) * varianceB
					+ 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);

			variance = (1 - 1 / (double) n) * within + (m + 1)
					/ (double) (m * n) * between;

			df = 2 * variance * variance / varianceV;

			psrf = Math.sqrt(variance / within * (df + 3) / (df + 1));
			System.out.println("m=" + m + ", n=" + n + ", psrf=" + psrf);

			extension = 5;
			n += extension;
			twon = n * 2;
		}
	}

	/**
	 * This is called once per simulated step of chain para. Only steps 1, 1+kstep, 1+2*kstep and
	 * so on are recorded. For example, with kstep=3, steps 1, 4 and 7 are kept.
	 */
	@Override
	public void updateTransition(StateBit st, int para) {
		countSteps[para]++;
		if ((countSteps[para] - 1) % kstep != 0) {
			return;
		} else {
			int size = trajectories.get(para).size();
			for (int i = 0; i < numProperty; i++) {
				if (!propertyDone[i]) {
					boolean eva = evaluateState(st, i);
					// index1 holds this chain's previously recorded state for the property. The
					// first recorded sample has no predecessor, so no transition is counted for
					// it.
					int bridge = index1[i][para];
					if (eva) {
						stateA[i][para]++;
						index1[i][para] = 1;
						index2[i][para] = 1;
						if (size != 0) {
							transitionsLastChain[para][i][bridge][index2[i][para]]++;
						}
					} else {
						stateB[i][para]++;
						index1[i][para] = 0;
						index2[i][para] = 0;
						if (size != 0) {
							transitionsLastChain[para][i][bridge][index2[i][para]]++;
						}
					}
				}
			}
			// Trajectories stop growing at maxRecord samples, but the state counts and transition
			// counts keep going. Burn-in only reads the first n+1 samples.
			if (size < maxRecord) {
				trajectories.get(para).add(st);
			}
		}
	}

	/**
	 * True only if every positive node is 1 and every negative node is 0. Empty lists impose no
	 * condition.
	 */
	public boolean evaluateState(StateBit st, int propertyIndex) {
		List elementPositive = positiveIndex.get(propertyIndex);
		List elementNegative = negativeIndex.get(propertyIndex);
		if (elementPositive != null) {
			for (int i = 0; i < elementPositive.size(); i++) {
				if (!st.get((Integer) elementPositive.get(i))) {
					return false;
				}
			}
		}
		if (elementNegative != null) {
			for (int i = 0; i < elementNegative.size(); i++) {
				if (st.get((Integer) elementNegative.get(i))) {
					return false;
				}
			}
			return true;
		}		
		return true;
	}

	/**
	 * The end index is exclusive. With end equal to start, the result is NaN.
	 */
	public double mean(List<Double> yjm, int start, int end) {
		double total = 0.0;
		for (int i = start; i < end; i++) {
			total += yjm.get(i);
		}
		return total / (end - start);
	}

	/**
	 * Reads the properties from a file, two lines per property: the node
	 * indices that must have value 1, followed by the node indices that must
	 * have value 0. Negative values are ignored.
	 * 
	 * @param property
	 * @throws IOException
	 */
	public void setExpressions(String property) throws IOException {
		String line = "";
		positiveIndex = new ArrayList<List>();
		negativeIndex = new ArrayList<List>();

		InputStreamReader reader = new InputStreamReader(new FileInputStream(
				property));
		BufferedReader br = new BufferedReader(reader);

		// Each property takes two lines, so the file must have an even number of lines. Every
		// token must parse as an integer.
		while ((line = br.readLine()) != null) {
			List elementPositive = new ArrayList();
			List elementNegative = new ArrayList();

			StringTokenizer token = new StringTokenizer(line, " ");
			while (token.hasMoreTokens()) {
				int value = Integer.parseInt(token.nextToken());
				if (value >= 0) {
					elementPositive.add(value);
				}
			}
			line = br.readLine();
			token = new StringTokenizer(line, " ");
			while (token.hasMoreTokens()) {
				int value = Integer.parseInt(token.nextToken());
				if (value >= 0) {
					elementNegative.add(value);
				}
			}
			positiveIndex.add(elementPositive);
			negativeIndex.add(elementNegative);

		}
		br.close();
		reader.close();
		// Arrays sized by numProperty are built in initialise, so this must run before it.
		// runConverge enforces the order through expressionSet.
		numProperty = positiveIndex.size();
		expressionSet = true;
	}

	public void simulate(int N) throws Exception {

		// N/m is integer division, so each chain runs N/m rounded down, plus one step. For
		// example, N=1000 and m=4 give 251.
		int extentionPerChain = (int) Math.ceil(N / m) + 1;

		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size() - 1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extentionPerChain);
		pool.invoke(parallelSimulate);
		updateTransition();
	}

	public void simulate(long N) throws Exception {

		long extentionPerChain = (long) Math.ceil(N / m) + 1;

		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size() - 1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extentionPerChain);
		pool.invoke(parallelSimulate);
		updateTransition();
	}

	public void printStatistic() {
		System.out.println("m=" + m + ", n=" + n + ", Nmax=" + Nmax
				+ ", each chain length=" + countSteps[0] + ", fetch samples every "
				+ kstep + " step(s).");
	}

	public long getNmax() {
		return Nmax;
	}

	public static void main(String[] args) throws Exception {
		BitSetPBNIO io = new BitSetPBNIO();
		BitSetPBN pbn = io.loadPBN(
				"model/PBN_50-20141005-sparse.txt");
		TwostateMultiPropertyParallel gelman = new TwostateMultiPropertyParallel(
				pbn);
		gelman.setExpressions("model/multipleProperty.txt");
		gelman.setParameters(0.00002, 0.95);
		gelman.setM(4);

		double[][] re = gelman.computeSteadyState();
		for (int i = 0; i < re.length; i++) {
			for (int j = 0; j < re[0].length; j++) {
				System.out.print(re[i][j] + "\t");
			}
			System.out.println();
		}
	}
}
