package com.zaltavo.jdxandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * This class defines an adapter that can be used to display a list of retrieved Objects
 * in an underlying ListView. Subclasses create and bind the views for the objects.
 */
public abstract class BaseObjectListAdapter extends BaseAdapter {
    protected Context androidContext;
    /**
     * Stays null until a subclass or caller fills it, and getView refuses to run while it is null.
     */
    protected List retrievedObjects;

    public BaseObjectListAdapter(Context context) {
        this.androidContext = context;
        this.retrievedObjects = null;
    }

    public abstract View newView(Context context, Object object, ViewGroup parent);

    /**
     * Drop-down rows reuse the normal row view unless a subclass overrides this.
     */
    public View newDropDownView(Context context, Object object, ViewGroup parent) {
        return newView(context, object, parent);
    }

    public abstract void bindView(View view, Context context, Object object);

    /**
     * Make a view that can be shown in the list, at the given position.
     * @param position The position of the item within the adapter's data set
     * of the item whose view we want.
     * @param convertView The old view to reuse, if possible. If it is null,
     * a new view is created.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (retrievedObjects == null) {
            throw new IllegalStateException("The method getView() should only be called when there are underlying objects");
        }
        // A null item is treated as an error rather than drawn as an empty row.
        Object item = getItem(position);
        if (item == null) {
            throw new IllegalStateException("No object exists at position " + position);
        }

        View v;
        // A recycled view is rebound but not recreated, so bindView must set every field it shows.
        // newView does not need to bind, because bindView always runs next.
        if (convertView == null) {
            v = newView(androidContext, item, parent);
        } else {
            v = convertView;
        }
        bindView(v, androidContext, item);
        return v;
    }
}
