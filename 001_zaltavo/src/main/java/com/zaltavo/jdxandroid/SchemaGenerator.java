package com.zaltavo.jdxandroid;

import android.content.ContextWrapper;
import android.util.Log;

import com.zaltavo.jdx.jdxMetaSequence;
import com.zaltavo.jdx.jdxMetadata;
import com.zaltavo.jdxtools.JDXSchemaMapper;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Class to generate the relational schema corresponding to the given JDX database.
 *
 */
public class SchemaGenerator
{
	ContextWrapper context;
	private String ormFileName;
	private int debugLevel;

	public SchemaGenerator(ContextWrapper context, String ormFileName, int debugLevel)
	{
		this.context = context;
		this.ormFileName = ormFileName;
		this.debugLevel = debugLevel;
	}

	/**
	 * The metadata file must be written between the two mapper runs because the second run reads
	 * it.
	 */
	public void execute() throws Exception
	{
		// Create the schema definition and mapping jdx file
		// Create the schema files for the schema definition jdx file
		// Run the relational schema building phase
		String metadataJdxFile = context.getFilesDir() + "/jdxMetadata.jdx";

		// Clears .drop, .create and .alter files left from an earlier run before new ones are
		// generated.
		deleteSchemaFiles(ormFileName);
		try
		{
			runSchemaMapper(ormFileName, null, 4);
			writeSchemaFile(metadataJdxFile); // write the metadata class definitions to the .jdx file
			runSchemaMapper(ormFileName, metadataJdxFile, 3);
		}
		catch (Exception e)
		{
			JXUtilities.printRegularException(e);
			Log.e("JDX", "Error", e);
			// The exception is rethrown after logging, so callers still see the failure.
			throw e;
		}
		finally
		{
			// For a debug level above 3 the generated files are also removed afterwards; the metadata
			// file is deleted in every case.
			if(debugLevel > 3)
			{
				deleteSchemaFiles(ormFileName);
			}
			new File(metadataJdxFile).delete();
		}
	}

	private void runSchemaMapper(final String ormFileName,
			final String moreSchemaDefinitionsFilePath,
			final int schemaAction) throws Exception
	{
		JDXSchemaMapper schemaMapper = new JDXSchemaMapper(ormFileName,
				moreSchemaDefinitionsFilePath, schemaAction,
				true, debugLevel, null);
		schemaMapper.execute();
	}

	/**
	 * A missing file is not an error; File.delete just returns false.
	 */
	private static void deleteSchemaFiles(String fileName)
	{
		try
		{
			File schemaFile;
			schemaFile = new File(fileName + ".drop");
			schemaFile.delete();
			schemaFile = new File(fileName + ".create");
			schemaFile.delete();
			schemaFile = new File(fileName + ".alter");
			schemaFile.delete();
		}
		catch (Exception e)
		{// Ignore any exceptions
			Log.e("JDX", "Ignorable Error", e);
		}
	}

	/**
	 * Each entry is written on its own line; the ";" entries separate the definitions.
	 */
	private static String[] schemaDefinition =
	{
			"JDX_DATABASE jdxMetadata",
			";",
			"CLASS "
			+ jdxMetadata.class.getName()
			+ " TABLE jdxMetadata",
			"PRIMARY_KEY jdxORMId" ,
			";",
			"CLASS "
			+ jdxMetaSequence.class.getName()
			+ " TABLE jdxSequence",
			"PRIMARY_KEY jdxORMId seqName",
			";"
	};

	private static void writeSchemaFile(String metadataJdxFile)
			throws IOException
	{
		BufferedWriter out = new BufferedWriter(
				new FileWriter(metadataJdxFile), 8192);
		try
		{
			for (int i = 0; i < schemaDefinition.length; i++)
			{
				out.append(schemaDefinition[i]);
				out.newLine();
			}
		}
		finally
		{
			out.close();
		}
	}
}
