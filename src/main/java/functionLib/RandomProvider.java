package functionLib;

import java.util.Random;

/**
 * Holds the one random number generator that the whole program draws from.
 */
public class RandomProvider {
	private static final RandomProvider instance = new RandomProvider();
	/**
	 * Every caller shares this one Random and its sequence, including parallel chains on different
	 * threads.
	 */
	private final Random random = new Random();

	private RandomProvider(){
	}

	public static RandomProvider getInstance(){
		return instance;
	}

	public Random getRandom(){
		return random;
	}
}
