package PBN;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads a PBN from a text file. Blank lines and lines starting with # are skipped. The first line
 * holds the number of nodes and the perturbation probability; every other line one predictor
 * function: its node, its selection probability, its input nodes, a colon, and its truth table as
 * a string of 0 and 1 with one character per input combination (the inputs read as a binary
 * number, the first input the least significant bit).
 */
public class BitSetPBNIO {

	public BitSetPBN loadPBN(String path) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(path));
		int n = -1;
		double perturbation = 0;
		List<List<int[]>> inputs = new ArrayList<>();
		List<List<boolean[]>> tables = new ArrayList<>();
		List<List<Double>> probabilities = new ArrayList<>();
		String line;
		while((line = br.readLine()) != null){
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			// Tokens are split on single spaces only, so a tab does not separate fields.
			StringTokenizer token = new StringTokenizer(line, " ");
			// The first line that is not skipped is the header. n stays -1 until it is read, so no
			// function line can come before it.
			if(n < 0){
				n = Integer.parseInt(token.nextToken());
				perturbation = Double.parseDouble(token.nextToken());
				for(int i = 0; i < n; i++){
					inputs.add(new ArrayList<>());
					tables.add(new ArrayList<>());
					probabilities.add(new ArrayList<>());
				}
				continue;
			}
			// node must lie in 0..n-1. Each node's functions keep file order, so the k-th
			// probability belongs to the k-th input list and table.
			int node = Integer.parseInt(token.nextToken());
			probabilities.get(node).add(Double.parseDouble(token.nextToken()));
			List<Integer> in = new ArrayList<>();
			String value;
			// The colon must be a token of its own. A line without one runs out of tokens and
			// throws NoSuchElementException.
			while(!(value = token.nextToken()).equals(":"))
				in.add(Integer.parseInt(value));
			String bits = token.nextToken();
			boolean[] table = new boolean[bits.length()];
			for(int j = 0; j < table.length; j++)
				table[j] = bits.charAt(j) == '1';
			inputs.get(node).add(in.stream().mapToInt(Integer::intValue).toArray());
			tables.get(node).add(table);
		}
		br.close();
		// A file with no header leaves n at -1, and this line then throws
		// NegativeArraySizeException.
		int[][][] inputArray = new int[n][][];
		boolean[][][] tableArray = new boolean[n][][];
		double[][] probabilityArray = new double[n][];
		for(int i = 0; i < n; i++){
			inputArray[i] = inputs.get(i).toArray(new int[0][]);
			tableArray[i] = tables.get(i).toArray(new boolean[0][]);
			probabilityArray[i] = probabilities.get(i).stream().mapToDouble(Double::doubleValue).toArray();
		}
		return new BitSetPBN(n, perturbation, inputArray, tableArray, probabilityArray);
	}
}
