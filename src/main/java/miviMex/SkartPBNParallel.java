/*
 * Estimates, with a confidence interval, the long-run fraction of time a simulated probabilistic
 * Boolean network spends in states where chosen nodes are on and others off. The network runs as m
 * parallel chains through one reusable Simulate task on a ForkJoinPool, which calls back
 * updateTransition for each step. runConverge first keeps raw states and doubles a window until
 * its between/within-chain ratio stays within threshold on two rounds in a row. After that, each
 * new state is reduced to one bit in a per-chain BitSet. run groups these bits into batch means,
 * widens spacing and batch size until the means pass a lag-one test, builds a skew-adjusted t
 * interval, and optionally extends the run until the half-width meets the precision. setM must
 * come before run, and the meta state must be set by constructor or setExpressions.
 */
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
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ForkJoinPool;

import jsc.distributions.StudentsT;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

import parallel.Simulate;

public class SkartPBNParallel extends MiviMex{
	private List<StateBit> trajectory1;
	/**
	 * Raw states for each chain, filled only while convergeRun is false.
	 */
	private List<List> trajectories1;//record the trajectories
	private int maxRecord=12000;
	/**
	 * Scratch reference reassigned to whichever chain's BitSet a loop is reading.
	 */
	private BitSet trajectory;// for the truth results of each state
	private List<BitSet> trajectories2;//for the truth results of the states
	private int n;
	/**
	 * Per chain, the next free bit in trajectories2, which is also the count of evaluated states
	 * so far.
	 */
	private int[] traIndex;
	private BitSetPBN pbn;
	private List<Integer> positiveIndex;//nodes that must be on
	private List<Integer> negativeIndex;//nodes that must be off
	private boolean precisionSet = false;
	private double precision;
	private boolean isRelative = false;
	private double alpha;
	/**
	 * Any alpha below this counts as unset, and fourthStep then falls back to 0.05.
	 */
	private final double ZERO = 1.e-12;
	private boolean debug = false;
	private String outputName;
	private boolean disableGlobalAlias; 
	private StateBit[] initialState;
	private BitSetPBNSimulationEngine engine;
	private int m;//the number of chains
	/**
	 * Burn-in length and window half: each convergence check reads states n_gelman..twon-1, and
	 * twon is kept at 2*n_gelman.
	 */
	private int n_gelman;
	private int twon;
	private int statesize;
	private int previousIndex;
	private Simulate parallelSimulate;
	private ForkJoinPool pool;
	/**
	 * Tolerance on |1-psrf| in runConverge.
	 */
	private double threshold = 0.001;
	/**
	 * Switches updateTransition from storing raw states to storing evaluated bits.
	 */
	private boolean convergeRun = false;
	private PrintWriter pw;
	
	public SkartPBNParallel(BitSetPBN pbn){
		this.pbn = pbn;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm"); 
		// A timestamp plus a random int keeps log names of separate runs apart.
		outputName = "skart"+df.format(new Date())+ RandomProvider.getInstance().getRandom().nextInt()+".txt";
		// Starts at 10, so the first convergence round simulates 20 steps per chain.
		n_gelman = 10;
		twon = 2*n_gelman;
	}
	
	public SkartPBNParallel(BitSetPBN pbn, List<Integer> positiveIndex, List<Integer> negativeIndex){
		this.pbn = pbn;
		this.positiveIndex = positiveIndex;
		this.negativeIndex = negativeIndex;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm"); 
		outputName = "skart"+df.format(new Date())+ RandomProvider.getInstance().getRandom().nextInt()+".txt";
		n_gelman = 10;
		twon = 2*n_gelman;
	}
	
	/**
	 * Must precede run or runConverge, because initialise sizes initialState by m and runConverge
	 * appends one BitSet per chain to the list made here. A second call drops any recorded bits.
	 */
	public void setM(int m){
		this.m = m;
		trajectories2 = new ArrayList<>();
		traIndex = new int[m];
		for(int i = 0; i < m; i++){
			traIndex[i] = 0;
		}
	}
	
