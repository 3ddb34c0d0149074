package coldfusion.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/** Accepts the files whose name matches a wildcard pattern such as "*.jar" ('*' any run, '?' one character). */
public class ExtensionFilter implements FileFilter {
	private final Pattern pattern;

	public ExtensionFilter(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean accept(File file) {
		return file.isFile() && pattern.matcher(file.getName()).matches();
	}
}
