package miviMex;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.StateBit;

import cern.colt.bitvector.BitVector;

import functionLib.RandomProvider;
import functionLib.StatUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * Steady state probability estimation: Gelman and Rubin convergence test over m chains,
 * followed by a two-state Markov chain estimate of the required sample size.
 */
public class GelmanFullState extends MiviMex {
    private List<Long> trajectory;
    // Store all trajectory
    private List<List> trajectories;
	/** PBN model */	
	private BitSetPBN pbn;
    private String outputName; 
	/** m: number of batch */
	/** n: batch length */
	/** twon: twice length of batch, 2n */
	private int m, n, twon, count, previousIndex;
	/** condition for checking steady state property */
	private List<Integer> positiveIndex, negativeIndex;
	/** Steady state vector for each batch */
	private StateBit[] initialState;
	/** PBN simulation engine */
	BitSetPBNSimulationEngine engine;
	int statesize;
	// Mark if the chain is converged
	private boolean convergeRun = false;
	int Nmax;
	/** Advanced parameters */		
	// kstep is used for longer path sampling
	int kstep = 1, chainLength = 0;
	// parameter for markov chain convergence test
	private double threshold = 0.001;
	// parameter f
	private double precision = 0.01, confidence = 0.95;
	// parameter for adaptive Rice method
	private double alpha, beta;
	private int meta1 = 0, meta2 = 0, countStep = 0;
	// index: 1 for true
	int [] index1;
	private int [][] transitionsLast;
	
	
    
    public GelmanFullState(BitSetPBN pbn){
        this.pbn = pbn;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm"); 
        this.outputName = "gelman" + df.format(new Date()) + RandomProvider.getInstance().getRandom().nextInt() 
        		+ ".txt";
        //Initial m and n. Need to be adjusted
        m = 10; 
        n = 10;
        // twon must always equal 2 * n; every method that changes n updates it.
        twon = 2 * n;
        index1 = new int[m];
        transitionsLast = new int[2][2];
    }
    
    public void setParameters(double precision, double confidence){
    	this.precision = precision;
    	this.confidence = confidence;
    }
    
    /**
     * Call this before initialise or any run: initialState and the statistics arrays are sized by
     * m.
     */
    public void setM(int m){
    	this.m = m;
    	this.index1 = new int[m];
    }
    
    public void setKstep(int kstep){
    	this.kstep = kstep;
    }
    
    public void initialise(){
    	//Initial states for each chain
    	initialState = new StateBit[m];
		//Only simulator sending updates to this method
		engine = new BitSetPBNSimulationEngine(pbn, this);
	    statesize = pbn.getN();
    }
    
    public void reInitialise(){
    	this.trajectories = null;
    	// Clears the stored chains and counts, and marks the run as not converged, so the next
    	// computeSteadyState runs convergence again from fresh start states.
    	reInitialiseAlphaBeta();
    	convergeRun = false;
    }
    
    private void reInitialiseAlphaBeta(){
    	meta1 = 0;
    	meta2 = 0;
    	countStep = 0;
    	if(transitionsLast == null)
    		transitionsLast = new int[2][2];
    	else{
    		transitionsLast[0][0] = 0;
    		transitionsLast[0][1] = 0;
    		transitionsLast[1][0] = 0;
    		transitionsLast[1][1] = 0;
    	}
    }
    
