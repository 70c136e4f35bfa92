/* Stand-in for the host's native library: prints the window handle it is given. */
#include <stdio.h>

void CallbackRegisterWindow(void *hwnd) {
	printf("CallbackRegisterWindow: %p\n", hwnd);
	fflush(stdout);
}