	public  String getLogFile(){
		return this.outputName;
	}
	public  void setLogFile(String outputName) throws IOException{
		this.outputName = outputName;
		
		// run opens its own writer only when pw is still null, so this file replaces outputName as
		// the log.
		pw = new PrintWriter(new FileWriter(outputName, true));// append mode
	}
	
	/**
	 * Reads a two-line file of space-separated node indices: the first line gives nodes that must
	 * be on, the second nodes that must be off. Negative values are skipped, so a line of -1 names
	 * no node. Both lines must exist.
	 */
	public void setExpressions(String property) throws IOException{
		String line = "";
		InputStreamReader reader = new InputStreamReader(new FileInputStream(property));
		BufferedReader br = new BufferedReader(reader);
		line = br.readLine();
		StringTokenizer token = new StringTokenizer(line, " ");
		positiveIndex = new ArrayList<>();
		negativeIndex = new ArrayList<>();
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
	
	public void initialise(){
		this.initialState = new StateBit[m];
		this.engine = new BitSetPBNSimulationEngine(pbn, this);
		this.statesize = pbn.getN();
	}
	
	/**
	 * Requires setM and an open pw, since it logs its outcome. Each chain list grows to twon
	 * states per round, and only the second half is tested, which discards the first half as
	 * burn-in.
	 */
	public void runConverge() throws Exception{
		this.initialise();
		double[] sj = new double[m];
		double[] mean = new double[m];
		double[] meansquare = new double[m];
		
		boolean done = false;
		boolean done1 = false;
		
		int endIndex = pbn.getN()-1;
		Covariance covariance = new Covariance();
		
		long statespace = (long) Math.pow(2, pbn.getN());
		
		// Spreads start states evenly over the state space: with N=4 and m=4 the space of 16
		// splits into 4, so the chains start at 0, 4, 8 and 12.
		statespace = statespace/m;
		for(int i = 0; i < m; i++){
			this.initialState[i] = new StateBit(statesize);
			this.initialState[i].putLongFromTo(statespace*i, 0, statesize-1);
		}
		
		this.trajectories1 = new ArrayList<>();
		for(int i = 0; i < m; i++){
			trajectory1 = new ArrayList<>();
			this.trajectories1.add(trajectory1);
			trajectory = new BitSet();
			trajectories2.add(trajectory);
		}
		
		int extension = n_gelman;
		this.previousIndex = 0;
		// Built once for chains 0..m-1 and reused by later rounds and by simulate.
		this.parallelSimulate = new Simulate(trajectories1, extension*2, 0, trajectories1.size()-1, engine, initialState);
		this.pool = new ForkJoinPool();
		
		while(!done){
			// A ForkJoinTask must be reinitialised before it can be invoked again.
			this.parallelSimulate.reinitialize();
			this.parallelSimulate.setMaxIndex(trajectories1.size()-1);
			this.parallelSimulate.setMinIndex(0);
			// Adding 2*extension steps moves each chain from the old twon to the new one: 20, then
			// 40, then 80.
			this.parallelSimulate.setSteps(extension*2);
			this.pool.invoke(this.parallelSimulate);
			
			double w = 0, b = 0;
			double[] values = new double[n_gelman];
			for(int i = 0; i < m; i++){
				mean[i] = 0;
				for(int j = 0; j < n_gelman; j++){
					// Each state is read as a number over bits 0..N-1, and its mean over the
					// second half gives that chain's mean.
					mean[i] += ((StateBit) trajectories1.get(i).get(j+n_gelman)).getDoubleValue(0, endIndex);
				}
				mean[i] = mean[i]/n_gelman;
				meansquare[i] = Math.pow(mean[i], 2);
				
				sj[i] = 0;
				for(int j = n_gelman; j < twon; j++){
					values[j-n_gelman] = ((StateBit) trajectories1.get(i).get(j)).getDoubleValue(0, endIndex);
					
				}
				sj[i] = StatUtils.variance(values);
			}
			w = StatUtils.mean(sj);
			double grandmean = StatUtils.mean(mean);
			// b is n times the variance of chain means, w the mean of within-chain variances.
			b = n_gelman*StatUtils.variance(mean);
			double varianceW = StatUtils.variance(sj);
			varianceW = varianceW/m;
			double varianceB = 2*b*b/(m-1);
			double covwxsquare = covariance.covariance(sj, meansquare);
			double covwx = covariance.covariance(sj, mean);
			double covwb = ((double)n_gelman/m)*(covwxsquare-2*grandmean*covwx);
			
			// Variance of the pooled estimate, built from the spread of within variances, of b,
			// and their covariance, over n squared.
			double varianceV = (Math.pow(n_gelman-1, 2)*varianceW+(Math.pow(1+1.0/m, 2))*varianceB+2*(1.0/m+1)*(n_gelman-1)*covwb)/(Math.pow(n_gelman,2));
			
			double variance = (1-(double)1/n_gelman)*w+(double)(m+1)/(m*n_gelman)*b;
			double df = 2*variance*variance/(varianceV);
			// psrf combines the pooled-to-within ratio with a degrees-of-freedom term df derived
			// from varianceV.
			double psrf = Math.sqrt(variance/w*(df+3)/(df+1));
			
			// A failing check, or a zero varianceV, clears done1, so convergence needs two passing
			// rounds in a row, each after doubling n_gelman.
			if(((Math.abs(1-psrf)>threshold) || varianceV == 0)){
				done = false;
				done1 = false;
				extension = n_gelman;
				n_gelman += extension;
				twon = 2*n_gelman;
			}else{
				if(done1) done = true;
				else{
					done1 = true;
					extension = n_gelman;
					n_gelman += extension;
					twon = 2*n_gelman;
				}
			}		
		}
		
		// Converts the final tested half into bits so it counts toward the sample, leaving
		// traIndex at n_gelman per chain.
		for(int i = 0; i < m; i++){
			List<StateBit> st = this.trajectories1.get(i);
			for(int j = n_gelman; j < twon; j++){
				boolean eva = evaluateState(st.get(j));
				this.trajectories2.get(i).set(traIndex[i], eva);
				traIndex[i]++;
			}
		}
		
		pw.println("Finish running convergency. Burn-in steps for each chain="+n_gelman);
		// From here on updateTransition stores bits instead of raw states.
		convergeRun = true;
	}
	
	public void setPrecision(double precision){
		this.precision = precision;
		this.precisionSet = true;
	}

	public void setPrecision(double precision, boolean isRelative){
		this.precision = precision;
		this.isRelative = isRelative;
		this.precisionSet = true;
	}
	public void setDisableGlobalAlias(boolean dis){
		this.disableGlobalAlias = dis;
	}
	public void setAlpha(double alpha){
		this.alpha = alpha;
	}
	
	public void setDebug(boolean debug){
		this.debug = debug;
	}
	
	/**
	 * Returns {CI low, CI high, mean, states simulated over all chains including burn-in, CPU
	 * seconds of the calling thread only, wall seconds, step 2 rounds, step 5 rounds}.
	 */
	public double[] run() throws Exception{
		if(positiveIndex == null && negativeIndex == null)
			throw new Exception("Meta states not defined!");
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		long cpu = thread.getCurrentThreadCpuTime();
		long time = System.currentTimeMillis();
		if(pw == null)
			pw = new PrintWriter(new FileWriter(outputName, true));
		// convergence testing
		if(!convergeRun)
			this.runConverge();
		
		// Initialize alpha_ran, n, k,b , m_batchSize, d, l 
		double alpha_ran = 0.2;
		int b = 0; 
		int ext_step2 = 0;
		int ext_step5 = 0;
		int d_max = 10;
		
		pw.print("Start Skart: confidence="+(1-alpha));
		if(this.precisionSet){
			if(isRelative)
				pw.println(", relative precision = " + precision);
			else
				pw.println(", absolute precision = " + precision);
		}else
			pw.println(", no precision requirement.");
		
		// initialise the inital sample size
		n = 1280;
		// Rounds the initial sample up to a multiple of m so every chain gives equal batches: with
		// m=3, 1280 becomes 1281.
		n = (int) Math.ceil((double)n/m)*m;
		// n must could be divided by m
		if(disableGlobalAlias)
			engine.setDisableGlobalAlias(disableGlobalAlias);
		
		// draw initial samples
		// there must be exists enough samples after running converge
		
		if(n>m*traIndex[0])
			this.simulate(n-m*traIndex[0]);
		
		// for the begining filter, every chain should be the same number of samples
		int k = (int) (Math.ceil((double)n/m)); 
		// m_batchSize initially should be set 1
		int m_batchSize = 1;
		
		double skewness = 0.0;
		double sVariance = 0.0;
		
		List<Double> yjm;
		
		//get the initial sample
		yjm = new ArrayList<>();// 1 denotes true and 0 denotes false
		// Initial sample is k bits per chain, stored chain after chain.
		for(int i = 0; i < m; i++){
			BitSet bs = trajectories2.get(i);
			for(int j = 0; j < k; j++){
				if(bs.get(j))
					yjm.add(1.0);
				else
					yjm.add(0.0);
			}
		}
		// whether it is symetric depends on the skewness of the distribution of the initial samples
		double average = mean(yjm, 0, yjm.size());
		sVariance = variance(yjm, 0, yjm.size(), average);
		skewness = this.skewness(yjm, 0, yjm.size(), sVariance, average);
		// Strongly skewed data get batches of 16 bits, and each chain is extended to hold
		// ceil(n/m)*16 bits.
		if( Math.abs(skewness) <= 4.){
			m_batchSize = 1;
		}else{
			m_batchSize = 16;
			int requiredLength = (int) Math.ceil((double)n/m)*m_batchSize;
			if(Math.ceil((double)n/m)*m_batchSize > traIndex[0]){
				this.simulate(m*(requiredLength-traIndex[0]));
			}
		}
		// k becomes the total batch count over all chains, and n the number of bits those batches
		// use.
		k = (int) (Math.ceil((double)n/m))*m;
		n = k*m_batchSize;
		yjm = new ArrayList<>();
		for(int i = 0; i < m; i++){
			this.trajectory = this.trajectories2.get(i);
			for(int a = 0; a < k/m; a++){
				double yjm_element = 0.0;
				for(int j = 0; j < m_batchSize; j++){
					if(trajectory.get(m_batchSize*a+j))
						yjm_element += 1;
				}
				yjm_element = yjm_element/m_batchSize;
				yjm.add(yjm_element);
			}
		}
		// Skewness is taken over the last 80% of the concatenated batch means. If it is high,
		// d_max drops to 3, allowing fewer spacing increases before batches grow.
		skewness = skewness( yjm, (int)(0.2*k), k );
		if( Math.abs(skewness)>0.5 )
			d_max = 3;
		if(debug)
			System.out.println("Finish step 1, d_max="+d_max);
		pw.println("Finish step 1, d_max="+d_max);
		// finish step 1.
		
		// Step 2
		int d = 0; // beginning mark
		boolean pass = false;
		// Critical value from StatUtil.getInvCDF at 0.9, since alpha_ran is 0.2.
		double invPhi = StatUtil.getInvCDF(1-(alpha_ran/2), false);
		int k_prime = k;
		
		while( !pass ){// as long as pass==true, end up 
			ext_step2 ++;
			// On the first pass the step 1 means are reused. Later passes keep every (d+1)-th
			// batch, with index (i+1)(d+1)-1, so d=1 keeps batches 1, 3, 5 and so on.
			if( !(b==0 && d==0) ){// if b!=0 or d!=0, rebuild the batch means with the current spacing
				yjm = new ArrayList<>();
				System.gc();
				for(int a = 0; a < m; a++){
					trajectory = trajectories2.get(a);
					for(int i = 0; i < k_prime/m; i++){
						double yjm_element = 0;
						for(int j = 0; j < m_batchSize; j++)
							if(trajectory.get(m_batchSize*((i+1)*(d+1)-1)+j) )
								yjm_element += 1;
						
						yjm_element = yjm_element/m_batchSize;
						yjm.add(yjm_element);
					}
				}
			}
			
			
			double Ck = Ck(yjm, 0, yjm.size());
			// Accepts when the lag-one statistic is within its bound: for k_prime=1280 the factor
			// sqrt(1278/1638399) is about 0.028, times invPhi.
			if( Math.abs(Ck)<= (invPhi*Math.sqrt((k_prime-2.)/((double)k_prime*k_prime-1.)))){
				pass = true;
			}
			else{
				d++;
				// Spaced batch count, a multiple of m: n=1280, m=4, d=1 and batch size 1 give
				// floor(1280/8)*4=640.
				k_prime = (int) Math.floor((double)n/(m*(d+1)*m_batchSize))*m;// k must could be divided by m
				// Past d_max, the batch size grows by sqrt(2), rounded up (1 to 2 to 3 to 5), and
				// k shrinks by 10%. With k=1280 and m=4 this gives k=1152 and n=2304, so 1024 more
				// bits are simulated and the spacing search restarts.
				if(d>d_max){
					m_batchSize = (int) Math.ceil(m_batchSize*Math.sqrt(2.));
					k = (int) Math.ceil(0.9*k);
					k = (int) (Math.ceil((double)k/m)*m);
					
					int previousN = n;
					
					n = k*m_batchSize;
					
					this.simulate(n-previousN);
					
					d = 0;
					b ++;
					d_max = 10;
					if(debug)
						System.out.println("k="+k+",b="+b);
					pw.println("k="+k+",b="+b);
					
					yjm = new ArrayList<>();
					for(int i = 0; i < m; i++){
						trajectory = trajectories2.get(i);
						for(int a = 0; a < k/m; a++){
							double yjm_element = 0.0;
							for(int j = 0; j < m_batchSize; j++){
								if(trajectory.get(m_batchSize*a+j))
									yjm_element += 1;
							}
							yjm_element = yjm_element/m_batchSize;
							yjm.add(yjm_element);
						}
					}
					skewness = skewness(yjm, (int)(0.2*k), k);
					if( Math.abs(skewness)>0.5 )
						d_max = 3;
					
					k_prime = k;
				}
			}
		}
		// w is the number of bits the accepted spacing skips, used by step 4 as a warm-up offset
		// into each chain.
		int w = d*m_batchSize;
		// Undoes the 0.9 shrink of each batch-growth round: after one round, 1152 returns to 1280,
		// still a multiple of m.
		k_prime = (int) Math.ceil(k_prime*Math.pow(10./9., b));
		k_prime = (int) (Math.ceil((double)k_prime/m)*m);
		// If the bits on hand allow larger batches for k_prime, the batch size is raised so the
		// batches cover n.
		if( Math.floor((double)n/k_prime) > m_batchSize)
			m_batchSize = (int)Math.floor(n/k_prime);
		if(debug)
			System.out.println("Finish step 2, k_prime="+k_prime+",m_batchSize="+m_batchSize);
		pw.println("Finish step 2, k_prime="+k_prime+",m_batchSize="+m_batchSize+", extensions= "+ext_step2);
		//Finish step 2.
		
		//Step 3
		double[] estimator = thirdStep(m_batchSize, k_prime);
		if(debug)
			System.out.println("Finish step 3, varEstimator="+estimator[0]+", mean="+estimator[1]);
		pw.println("Finish step 3, varEstimator="+estimator[0]+", mean="+estimator[1]);
		//Finish step 3
		
		// Step 4
		double[] CI =	fourthStep(w, d, m_batchSize, k_prime, estimator);
		if(debug)
			System.out.println("Finish step 4, CI=["+CI[0]+","+CI[1]+"], mean="+CI[2]);
		pw.println("Finish step 4, CI=["+CI[0]+","+CI[1]+"],"+" mean="+CI[2]);
		//Finish step 4
		
		// Step 5
		if(precisionSet){
			pw.println("Starting step5...");
			double ciLow, ciHigh, ciMean;
			double hl, precision_cur;
			ciLow = CI[0];
			ciHigh = CI[1];
			ciMean= CI[2];
			// The interval is asymmetric, so the half-width is the larger distance from the mean.
			hl = Math.abs(ciLow - ciMean);
			if(hl<Math.abs(ciHigh - ciMean)){
				hl = Math.abs(ciHigh - ciMean);
			}
			double absolutePrecision;
			if(isRelative){
				// A relative precision is turned into an absolute target from the current mean,
				// and the target is recomputed after each round.
				absolutePrecision= ciMean*precision;
			}else
				absolutePrecision = precision;
			
			while(hl>absolutePrecision){
				ext_step5++;
				pw.println("Round "+ ext_step5+", precision and trajectory size before this round are "+hl+" and "+n+" respectively.");	
				precision_cur = hl;
				// Target batch count grows with the square of the half-width ratio. Above 1024,
				// the count is capped and the batch size grows instead, by the ratio k_star/k_prime
				// kept between 1.02 and 2: 2560/1024 gives 2, and 1500/1024 gives about 1.46.
				int k_star = (int) Math.ceil(k_prime*(Math.pow(precision_cur/absolutePrecision, 2.0)));
				// Example without the cap: a half-width twice the target gives k_star = 4*k_prime.
				if(k_star>1024){
					k_prime = 1024;
					m_batchSize = (int) Math.ceil(m_batchSize*mid(1.02, (double)k_star/k_prime, 2.0));
					//need to extend the sample size
				}else{
					k_prime = k_star;
				}
				k_prime = (int) (Math.ceil((double)k_prime/m)*m);
				// thirdStep simulates more bits when m_batchSize*k_prime exceeds n.
				estimator = thirdStep(m_batchSize, k_prime);
				CI = fourthStep(w, d, m_batchSize, k_prime, estimator);
				ciLow = CI[0];
				ciHigh = CI[1];
				ciMean = CI[2];
				if(isRelative)
					absolutePrecision = ciMean*precision;
				hl = Math.abs(ciLow-ciMean);
				if(hl<Math.abs(ciHigh - ciMean)){
					hl = Math.abs(ciHigh - ciMean);
				}
			}
			pw.println("Finish step 5, extensionNum="+ext_step5+", precision="+hl+", trajectory length="+n);
		}
		//Finish step 5
		double cpucost = (thread.getCurrentThreadCpuTime()-cpu)/1000000000.0;
		double timecost = (System.currentTimeMillis()-time)/1000.0;
		if(debug)
			System.out.println("The CI is ["+CI[0]+","+CI[1]+"], mean="+CI[2]);
		pw.println("Skart algorithm is finished. Time cost is "+ timecost +"."
				+"\nThe CI is ["+CI[0]+","+CI[1]+"], mean="+CI[2]+".\n");
		
		pw.close();
		// traIndex[0] counts evaluated bits per chain, and n_gelman adds the discarded burn-in.
		return new double[]{CI[0], CI[1], CI[2], m*(traIndex[0]+n_gelman), cpucost, timecost, ext_step2, ext_step5};
	}
	
	/**
	 * Splits N steps over the chains plus one spare each: N=1024 and m=4 give 257 steps per chain.
	 * Only usable after runConverge has created the pool and task.
	 */
	public void simulate(int N) throws Exception{
		int extentionPerChain = (int) Math.ceil((double)N/m)+1;
		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories1.size()-1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extentionPerChain);
		this.pool.invoke(parallelSimulate);
	}
	
