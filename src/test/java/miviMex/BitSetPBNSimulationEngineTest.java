/*
 * Checks one step from state 00 against the exact transition probabilities, both with the global
 * alias table and with the per-node tables. It also checks that simulate reports every step under
 * the given chain index and returns the state it reported last.
 */
package miviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import PBN.BitSetPBN;
import PBN.StateBit;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BitSetPBNSimulationEngineTest {

	@Test
	public void stepsWithTheTransitionProbabilities() throws Exception{
		BitSetPBN pbn = TestSupport.load("src/test/resources/two-nodes.txt");
		// from 00: the functions give x0 = 1 with 0.3 and x1 = 1 with 0.4, after no flip (0.81);
		// each single flip has 0.09 and the double flip 0.01. Index x0 + 2 x1.
		double[] expected = {0.81 * 0.7 * 0.6, 0.81 * 0.3 * 0.6 + 0.09, 0.81 * 0.7 * 0.4 + 0.09, 0.81 * 0.3 * 0.4 + 0.01};
		List<Integer> chains = new ArrayList<Integer>();
		List<StateBit> reported = new ArrayList<StateBit>();
		MiviMex recorder = new MiviMex(){
			public void updateTransition(StateBit st, int para){
				chains.add(para);
				reported.add(st);
			}
		};
		// Both draw paths must give the same distribution. With 200000 draws a frequency near 0.5
		// has a standard deviation of about 0.0011, so 0.006 is about five of them.
		for(boolean disableGlobalAlias : new boolean[]{false, true}){
			BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn, recorder);
			engine.setDisableGlobalAlias(disableGlobalAlias);
			int draws = 200000;
			double[] frequency = new double[4];
			for(int k = 0; k < draws; k++)
				frequency[(int) engine.simulate(1, new StateBit(2)).getLongFromTo(0, 1)] += 1.0 / draws;
			for(int y = 0; y < 4; y++)
				assertEquals("state " + y, expected[y], frequency[y], 0.006);
		}
		chains.clear();
		reported.clear();
		// Three steps under chain 5: the recorder must see 5 three times, and the returned state
		// must be the very object it saw last.
		StateBit last = new BitSetPBNSimulationEngine(pbn, recorder).simulate(3L, new StateBit(2), 5);
		assertEquals(List.of(5, 5, 5), chains);
		assertSame(last, reported.get(2));
	}
}
