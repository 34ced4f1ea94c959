/*
 * Writes one semicolon-separated text file, gzipped by default, from three PostgreSQL sources.
 * export() opens the main connection and writes a header, then exception rows from a second
 * database, then filtered rows of TABLE, then adjective rows. Every data line has the form
 * id;name;lat;lon;class;lang, and the id and class show where a row came from: exceptions get id 0
 * and class -1, adjectives a negated gid and class 5. main chooses gzip or plain output from its
 * single argument before calling export().
 */
package it.jrc.geocoder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Exports the database to a geonames.txt file.
 */
public class ExportGeonames {

	/**
	 * Resolved against the working directory; getWriter appends .gz when GZIP_IT is set.
	 */
	private static String FILENAME = "WebContent/geonames.txt";

	/**
	 * Changed only by main; any argument other than true or false leaves it true.
	 */
	private static boolean GZIP_IT = true;

	// insert here the table to export
	private static final String TABLE = "all_names";

	/**
	 * When false, export() skips the adjective rows.
	 */
	private static final boolean ADJECTIVES = true;

	// the database host; -Dgeocoder.dbhost=localhost points the jobs at this machine
	public static final String DB_HOST = System.getProperty("geocoder.dbhost", "203.0.113.10");

	/**
	 * Source of the TABLE rows; excUrl feeds the exception rows and adjUrl the adjectives table.
	 */
	String url = "jdbc:postgresql://" + DB_HOST + "/geonmaesupdate?user=postgres&password=PASSWORD";

	String excUrl = "jdbc:postgresql://" + DB_HOST + "/GAUL?user=postgres&password=PASSWORD";

	String adjUrl = "jdbc:postgresql://" + DB_HOST + "/geonmaesupdate?user=postgres&password=PASSWORD";

	/**
	 * Prepares a geonames.txt containing the loaded data in the format of lines
	 * id;name;lat;lon;class;lang
	 */
	public static void main(String args[]) {
		// No argument, or more than one, keeps the default; an unknown value is reported but the
		// export still runs.
		if (args != null && args.length == 1) {
			if ("true".equals(args[0]))
				GZIP_IT = true;
			else if ("false".equals(args[0]))
				GZIP_IT = false;
			else {
				System.out.println("Use true or false as the only parameter!");
			}

		}
		try {
			ExportGeonames expo = new ExportGeonames();
			expo.export();

		} catch (Exception e) {
			// Failures are printed only, so main returns without rethrowing.
			e.printStackTrace();
		}
	}