	@Override
	public void updateTransition(StateBit current, int para) {
		if(convergeRun){
			boolean eva = evaluateState(current);
			this.trajectories2.get(para).set(this.traIndex[para], eva);
			this.traIndex[para]++;
		}else
			this.trajectories1.get(para).add(current);
	}
	
	/**
	 * True when all nodes in positiveIndex are set and all in negativeIndex are clear. A null or
	 * empty list imposes nothing.
	 */
	public boolean evaluateState(StateBit st){
		if(positiveIndex != null){
			for(int i=0; i<positiveIndex.size(); i++)
				if(!st.get(positiveIndex.get(i))) return false;	
		}
		if(negativeIndex != null){
			for(int i=0; i<negativeIndex.size(); i++)
				if(st.get(negativeIndex.get(i))) return false;
			return true;
		}else
			return true;
	}
	public double mean(List<Double> yjm, int start, int end){
		double total = 0.;
		for(int i = start; i<end; i++)
			total += yjm.get(i);
		// An empty range gives 0/0, which is NaN.
		return total/(end-start);
	}
	
	public double variance(List<Double> yjm, int start, int end) throws Exception{
		double mean = this.mean(yjm, start, end);
		return this.variance(yjm, start, end, mean);
	}
	
	/**
	 * Sample variance with divisor count-1 over yjm[start, end).
	 */
	public double variance(List<Double> yjm, int start, int end, double mean) throws Exception{
		if(start>end || start<0)
			throw new Exception("start index should be smaller than end index");
			
		double total = 0.;
		for(int i = start; i < end; i++)
			total += ( ( yjm.get(i)-mean )*( yjm.get(i)-mean ) );
		return total/(end - start - 1);			
	}
	
