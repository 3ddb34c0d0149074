/*
 * Wraps an in-memory body in a LimitedServletInputStream with a byte limit and checks that each
 * read method stops at the limit or at the body's end, whichever comes first.
 */
package com.oreilly.servlet.multipart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;

class LimitedServletInputStreamTest {

	/** A request body of which the request's length declares only the first limit bytes. */
	private static LimitedServletInputStream body(String text, long limit) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
		return new LimitedServletInputStream(new ServletInputStream() {
			public int read() {
				return bytes.read();
			}

			public boolean isFinished() {
				return bytes.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		}, limit);
	}

	@Test
	void stopsAtItsLimit() throws Exception {
		LimitedServletInputStream in = body("ab\ncdefgh", 5);
		byte[] buf = new byte[10];
		// Of the 5 allowed bytes, readLine takes a, b and the newline (3) and read() takes c. A
		// 10-byte read then gets only d, the 5th, though the body holds more, and after that all
		// three methods return -1.
		assertEquals(3, in.readLine(buf, 0, 10));
		assertEquals('c', in.read());
		assertEquals(1, in.read(buf, 0, 10));
		assertEquals('d', buf[0]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 10));
		assertEquals(-1, in.readLine(buf, 0, 10));
	}

	@Test
	void shortBodyEndsBeforeTheLimit() throws Exception {
		LimitedServletInputStream in = body("ab", 5);
		byte[] buf = new byte[10];
		// A body shorter than the limit ends with -1 at its own end.
		assertEquals(2, in.read(buf, 0, 10));
		assertEquals(-1, in.read(buf, 0, 10));
		assertEquals(-1, in.read());
	}
}
