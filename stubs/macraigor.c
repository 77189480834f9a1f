/*
 * Stand-in for the Macraigor cable driver library, with a USB Wiggler on USB0 and an MPC8266 ADS
 * board on its JTAG chain. No hardware is here, so this plays the cable and the board for
 * MacraigorApi: which device and port answer, the scan chain, the CPU, the core state, the
 * registers, SDRAM from address 0, hardware breakpoint slots, and the few PowerPC instructions
 * the board test runs (addi, addis, ori, b). The core has no thread: it runs a bounded batch of
 * instructions when started and again at each status poll. It is not the maker's driver.
 *
 * Every call returns 0 or one of the error numbers below, which MacraigorApi turns into text.
 */

#include <stdint.h>
#include <string.h>

enum { OK, NOT_CONNECTED, NO_DEVICE, NO_PORT, NOT_INITIALIZED, NO_CPU, NO_SLOT };
enum { DISCONNECTED, UNINITIALIZED, STOPPED, RUNNING };
enum { STOP_REQUESTED, STOP_STEP_DONE, STOP_BREAKPOINT, STOP_TRAP, STOP_UNKNOWN_INSTRUCTION };

#define RAM_SIZE (4 << 20)
#define REGISTER_COUNT 36 /* gpr0..gpr31, pc, msr, srr1, hid0 */
#define PC 32
#define RESET_VECTOR 0xfff00100u
#define TRAP 0x7fe00008u
#define BATCH 1000
#define SLOTS 2

static uint8_t Ram[RAM_SIZE];
static uint32_t Registers[REGISTER_COUNT];
static uint32_t Breakpoints[SLOTS];
static int BreakpointSet[SLOTS];
static int State = DISCONNECTED;

static int Ready(void)
{
	return State == DISCONNECTED ? NOT_CONNECTED : State == UNINITIALIZED ? NOT_INITIALIZED : OK;
}

int SetConnection(const char *device, const char *port)
{
	if (strcmp(device, "UsbWiggler"))
		return NO_DEVICE;
	if (strcmp(port, "USB0"))
		return NO_PORT;
	if (State == DISCONNECTED)
		State = UNINITIALIZED;
	return OK;
}

void TerminateTarget(void)
{
	State = DISCONNECTED;
}

/* One MPC8266 on the chain; the cable has no clock to set, so speed is not used */
int AnalyzeJtagScanChain(int speed, int max, int *jtagIds, int *count, int *irLength)
{
	if (State == DISCONNECTED)
		return NOT_CONNECTED;
	if (max > 0)
		jtagIds[0] = 0x86bbfe1d;
	*count = 1;
	*irLength = 8;
	return OK;
}

int ResetTarget(int run);

int InitializeTarget(int speed, const char *cpu)
{
	if (State == DISCONNECTED)
		return NOT_CONNECTED;
	if (strcmp(cpu, "MPC825x/826x"))
		return NO_CPU;
	State = STOPPED;
	return ResetTarget(0);
}

/* Where the board has no memory, reads give all ones; its memory takes any access size */
int ReadMemory(int64_t address, int accessSize, uint8_t *data, int length)
{
	if (Ready())
		return Ready();
	for (int i = 0; i < length; i++)
		data[i] = address + i >= 0 && address + i < RAM_SIZE ? Ram[address + i] : 0xff;
	return OK;
}

/* Writes where the board has no memory are dropped */
int WriteMemory(int64_t address, int accessSize, const uint8_t *data, int length)
{
	if (Ready())
		return Ready();
	for (int i = 0; i < length; i++)
		if (address + i >= 0 && address + i < RAM_SIZE)
			Ram[address + i] = data[i];
	return OK;
}

int ReadRegisters(int first, int count, uint32_t *values)
{
	if (Ready())
		return Ready();
	memcpy(values, Registers + first, count * sizeof *values);
	return OK;
}

int WriteRegisters(int first, int count, const uint32_t *values)
{
	if (Ready())
		return Ready();
	memcpy(Registers + first, values, count * sizeof *values);
	return OK;
}

static uint32_t Fetch(uint32_t address)
{
	uint8_t word[4];
	ReadMemory(address, 4, word, 4);
	return (uint32_t) word[0] << 24 | word[1] << 16 | word[2] << 8 | word[3];
}

static int AtBreakpoint(uint32_t address)
{
	for (int slot = 0; slot < SLOTS; slot++)
		if (BreakpointSet[slot] && Breakpoints[slot] == address)
			return 1;
	return 0;
}

/*
 * Runs up to count instructions and tells why it stopped, or -1 when all of them ran. The first
 * instruction of a run or step executes even where a breakpoint is set.
 */
static int Execute(int count, int first)
{
	for (int done = 0; done < count; done++) {
		uint32_t pc = Registers[PC], op = Fetch(pc);
		uint32_t d = op >> 21 & 31, a = op >> 16 & 31, base = a ? Registers[a] : 0;
		if ((done > 0 || !first) && AtBreakpoint(pc))
			return STOP_BREAKPOINT;
		switch (op >> 26) {
		case 14: /* addi */
			Registers[d] = base + (uint32_t) (int16_t) op;
			break;
		case 15: /* addis */
			Registers[d] = base + (op << 16);
			break;
		case 24: /* ori: the source register sits where addi has its target */
			Registers[a] = Registers[d] | (op & 0xffff);
			break;
		case 18: /* b and ba; the link register is not kept, so bl is unknown */
			if (op & 1)
				return STOP_UNKNOWN_INSTRUCTION;
			Registers[PC] = (op & 2 ? 0 : pc) + ((int32_t) (op << 6) >> 6 & ~3);
			continue;
		default:
			return op == TRAP ? STOP_TRAP : STOP_UNKNOWN_INSTRUCTION;
		}
		Registers[PC] = pc + 4;
	}
	return -1;
}

static void RunBatch(int first)
{
	if (State == RUNNING && Execute(BATCH, first) >= 0)
		State = STOPPED;
}

int GetStatus(void)
{
	RunBatch(0);
	return State;
}

int RunTarget(void)
{
	if (Ready())
		return Ready();
	State = RUNNING;
	RunBatch(1);
	return OK;
}

int StopTarget(void)
{
	if (Ready())
		return Ready();
	State = STOPPED;
	return OK;
}

int ResetTarget(int run)
{
	if (Ready())
		return Ready();
	Registers[PC] = RESET_VECTOR;
	return run ? RunTarget() : StopTarget();
}

int SingleStep(int count, int *cause)
{
	if (Ready())
		return Ready();
	State = STOPPED;
	*cause = Execute(count, 1);
	if (*cause < 0)
		*cause = STOP_STEP_DONE;
	return OK;
}

int SetHardwareBreakpoint(int slot, int set, uint32_t address)
{
	if (Ready())
		return Ready();
	if (slot < 0 || slot >= SLOTS)
		return NO_SLOT;
	BreakpointSet[slot] = set;
	Breakpoints[slot] = address;
	return OK;
}
