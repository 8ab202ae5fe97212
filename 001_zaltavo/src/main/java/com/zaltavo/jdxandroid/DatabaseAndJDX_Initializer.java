package com.zaltavo.jdxandroid;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zaltavo.jx.JXUtilities;

import java.io.FileWriter;

/**
 * Does on Android what com.zaltavo.jdx.DatabaseAndJDX_Initializer does with a properties file:
 * opens the database under the app's databases folder and compares its version, creates the
 * schema for a new database or when forced, then initializes a JDXSetup and passes it to
 * populateDatabase. Subclasses keep the 5-argument constructor, which JDXSetupDelegate calls by
 * reflection, and override populateDatabase to load their data.
 */
public class DatabaseAndJDX_Initializer
{
	protected ContextWrapper context;
	private String databaseName;
	private int databaseVersion;
	private String ormFileName;
	private boolean forceCreateSchema;
	private int jdxDebugLevel = 5;
	private JDXSetup jdxSetup = null;

	public DatabaseAndJDX_Initializer(ContextWrapper context, String databaseName, int databaseVersion,
			String ormFileName, boolean forceCreateSchema)
	{
		this.context = context;
		this.databaseName = databaseName;
		// A stored 0 marks a new database, so the version written for it is 1 at least.
		this.databaseVersion = Math.max(databaseVersion, 1);
		this.ormFileName = ormFileName;
		this.forceCreateSchema = forceCreateSchema;
	}

	public void setJDXDebugLevel(int debugLevel)
	{
		this.jdxDebugLevel = debugLevel;
	}

	public JDXSetup getJdxSetup()
	{
		return jdxSetup;
	}

	/**
	 * A database whose version is 0, or that lacks the JDXMetadata table, is new. A lower version
	 * is raised to databaseVersion.
	 */
	public void execute() throws Exception
	{
		boolean newDB;
		SQLiteDatabase db = context.openOrCreateDatabase(databaseName, 0, null);
		try
		{
			int oldVersion = db.getVersion();
			newDB = (oldVersion == 0);
			if (oldVersion < databaseVersion)
				db.setVersion(databaseVersion);
			if (!newDB)
			{
				try
				{
					db.rawQuery("SELECT 1 FROM JDXMetadata", null).close();
				}
				catch (SQLiteException ex)
				{
					JXUtilities.log("JDX Info: JDXMetadata table not found, so the database is new for JDX ORM purpose");
					newDB = true;
				}
			}
			if (newDB || forceCreateSchema)
			{
				// The metadata tables that the schema tools fill in.
				db.execSQL("CREATE TABLE IF NOT EXISTS JDXMetadata (jdxORMId TEXT, jdxTimestamp TEXT, jdxMetaVersionId TEXT, jdxMetaFileName TEXT, jdxMetaInfo TEXT)");
				db.execSQL("DELETE FROM JDXMetadata");
				db.execSQL("CREATE TABLE IF NOT EXISTS JDXSequence (jdxORMId TEXT, seqName TEXT, startingValue INT , nextValue INT, maxIncrement INT)");
				db.execSQL("DELETE FROM JDXSequence");
				db.execSQL("CREATE TABLE IF NOT EXISTS JDXTestConnection (test INT)");
			}
		}
		finally
		{
			db.close();
		}

		JDXSetup jdxSetup = new JDXSetup(context.getResources());
		jdxSetup.setDbURL(Utils.getDatabaseAbsolutePath(context, databaseName));
		jdxSetup.setORMFile(ormFileName);
		jdxSetup.setDebugLevel(jdxDebugLevel);

		if (newDB || forceCreateSchema)
		{
			// The schema tools connect to the database that the mapping's JDX_DATABASE line
			// names; the app's copy of the mapping is made to name the database opened here.
			String mapping = JXUtilities.getStringFromFile(ormFileName);
			String mappedURL = JXUtilities.getJDXConfigFromFile(ormFileName).getProperty("DBURL");
			FileWriter writer = new FileWriter(ormFileName);
			writer.write(mapping.replace(mappedURL, jdxSetup.getJDBCPrefix() + jdxSetup.getDbURL()));
			writer.close();
			try
			{
				new SchemaGenerator(context, ormFileName, jdxDebugLevel).execute();
			}
			catch (Exception ex)
			{
				// Without the metadata table the next run treats the database as new and creates the schema again.
				SQLiteDatabase failedDb = context.openOrCreateDatabase(databaseName, 0, null);
				failedDb.execSQL("DROP TABLE IF EXISTS JDXMetadata");
				failedDb.close();
				throw ex;
			}
		}

		jdxSetup.init();
		// Kept before populateDatabase, so that close() closes it even if population throws.
		this.jdxSetup = jdxSetup;
		populateDatabase(jdxSetup, newDB || forceCreateSchema);
	}

	/**
	 * Hook for subclasses, called after JDXSetup is initialized. newDB is true for a new database
	 * or a forced schema creation. The default does nothing.
	 */
	protected void populateDatabase(JDXSetup jdxSetup, boolean newDB) throws Exception
	{
	}

	public void close()
	{
		if (this.jdxSetup != null)
		{
			this.jdxSetup.close();
			this.jdxSetup = null;
		}
	}
}
