package miviMex;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.StateBit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Networks, property files, exact values and captured output for the tests. */
class TestSupport {
	static final String NET3 = "src/test/resources/net3.txt";
	static final String NODE_ONE_NEVER = "src/test/resources/node-one-never.txt";

	interface Call {
		void run() throws Exception;
	}

	static BitSetPBN load(String path) throws Exception{
		return new BitSetPBNIO().loadPBN(path);
	}

	/** A temporary file holding text, for property files and logs. */
	static String file(String text) throws Exception{
		File f = File.createTempFile("miviMex", ".txt");
		// Files stay until the JVM exits, and each call gets its own path.
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	static double exact(BitSetPBN pbn, String property) throws Exception{
		GaussSeidel gauss = new GaussSeidel(pbn);
		gauss.setProperty(property);
		gauss.run();
		return gauss.getProbability();
	}

	/** The property file that holds only state x of an n-node network. */
	static String stateProperty(int x, int n) throws Exception{
		// Both lines start with -1, which GaussSeidel skips, so neither is empty even when x has
		// no 1s or no 0s. x = 2 and n = 2 give "-1 1" and "-1 0".
		StringBuilder positive = new StringBuilder("-1"), negative = new StringBuilder("-1");
		for(int j = 0; j < n; j++)
			(((x >> j) & 1) == 1 ? positive : negative).append(" ").append(j);
		return file(positive + "\n" + negative + "\n");
	}

	/** Each row of a computed distribution lies near the exact probability of its state. */
	static void checkDistribution(BitSetPBN pbn, double[][] distribution) throws Exception{
		int n = pbn.getN();
		// There must be one row per state, 2^n in all.
		org.junit.Assert.assertEquals(1 << n, distribution.length);
		for(int x = 0; x < distribution.length; x++)
			org.junit.Assert.assertEquals("state " + x, exact(pbn, stateProperty(x, n)), distribution[x][0], 0.02);
	}

	/** After quickTestSimulation(length) each of the m chains holds length states. */
	static void checkChains(Object estimator, int m, int length) throws Exception{
		List<List> chains = trajectories(estimator);
		org.junit.Assert.assertEquals(m, chains.size());
		for(List chain : chains)
			org.junit.Assert.assertEquals(length, chain.size());
	}

	static void checkThrows(String message, Call call){
		// Any Exception subtype passes, but its message must match exactly.
		Exception e = org.junit.Assert.assertThrows(Exception.class, call::run);
		org.junit.Assert.assertEquals(message, e.getMessage());
	}

	static String captureOut(Call call) throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The original stream is restored in finally even when call throws, so later output is not
		// lost.
		System.setOut(new PrintStream(buffer, true));
		try{
			call.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** The chains an estimator keeps in its private field trajectories. */
	static List<List> trajectories(Object estimator) throws Exception{
		// getDeclaredField finds only a field declared by the object's own class, not one it
		// inherits.
		Field field = estimator.getClass().getDeclaredField("trajectories");
		field.setAccessible(true);
		return (List<List>) field.get(estimator);
	}

	static double value(Object state){
		// A state is either a StateBit, read as a binary number with node 0 least significant, or
		// a Long.
		return state instanceof StateBit ? ((StateBit) state).getDoubleValue(0, ((StateBit) state).getN() - 1)
				: ((Long) state).doubleValue();
	}

	/**
	 * The corrected potential scale reduction factor of Brooks and Gelman over positions n..2n-1
	 * of each chain, written out in floating point.
	 */
	static double psrf(List<List> chains, int n){
		int m = chains.size();
		double[] mean = new double[m], s = new double[m];
		for(int i = 0; i < m; i++){
			// Only positions n..2n-1 are used: n = 50 takes 50..99. The chains need at least 2n
			// states, with n >= 2 and m >= 2.
			for(int j = n; j < 2 * n; j++)
				mean[i] += value(chains.get(i).get(j)) / n;
			for(int j = n; j < 2 * n; j++)
				s[i] += Math.pow(value(chains.get(i).get(j)) - mean[i], 2) / (n - 1);
		}
		double w = avg(s), grand = avg(mean), b = 0, varW = 0, covSquare = 0, cov = 0, meanSquare = 0;
		for(int i = 0; i < m; i++)
			meanSquare += mean[i] * mean[i] / m;
		for(int i = 0; i < m; i++){
			b += Math.pow(mean[i] - grand, 2) * n / (m - 1);
			varW += Math.pow(s[i] - w, 2) / (m - 1) / m;
			covSquare += (s[i] - w) * (mean[i] * mean[i] - meanSquare) / (m - 1);
			cov += (s[i] - w) * (mean[i] - grand) / (m - 1);
		}
		// This is the covariance between the chains' variances and squared means, which enters the
		// variance of V below.
		double covWB = (double) n / m * (covSquare - 2 * grand * cov);
		double varV = (Math.pow(n - 1, 2) * varW + Math.pow(1 + 1.0 / m, 2) * 2 * b * b / (m - 1)
				+ 2 * (1 + 1.0 / m) * (n - 1) * covWB) / ((double) n * n);
		// V is the pooled variance estimate, mixing the within-chain variance w and the
		// between-chain variance b.
		double v = (1 - 1.0 / n) * w + (m + 1.0) / (m * n) * b;
		double df = 2 * v * v / varV;
		// The (df + 3) / (df + 1) factor is the degrees-of-freedom correction.
		return Math.sqrt(v / w * (df + 3) / (df + 1));
	}

	private static double avg(double[] values){
		double total = 0;
		for(double value : values)
			total += value / values.length;
		return total;
	}

	/**
	 * Checks runPlot's output: 500 lines, the last PSRF near 1, and the first 20 equal to the PSRF
	 * of the chains it left behind, at the n each line names.
	 */
	static void checkPlot(Object estimator, Call runPlot) throws Exception{
		String[] lines = captureOut(runPlot).trim().split("\n");
		org.junit.Assert.assertEquals(500, lines.length);
		List<List> chains = trajectories(estimator);
		for(int k = 0; k < lines.length; k++){
			String line = lines[k].trim();
			// Each line must keep "n=<digits>," and end with "psrf=<value>" for this parsing.
			int n = Integer.parseInt(line.replaceAll(".*n=(\\d+),.*", "$1"));
			double printed = Double.parseDouble(line.replaceAll(".*psrf=", ""));
			// Only the first 20 lines are recomputed, each over the n it names.
			if(k < 20)
				org.junit.Assert.assertEquals(line, psrf(chains, n), printed, 1e-9);
			if(k == lines.length - 1)
				org.junit.Assert.assertEquals(line, 1.0, printed, 0.05);
		}
	}
}