	public double skewness(List<Double> yjm, int start, int end) throws Exception{
		double mean = this.mean(yjm, start, end);
		double variance = this.variance(yjm, start, end, mean);
		return this.skewness(yjm, start, end, variance, mean);
	}
	
	/**
	 * Takes the variance, not the standard deviation, and scales the third central moment by
	 * l/((l-1)(l-2)) times variance^1.5.
	 */
	public double skewness(List<Double> yjm, int start, int end, double variance, 
			double mean) throws Exception{
		double total = 0.;
		double l = end-start;
		for(int i = start; i < end; i++)
			total += ( ( yjm.get(i)-mean )*( yjm.get(i)-mean )*( yjm.get(i)-mean ) );
		return total*l/((l-1.)*(l-2.)*Math.pow(variance, 1.5));
	}
	
	/**
	 * One minus the sum of squared successive differences over twice the sum of squared
	 * deviations. The loop stops one short, so the last deviation is added afterwards.
	 */
	public double Ck(List<Double> yjm, int start, int end){
		double mean = this.mean(yjm, start, end);
		double total1 = 0., total2 = 0.;
		for(int i = start; i < end-1; i++){
			total1 += Math.pow( yjm.get(i+1)-yjm.get(i), 2 );
			total2 += Math.pow( yjm.get(i)-mean, 2 );
		}
		total2 += Math.pow( yjm.get(end-1)-mean, 2 );
		return 1-total1/(2*total2);
	}
	
