package com.calroza.extend;

import org.junit.After;

/** Tests of the service with the MCU on a virtual port; both are stopped after each test. */
abstract class McuLink {

	MainService service;
	MainService.MyBinder binder;
	Mcu mcu;

	@After
	public void tearDown() throws Exception {
		if (service != null)
			service.onDestroy();
		if (mcu != null)
			mcu.close();
	}

	/** The service opens a virtual port, as the screen's list would have it. */
	void openPort() throws Exception {
		mcu = Mcu.inTemp();
		service = Host.startService();
		binder = (MainService.MyBinder) service.onBind(null);
		binder.openSerialPort(mcu.port);
	}
}