	/**
	 * Reads and exports data
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public void export() throws ClassNotFoundException, SQLException,
			IOException {
		Connection conn = getConnection();
		Writer wri = null;
		try {

			// Each entry carries its own SQL quotes so the list can be placed straight into the
			// NOT IN clause.
			String wrongLang[] = { "'PL'", "'ber'", "'berZ'", "'bu'", "'cai'",
					"'caxu'", "'cayug'", "'cpp'", "'dari'", "'faac'", "'fre'",
					"'ge'", "'ger'", "'gre'", "'haks'", "'hant'", "'izor'",
					"'karj'", "'lit'", "'livo'", "'mans'", "'nana'", "'nav'",
					"'nene'", "'nivh'", "'qq_ca'", "'qq_ch'", "'qq_kh'",
					"'qq_ma'", "'qq_om'", "'qq_wy'", "'rum'", "'rup'", "'sp'",
					"'syl'", "'tals'", "'veps'", "'wen'", "'wenD'", "'wenH'",
					"'LOC'", "'unknown'", "'szl'"};

			// Keeps class 3 or lower with any name, higher classes only for names over three
			// characters, and rows with no class; drops all-digit names, gid 0 or null, lang post
			// and lang codes of five or more characters. The list's toString gives ['PL', 'ber',
			// ...], and the bracket replacements turn it into ('PL', 'ber', ...).
			String sql = "SELECT gid, \"name\", lat, lon, lang,  cls  "
					+ " FROM "
					+ TABLE
					+ " WHERE (\tcls <= 3 OR ( cls > 3 AND length(\"name\") > 3 ) OR cls IS NULL) AND lang != 'post'  "
					+ "AND gid != 0 "
					+ " AND gid IS NOT NULL "
					+ " AND name not similar to '[0-9]*' "
					+ " AND length(lang) < 5 "
					+ " AND lang NOT IN "
					+ Arrays.asList(wrongLang).toString()
							.replaceAll("\\[", "(").replaceAll("\\]", ")")
					+ " ORDER BY gid ";

			// the query part of the url carries the credentials
			System.out.println("The url is " + this.url.replaceAll("\\?.*", ""));
			System.out.println(sql);

			PreparedStatement stat = conn.prepareStatement(sql);

			ResultSet resultSet = stat.executeQuery();
			// The output file is created only after the query has run, so a failing query leaves
			// no file behind.
			wri = getWriter();
			wri.write(getHeader());
			

			// load exceptions first
			Connection excConn = DriverManager.getConnection(excUrl);
			// The exception connection is closed in finally even if reading fails, and this
			// happens before any exception row is written.
			ArrayList<String[]> excs;
			try {
				excs = getExceptionsNew(excConn);
			} finally {
				excConn.close();
			}
			// Exception rows come right after the header, each as 0;name;0;0;-1;lang; name X with
			// lang en gives 0;X;0;0;-1;en.
			for (String[] exc : excs) {

				String ret = "0;";
				ret += exc[0] + ";";
				ret += "0;"; // lat
				ret += "0;"; // lng
				ret += "-1;";
				ret += exc[1];
				wri.write(ret + "\n");
			}

			// Counts only TABLE rows, not exception or adjective lines.
			long count = 0;
			while (resultSet.next()) {

				// getLine adds no newline, unlike getLineAdj, so it is appended here.
				wri.write(getLine(resultSet) + "\n");

				count++;
			}

			if (ADJECTIVES) {
				exportAdjectives(wri);
			}

			// Closing flushes the buffer and, in gzip mode, finishes the compressed stream.
			wri.close();
			System.out.println("Done! " + count);

		} finally {
			if (wri != null)
				wri.close();
			conn.close();
		}
	}

	/**
	 * Opens its own connection on adjUrl and catches every exception after printing it, so a
	 * failing adjectives query still leaves the main rows in the file.
	 */
	private void exportAdjectives(Writer wri) {
		try {
			Connection conn = DriverManager.getConnection(adjUrl);
			try {
				String sql = "SELECT gid, name, lang, comment  FROM adjectives";
				Statement stat = conn.createStatement();
				ResultSet resultSet = stat.executeQuery(sql);

				long count = 0;
				// An empty adjectives table is only reported on stderr, and nothing is written for
				// it.
				if (resultSet.next()) {
					do {
						wri.write(getLineAdj(resultSet));
						count++;
					} while (resultSet.next());
				} else {
					System.err.println("No adjectives!??!");
				}

				System.out.println("Adjectives : " + count);
			} finally {
				conn.close();
			}
		} catch (SQLException sq) {
			sq.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns a line for an adjective that looks like
	 * negative_id;name;0;0;5;lang
	 * 
	 * @throws SQLException
	 */
	private String getLineAdj(ResultSet rs) throws SQLException {
		// The gid is written with a minus sign, so gid 7 named X in lang en gives -7;X;0;0;5;en
		// followed by a newline.
		String ret = "-" + rs.getLong("gid") + ";";
		ret += rs.getString("name") + ";";
		ret += "0;";
		ret += "0;";
		ret += "5;";
		ret += rs.getString("lang") + "\n";
		return ret;
	}

	/**
	 * Returns a list of exceptions
	 * 
	 * @throws SQLException
	 */
	public static ArrayList<String[]> getExceptionsNew(Connection conn)
			throws SQLException {
		return getExceptionsNew(conn, false);
	}

	/**
	 * Deletes the exception line identified by the OID
	 * 
	 * @param oid
	 * @param conn
	 * @return The lines affected
	 * @throws SQLException
	 */
	public static int deleteException(long oid, Connection conn)
			throws SQLException {
		// Returns the row count from executeUpdate, which is 0 when no row has that oid.
		String sql = "DELETE FROM exceptions WHERE oid=" + oid;
		Statement stat = conn.createStatement();
		return stat.executeUpdate(sql);
	}

	/**
	 * Returns a list of exceptions
	 * 
	 * @param withOids
	 *            : adds the unique value OID for each entry
	 * @throws SQLException
	 */
	public static ArrayList<String[]> getExceptionsNew(Connection conn,
			boolean withOids) throws SQLException {

		ArrayList<String[]> ret = new ArrayList<String[]>();
		// oid is the PostgreSQL row identifier that deleteException takes; rows come back sorted
		// by name.
		String sql = "SELECT *, oid FROM exceptions ORDER BY name";

		PreparedStatement stat = conn.prepareStatement(sql);

		ResultSet query = stat.executeQuery();
		if (query.next()) {
			int excCount = 0;

			do {
				// Arrays hold name, lang and comment at indexes 0 to 2, plus oid at 3 when
				// withOids is set; export() reads only indexes 0 and 1.
				if (withOids) {
					ret.add(new String[] { query.getString("name"),
							query.getString("lang"),
							query.getString("comment"),
							query.getString("oid") });
				} else {
					ret.add(new String[] { query.getString("name"),
							query.getString("lang"),
							query.getString("comment") });
					
				}

				excCount++;
			} while (query.next());
			System.out.println("Exceptions " + excCount);
		} else {
			System.out.println("No exceptions");
		}

		// An empty list is returned when the table has no rows.
		return ret;
	}

	/**
	 * Returns the string or 5 if null
	 */
	private String numberOrFive(String cls) {
		return cls == null ? "5" : cls;
	}

	/**
	 * @return A line we can write to the output file
	 * @throws SQLException
	 */
	private String getLine(ResultSet rs) throws SQLException {
		// Example: gid 42, name Roma, lat 41.9, lon 12.5, null cls and lang it give
		// 42;Roma;41.9;12.5;5;it. SQL NULL coordinates come out as 0.0 from getDouble.
		String ret = "" + rs.getLong("gid") + ";";
		ret += rs.getString("name") + ";";
		ret += rs.getDouble("lat") + ";";
		ret += rs.getDouble("lon") + ";";
		ret += numberOrFive(rs.getString("cls")) + ";";
		ret += rs.getString("lang");

		return ret;
	}

	private String getHeader() {
		// Both header lines start with // and come before all data lines.
		return "//created on " + new Date() + "\n"
				+ "// the syntax is : id;name;lat;lon;class;lang\n";
	}

	/**
	 * Gets the writer to use (gzipped or not)
	 * 
	 * @throws IOException
	 */
	private Writer getWriter() throws IOException {
		OutputStream out = null;
		if (GZIP_IT) {
			System.out.println("Outputfile is : " + FILENAME + ".gz");
			out = new GZIPOutputStream(new FileOutputStream(FILENAME + ".gz"));
		} else {
			System.out.println("Outputfile is : " + FILENAME);
			out = new FileOutputStream(FILENAME);
		}
		// UTF-8 is set explicitly so the names written do not depend on the platform default
		// charset.
		return new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
	}

	private Connection getConnection() throws ClassNotFoundException,
			SQLException {
		// Loads the PostgreSQL driver; export() calls this first, before the exception and
		// adjective connections are opened through DriverManager.
		Class.forName("org.postgresql.Driver");
		return DriverManager.getConnection(url);
	}

}
