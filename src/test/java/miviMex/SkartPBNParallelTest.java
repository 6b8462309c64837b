/*
 * Tests the Skart interval estimator on the three-node network. Each interval must contain its
 * point estimate and, widened to twice its half-width, the exact value. It covers absolute and
 * relative precision targets, the subclass with 10 chains, runs without the global alias table,
 * the number of batch-size rounds, and the error when no property is set.
 */
package miviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PBN.BitSetPBN;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SkartPBNParallelTest {
	private final BitSetPBN pbn = TestSupport.load(TestSupport.NET3);
	private final String property = TestSupport.file("0\n2\n");
	private final double exact = TestSupport.exact(pbn, property);

	public SkartPBNParallelTest() throws Exception{
	}

	/**
	 * Shared setup: a temporary log, the property and alpha 0.05.
	 */
	private SkartPBNParallel estimator(SkartPBNParallel skart) throws Exception{
		skart.setLogFile(TestSupport.file(""));
		skart.setExpressions(property);
		skart.setAlpha(0.05);
		return skart;
	}

	private SkartPBNParallel estimator() throws Exception{
		SkartPBNParallel skart = new SkartPBNParallel(pbn);
		skart.setM(3);
		return estimator(skart);
	}

	/** The interval, doubled about its mean, covers the exact value; returns its half-width. */
	private double checkInterval(double[] result){
		assertTrue(result[0] <= result[2] && result[2] <= result[1]);
		// result[0] and result[1] bound the interval and result[2] is the estimate. The longer
		// side counts as the half-width, so an interval that is not centred on the estimate keeps
		// its full reach.
		double halfWidth = Math.max(result[2] - result[0], result[1] - result[2]);
		// Example: with a half-width of 0.005 the exact value may lie up to 0.01 from the
		// estimate.
		assertEquals(exact, result[2], 2 * halfWidth);
		return halfWidth;
	}

	@Test
	public void estimatesAnInterval() throws Exception{
		SkartPBNParallel skart = estimator();
		skart.setPrecision(0.005);
		double[] result = skart.run();
		// The half-width must meet the absolute precision of 0.005.
		assertTrue(checkInterval(result) <= 0.005);
		assertTrue(result[3] > 0);
	}

	@Test
	public void estimatesWithTheDefaults() throws Exception{
		SkartPBN skart = new SkartPBN(pbn);
		// SkartPBN sets m = 10 itself, so only the shared setup and the precision are added here.
		estimator(skart).setPrecision(0.005);
		assertTrue(checkInterval(skart.run()) <= 0.005);
	}

	@Test
	public void meetsARelativePrecisionAndLogs() throws Exception{
		SkartPBNParallel skart = estimator();
		// Relative precision: the half-width must be at most 3% of the estimate. The debug output
		// and the log are then checked for their progress messages.
		skart.setPrecision(0.03, true);
		skart.setDebug(true);
		// A lambda can only capture effectively final locals, so an array carries run's result out
		// of it.
		double[][] result = new double[1][];
		String out = TestSupport.captureOut(() -> result[0] = skart.run());
		assertTrue(checkInterval(result[0]) <= 0.03 * result[0][2]);
		assertTrue(out.contains("Finish step 1"));
		assertTrue(new String(Files.readAllBytes(Paths.get(skart.getLogFile()))).contains("Skart algorithm is finished"));
	}

	@Test
	public void estimatesWithoutTheGlobalAlias() throws Exception{
		SkartPBNParallel skart = estimator();
		skart.setPrecision(0.005);
		skart.setDisableGlobalAlias(true);
		checkInterval(skart.run());
	}

	@Test
	public void growsTheBatchSizeByTheRealRatio() throws Exception{
		// Step 5 took about 4 rounds a run here, and about 13 when the ratio was cut to an int.
		int rounds = 0;
		for(int run = 0; run < 5; run++){
			SkartPBNParallel skart = estimator();
			skart.setPrecision(0.005);
			// result[7] holds the rounds of step 5. Five runs are pooled to even out chance, and
			// 32 allows an average of 6.4 rounds a run.
			rounds += skart.run()[7];
		}
		assertTrue("rounds: " + rounds, rounds <= 32);
	}

	@Test
	public void needsAProperty() throws Exception{
		SkartPBNParallel skart = new SkartPBNParallel(pbn);
		skart.setM(3);
		// run without setExpressions must fail with this exact message.
		TestSupport.checkThrows("Meta states not defined!", skart::run);
	}
}
