package MacraigorApiPkg;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Java API over the Macraigor JTAG cable driver, a native library (libmacraigor) reached through
 * JNA. The driver holds the cable and the board; the register and address space names, the byte
 * order of memory words, verify, the RAM test, image loading, software breakpoints and the status
 * and error texts are this class's own.
 */

public class MacraigorApi {

	/**
	 * The driver's calls. Each returns 0, or an error number that DRIVER_ERRORS explains.
	 */
	interface Driver extends Library {
		int SetConnection(String Device, String Port);
		void TerminateTarget();
		int AnalyzeJtagScanChain(int Speed, int Max, int[] JtagIds, int[] Count, int[] IRLength);
		int InitializeTarget(int Speed, String Cpu);
		int ReadMemory(long Address, int AccessSize, byte[] Data, int Length);
		int WriteMemory(long Address, int AccessSize, byte[] Data, int Length);
		int ReadRegisters(int First, int Count, int[] Values);
		int WriteRegisters(int First, int Count, int[] Values);
		int GetStatus();
		int ResetTarget(boolean Run);
		int RunTarget();
		int StopTarget();
		int SingleStep(int Count, int[] Cause);
		int SetHardwareBreakpoint(int Slot, boolean Set, int Address);
	}

	static final Driver DRIVER = Native.load("macraigor", Driver.class);

	static final String[] DRIVER_ERRORS = {"", "cable not connected", "no such JTAG device answers",
			"no cable on this port", "target not initialized", "no such CPU on the board",
			"no such hardware breakpoint"};

	// In the driver's state order
	static final String[] STATUS_TEXTS = {"CableDisconnected", "NotInitialized", "Stopped", "Running"};

	static final int GENERAL_PURPOSE_REGISTER_COUNT = 32;
	// gpr0..gpr31, then pc, msr, srr1 and hid0, in the driver's register order
	static final String[] REGISTER_NAMES = new String[GENERAL_PURPOSE_REGISTER_COUNT + 4];
	static {
		for (int Index = 0; Index < GENERAL_PURPOSE_REGISTER_COUNT; Index++)
			REGISTER_NAMES[Index] = "gpr" + Index;
		System.arraycopy(new String[] {"pc", "msr", "srr1", "hid0"}, 0, REGISTER_NAMES,
				GENERAL_PURPOSE_REGISTER_COUNT, 4);
	}

	static final String[] ADDRESS_SPACE_NAMES = {"PHYSICAL"};
	static final int TRAP_OPCODE = 0x7fe00008;  // tw 31,0,0: the core stops on it

	String Status = STATUS_TEXTS[0];
	String Error = "";
	int[] JtagIds = new int[8];
	int DeviceCount;
	int ChainIRLength;

	record SoftwareBreakpoint(long Address, int AddressSpace, byte[] Replaced) {}
	Map<Integer, SoftwareBreakpoint> SoftwareBreakpoints = new HashMap<>();
	Map<Integer, Long> HardwareBreakpoints = new HashMap<>();

	/**
	 * Keeps the reason of a failing driver call for ErrorText. True when the call succeeded.
	 */
	boolean Check(String Call, int Result)
	{
		if (Result != 0)
			Error = Call + ": " + DRIVER_ERRORS[Result];
		return Result == 0;
	}

	boolean Fail(String Reason)
	{
		Error = Reason;
		return false;
	}

	public String ErrorText()
	{
		return Error;
	}

	// Parameters holds cable options; the USB Wiggler takes none.
	public boolean SetConnection(String Device, String Port, String Parameters)
	{
		return Check("SetConnection " + Device + " " + Port, DRIVER.SetConnection(Device, Port));
	}

	public void TerminateTarget()
	{
		DRIVER.TerminateTarget();
	}

