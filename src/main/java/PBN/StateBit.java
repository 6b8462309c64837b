package PBN;

import cern.colt.bitvector.BitVector;

/**
 * One state of a PBN: bit i holds the value of node i.
 */
public class StateBit extends BitVector {

	public StateBit(int n){
		super(n);
	}

	/** The number of nodes. */
	public int getN(){
		return size();
	}

	/**
	 * As BitVector's, but the range may be wider than 64 bits: the value then fills the lowest 64
	 * bits of the range and the bits above are cleared.
	 */
	@Override
	public void putLongFromTo(long value, int from, int to){
		if(to - from + 1 > 64){
			// The bits above the first 64 are cleared rather than left alone. A StateBit reused
			// for many values, as GaussSeidel does, then holds no bits from an earlier value.
			replaceFromToWith(from + 64, to, false);
			to = from + 63;
		}
		super.putLongFromTo(value, from, to);
	}

	/**
	 * Bits from..to read as one binary number, bit from the least significant.
	 */
	public double getDoubleValue(int from, int to){
		double value = 0.0;
		// The result is a double, so a range wider than 64 bits still gets a value, though past 53
		// bits it is rounded.
		for(int i = to; i >= from; i--)
			value = 2.0 * value + (getQuick(i) ? 1.0 : 0.0);
		return value;
	}
}