    /**
	 * Implementation of Gelman and Rubin method for convergence test
	 * Each chain contains 2n steps. n step samples are used to estimate the grand mean and sj.
	 * Need to be adjusted if m and n can be changed
	 *
     * @throws Exception 
	 */    
    public void runConverge() throws Exception{
    	this.initialise();
	    double [] sj = new double[m];
	    double [] mean = new double[m];
	    double [] meansquare = new double[m];
	    double mean_meansquare=0, grandmean, between, within, varianceW, varianceB, varianceV, 
        	covwxsquare, covwx, covwb, df, psrf,variance;
	    boolean done = false, done1 = false;
	    Covariance covariance = new Covariance();
	    // starting point of each chain
	    // Naive starting point, only good for small pbn
	    long statespace = (long)Math.pow(2, pbn.getN());
	    statespace = statespace / m; 
	    for(int i = 0; i < m; i++){
	        initialState[i] = new StateBit(statesize);
	        initialState[i].putLongFromTo(statespace*i, 0, statesize-1);
	    }
	    
	    // initialise the Markov chains data arrays
	    trajectories = new ArrayList<List>();
	    for(int i = 0; i < m; i++){
	        trajectory = new ArrayList<Long>();
	        trajectories.add(trajectory);
	    }
	    int extension = n;
	    previousIndex = 0;
	    while(!done){
	        for(int i = 0; i < m; i++){
	            // count must be set before simulate, because updateTransition appends each visited
	            // state to trajectories.get(count).
	            this.count = i;// run the chain i
	            this.initialState[i] = engine.simulate(extension*2, initialState[i], i);
	        }//Can be done in parallel
	        within = 0;
	        grandmean = 0;
	        mean_meansquare = 0;
	        double [] values = new double[n];
	        // within chain variance
	        for(int i = 0; i < m; i++){
	            mean[i] = 0;
	            for(int j = 0; j < n; j++){
	            	// get elements in the second half chain
	            	// Longer trajectory gives less dimension problem
	                mean[i] += (Long)trajectories.get(i).get(j+n);
	            }
	            mean[i] /= n;
	            meansquare[i] = Math.pow(mean[i], 2.0);
	            sj[i] = 0;
	            for(int j = n; j < twon; j++){
	                // variance is the sample variance, so it is unbias
	            	values[j-n] = (Long)trajectories.get(i).get(j);
	            }
	            // StatUtils.variance divides by length - 1, so each sj is the unbiased sample
	            // variance of the second half.
	            sj[i] = StatUtils.variance(values);
	        }
	        within = StatUtils.mean(sj);
	        // grand mean
	        grandmean = StatUtils.mean(mean);
	        // mean square of mean
	        mean_meansquare = StatUtils.mean(meansquare);
	        // between chain variance
	        between = n*(StatUtils.variance(mean));
	        // varianceW
	        varianceW = StatUtils.variance(sj);
	        varianceW = varianceW/m;
	        // varianceB
	        varianceB = 2.0*between*between/(m-1);
	        // cov(sj, mean[i]^2)
	        covwxsquare = covariance.covariance(sj, meansquare);
	        // cov(sj, mean[i])
	        covwx = covariance.covariance(sj, mean);
	        // cov(b, wj)
	        covwb = (double)n/m * (covwxsquare - 2.0 *  grandmean * covwx);
	        // var(w)
	        varianceV = (Math.pow(n-1, 2)*varianceW + Math.pow(1+1.0/m, 2)*varianceB + 2*(1.0/m+1)*(n-1)*covwb)/Math.pow(n, 2);
	        // Pooled variance estimate. With n = 10, m = 10, W = 2 and B = 5: 0.9 * 2 + 0.11 * 5 =
	        // 2.35.
	        variance = (1.0 - 1.0/n)*within + (m+1.0)/(m*n)*between;
	        df = 2.0*variance*variance/varianceV;
	        // Corrected potential scale reduction factor: variance over within, scaled by
	        // (df+3)/(df+1).
	        psrf = Math.sqrt(variance/within*(df+3)/(df+1));
	        // IMPORTANT: two consecutive test. This makes sense the ensemble of Markov chain more probable belongs to the stationary distribution.
	        if(Math.abs(1 - psrf) > threshold || varianceV == 0){
	            done = false;
	            done1 = false;
	            extension = n;
		        // n doubles each round and chains grow by 2 * extension, so the chain length stays
		        // 2n and the second half always holds the newest n states.
		        n += extension; // enlarge each chain
		        twon = n*2;
	        }
	        else{
	            if(done1){
	                done = true;
	            }
	            else{
	                done1 = true; // next round make sure.
	                extension = n;
		            n += extension; 
		            twon = n*2;
	            }
	        }
	    }
	    this.convergeRun = true;
    }
    
    
    public void runConvergeFixedN(int n) throws Exception{
    	this.n = n;
    	this.twon = n*2;
    	this.initialise();
	    boolean done = false;
	    // starting point of each chain
	    // Naive starting point, only good for small pbn
	    long statespace = (long)Math.pow(2, pbn.getN());
	    // Double division here: with 7 nodes and m = 3 the starts are 0, 42 and 85.
	    double divide = ((double)statespace/m); 
	    for(int i = 0; i < m; i++){
	        initialState[i] = new StateBit(statesize);
	        initialState[i].putLongFromTo((long)(divide*i), 0, statesize-1);
	    }
	    
	    // initialise the Markov chains data arrays
	    trajectories = new ArrayList<List>();
	    for(int i = 0; i < m; i++){
	        trajectory = new ArrayList<Long>();
	        trajectories.add(trajectory);
	    }
	    int extension = n;
	    previousIndex = 0;
	    while(!done){
	        for(int i = 0; i < m; i++){
	            this.count = i;// run the chain i
	            this.initialState[i] = engine.simulate(extension*2, initialState[i]);
	        }//Can be done in parallel
	        // Runs a single round of n * 2 steps per chain and does no convergence test.
	        done = true;
	    }
	    this.convergeRun = true;
    }
    
