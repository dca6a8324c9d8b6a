/*
 * Mirrors the reader for output. Each write passes characters to the wrapped stream first and then
 * traces them, logging and filing each completed line under the given tag and priority.
 * Constructors open a new numbered trace_out file. close flushes any partial line, closes the
 * trace file and then the stream. The char-array and string overloads both go through the
 * char-array write, which finds line breaks.
 */
package com.evvitra.android.airshop.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class TracingStreamWriter extends OutputStreamWriter {
	private final StringBuilder trace = new StringBuilder();
	private final String tag;
	private final int priority;
	private Writer file;

	public TracingStreamWriter(OutputStream out, String tag, int priority) {
		super(out);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamWriter(OutputStream out, String charsetName, String tag, int priority) throws UnsupportedEncodingException {
		super(out, charsetName);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamWriter(OutputStream out, Charset cs, String tag, int priority) {
		super(out, cs);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	public TracingStreamWriter(OutputStream out, CharsetEncoder enc, String tag, int priority) {
		super(out, enc);
		this.tag = tag;
		this.priority = priority;
		initTraceFile();
	}

	protected void initTraceFile() {
		File traceFile;

		// This is the same lock object the reader uses, so input and output streams share one
		// serialized name search.
		synchronized (TracingStreamWriter.class) {
			File externalDir = Environment.getExternalStorageDirectory();
			
			String baseName = "trace_out_" + tag + ".";
			String suffix = ".txt";
			int counter = 0;
			
			while (true) {
				// For example, tag "api" with trace_out_api.1.txt present gives
				// trace_out_api.2.txt, which FileOutputStream then creates.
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
				out = null;
				Log.e("TracingStreamReader", "Failed to create trace file: " + traceFile, e);
			}

			file = out;
		}
	}

	protected void internalFlush() {
		Log.println(priority, tag, trace.toString());

		if (file != null) {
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
	public void write(char[] buffer, int offset, int count) throws IOException {
		// The real write happens before tracing, so if it throws, nothing is added to the trace.
		super.write(buffer, offset, count);

		int indexOfNewLine = -1;

		// Only the first newline flushes. Writing "x\ny\nz" at once logs "x\n", and "y\nz" waits
		// in the buffer.
		for (int i = offset; i < offset + count; i++) {
			if (buffer[i] == '\n') {
				indexOfNewLine = i;
				break;
			}
		}

		if (indexOfNewLine == -1) {
			// No newline in the buffer, so append the data to the existing trace without writing anything.
			trace.append(buffer, offset, count);
		}
		else {
			// Append to the buffer to include the bytes leading up to and including the newline, write out the trace, and clear the buffer.
			trace.append(buffer, offset, indexOfNewLine + 1 - offset);
			String outputTrace = trace.toString();
			internalFlush();

			// Append any remaining bytes to the trace.
			int remainingBytes = offset + count - (indexOfNewLine + 1);
			int remainingBytesIndex = indexOfNewLine + 1;
			if (remainingBytes > 0) {
				trace.append(buffer, remainingBytesIndex, remainingBytes);
			}
		}
	}

	@Override
	public void write(int oneChar) throws IOException {
		super.write(oneChar);
		trace.append((char) oneChar);

		if (oneChar == '\n') {
			internalFlush();
		}
	}

	@Override
	public void write(String str, int offset, int count) throws IOException {
		// toCharArray copies the whole string, so offset and count index into the array exactly as
		// they would into str.
		write(str.toCharArray(), offset, count);
	}

	@Override
	public void close() throws IOException {
		if (trace.length() > 0) {
			internalFlush();
		}

		if (file != null) {
			file.close();
			file = null;
		}

		super.close();
	}

}
