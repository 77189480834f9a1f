/*
 * Drives an MPC826x ADS board over a Macraigor USB JTAG cable as one ordered JUnit suite. A single
 * static MacraigorApi is created in setUpBeforeClass, shared by every test and terminated in
 * tearDownAfterClass, so each test works on whatever target state the tests before it left.
 * FileOrder fixes the run order to TEST_ORDER. The suite checks the scan chain, initializes and
 * resets the target, configures chip registers and SDRAM, then tests registers, memory and RAM,
 * and finally loads, runs, breaks and single-steps code. Most calls return a boolean that is
 * asserted, with ErrorText appended to the failure message, while run state is sampled by calling
 * GetStatus and then reading StatusText.
 */
package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.manipulation.Sorter;

/*
 *  Chip:     MPC826x
Board:    ADS
JTAG Interface: Macraigor
 *
 */

@OrderWith(MPC8266_ADS.FileOrder.class)
public class MPC8266_ADS {

	/**
	 * Runs the tests in the order they stand in this file, as each relies on the target state the
	 * ones before it leave: the RAM tests, for one, need the SDRAM that SetupTarget starts.
	 */
	static final List<String> TEST_ORDER = Arrays.asList("ScanChainAnalysis", "ConnectToTarget",
			"SetupTarget", "CpuRegistersTest", "WriteThenReadMemory", "RAMTest",
			"InsertAndRunOpcodesTest", "RunProgram");

	/**
	 * Sorter that compares test Descriptions by their method's position in TEST_ORDER; a test
	 * method not listed there gets -1 from indexOf and so sorts ahead of every listed one.
	 */
	public static class FileOrder extends Sorter implements Ordering.Factory {
		public FileOrder()
		{
			super(Comparator.comparingInt(
					(Description TestMethod) -> TEST_ORDER.indexOf(TestMethod.getMethodName())));
		}

		/**
		 * OrderWith asks this factory for an Ordering; returning the sorter itself makes it that
		 * ordering, and the context is not consulted.
		 */
		public Ordering create(Ordering.Context Context)
		{
			return this;
		}
	}

	/**
	 * Null until setUpBeforeClass runs, so the tests only work when run through the class
	 * lifecycle, never as separate instances with their own connection.
	 */
	static MacraigorApi MacraigorApiJni;

		
	/**
	 * Physical base for WriteThenReadMemory and RAMTest; address 0 is also where SetupTarget
	 * writes to trigger SDRAM commands, so those tests rely on that setup having finished.
	 */
	static final long RAM_START = 0;
	static final int RAM_SIZE = 2048;
	/**
	 * Cable type and port given to every SetConnection call, in both ScanChainAnalysis and
	 * ConnectToTarget.
	 */
	static final String MACRAIGOR_JTAG_DEVICE = "UsbWiggler";	
	static final String USB_PORT = "USB0";
	/**
	 * The same speed value is passed to AnalyzeJtagScanChain and to InitializeTarget.
	 */
	static final int JTAG_SPEED = 2;

	/**
	 * Lets the suite run as a plain program; JUnitCore.main runs the class through JUnit and exits
	 * the JVM with a status that reflects the result.
	 */
	public static void main(String[] args) {
		JUnitCore.main(MPC8266_ADS.class.getName());

	}
	
	
							
	/**
	 * Builds the one API instance before any test runs; every test, and the teardown, uses this
	 * object.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		System.out.print("MPC8266 ADS Board Test\n");
		MacraigorApiJni = new MacraigorApi();
	}
	
	
	
	/**
	 * Runs once after the last test, whether or not the tests passed, ending the target session
	 * opened through the shared API object.
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		MacraigorApiJni.TerminateTarget();		

	}
	
	/*
	 * Scan Chain Analysis
	 * ========================================
	 * Checks that JTAG cable is attached and that it detects 
	 * the proper chip with the proper IR length
	 */
	