    public double[] computeSteadyState() throws Exception{
    	if(!convergeRun)
    		runConverge();
    	// Counts are reset but the trajectories are kept, so a repeat call re-reads the same
    	// samples from index n.
    	reInitialiseAlphaBeta();
    	double [] result = new double[3];
    	long start1;
    	// Critical point of normal distribution for the given confidence
    	// This is corresponding to precision parameter f
    	double invPhi = StatUtil.getInvCDF(0.5*(1 + confidence), false);
    	index1 = new int[m];
    	meta1 = 0;
    	meta2 = 0;
    	////1) Initial alpha and beta
    	calAlphaBeta(n);
    	////2) Initial batch size
    	// Keeps extending until both alpha and beta exceed 3/(samples per chain * m) and are not
    	// both near 1, so each estimate rests on enough observed transitions. Chains that never
    	// switch into or out of the property in more than 3/precision samples stop it: the share
    	// seen, 0 or 1, is then within the precision.
    	double threshold = 3.0/(this.countStep*m); 
    	while(alpha < threshold || beta < threshold || (alpha > 0.9999999 && beta > 0.9999999) ){
    		if(alpha + beta == 0 && threshold < precision)
    			break;
    		///a. extend each chain by n steps if alpha and beta are too small
    		int extentionPerChain = n;
    		// Asks for the current total plus n more steps per chain, so every chain grows by the
    		// same amount.
    		simulate(extentionPerChain*m + trajectories.get(0).size()*m);
    		///b. recalculate alpha and beta
    		calAlphaBeta(extentionPerChain);
    		threshold = 3.0/(this.countStep*m);
    	}
    	// Initial N from the initial samples
    	int N = (int)Math.ceil(alpha * beta * (2 - alpha - beta)/ (Math.pow(alpha + beta, 3) * Math.pow(precision/invPhi, 2)));
        count = 0; 
        	while(N > meta1 + meta2){
        		////a. extend chain based the difference between m and N (consider previous n steps)
        		int extentionPerChain = (int)Math.ceil((double)kstep*(N - meta1 - meta2)/m);
        		//if there are previous samples, no need to allocate from the beginning
        		start1 = System.nanoTime();
        		simulate(extentionPerChain*m + trajectories.get(0).size()*m);
        		System.out.println("Simulating " + extentionPerChain*m + " steps, time cost " + (System.nanoTime()-start1)/1000000000.0);
        		////b. Count meta1 and meta2 for the new n samples
        		calAlphaBeta(extentionPerChain);
        		N = (int)Math.ceil(alpha * beta * (2 - alpha - beta)/ (Math.pow(alpha + beta, 3) * Math.pow(precision/invPhi, 2)));
        		System.out.println("Alpha=" + alpha + ", beta="+beta);
        	}
        	// result[0] is the share of counted samples that satisfy the property, and result[1]
        	// is the final N. result[2] stays 0.
        	result[0] = (double)meta1/(meta1 + meta2);
        	result[1] = N;
        	// Nmax keeps the largest N over all calls, for example across every state in
        	// computeDistribution.
        	if(N > Nmax)
        		Nmax = N;
        	return result;
    } 
    
