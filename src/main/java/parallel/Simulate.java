/*
 * Splits the chain index range recursively in half as a fork/join task until one chain is left,
 * then advances that chain through the shared engine and writes its last state back into its slot
 * of initialState. The halves never overlap, so each leaf writes a different slot of the shared
 * array. The engine passes the chain index with every new state to its callback. The range needs
 * minIndex <= maxIndex.
 */
package parallel;

import PBN.StateBit;

import java.util.List;
import java.util.concurrent.RecursiveAction;

import miviMex.BitSetPBNSimulationEngine;

/**
 * Advances chains minIndex..maxIndex by steps steps each, in parallel: chain i continues from
 * initialState[i], which then holds its last state.
 */
public class Simulate extends RecursiveAction {
	private final List<List> trajectories;
	private long steps;
	private int minIndex, maxIndex;
	private final BitSetPBNSimulationEngine engine;
	private final StateBit[] initialState;

	public Simulate(List<List> trajectories, long steps, int minIndex, int maxIndex,
			BitSetPBNSimulationEngine engine, StateBit[] initialState){
		this.trajectories = trajectories;
		this.steps = steps;
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		this.engine = engine;
		this.initialState = initialState;
	}

	public void setMinIndex(int minIndex){
		this.minIndex = minIndex;
	}

	public void setMaxIndex(int maxIndex){
		this.maxIndex = maxIndex;
	}

	public void setSteps(long steps){
		this.steps = steps;
	}

	@Override
	protected void compute(){
		if(minIndex == maxIndex){
			// A leaf replaces the chain's start with its last state, so running the task again
			// continues each chain where it stopped.
			initialState[minIndex] = engine.simulate(steps, initialState[minIndex], minIndex);
			return;
		}
		// Example: chains 0..4 split into 0..2 and 3..4, then 0..1 and 2, and so on; invokeAll
		// returns once both halves are done.
		int middle = (minIndex + maxIndex) / 2;
		invokeAll(new Simulate(trajectories, steps, minIndex, middle, engine, initialState),
				new Simulate(trajectories, steps, middle + 1, maxIndex, engine, initialState));
	}
}
