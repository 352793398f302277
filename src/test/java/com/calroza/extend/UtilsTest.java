/*
 * Exercises the Utils helpers under Robolectric: a version string read from bytes at offset 256 of
 * a file, the app's version from the package manager, properties from build.prop under the system
 * root directory, the foreground check, hex formatting and small lookup tables, and four stored
 * settings. Each test builds its own input, and files come from a TemporaryFolder rule that is
 * fresh for every test. The settings test sets Utils.xmlStore to null so the getters have to load
 * again rather than answer from memory.
 */
package com.calroza.extend;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();

	String versionOf(byte[] text) throws IOException {
		File file = folder.newFile();
		// The file holds 256 zero bytes and then the text: copyOf pads with zeros to 256 plus the
		// text length, and arraycopy fills the tail, so "V2.1#build 7" gives a 268-byte file whose
		// text starts at offset 256.
		byte[] content = Arrays.copyOf(new byte[256], 256 + text.length);
		System.arraycopy(text, 0, content, 256, text.length);
		Files.write(file.toPath(), content);
		return Utils.getVersionFromFile(file.getPath());
	}

	@Test
	public void versionFromFirmwareFile() throws Exception {
		// The version stops at '#' in the first case and at a NUL in the GBK case, and the GBK
		// bytes decode back to the same characters.
		assertEquals("V2.1", versionOf("V2.1#build 7".getBytes()));
		assertEquals("版本3", versionOf("版本3\0rest".getBytes(Charset.forName("GBK"))));
		char[] longText = new char[150];
		Arrays.fill(longText, 'a');
		// 150 'a' characters come back as the first 100, so the result is capped at 100
		// characters.
		assertEquals(new String(longText, 0, 100), versionOf(new String(longText).getBytes()));
		// A file of only the 256 zero bytes, a text that begins with '#', and a missing file all
		// give the string "null", not a null reference.
		assertEquals("null", versionOf(new byte[0]));
		assertEquals("null", versionOf(new byte[] { '#', 'x' }));
		assertEquals("null", Utils.getVersionFromFile(folder.getRoot() + "/missing"));
	}

	@Test
	public void appVersionFromTheManifest() {
		assertEquals(1, Utils.getLocalVersion(app));
		assertEquals("1.0", Utils.getLocalVersionName(app));
		// The wrapper reports a package that is not installed, so the expected answers are the
		// fallbacks 0 and "".
		ContextWrapper other = new ContextWrapper(app) {
			public String getPackageName() {
				return "com.example.none";
			}
		};
		assertEquals(0, Utils.getLocalVersion(other));
		assertEquals("", Utils.getLocalVersionName(other));
	}

	@Test
	public void propertyFromBuildPropUnderTheRootDirectory() throws Exception {
		// The test run sets ANDROID_ROOT to a folder of its own.
		File buildProp = new File(Environment.getRootDirectory(), "build.prop");
		// With no build.prop present the first lookup must throw IOException rather than return
		// the default.
		buildProp.delete();
		try {
			Utils.getProperty("ro.board", "none");
			fail();
		} catch (IOException expected) {
		}
		buildProp.getParentFile().mkdirs();
		Files.write(buildProp.toPath(), "ro.board=sp9853\n".getBytes());
		// BuildProperties is called between writing the file and looking up keys, and the lookups
		// after it are expected to see the new file.
		Utils.BuildProperties();
		assertEquals("sp9853", Utils.getProperty("ro.board", "none"));
		// A key missing from the file gives back the default that was passed in.
		assertEquals("none", Utils.getProperty("ro.other", "none"));
	}

	@Test
	public void foregroundPackage() {
		assertTrue(Utils.isForeground(app, app.getPackageName()));
		assertFalse(Utils.isForeground(app, "com.example.none"));
		assertFalse(Utils.isForeground(app, ""));
		// A null context and an empty package name both answer false instead of throwing.
		assertFalse(Utils.isForeground(null, app.getPackageName()));
	}

	@Test
	public void hexAndTimeoutTables() {
		byte[] bytes = { 0x0a, (byte) 0xff, 0x10 };
		// Output is lower-case hex with a space after each byte. The two-argument form takes that
		// many bytes from the start. The three-argument form starts at the offset and is clipped
		// at the array end, so a length of 9 from offset 1 yields only the two bytes left, and
		// offset 3 yields "".
		assertEquals("0a ff ", Utils.byte2hex(bytes, 2));
		assertEquals("ff 10 ", Utils.byte2hex(bytes, 1, 9));
		assertEquals("", Utils.byte2hex(bytes, 3, 1));
		assertEquals("0A FF 10 ", Utils.byte2hex2UpperCase(bytes, 3));

		// These pairs pin the table lookups to fixed values. Value2Num2 of -1 still yields 10.
		assertEquals(3, Utils.timeoutFind(20));
		assertEquals(2, Utils.timeoutFind(7));
		assertEquals(6, Utils.timeoutFind2(200));
		assertEquals(1, Utils.timeoutFind2(7));
		assertEquals(5, Utils.Value2Num(1));
		assertEquals(10, Utils.Value2Num(4));
		assertEquals(100, Utils.Value2Num2(5));
		assertEquals(10, Utils.Value2Num2(-1));
	}

	@Test
	public void settingsLastAcrossRestarts() {
		Utils.xmlStore = null;
		assertEquals(Arrays.asList(10, 10, 10, 0),
				Arrays.asList(Utils.getSetting0(app), Utils.getSetting1(app), Utils.getSetting2(app), Utils.getSetting3(app)));
		Utils.setSetting0(app, 0);
		Utils.setSetting1(app, 5);
		Utils.setSetting2(app, 50);
		Utils.setSetting3(app, 1);
		// Clearing the store a second time makes these reads come from what was persisted, not
		// from the values cached by the setters.
		Utils.xmlStore = null;
		assertEquals(Arrays.asList(0, 5, 50, 1),
				Arrays.asList(Utils.getSetting0(app), Utils.getSetting1(app), Utils.getSetting2(app), Utils.getSetting3(app)));
	}
}
