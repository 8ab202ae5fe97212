/*
 * Shows the text of each Note as one row of a list, through an adapter built on the example app's
 * JDX setup. The activity passes itself to that adapter both as the context and as the
 * AsyncActivityDoneHandler, and its proceedWithResults logs any failure and then asks the adapter
 * to redraw its rows.
 */
package com.zaltavo.example;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltavo.jdxandroid.AsyncActivityDoneHandler;
import com.zaltavo.jdxandroid.SimpleObjectListAdapterAsync;

import java.util.List;

/**
 * Lists the notes; the query runs in the background and the list fills when it is done.
 */
public class NotesActivity extends ListActivity implements AsyncActivityDoneHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If getInstance or the adapter's constructor throws, the catch only logs it, so the
        // activity then runs with no list adapter at all.
        try {
            setListAdapter(new SimpleObjectListAdapterAsync(this, NotesJDXSetup.getInstance(this),
                    Note.class.getName(), null, this) {
                @Override
                public View newView(Context context, Object object, ViewGroup parent) {
                    // attachToRoot is false because the list adds the row itself; with true,
                    // inflate would attach the row to parent and return parent instead.
                    return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
                }

                @Override
                public void bindView(View view, Context context, Object object) {
                    ((TextView) view).setText(((Note) object).text);
                }
            });
        } catch (Exception e) {
            Log.e("Notes", "Could not list the notes", e);
        }
    }

    @Override
    public void proceedWithResults(List objects, Exception exception) {
        if (exception != null) {
            Log.e("Notes", "Could not list the notes", exception);
        }
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
