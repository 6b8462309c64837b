package miviMex;

import PBN.StateBit;

/**
 * Base of the estimators: the simulation engine calls updateTransition with every new state of
 * chain para.
 */
public abstract class MiviMex {
	/**
	 * para is the chain index passed to simulate. Chains run in parallel on one engine call this
	 * concurrently.
	 */
	public abstract void updateTransition(StateBit st, int para);
}
