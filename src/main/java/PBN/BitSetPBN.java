package PBN;

import cern.colt.bitvector.BitVector;

/**
 * A probabilistic Boolean network: n nodes, a perturbation probability, and for each node one or
 * more predictor functions, each with its input nodes, its truth table and its selection
 * probability.
 */
public class BitSetPBN {
	private final int n;
	private final double perturbation;
	/** inputs[node][function]: the input nodes of the function */
	private final int[][][] inputs;
	/** truthTables[node][function][j]: the output when the inputs, read as a binary number with
	 * the first input the least significant bit, equal j */
	private final boolean[][][] truthTables;
	/** probabilities[node][function]: the selection probability, summing to 1 for each node */
	private final double[][] probabilities;

	/**
	 * The arrays are kept as given. Each node needs as many entries in inputs, truthTables and
	 * probabilities as it has functions.
	 */
	public BitSetPBN(int n, double perturbation, int[][][] inputs, boolean[][][] truthTables,
			double[][] probabilities){
		this.n = n;
		this.perturbation = perturbation;
		this.inputs = inputs;
		this.truthTables = truthTables;
		this.probabilities = probabilities;
	}

	public int getN(){
		return n;
	}

	public double getPerturbation(){
		return perturbation;
	}

	/** The selection probabilities of the node's functions. */
	public double[] getProbabilities(int node){
		// This is the stored array itself, not a copy, so callers must not change it.
		return probabilities[node];
	}

	/**
	 * The value that function f of the node gives the node in the next state.
	 */
	public boolean evaluate(int node, int f, BitVector state){
		int[] in = inputs[node][f];
		int index = 0;
		// Horner's rule from the last input down, so the first input becomes the least significant
		// bit: inputs {3, 5} with node 3 at 1 and node 5 at 0 give index 1.
		for(int j = in.length - 1; j >= 0; j--)
			index = 2 * index + (state.getQuick(in[j]) ? 1 : 0);
		return truthTables[node][f][index];
	}
}
