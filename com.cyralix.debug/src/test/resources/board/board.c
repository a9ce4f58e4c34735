/* Test program run by the device stand-in as the board's firmware (gcc -g -no-pie). */
#include <unistd.h>

struct regs {
	unsigned int ctrl;
	unsigned int status;
};

int counter;
struct regs periph = { 0x1, 0x80 };

int main(void)
{
	for (;;) {
		counter++;
		periph.status ^= 0x1;
		usleep(10000);
	}
	return 0;
}
