/*
 * Checks that negative values print unsigned, and that ZeroFill pads to 2, 8 or 16 digits.
 */
package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

	@Test
	public void NegativeValuesReadAsUnsignedAndZeroFillPadsToTheTypeWidth()
	{
		assertEquals("86bbfe00", UnsignedNumber.IntToHexString(0x86BBFE00));
		assertEquals("ff", UnsignedNumber.ByteToHexString((byte) 0xFF));
		assertEquals("ffffffffffffffff", UnsignedNumber.LongToHexString(-1L));
		UnsignedNumber.ZeroFill(true);
		assertEquals("05", UnsignedNumber.ByteToHexString((byte) 5));
		assertEquals("00000030", UnsignedNumber.IntToHexString(0x30));
		assertEquals("0000000000000030", UnsignedNumber.LongToHexString(0x30));
		// The switch is static, so it is turned off again before further tests see padded text.
		UnsignedNumber.ZeroFill(false);
		assertEquals("30", UnsignedNumber.LongToHexString(0x30));
	}
}
