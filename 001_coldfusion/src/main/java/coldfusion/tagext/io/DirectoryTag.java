/*
 * Runs the cfdirectory tag. Attributes arrive through setters, and doStartTag matches the action
 * name case-insensitively to list, create, delete, rename or copy, handing the file work to
 * FileUtils and always skipping the body. A list action builds a FileListTable and stores it in
 * the page context under the name attribute. release restores every attribute to its default so a
 * pooled instance can be reused.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StoreService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import jakarta.servlet.jsp.JspException;

import java.io.File;
import java.io.IOException;
import java.security.Permission;

import org.apache.commons.vfs2.FileObject;

public class DirectoryTag extends GenericTag {
    /**
     * One permission object shared by all instances and returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfdirectory");

    /**
     * Marks that no mode was given; the create action still passes it to setUnixModes in that
     * case.
     */
    protected static final int DEF_MODE = -1;
    /**
     * Type filter values, compared by FileListTable.populate to keep directories, files or both.
     */
    protected static final int TYPE_ALL = 0;
    protected static final int TYPE_DIR = 1;
    protected static final int TYPE_FILE = 2;

    protected String action = "List";

    protected String directory;

    protected String destination;

    protected String name;

    protected java.lang.Object filter;

    protected int mode = DEF_MODE;

    protected String sort;

    protected String newdirectory;

    protected boolean recurse = false;

    protected String listinfo;

    protected int type = TYPE_ALL;

    /**
     * Tracks whether a mode attribute was set at all, separately from its value, so
     * validateAttributes can reject any mode on a virtual path.
     */
    private boolean modePresent = false;

    /**
     * Location and ACL are read only when create makes an S3 bucket.
     */
    private String storeLocation;
    private java.lang.Object storeACL;

    @Override
    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String value) {
        action = value;
    }

    public void setRecurse(boolean value) {
        recurse = value;
    }

    public String getAction() {
        return action;
    }

    public void setDirectory(String value) {
        directory = value;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setName(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    public void setFilter(java.lang.Object value) {
        filter = value;
    }

    public java.lang.Object getFilter() {
        return filter;
    }

    public void setSort(String value) {
        sort = value;
    }

    public String getSort() {
        return sort;
    }

    public void setNewdirectory(String value) {
        newdirectory = value;
    }

    public String getNewdirectory() {
        return newdirectory;
    }

    /**
     * Any call marks the mode as present, even with the value -1.
     */
    public void setMode(int value) {
        modePresent = true;
        mode = value;
    }

    public int getMode() {
        return mode;
    }

    public void setListinfo(String listinfo) {
        this.listinfo = listinfo;
    }

    public String getListinfo() {
        return listinfo;
    }

    /**
     * A value other than dir, file or all, including null, throws InvalidTypeAttributeException
     * instead of falling back to all.
     */
    public void setType(String type) {
        if ("dir".equalsIgnoreCase(type)) {
            this.type = TYPE_DIR;
        } else if ("file".equalsIgnoreCase(type)) {
            this.type = TYPE_FILE;
        } else if ("all".equalsIgnoreCase(type)) {
            this.type = TYPE_ALL;
        } else {
            throw new DirectoryTag.InvalidTypeAttributeException(type);
        }
    }

    public void setStoreLocation(String storeLocation) {
        this.storeLocation = storeLocation;
    }

    public void setStoreACL(java.lang.Object storeAcl) {
        this.storeACL = storeAcl;
    }

    @Override
    public void release() {
        action = "List";
        directory = null;
        destination = null;
        name = null;
        filter = null;
        mode = DEF_MODE;
        modePresent = false;
        sort = null;
        newdirectory = null;
        recurse = false;
        listinfo = null;
        type = TYPE_ALL;

        // AWS
        storeLocation = null;
        storeACL = null;

        super.release();
        // onTagEnd runs here on release rather than at the end of doStartTag.
        onTagEnd();
    }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();

        // On Windows a bare drive such as "C:" becomes "C:\" so it names the root of the drive.
        if (directory.length() == 2 && directory.charAt(1) == ':' && File.separatorChar == '\\') {
            directory = directory.concat(File.separator);
        }
        // The request timeout is checked before any file system work starts.
        checkTimeout();

        validateAttributes(directory);

        if ("list".equalsIgnoreCase(action)) {
            File[] files;
            try {
                // A missing or invalid directory yields an empty listing rather than an error.
                files = FileUtils.listFiles(directory, recurse, filter, sort);
            } catch (FileUtils.InvalidDirectoryException e) {
                files = new File[0];
            }

            // The absolute path is the base for relative names in the table; if it cannot be
            // resolved, the raw attribute is used.
            File f = VFSFileFactory.getFileObject(directory);
            String dirpath = null;
            try {
                dirpath = f.getAbsolutePath();
            } catch (Exception ex) {
                dirpath = directory;
            }

            FileListTable table = new FileListTable(dirpath, recurse);
            // A listinfo of "name" produces a one-column table; any other value, or none, gives
            // all eight columns.
            boolean listNamesOnly = "name".equalsIgnoreCase(listinfo);

            table.populate(files, listNamesOnly, type);
            pageContext.setAttribute(name, table);
        }

        else if ("create".equalsIgnoreCase(action)) {
            File dir = VFSFileFactory.getFileObject(directory);
            if (dir instanceof VFile) {
                // Requested without forcing creation, so the service may be null and is checked;
                // only S3 objects take the bucket path.
                StoreService storeService = ServiceFactory.getStoreService(false);
                VFile vfile = (VFile) dir;
                FileObject fileObject = vfile.getFileObject();
                if (storeService != null && storeService.isInstanceOfS3FileObject(fileObject)) {
                    createS3Bucket(vfile);
                } else {
                    FileUtils.createDirectory(directory);
                }
            } else {
                FileUtils.createDirectory(directory);
                // Unix modes apply only to plain, non-virtual directories, and an IOException
                // while setting them is ignored so the create still succeeds.
                try {
                    FileUtils.setUnixModes(directory, mode);
                } catch (IOException e) {
                } /* no op */
            }
        }

        else if ("delete".equalsIgnoreCase(action)) {
            // With recurse the directory contents are removed too.
            FileUtils.deleteDirectory(directory, recurse);
        } else if ("rename".equalsIgnoreCase(action)) {
            FileUtils.renameDirectory(directory, newdirectory);
        } else if ("copy".equalsIgnoreCase(action)) {
            // The source must exist and the destination is created first; copyDirectory then takes
            // the destination before the source, both resolved to full paths against the page.
            FileUtils.verifyFile(directory);
            FileUtils.createDestination(destination);

            // Make sure file name is added to the destination path
            // if need be.
            FileUtils.copyDirectory(recurse, filter, Utils.getFileFullPath(destination, pageContext),
                    Utils.getFileFullPath(directory, pageContext));
        } else {
            // Any unrecognized action, compared case-insensitively, ends the tag with an
            // exception.
            throw new DirectoryTag.InvalidCFFileActionException(action);
        }

        // Every action finishes here, and the body is never evaluated.
        return SKIP_BODY;
    }

    private void createS3Bucket(VFile vfile) {
        StoreService storeService = ServiceFactory.getStoreService(true);
        storeService.createBucket(vfile, storeLocation, storeACL);
    }

    /**
     * Only virtual file system paths are checked, and for them any explicit mode is rejected.
     */
    private void validateAttributes(String path) {
        if (null != path && VFSFileFactory.checkIfVFile(path)) {
            if (modePresent) {
                throw new FileTag.ModeNotSupportedException();
            }
        }
    }

    public void checkTimeout() throws RequestTimedOutException {
        if (RequestMonitor.isRequestTimedOut()) {
            // The exception names the tag derived from this class.
            throw new RequestTimedOutException(tagNameFromClass());
        }
    }

    /**
     * Holds the rejected type string in a public field.
     */
    public static class InvalidTypeAttributeException extends ApplicationException {
        public java.lang.String value = null;

        public InvalidTypeAttributeException(java.lang.String value) {
            this.value = value;
        }
    }

    /**
     * Carries the unrecognized action name for the error message.
     */
    public static class InvalidCFFileActionException extends ApplicationException {
        private java.lang.String action = null;

        InvalidCFFileActionException(java.lang.String action) {
            this.action = action;
        }

        public java.lang.String getAction() {
            return action;
        }
    }
}
