package BoardTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the board test's eight jobs as its main does, so each is reported by name and a broken
 * job fails the build.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses(MPC8266_ADS.class)
public class MPC8266_ADSTest {
}
