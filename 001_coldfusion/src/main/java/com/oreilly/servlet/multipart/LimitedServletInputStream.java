/*
 * Wraps a servlet input stream so that at most totalExpected bytes can be read from it. Every byte
 * returned by read and readLine is counted, and once the count reaches the limit -1 is returned
 * without touching the wrapped stream again.
 */
package com.oreilly.servlet.multipart;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;

public class LimitedServletInputStream extends ServletInputStream {
    private ServletInputStream in;

    private long totalExpected;

    private long totalRead = 0;

    public LimitedServletInputStream(ServletInputStream in, long totalExpected) {
        this.in = in;
        this.totalExpected = totalExpected;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        // Remaining budget, clamped to Integer.MAX_VALUE so intValue cannot truncate a large long.
        // For example, totalExpected 100 and totalRead 95 with len 4096 asks the wrapped stream
        // for only 5 bytes.
        Long left = totalExpected - totalRead;
        int result;

        if (left > Integer.MAX_VALUE)
            left = (long) Integer.MAX_VALUE;

        if (left <= 0) {
            result = -1;
        } else {
            result = in.readLine(b, off, Math.min(left.intValue(), len));
            // Only positive counts are added, so a -1 from the wrapped stream leaves totalRead
            // unchanged.
            if (result > 0)
                totalRead += result;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result;
        if (totalRead >= totalExpected) {
            result = -1;
        } else {
            if ((result = in.read()) != -1)
                totalRead += 1;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Long left = totalExpected - totalRead;
        int result;
        if (left > Integer.MAX_VALUE)
            left = (long) Integer.MAX_VALUE;
        if (left <= 0)
            result = -1;
        else {
            result = in.read(b, off, Math.min(left.intValue(), len));
            if (result > 0)
                totalRead += result;
        }
        return result;
    }

    @Override
    public boolean isFinished() {

        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
    }
}