	/**
	 * Lag-one autocorrelation over the whole list, normalised by (size-1) times the sample
	 * variance. It is only called with start 0 and end size.
	 */
	public double phiym(List<Double> yjm, int start, int end) throws Exception{
		int k_prime = yjm.size();
		double total = 0.;
		double mean = this.mean(yjm, start, end);
		double variance = this.variance(yjm, start, end);
		for(int i = 0; i < k_prime-1; i++)
			total += (( yjm.get(i)-mean )*(yjm.get(i+1)-mean));
		return total/((k_prime-1)*variance);
	}
	
	public double Gr(double r, double skewnessSample, double sVariance, int k_doubleprime){
		// For small beta, cbrt(1+6*beta*r) is about 1+2*beta*r, so the result tends to r and the
		// interval tends to a plain t interval.
		double beta = skewnessSample/(6*Math.sqrt(k_doubleprime));
		return (Math.cbrt(1 + 6*beta*(r-beta))-1)/(2*beta);
	}
	
	/**
	 * Clamps x into [a, b]: mid(1.02, 2.5, 2.0) is 2.0.
	 */
	public double mid(double a, double x, double b){
		if(x<a) return a;
		else if(x>b) return b;
		else return x;
	}

	/**
	 * Batches here are consecutive from each chain's first bit, k_prime/m per chain. Returns
	 * {variance estimate of the mean, mean}.
	 */
	private double[] thirdStep(int m_batchSize, int k_prime) throws Exception{
		int previousN = n;
		//n = max{n, curN}
		if(m_batchSize*k_prime>n){
			n = m_batchSize*k_prime;
			this.simulate(n-previousN);
		}
		
		//get all new <yjm>, index 1 denotes true, 0 denotes false
		List<Double> yjm = new ArrayList<>();
		System.gc();
		for(int a = 0; a < m; a++){
			trajectory = this.trajectories2.get(a);
			for(int i = 0; i < k_prime/m; i++){
				double yjm_element = 0;
				for(int j = 0; j < m_batchSize; j++)
					if(trajectory.get(m_batchSize*(i)+j))
						yjm_element += 1;
				yjm_element = yjm_element/m_batchSize;
				yjm.add(yjm_element);
			}
		}
		
		double mean = this.mean(yjm, 0, yjm.size());
		double phiym = this.phiym(yjm, 0, yjm.size());
		// Inflates the variance by (1+phi)/(1-phi) for lag-one correlation: phi=0.5 triples it.
		double A = (1+phiym)/(1-phiym);
		double varEstimator = A*variance(yjm, 0, yjm.size())/k_prime;
		return new double[]{varEstimator, mean};
	}
	
