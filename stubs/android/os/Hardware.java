package android.os;

import android.util.Log;

/**
 * Stand-in for the head unit's hardware hook that MainService finds by reflection (designer 0).
 * There is no 360 unit here: each command is logged in hex under the tag Hardware.
 */
public class Hardware {

	public static void set360TouchCoordinate(int command) {
		Log.i("Hardware", "set360TouchCoordinate 0x" + Integer.toHexString(command));
	}
}
