/*
 * Filters log messages against a static level threshold and forwards the ones that pass to
 * BradeRoSdkLib.LoggerLog. It also formats stack traces and renders byte arrays as capped hex
 * dumps for logging.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger
{
	/**
	 * Starts at the None level and is compared as an integer against each message level in _log.
	 */
	private static int _logLevel = Types.LogLevel.None.toInt();

	public static void debug(String tag, String message)
	{
		_log(Types.LogLevel.Debug, tag, message);
	}

	public static void info(String tag, String message)
	{
		_log(Types.LogLevel.Info, tag, message);
	}

	public static void warn(String tag, String message)
	{
		_log(Types.LogLevel.Warn, tag, message);
	}

	public static void error(String tag, String message)
	{
		_log(Types.LogLevel.Error, tag, message);
	}

	public static void fatal(String tag, String message)
	{
		_log(Types.LogLevel.Fatal, tag, message);
	}

	public static Types.LogLevel getLogLevel()
	{
		return Types.LogLevel.fromInt(_logLevel);
	}

	/**
	 * Writes at most 64 bytes as two-digit hex values, each followed by a space, starting a new
	 * line every 16 bytes. For example, 100 bytes give four lines and then "... and 36 bytes
	 * more". The data must not be null.
	 */
	public static String binaryToString(byte []data)
	{
		StringBuilder ret = new StringBuilder();

		for (int i = 0; i < Math.min(64, data.length); i++)
		{
			if (i > 0 && i % 16 == 0)
				ret.append("\n");
			ret.append(String.format("%02x ", data[i]));
		}

		int remain = data.length - 64;
		if (remain > 0)
			ret.append(String.format("\n... and %d bytes more", remain));
		return ret.toString();
	}

	public static void error(String tag, Exception e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		Logger.error(tag, writer.toString());
	}
	
	private static void _log(Types.LogLevel level, String tag, String message)
	{
		// A message passes when its level's integer is at or below the stored level. Percent signs
		// are doubled before forwarding, so "50%" is sent as "50%%".
		if (level.toInt() <= _logLevel)
			BradeRoSdkLib.LoggerLog(level.toInt(), tag, message.replace("%", "%%"));
	}
}
