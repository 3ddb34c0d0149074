package coldfusion.server;

import coldfusion.vfs.VFile;

import org.apache.commons.vfs2.FileObject;

/**
 * Stand-in for the server's object-store service (S3 buckets as virtual files): no object store is reachable
 * from here and no store provider is installed in the virtual file system, so no file object is a bucket and
 * no bucket can be made.
 */
public class StoreService {

	public boolean isInstanceOfS3FileObject(FileObject fileObject) {
		return false;
	}

	public void createBucket(VFile file, String location, Object acl) {
		throw new UnsupportedOperationException("no object store is reachable: " + file);
	}
}
