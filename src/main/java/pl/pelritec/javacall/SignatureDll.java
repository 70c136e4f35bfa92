/*
 * JNA binding to the native CppJavaApiWrapper library, loaded when INSTANCE initialises, for
 * registering window handles.
 */
package pl.pelritec.javacall;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface SignatureDll extends Library {
	SignatureDll INSTANCE = Native.loadLibrary(
			"CppJavaApiWrapper", SignatureDll.class);

	void CallbackRegisterWindow(Pointer hwnd);

}
