/*
 * Static helpers for an Android app: resolving a database file path, converting bitmaps to and
 * from PNG byte arrays, copying asset or raw resources into files, and reading a text file. Each
 * method is independent and shares no state; the copy methods both stream bytes through
 * transferBytes.
 */
package com.zaltavo.jdxandroid;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{

	public static String EMPTY_TEXT = "";

	public static String getDatabaseAbsolutePath(final ContextWrapper ctx, String databaseName)
	{
		File databasePath = ctx.getDatabasePath(databaseName);
		return databasePath.getAbsolutePath();
	}

	public static byte[] getByteArrayFromBitmapResource(final Resources r, final int id)
	{
		// The cast throws ClassCastException if the resource id names a drawable that is not a
		// bitmap.
		BitmapDrawable bmpDrawable = (BitmapDrawable)r.getDrawable(id);
		Bitmap bitmap = bmpDrawable.getBitmap();
		return getByteArrayFromBitmap(bitmap);
	}

	public static byte[] getByteArrayFromBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// PNG is lossless, so the quality argument of 0 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapData = bos.toByteArray();
		return bitmapData;
	}

	public static Bitmap getBitmapFromByteArray(final Resources r, final byte[] bitmapData)
	{
		BitmapDrawable bitmapDrawble = getBitmapDrawbleFromByteArray(r,
				bitmapData);
		Bitmap bmp = bitmapDrawble.getBitmap();
		return bmp;
	}

	public static BitmapDrawable getBitmapDrawbleFromByteArray(
			final Resources r, final byte[] bitmapData)
	{
		ByteArrayInputStream is = new ByteArrayInputStream(bitmapData);
		BitmapDrawable bitmapDrawble = new BitmapDrawable(r, is);
		return bitmapDrawble;
	}

	public static void copyAssetFile(ContextWrapper ctx, String assetFileName,
			String targetFileName) throws IOException
	{
		// openFileOutput with mode 0 (private) replaces any existing file, and try-with-resources
		// closes both streams even if the copy fails.
		try (InputStream in = ctx.getAssets().open(assetFileName);
				FileOutputStream out = ctx.openFileOutput(targetFileName, 0))
		{
			transferBytes(in, out);
		}
	}

	// assumes that the file does not exist for right output
	public static void copyRawFile(ContextWrapper ctx, int rawFileId,
			String targetFileName) throws IOException
	{
		// The stream opens in append mode, so an existing target gets the resource bytes added
		// after its current contents.
		try (InputStream in = ctx.getResources().openRawResource(rawFileId);
				FileOutputStream out = new FileOutputStream(targetFileName, true))
		{
			transferBytes(in, out);
		}
	}

	public static void transferBytes(InputStream in, OutputStream out)
			throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		// Copies in chunks of up to 1024 bytes until read returns -1; for example, 2500 bytes are
		// written as 1024, 1024 and 452.
		while ((read = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Constructs and returns a string wrapped in quotes.
	 * 
	 * @param string the string to wrap
	 * @return string wrapped in quotes
	 */
	public static String getQuotedString(String string)
	{
		StringBuilder b = new StringBuilder();
		b.append("'");
		// The text goes in unchanged, so abc becomes 'abc'.
		b.append(string);
		b.append("'");
		return b.toString();
	}

	/**
	 * Returns string contents of a given text file
	 * 
	 * @param srcPath path of the file
	 * @return text contents of the input file in a string
	 */
	public static String getTextFileContents(final String srcPath)
	{
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		try
		{
			input = new BufferedReader(new FileReader(srcPath));
			String line = null;
			// readLine drops line terminators, so each line gets '\n', and the result always ends
			// with a newline when the file has any lines.
			while ((line = input.readLine()) != null)
			{
				contents.append(line);
				contents.append('\n');
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// Any read error, including a missing file, yields null rather than partial text.
			return null;
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return contents.toString();
	}
}
