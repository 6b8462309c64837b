package miviMex;

import PBN.BitSetPBN;
import PBN.StateBit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exact steady-state probability: the stationary distribution of the PBN's Markov chain (the step
 * that BitSetPBNSimulationEngine simulates) by Gauss-Seidel iteration over all 2^n states, so only
 * for small networks. State x has node i's value in bit i of x.
 */
public class GaussSeidel {
	/**
	 * This is the largest change of any state's probability relative to its new value, per sweep.
	 */
	private static final double TOLERANCE = 1e-12;
	private BitSetPBN pbn;
	private List<Integer> positiveIndex, negativeIndex;
	private double[] distribution;

	public GaussSeidel(BitSetPBN pbn){
		this.pbn = pbn;
	}

	/**
	 * The property file of setExpressions: the first line lists the nodes that must be 1, the
	 * second those that must be 0; negative numbers are skipped.
	 */
	public void setProperty(String file) throws IOException{
		List<String> lines = Files.readAllLines(Paths.get(file));
		// The file needs at least two lines. A line of only -1 gives an empty list, because
		// negative numbers are skipped.
		positiveIndex = indexes(lines.get(0));
		negativeIndex = indexes(lines.get(1));
	}

	private static List<Integer> indexes(String line){
		List<Integer> result = new ArrayList<Integer>();
		for(String token : line.trim().split(" +"))
			if(!token.isEmpty() && Integer.parseInt(token) >= 0)
				result.add(Integer.parseInt(token));
		return result;
	}

	public void run(){
		int n = pbn.getN();
		// toState holds 4^n doubles. n = 10 already needs about 8 MB.
		int size = 1 << n;
		double p = pbn.getPerturbation();
		// This is the chance that no node flips, the only case in which the functions apply. n = 2
		// and p = 0.1 give 0.81.
		double noPerturbation = Math.pow(1 - p, n);
		// toState[y][x]: the probability of a step from x to y
		double[][] toState = new double[size][size];
		double[] one = new double[n];
		StateBit st = new StateBit(n);
		for(int x = 0; x < size; x++){
			st.putLongFromTo(x, 0, n - 1);
			// the probability that node i is 1 after the functions are applied to x
			for(int i = 0; i < n; i++){
				double[] probabilities = pbn.getProbabilities(i);
				one[i] = 0.0;
				for(int f = 0; f < probabilities.length; f++)
					if(pbn.evaluate(i, f, st))
						one[i] += probabilities[f];
			}
			for(int y = 0; y < size; y++){
				double functions = noPerturbation;
				for(int i = 0; i < n; i++)
					functions *= ((y >> i) & 1) == 1 ? one[i] : 1 - one[i];
				int flips = Integer.bitCount(x ^ y);
				// A flip pattern is exactly x ^ y. With n = 2 and p = 0.1, one flip has 0.1 × 0.9
				// = 0.09. Zero flips adds nothing, since no flip means the functions apply.
				toState[y][x] = functions + (flips == 0 ? 0.0 : Math.pow(p, flips) * Math.pow(1 - p, n - flips));
			}
		}
		distribution = new double[size];
		Arrays.fill(distribution, 1.0 / size);
		double change = 1.0;
		// until no state's probability changes by more than TOLERANCE of itself in one sweep
		while(change > TOLERANCE){
			// distribution is updated in place during the sweep, so later states already use this
			// sweep's values. The copy keeps the old ones for the change test.
			double[] previous = distribution.clone();
			change = 0.0;
			double total = 0.0;
			for(int y = 0; y < size; y++){
				double sum = 0.0;
				for(int x = 0; x < size; x++)
					if(x != y)
						sum += distribution[x] * toState[y][x];
				// This solves the balance equation of state y for its own probability. It requires
				// toState[y][y] < 1.
				distribution[y] = sum / (1 - toState[y][y]);
				total += distribution[y];
			}
			for(int y = 0; y < size; y++){
				// The balance equations fix the distribution only up to a factor, so every sweep
				// scales it back to sum 1.
				distribution[y] /= total;
				change = Math.max(change, Math.abs(distribution[y] - previous[y]) / distribution[y]);
			}
		}
	}

	/** The stationary probability of the states that meet the property. */
	public double getProbability(){
		double probability = 0.0;
		for(int x = 0; x < distribution.length; x++){
			boolean meets = true;
			for(int i : positiveIndex)
				meets &= ((x >> i) & 1) == 1;
			for(int i : negativeIndex)
				meets &= ((x >> i) & 1) == 0;
			if(meets)
				probability += distribution[x];
		}
		return probability;
	}
}
