/*
 * Loads the two-node test network and checks its node count, its perturbation, its selection
 * probabilities and the truth tables of all four functions in every state.
 */
package PBN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitSetPBNIOTest {

	@Test
	public void readsTheNetworkTheFileDescribes() throws Exception{
		BitSetPBN pbn = new BitSetPBNIO().loadPBN("src/test/resources/two-nodes.txt");
		assertEquals(2, pbn.getN());
		assertEquals(0.1, pbn.getPerturbation(), 0.0);
		assertArrayEquals(new double[]{0.3, 0.7}, pbn.getProbabilities(0), 0.0);
		assertArrayEquals(new double[]{0.6, 0.4}, pbn.getProbabilities(1), 0.0);
		StateBit state = new StateBit(2);
		// x runs over all four states with node 0 in bit 0. Node 0's two functions are the
		// constants 1 and 0, and node 1's copy and negate node 0.
		for(int x = 0; x < 4; x++){
			state.putLongFromTo(x, 0, 1);
			boolean x0 = (x & 1) == 1;
			assertEquals(true, pbn.evaluate(0, 0, state));
			assertEquals(false, pbn.evaluate(0, 1, state));
			assertEquals(x0, pbn.evaluate(1, 0, state));
			assertEquals(!x0, pbn.evaluate(1, 1, state));
		}
	}
}
