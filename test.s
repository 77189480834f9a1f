# Image that RunProgram downloads and runs. Rebuild test.elf with:
#   powerpc-linux-gnu-as -mregnames -o test.o test.s && powerpc-linux-gnu-ld -N -Ttext=0 -e _start -o test.elf test.o
# RunProgram names main (0x30), exit (0x168) and the variable (0x17C): keep them there.
	.text
	.globl	_start
_start:
	li	%r0,0
	b	main

	.org	0x30
main:
	li	%r3,1
	lis	%r4,0x6666
	ori	%r4,%r4,0x7777
	b	exit

	.org	0x168
exit:
	b	exit

	.org	0x17c
variable:
	.long	0x66667777