	@Test
	public void ScanChainAnalysis()
	{
		// Only the upper 24 bits of the ID count: the low byte is masked off first, so a read
		// value such as 0x86BBFE1D becomes 0x86BBFE00 and matches.
		int  EXPECTED_JTAG_ID = 0x86BBFE00;
		int  EXPECTED_JTAG_ID_MASK = 0xffffff00;
		int  EXPECTED_CHIP_COUNT = 1; 
		int  EXPECTED_IR_LENGTH = 8;
		boolean result;
		
		// The connection must be set before the scan chain can be analyzed; a failure stops the
		// test here with the API's error text.
		result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,
												USB_PORT,"");
		assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), result);		
		result = MacraigorApiJni.AnalyzeJtagScanChain(JTAG_SPEED);
		assertTrue("Analyze scan chain " + MacraigorApiJni.ErrorText(),result);
		assertThat("Number of chips found on scan chain",
				MacraigorApiJni.JtagScanChainDeviceCount(),is(EXPECTED_CHIP_COUNT));
		// Index 0 is the only device, since the assertion just above requires the chain to hold
		// exactly one chip.
		int jtagID = MacraigorApiJni.JtagScanChainJtagID(0);
		jtagID = jtagID & EXPECTED_JTAG_ID_MASK;
		// Both values are signed ints with the same top bit once masked, so plain equality holds
		// for a matching part.
		assertEquals("JTAG Chip ID",jtagID,EXPECTED_JTAG_ID);
		assertThat("JTAG Chip ID",UnsignedNumber.IntToHexString(jtagID),
				is(UnsignedNumber.IntToHexString(EXPECTED_JTAG_ID)));				
		assertThat("IR length", MacraigorApiJni.JtagScanChainIRLength(), is(EXPECTED_IR_LENGTH));

	}
	
	/*
	 * Connect To Target
	 * ========================================
	 * Checks that JTAG cable is attached and that it detects 
	 * the proper chip with the proper IR length
	 * 
	 * Intialize Target with specific CPU chosen
	 */
	
	@Test
	public void ConnectToTarget() 
	{		
		// The CPU type name handed to InitializeTarget; it is passed as an array, here with a
		// single entry.
		String [] CPU_LIST = {"MPC825x/826x"};
		boolean result;
		
		result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,
				USB_PORT,"");
		assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), result);
		// The connection is set again in this test as well, so the initialize call does not depend
		// on the earlier test's connection.
		result = MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST);
		assertTrue("Intialize Target " + MacraigorApiJni.ErrorText(), result);
		
		// The status is refreshed once, and both assertions below read the same refreshed text.
		MacraigorApiJni.GetStatus();
		assertThat("Cable Disconnected", MacraigorApiJni.StatusText(), 
				is(not("CableDisconnected")));				
		assertThat("Target Not Initialized", MacraigorApiJni.StatusText(),
				is(not("NotInitialized")));
	}		
	
	/*
	 *  SetupTarget
	 *  ====================================
	 *  Resets target 
	 *  sets up : SYPCR, MSR, SRR1, IMMR, SCCR, BCR, BR0, OR0, OR1, BR1, PSRT,
		BANK2, PSDMR
	 */
	
	@Test
	public void SetupTarget()
	{
		
		boolean result;
		// One-word buffer reused for every 32-bit register write below; only element 0 changes
		// between writes.
		int [] register_value = new int [1];
		long MSR_Base_Value = 0x00003002 ;  // Machine Check , Exceptions Recoverable
		long [] msr_value = new long [1]; 
		// 0x0f << 24 = 0x0f000000, the base the internal registers are addressed at until the IMMR
		// write below moves them.
		long ImmrBaseAddress = (0x0f << 24);
		// PSRT is written from a byte array, so that write is one byte wide while the others pass
		// one int.
		byte [] PSRT_value = {0x1c};
		long [] hid0_value = new long [1];
		long [] srr1_value = {0x1002};

		
		// Holds the core halted after reset so the writes below start from a known state; the
		// register and memory tests that follow assert a Stopped status.
		result = MacraigorApiJni.ResetHaltTarget();
		assertTrue("ResetTarget " + MacraigorApiJni.ErrorText(), result);
	
		
		register_value[0] = 0xffffffc3;
		// Same reset base as ImmrBaseAddress written out: 0x0f000000 | 0x10004 = 0x0f010004. It
		// has to come before the IMMR move.
		result = MacraigorApiJni.WriteMemory(0x0f010004L, 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);         // SYPCR
		assertTrue("Write SYPCR " + MacraigorApiJni.ErrorText(), result);
		
		// MSR Recoverable Errors

		msr_value[0] = MSR_Base_Value;
		// MSR is written twice in a row, first with the base value and then with 0x1002; only the
		// second value stays in the register.
		result = MacraigorApiJni.WriteRegister("msr", msr_value); 
		assertTrue("Write MSR Register " + MacraigorApiJni.ErrorText(), result);

		// MSR Non Recoverable Errors
		msr_value[0] = 0x00001002;
		result = MacraigorApiJni.WriteRegister("msr", msr_value);
		assertTrue("Write MSR Register " + MacraigorApiJni.ErrorText(), result);

		srr1_value[0] = 0x1002;    // Machine Check , Exceptions Recoverable
		result = MacraigorApiJni.WriteRegister("srr1", srr1_value); 				
		assertTrue("Write SRR1 Register " + MacraigorApiJni.ErrorText(), result);

		hid0_value[0] = 0x000;
		result = MacraigorApiJni.WriteRegister("hid0", hid0_value);
		assertTrue("Write HID0 Register " + MacraigorApiJni.ErrorText(), result);

		// Set IMMRr, moving the internal registers to the new base
		register_value[0] = 0x04700000;
		// Written while the registers still sit at the old base: 0x0f000000 | 0x101a8 =
		// 0x0f0101a8. Once it lands the block lives at 0x04700000, so ImmrBaseAddress is updated
		// right after and every later register address must use the new base.
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x101a8, // IMMR 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write IMMR " + MacraigorApiJni.ErrorText(), result);
		ImmrBaseAddress = 0x04700000;

		register_value[0] = 0x00000001;
		// With the new base, 0x04700000 | 0x10c80 = 0x04710c80; OR acts as addition here because
		// the base's low 20 bits are zero and every offset used is below 0x100000.
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10c80, // SCCR 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write SCCR " + MacraigorApiJni.ErrorText(), result);

		register_value[0] = 0x100c0000;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10024, // BCR 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write BCR " + MacraigorApiJni.ErrorText(), result);

		register_value[0] = 0xfe001801;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10100, // BR0 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write BR0 " + MacraigorApiJni.ErrorText(), result);

		register_value[0] = 0xfe000836;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10104, // OR0 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write OR0 " + MacraigorApiJni.ErrorText(), result);


		register_value[0] = 0xffff8010;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x1010c, // OR1 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write OR1 " + MacraigorApiJni.ErrorText(), result);


		register_value[0] = 0x04501801;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10108, // BR1 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write BR1 " + MacraigorApiJni.ErrorText(), result);


		PSRT_value[0] = 0x1c;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x1019c, // PSRT 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, PSRT_value);
		assertTrue("Write PSRT " + MacraigorApiJni.ErrorText(), result);


		register_value[0] = 0xff000ca0;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10114, // BANK2 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write Bank2 " + MacraigorApiJni.ErrorText(), result);


		// BR2 and PSDMR both receive 0x41 first; the PSDMR value is then replaced step by step by
		// the SDRAM command sequence below.
		register_value[0] = 0x00000041;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10110, // BR2
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write Bank2 " + MacraigorApiJni.ErrorText(), result);	


		register_value[0] = 0x00000041;
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10190, // PSDMR
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write PSDMR " + MacraigorApiJni.ErrorText(), result);	


		// The SDRAM start-up runs in a fixed order, each PSDMR command followed by a write to
		// address 0 that carries it out: precharge, eight refreshes, mode register write, then the
		// normal value.
		register_value[0] = 0x296ea42a;    // PSDMR  Precharge all banks
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10190, // PSDMR
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write PSDMR " + MacraigorApiJni.ErrorText(), result);
		register_value[0] = 0xff;    // Any write triggers the SDRAM operation
		// Address 0 is the same location RAM_START names for the later memory tests.
		result = MacraigorApiJni.WriteMemory(0, 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("SRAM OP " + MacraigorApiJni.ErrorText(), result);

		register_value[0] = 0x096ea42a;    // PSDMR  Refresh
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10190, // PSDMR
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("PSDMR " + MacraigorApiJni.ErrorText(), result);	
		register_value[0] = 0xff;		
		// Eight writes to address 0 give eight refresh operations, one per write, under the
		// refresh command just set.
		for (int Index = 0 ; Index < 8; Index++){
			result = MacraigorApiJni.WriteMemory(0, 
					MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
					false, register_value);
			assertTrue("Write Bank2 " + MacraigorApiJni.ErrorText(), result);				
		}

		register_value[0] = 0x196ea42a;   // PSDMR  Mode register write
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10190, // PSDMR
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write PSDMR " + MacraigorApiJni.ErrorText(), result);	
		register_value[0] = 0xff;
		result = MacraigorApiJni.WriteMemory(0, 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("SDRAM OP " + MacraigorApiJni.ErrorText(), result);

		// The last PSDMR value is left in place; the memory tests that follow run with the
		// controller in this mode.
		register_value[0] = 0x418eb452;     // NORMAL 		
		result = MacraigorApiJni.WriteMemory(ImmrBaseAddress | 0x10190, // PSDMR
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				false, register_value);
		assertTrue("Write PSDMR " + MacraigorApiJni.ErrorText(), result);	
	
	}
	
	/*
	 *CPU Registers Test
	 *=================================================================
	 *Set all Registers to a known value, read them back and verify
	 */
	
	@Test
	public void CpuRegistersTest()
	{
		boolean result;
		int Index;
		String [] gp_register_names;
		long [] register_list_expected;
		long [] register_actual;
		
		// Array sizes come from the API's register count, so the test follows however many
		// general-purpose registers the target definition lists.
		gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
		register_list_expected = new long[gp_register_names.length];
		register_actual = new long[gp_register_names.length];
				
		// The core must still be halted as SetupTarget left it; any other status fails the test
		// before a register is written.
		MacraigorApiJni.GetStatus();
		assertThat("CPU in CPU Register Test",
				MacraigorApiJni.StatusText(),is("Stopped"));	

		// collect the register names, each register expects its own index
		
		for (Index = 0; Index < gp_register_names.length; Index++)
		{ 
			gp_register_names[Index] = MacraigorApiJni.GeneralPurposeRegisterNameList(Index);		
			register_list_expected[Index] = Index;
		}
				
		// Write all general purpose registers, starting at the first one
		register_list_expected[0] = 0xdeadbeefL;
		result = MacraigorApiJni.WriteRegister(gp_register_names[0],register_list_expected);		
		assertTrue("CPU Register Test, Write Registers " + MacraigorApiJni.ErrorText(), result);
		
		// Reads every general-purpose register back in the same order as the names, so element i
		// of both arrays refers to the same register.
		result = MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual);
		assertTrue("CPU Register Test, Read Registers " + MacraigorApiJni.ErrorText(), result);
		
		
		
		assertArrayEquals("CPU Register Test, Compare Register Values" ,register_list_expected,
				register_actual);
		assertThat("CPU Register Test, Compare Register Values" ,register_actual,is(register_list_expected));
		// The per-register check formats both values as hex so a failure message names the
		// register and shows readable values.
		for (Index = 0; Index < MacraigorApiJni.GeneralPurposeRegisterListCount(); Index++)
		{
			assertEquals("CPU Register Test : " + gp_register_names[Index],
					UnsignedNumber.LongToHexString(register_list_expected[Index]),
					UnsignedNumber.LongToHexString(register_actual[Index]));
					
		}		
			
	}
	
	/*
	 * Write then Read Memory
	 * =================================================
	 * Write a known pattern to RAM and then read back and verify
	 * 
	 */
	@Test
	public void WriteThenReadMemory()
	{
		boolean result;
		int Index;
		// The pattern is each byte's own index, so bytes 0 to 99 hold 0x00 to 0x63 and a shifted
		// or dropped byte shows up as a mismatch.
		byte [] write_array = new byte [100];
		byte [] read_array = new byte [100];

		
		MacraigorApiJni.GetStatus();		
		assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(),is("Stopped"));		

		// Write memory through MAC
		for (Index = 0; Index < write_array.length; Index++)
			write_array[Index] = (byte) Index;
		result = MacraigorApiJni.WriteMemory(RAM_START,
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
				true,write_array);		
		assertTrue("WriteMemory " + MacraigorApiJni.ErrorText(), result);	

		// Read memory through Mac
	
		result = MacraigorApiJni.ReadMemory(RAM_START,
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
				read_array);
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
		
		assertArrayEquals("RAM Test",write_array,read_array);
		assertThat("RAM Test",read_array,is(write_array));
		
		for (Index = 0; Index < read_array.length; Index++)
		{
			// ZeroFill is a static setting on UnsignedNumber; it is switched on only while the
			// address and bytes are formatted for this message, then switched back off for every
			// other formatting call.
			UnsignedNumber.ZeroFill(true);
			assertThat("RAM Test at " + UnsignedNumber.LongToHexString(RAM_START+Index),
					UnsignedNumber.ByteToHexString(read_array[Index]),
					is(UnsignedNumber.ByteToHexString(write_array[Index])));
			UnsignedNumber.ZeroFill(false);
		}					
	}
	
	/*
	 * RamTest
	 * ========================
	 * Run test based only on Memory reads and writes
	 * 
	 * word stride
	 * 
	 */
	@Test
	public void RAMTest()
	{
		boolean result;
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted","Stopped",MacraigorApiJni.StatusText());		
		// Hands the whole test to the API, starting at RAM_START with the word stride of 4; this
		// test checks only the returned boolean and the error text.
		result = MacraigorApiJni.RAMTest(RAM_START, 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
				4,100);
		assertTrue("RamTest " + MacraigorApiJni.ErrorText(), result);

	}
	
	/*
	 * Insert Run Opcode Test
	 * ======================
	 * Loads a simple assembly program ,sets PC to start of program
	 * Runs program
	 * Reads registers to verify proper execution
	 */
	
	@Test
	public void InsertAndRunOpcodesTest()
	{
		boolean result;
		// PowerPC program: load each of r0..r4 with its own number, then loop
		int [] opcodes = new int [6];

		// Each opcode is one 32-bit word, so the program occupies 24 bytes, at addresses 0 through
		// 20.
		opcodes[0] = 0x38000000;  // li r0,0 
		opcodes[1] = 0x38200001;  // li r1,1
		opcodes[2] = 0x38400002;  // li r2,2
		opcodes[3] = 0x38600003;  // li r3,3
		opcodes[4] = 0x38800004;  // li r4,4
		// The branch sits at address 20, and going back 16 bytes lands on address 4, so r0 is
		// loaded once and r1 to r4 are reloaded forever.
		opcodes[5] = 0x4BFFFFF0;  // branch back to li r1
		String [] gp_register_names;
		long [] gp_register_values;
		int Index;
		
		gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
		gp_register_values = new long[gp_register_names.length];
		
		MacraigorApiJni.GetStatus();		
		assertEquals("Target Should be halted","Stopped",MacraigorApiJni.StatusText());

				
		for (Index = 0; Index < gp_register_names.length; Index++)
		{ 
			gp_register_names[Index] = MacraigorApiJni.GeneralPurposeRegisterNameList(Index);		
			// Every register is preloaded with 0xdeadbeef, so a register the program did load
			// reads back its small constant while any other register still shows this value.
			gp_register_values[Index] = 0xdeadbeefL;
		}
	
		result = MacraigorApiJni.WriteRegister(gp_register_names[0],
				gp_register_values);
		assertTrue("InsertAndRunOpcodesTest,Write Registers " + MacraigorApiJni.ErrorText(), result);

		
		// Download program to memory and run and print registers
		result = MacraigorApiJni.WriteMemory(0, 
				MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
				true, opcodes);
		assertTrue("InsertAndRunOpcodesTest,Write Memory " + MacraigorApiJni.ErrorText(), result);

		// Starts execution at address 0, the first opcode written above.
		result = MacraigorApiJni.RunTargetFromAddress(0);
		assertTrue("InsertAndRunOpcodesTest,Run " + MacraigorApiJni.ErrorText(), result);

		// The program never ends, so the status read right after starting must be Running.
		MacraigorApiJni.GetStatus();		
		assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(),
				is("Running"));	
		
		// The program loops forever, so stop it here
		MacraigorApiJni.StopTarget();
		MacraigorApiJni.GetStatus();
		assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(),
				is(not("Running")));
		

		
		// Reading with the first register name fills the whole array in the same name order used
		// for the write.
		result = MacraigorApiJni.ReadRegister(gp_register_names[0],gp_register_values);
		assertTrue("InsertAndRunOpcodesTest,ReadRegister " + MacraigorApiJni.ErrorText(), result);
		
		// The loop only reloads constants, so once it has made one pass these values do not depend
		// on where in the loop StopTarget halted the core.
		for (Index = 0; Index < 4; Index++)
		{
			assertThat("RegisterMismatch" + gp_register_names[Index],
					gp_register_values[Index],is((long)Index));
		}
		
		
	}
	
	/**
	 * The 20-second limit has to cover the 6-second sleep plus both status polling loops; going
	 * past it fails the test.
	 */
	@Test (timeout=20000)
	public void RunProgram() 
	{
		boolean result;
		int address_space = MacraigorApiJni.DecodeAddressSpace("PHYSICAL");	
		long [] CurrentAddress = new long [1];
		long [] TestRegister = new long [1];
		int [] BreakPointNumber = new int [1];
		boolean [] SWBreakPoint = new boolean [1];
		String LOAD_IMAGE_FILENAME = "test.elf";
		// These addresses have to match the test.elf image: the main breakpoint, the exit
		// breakpoint, and the variable that is read back later.
		long BREAK_AT_MAIN_ADDRESS = 0x30;  // from elf file
		long BREAK_AT_EXIT_ADDRESS = 0x168;
		long VARIABLE_ADDRESS = 0x17C;
				
		// The board runs from reset for 6 seconds and is then stopped; an interrupted sleep is
		// only printed, and the test goes on to stop the target.
		result = MacraigorApiJni.ResetRunTarget();
		assertTrue("RunTargetFromPC " + MacraigorApiJni.ErrorText(), result);				
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		result = MacraigorApiJni.StopTarget();
		assertTrue("StopTarget " + MacraigorApiJni.ErrorText(), result);				
		MacraigorApiJni.GetStatus();
		assertThat("Start of Run Program, Get Status", 
				MacraigorApiJni.StatusText(),is("Stopped"));
		
		result = MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME,	address_space, 4);
		assertTrue("Download " + MacraigorApiJni.ErrorText(), result);	

		// The test treats -1 as having no start address and fails on it.
		long StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
		assertThat("Start Address for Run Program", StartAddress,is(not(-1L)));
				

		// Running code;
		assertTrue("Setting Breakpoint",
				MacraigorApiJni.SetSoftwareBreakpoint(0,address_space,BREAK_AT_MAIN_ADDRESS));

		// Breakpoint numbers matter: 0 is the software one at main and 1 the hardware one at exit,
		// and later checks use these numbers to tell which one halted the core.
		assertTrue("Set Hardware breakpoint",
				MacraigorApiJni.SetHardwareBreakpoint(1, BREAK_AT_EXIT_ADDRESS));

		result = MacraigorApiJni.RunTargetFromAddress(StartAddress);
		assertTrue("Run from start address " + MacraigorApiJni.ErrorText(), result);									

		// when these run, hit breakpoint;
		
		MacraigorApiJni.GetStatus();
		// Polls at most 1000 times with no delay and leaves as soon as the status stops being
		// Running. StatusText is not refreshed after the StopTarget call below, so the assertion
		// there sees the last polled status and fails if all 1000 polls read Running.
		for (int Index = 0; Index < 1000 && MacraigorApiJni.StatusText().equals("Running"); Index++)
		{
			MacraigorApiJni.GetStatus();
		}
		
		MacraigorApiJni.StopTarget();
		assertThat( "Program RUN test never stopped : " + MacraigorApiJni.StatusText(),
				MacraigorApiJni.StatusText(), is(not("Running")));					

		
		// The PC register name comes from the API rather than a fixed string.
		result = MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress);
		assertTrue("Read PC " + MacraigorApiJni.ErrorText(),result);
		System.out.print("\nProcessor stopped at Main : 0x" 
				+ UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
		
		// BreakpointMatchesThisAddress fills BreakPointNumber[0] and SWBreakPoint[0] for a
		// breakpoint at this PC; the next assertion requires software breakpoint 0.
		assertTrue("Program RUN missed software breakpoint at " + 
				UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS),
				MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0],
						BreakPointNumber,SWBreakPoint)) ;
		
		assertTrue("Program RUN Did not hit proper breakpoint",
				(SWBreakPoint[0] == true) && (BreakPointNumber[0] ==0));
		
		 // The read's result is not asserted; only the value is checked, and gpr0 must be 0 when
		 // the core stops at main.
		 MacraigorApiJni.ReadRegister("gpr0",TestRegister);
		 assertThat("Program RUN register test",TestRegister[0],is(0L));

	
		
		int [] memory_value = new int[1];
		// Reads one word at 0x17C and expects the test image to hold 0x66667777 there once the
		// core has reached main.
		result = MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS, 
				address_space,
				memory_value);
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
		assertThat("variable test",memory_value[0],is(0x66667777));
		

		// The main breakpoint is removed before stepping and resuming, so only the exit breakpoint
		// is left to stop the next run.
		MacraigorApiJni.ClearSoftwareBreakpoint(0);
		
		// Single Stepping
		
		long [] pc_cause_registers = new long [2];
		// pc_cause_registers[0] receives the PC after the step; one instruction is 4 bytes, so a
		// stop at 0x30 should step to 0x34.
		assertTrue("Single Step ",
				MacraigorApiJni.SingleStep(1,pc_cause_registers));
		assertThat("Single Step stepped more than one opcode",pc_cause_registers[0],
				is(	CurrentAddress[0]+4));
		
		result = MacraigorApiJni.RunTargetFromPC();
		assertTrue("RunFromPC " + MacraigorApiJni.ErrorText(), result);	
		MacraigorApiJni.GetStatus();
		// No StopTarget follows this loop, so the core has to halt on its own at the exit
		// breakpoint within the 1000 polls.
		for (int Index = 0; Index < 1000 && MacraigorApiJni.StatusText().equals("Running"); Index++)
		{
			MacraigorApiJni.GetStatus();
		}
		
		assertThat( "Program RUN test never stopped : " + MacraigorApiJni.StatusText(),
				MacraigorApiJni.StatusText(), is(not("Running")));					

		MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress) ;
		assertTrue("Program RUN missed software breakpoint at " + 
				UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS),
				MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0],
						BreakPointNumber,SWBreakPoint)) ;
		
		// Here the match must be a hardware breakpoint with number 1, the one set at the exit
		// address.
		assertTrue("Program RUN Did not hit proper breakpoint",
				(SWBreakPoint[0] == false) && (BreakPointNumber[0] ==1));
		
		System.out.print("Processor stopped at Exit : 0x" 
				+ UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
		
		// Removes the last breakpoint the test set, before tearDownAfterClass ends the session.
		MacraigorApiJni.ClearHardwareBreakpoint(1);
		

	}					
	
	}
