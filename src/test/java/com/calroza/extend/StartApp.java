package com.calroza.extend;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The app's start: what Android does when the launcher icon is tapped, with Robolectric as the
 * host, then what the screen shows. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A head unit model: its port is /dev/ttyMT1, here a virtual one (socat) with no MCU
		// answering. Robolectric's own model names no port, and the screen would then open the
		// list's first, /dev/ttyS0, this machine's console.
		ShadowBuild.setModel("8227");
		Mcu port = new Mcu("/dev/ttyMT1");
		MainService service = Host.startService();
		MainActivity activity = Host.startMainActivity();
		Host.run(3000);
		System.out.println("port status: " + text(activity, R.id.tty_text));
		System.out.println("version:     " + text(activity, R.id.version_text));
		System.out.println("product:     " + text(activity, R.id.product_text));
		System.out.println("port:        " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
		System.out.println("received:\n" + text(activity, R.id.read_text));
		System.out.println("sent:\n" + text(activity, R.id.send_text));
		service.onDestroy();
		port.close();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
