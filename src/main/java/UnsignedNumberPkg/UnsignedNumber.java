package UnsignedNumberPkg;

/*
 * Hex text of bytes, ints and longs read as unsigned, so 0x86BBFE00 never shows a minus sign.
 */

public class UnsignedNumber {

	/**
	 * One switch for the whole class: while it is on, the text is padded with zeros to the full
	 * width of its type.
	 */
	static boolean ZeroFillOn = false;

	public static void ZeroFill(boolean On)
	{
		ZeroFillOn = On;
	}

	public static String ByteToHexString(byte Value)
	{
		return Fill(Integer.toHexString(Value & 0xff), 2);
	}

	public static String IntToHexString(int Value)
	{
		return Fill(Integer.toHexString(Value), 8);
	}

	public static String LongToHexString(long Value)
	{
		return Fill(Long.toHexString(Value), 16);
	}

	static String Fill(String Digits, int Width)
	{
		return ZeroFillOn ? "0".repeat(Width - Digits.length()) + Digits : Digits;
	}
}