	public boolean AnalyzeJtagScanChain(int Speed)
	{
		int [] Count = new int [1];
		int [] IRLength = new int [1];
		if (!Check("AnalyzeJtagScanChain",
				DRIVER.AnalyzeJtagScanChain(Speed, JtagIds.length, JtagIds, Count, IRLength)))
			return false;
		DeviceCount = Count[0];
		ChainIRLength = IRLength[0];
		return true;
	}

	public int JtagScanChainDeviceCount()
	{
		return DeviceCount;
	}

	public int JtagScanChainJtagID(int Index)
	{
		return JtagIds[Index];
	}

	public int JtagScanChainIRLength()
	{
		return ChainIRLength;
	}

	public boolean InitializeTarget(int Speed, String[] CpuList)
	{
		for (String Cpu : CpuList)
			if (!Check("InitializeTarget " + Cpu, DRIVER.InitializeTarget(Speed, Cpu)))
				return false;
		return true;
	}

	// StatusText gives what the last GetStatus found.
	public void GetStatus()
	{
		Status = STATUS_TEXTS[DRIVER.GetStatus()];
	}

	public String StatusText()
	{
		return Status;
	}

	public int DecodeAddressSpace(String Name)
	{
		return Arrays.asList(ADDRESS_SPACE_NAMES).indexOf(Name);
	}

	boolean KnownAddressSpace(int AddressSpace)
	{
		return AddressSpace >= 0 && AddressSpace < ADDRESS_SPACE_NAMES.length
				|| Fail("Unknown address space " + AddressSpace);
	}

	boolean Read(long Address, int AddressSpace, int AccessSize, byte[] Bytes)
	{
		return KnownAddressSpace(AddressSpace)
				&& Check("ReadMemory", DRIVER.ReadMemory(Address, AccessSize, Bytes, Bytes.length));
	}

	// With Verify, what was written is read back, and the first byte that differs is named.
	boolean Write(long Address, int AddressSpace, int AccessSize, boolean Verify, byte[] Bytes)
	{
		byte [] Written = new byte [Bytes.length];
		if (!KnownAddressSpace(AddressSpace)
				|| !Check("WriteMemory", DRIVER.WriteMemory(Address, AccessSize, Bytes, Bytes.length)))
			return false;
		if (!Verify)
			return true;
		if (!Read(Address, AddressSpace, AccessSize, Written))
			return false;
		int Index = Arrays.mismatch(Bytes, Written);
		return Index < 0 || Fail("Verify failed at 0x" + Long.toHexString(Address + Index));
	}

	// Words are 4 bytes each, big-endian as on the PowerPC.
	public boolean WriteMemory(long Address, int AddressSpace, boolean Verify, int[] Words)
	{
		ByteBuffer Bytes = ByteBuffer.allocate(4 * Words.length);
		Bytes.asIntBuffer().put(Words);
		return Write(Address, AddressSpace, 4, Verify, Bytes.array());
	}

	public boolean WriteMemory(long Address, int AddressSpace, boolean Verify, byte[] Bytes)
	{
		return Write(Address, AddressSpace, 1, Verify, Bytes);
	}

	public boolean ReadMemory(long Address, int AddressSpace, int[] Words)
	{
		byte [] Bytes = new byte [4 * Words.length];
		if (!Read(Address, AddressSpace, 4, Bytes))
			return false;
		ByteBuffer.wrap(Bytes).asIntBuffer().get(Words);
		return true;
	}

	public boolean ReadMemory(long Address, int AddressSpace, byte[] Bytes)
	{
		return Read(Address, AddressSpace, 1, Bytes);
	}

	/**
	 * Writes each unit's own address into it, big-endian, then its complement, and reads each
	 * pattern back. Fails naming the first address that differs.
	 */
	public boolean RAMTest(long Start, int AddressSpace, int UnitSize, int UnitCount)
	{
		byte [] Pattern = new byte [UnitSize * UnitCount];
		for (int Complement = 0; Complement < 2; Complement++)
		{
			for (int Index = 0; Index < Pattern.length; Index++)
			{
				long UnitAddress = Start + Index - Index % UnitSize;
				long Value = Complement == 0 ? UnitAddress : ~UnitAddress;
				Pattern[Index] = (byte) (Value >> 8 * (UnitSize - 1 - Index % UnitSize));
			}
			if (!Write(Start, AddressSpace, UnitSize, true, Pattern))
				return Fail("RAM test: " + Error);
		}
		return true;
	}

