/*
 * Estimates the long-run probability that a Boolean network's state meets a node-value property,
 * using m chains simulated in parallel on a ForkJoinPool. runConverge extends the chains and
 * doubles n until the Gelman–Rubin potential scale reduction factor, computed on each whole
 * state's numeric value, stays within threshold of 1 for two rounds in a row; n then becomes the
 * first burn-in. The engine built with this object passes chain states to
 * updateTransition(StateBit, int), which keeps samples and counts each chain's 0/1 property
 * transitions. computeSteadyState turns those counts into the switching rates alpha and beta,
 * derives the needed sample size N and burn-in M, and extends the chains until enough samples
 * exist. The property must be set by setExpressions or computeDistribution before
 * computeSteadyState.
 */
package miviMex;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.StateBit;

import cern.colt.bitvector.BitVector;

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

public class GelmanFullStateParallel extends MiviMex {
	
	private List<StateBit> trajectory;
	/**
	 * One stored state list per chain, indexed by chain number; updateTransition stops adding to a
	 * list once it reaches maxRecord entries.
	 */
	private List<List> trajectories; 
	private BitSetPBN pbn;
	private String outputName;
	private int m;	// number of batches, each batch is a sampled state trajectory
	private int n;	// sampling times, i.e., the length of each period
	/**
	 * Kept equal to 2*n: the number of stored states per chain that a convergence round reads.
	 */
	private int twon;

	private int count;
	private int previousIndex; // store the value of variable index at time t-1;
	/**
	 * Node indices that must be 1 (and, below, must be 0) for a state to satisfy the property; a
	 * null list adds no condition.
	 */
	private List<Integer> positiveIndex;
	private List<Integer> negativeIndex;
	private StateBit[] initialState;
	
	BitSetPBNSimulationEngine engine ;
	
	int statesize;
	/**
	 * Set when runConverge finishes; computeSteadyState runs it first while false, and
	 * reInitialise clears it.
	 */
	private boolean convergeRun = false;
	/**
	 * Largest sample size N returned by any computeSteadyState call, useful when
	 * computeDistribution runs many.
	 */
	int Nmax;
	/**
	 * Only every kstep-th state of a chain is sampled by updateTransition.
	 */
	int kstep = 1;
	
	// input
	private double threshold = 0.001; // tolerance of the PSRF around 1
	private double precision = 0.01; // approximate probability with the given precision
	private double confidence = 0.95; // with the given confidence
	
	// variable
	private double alpha;
	private double beta;
	private int countStep=0;
	private long[] stateA; // number of true	
	private long[] stateB; // number of false
	
	/**
	 * Per-chain cap on stored states; runConverge raises it to twon+100 whenever twon exceeds it,
	 * so every state a round reads is kept.
	 */
	private int maxRecord = 60000;
	
	/**
	 * Summed 2x2 transition counts over all chains: row is the previous property value, column the
	 * next, 1 meaning the property holds.
	 */
	private int[][] transitionsLast;
	/**
	 * Per-chain transition counts, written by updateTransition for that chain only.
	 */
	private int[][][] transitionsLastChain;
	/**
	 * Transitions inside the first burnIn samples, subtracted from transitionsLast by
	 * calAlphaBeta.
	 */
	private int[][] transitionsBurnIn;
	private boolean transitionBurnInComputed;
	/**
	 * Per chain, the property value (0 or 1) of the last sampled state, which is the row of the
	 * next counted transition.
	 */
	int[] index1;
	int[] index2;
	/**
	 * Calls to updateTransition per chain, including the ones skipped by kstep.
	 */
	private long[] countSteps;
	
	private Simulate parallelSimulate;
	private ForkJoinPool pool;
	
	/**
	 * Leading samples per chain excluded from estimates; starts at the converged n and only grows.
	 */
	private int burnIn;
	
	
	
