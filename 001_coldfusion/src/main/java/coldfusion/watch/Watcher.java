/*
 * Polls a list of directories on a daemon thread and keeps each file's last-seen modification time
 * in a shared map, so a file is reported once per new time. Adding a directory scans it at once
 * and records the files already present, so they are not reported later. The exception is when
 * watchForRecentChange is on: recently changed files then get 0 and show up in the first poll.
 * Each poll hands every listener only the changed files it says it is interested in.
 */
package coldfusion.watch;

import coldfusion.server.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls directories every interval seconds and tells its listeners which files were added or changed since
 * the last look, by their modification times. Stop and start may be called from a listener.
 */
public class Watcher implements Runnable {

	public interface Listener {
		void filesModified(List modifiedFiles);

		boolean isInterested(File modifiedFile);
	}

	private final long interval;
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final List<File> directories = new CopyOnWriteArrayList<>();
	private final Map<File, Long> lastSeen = new ConcurrentHashMap<>();
	private String[] extensions = new String[0];
	private boolean recursive;
	private boolean watchForRecentChange;
	private volatile Thread thread;

	public Watcher(long interval) {
		this.interval = interval;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void setExtensions(String extensions) {
		// Example: " *.cfm , *.cfc " is trimmed and then split around commas and their spaces,
		// which gives {"*.cfm", "*.cfc"}.
		this.extensions = extensions.trim().split("\\s*,\\s*");
	}

	public String[] getExtensions() {
		return extensions;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/** When set, files changed within the last interval before their directory is added count as changed. */
	public void setWatchForRecentChange(boolean watchForRecentChange) {
		this.watchForRecentChange = watchForRecentChange;
	}

	public void addWatchedDirectory(String directory) {
		File dir = new File(directory);
		if (directories.contains(dir))
			return;
		directories.add(dir);
		List<File> present = new ArrayList<>();
		scan(dir, present);
		// This takes effect only if setWatchForRecentChange was called before the directory was
		// added. Example: with interval 5, a file modified in the last 5000 ms is stored as 0, so
		// the next scan sees a different time and reports it.
		long recent = System.currentTimeMillis() - interval * 1000;
		for (File f : present)
			if (watchForRecentChange && f.lastModified() > recent)
				lastSeen.put(f, 0L);
	}

	public synchronized void start() throws ServiceException {
		if (thread == null) {
			thread = new Thread(this, "Watcher");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Ends the polling thread; waits for it unless a listener on that thread stops it. */
	public void stop() throws ServiceException {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		// A listener that calls stop runs on the polling thread itself, and joining it would wait
		// forever. In that case the field is only cleared, and the loop ends after the current
		// round of listeners.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new ServiceException(e);
			}
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		// Checking the field against this thread, rather than a flag, ends this loop after stop
		// then start, even while the new thread already runs.
		while (thread == self) {
			try {
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
				return;
			}
			List<File> changed = new ArrayList<>();
			for (File dir : directories)
				scan(dir, changed);
			if (changed.isEmpty())
				continue;
			for (Listener listener : listeners) {
				List<File> wanted = new ArrayList<>();
				for (File f : changed)
					if (listener.isInterested(f))
						wanted.add(f);
				if (!wanted.isEmpty())
					listener.filesModified(wanted);
			}
		}
	}

	private void scan(File dir, List<File> changed) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					scan(f, changed);
				continue;
			}
			long modified = f.lastModified();
			Long previous = lastSeen.put(f, modified);
			// previous is unboxed here, so the times compare as long values. A file seen for the
			// first time counts as changed.
			if (previous == null || previous != modified)
				changed.add(f);
		}
	}
}
