package miviMex;

import PBN.BitSetPBN;

/**
 * The Skart estimator with its default number of chains, 10.
 */
public class SkartPBN extends SkartPBNParallel {
	public SkartPBN(BitSetPBN pbn){
		super(pbn);
		// setM is called after super(pbn), so m is 10 unless a caller changes it later.
		setM(10);
	}
}
