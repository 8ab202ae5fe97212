package com.zaltavo.jx;

import com.zaltavo.jdx.DCD;
import com.zaltavo.jdx.JDXException;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jdx.JDXSetup;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

   /***************************************************
    * Static helpers shared by JX and JDX: logging, string and mapping-file parsing, service URL
    * parsing, reflection and collection conversions.
    ****************************************************/
public class JXUtilities
{
	/** Folder under JX_HOME for temporary files. */
	public static final String JDX_TEMP_DIR = "temp";

	private static final String JDX_URL_PREFIX = "JDX:";

	private static String      logFileName = null;	// null while logging to the console
	private static PrintStream logStream = null;

	// Classes whose values are stored in a single column: primitives, their wrappers, String,
	// BigInteger, BigDecimal and the date/time classes, matching JDXUtil.getJDXJavaPrimitiveType.
	private static Set<Class<?>> simpleClasses = null;

	/** Writes a line to the log file when one is set, else to the console. */
	public static synchronized void log(String msg)
	{
		PrintStream out = (logStream != null) ? logStream : System.out;
		out.println(msg);
		out.flush();
	}

	/** Logs text only if level >= debugLevel; 0 is the most verbose debugLevel. */
	public static void debugMessage(int level, int debugLevel, String text)
	{
		if (level >= debugLevel)
			log(text);
	}

	/** Logs the exception with its stack trace. */
	public static synchronized void printRegularException(Throwable ex)
	{
		if (ex == null) {
			log("Exception: null");
			return;
		}
		PrintStream out = (logStream != null) ? logStream : System.out;
		ex.printStackTrace(out);
		out.flush();
	}

	/** Appends later log output to fileName; if it cannot be opened, logging stays on the console. */
	public static synchronized void setLogFile(String fileName)
	{
		if (fileName == null || fileName.equals(logFileName))
			return;
		resetLogFile();
		try {
			logStream = new PrintStream(new FileOutputStream(fileName, true), true);
			logFileName = fileName;
		}
		catch (IOException ex) {
			log("JX Error: cannot open the log file " + fileName + ": " + ex.getMessage());
		}
	}

	/** Name of the current log file, or null when logging to the console. */
	public static synchronized String getLogFile()
	{
		return logFileName;
	}

