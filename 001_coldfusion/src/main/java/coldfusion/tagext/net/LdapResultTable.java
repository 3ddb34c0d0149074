package coldfusion.tagext.net;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;
import java.util.Arrays;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Query result of a cfldap search: one row per entry with a column per requested attribute ("dn" gives the
 * entry's name), or, for the columns NAME and VALUE, one row per attribute of each entry, led by its dn.
 */
public class LdapResultTable extends QueryTable
{
	/**
	 * Reads the entries from startrow (from 1) on, at most maxrows of them (-1: all). Once maxrows entries are
	 * read the enumeration is not asked for more, so the count limit the tag sets is never reached. Values of a
	 * multi-valued attribute are joined with separator; a single binary value stays a byte[].
	 */
	public void populate(NamingEnumeration results, String[] columns, int maxrows, int startrow, String start,
			String separator) throws NamingException
	{
		boolean nameValue = Arrays.equals(columns, new String[] { "NAME", "VALUE" });
		int[] types = new int[columns.length];
		Arrays.fill(types, Types.VARCHAR);
		meta = new QueryTableMetaData(columns, types);
		col_count = columns.length;
		col_names = meta.getColumnLabels();

		int skip = startrow - 1;
		int entries = 0;
		while ((maxrows == -1 || entries < maxrows) && results.hasMore())
		{
			SearchResult entry = (SearchResult) results.next();
			if (skip > 0)
			{
				skip--;
				continue;
			}
			entries++;
			String dn = entry.getNameInNamespace();
			Attributes attrs = entry.getAttributes();
			if (nameValue)
			{
				addRow(new Object[] { "dn", dn });
				for (NamingEnumeration<? extends Attribute> all = attrs.getAll(); all.hasMore();)
				{
					Attribute attr = all.next();
					addRow(new Object[] { attr.getID(), value(attr, separator) });
				}
				continue;
			}
			Object[] row = new Object[col_count];
			for (int c = 0; c < col_count; c++)
			{
				Attribute attr = attrs.get(columns[c]);
				row[c] = columns[c].equalsIgnoreCase("dn") ? dn : attr == null ? "" : value(attr, separator);
			}
			addRow(row);
		}
	}

	private static Object value(Attribute attr, String separator) throws NamingException
	{
		if (attr.size() == 1)
			return attr.get();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < attr.size(); i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(attr.get(i));
		}
		return sb.toString();
	}
}
