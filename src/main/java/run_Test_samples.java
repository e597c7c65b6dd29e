import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * This class uses the org.junit.runner functions to run the test class
 * "samplejunits" which contains tests for most Samples.
 */
public class run_Test_samples {

	public static void main(String[] args) throws Exception {

		// Runs every test in samplejunits in one go. Failures are collected into result rather
		// than thrown.
		Result result = JUnitCore.runClasses(samplejunits.class);
        // Results are only printed, and main returns normally even when tests fail.
        if(!result.getFailures().isEmpty()) {
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.toString());
            }
            System.out.println(result.getFailureCount() + " of " + result.getRunCount() + " tests failed!");
        } else {
            System.out.println("All " + result.getRunCount() + " tests passed!");
        }		
	}
}