	/** Closes the log file, if any, and goes back to the console. */
	public static synchronized void resetLogFile()
	{
		if (logStream != null)
			logStream.close();
		logStream = null;
		logFileName = null;
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** SQL string literal: 'O''Brien' for O'Brien; NULL for null. */
	public static String getQuotedString(String s)
	{
		if (s == null)
			return "NULL";
		return "'" + s.replace("'", "''") + "'";
	}

	public static String concatStrings(String[] strings, String separator)
	{
		if (strings == null)
			return "";
		return String.join(separator, strings);
	}

	/** Number of non-overlapping occurrences of sub in s. */
	public static int getNumOccurrences(String s, String sub)
	{
		if (s == null || isNullOrEmpty(sub))
			return 0;
		int count = 0;
		for (int pos = s.indexOf(sub); pos >= 0; pos = s.indexOf(sub, pos + sub.length()))
			count++;
		return count;
	}

	/** The remaining tokens of a mapping declaration, each one an attribute name. */
	public static String[] getAttribNames(StringTokenizer st)
	{
		ArrayList<String> names = new ArrayList<String>();
		while (st.hasMoreTokens())
			names.add(st.nextToken());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Next value of a mapping declaration. A value starting with ' or " runs to the matching quote,
	 * across tokens, and is returned unquoted with doubled quotes made single ('a = ''x''' gives
	 * a = 'x'). An unquoted value with an open parenthesis runs to the closing one (DECIMAL(10, 2)).
	 */
	public static String getComplexToken(StringTokenizer st, String errPrefix) throws JDXException
	{
		if (!st.hasMoreTokens())
			throw new JDXException(errPrefix + ": value expected but not found");
		StringBuilder text = new StringBuilder(st.nextToken());
		char quote = text.charAt(0);

		if (quote == '\'' || quote == '"') {
			StringBuilder value = new StringBuilder();
			int i = 1;
			while (true) {
				if (i >= text.length()) {
					// The tokenizer dropped the whitespace between tokens; one blank stands for it
					if (!st.hasMoreTokens())
						throw new JDXException(errPrefix + ": missing closing quote in " + text);
					text.append(' ').append(st.nextToken());
					continue;
				}
				char c = text.charAt(i++);
				if (c != quote) {
					value.append(c);
				} else if (i < text.length() && text.charAt(i) == quote) {
					value.append(quote);  // doubled quote
					i++;
				} else if (i == text.length()) {
					return value.toString();
				} else {
					throw new JDXException(errPrefix + ": unexpected text after the closing quote in " + text);
				}
			}
		}

		int depth;
		while ((depth = getNumOccurrences(text.toString(), "(") - getNumOccurrences(text.toString(), ")")) > 0
				&& st.hasMoreTokens())
			text.append(' ').append(st.nextToken());
		if (depth > 0)
			throw new JDXException(errPrefix + ": missing ')' in " + text);
		return text.toString();
	}

	/** The name that name is mapped to, or name itself if there is no mapping. */
	public static String getMappedName(String name, Map<?, ?> mappings)
	{
		Object mapped = (mappings == null || name == null) ? null : mappings.get(name);
		return (mapped != null) ? mapped.toString() : name;
	}

	/**
	 * Puts tableName in place of the table after FROM in a generated SELECT, and in the columns
	 * qualified with the old table name.
	 */
	public static String replaceSelectTableName(String sql, String tableName)
	{
		Matcher m = Pattern.compile("\\sFROM\\s+([^\\s,;()]+)", Pattern.CASE_INSENSITIVE).matcher(sql);
		if (!m.find())
			return sql;
		String oldName = m.group(1);
		String selectList = sql.substring(0, m.start(1)).replaceAll(
				"(?<![\\w$.])" + Pattern.quote(oldName) + "\\.", Matcher.quoteReplacement(tableName + "."));
		return selectList + tableName + sql.substring(m.end(1));
	}

	/** Database name of a jdbc url, i.e. what follows "jdbc:<subprotocol>:" (jdbc:sqlite:db/x.db gives db/x.db). */
	public static String parseDBName(String jdbcUrl)
	{
		if (jdbcUrl == null)
			return null;
		String s = jdbcUrl.trim();
		if (s.regionMatches(true, 0, "jdbc:", 0, 5)) {
			s = s.substring(5);
			s = s.substring(s.indexOf(':') + 1);
		}
		return s;
	}

	/**
	 * Parses a service URL "JDX:<jdbc-url>;K=V;K=V..." into DBURL=<jdbc-url> plus each K=V. The
	 * JDX: prefix is optional; user and password default to JDXSetup's dummy credentials.
	 */
	public static Properties parseJDXProperties(String jdxURL)
	{
		Properties props = parseServiceURL(jdxURL);
		putDefaultCredentials(props);
		return props;
	}

	private static Properties parseServiceURL(String jdxURL)
	{
		if (jdxURL == null)
			throw new IllegalArgumentException("JDX service URL is null");
		String s = jdxURL.trim();
		if (s.regionMatches(true, 0, JDX_URL_PREFIX, 0, JDX_URL_PREFIX.length()))
			s = s.substring(JDX_URL_PREFIX.length());

		Properties props = new Properties();
		String[] parts = s.split(";");
		props.setProperty("DBURL", parts[0].trim());
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			if (eq < 0)
				props.setProperty(part, "");
			else
				props.setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		return props;
	}

	private static void putDefaultCredentials(Properties props)
	{
		if (props.getProperty("user") == null)
			props.setProperty("user", JDXSetup.DUMMY_DB_USER_NAME);
		if (props.getProperty("password") == null)
			props.setProperty("password", JDXSetup.DUMMY_DB_PASSWORD);
	}

	private static String capitalize(String name)
	{
		if (isNullOrEmpty(name))
			return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	// A boolean field named like isActive, whose getter is isActive() and setter setActive()
	private static boolean hasIsPrefix(String fieldName)
	{
		return fieldName.length() > 2 && fieldName.startsWith("is") && Character.isUpperCase(fieldName.charAt(2));
	}

	/** getName for field name. */
	public static String getterName(String fieldName)
	{
		return "get" + capitalize(fieldName);
	}

	/** The boolean getter: isName for field name, isName for field isName. */
	public static String alternateGetterName(String fieldName)
	{
		return hasIsPrefix(fieldName) ? fieldName : "is" + capitalize(fieldName);
	}

	/** setName for field name. */
	public static String setterName(String fieldName)
	{
		return "set" + capitalize(fieldName);
	}

	/** setName for a boolean field isName; null for any other field, which has no alternative. */
	public static String alternateSetterName(String fieldName)
	{
		return hasIsPrefix(fieldName) ? "set" + fieldName.substring(2) : null;
	}

	public static BufferedReader getBufferedReader(String fileName) throws IOException
	{
		return new BufferedReader(new FileReader(fileName), 8192);
	}

	/**
	 * Reads the header of a mapping file, "KEY value" lines up to the line ";", and leaves the
	 * reader just after it. JDX_DATABASE is kept as given and its service URL is also expanded
	 * (DBURL, JDX_DBTYPE, JDBC_DRIVER, ...), without overriding keys given on their own lines.
	 * JDX_METADATA_FILE, user and password get defaults.
	 */
	public static Properties getJDXConfig(BufferedReader reader) throws Exception
	{
		Properties config = new Properties();
		String line;
		while ((line = DCD.getPastNoise(reader)) != null) {
			if (line.startsWith(JDXMeta.ENDCONFIG_KEY))
				break;
			int pos = 0;
			while (pos < line.length() && !Character.isWhitespace(line.charAt(pos)))
				pos++;
			config.setProperty(line.substring(0, pos), line.substring(pos).trim());
		}

		String serviceURL = config.getProperty(JDXMeta.DATABASE_KEY);
		if (serviceURL != null) {
			Properties expanded = parseServiceURL(serviceURL);
			for (String key : expanded.stringPropertyNames()) {
				if (config.getProperty(key) == null)
					config.setProperty(key, expanded.getProperty(key));
			}
		}
		if (config.getProperty(JDXMeta.JDX_METADATA_FILE_KEY) == null)
			config.setProperty(JDXMeta.JDX_METADATA_FILE_KEY, JDXMeta.JDX_METADATA_FILE);
		putDefaultCredentials(config);
		return config;
	}

	/** getJDXConfig on the header of the given file. */
	public static Properties getJDXConfigFromFile(String fileName) throws Exception
	{
		BufferedReader reader = getBufferedReader(fileName);
		try {
			return getJDXConfig(reader);
		}
		finally {
			reader.close();
		}
	}

	public static String getStringFromFile(String fileName) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(fileName)));
	}