    public double[] computeSteadyStateFixedN(int n) throws Exception{
    	if(!convergeRun)
    		runConvergeFixedN(n);
    	reInitialiseAlphaBeta();
    	double [] result = new double[3];
    	double invPhi = StatUtil.getInvCDF(0.5*(1 + confidence), false);
    	index1 = new int[m];
    	meta1 = 0;
    	meta2 = 0;
    	////1) Initial alpha and beta
    	calAlphaBeta(n);
    	////2) Initial batch size
    	double threshold = 3.0/(this.countStep*m); 
    	while(alpha < threshold || beta < threshold || (alpha > 0.9999999 && beta > 0.9999999) ){
    		// as in computeSteadyState: no switch in more than 3/precision samples
    		if(alpha + beta == 0 && threshold < precision)
    			break;
    		///a. extend each chain by n steps if alpha and beta are too small
    		int extentionPerChain = n;
    		simulate(extentionPerChain*m + trajectories.get(0).size()*m);
    		///b. recalculate alpha and beta
    		calAlphaBeta(extentionPerChain);
    		threshold = 3.0/(this.countStep*m); 
    	}
    	// Initial N from the initial samples
    	int N = (int)Math.ceil(alpha * beta * (2 - alpha - beta)/ (Math.pow(alpha + beta, 3) * Math.pow(precision/invPhi, 2)));
        count = 0; 
        	while(N > meta1 + meta2){
        		////a. extend chain based the difference between m and N (consider previous n steps)
        		int extentionPerChain = (int)Math.ceil((double)(N - meta1 - meta2)/m);
        		simulate(extentionPerChain*m + trajectories.get(0).size()*m);
        		////b. Count meta1 and meta2 for the new n samples
        		calAlphaBeta(extentionPerChain);
        		N = (int)Math.ceil(alpha * beta * (2 - alpha - beta)/ (Math.pow(alpha + beta, 3) * Math.pow(precision/invPhi, 2)));
        	}
        	result[0] = (double)meta1/(meta1 + meta2);
        	result[1] = N;
        	if(N > Nmax)
        		Nmax = N;
	    	return result;
    }
    
	
    /**
	 * Start Rice estimator
	 * @param param, number of samples, or total length if isTotalLength is true
	 * @param isTotalLength, whether param is the total length
	 * @throws Exception 
	 */
	public void calAlphaBeta(int param, boolean isTotalLength) throws Exception{
		if(isTotalLength){
			// When isTotalLength is true, param is a total length and is turned into the number of new
			// samples by subtracting what has already been processed.
			if(param<countStep)
				throw new Exception("The number of processed samples is bigger than the length. No need to recompute.");
			this.calAlphaBeta(param-countStep);
		}
		else{
			this.calAlphaBeta(param);
		}
	}
	
