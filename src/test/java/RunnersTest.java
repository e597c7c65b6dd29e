/*
 * Starts three runner classes through main with no arguments. The first two only need to return
 * without throwing. The third must print a line saying that all 28 of its tests passed.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The three runners as a user starts them. */
public class RunnersTest {

	@Test
	public void defaultsRunnerReturns() throws Exception {
		run_Test_defaults.main(new String[0]);
	}

	@Test
	public void fipsRunnerReturns() throws Exception {
		run_Test_fips140se.main(new String[0]);
	}

	@Test
	public void samplesRunnerPassesAll() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, even if the runner throws.
		System.setOut(new PrintStream(captured, true));
		try {
			run_Test_samples.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString(), captured.toString().contains("All 28 tests passed!"));
	}
}
