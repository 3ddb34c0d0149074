/*
 * Builds and keeps the class loaders for one application from its Java settings map: load paths,
 * whether the server's own class path is inherited, and whether classes reload when files change.
 * init validates the load paths and resolves them to absolute files, then creates the application
 * loader. In static mode it adds the paths once. In reload mode it copies jars into a
 * per-application cache directory, puts the copies on the class path and starts a Watcher. When
 * the watcher reports changes, filesModified rebuilds the loader while holding lockObject with the
 * refreshing flag set. getClassLoader also hands out extra loaders for other path lists, cached
 * under soft references.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.java.DynamicClassLoader;
import coldfusion.runtime.java.JavaDynamicClassLoader;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.ExtensionFilter;
import coldfusion.util.IOUtils;
import coldfusion.watch.Watcher;

import java.io.File;
import java.io.FileFilter;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Registers itself with its own Watcher in handleDynamicLoading, so file changes come back through
 * filesModified.
 */
public class AppClassLoaderHelper implements Watcher.Listener {

    /**
     * Thrown by init when loadPaths is absent, an empty string or an empty list.
     */
    public class LoadPathsRequiredException extends NeoException {
        LoadPathsRequiredException() { }
    }

    /**
     * Holds the path as the user wrote it, before backslashes are replaced and before it is made
     * absolute.
     */
    public class LoadPathNotFoundException extends NeoException {
        public String path;
        LoadPathNotFoundException(String path) {
            this.path = path;
        }
    }

    /**
     * Thrown when watchInterval cannot be converted to a long, or converts to zero or less.
     */
    class InvalidNumericValueException extends NeoException {
        public String property;
        public Object value;
        InvalidNumericValueException(String property, Object value) {
            this.property = property;
            this.value = value;
        }
    }

    public static final String JAVASETTING = "javasettings";
    public static final String LOADPATHS = "loadPaths";
    public static final String LOADCOLDFUSIONCLASSPATH = "loadColdFusionClassPath";
    public static final String RELOADONCHANGE = "reloadOnChange";
    public static final String APPCLASSES = "appClasses";
    private static final String WATCHINTERVAL = "watchInterval";
    private static final String WATCHEXTENSIONS = "watchExtensions";
    private static final int SIXTY_SECONDS = 60;