	public void calAlphaBeta(int param) throws Exception{
		StateBit st;
		int index1total = 0, bridge, eva;
		st = new StateBit(this.statesize);
		boolean first = false;
		int localCount = 0;
		// consider initial
		if(countStep == 0){
			first = true;
			param--;
		}
		// Only chain 0 is checked; the other chains are assumed to be the same length.
		if(countStep + param >= trajectories.get(0).size()){
			throw new Exception("Trajectory is not long enough!");
		}
		for(int i=0;i<m;i++){
			localCount = countStep;
			//Consider the extra steps before when the chain is new
			if(first){
				st.putLongFromTo((Long)trajectories.get(i).get(0+n), 0, this.statesize-1);
				eva = (evaluateState(st)) ? 1:0 ;
				if(eva == 1){
					meta1++;
					index1[i] = 1;
				}
				else{
					meta2++;
					index1[i] = 0;
				}
				localCount += kstep;
			}
			// Samples start at index n, so the first n states of each chain, the first half of the
			// initial 2n run, are never counted. With kstep above 1 only every kstep-th state is
			// read.
			while(localCount+n < trajectories.get(i).size()){
				st.putLongFromTo((Long)trajectories.get(i).get(localCount+n), 0, this.statesize-1);
				eva = (evaluateState(st)) ? 1:0 ;
				bridge = index1[i];
				if(eva == 1){
					meta1++;
					this.index1[i] = 1;
					index1total = 1;
					// transitionsLast[previous][current] pools the 0/1 transitions of all m
					// chains; index1 keeps each chain's last indicator so a chain never links to
					// another.
					transitionsLast[bridge][index1total]++;
				}
				else{
					meta2++;
					this.index1[i] = 0;
					index1total = 0;
					transitionsLast[bridge][index1total]++;
				}
				localCount += kstep;
			}
		}
		// countStep takes the last chain's position; this holds for every chain only while all
		// chains have the same length, which simulate keeps by extending each one equally.
		countStep = localCount;
		// Initialise or update Alpha and Beta
		// Formula: beta = n(0,1)/[n(0,1)+n(0,0)], alpha = n(1,0)/[n(1,0)+n(1,1)]
		if(transitionsLast[0][0] + transitionsLast[0][1] == 0){
			this.beta = 0;
		}
		else{
			// beta is P(0 to 1) and alpha is P(1 to 0). For example, 30 counts of 0 to 0 and 10 of
			// 0 to 1 give beta = 10/40 = 0.25. A row with no counts gives 0, which keeps the
			// caller's extension loop running, unless both rates are 0 past 3/precision samples.
			this.beta = (double)transitionsLast[0][1]/(transitionsLast[0][0] + transitionsLast[0][1]);
		}
		if(transitionsLast[1][0] + transitionsLast[1][1] == 0){
			this.alpha = 0;
		}
		else{
			this.alpha = (double)transitionsLast[1][0]/(transitionsLast[1][0] + transitionsLast[1][1]);
		}
	}
    
    /**
     * Just run the algorithm, can obtain the statistic graph but not use this time for steady state probability.
     */
    public void runPlot() throws Exception {
    	StateBit [] initialState = new StateBit[m];
    	double [] sj = new double[m];
    	// Variance within chains
        double varianceW, within;
        // Variance between chains
        double varianceB, between;
        // Variance for all runs
        double varianceV, variance, psrf;
        // cov(wj,mean^2), cov(wj, mean)
        // cov(b, wj)
        double covwxsquare, covwx, covwb;
        // mean of each chain
        double [] mean = new double[m];
        // grand mean, mean of mean
        double grandmean;
        // mean square, degree of freedom
        double mean_meansquare=0, df;
	    int statesize = pbn.getN();
	    // Start simulator with me as callback
	    BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn, this);	    
	    RandomProvider.getInstance().getRandom();
	    // Naive starting point, only good for small pbn
	    long statespace = (long)Math.pow(2, pbn.getN());
	    statespace = statespace / m; 
	    for(int i = 0; i < m; i++){
	        initialState[i] = new StateBit(statesize);
	        initialState[i].putLongFromTo(statespace*i, 0, statesize-1);
	    }
	    
	    // initialise the Markov chains
	    trajectories = new ArrayList<List>();
	    for(int i = 0; i < m; i++){
	        trajectory = new ArrayList<Long>();
	        trajectories.add(trajectory);
	    }
	    
	    this.previousIndex = 0;
	    int extension = n;
	    
