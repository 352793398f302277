/*
 * Static helpers: hex dumps of byte ranges, reading a version string from a file or from the
 * installed package, cached lookups in the system build.prop, a foreground-package check, four
 * stored integer settings, and conversions between timeout values and their list indexes.
 */
package com.calroza.extend;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mitabex.libs.store.XmlStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class Utils
{
	
	public static final int DESIGN_IS_NWD = 0;
	public static final int DESIGN_IS_ZHANGXUN = 1;
	public static final int DESIGN_IS_TW = 2;

	/**
	 * Created lazily by the first getSetting/setSetting call and shared by every later call,
	 * whatever context is passed then.
	 */
	public static XmlStore xmlStore;

	private static Properties properties;

	/**
	 * Each byte becomes two lowercase hex digits plus a space. Example: {0x0A, 0xFF} with pos 0
	 * and len 5 clamps len to 2 and gives "0a ff ". A pos at or past the end gives "".
	 */
	public static String byte2hex(byte[] buffer, int pos, int len)
	{
		String h = "";
		if (pos >= buffer.length)
			return h;
		if (pos + len > buffer.length)
		{
			len = buffer.length - pos;
		}
		for (int i = pos; i < len + pos; i++)
		{
			// toHexString drops a leading zero, so bytes below 0x10 get one here.
			if ((buffer[i] & 0xF0) == 0)
				h = h + "0";
			h = h + Integer.toHexString(0xFF & buffer[i]);
			h = h + " ";
		}
		return h;
	}

	public static String byte2hex(byte[] buffer, int len)
	{
		return byte2hex(buffer, 0, len);
	}

	public static String byte2hex2UpperCase(byte[] buffer, int len)
	{
		return byte2hex(buffer, len).toUpperCase();
	}

	/**
	 * Returns the literal text "null" when the file is 256 bytes or shorter, when no bytes come
	 * before a NUL or '#', or when reading fails.
	 */
	public static String getVersionFromFile(String filePathName)
	{

		File file = new File(filePathName);
		String versionName = "null";
		if (file != null)
		{
			FileInputStream inputStream = null;
			try
			{
				byte[] bytes = new byte[101];
				inputStream = new FileInputStream(file);
				int ava = inputStream.available();
				// the version string starts after a 256-byte header
				if (ava > 0x100)
				{
					inputStream.skip(0x100);
					int len = 0;
					// Reads at most 100 bytes, keeping the last array slot for the terminator.
					while (inputStream.available() > 0 && len < (bytes.length - 1))
					{
						byte ch = (byte) inputStream.read();
						if (ch == 0 || ch == '#')
							break;
						bytes[len] = ch;
						len++;
					}
					if (len > 0)
					{
						bytes[len] = 0;
						// The bytes are decoded as GBK.
						versionName = new String(bytes, 0, len, "gbk");
					}
				}
			} catch (FileNotFoundException ex)
			{
				ex.printStackTrace();
				Log.e("FileNotFoundException", "" + ex);
			} catch (IOException ex)
			{
				ex.printStackTrace();
			} finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return versionName;
	}

	/**
	 * Returns 0 if the package lookup fails; getLocalVersionName returns "" in that case.
	 */
	public static int getLocalVersion(Context ctx)
	{
		int versionCode = 0;
		try
		{
			PackageInfo packageInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			Log.d("TAG", "本软件的版本号。。" + versionCode);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getLocalVersionName(Context ctx)
	{
		String versionCode = "";
		try
		{
			PackageInfo packageInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = packageInfo.versionName;
			Log.d("TAG", "本软件的版本号。。" + versionCode);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

	public static void BuildProperties() throws IOException
	{
		properties = new Properties();

		// Environment.getRootDirectory() is the system partition, so this reads the platform's
		// build.prop.
		FileInputStream propertiesIS = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		properties.load(propertiesIS);
		propertiesIS.close();
	}

	public static String getProperty(String key, String defaultValue) throws IOException
	{
		// The file is loaded once and cached; later calls only look up keys.
		if (null == properties)
			BuildProperties();
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Compares className with the package names of processes marked IMPORTANCE_FOREGROUND, so it
	 * takes a package name.
	 */
	public static boolean isForeground(Context context, String className)
	{

		if (context == null || TextUtils.isEmpty(className))
		{
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		Log.v("=======cur ==", "runningProcesses " + runningProcesses);
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
		{
			Log.v("=======cur ==", "processInfo " + processInfo);
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{

				for (String activeProcess : processInfo.pkgList)
				{
					Log.v("=======cur ==", "" + activeProcess);
					if (activeProcess.equals(className))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param context
	 * @return the value0
	 */
	public static int getSetting0(Context context)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		// The getters default to 10 for value0 to value2 and to 0 for value3.
		return xmlStore.getInt("value0", 10);
	}

	/**
	 * @param context
	 * @return the value1
	 */
	public static int getSetting1(Context context)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		return xmlStore.getInt("value1", 10);
	}

	/**
	 * @param context
	 * @return the value2
	 */
	public static int getSetting2(Context context)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		return xmlStore.getInt("value2", 10);
	}

	/**
	 * @param context
	 * @return the value3
	 */
	public static int getSetting3(Context context)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		return xmlStore.getInt("value3", 0);
	}

	/**
	 * @param context
	 * @param value0
	 *        the value0 to set
	 */
	public static void setSetting0(Context context, int value0)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		xmlStore.putInt("value0", value0);
	}

	/**
	 * @param context
	 * @param value1
	 *        the value1 to set
	 */
	public static void setSetting1(Context context, int value1)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		xmlStore.putInt("value1", value1);
	}

	/**
	 * @param context
	 * @param value2
	 *        the value2 to set
	 */
	public static void setSetting2(Context context, int value2)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		xmlStore.putInt("value2", value2);
	}

	/**
	 * @param context
	 * @param value3
	 *        the value3 to set
	 */
	public static void setSetting3(Context context, int value3)
	{
		if (null == xmlStore)
			xmlStore = new XmlStore(context, "getSetting");
		xmlStore.putInt("value3", value3);
	}

	/**
	 * Maps a timeout value to its index in {0, 5, 10, 20}, so 10 gives 2. Unlisted values also
	 * give 2, the index of 10.
	 */
	public static int timeoutFind(int timeout)
	{
		int ts[] = { 0, 5, 10, 20 };
		int cnt = 0;
		for (int m : ts)
		{
			if (m == timeout)
				return cnt;
			cnt++;
		}
		return 2;
	}

	/**
	 * Maps a value to its index in {5, 10, 15, 20, 50, 100, 200}. Unlisted values give 1, the
	 * index of 10.
	 */
	public static int timeoutFind2(int timeout)
	{
		int ts[] = { 5, 10, 15, 20, 50, 100, 200 };
		int cnt = 0;
		for (int m : ts)
		{
			if (m == timeout)
				return cnt;
			cnt++;
		}
		return 1;
	}

	/**
	 * Inverse of timeoutFind: index 2 gives 10, and an out-of-range index gives 10. So
	 * Value2Num(timeoutFind(x)) returns x for listed values and 10 for anything else.
	 */
	public static int Value2Num(int timeout)
	{
		int ts[] = { 0, 5, 10, 20 };
		if (timeout < 0 || timeout >= ts.length)
			return 10;
		else
		{
			return ts[timeout];
		}
	}

	/**
	 * Inverse of timeoutFind2, again falling back to 10 for an index outside 0 to 6.
	 */
	public static int Value2Num2(int timeout)
	{
		int ts[] = { 5, 10, 15, 20, 50, 100, 200 };
		if (timeout < 0 || timeout >= ts.length)
			return 10;
		else
		{
			return ts[timeout];
		}
	}

}
