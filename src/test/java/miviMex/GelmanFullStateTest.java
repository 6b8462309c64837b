/*
 * Tests the single-threaded Gelman estimator on the same network and property: the estimate within
 * 0.02 of the exact value, the printed statistic, a fixed argument to computeSteadyStateFixedN,
 * k-step runs and the whole distribution. It also covers a network where node 1 is never 1, the
 * PSRF plot, and the error thrown when the requested length is below the samples already counted.
 */
package miviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PBN.BitSetPBN;

import org.junit.Test;

public class GelmanFullStateTest {
	private final BitSetPBN pbn = TestSupport.load(TestSupport.NET3);
	private final String property = TestSupport.file("0\n2\n");
	private final double exact = TestSupport.exact(pbn, property);

	/**
	 * Needed because the field initializers throw checked exceptions.
	 */
	public GelmanFullStateTest() throws Exception{
	}

	private GelmanFullState estimator() throws Exception{
		GelmanFullState gelman = new GelmanFullState(pbn);
		gelman.setExpressions(property);
		gelman.setParameters(0.01, 0.95);
		gelman.setM(3);
		return gelman;
	}

	@Test
	public void estimatesTheSteadyStateProbability() throws Exception{
		GelmanFullState gelman = estimator();
		double[] result = gelman.computeSteadyState();
		assertEquals(exact, result[0], 0.02);
		assertTrue(result[1] > 0);
		String statistic = TestSupport.captureOut(gelman::printStatistic);
		assertTrue(statistic, statistic.startsWith("m=3, n="));
	}

	@Test
	public void estimatesWithAFixedBurnIn() throws Exception{
		// With the fixed argument 100 the estimate must still lie within 0.02 of the exact value.
		assertEquals(exact, estimator().computeSteadyStateFixedN(100)[0], 0.02);
	}

	@Test
	public void estimatesWithKstep() throws Exception{
		GelmanFullState gelman = estimator();
		gelman.setKstep(2);
		assertEquals(exact, gelman.computeSteadyState()[0], 0.02);
	}

	@Test
	public void computesTheWholeDistribution() throws Exception{
		TestSupport.checkDistribution(pbn, estimator().computeDistribution());
	}

	@Test(timeout = 60000)
	public void givesUnreachedStatesZero() throws Exception{
		GelmanFullState gelman = new GelmanFullState(TestSupport.load(TestSupport.NODE_ONE_NEVER));
		gelman.setParameters(0.01, 0.95);
		gelman.setM(3);
		double[][] distribution = gelman.computeDistribution();
		// States are indexed x0 + 2 x1: states 2 and 3 have node 1 at 1 and must be zero, and node
		// 0 splits evenly between 0 and 1.
		double[] expected = {0.5, 0.5, 0, 0};
		for(int x = 0; x < 4; x++)
			assertEquals("state " + x, expected[x], distribution[x][0], 0.02);
	}

	@Test
	public void plotsThePsrf() throws Exception{
		GelmanFullState gelman = estimator();
		TestSupport.checkPlot(gelman, gelman::runPlot);
	}

	@Test
	public void refusesALengthBelowTheCountedSamples() throws Exception{
		GelmanFullState gelman = estimator();
		gelman.computeSteadyState();
		// After a full run, calAlphaBeta with length 1 must throw this exact message, since more
		// samples than that have already been counted.
		TestSupport.checkThrows("The number of processed samples is bigger than the length. No need to recompute.",
				() -> gelman.calAlphaBeta(1, true));
	}
}
