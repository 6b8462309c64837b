/*
 * Tests that TwostateMultiPropertyParallel estimates several properties of a loaded network within
 * 0.02 of exact values, under the default settings, the max-priority extension policy and a k-step
 * of 2. estimator() builds the shared configuration and checkEstimates() checks the result. Other
 * tests cover degenerate properties, long convergence runs, plotting, quick simulation and errors
 * raised for bad call order or input.
 */
package miviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PBN.BitSetPBN;

import org.junit.Test;

public class TwostateMultiPropertyParallelTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so the network and the exact values are
	 * rebuilt for every test.
	 */
	private final BitSetPBN pbn = TestSupport.load(TestSupport.NET3);
	private final double[] exact = {TestSupport.exact(pbn, TestSupport.file("0\n2\n")),
			TestSupport.exact(pbn, TestSupport.file("1 2\n-1\n"))};
	/**
	 * These two properties, joined in the same order as in exact, make column i of the result line
	 * up with exact[i].
	 */
	private final String properties = TestSupport.file("0\n2\n1 2\n-1\n");

	/**
	 * Declares Exception because the field initializers call TestSupport methods that can throw
	 * checked exceptions.
	 */
	public TwostateMultiPropertyParallelTest() throws Exception{
	}

	private TwostateMultiPropertyParallel estimator() throws Exception{
		TwostateMultiPropertyParallel twostate = new TwostateMultiPropertyParallel(pbn);
		twostate.setLogFile(TestSupport.file(""));
		twostate.setExpressions(properties);
		twostate.setParameters(0.01, 0.95);
		// Three chains, the same count that runsAQuickSimulation expects from checkChains.
		twostate.setM(3);
		return twostate;
	}

	private void checkEstimates(TwostateMultiPropertyParallel twostate) throws Exception{
		double[][] result = twostate.computeSteadyState();
		// Row 0 holds the estimates; rows 1 and 2 must be ordered so that row 1 is never above row
		// 2.
		assertEquals(3, result.length);
		for(int i = 0; i < exact.length; i++){
			assertEquals("property " + i, exact[i], result[0][i], 0.02);
			assertTrue(result[1][i] <= result[2][i]);
		}
	}

	@Test
	public void estimatesEveryProperty() throws Exception{
		checkEstimates(estimator());
	}

	@Test
	public void estimatesWithTheMaxPriorityPolicy() throws Exception{
		TwostateMultiPropertyParallel twostate = estimator();
		twostate.setExtensionPolicy(TwostateMultiPropertyParallel.maxPriority);
		checkEstimates(twostate);
	}

	@Test
	public void estimatesWithKstep() throws Exception{
		TwostateMultiPropertyParallel twostate = estimator();
		twostate.setKstep(2);
		checkEstimates(twostate);
	}

	/**
	 * Fails the test instead of letting it hang if this estimate does not finish within 60
	 * seconds.
	 */
	@Test(timeout = 60000)
	public void estimatesPropertiesNeverAndAlwaysMet() throws Exception{
		TwostateMultiPropertyParallel twostate = new TwostateMultiPropertyParallel(TestSupport.load(TestSupport.NODE_ONE_NEVER));
		twostate.setLogFile(TestSupport.file(""));
		twostate.setExpressions(TestSupport.file("1\n-1\n-1\n1\n"));
		twostate.setParameters(0.01, 0.95);
		twostate.setM(3);
		double[][] result = twostate.computeSteadyState();
		// Zero tolerance: the first property must come out as exactly 0 and the second as exactly
		// 1.
		assertEquals(0.0, result[0][0], 0.0);
		assertEquals(1.0, result[0][1], 0.0);
	}

	@Test
	public void convergesWhenTheChainsOutgrowTheRecord() throws Exception{
		// attractors 00, 11 and the cycle 01-10, left only by perturbation: the chains need n above 30000,
		// so 2n passes the 60000 states a trajectory first keeps
		TwostateMultiPropertyParallel twostate = new TwostateMultiPropertyParallel(
				TestSupport.load(TestSupport.file("2 0.005\n0 1 1 : 01\n1 1 0 : 01\n")));
		twostate.setExpressions(TestSupport.file("0\n-1\n"));
		twostate.setM(3);
		twostate.runConverge();
	}

	@Test
	public void plotsThePsrf() throws Exception{
		TwostateMultiPropertyParallel twostate = estimator();
		TestSupport.checkPlot(twostate, twostate::runPlot);
	}

	@Test
	public void runsAQuickSimulation() throws Exception{
		TwostateMultiPropertyParallel twostate = estimator();
		twostate.quickTestSimulation(50);
		TestSupport.checkChains(twostate, 3, 50);
	}

	@Test
	public void refusesATotalLengthBelowTheCountedSteps() throws Exception{
		TwostateMultiPropertyParallel twostate = estimator();
		twostate.computeSteadyState();
		// After a full run more than one sample has been processed, so a total length of 1 is
		// rejected, while Integer.MAX_VALUE is accepted.
		TestSupport.checkThrows("The number of processed samples is bigger than the length. No need to recompute.",
				() -> twostate.calAlphaBeta(1, true));
		twostate.calAlphaBeta(Integer.MAX_VALUE, true);
	}

	@Test
	public void asksForThePropertyFirst() throws Exception{
		TwostateMultiPropertyParallel twostate = new TwostateMultiPropertyParallel(pbn);
		// Both entry points refuse to start before setExpressions has been called.
		TestSupport.checkThrows("Please set the property first!", twostate::runConverge);
		TestSupport.checkThrows("Please set the property first!", twostate::computeSteadyState);
	}
}