	    // Runs 500 fixed rounds with no stopping test. The first round extends each chain by 2n
	    // and later rounds by 10, so the length stays 2n while n grows by 5.
	    for(int k = 1; k<501; k++){// 500 rounds, each chain extended by 5 steps after the first
	    	for(int i = 0; i < m; i++){
	    		this.count = i;// run the chain i
	    		initialState[i] = engine.simulate(extension*2, initialState[i]);
	    	}//Can be done in parallel
	    	within = 0;
	    	grandmean = 0;
	    	mean_meansquare = 0;
	    	for(int i = 0; i < m; i++){
	    		mean[i] = 0;
	    		for(int j = 0; j < n; j++){
	    			// getting elements in the second half chain
	    			// Longer trajectory gives less dimension problem
	    			mean[i] += (Long)trajectories.get(i).get(j+n);
	    		}
	    		mean[i] /= n;
	    		mean_meansquare += mean[i]*mean[i];
	    		grandmean += mean[i]; 
	    		sj[i] = 0;
	    		for(int j = n; j < this.twon; j++){
	    			sj[i] += Math.pow((Long)trajectories.get(i).get(j) - mean[i], 2);
	    		}
	    		sj[i] /= (n-1);
	    		within += sj[i];
	    	}
	    	within /= m; 
	    	grandmean /= m;
	    	mean_meansquare /= m;
	    	between = 0;
	    	for(int i = 0; i < m; i++){
	    		between += Math.pow(grandmean - mean[i], 2);
	    	}
	    	between = between*n/(m-1);
	    	// cal varianceW
	    	varianceW = 0;
	    	for(int i = 0; i < m; i++){
	    		varianceW += Math.pow(sj[i]-within, 2);
	    	}
	    	varianceW /= (m-1);
	    	varianceW = varianceW/m;
	    	// cal varianceB
	    	varianceB = 2.0*between*between/(m-1); 
	    	// cal cov(sj,mean^2), cov(sj, mean)	
	    	covwxsquare = 0;
	    	covwx = 0;
	    	for(int i = 0; i < m; i++){
	    		covwxsquare += (sj[i]-within)*(mean[i]*mean[i] - mean_meansquare);
	    		covwx += (sj[i]-within)*(mean[i] - grandmean);
	    	}
	    	covwxsquare /= (m-1);
	    	covwx /= (m-1);
	    	covwb = (double)n/m * (covwxsquare - 2.0 *  grandmean * covwx);
	    	// var(w)
	    	varianceV = (Math.pow(n-1, 2)*varianceW + Math.pow(1+1.0/m,2)*varianceB + 2*(1.0/m+1)*(n-1)*covwb)/Math.pow(n, 2);
	    	variance = (1.0-1.0/n)*within + ((m+1.0)/(m*n)) * between;
	    	// degree of freedom
	    	df = 2.0*variance*variance/varianceV; 
	    	psrf = Math.sqrt(variance/within*(df+3)/(df+1));
	    	System.out.println("m=" + m + ", n="+n+", psrf=" + psrf);
	    	extension = 5; 
		    n += extension;
		    twon = n*2;
	    }
    }

	@Override
	/**
	 * This is our callback: Running the simulation and record the steady state for each batch
	 */		
	public void updateTransition(StateBit st, int para) {
		long tmp; 
		// Each visited state is stored as one long built from its bits, so the state must fit in
		// 64 bits.
		tmp = st.getLongFromTo(0, st.getN() - 1);
		// Alternative: immediately calculate psrf every 2*m. But, keep for consistency of statistical result
	    this.trajectories.get(this.count).add(tmp);
	}
	
	/**
	 * Check whether the state satisfies the property
	 * @param st, state
	 * @return if satisfies, true. otherwise false.
	 */
	public boolean evaluateState(StateBit st){
		// Every positive index must be 1 and every negative index 0. A null or empty list adds no
		// condition, so a state with no property set always passes.
		if(positiveIndex != null){
			for(int i=0;i < positiveIndex.size();i++){
				if(st.get(positiveIndex.get(i)) == false)
					return false;
			}
		}
		if(negativeIndex!=null){
			for(int i=0;i < negativeIndex.size();i++){
				if(st.get(negativeIndex.get(i)) == true)
					return false;
			}
			return true;
		}
		else
			return true;
	}
	
	/**
	 * Calculate the mean value
	 * @param yjm
	 * @param start, beginning index
	 * @param end, ending index
	 * @return
	 */
	public double mean(List<Double> yjm, int start, int end){
		double total = 0;
		for (int i = start; i < end; i++) {
			total += yjm.get(i);
		}
		// When start equals end, this divides 0.0 by zero and returns NaN.
		return total / (end - start);
	}
	
	/**
	 * The file's first line lists positive bit indexes and its second line negative ones,
	 * separated by spaces. Negative numbers are skipped. A file with fewer than two lines fails,
	 * because StringTokenizer rejects a null line.
	 */
	public void setExpressions(String property) throws IOException{
		String line = "";
		// can read file in a specific path
		InputStreamReader reader = new InputStreamReader(new FileInputStream(property));
		BufferedReader br = new BufferedReader(reader);
		// Get positive statements
		line = br.readLine();
		StringTokenizer token = new StringTokenizer(line, " ");
		positiveIndex = new ArrayList<Integer>();
		negativeIndex = new ArrayList<Integer>();
		while(token.hasMoreTokens()){
			int value = Integer.parseInt(token.nextToken());
			if(value>=0)
				positiveIndex.add(value);
		}
		line = br.readLine();
		token = new StringTokenizer(line, " ");
		while(token.hasMoreTokens()){
			int value = Integer.parseInt(token.nextToken());
			if(value>=0)
				negativeIndex.add(value);
		}
		br.close();
		reader.close();
	}
	
	/**
	 * Compute the whole stationary distribution in sequence
	 * @throws Exception 
	 */
	public double[][] computeDistribution() throws Exception{
		// Need to reconstruct the Phi and Psi to get contained statement
		if(this.positiveIndex == null){
			positiveIndex = new ArrayList<Integer>();
			negativeIndex = new ArrayList<Integer>();
		}
		else{
			positiveIndex.clear();
			negativeIndex.clear();
		}
		BitVector bs = new BitVector(pbn.getN());
		// One row per state, 2^N rows. Each row is then replaced by the array returned from
		// computeSteadyState.
		double [][] dis = new double[(int)Math.pow(2, pbn.getN())][2];
		//Generate the nMax from convergence test
		this.runConverge();
		//Get the indexes whose value equal to 1
		for(int i = 0;i < Math.pow(2, pbn.getN());i++){
			bs.clear();
			bs.putLongFromTo(i, 0, bs.size()-1);
			for(int j = 0;j<bs.size();j++){
				if(bs.get(j))
					this.positiveIndex.add(j);
				else
					this.negativeIndex.add(j);
			}
			dis[i] = this.computeSteadyState();
			this.positiveIndex.clear();
			this.negativeIndex.clear();
		}
		return dis;
	}
    
    
    public void simulate(int N) throws Exception{
    	// N is a total over all chains; the result is the per-chain growth plus one. With N = 600,
    	// m = 10 and chains of length 40: 60 - 40 + 1 = 21 new steps per chain.
    	int extentionPerChain = (int)(Math.ceil(N/m) - trajectories.get(0).size()) + 1;
    	if(extentionPerChain >0){
    		for(int i = 0; i < m; i++){
    			this.count = i;// run the chain i
    			this.initialState[i] = engine.simulate(extentionPerChain, 
        				initialState[i], i);
    		}//Can be done in parallel
    	}
    }

	public void printStatistic() {
		System.out.println("m=" + m + ", n="+n+", Nmax=" + Nmax+ ", each chain length="+ this.trajectories.get(0).size());
		
		
	}
    
	public int getNmax(){
		
		return Nmax;
	}
	
    public static void main(String [] args) throws Exception{       
    	BitSetPBNIO io = new BitSetPBNIO();
		BitSetPBN pbn = io.loadPBN("PBN_vegelman_7.txt");
        
	    GelmanFullState gelman = new GelmanFullState(pbn);
        gelman.setExpressions("model/property_2.txt");
        gelman.setParameters(0.00001,0.95);
        gelman.setM(3);
        long start = System.nanoTime();
        double[] re = gelman.computeSteadyState();
        System.out.println("Time cost:" + ((System.nanoTime()-start)/1000000000.0));
        System.out.println(re[0]+"\t"+re[1]);
        gelman.printStatistic();
        
    }
}