	private double[] fourthStep(int w, int d, int m_batchSize, int k_prime, double[] estimator) throws Exception{
		
		// Spacing in batches that covers the w skipped bits. k_doubleprime counts spaced batches
		// as a multiple of m: k_prime=1280, m=4 and d_prime=1 give (1+floor(319/2))*4=640.
		int d_prime = (int) (Math.ceil((double)w/m_batchSize));
		int k_doubleprime = (1+(int) Math.floor((k_prime/m-1)/(d_prime+1)))*m;// k_doubleprime must be divide by m
		List<Double> yjm = new ArrayList<>();
		System.gc();
		for(int a = 0; a < m; a++){
			trajectory = trajectories2.get(a);
			for(int i = 0; i < k_doubleprime/m; i++){
				double yjm_element = 0;
				for(int j = 0; j < m_batchSize; j++)
					if(trajectory.get(w+m_batchSize*(i*(d_prime+1))+j))
						yjm_element += 1;
				yjm_element = yjm_element/m_batchSize;
				yjm.add(yjm_element);
			}
		}
		
		// calculate the skewness
		double sVariance = Math.sqrt(variance(yjm, 0, yjm.size()));
		double skewnessSample = skewness(yjm, 0, yjm.size());
				
		// Quantiles come from a t distribution with k_doubleprime-1 degrees of freedom,
		// transformed by Gr to account for the sample skewness.
		StudentsT studentT = new StudentsT(k_doubleprime-1);
		if(alpha<ZERO){
			System.out.println("Alpha value is not set, using defalut value 0.05");
			alpha = 0.05;
		}
		if(debug)
			System.out.println("m_batchSize="+m_batchSize+",k="+k_doubleprime+",n="+n+",d="+d);
		double left = studentT.inverseCdf(1-alpha/2);
		double right = studentT.inverseCdf(alpha/2);
		
		// Subtracting Gr at the upper quantile gives the lower bound, and at the lower quantile
		// the upper bound.
		double CI_bottom = estimator[1] - Gr(left, skewnessSample,sVariance,k_doubleprime)*Math.sqrt(estimator[0]);
		double CI_top = estimator[1] - Gr(right, skewnessSample,sVariance,k_doubleprime)*Math.sqrt(estimator[0]);
		
		return new double[]{CI_bottom, CI_top, estimator[1]};
	}
		
		
	public static void main(String[] args) throws Exception{
		// Runs the parallel estimator with 4 chains on a sample model and property, then the
		// sequential SkartPBN on the same input, printing both results.
		BitSetPBNIO io = new BitSetPBNIO();
		BitSetPBN pbn = io.loadPBN("model/PBN_100-20141010-sparse-26.txt");
		SkartPBNParallel skart = new SkartPBNParallel(pbn);
		skart.setM(4);
		skart.setExpressions("model/property_2.txt");

		skart.setPrecision(1.e-4);		
		skart.setAlpha(0.05);
		long start = System.nanoTime();
		double[] re = skart.run();
		System.out.println("Time cost:" + ((System.nanoTime()-start)/1000000000.0));
		System.out.println("the CI low value\t the CI high value\t the average value\t the sample size\t the CPU time cost\t the time cost");
		System.out.println(re[0]+"\t"+re[1]+"\t\t"+re[2]+"\t\t"+re[3]+"\t\t"+re[4]+"\t\t"+re[5]);
		
		
		SkartPBN skart2 = new SkartPBN(pbn);
		skart2.setAlpha(0.05);
		skart2.setExpressions("model/property_2.txt");
		skart2.setPrecision(1.e-4);	
		re = skart2.run();
		System.out.println(re[0]+"\t"+re[1]+"\t\t"+re[2]+"\t\t"+re[3]+"\t\t"+re[4]+"\t\t"+re[5]);
	}
}