	public int GeneralPurposeRegisterListCount()
	{
		return GENERAL_PURPOSE_REGISTER_COUNT;
	}

	public String GeneralPurposeRegisterNameList(int Index)
	{
		return REGISTER_NAMES[Index];
	}

	public String GetProgramCounterName()
	{
		return REGISTER_NAMES[GENERAL_PURPOSE_REGISTER_COUNT];
	}

	/**
	 * The number of the named register, when Count registers from it on are in the list; else -1
	 * with the reason in ErrorText.
	 */
	int RegisterNumber(String Name, int Count)
	{
		int Number = Arrays.asList(REGISTER_NAMES).indexOf(Name);
		if (Number < 0)
			Fail("Unknown register " + Name);
		else if (Number + Count > REGISTER_NAMES.length)
		{
			Fail(Count + " registers from " + Name + " run past the register list");
			return -1;
		}
		return Number;
	}

	// Values.length registers from the named one on; each is 32 bits.
	public boolean WriteRegister(String Name, long[] Values)
	{
		int Number = RegisterNumber(Name, Values.length);
		int [] Registers = new int [Values.length];
		for (int Index = 0; Index < Values.length; Index++)
			Registers[Index] = (int) Values[Index];
		return Number >= 0
				&& Check("WriteRegister " + Name, DRIVER.WriteRegisters(Number, Values.length, Registers));
	}

	public boolean ReadRegister(String Name, long[] Values)
	{
		int Number = RegisterNumber(Name, Values.length);
		int [] Registers = new int [Values.length];
		if (Number < 0
				|| !Check("ReadRegister " + Name, DRIVER.ReadRegisters(Number, Values.length, Registers)))
			return false;
		for (int Index = 0; Index < Values.length; Index++)
			Values[Index] = Registers[Index] & 0xffffffffL;
		return true;
	}

	public boolean ReadGeneralPurposeRegisters(long[] Values)
	{
		return ReadRegister(REGISTER_NAMES[0], Values);
	}

	// The core is reset to its reset vector and held there.
	public boolean ResetHaltTarget()
	{
		return Check("ResetHaltTarget", DRIVER.ResetTarget(false));
	}

	public boolean ResetRunTarget()
	{
		return Check("ResetRunTarget", DRIVER.ResetTarget(true));
	}

	public boolean RunTargetFromPC()
	{
		return Check("RunTargetFromPC", DRIVER.RunTarget());
	}

	public boolean RunTargetFromAddress(long Address)
	{
		return WriteRegister(GetProgramCounterName(), new long[] {Address})
				&& Check("RunTargetFromAddress", DRIVER.RunTarget());
	}

	public boolean StopTarget()
	{
		return Check("StopTarget", DRIVER.StopTarget());
	}

	// PcCause[0] gets the PC after the steps, PcCause[1] the cause of the stop as the driver gives it.
	public boolean SingleStep(int Count, long[] PcCause)
	{
		int [] Cause = new int [1];
		long [] Pc = new long [1];
		if (!Check("SingleStep", DRIVER.SingleStep(Count, Cause))
				|| !ReadRegister(GetProgramCounterName(), Pc))
			return false;
		PcCause[0] = Pc[0];
		PcCause[1] = Cause[0];
		return true;
	}

