import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** Runs samplejunits, the sample tests of main code, as it stands. */
@RunWith(Suite.class)
@SuiteClasses(samplejunits.class)
public class SamplesTest {
}
