/*
 * Tests `AppClassLoaderHelper`, which builds a class loader over the application's load paths. The
 * paths are resolved against the directory of `Application.cfc`. The helpers compile tiny classes
 * with the system Java compiler into a directory or a jar, and each class reports its version
 * through `toString`. The tests cover loading from both kinds of path, swapping the loader when a
 * watched jar changes, keeping an unchanged copied jar across a restart, and errors in the
 * settings. `init` is always paired with `release`.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppClassLoaderHelperTest {
	/**
	 * Fresh for each test and used as the application directory, so "lib" and "x.jar" resolve
	 * inside it.
	 */
	@TempDir
	Path app;

	/** Compiles class p.NAME whose toString() gives text, into dir. */
	private void compile(Path dir, String name, String text) throws Exception {
		Path src = Files.createDirectories(app.resolve("src")).resolve(name + ".java");
		Files.writeString(src, "package p; public class " + name + " { public String toString() { return \"" + text + "\"; } }");
		// The compiler returns 0 on success, so a failed compilation stops the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
	}

	/**
	 * Builds the jar under a temporary name and moves it into place, so the target never holds a
	 * half-written jar.
	 */
	private void jar(Path jar, String name, String text) throws Exception {
		Path classes = Files.createTempDirectory(app, "classes");
		compile(classes, name, text);
		Path tmp = app.resolve("tmp.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(tmp))) {
			out.putNextEntry(new JarEntry("p/" + name + ".class"));
			out.write(Files.readAllBytes(classes.resolve("p/" + name + ".class")));
		}
		long previous = Files.exists(jar) ? Files.getLastModifiedTime(jar).toMillis() : 0;
		Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
		// The timestamp moves at least 5 s past the previous one. For example, a previous time of
		// 1000 with a clock at 3000 gives 6000, so a rewrite within the same second still counts
		// as a change.
		jar.toFile().setLastModified(Math.max(previous + 5000, System.currentTimeMillis()));
	}

	private static String make(ClassLoader cl, String name) throws Exception {
		return cl.loadClass("p." + name).getDeclaredConstructor().newInstance().toString();
	}

	/**
	 * Loads "lib" and "x.jar" by default; the arguments are name/value pairs added or overriding
	 * in order.
	 */
	private Map<String, Object> settings(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		m.put("loadPaths", new ArrayList<>(List.of("lib", "x.jar")));
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void loadsFromDirectoryAndJar() throws Exception {
		compile(Files.createDirectories(app.resolve("lib")), "D", "dir");
		jar(app.resolve("x.jar"), "J", "jar");
		AppClassLoaderHelper helper = new AppClassLoaderHelper();
		helper.init(settings(), app.resolve("Application.cfc").toString());
		assertEquals("dir", make(helper.getApplicationClassLoader(), "D"));
		assertEquals("jar", make(helper.getApplicationClassLoader(), "J"));
		helper.release();
	}

	@Test
	void changedJarGivesNewLoader() throws Exception {
		Files.createDirectories(app.resolve("lib"));
		jar(app.resolve("x.jar"), "J", "v1");
		AppClassLoaderHelper helper = new AppClassLoaderHelper();
		helper.init(settings("reloadOnChange", "yes", "watchInterval", "1"), app.resolve("Application.cfc").toString());
		ClassLoader first = helper.getApplicationClassLoader();
		assertEquals("v1", make(first, "J"));
		assertEquals("v1", make(helper.getClassLoader(new ArrayList<>(List.of("lib"))), "J"));
		jar(app.resolve("x.jar"), "J", "v2");
		ClassLoader now = first;
		// Polls for up to 100 × 100 ms, waiting until the loader differs from the first, is not
		// null and is not in the middle of a refresh.
		for (int i = 0; i < 100 && (now == first || now == null || helper.isRefreshing()); i++) {
			Thread.sleep(100);
			now = helper.getApplicationClassLoader();
		}
		assertNotSame(first, now);
		assertEquals("v2", make(now, "J"));
		// a loader of given paths is built anew on the new application loader
		assertEquals("v2", make(helper.getClassLoader(new ArrayList<>(List.of("lib"))), "J"));
		// Started again, the application keeps the copy of a jar that has not changed since it was copied.
		File copy = new File(((JarURLConnection) now.getResource("p/J.class").openConnection()).getJarFileURL().toURI());
		helper.release();
		long copied = copy.lastModified();
		// The copy gets new content but its old timestamp, so a restart that compares times must
		// leave it as it is.
		Files.writeString(copy.toPath(), "kept");
		copy.setLastModified(copied);
		helper.init(settings("reloadOnChange", "yes"), app.resolve("Application.cfc").toString());
		assertEquals("kept", new String(Files.readAllBytes(copy.toPath())));
		helper.release();
	}

	@Test
	void settingsErrors() {
		String appCfc = app.resolve("Application.cfc").toString();
		AppClassLoaderHelper helper = new AppClassLoaderHelper();
		assertThrows(AppClassLoaderHelper.LoadPathsRequiredException.class, () -> helper.init(new HashMap<>(), appCfc));
		Map<String, Object> missing = settings();
		missing.put("loadPaths", new ArrayList<>(List.of("nowhere")));
		assertEquals("nowhere", assertThrows(AppClassLoaderHelper.LoadPathNotFoundException.class,
				() -> helper.init(missing, appCfc)).path);
		// Both paths now exist (x.jar as a directory), so only the watchInterval values are at
		// fault below.
		app.resolve("lib").toFile().mkdir();
		app.resolve("x.jar").toFile().mkdir();
		// Both "0" and the non-number "soon" are refused with a message that names the setting.
		for (Object interval : new Object[] { "0", "soon" })
			assertTrue(assertThrows(NeoException.class, () -> helper.init(settings("watchInterval", interval), appCfc))
					.getMessage().contains("watchInterval"));
	}
}
