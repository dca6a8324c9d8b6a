/*
 * Wraps character decoding so that every character read is also traced line by line. Each
 * constructor opens a fresh numbered trace file on external storage. Both read methods collect
 * characters in a buffer. At a newline they send the buffered text to logcat under the given tag
 * and priority and append it to the file. close flushes any partial line, writes a closing marker
 * and releases the file.
 */
package com.evvitra.android.airshop.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class TracingStreamReader extends InputStreamReader {
	private final StringBuilder trace = new StringBuilder();
	private String tag;
	private int priority;
	private Writer file;

	public TracingStreamReader(InputStream in, String tag, int priority) {
		super(in);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamReader(InputStream in, String charsetName, String tag, int priority) throws UnsupportedEncodingException {
		super(in, charsetName);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamReader(InputStream in, Charset cs, String tag, int priority) {
		super(in, cs);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamReader(InputStream in, CharsetDecoder dec, String tag, int priority) {
		super(in, dec);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	protected void initTraceFile() {
		File traceFile;

		// The lock is shared with TracingStreamWriter, so no two tracing streams in the process
		// can probe and claim the same file name at the same time.
		synchronized (TracingStreamWriter.class) {
			File externalDir = Environment.getExternalStorageDirectory();
			
			String baseName = "trace_in_" + tag + ".";
			String suffix = ".txt";
			int counter = 0;
			
			while (true) {
				// The counter starts at 1 and climbs until a name is unused. For example, tag
				// "api" with trace_in_api.1.txt and trace_in_api.2.txt present yields
				// trace_in_api.3.txt.
				traceFile = new File(externalDir, baseName + ++counter + suffix);
				if (!traceFile.exists()) {
					break;
				}
			}
		
			Writer out;
			try {
				out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(traceFile, true)));
			}
			catch (FileNotFoundException e) {
				// A null file leaves tracing to logcat only; internalFlush and close both check
				// for it.
				out = null;
				Log.e("TracingStreamReader", "Failed to create trace file: " + traceFile, e);
			}		

			file = out;
		}
	}

	protected void internalFlush() {
		Log.println(priority, tag, trace.toString());

		if (file != null) {
			// An IOException from the trace file is discarded, so a failed trace write never
			// reaches the reader's caller.
			try {
				file.write(trace.toString());
				file.flush();
			}
			catch (IOException e) {
			}
		}

		trace.setLength(0);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		
		if (b != -1) {
			trace.append((char) b);
		}

		// The newline is appended before the flush, so the logged line ends with it.
		if (b == '\n') {
			internalFlush();
		}

		return b;
	}

	@Override
	public int read(char[] buffer, int offset, int count) throws IOException {
		int bytesRead = super.read(buffer, offset, count);
		if (bytesRead > 0) {
			int indexOfNewLine = -1;

			// Only the first newline in the chunk triggers a flush. Reading "ab\ncd\nef" in one
			// call logs "ab\n" now, while "cd\nef" stays buffered until a later newline or close.
			for (int i = offset; i < offset + bytesRead; i++) {
				if (buffer[i] == '\n') {
					indexOfNewLine = i;
					break;
				}
			}

			if (indexOfNewLine == -1) {
				// No newline in the buffer, so append the data to the existing trace without writing anything.
				trace.append(buffer, offset, bytesRead);
			}
			else {
				// Append to the buffer to include the bytes leading up to and including the newline, write out the trace, and clear the buffer.
				trace.append(buffer, offset, indexOfNewLine + 1 - offset);
				internalFlush();

				// Append any remaining bytes to the trace.
				int remainingBytes = offset + bytesRead - (indexOfNewLine + 1);
				int remainingBytesIndex = indexOfNewLine + 1;
				if (bytesRead > 0) {
					trace.append(buffer, remainingBytesIndex, remainingBytes);
				}
			}
		}

		return bytesRead;
	}

	@Override
	public void close() throws IOException {
		super.close();

		// A final line with no newline is flushed here so it still reaches the log and file.
		if (trace.length() > 0) {
			internalFlush();
		}

		if (file != null) {
			file.write("\n------------------- Closed -------------------");
			file.close();
			file = null;
		}
	}

}
