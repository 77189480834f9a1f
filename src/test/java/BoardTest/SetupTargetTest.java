/*
 * Checks on the board that SetupTarget leaves srr1 at 0x1002 and hid0 at 0, reusing the board
 * test's class setup, teardown and shared API object.
 */
package BoardTest;

import static org.junit.Assert.assertArrayEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SetupTargetTest {

	@BeforeClass
	public static void Connect() throws Exception
	{
		MPC8266_ADS.setUpBeforeClass();
		new MPC8266_ADS().ConnectToTarget();
	}

	@AfterClass
	public static void Release() throws Exception
	{
		MPC8266_ADS.tearDownAfterClass();
	}

	@Test
	public void SetupTargetWritesSrr1AndHid0EachTheirOwnValue()
	{
		// hid0 starts at 0xbbbb so that reading 0 afterwards shows SetupTarget wrote it; one array
		// carries each value both ways.
		long[] Value = {0xbbbb};
		MPC8266_ADS.MacraigorApiJni.WriteRegister("hid0", Value);
		new MPC8266_ADS().SetupTarget();
		MPC8266_ADS.MacraigorApiJni.ReadRegister("srr1", Value);
		assertArrayEquals(new long[] {0x1002}, Value);
		MPC8266_ADS.MacraigorApiJni.ReadRegister("hid0", Value);
		assertArrayEquals(new long[] {0}, Value);
	}
}