	public GelmanFullStateParallel(BitSetPBN _pbn){
		this.pbn = _pbn;
		
		// set default value/file name/etc
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		this.outputName = "twostatePara" + df.format(new Date()) + RandomProvider.getInstance().getRandom().nextInt() + ".txt";
		
		this.m = 10;
		this.n = 10;
		this.twon = 2 * n;

		index1 = new int[m];
		index2 = new int[m];
		stateA = new long[m];
		stateB = new long[m];
		countSteps = new long[m];
		transitionsLast = new int[2][2];
		transitionsBurnIn = new int[2][2];
		transitionsLastChain =  new int[m][2][2];
		// The PSRF tolerance is divided by ln(m); with m=10 it shrinks from 0.001 to about
		// 0.000434.
		this.threshold/=Math.log(m); // adjust threshold with number of chains
	}
	
	public void setParameters(double precision, double confidence){
		this.precision = precision;
		this.confidence = confidence;
	}

	/**
	 * Reallocates all per-chain arrays, so per-chain counts restart at zero; the tolerance is
	 * recomputed, e.g. m=3 gives 0.001/ln 3, about 0.00091.
	 */
	public void setM(int _m){
		this.m = _m;
		index1 = new int[m];
		index2 = new int[m];
		stateA = new long[m];
		stateB = new long[m];
		countSteps = new long[m];
		transitionsLastChain = new int[m][2][2];
		this.threshold = 0.001/Math.log(m); // adjust threshold with number of chains
	}
	
	public void setKstep(int _k){
		this.kstep = _k;
	}
	
	/**
	 * Must run before any simulation; runConverge calls it, and the engine receives this object so
	 * its callback can record samples.
	 */
	public void initialise(){
			initialState = new StateBit[m];
			engine = new BitSetPBNSimulationEngine(pbn, this);
			statesize = pbn.getN();
		}
	
	/**
	 * Returns the estimator to its pre-convergence state so the next computeSteadyState starts new
	 * chains: setM reallocates per-chain counters and n goes back to 10.
	 */
	public void reInitialise(){
		trajectories = null;
		reInitialiseAlphaBeta();
		convergeRun = false;
		transitionBurnInComputed = false;
		setM(m);
		n = 10;
		twon = 2*n;
	}
	
	private void reInitialiseAlphaBeta(){
		countStep = 0;
		if (transitionsLast == null){
			transitionsLast = new int[2][2];
			transitionsBurnIn = new int[2][2];
			transitionsLastChain =  new int[m][2][2];
		} else {
			transitionsLast[0][0]=0;
			transitionsLast[0][1]=0;
			transitionsLast[1][0]=0;
			transitionsLast[1][1]=0;
			transitionsBurnIn[0][0]=0;
			transitionsBurnIn[0][1]=0;
			transitionsBurnIn[1][0]=0;
			transitionsBurnIn[1][1]=0;
		}
	}
	
	public String getLogFile(){
		return outputName;
	}
	
	public void setLogFile(String _output){
		outputName = _output;
	}
	
	/*
	 * run convergence algorithm to determine the length of the steady state
	 */
	@SuppressWarnings("unchecked")
	public void runConverge() throws Exception{
		initialise();
		
		/* Varialbe Definition*/
		
		
		double[] sj = new double[m]; // within batch variance
		double[] mean = new double[m]; // mean of batch j
		double[] meansquare = new double[m];
		double mean_meansquare = 0.0;
		
		boolean done = false;
		boolean done1 = false;
		int endIndex = pbn.getN() - 1;
		
		Covariance covariance = new Covariance();
		// Chains start spread evenly over the state space: with 4 nodes and m=3,
		// statespace=16/3=5, so chains start from the states encoded by 0, 5 and 10.
		long statespace  = (long) Math.pow(2.0, pbn.getN());
		statespace /= m;
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}
		trajectories = new ArrayList<List>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		
		// Each round runs 2*extension*kstep steps per chain, i.e. 2*extension samples; extension
		// is the old n, so after n doubles the chains hold the new twon samples, e.g. 20, then 20
		// more for 40.
		int extension = n;
		
