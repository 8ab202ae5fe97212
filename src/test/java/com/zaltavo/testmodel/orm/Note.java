package com.zaltavo.testmodel.orm;

import com.zaltavo.jdxandroid.JDX_JSONObject;

/** A JSON-mapped class: its values live in the JSON object, reached through getAttribValue/setAttribValue. */
public class Note extends JDX_JSONObject {
	protected int noteId;
	protected String body;
}
