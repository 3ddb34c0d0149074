package coldfusion.runtime;

import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * The page's output: a buffer that holds all a page writes until the request ends, and the body content of a
 * tag that asks for its body buffered (then the enclosing writer is the output around the tag).
 */
public class CFOutput extends BodyContent {
	private final StringBuilder buf = new StringBuilder();
	private int cfoutputDepth;
	private boolean cfoutputOnly;

	public CFOutput(JspWriter enclosing) {
		super(enclosing);
	}

	/** Turns output on (true) or back off (false); nested calls count. */
	public void cfoutput(boolean on) {
		cfoutputDepth += on ? 1 : -1;
	}

	/** With this set, text is written only while output is turned on by cfoutput(true). */
	public void setCfoutputOnly(boolean only) {
		cfoutputOnly = only;
	}

	public void write(char[] cbuf, int off, int len) {
		if (!cfoutputOnly || cfoutputDepth > 0)
			buf.append(cbuf, off, len);
	}

	public void write(String s) {
		if (!cfoutputOnly || cfoutputDepth > 0)
			buf.append(s);
	}

	public void newLine() {
		write("\n");
	}

	public void print(boolean b) {
		write(String.valueOf(b));
	}

	public void print(char c) {
		write(String.valueOf(c));
	}

	public void print(int i) {
		write(String.valueOf(i));
	}

	public void print(long l) {
		write(String.valueOf(l));
	}

	public void print(float f) {
		write(String.valueOf(f));
	}

	public void print(double d) {
		write(String.valueOf(d));
	}

	public void print(char[] s) {
		write(String.valueOf(s));
	}

	public void print(String s) {
		write(String.valueOf(s));
	}

	public void print(Object obj) {
		write(String.valueOf(obj));
	}

	public void println() {
		newLine();
	}

	public void println(boolean x) {
		print(x);
		newLine();
	}

	public void println(char x) {
		print(x);
		newLine();
	}

	public void println(int x) {
		print(x);
		newLine();
	}

	public void println(long x) {
		print(x);
		newLine();
	}

	public void println(float x) {
		print(x);
		newLine();
	}

	public void println(double x) {
		print(x);
		newLine();
	}

	public void println(char[] x) {
		print(x);
		newLine();
	}

	public void println(String x) {
		print(x);
		newLine();
	}

	public void println(Object x) {
		print(x);
		newLine();
	}

	public void clear() {
		buf.setLength(0);
	}

	public void clearBuffer() {
		buf.setLength(0);
	}

	/** Nothing leaves the buffer before the request ends. */
	public void flush() {
	}

	public void close() {
	}

	public int getRemaining() {
		return Integer.MAX_VALUE;
	}

	public Reader getReader() {
		return new StringReader(buf.toString());
	}

	public String getString() {
		return buf.toString();
	}

	public void writeOut(Writer out) throws IOException {
		out.write(buf.toString());
	}
}
