package coldfusion.runtime.locale;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the language's locales, one per Java locale; names are Java locale ids such as de_DE or en-US. */
public final class CFLocaleMgr {
	private static final CFLocaleMgr MGR = new CFLocaleMgr();
	private static final Set<Locale> AVAILABLE = new HashSet<>(Arrays.asList(DateFormat.getAvailableLocales()));

	private final Map<Locale, CFLocale> locales = new ConcurrentHashMap<>();

	private CFLocaleMgr() {
	}

	public static CFLocaleMgr getMgr() {
		return MGR;
	}

	/** The locale of the server: the JVM default. */
	public CFLocale getDefaultCFLocale() {
		return getCFLocale(Locale.getDefault());
	}

	public CFLocale getCFLocale(Locale locale) {
		return locales.computeIfAbsent(locale, CFLocale::new);
	}

	/** A null or empty name gives the default locale; a name the server has no locale for is refused. */
	public CFLocale getCFLocale(String name) {
		if (name == null || name.trim().isEmpty())
			return getDefaultCFLocale();
		Locale locale = Locale.forLanguageTag(name.trim().replace('_', '-'));
		if (!AVAILABLE.contains(locale))
			throw new CFLocaleMgrException(name);
		return getCFLocale(locale);
	}
}
