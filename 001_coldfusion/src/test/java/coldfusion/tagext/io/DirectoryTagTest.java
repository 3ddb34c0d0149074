package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.test.TestServer;
import coldfusion.vfs.VFSFileFactory;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.Test;

class DirectoryTagTest {
	private static final TestServer server = TestServer.shared();

	private static TestServer.Response page(String text) throws Exception {
		return server.page("directory.cfm", text).get("/directory.cfm");
	}

	/** A directory holding a.txt (3 bytes), b.csv (10) and sub/c.txt (20). */
	private static Path tree() throws Exception {
		// Each call makes a new uniquely named temp directory, so tests never share files.
		Path dir = Files.createTempDirectory("cfdirectory");
		Files.writeString(dir.resolve("a.txt"), "aaa");
		Files.writeString(dir.resolve("b.csv"), "b".repeat(10));
		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/c.txt"), "c".repeat(20));
		return dir;
	}

	@Test
	void listRecursiveFilteredSortedAndNamesOnly() throws Exception {
		Path dir = tree();
		// q lists .txt files by size descending: c.txt (20) comes before a.txt (3). n keeps only
		// names, matching either pattern joined by |, in descending name order. d keeps only
		// directories. f uses a function as filter without recursion, dropping .csv files.
		TestServer.Response r = page("<cfdirectory directory='" + dir + "' name='q' recurse='true' filter='*.txt' sort='size desc'>"
				+ "<cfdirectory directory='" + dir + "' name='n' recurse='true' filter='*.csv|*.txt' sort='name desc' listinfo='name'>"
				+ "<cfdirectory directory='" + dir + "' name='d' recurse='true' type='dir'>"
				+ "<cffunction name='noCsv'><cfargument name='path'><cfreturn ListGetAt(path, ListLen(path, '.'), '.') NEQ 'csv'></cffunction>"
				+ "<cfdirectory directory='" + dir + "' name='f' filter='#noCsv#' sort='name desc'>"
				+ "<cfoutput>#q.recordCount#|#q.columnList#|#q.name#|#q.size#|#q.type#|#q.directory#|#n.recordCount#|"
				+ "#n.columnList#|#n.name#|#d.recordCount#:#d.name#|#f.recordCount#:#f.name#</cfoutput>");
		assertEquals(200, r.status, r.body);
		// A query column printed without a row index shows its first row, so q gives c.txt with
		// its directory sub. n's first name carries the path relative to the listed root, d holds
		// only sub, and f's first row is sub ahead of a.txt.
		assertEquals("2|Name,Size,Type,DateLastModified,Attributes,Mode,Directory,Link|c.txt|20|File|" + dir.resolve("sub")
				+ "|3|Name|sub/c.txt|1:sub|2:sub", r.body);
	}

	@Test
	void createWithModeDeleteRenameAndCopy() throws Exception {
		Path dir = tree();
		// The steps run in order: create a nested path with a mode, delete its leaf, and rename
		// new to renamed beside it. Then copy the .txt files recursively into renamed/copy, copy
		// the top level into flat, and build and recursively delete gone.
		TestServer.Response r = page("<cfdirectory action='create' directory='" + dir + "/new/deep' mode='750'>"
				+ "<cfdirectory action='delete' directory='" + dir + "/new/deep'>"
				+ "<cfdirectory action='rename' directory='" + dir + "/new' newdirectory='renamed'>"
				+ "<cfdirectory action='copy' directory='" + dir + "' destination='" + dir + "/renamed/copy' filter='*.txt' recurse='true'>"
				+ "<cfdirectory action='copy' directory='" + dir + "' destination='" + dir + "/flat'>"
				+ "<cfdirectory action='create' directory='" + dir + "/gone/inner'>"
				+ "<cfdirectory action='delete' directory='" + dir + "/gone' recurse='true'>done");
		assertEquals("done", r.body);
		assertFalse(Files.exists(dir.resolve("new")) || Files.exists(dir.resolve("gone")));
		Path copy = dir.resolve("renamed/copy");
		assertEquals("aaa|" + "c".repeat(20), Files.readString(copy.resolve("a.txt")) + "|" + Files.readString(copy.resolve("sub/c.txt")));
		assertFalse(Files.exists(copy.resolve("b.csv")));
		// Without recurse, the copy takes only top-level files and leaves sub out.
		assertTrue(Files.exists(dir.resolve("flat/b.csv")) && !Files.exists(dir.resolve("flat/sub")));

		page("<cfdirectory action='create' directory='" + dir + "/moded' mode='750'>");
		// Mode 750 read as octal permissions gives rwxr-x---, which needs a file system with POSIX
		// attributes.
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("moded"))));
	}

	@Test
	void listAndCreateInMemory() throws Exception {
		try (OutputStream out = VFSFileFactory.getManager().resolveFile("ram:///dirtest/sub/c.txt").getContent().getOutputStream()) {
			out.write("ccccc".getBytes());
		}
		TestServer.Response r = page("<cfdirectory action='create' directory='ram:///dirtest/made'>"
				+ "<cfdirectory directory='ram:///dirtest' name='q' recurse='true' sort='type, name desc'>"
				+ "<cfdirectory directory='ram:///dirtest' name='n' recurse='true' listinfo='name' filter='*.txt'>"
				+ "<cfoutput>#q.recordCount#|#q.name#|#q.directory#|#n.name#</cfoutput>");
		// q holds made, sub and sub/c.txt, so there are 3 rows. Sorting by type and then name
		// descending puts the directory sub first, with the ram root as its directory.
		assertEquals("3|sub|ram:///dirtest|sub/c.txt", r.body);
		FileObject made = VFSFileFactory.getManager().resolveFile("ram:///dirtest/made");
		assertTrue(made.isFolder());
	}

	@Test
	void missingDirectoryAndModeOnVirtualPath() throws Exception {
		Path dir = Files.createTempDirectory("cfdirectory");
		// Listing a directory that does not exist gives an empty query, not an error.
		assertEquals("0", page("<cfdirectory directory='" + dir + "/none' name='q'><cfoutput>#q.recordCount#</cfoutput>").body);
		for (String action : new String[] { "action='delete'", "action='rename' newdirectory='x'",
				"action='copy' destination='" + dir + "/to'" }) {
			TestServer.Response r = page("<cfdirectory " + action + " directory='" + dir + "/none'>");
			assertEquals(500, r.status, action);
			assertTrue(r.body.contains("InvalidDirectoryException: directory="), r.body);
		}
		page("<cfdirectory action='create' directory='" + dir + "/full/inner'>");
		// Delete without recurse refuses a directory that still holds inner.
		assertTrue(page("<cfdirectory action='delete' directory='" + dir + "/full'>").body.contains("DirectoryNotEmptyException"));
		TestServer.Response r = page("<cfdirectory action='create' directory='ram:///moded' mode='700'>");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("ModeNotSupportedException"), r.body);
		// A mode on an in-memory path fails before anything is created.
		assertFalse(VFSFileFactory.getManager().resolveFile("ram:///moded").exists());
	}
}
