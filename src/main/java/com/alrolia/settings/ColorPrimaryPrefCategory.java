package com.alrolia.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

import com.alrolia.R;

/**
 * A preference category used as a header between the preference groups; its title is drawn in the
 * theme's colorPrimary.
 */
public class ColorPrimaryPrefCategory extends PreferenceCategory {

    public ColorPrimaryPrefCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            TypedArray a = getContext().obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            try {
                if (a.hasValue(0)) {
                    title.setTextColor(a.getColor(0, title.getCurrentTextColor()));
                }
            } finally {
                a.recycle();
            }
        }
    }
}
