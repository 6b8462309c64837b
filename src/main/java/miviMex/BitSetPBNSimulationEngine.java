package miviMex;

import PBN.BitSetPBN;
import PBN.StateBit;

import functionLib.RandomProvider;

import java.util.Random;

/**
 * Simulates the Markov chain of a PBN. One step: every node flips independently with the
 * perturbation probability; if at least one flipped, that is the next state. Otherwise every node
 * picks one of its functions by its selection probability and all nodes update at once from the
 * current state. Functions are drawn by Walker's alias method, from one table over the joint
 * choices of all nodes while there are at most MAX_GLOBAL_ALIAS of them, else from one table per
 * node. One engine serves all chains at once, so simulate keeps no per-call state in fields.
 */
public class BitSetPBNSimulationEngine {
	/** The largest number of joint function choices that the global alias table covers. */
	private static final long MAX_GLOBAL_ALIAS = 1 << 16;

	private final BitSetPBN pbn;
	private final MiviMex callback;
	private final Random random = RandomProvider.getInstance().getRandom();
	private final int[] functionCount;
	private final Alias[] nodeAlias;
	private final Alias globalAlias;
	/**
	 * Read on every step, so set it before any chain runs.
	 */
	private boolean disableGlobalAlias = false;

	public BitSetPBNSimulationEngine(BitSetPBN pbn, MiviMex callback){
		this.pbn = pbn;
		this.callback = callback;
		int n = pbn.getN();
		functionCount = new int[n];
		nodeAlias = new Alias[n];
		long joint = 1;
		for(int i = 0; i < n; i++){
			functionCount[i] = pbn.getProbabilities(i).length;
			nodeAlias[i] = new Alias(pbn.getProbabilities(i));
			// The product is capped at MAX_GLOBAL_ALIAS + 1, so it cannot overflow however many
			// nodes there are. Function counts 2 and 3 give 6.
			joint = Math.min(joint * functionCount[i], MAX_GLOBAL_ALIAS + 1);
		}
		if(joint > MAX_GLOBAL_ALIAS){
			globalAlias = null;
			return;
		}
		// weight of joint choice j: node i takes function (j / product of the counts before i)
		// mod its count
		double[] weights = new double[(int) joint];
		// This is a mixed-radix decoding. With counts {2, 3} and j = 5, node 0 takes 5 % 2 = 1 and
		// node 1 takes (5 / 2) % 3 = 2.
		for(int j = 0; j < weights.length; j++){
			int rest = j;
			weights[j] = 1.0;
			for(int i = 0; i < n; i++){
				weights[j] *= pbn.getProbabilities(i)[rest % functionCount[i]];
				rest /= functionCount[i];
			}
		}
		globalAlias = new Alias(weights);
	}

	public void setDisableGlobalAlias(boolean dis){
		this.disableGlobalAlias = dis;
	}

	public StateBit simulate(long steps, StateBit initial){
		return simulate(steps, initial, 0);
	}

	/**
	 * Runs steps steps from initial, reports each new state under chain, and returns the last.
	 */
	public StateBit simulate(long steps, StateBit initial, int chain){
		StateBit current = initial;
		for(long s = 0; s < steps; s++){
			current = next(current);
			callback.updateTransition(current, chain);
		}
		return current;
	}

	private StateBit next(StateBit st){
		int n = pbn.getN();
		double p = pbn.getPerturbation();
		// gap counts the nodes that do not flip before the first flip. flip < n means at least one
		// node flips, and then the functions are not applied at all.
		int flip = gap(p, n);
		if(flip < n){
			// The clone leaves st unchanged, so every reported state is a separate object.
			StateBit next = (StateBit) st.clone();
			// After each flip, the next flip is 1 + gap nodes further on, so each node flips with
			// probability p independently.
			for(; flip < n; flip += 1 + gap(p, n))
				next.putQuick(flip, !st.getQuick(flip));
			return next;
		}
		// Every node reads st, not next, so all nodes update at once from the old state.
		StateBit next = new StateBit(n);
		boolean global = globalAlias != null && !disableGlobalAlias;
		// One draw picks every node's function, decoded in the same mixed radix as the weights.
		int joint = global ? globalAlias.draw(random) : 0;
		for(int i = 0; i < n; i++){
			int f;
			if(global){
				f = joint % functionCount[i];
				joint /= functionCount[i];
			} else
				f = nodeAlias[i].draw(random);
			next.putQuick(i, pbn.evaluate(i, f, st));
		}
		return next;
	}

	/**
	 * The number of nodes before the next one that flips, at most n: each node flips
	 * independently with probability p.
	 */
	private int gap(double p, int n){
		if(p <= 0.0)
			return n;
		// This samples a geometric count by inversion. 1 - nextDouble lies in (0, 1], so the log
		// is finite. With p = 0.1 and 1 - u = 0.5, ln 0.5 / ln 0.9 = 6.58, so 6 nodes are skipped.
		return (int) Math.min(n, Math.floor(Math.log(1.0 - random.nextDouble()) / Math.log(1.0 - p)));
	}

	/**
	 * Walker's alias table: draws index i with probability weights[i] / sum of weights.
	 */
	private static class Alias {
		private final double[] prob;
		private final int[] alias;

		Alias(double[] weights){
			int k = weights.length;
			prob = new double[k];
			alias = new int[k];
			double sum = 0.0;
			for(double w : weights)
				sum += w;
			double[] scaled = new double[k];
			int[] small = new int[k], large = new int[k];
			int ns = 0, nl = 0;
			for(int i = 0; i < k; i++){
				// Weights are scaled to average 1. Weights {1, 3} scale to {0.5, 1.5}.
				scaled[i] = weights[i] * k / sum;
				if(scaled[i] < 1.0)
					small[ns++] = i;
				else
					large[nl++] = i;
			}
			while(ns > 0 && nl > 0){
				int s = small[--ns], l = large[--nl];
				prob[s] = scaled[s];
				alias[s] = l;
				// The large column gives up what the small one lacks. In the {0.5, 1.5} case,
				// column 0 gets prob 0.5 and alias 1, and column 1 is left at 1.0.
				scaled[l] -= 1.0 - scaled[s];
				if(scaled[l] < 1.0)
					small[ns++] = l;
				else
					large[nl++] = l;
			}
			// what is left is 1 up to rounding
			while(nl > 0)
				prob[large[--nl]] = 1.0;
			while(ns > 0)
				prob[small[--ns]] = 1.0;
		}

		int draw(Random random){
			// one uniform draw picks the column and decides between it and its alias
			double u = random.nextDouble() * prob.length;
			int i = (int) u;
			// The fractional part of u decides between the column and its alias. Drawing 0 from
			// {1, 3} has probability 0.5 × 0.5 = 0.25.
			return u - i < prob[i] ? i : alias[i];
		}
	}
}