    /**
     * Computed once when the class loads; jar copies in reload mode go under appClasses/<number>
     * inside this directory.
     */
    private static File cacheDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory());
    private static String cacheDirAbsPath = cacheDir.getAbsolutePath();
    private Map<String, Object> javaSetting;
    private DynamicClassLoader applicationClassLoader; //CL for App
    private Watcher watcher;
    private boolean reloadOnChange = false;
    private boolean loadColdFusionClassPath = true;
    private long watchInterval = SIXTY_SECONDS;
    private List<String> loadPaths;
    /**
     * Extra loaders keyed by hash(paths) and created lazily; soft references let the collector
     * reclaim loaders nobody is using.
     */
    private ConcurrentHashMap<String, SoftReference<DynamicClassLoader>> variableCLs;
    private String applicationCFCPath;
    /**
     * Makes createAppDirectory compute the directory only once; release clears it so a later init
     * computes it again.
     */
    private boolean appDirectoryCreated = false;

    private String watchedExtensions = "class,jar";
    private String appDirectory;
    /**
     * Canonical source jar to its copy in appDirectory; filesModified uses the keys to decide
     * whether a changed jar matters.
     */
    private Map<File, File> jarMap;
    /**
     * Canonical copy to its origin, which is the jar itself for a jar load path or the containing
     * directory for a jar found inside one; checkPermission reads it.
     */
    private Map<File, File> destJarMap;

    /**
     * True while filesModified rebuilds the loader; volatile so readers see it without taking the
     * lock. It also stops handleDynamicLoading from adding watched directories the watcher already
     * has.
     */
    private volatile boolean refreshing = false;

    /**
     * Held for the whole rebuild in filesModified, and notifyAll is called on it when the rebuild
     * ends.
     */
    private Object lockObject = new Object();

    public boolean isRefreshing() { return refreshing; }

    public Object getLockObject() { return lockObject; }

    public DynamicClassLoader getApplicationClassLoader() {
        return this.applicationClassLoader;
    }

    /**
     * A null settings map leaves the helper untouched. Load paths are resolved before any loader
     * exists, and loadColdFusionClassPath is read before createClassLoader because it picks the
     * parent loader.
     */
    public void init(Map<String, Object> settings, String applicationPath) {
        if ( settings != null ) {
            this.javaSetting = settings;
            this.applicationCFCPath = applicationPath;

            // The empty-string test catches a plain string value before the cast to List below.
            if (javaSetting.get(LOADPATHS) == null || javaSetting.get(LOADPATHS).equals("")) {
                throw new LoadPathsRequiredException();
            }

            // resolvePaths rewrites this list in place, so the list inside the settings map ends
            // up holding absolute paths.
            this.loadPaths = (List<String>) javaSetting.get(LOADPATHS);
            if (loadPaths == null || loadPaths.size() == 0) {
                throw new LoadPathsRequiredException();
            }

            resolvePaths(loadPaths);

            Object strLoadColdFusionClassPath = javaSetting.get(LOADCOLDFUSIONCLASSPATH);
            if (strLoadColdFusionClassPath != null && !strLoadColdFusionClassPath.equals("")) {
                this.loadColdFusionClassPath = Cast._boolean(strLoadColdFusionClassPath);
            }
            createClassLoader();

            String strWatchedExtensions = (String) javaSetting.get(WATCHEXTENSIONS);
            if (strWatchedExtensions != null && !strWatchedExtensions.trim().equals("")) {
                this.watchedExtensions = strWatchedExtensions;
            }

            // Example: "30" gives 30; "0" or "-5" throw InvalidNumericValueException, and so does
            // a value Cast cannot convert.
            Object interval = javaSetting.get(WATCHINTERVAL);
            if (interval != null && !interval.equals("")) {
                try {
                    this.watchInterval = Cast._long(interval);
                    if (this.watchInterval <= 0) {
                        throw new InvalidNumericValueException(WATCHINTERVAL, interval);
                    }
                } catch (Cast.NumberConversionException ex) {
                    throw new InvalidNumericValueException(WATCHINTERVAL, interval);
                }
            }

            Object strReloadOnChange = javaSetting.get(RELOADONCHANGE);
            if (strReloadOnChange != null && !strReloadOnChange.equals("")) {
                this.reloadOnChange = Cast._boolean(strReloadOnChange);
            }

            if (this.reloadOnChange) {
                handleDynamicLoading();
            } else {
                handleStaticLoading();
            }
        }
    }

    /**
     * A null or empty list gives the application loader, which is null before init and after
     * release or reset.
     */
    public ClassLoader getClassLoader(List<String> paths) {
        return Objects.nonNull(paths) && paths.size() > 0? getCustomClassLoader(paths) : getApplicationClassLoader();
    }

    /**
     * The key comes from the sorted list, so [b, a] and [a, b] share one loader. The synchronized
     * block only guards lazy creation of the map. The get and put are separate steps, so two
     * threads can each build a loader and the later put wins.
     */
    private DynamicClassLoader getCustomClassLoader(List<String> paths) {
        resolvePaths(paths);
        String key = hash(paths);

        synchronized (this) {
            if(Objects.isNull(variableCLs)) {
                variableCLs = new ConcurrentHashMap<>();
            }
        }

        SoftReference<DynamicClassLoader> dclRef = variableCLs.get(key);
        DynamicClassLoader classLoader = Objects.nonNull(dclRef) ? dclRef.get() : null;
        if (Objects.isNull(classLoader)) {
            classLoader = createCustomClassLoader(paths);
            variableCLs.put(key, new SoftReference<> (classLoader));
        }

        return classLoader;
    }

    /**
     * Each entry is tried in order: relative to the directory holding the application file, then,
     * for paths starting with "/", mapped through the current context's real path, and last as a
     * literal path. Example: "lib" with the application file at /www/app/Application.cfc becomes
     * /www/app/lib if that exists.
     */
    private void resolvePaths(List<String> paths) {
        for (int i = 0; i < paths.size(); i++) {
            String userPath = paths.get(i);
            String path = userPath.replace("\\", "/");

            if(applicationCFCPath != null ) {
                File appCFC = new File(applicationCFCPath);
                File f = new File(appCFC.getParentFile().getAbsolutePath(), path);
                if (f.exists()) {
                    paths.set(i, f.getAbsolutePath());
                    continue;
                }
            }

            if (path.startsWith("/")) {
                String realPath = FusionContext.getCurrent().getRealPath(path) ;
                File realFile = new File(realPath);
                if (realFile.exists()) {
                    paths.set(i, realFile.getAbsolutePath());
                    continue;
                }
            }

            File pathFile = new File(path);
            // A literal path must exist and be absolute; the exception reports the path as first
            // given.
            if (!pathFile.exists() || !pathFile.isAbsolute()){
                throw new LoadPathNotFoundException(userPath);
            }
            paths.set(i, pathFile.getAbsolutePath());
        }
    }

    /**
     * True uses this class's own loader as parent, so server classes are visible; false skips to
     * its parent.
     */
    private ClassLoader getColdFusionParentCL() {
        return this.loadColdFusionClassPath ? this.getClass().getClassLoader() : this.getClass().getClassLoader().getParent();
    }

    private DynamicClassLoader createCustomClassLoader(List<String> paths) {
        // Extra loaders chain to the application loader when one exists, so application classes
        // stay visible to them.
        ClassLoader parentCL = Objects.nonNull(this.applicationClassLoader) ? this.applicationClassLoader : getColdFusionParentCL();
        DynamicClassLoader classLoader = new JavaDynamicClassLoader(parentCL, true, false, this);
        handleStaticLoading(paths, classLoader);
        return classLoader;
    }

    private void createClassLoader() {
         this.applicationClassLoader = new JavaDynamicClassLoader(getColdFusionParentCL(), false, false, this);
    }

    private void handleDynamicLoading() {

        this.jarMap = new HashMap<File, File> ();
        this.destJarMap = new HashMap<File, File> ();

        // The watcher is built once and kept across refreshes; reset stops it but keeps the
        // reference, and the same watcher is started again at the end.
        if (this.watcher == null) {
            this.watcher = new Watcher(this.watchInterval);
            this.watcher.addListener(this);
            watcher.setExtensions(this.watchedExtensions);
            watcher.setRecursive(true);
            this.watcher.setWatchForRecentChange(false);
        }

        createAppDirectory();

        Iterator<String> i = this.loadPaths.iterator();
        while (i.hasNext()) {
            String fileName = i.next();
            final File tmpFile;
            File f = new File(fileName);
            tmpFile = new File(fileName);

            try {
                // Canonical form, so map keys match the canonical files that filesModified looks
                // up.
                f = f.getCanonicalFile();
            } catch(IOException ioe) {}

            // A jar load path is copied into appDirectory, and the loader is given the copy while
            // the source's parent directory is watched.
            if (fileName.endsWith(".jar")) {
                final File sourceFile;
                if (this.jarMap.get(f) == null) {
                    sourceFile = f;
                    AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            File destFile = new File(appDirectory, tmpFile.getName());
                            if (!destFile.exists()) {
                                FileUtils.copy(fileName, appDirectory);
                            } else if (destFile.exists() && sourceFile.lastModified() != destFile.lastModified()) {
                                IOUtils.delete(destFile);
                                FileUtils.copy(fileName, appDirectory);
                            }
                            return null;
                        }
                    });
                }
                File destJarFile = new File(this.appDirectory + File.separator + f.getName());
                this.jarMap.put(f, destJarFile);
                try {
                    destJarFile = destJarFile.getCanonicalFile();
                } catch(IOException ioe) {}
                this.destJarMap.put(destJarFile, f);
                this.applicationClassLoader.addToClasspath(destJarFile);
                if (!refreshing) {
                    this.watcher.addWatchedDirectory(f.getParentFile().getAbsolutePath());
                }
            }
            // A directory goes on the class path as it is, and each jar directly inside it is
            // copied and added; jars in subdirectories are not scanned here.
            if (f.isDirectory()) {
                if (!f.canRead()) {
                    throw new FileUtils.CannotReadDirectoryException(f.getPath());
                }
                this.applicationClassLoader.addToClasspath(f);
                if (!refreshing) {
                    this.watcher.addWatchedDirectory(f.getParentFile().getAbsolutePath());
                }
                FileFilter fileFilter = new ExtensionFilter("*.jar");
                File[] jarFiles = f.listFiles(fileFilter);
                for (int j = 0; j < jarFiles.length; j++) {
                    if (this.jarMap.get(jarFiles[j]) == null) {
                        FileUtils.copy(jarFiles[j].getAbsolutePath(), this.appDirectory);
                    }
                    File destJarFile = new File(this.appDirectory + File.separator + jarFiles[j].getName());
                    try {
                        destJarFile = destJarFile.getCanonicalFile();
                    } catch(IOException ioe) {}
                    this.jarMap.put(jarFiles[j], destJarFile);
                    // The origin recorded here is the directory, so checkPermission checks read
                    // access on the directory rather than on the jar.
                    this.destJarMap.put(destJarFile, f);
                    this.applicationClassLoader.addToClasspath(destJarFile);
                }
            }
        }
        // Removes copies left in appDirectory that this pass did not map, such as jars dropped
        // from loadPaths.
        deleteUnusedJars(this.destJarMap);
        try {
            // A failed start is only logged; the loader still works, but changes are not picked
            // up.
            this.watcher.start();
        } catch(ServiceException serExp) { CFLogs.SERVER_LOG.error(serExp); }
    }

    /**
     * Compares each jar's canonical path with the map's keys; a jar whose canonical path cannot be
     * read is left in place.
     */
    private void deleteUnusedJars (Map destMap) {
        FileFilter fileFilter = new ExtensionFilter("*.jar");
        File appDirectoryFile = new File(this.appDirectory);
        File[] jarFiles = appDirectoryFile.listFiles(fileFilter);
        for(int j = 0; j < jarFiles.length; j++) {
            try {
                if(!destMap.containsKey(jarFiles[j].getCanonicalFile())) {
                    IOUtils.delete(jarFiles[j]);
                }
            } catch (IOException ioe) {}
        }
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return null;
            }
        });

    }

    private void createAppDirectory() {
        if (!this.appDirectoryCreated) {
            // The directory name is the hash code of the application file path, which can be
            // negative, for example appClasses/-1234; applications with equal paths share one
            // directory.
            this.appDirectory = AppClassLoaderHelper.cacheDirAbsPath + File.separator + APPCLASSES + File.separator + this.applicationCFCPath.hashCode();
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        File appDirectoryFile = new File(appDirectory);
                        if (!appDirectoryFile.exists()) {
                            FileUtils.createDirectory(appDirectory);
                        }
                        return null;
                    }
            });
            this.appDirectoryCreated = true;
        }
    }

    private void handleStaticLoading() {
        handleStaticLoading(this.loadPaths, this.applicationClassLoader);
    }

    /**
     * Adds each path as it is, and for a directory also each jar directly inside it. Nothing is
     * copied or watched, so later changes need a new init.
     */
    private void handleStaticLoading(List<String> paths, DynamicClassLoader classLoader) {
        Iterator<String> i = paths.iterator();
        while (i.hasNext()) {
            String fileName = i.next();
            File f = new File(fileName);
            classLoader.addToClasspath(f);
            if (f.isDirectory()) {
                if (!f.canRead()) {
                    throw new FileUtils.CannotReadDirectoryException(f.getPath());
                }
                FileFilter fileFilter = new ExtensionFilter("*.jar");
                File[] jarFiles = f.listFiles(fileFilter);
                for(int j = 0; j < jarFiles.length; j++) {
                    classLoader.addToClasspath(jarFiles[j]);
                }
            }
        }
    }

    /**
     * Only acts when a SecurityManager is installed. In reload mode the given file is a copy, so
     * it is mapped back to its origin; a file with no mapping is not checked. The canonical path
     * is used, or the absolute path if canonicalizing fails.
     */
    public void checkPermission(File destFile) {
        if(System.getSecurityManager() != null) {
            File f = null;
            if(this.reloadOnChange) {
                f = destJarMap.get(destFile);
            } else {
                f = destFile;
            }
            if(f != null) {
                try {
                    AccessController.checkPermission(new FilePermission(f.getCanonicalPath(), "read"));
                } catch(IOException ioe) {
                    AccessController.checkPermission(new FilePermission(f.getAbsolutePath(), "read"));
                }
            }
        }
    }

    /**
     * Stops the watcher, releases the loader and restores the defaults so init can run again;
     * javaSetting, watchInterval and watchedExtensions keep their values.
     */
    public void release() {
        if (this.watcher != null) {
            try {
                this.watcher.stop();
            } catch(ServiceException serExp) {CFLogs.SERVER_LOG.error(serExp);}
        }
        if (this.applicationClassLoader != null) {
            this.applicationClassLoader.release();
        }
        this.applicationClassLoader = null;
        this.watcher = null;
        this.reloadOnChange = false;
        this.loadColdFusionClassPath = true;
        this.loadPaths = null;
        this.applicationCFCPath = null;
        this.appDirectoryCreated = false;
        this.appDirectory = null;
        this.jarMap = null;
        this.destJarMap = null;
        this.refreshing = false;
        if (this.variableCLs != null) {
            this.variableCLs.clear();
        }
    }

    /**
     * Narrower than release: it keeps the watcher reference, load paths, appDirectory and
     * destJarMap so filesModified can rebuild from them.
     */
    public void reset() {
        if (this.watcher != null) {
            try {
                this.watcher.stop();
            } catch(ServiceException serExp) {CFLogs.SERVER_LOG.error(serExp);}
        }
        if (this.applicationClassLoader != null) {
            this.applicationClassLoader.release();
        }
        this.applicationClassLoader = null;
        this.jarMap = null;
        if (this.variableCLs != null) {
            this.variableCLs.clear();
        }
    }

    /**
     * Does nothing after release, because applicationCFCPath is then null. A jar counts only if
     * its canonical path is a key in jarMap, so an unrelated jar in a watched directory is
     * ignored; any other file name passed in, such as a .class file, forces a refresh.
     */
    public void filesModified(List modifiedFiles) {
        boolean refreshRequired = false;
        List<File> jarFilesToCopy = new ArrayList<File> ();
        if (this.applicationCFCPath == null) {
            return;
        }
        Iterator i = modifiedFiles.iterator();
        while (i.hasNext()) {
            File file = (File)i.next();
            if (file.getName().endsWith(".jar")) {
                try {
                    file = file.getCanonicalFile();
                } catch (IOException ioe) {}
                if (this.jarMap.containsKey(file)) {
                    refreshRequired = true;
                    jarFilesToCopy.add(file);
                }
            } else {
                refreshRequired = true;
            }
        }

        if (refreshRequired) {
            synchronized(this.lockObject) {
                try {
                    reset();
                    // Set after reset so the following handleDynamicLoading skips adding watched
                    // directories.
                    this.refreshing = true;
                    Iterator<File> j = jarFilesToCopy.iterator();
                    while (j.hasNext()) {
                        final File jar = j.next();
                        AccessController.doPrivileged(new PrivilegedAction() {
                            public Object run() {
                                // Copies the changed jar over its old copy before the loader is
                                // rebuilt from appDirectory.
                                FileUtils.copy(jar.getAbsolutePath(), appDirectory);
                                return null;
                            }
                        });
                    }
                    // A new loader replaces the one reset released, and handleDynamicLoading fills
                    // it and builds fresh jar maps.
                    createClassLoader();
                    handleDynamicLoading();
                } finally {
                    // Cleared and waiters notified even if the rebuild throws, so threads waiting
                    // on lockObject are woken.
                    this.refreshing = false;
                    this.lockObject.notifyAll();
                }
            }
        }
    }


    /**
     * Plain suffix match with no dot required: with extensions "class" and "jar", both "lib.jar"
     * and "foojar" match.
     */
    public boolean isInterested(File modifiedFile) {
        String[] extensions = watcher.getExtensions();
        for (String extension : extensions) {
            if (modifiedFile.getName().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not a hash: the sorted list's text, for example ["/b", "/a"] gives "[/a, /b]". Duplicates
     * are kept, so [a, a] and [a] get different keys.
     */
    private String hash(List<String> list) {
        return list.stream().sorted().collect(Collectors.toList()).toString();
    }


}
