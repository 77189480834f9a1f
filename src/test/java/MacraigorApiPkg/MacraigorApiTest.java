/*
 * Exercises MacraigorApi against a USB Wiggler on USB0 and a board answering to MPC825x/826x. Each
 * test gets a new MacraigorApi, with the driver terminated before and after, so no connection or
 * initialization carries over. Initialize brings the target to Stopped where a test needs memory
 * or registers. Failures are checked through ErrorText, which names the call and the reason.
 */
package MacraigorApiPkg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MacraigorApiTest {

	static final String[] CPU_LIST = {"MPC825x/826x"};
	/**
	 * An address the verify test expects not to read back what was written; since the first byte
	 * already differs, the reason names 0x10000000 itself.
	 */
	static final long NO_MEMORY = 0x10000000L;
	MacraigorApi Api;

	@Before
	public void Unplugged()
	{
		Api = new MacraigorApi();
		// Terminating first makes the first GetStatus read CableDisconnected whatever an earlier
		// test left.
		Api.TerminateTarget();
	}

	@After
	public void Release()
	{
		Api.TerminateTarget();
	}

	void Initialize()
	{
		assertTrue(Api.SetConnection("UsbWiggler", "USB0", ""));
		assertTrue(Api.InitializeTarget(2, CPU_LIST));
	}

	@Test
	public void StatusFollowsConnectionInitialisationAndTermination()
	{
		Api.GetStatus();
		assertEquals("CableDisconnected", Api.StatusText());
		assertTrue(Api.SetConnection("UsbWiggler", "USB0", ""));
		Api.GetStatus();
		assertEquals("NotInitialized", Api.StatusText());
		assertTrue(Api.InitializeTarget(2, CPU_LIST));
		Api.GetStatus();
		assertEquals("Stopped", Api.StatusText());
		Api.TerminateTarget();
		Api.GetStatus();
		assertEquals("CableDisconnected", Api.StatusText());
	}

	@Test
	public void DeviceThatDoesNotAnswerAndCpuTheBoardLacksFailWithTheirReason()
	{
		// The test expects ParallelWiggler to give "no such JTAG device answers" and USB1 "no
		// cable on this port"; InitializeTarget's reason carries the CPU name because Check puts
		// it in the call text.
		assertFalse(Api.SetConnection("ParallelWiggler", "USB0", ""));
		assertThat(Api.ErrorText(), containsString("no such JTAG device"));
		assertFalse(Api.SetConnection("UsbWiggler", "USB1", ""));
		assertThat(Api.ErrorText(), containsString("no cable on this port"));
		assertTrue(Api.SetConnection("UsbWiggler", "USB0", ""));
		assertFalse(Api.InitializeTarget(2, new String[] {"MPC860"}));
		assertThat(Api.ErrorText(), containsString("MPC860"));
	}

	@Test
	public void UnknownRegisterAndValuesPastTheListFail()
	{
		Initialize();
		// gpr32 lies past gpr0..gpr31, so the name is unknown; hid0 is the last of the 36 names,
		// so two registers from it run past the list.
		assertFalse(Api.WriteRegister("gpr32", new long[1]));
		assertThat(Api.ErrorText(), containsString("gpr32"));
		assertFalse(Api.ReadRegister("hid0", new long[2]));
		assertThat(Api.ErrorText(), containsString("hid0"));
	}

	@Test
	public void VerifyAndRamTestFailWhereThereIsNoMemory()
	{
		Initialize();
		assertFalse(Api.WriteMemory(NO_MEMORY, 0, true, new byte[] {1}));
		assertThat(Api.ErrorText(), containsString("0x10000000"));
		assertFalse(Api.RAMTest(NO_MEMORY, 0, 4, 4));
		assertThat(Api.ErrorText(), containsString("RAM test"));
	}

	@Test
	public void WordsAreWrittenBigEndian()
	{
		byte [] Bytes = new byte [4];
		Initialize();
		// 0x12345678 goes through a big-endian ByteBuffer, so byte reads give 12 34 56 78.
		assertTrue(Api.WriteMemory(0x200, 0, true, new int[] {0x12345678}));
		assertTrue(Api.ReadMemory(0x200, 0, Bytes));
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, Bytes);
	}

	@Test
	public void MissingImageAndNonElfFileFail()
	{
		Initialize();
		assertFalse(Api.DownloadImage("missing.elf", 0, 4));
		assertThat(Api.ErrorText(), containsString("missing.elf"));
		assertEquals(-1, Api.LoadImageStartsAt("missing.elf"));
		// pom.xml can be read but fails the ELF header check, unlike missing.elf, which cannot be
		// read at all.
		assertFalse(Api.DownloadImage("pom.xml", 0, 4));
		assertThat(Api.ErrorText(), containsString("not an ELF32"));
		assertEquals(-1, Api.LoadImageStartsAt("pom.xml"));
	}

	@Test
	public void SoftwareBreakpointPlantsTrapAndClearPutsTheWordBack()
	{
		int [] Word = new int [1];
		int [] Number = new int [1];
		boolean [] Software = new boolean [1];
		Initialize();
		// A known word is put at 0x300 first, so the clear can be shown to restore it rather than
		// leave the trap.
		assertTrue(Api.WriteMemory(0x300, 0, true, new int[] {0x38600003}));
		assertFalse(Api.BreakpointMatchesThisAddress(0x300, Number, Software));
		assertTrue(Api.SetSoftwareBreakpoint(2, 0, 0x300));
		assertTrue(Api.ReadMemory(0x300, 0, Word));
		assertEquals(MacraigorApi.TRAP_OPCODE, Word[0]);
		assertTrue(Api.BreakpointMatchesThisAddress(0x300, Number, Software));
		assertTrue(Software[0] && Number[0] == 2);
		assertTrue(Api.ClearSoftwareBreakpoint(2));
		assertTrue(Api.ReadMemory(0x300, 0, Word));
		assertEquals(0x38600003, Word[0]);
		assertFalse(Api.BreakpointMatchesThisAddress(0x300, Number, Software));
	}
}
