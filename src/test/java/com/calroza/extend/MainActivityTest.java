/*
 * Starts the service on an 8227 head unit, opens the main screen and checks the version, product
 * line, picture and serial port the screen shows.
 */
package com.calroza.extend;

import android.os.Build;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainService service;

	@After
	public void tearDown() {
		// The only test always sets service, so no null check is needed.
		service.onDestroy();
	}

	@Test
	public void showsTheUnitTheServiceDesignerAndPort() throws Exception {
		ShadowBuild.setModel("8227");
		service = Host.startService();
		MainActivity activity = Host.startMainActivity();
		// Gives the service's threads real time and runs the looper's tasks before the screen is
		// read.
		Host.run(100);

		assertEquals(Build.DISPLAY, ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
		// The product line is the model, SDK level and release, joined by " - ".
		assertEquals("8227 - " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE,
				((TextView) activity.findViewById(R.id.product_text)).getText().toString());
		ImageView picture = activity.findViewById(R.id.weixiantu);
		assertEquals(R.drawable.zhangxun, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// The list selects /dev/ttyMT1, the port that HeadUnitTest's table gives model 8227.
		assertEquals("/dev/ttyMT1", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
	}
}
