package miviMex;

import static org.junit.Assert.assertEquals;

import PBN.BitSetPBN;

import org.junit.Test;

public class GaussSeidelTest {

	@Test
	public void solvesATwoNodeNetworkByHand() throws Exception{
		BitSetPBN pbn = TestSupport.load("src/test/resources/two-nodes.txt");
		// Node 0 alone is a chain: after no flip (0.81) it is 1 with 0.3, and it flips with 0.1,
		// so P(1 next) = 0.243 + 0.1 from 0 and 0.243 + 0.09 from 1: pi0 = 0.343 / 1.01.
		double pi0 = 0.343 / 1.01;
		// "-1" fills the second line with nothing required to be 0, so the property is only that
		// node 0 is 1.
		assertEquals(pi0, TestSupport.exact(pbn, TestSupport.file("0\n-1\n")), 1e-9);
		// Node 1 is x0 with 0.6 and not x0 with 0.4 after no flip, and flips with 0.1:
		// pi1 = 0.81 (0.4 + 0.2 pi0) + 0.1 (1 - pi1) + 0.09 pi1.
		assertEquals((0.424 + 0.162 * pi0) / 1.01, TestSupport.exact(pbn, TestSupport.file("1\n-1\n")), 1e-9);
	}
}
