/*
 * Builds the query table that a directory listing returns. The constructor makes sure the base
 * directory path ends in a separator. populate then sets one-column or eight-column metadata,
 * drops entries that do not match the requested type and adds one row per remaining file. In
 * recursive name-only listings, names are paths relative to the base directory with forward
 * slashes.
 */
package coldfusion.tagext.io;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Date;

public class FileListTable extends QueryTable
{
	private String dirPath;
	private boolean recurse;

	public FileListTable(String dirPath, boolean recurse)
	{
		this.recurse = recurse;
		// Appends "/" when the path lacks a trailing separator, so "/tmp" becomes "/tmp/" and
		// relative paths can be cut at its length.
		char lastChar = dirPath.charAt(dirPath.length() - 1);
		if (lastChar != File.separatorChar && lastChar != '/') {
			dirPath = dirPath + '/';
		}
		this.dirPath = dirPath;
	}

	public void populate(File[] files, boolean listNamesOnly, int filetype)
	{
		// Metadata is set even when files is null, so an empty result still has its column names.
		meta = new FileListMetaData(listNamesOnly);
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();
		if (files == null) {
			// no file list: report an empty result
			row_count = 0;
			return;
		}

		// Must match the column count that FileListMetaData declares for the same flag.
		int numCol = listNamesOnly ? 1 : 8;

		// Room is reserved for every file, although the type filter may add fewer rows.
		ensureCapacity(files.length);

		// add rows
		for (int i = 0; i < files.length; i++) {
			// With TYPE_DIR non-directories are skipped, with TYPE_FILE anything that is not a
			// regular file is skipped, and TYPE_ALL keeps every entry.
			if (filetype != DirectoryTag.TYPE_ALL && (filetype == DirectoryTag.TYPE_DIR && !files[i].isDirectory()
					|| filetype == DirectoryTag.TYPE_FILE && !files[i].isFile())) {
				continue;
			}
			Object[] col_data = new Object[numCol];
			if (listNamesOnly) {
				// With base "/data/" and recurse, the file "/data/a/b.txt" is listed as "a/b.txt";
				// without recurse it is listed as "b.txt".
				col_data[0] = recurse ? getRelativePath(files[i]) : files[i].getName();
			} else {
				col_data[0] = files[i].getName();
				col_data[1] = new Long(files[i].length());
				col_data[2] = (files[i].isDirectory()) ? "Dir" : "File";
				long date = files[i].lastModified();
				// A lastModified of 0 is stored as an empty string instead of a date.
				if (date > 0)
					col_data[3] = new Date(date);
				else
					col_data[3] = "";
				col_data[4] = DirFileUtils.getFileAttribString(files[i]);
				// The Mode column is always empty here.
				col_data[5] = "";
				col_data[6] = files[i].getParent();
				// The Link column holds the Boolean from Files.isSymbolicLink.
				col_data[7] = Files.isSymbolicLink(files[i].toPath());
			}
			addRow(col_data);
		}
	}

	/**
	 * Relies on the file's absolute path starting with dirPath; the prefix is cut off and
	 * backslashes become forward slashes.
	 */
	private String getRelativePath(File file)
	{
		String path = file.getAbsolutePath();
		return path.substring(dirPath.length()).replace('\\', '/');
	}

	/**
	 * Column labels, SQL types and type names line up by index, and every case flag is false.
	 */
	private static class FileListMetaData extends QueryTableMetaData
	{
		protected FileListMetaData(boolean listNamesOnly)
		{
			column_count = listNamesOnly ? 1 : 8;
			column_label = new String[column_count];
			column_label[0] = "Name";
			if (!listNamesOnly) {
				column_label[1] = "Size";
				column_label[2] = "Type";
				column_label[3] = "DateLastModified";
				column_label[4] = "Attributes";
				column_label[5] = "Mode";
				column_label[6] = "Directory";
				column_label[7] = "Link";
			}
			column_type = new int[column_count];
			column_type[0] = Types.VARCHAR;
			if (!listNamesOnly) {
				column_type[1] = Types.BIGINT;
				column_type[2] = Types.VARCHAR;
				column_type[3] = Types.DATE;
				column_type[4] = Types.VARCHAR;
				column_type[5] = Types.VARCHAR;
				column_type[6] = Types.VARCHAR;
				column_type[7] = Types.VARCHAR;
			}
			column_case = new boolean[column_count];
			for (int i = 0; i < column_count; i++) {
				column_case[i] = false;
			}
			column_type_names = new String[column_count];
			column_type_names[0] = "VARCHAR";
			if (!listNamesOnly) {
				column_type_names[1] = "BIGINT";
				column_type_names[2] = "VARCHAR";
				column_type_names[3] = "DATE";
				column_type_names[4] = "VARCHAR";
				column_type_names[5] = "VARCHAR";
				column_type_names[6] = "VARCHAR";
				column_type_names[7] = "VARCHAR";
			}
		}

		@Override
		public boolean isCaseSensitive(int column)
		{
			// Matches the all-false column_case array for every column.
			return false;
		}
	}
}