	/** Initialize the class lookup tables; called again, it does nothing. */
	public static synchronized void initCollections()
	{
		if (simpleClasses != null)
			return;
		Class<?>[] classes = {
			boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class,
			Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
			String.class, BigInteger.class, BigDecimal.class,
			java.util.Date.class, java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class };
		Set<Class<?>> set = new HashSet<Class<?>>();
		for (Class<?> c : classes)
			set.add(c);
		simpleClasses = set;
	}

	/**
	 * True for a class stored in a single column: a primitive, its wrapper, String, BigInteger,
	 * BigDecimal, java.util.Date or java.sql.Date/Time/Timestamp. False for arrays and other classes.
	 */
	public static boolean isPrimitivePrime(Class<?> c)
	{
		if (simpleClasses == null)
			initCollections();
		return c != null && simpleClasses.contains(c);
	}

	/** Makes the method accessible where possible; returns whether it can be invoked. */
	public static boolean isAccessible(Method m)
	{
		try {
			return m != null && m.trySetAccessible();
		}
		catch (SecurityException ex) {
			return false;
		}
	}

	/** Makes the field accessible where possible; returns whether it can be read and written. */
	public static boolean isAccessible(Field f)
	{
		try {
			return f != null && f.trySetAccessible();
		}
		catch (SecurityException ex) {
			return false;
		}
	}

	/** Loads the class through loader, or through this class's loader when loader is null. */
	public static Class<?> loadClass(String className, ClassLoader loader) throws ClassNotFoundException
	{
		if (loader == null)
			return Class.forName(className);
		return Class.forName(className, true, loader);
	}

	/** The remaining elements of the iterator, in order; null for null. */
	public static Object[] iteratorToArray(Iterator<?> it)
	{
		if (it == null)
			return null;
		ArrayList<Object> list = new ArrayList<Object>();
		while (it.hasNext())
			list.add(it.next());
		return list.toArray();
	}

	public static <T> Vector<T> enumToVector(Enumeration<? extends T> en)
	{
		Vector<T> v = new Vector<T>();
		while (en.hasMoreElements())
			v.addElement(en.nextElement());
		return v;
	}
}
