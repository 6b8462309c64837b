/*
 * Tests the parallel Gelman estimator on the three-node network against the exact Gauss-Seidel
 * value for "node 0 is 1 and node 2 is 0", within 0.02. It covers plain and k-step runs, the whole
 * distribution, a property that is never met, the recounting of a grown burn-in, repeated runs,
 * the PSRF plot and a quick simulation.
 */
package miviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PBN.BitSetPBN;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class GelmanFullStateParallelTest {
	private final BitSetPBN pbn = TestSupport.load(TestSupport.NET3);
	private final String property = TestSupport.file("0\n2\n");
	private final double exact = TestSupport.exact(pbn, property);
	private final String log = TestSupport.file("");

	/**
	 * The field initializers throw checked exceptions, so Java requires every constructor to
	 * declare them.
	 */
	public GelmanFullStateParallelTest() throws Exception{
	}

	/**
	 * Every estimator here writes to a temporary log, uses m = 3 chains and the parameters 0.01
	 * and 0.95.
	 */
	private GelmanFullStateParallel estimator() throws Exception{
		GelmanFullStateParallel gelman = new GelmanFullStateParallel(pbn);
		gelman.setLogFile(log);
		gelman.setExpressions(property);
		gelman.setParameters(0.01, 0.95);
		gelman.setM(3);
		return gelman;
	}

	@Test
	public void estimatesTheSteadyStateProbabilityAndLogs() throws Exception{
		double[] result = estimator().computeSteadyState();
		assertEquals(exact, result[0], 0.02);
		// The log must name the same final N that computeSteadyState returns in result[1].
		assertTrue(new String(Files.readAllBytes(Paths.get(log))).contains("final N=" + (int) result[1]));
	}

	@Test
	public void estimatesWithKstep() throws Exception{
		GelmanFullStateParallel gelman = estimator();
		gelman.setKstep(2);
		assertEquals(exact, gelman.computeSteadyState()[0], 0.02);
	}

	@Test
	public void computesTheWholeDistribution() throws Exception{
		TestSupport.checkDistribution(pbn, estimator().computeDistribution());
	}

	@Test(timeout = 60000)
	public void givesANeverMetPropertyZero() throws Exception{
		GelmanFullStateParallel gelman = new GelmanFullStateParallel(TestSupport.load(TestSupport.NODE_ONE_NEVER));
		gelman.setLogFile(log);
		gelman.setExpressions(TestSupport.file("1\n-1\n"));
		gelman.setParameters(0.01, 0.95);
		gelman.setM(3);
		assertEquals(0.0, gelman.computeSteadyState()[0], 0.0);
	}

	@Test
	public void countsTheBurnInAgainWhenItGrows() throws Exception{
		// node 0 switches so seldom that the burn-in for "node 0 is 1" outgrows the n of the
		// convergence test, which the random nodes 1 to 6 keep short
		GelmanFullStateParallel gelman = new GelmanFullStateParallel(TestSupport.load("src/test/resources/sticky-node.txt"));
		gelman.setLogFile(log);
		gelman.setExpressions(TestSupport.file("0\n-1\n"));
		gelman.setParameters(0.1, 0.95);
		gelman.setM(3);
		gelman.computeSteadyState();
		assertTrue(new String(Files.readAllBytes(Paths.get(log))).contains("Changing burnIn length"));
		Field burnIn = GelmanFullStateParallel.class.getDeclaredField("burnIn");
		Field transitionsBurnIn = GelmanFullStateParallel.class.getDeclaredField("transitionsBurnIn");
		burnIn.setAccessible(true);
		transitionsBurnIn.setAccessible(true);
		int counted = 0;
		// The burn-in transition counts of all rows together must equal 3 times burnIn (m = 3), so
		// every counted transition belongs to the burn-in as it stands after growing.
		for(int[] row : (int[][]) transitionsBurnIn.get(gelman))
			counted += row[0] + row[1];
		assertEquals(3 * (Integer) burnIn.get(gelman), counted);
	}

	@Test
	public void keepsMAndTheToleranceOverRepeatedRuns() throws Exception{
		GelmanFullStateParallel gelman = estimator();
		Field threshold = GelmanFullStateParallel.class.getDeclaredField("threshold");
		threshold.setAccessible(true);
		// Four rounds on one estimator: after each reInitialise the run must still match exact,
		// print m=3 first and keep threshold at 0.001 / ln 3, about 0.00091.
		for(int round = 0; round < 4; round++){
			gelman.reInitialise();
			assertEquals(exact, gelman.computeSteadyState()[0], 0.02);
			assertTrue(TestSupport.captureOut(gelman::printStatistic).startsWith("m=3,"));
			assertEquals(0.001 / Math.log(3), (Double) threshold.get(gelman), 1e-12);
		}
	}

	@Test
	public void plotsThePsrf() throws Exception{
		GelmanFullStateParallel gelman = estimator();
		// checkPlot compares the first 20 printed PSRF values with the PSRF recomputed from the
		// chains that runPlot leaves behind.
		TestSupport.checkPlot(gelman, gelman::runPlot);
	}

	@Test
	public void runsAQuickSimulation() throws Exception{
		GelmanFullStateParallel gelman = estimator();
		// 50 steps must leave 3 chains of 50 states each.
		gelman.quickTestSimulation(50);
		TestSupport.checkChains(gelman, 3, 50);
	}
}
