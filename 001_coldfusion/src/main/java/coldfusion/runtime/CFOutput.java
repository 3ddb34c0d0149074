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

	public CFOutput(JspWriter enclosing) {
		super(enclosing);
	}

	/** Turns output on (true) or back off (false) around a part that writes; output is always on, so it changes nothing. */
	public void cfoutput(boolean on) {
	}

	public void write(char[] cbuf, int off, int len) {
		buf.append(cbuf, off, len);
	}

	public void write(String s) {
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