		previousIndex = 0; // always start from first index
		
		// This task and pool are reused by simulate() for later extensions.
		parallelSimulate = new Simulate(trajectories,extension*2,0,trajectories.size()-1,engine, initialState);
		pool = new ForkJoinPool();
		while (done == false){
			// start normal simulation
			parallelSimulate.reinitialize();
			parallelSimulate.setMaxIndex(trajectories.size()-1);
			parallelSimulate.setMinIndex(0);
			parallelSimulate.setSteps(extension*2*kstep);
			pool.invoke(parallelSimulate);
			// Totals must be refreshed after each parallel run because calAlphaBeta reads
			// transitionsLast.
			updateTransition();
			
			/* Variable definition */
			double within = 0.0;
			double grandmean = 0.0;
			double[] values = new double[n];
			
			
			// Only positions n..2n-1 of each chain are used, the first n states being burn-in;
			// each state is measured by its value over all nodes as one number.
			for (int i=0; i<m; i++){
				// compute batch means, with burn-in
				mean[i] = 0.0;
				for (int j=0; j<n; j++){
					mean[i] += ((StateBit)trajectories.get(i).get(j+n)).getDoubleValue(0, endIndex);
				}
				mean[i] = mean[i] / n; 
				meansquare[i] = Math.pow(mean[i], 2.0);	
				sj[i] = 0.0; // reset to 0
				// compute within batch variance with burn-in
				for (int j=n; j<twon; j++){
					values[j-n] = ((StateBit)trajectories.get(i).get(j)).getDoubleValue(0, endIndex);
				}
				sj[i] = StatUtils.variance(values); // Math Utils
			}

			within = StatUtils.mean(sj);
			grandmean = StatUtils.mean(mean);
			mean_meansquare = StatUtils.mean(meansquare);
			// B is n times the variance of the m chain means, and W the mean of the within-chain
			// variances.
			double between = n * StatUtils.variance(mean);

			//compute variance
			double varianceW = StatUtils.variance(sj);
			varianceW /= m;
			
			double varianceB = 2.0 * between * between/(m-1);
			
			double covwxsquare = covariance.covariance(sj, meansquare);
			double covwx = covariance.covariance(sj, mean);
			
			double covwb = (double) n / m * (covwxsquare - 2.0*grandmean*covwx);
			// Estimated variance of the pooled variance V, giving the degrees of freedom df =
			// 2V^2/var(V).
			double varianceV = (Math.pow(n-1, 2) * varianceW + Math.pow(1 + 1.0 / m, 2) * varianceB 
					+ 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);
			double variance = (1.0 - 1.0/n) * within + (double)(m + 1) / (m*n) * between;
			double df = 2.0 * variance*variance / varianceV;

			// compute psrf
			double psrf = Math.sqrt( variance / within * (df + 3.0)/(df + 1.0) );

			// check convergence
			if ((Math.abs(1.0 - psrf) > threshold || varianceV == 0.0)){
				done = false;
				done1 = false;
				extension = n;
				n += extension;  //double
				twon = n * 2;
				if (twon > maxRecord){
					maxRecord = twon + 100;
				}
			} else {
				if (done1==true){
					done = true;
				} else {
					done1 = true;
					extension = n;
					n += extension;
					twon = n * 2;
					if (twon>maxRecord){
						maxRecord = twon + 100;
					}
				}
			}
		}
		convergeRun = true;
	}
	
	/**
	 * Rebuilds the totals from zero, so repeated calls never double count.
	 */
	private void updateTransition(){
		transitionsLast[0][0]=0;
		transitionsLast[0][1]=0;
		transitionsLast[1][0]=0;
		transitionsLast[1][1]=0;
		for (int i=0; i<m; i++){
			transitionsLast[0][0]+=transitionsLastChain[i][0][0];
			transitionsLast[0][1]+=transitionsLastChain[i][0][1];
			transitionsLast[1][0]+=transitionsLastChain[i][1][0];
			transitionsLast[1][1]+=transitionsLastChain[i][1][1];
		}
	}
	
	/**
	 * Starts m chains from the spread states and runs n steps each in one parallel run, with no
	 * convergence check and no transition totals; the parameter n shadows the field, which stays
	 * unchanged.
	 */
	public void quickTestSimulation(int n) throws Exception{
		initialise();
		/* Varialbe Definition*/
	
		long statespace  = (long) Math.pow(2.0, pbn.getN());
		statespace /= m;
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}
		trajectories = new ArrayList<List>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		int extension = n;
		
		previousIndex = 0; // always start from first index
		
		parallelSimulate = new Simulate(trajectories,extension,0,trajectories.size()-1,engine, initialState);
		pool = new ForkJoinPool();
		
		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size()-1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extension);
		pool.invoke(parallelSimulate);
	}
	
	/**
	 * Share of sampled states meeting the property once each chain's first burnIn stored states
	 * are removed, e.g. 600 satisfying and 400 other samples with 50 of each in burn-in give
	 * 550/900, about 0.611; with no samples left it returns 0.0.
	 */
	public double calDistribution(){
		long stateA=0;
		long stateB = 0;
		for (int i=0;i<m;i++){			
			stateA+=this.stateA[i];
			stateB+=this.stateB[i];
		}
		for (int i=0;i<m;i++){
			for (int j=0;j<this.burnIn;j++){
				if (evaluateState((StateBit)trajectories.get(i).get(j))){
					stateA--;
				} else {
					stateB--;
				}
			}
		}
		long total = stateA + stateB;
		if (total!= 0L){
			return (double)stateA/(stateA+stateB);	
		} else
			return 0.0;
	}
	/*
	 * alpha and beta estimation algorithm
	 */
	@SuppressWarnings("unchecked")
	public double[] computeSteadyState() throws Exception{
		if (convergeRun == false)
			runConverge();
			
		double[] result = new double[3];
		// For confidence 0.95 this is the standard normal quantile at 0.975, about 1.96.
		double invPhi = StatUtil.getInvCDF(0.5*(1.0 + confidence), false); // inverse normal function		
		int M = 0; // length of burn-in period
		double threshold = 0.0;
		
		int round = 0;
		double epsilon = 1E-10; // parameter for cutting the burn-in period.

		/***** Phase 0: prepare&check alpha and beta *****/
		// set burnIn as M
		this.burnIn = n;
		
		PrintWriter pw = new PrintWriter(new FileWriter(this.outputName, true));
		System.out.println("Detailed information is stored in " + this.outputName);
		// Clears each chain's last property value, so the next transition each chain records
		// starts from row 0.
		index1 = new int[m];
		calAlphaBeta(this.burnIn);
		
		long countStep=0;
		for (int i=0;i<m;i++){		
			countStep+=countSteps[i];
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date start = new Date();
		pw.println("Program started at "+df.format(start));
		pw.println("Total number of nodes is "+pbn.getN()+".");
		pw.print("Checking states where ");
		if (positiveIndex.size()!=0){
			pw.print("nodes with index ");
			for (int i : positiveIndex)
				pw.print(i+" ");
			pw.print("should have value 1 and ");
		}
		if (negativeIndex.size()!=0){
			pw.print("nodes with index ");
			for (int i=0;i<negativeIndex.size();i++)
				pw.print(negativeIndex.get(i)+" ");
			pw.println("should have value 0.");
		} else
			pw.println("no requirements on other nodes.");
		pw.println("Approximation is "+precision+", confidence is "+confidence+", fetch sample every "+kstep+" steps.");
		pw.println("alpha="+alpha+",beta="+beta);		
		// Rates below 3 divided by all steps taken are too rare to trust, e.g. under 0.003 after
		// 1000 steps.
		threshold = 3.0/countStep;
		
		// Values near 1 for both mean the sampled chain alternates every step, so the estimates
		// are not used and more steps are simulated. Chains that never switch into or out of
		// the property in more than 3/precision steps stop it: the share seen, 0 or 1, is then
		// within the precision.
		while (alpha<threshold||beta<threshold || (alpha>0.9999999 && beta>0.9999999)){ // the chain has not reached steady states yet or stuck
			if (alpha+beta == 0.0 && threshold < precision)
				break;
			int extentionPerChain = n;
			System.out.println("Alpha="+alpha+", beta="+beta+", extend for avaiable alpha beta by "+extentionPerChain*kstep+" per chain");
			simulate(extentionPerChain*m*kstep);
			calAlphaBeta(this.burnIn);
			pw.println("alpha="+alpha+",beta="+beta);
			countStep=0;
			for (int i=0;i<m;i++){		
				countStep+=countSteps[i];
			}
			threshold = 3.0/countStep;
			round++;
		}
		// estimate M and N			
		int N =(int) Math.ceil((alpha * beta * (2.0 - alpha - beta))/
					(Math.pow(alpha + beta, 3.0) * Math.pow(this.precision/invPhi, 2.0)) );
		count = 0;
		
		pw.println("N="+N);
				
		// check available sample length	
		int maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1] - m*(n - 1);
		while(N > maxLength){
			// Per-chain extension covering the shortfall, e.g. a gap of 1000 with kstep=1 and m=10
			// gives 100, and simulate then runs 101 steps per chain.
			int extentionPerChain = (int) Math.ceil((double)((N-maxLength)*kstep)/m);
			simulate(extentionPerChain*m);
			calAlphaBeta(this.burnIn);
			N =(int) Math.ceil((alpha * beta * (2.0 - alpha - beta))/
					(Math.pow(alpha + beta, 3.0) * Math.pow(this.precision/invPhi, 2.0)) );
			
			maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1] - m*(burnIn - 1);
			round++;
			pw.println("Re-estimating round "+round+": alpha="+alpha+", beta="+beta+", N="+N+", current length="+maxLength+'.');
			if (N < maxLength){
				// found valid N, now check if M has changed
				M = (int) Math.ceil(Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta))/ Math.log(Math.abs(1.0 - alpha - beta)));
				// burnIn only grows; the burn-in table is recounted for the new length, so each
				// chain must hold burnIn+1 stored states.
				if (M>burnIn){
					// update burnIn period
					this.burnIn = M;		
					transitionBurnInComputed = false;
					// recompute alpha and beta
					calAlphaBeta(this.burnIn);
					N =(int) Math.ceil((alpha * beta * (2.0 - alpha - beta))/
							(Math.pow(alpha + beta, 3.0) * Math.pow(this.precision/invPhi, 2.0)) );
					maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1] - m*(burnIn - 1);	
					pw.println("Changing burnIn length to "+M+". Recomputing result: alpha="+alpha+", beta="+beta+", N="+N+", current length="+maxLength+'.');
				}
			}
		}
		System.out.println("Total extending times: " + round + "\n");
		pw.println("Re-estimation times="+round);
		pw.println("final M="+(M*this.kstep));
		pw.println("final N="+N);
		// result[0] is the estimated probability and result[1] the sample size N.
		result[0] = this.calDistribution();
		result[1] = N;
		if (N>this.Nmax)
			this.Nmax = N;
		pw.close();
		return result;
	}
	
	/**
	 * Derives alpha (1 to 0 rate) and beta (0 to 1 rate) from transitions after the first length
	 * samples: burn-in transitions from stored states 0..length of each chain are subtracted from
	 * the totals. E.g. 30 transitions 1→0 and 270 1→1 left give alpha=0.1; a row with no
	 * transitions sets its rate to 0.
	 */
	public void calAlphaBeta(int length) throws Exception{
		// These locals shadow the fields of the same names, so the callback's per-chain index1 and
		// the summed totals are left untouched.
		int[] index1 = new int[m];	// index for choosing transition matrix, m is number of batch
		int index2 = 0;
		int[][] transitionsLast = new int[2][2]; // need re-initialising
		// The burn-in counts are computed once and then kept until burnIn grows; each chain needs
		// at least length+1 stored states.
		if (transitionBurnInComputed == false){
			transitionsBurnIn = new int[2][2];
			for (int i=0;i<m;i++){
				// at t = 0
				if (evaluateState((StateBit)trajectories.get(i).get(0))){
					index1[i] = 1;	
				} else
					index1[i] = 0;
				for (int j=1;j<length+1;j++){
					int bridge = index1[i];
					if (evaluateState((StateBit)trajectories.get(i).get(j))){
						index1[i] = 1;
						index2 = 1;
					} else {
						index1[i] = 0;
						index2 = 0;
					}
					transitionsBurnIn[bridge][index2]++;
				}
			}
			transitionBurnInComputed = true;
		}
		for (int i=0;i<2;i++){
			for (int j=0;j<2;j++){
				transitionsLast[i][j] = this.transitionsLast[i][j] - transitionsBurnIn[i][j];
			}
		}
	
		// 1 -> 0: alpha, 1 -> 1:1-alpha
		// 0 -> 1: beta, 0 -> 0: 1-beta
		
		// 0: not satisfying
		// 1: satisfying
		
		if (transitionsLast[0][0]+transitionsLast[0][1]==0){
			beta = 0.0;
		}else
			beta = (double)transitionsLast[0][1]/(transitionsLast[0][0]+transitionsLast[0][1]);
			
		if (transitionsLast[1][0]+transitionsLast[1][1]==0){
			alpha = 0.0;
		}else
			alpha = (double)transitionsLast[1][0]/(transitionsLast[1][0]+transitionsLast[1][1]);
	}
	
	/*
	 * run convergence algorithm to plot PSRF value
	 */
	@SuppressWarnings("unchecked")
	public void runPlot() throws Exception{
		// Runs 500 sequential rounds through the engine, printing the PSRF each time; after the
		// first round each chain gains 10 samples and n rises by 5. Variances are computed by hand
		// with m-1 denominators, matching the StatUtils calls in runConverge.
		StateBit[] initialState = new StateBit[m];
		double[] sj = new double[m]; // within batch variance
		double[] mean = new double[m]; // mean of batch j
		int statesize = pbn.getN();
		double mean_meansquare = 0.0;
		
		BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn, this);
		
		RandomProvider.getInstance().getRandom();
		long statespace  = (long) Math.pow(2.0, pbn.getN());
		statespace /= m;
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}
		trajectories = new ArrayList<List>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}
		previousIndex = 0; // always start from first index
		int extension = n;
		for (int k=1;k<501;k++){
		
			// start normal simulation
			for (int i=0;i<m;i++){
				count = i;
				// Each call continues chain i from the state the engine returned the previous
				// round.
				initialState[i] = engine.simulate(extension*2*kstep, initialState[i], i);
			}
			/* Variable definition */
			double within = 0.0;
			double grandmean = 0.0;
			mean_meansquare = 0.0;
			
			for (int i=0; i<m; i++){
				// compute batch means, with burn-in
				mean[i] = 0.0;
				for (int j=0; j<n; j++){
					mean[i] += ((StateBit)trajectories.get(i).get(j+n)).getDoubleValue(0, statesize - 1);
				}
				mean[i] = mean[i] / n; 
				mean_meansquare += mean[i]*mean[i];
				grandmean += mean[i];

				sj[i] = 0.0; // reset to 0
				// compute within batch variance with burn-in
				for (int j=n; j<twon; j++){
					sj[i] = sj[i] + Math.pow(((StateBit)trajectories.get(i).get(j)).getDoubleValue(0, statesize - 1) - mean[i], 2.0);
				}
				sj[i] = sj[i] / (n-1);
				within += sj[i];
			}
			within /= m;
			grandmean /= m;
			mean_meansquare /= m;

			// compute variance B, between batch variance
			double between = 0.0;
			for (int i=0; i<m; i++){
				between += Math.pow( grandmean - mean[i], 2.0);
			}
			between = between * n / (m-1); // be careful with the degree of freedom
			
			//compute variance
			double varianceW = 0.0;
			for (int i=0; i<m; i++){
				varianceW += Math.pow( sj[i] - within, 2.0);
			}
			varianceW /= (m-1);
			varianceW /= m;
			
			double varianceB = 2.0 * between * between/(m-1);
			
			double covwxsquare = 0.0;
			double covwx = 0.0;
			for (int i=0;i<m;i++){
				covwxsquare +=  (sj[i]-within)*(mean[i]*mean[i]-mean_meansquare)  ;
				covwx += (sj[i] - within) * (mean[i] - grandmean);
			}
			covwxsquare /= (m-1);
			covwx /= (m-1);
			
			double covwb = (double) n / m * (covwxsquare - 2*grandmean*covwx);
			double varianceV = (Math.pow((n-1), 2) * varianceW + Math.pow(1 + 1.0 / m, 2) * varianceB 
					+ 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);
			double variance = (1.0 - 1.0/n) * within + (double)(m + 1) / (m*n) * between;
			double df = 2.0 * variance*variance / varianceV;
			// compute psrf
			double psrf = Math.sqrt( variance / within * (df + 3.0)/(df + 1.0) );
			System.out.println("m="+m+", n="+n+", psrf="+psrf);
			// extend each chain by a fixed length
			extension = 5;
			
			n += extension;
			twon = n * 2;
		}
	}
	
	@Override
	public void updateTransition(StateBit st, int para){	
		// Receives a state of chain para; with kstep=3 only calls 1, 4, 7, ... are sampled. A
		// sampled state adds to the chain's satisfying or other count, adds a transition from the
		// previous sampled value unless it is the chain's first call, and is stored while the list
		// is below maxRecord.
		int size;
		boolean eva;
		
		int bridge;
		countSteps[para]++;
		// kstep start at 1
		if ((countSteps[para]-1)%(kstep)!=0)
			return;
		
		size = trajectories.get(para).size();
		eva = evaluateState(st);
		bridge = index1[para];
		if (eva){
			stateA[para]++;
			index1[para] = 1;
			index2[para] = 1;
			if (countSteps[para]>1)
				transitionsLastChain[para][bridge][index2[para]]++;
		} else {
			stateB[para]++;
			index1[para] = 0;
			index2[para] = 0;
			if (countSteps[para]>1)
				transitionsLastChain[para][bridge][index2[para]]++;
		}
		if (size<maxRecord){
			trajectories.get(para).add(st);			
		}
	}
	
	/**
	 * True only if every positive index is set and every negative index clear; null or empty lists
	 * add no condition, so with both empty every state satisfies.
	 */
	public boolean evaluateState(StateBit st){
		if (positiveIndex!= null){
			for (int i=0;i<positiveIndex.size();i++){
				if (st.get(positiveIndex.get(i)) == false)
					return false;
			}
		}
		if (negativeIndex!=null){
			for (int i=0;i<negativeIndex.size();i++){
				if (st.get(negativeIndex.get(i)) == true)
					return false;
			}
			return true;				
		}
		return true;
	
	}
	
	
	/**
	 * Average of yjm over [start, end); equal bounds give 0.0/0, which is NaN.
	 */
	public double mean(List<Double> yjm, int start, int end){
		double total=0.0;
		for (int i=start;i<end;i++){
			total += yjm.get(i);		
		}
		return total/(end-start);
		
	}
	
	/**
	 * Reads two space-separated lines: nodes required to be 1, then nodes required to be 0;
	 * negative numbers are skipped, so a line of -1 adds no requirement. A missing second line
	 * makes readLine return null and the tokenizer throw.
	 */
	public void setExpressions(String property) throws IOException{
		String line = "";
	    InputStreamReader reader = new InputStreamReader(new FileInputStream(property));
    	BufferedReader br = new BufferedReader(reader);
		line = br.readLine(); // indices of nodes that must be 1, e.g. 0 1 3 5
		StringTokenizer token = new StringTokenizer(line, " ");
		positiveIndex = new ArrayList<Integer>();
		negativeIndex = new ArrayList<Integer>();
		
		while(token.hasMoreTokens()){
			int value = Integer.parseInt(token.nextToken());
			if (value >= 0)
				positiveIndex.add(value);
		}
		line = br.readLine(); // indices of nodes that must be 0, e.g. 11 2 4
		
		token = new StringTokenizer(line, " ");
		while(token.hasMoreTokens()){
			int value = Integer.parseInt(token.nextToken());
			if (value >= 0)
				negativeIndex.add(value);
		}
		br.close();
		reader.close();
	}
	
	/**
	 * Treats each full network state in turn as the property and runs the whole estimation, so it
	 * costs 2^N runs; dis[i] is for the state whose node j equals bit j of i, e.g. with 2 nodes
	 * i=2 requires node 1 to be 1 and node 0 to be 0.
	 */
	public double[][] computeDistribution() throws Exception{
		if (positiveIndex == null){
			positiveIndex = new ArrayList<Integer>();
			negativeIndex = new ArrayList<Integer>();
		} else {
			positiveIndex.clear();
			negativeIndex.clear();
		}
		
		
		BitVector bs = new BitVector(pbn.getN());
		double[][] dis = new double[(int)Math.pow(2, pbn.getN())][2];
		
		for (int i=0;i<Math.pow(2, pbn.getN());i++){
			bs.clear();	
			bs.putLongFromTo(i,0,bs.size()-1);
			for (int j=0;j<bs.size();j++){
				if (bs.get(j)){
					positiveIndex.add(j);
				} else {
					negativeIndex.add(j);
				}
			}			
			// fresh chains, counted under this state's property
			reInitialise();
			dis[i] = computeSteadyState();
			positiveIndex.clear();
			negativeIndex.clear();
		}
		return dis;
	}
	
	/**
	 * Adds about N samples split over the chains, each running ceil(N/m)+1 steps, e.g. N=25 and
	 * m=10 give 4; it needs the pool and task created by runConverge.
	 */
	public void simulate(int N) throws Exception{
		int extentionPerChain =  (int)Math.ceil((double)N / m) + 1;
		// parallel simulation
		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size()-1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extentionPerChain);
		pool.invoke(parallelSimulate);
		updateTransition();
	}
	
	public void printStatistic(){
		// The chain length shown is chain 0's call count only.
		System.out.println("m="+m+", n="+n+", burnIn="+burnIn+", Nmax="+this.Nmax+", each chain length="+countSteps[0]+", fetch samples every "+kstep+" step(s)." );
	}
	
	public int getNmax(){
		return this.Nmax;
	}	
	
	
	public static void main (String args[]) throws Exception 
	{
		BitSetPBNIO io = new BitSetPBNIO();
		BitSetPBN pbn = io.loadPBN("model/PBN_100-20141010-sparse-26.txt");
		
		
		// testing
		GelmanFullStateParallel gelman = new GelmanFullStateParallel( pbn);
		gelman.setExpressions("model/property_2.txt");
		gelman.setParameters(0.001, 0.95);
		gelman.setM(3);
		long start = System.nanoTime();
		double[] re = gelman.computeSteadyState();	
		System.out.println("Time cost:" + (System.nanoTime()-start)/1000000000.0);
		System.out.println(re[0]+"\t"+re[1]);
		gelman.printStatistic();
		
		// GaussSeidel result for the same property, printed for comparison with the simulated
		// estimate.
		GaussSeidel gauss = new GaussSeidel(pbn);
		gauss.setProperty("model/property_2.txt");
		gauss.run();
		double probability = gauss.getProbability();
		System.out.println(probability);
	}

}
