package com.zaltavo.jdxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zaltavo.example.R;
import com.zaltavo.jdx.TestLicence;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidJsonAndUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	public static class Address extends JDX_JSONObject {
	}

	/** Its public fields make "home" and "others" attributes of JDX_JSONObject types. */
	public static class Person extends JDX_JSONObject {
		public Address home;
		public Address[] others;

		public Person(JSONObject json) throws Exception {
			super(json);
		}
	}

	@Test
	public void jsonObjectsReadNestedKeysAndTypedAttributes() throws Exception {
		TestLicence.licensed();
		Person ann = new Person(new JSONObject(
				"{name:'Ann', salary:{annual:100}, home:{city:'Oslo'}, others:[{city:'Rome'}, {city:'Pisa'}]}"));
		assertEquals("Ann", ann.getAttribValue("name"));
		assertEquals(100, ann.get("salary.annual"));
		assertEquals("Oslo", ((Address) ann.getAttribValue("home")).get("city"));
		Address[] others = (Address[]) ann.getAttribValue("others");
		assertEquals("Pisa", others[1].get("city"));

		Address paris = new Address();
		paris.put("city", "Paris");
		ann.setAttribValue("home", paris);
		ann.setAttribValue("others", new Address[] { paris });
		assertEquals("Paris", ann.getEnhancedJSONObject().get("home.city"));
		assertEquals("Paris", ((Address[]) ann.getAttribValue("others"))[0].get("city"));
		ann.setAttribValue("others", new Address[0]);
		assertEquals(0, ((Address[]) ann.getAttribValue("others")).length);
		// a dotted key through a value that is not an object
		assertEquals(null, ann.get("name.first"));
	}

	@Test
	public void copiesRawAndAssetFilesAndTurnsBitmapsIntoBytesAndBack() throws Exception {
		TestLicence.licensed();
		File raw = new File(app.getFilesDir(), "copy.jdx");
		Utils.copyRawFile(app, R.raw.notes_orm, raw.getPath());
		assertTrue(Utils.getTextFileContents(raw.getPath()).startsWith("REM The example app's mapping"));
		Utils.copyAssetFile(app, "utils-asset.txt", "asset.txt");
		assertEquals("An asset of the Utils test.\n",
				Utils.getTextFileContents(new File(app.getFilesDir(), "asset.txt").getPath()));

		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(1, 1, Color.RED);
		Bitmap back = Utils.getBitmapFromByteArray(app.getResources(), Utils.getByteArrayFromBitmap(bitmap));
		assertEquals(3, back.getWidth());
		assertEquals(Color.RED, back.getPixel(1, 1));
		assertEquals(0, back.getPixel(0, 0));
	}
}
