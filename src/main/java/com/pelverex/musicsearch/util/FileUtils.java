/*
 * Reads whole text files or streams into strings and writes strings to files, creating parent
 * directories as needed. Failures give null or partial text rather than exceptions, and writeFile
 * reports success as a boolean.
 */
package com.pelverex.musicsearch.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class FileUtils {

	/**
	 * Returns null if the file is missing or can't be opened; otherwise readStream's result.
	 */
	public static String readFile(File file) {
		InputStream ins = null;
		String result = null;
		if (file.exists()) {
			try {
				ins = new FileInputStream(file);
				result = readStream(ins);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Each line gets a trailing newline, so "a\r\nb" becomes "a\nb\n"; the platform default
	 * charset is used, and if reading fails midway the text read so far is returned.
	 */
	public static String readStream(InputStream ins) {
		String result = null;
		if (ins != null) {
			InputStreamReader inReader = null;
			BufferedReader reader = null;
			StringBuffer stringBuffer = null;
			try {
				inReader = new InputStreamReader(ins);
				reader = new BufferedReader(inReader);
				stringBuffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuffer.append(line).append("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
					inReader.close();
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stringBuffer != null) {
				result = stringBuffer.toString();
			}
		}
		return result;
	}

	/**
	 * Copies content through a 1024-char buffer, replacing any existing file; returns true only
	 * after flush and close succeed, false on any exception.
	 */
	public final static boolean writeFile(String content, String pathFile) {
		BufferedWriter bufferedWriter = null;
		BufferedReader bufferedReader = null;
		boolean result = false;
		try {
			File file = new File(pathFile);
			// Parents are created first so FileWriter can open a path in a new directory.
			if (file.getParentFile() != null) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
			}
			bufferedReader = new BufferedReader(new StringReader(content));
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			int length = -1;
			char[] buff = new char[1024];
			while ((length = bufferedReader.read(buff)) != -1) {
				bufferedWriter.write(buff, 0, length);
			}
			bufferedWriter.flush();
			bufferedReader.close();
			bufferedWriter.close();
			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;

	}

}