	/**
	 * Plants the trap opcode at Address, keeping the word it replaced for
	 * ClearSoftwareBreakpoint.
	 */
	public boolean SetSoftwareBreakpoint(int Number, int AddressSpace, long Address)
	{
		byte [] Replaced = new byte [4];
		if (!Read(Address, AddressSpace, 4, Replaced)
				|| !WriteMemory(Address, AddressSpace, true, new int[] {TRAP_OPCODE}))
			return false;
		SoftwareBreakpoints.put(Number, new SoftwareBreakpoint(Address, AddressSpace, Replaced));
		return true;
	}

	public boolean ClearSoftwareBreakpoint(int Number)
	{
		SoftwareBreakpoint Breakpoint = SoftwareBreakpoints.remove(Number);
		if (Breakpoint == null)
			return Fail("No software breakpoint " + Number);
		return Write(Breakpoint.Address(), Breakpoint.AddressSpace(), 4, true, Breakpoint.Replaced());
	}

	public boolean SetHardwareBreakpoint(int Number, long Address)
	{
		if (!Check("SetHardwareBreakpoint " + Number,
				DRIVER.SetHardwareBreakpoint(Number, true, (int) Address)))
			return false;
		HardwareBreakpoints.put(Number, Address);
		return true;
	}

	public boolean ClearHardwareBreakpoint(int Number)
	{
		HardwareBreakpoints.remove(Number);
		return Check("ClearHardwareBreakpoint " + Number, DRIVER.SetHardwareBreakpoint(Number, false, 0));
	}

	/**
	 * True when a breakpoint is set at Address; Number and Software then tell which.
	 */
	public boolean BreakpointMatchesThisAddress(long Address, int[] Number, boolean[] Software)
	{
		for (Map.Entry<Integer, SoftwareBreakpoint> Entry : SoftwareBreakpoints.entrySet())
			if (Entry.getValue().Address() == Address)
			{
				Number[0] = Entry.getKey();
				Software[0] = true;
				return true;
			}
		for (Map.Entry<Integer, Long> Entry : HardwareBreakpoints.entrySet())
			if (Entry.getValue() == Address)
			{
				Number[0] = Entry.getKey();
				Software[0] = false;
				return true;
			}
		return false;
	}

	/**
	 * The file's bytes when it is an ELF32 big-endian PowerPC image; else null, with the reason
	 * in ErrorText.
	 */
	ByteBuffer ReadImage(String FileName)
	{
		try
		{
			ByteBuffer Image = ByteBuffer.wrap(Files.readAllBytes(Paths.get(FileName)));
			// Magic, 32-bit class, big-endian data, machine 20 (PowerPC)
			if (Image.limit() >= 52 && Image.getInt(0) == 0x7f454c46 && Image.get(4) == 1
					&& Image.get(5) == 2 && Image.getShort(18) == 20)
				return Image;
			Fail(FileName + " is not an ELF32 big-endian PowerPC image");
		}
		catch (IOException Exception)
		{
			Fail("Cannot read " + FileName + ": " + Exception);
		}
		return null;
	}

	// Writes each loadable program header's segment at its physical address, zero past its file size.
	public boolean DownloadImage(String FileName, int AddressSpace, int AccessSize)
	{
		ByteBuffer Image = ReadImage(FileName);
		if (Image == null)
			return false;
		for (int Header = 0; Header < Image.getShort(44); Header++)
		{
			int At = Image.getInt(28) + Header * Image.getShort(42);
			if (Image.getInt(At) != 1)
				continue;
			byte [] Segment = new byte [Image.getInt(At + 20)];
			Image.get(Image.getInt(At + 4), Segment, 0, Image.getInt(At + 16));
			if (!Write(Image.getInt(At + 12) & 0xffffffffL, AddressSpace, AccessSize, false, Segment))
				return false;
		}
		return true;
	}

	// The image's entry point, or -1 when the file is not such an image.
	public long LoadImageStartsAt(String FileName)
	{
		ByteBuffer Image = ReadImage(FileName);
		return Image == null ? -1 : Image.getInt(24) & 0xffffffffL;
	}
}
