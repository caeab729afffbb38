import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs TCNumber_generator.main as a user does and reads the fields of the line it prints.
 */
public class TCNumber_generatorTest {

	private static String[] run(String... args) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			TCNumber_generator.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim().split(", ");
	}

	private static int total(String counts)
	{
		int sum = 0;
		for (String count : counts.split(" ")) sum += Integer.parseInt(count);
		return sum;
	}

	@Test
	public void balanceFactorsDecayResetScaleAndStayInRange() throws Exception
	{
		// decay while zero, reset on first nonzero rate, rate ratio, clamp to 1, clamp to 0
		String[] line = run("5", "0 0.1 0.1 0.3 0.1", "0 0 0.2 0.1 0.1", "0 0 0 0 0", "0.8 0.3 0.8 0.8 -0.5",
				"0.2 0.2 0.2 0.2 0.2", "0.2 0.2 0.2 0.2 0.2", "0 0 0 0 0");
		assertEquals("0.4 1.0 0.4 1.0 0.0", line[3]);
	}

	@Test
	public void probabilitiesBlendFloorAndNormalise() throws Exception
	{
		// 0.5*0.2 + 0.5*1 = 0.6 and 0.5*0 + 0 floored to 0.1, then divided by 0.7
		assertEquals((0.6 / 0.7) + " " + (0.1 / 0.7),
				run("2", "0.1 0", "0 0", "0 0", "0 1", "0.5 0.5", "0.2 0", "0 0")[2]);
		// all failure rates 0: the similarity term alone, no NaN
		assertEquals("0.75 0.25", run("2", "0 0", "0 0", "0.25 0", "0 0", "0.5 0.5", "0.5 0.25", "0 0")[2]);
	}

	@Test
	public void testCasesFollowThePreviousNonZeroPartitions() throws Exception
	{
		assertEquals("0 0", run("2", "0 0", "0 0", "0 0", "0 0", "0.5 0.5", "0.5 0.5", "0 0")[1]);
		assertEquals("2, 16 0, 0.6 0.4, 1.0 0.5",
				String.join(", ", run("2", "0.1 0", "0 0", "0 0", "0 1", "0.5 0.5", "0.2 0.8", "5 0")));
		assertEquals("0 16", run("2", "0.1 0", "0 0", "0 0", "0 1", "0.5 0.5", "0.2 0.8", "0 5")[1]);
		assertEquals("24 8", run("2", "0 0", "0 0", "0 0", "0 0", "0.5 0.5", "0.75 0.25", "3 1")[1]);
		assertEquals(46, total(run("3", "0 0 0", "0 0 0", "0 0 0", "0 0 0", "0.3 0.3 0.4", "0.5 0.3 0.2", "1 1 1")[1]));
	}

	@Test
	public void equalProbabilitiesShareTheDrawnTotal() throws Exception
	{
		// the sampling start is random: every run must hand out exactly the 66 cases drawn
		for (int i = 0; i < 20; i++) {
			String counts = run("5", "0.5 0 0 0 0", "0.5 0 0 0 0", "0 0 0 0 0", "1 0 0 0 0",
					"0.2 0.2 0.2 0.2 0.2", "0.6 0.1 0.1 0.1 0.1", "3 3 3 3 3")[1];
			assertEquals("44", counts.split(" ")[0]);
			assertEquals(66, total(counts));
		}
	}
}
