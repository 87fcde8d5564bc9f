/* Stand-in for MultiChoiceRecyclerView 1.x's MultiChoiceToolbar (not served): switches the app's Toolbar while items are selected. */
package com.davidecirillo.multichoicerecyclerview;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * While the adapter has a selection the toolbar shows "&lt;count&gt; &lt;selected title&gt;", the
 * multi-choice colours and a back icon that clears the selection; when the selection is cleared it
 * gets the default title, colours, icon and icon listener back.
 */
public class MultiChoiceToolbar {

    /**
     * The selection-mode toolbar and status-bar colours are fixed grey tones in this stub, and its
     * Builder has no setter for them, whereas the library's Builder lets the app choose the
     * multi-choice colours.
     */
    private static final int MULTI_PRIMARY = 0xFF616161;
    private static final int MULTI_PRIMARY_DARK = 0xFF424242;

    private final AppCompatActivity activity;
    private final Toolbar toolbar;
    private final String defaultTitle;
    private final String selectedTitle;
    private final boolean hasDefaultColours;
    private final int defaultPrimary;
    private final int defaultPrimaryDark;
    private final int defaultIcon;
    private final View.OnClickListener defaultIconListener;

    private boolean multiMode;
    private Drawable savedBackground;
    private int savedStatusBarColour;

    private MultiChoiceToolbar(Builder b) {
        activity = b.activity;
        toolbar = b.toolbar;
        defaultTitle = b.defaultTitle;
        selectedTitle = b.selectedTitle;
        hasDefaultColours = b.hasDefaultColours;
        defaultPrimary = b.defaultPrimary;
        defaultPrimaryDark = b.defaultPrimaryDark;
        defaultIcon = b.defaultIcon;
        defaultIconListener = b.defaultIconListener;
    }

    void update(final MultiChoiceAdapter<?> adapter, int selectedCount) {
        if (selectedCount > 0) {
            if (!multiMode) {
                multiMode = true;
                savedBackground = toolbar.getBackground();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    savedStatusBarColour = activity.getWindow().getStatusBarColor();
                }
                setColours(MULTI_PRIMARY, MULTI_PRIMARY_DARK);
                toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.deselectAll();
                    }
                });
            }
            String suffix = selectedTitle != null ? " " + selectedTitle : "";
            toolbar.setTitle(selectedCount + suffix);
        } else if (multiMode) {
            multiMode = false;
            if (hasDefaultColours) {
                setColours(defaultPrimary, defaultPrimaryDark);
            } else {
                toolbar.setBackground(savedBackground);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColour);
                }
            }
            if (defaultIcon != 0) {
                toolbar.setNavigationIcon(defaultIcon);
            }
            toolbar.setNavigationOnClickListener(defaultIconListener);
            if (defaultTitle != null) {
                toolbar.setTitle(defaultTitle);
            }
        }
    }

    private void setColours(int primary, int primaryDark) {
        toolbar.setBackgroundColor(primary);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(primaryDark);
        }
    }

    public static class Builder {
        private final AppCompatActivity activity;
        private final Toolbar toolbar;
        private String defaultTitle;
        private String selectedTitle;
        private boolean hasDefaultColours;
        private int defaultPrimary;
        private int defaultPrimaryDark;
        private int defaultIcon;
        private View.OnClickListener defaultIconListener;

        public Builder(AppCompatActivity activity, Toolbar toolbar) {
            this.activity = activity;
            this.toolbar = toolbar;
        }

        /** The title outside the multi-choice mode and the text after the selected count. */
        public Builder setTitles(String defaultTitle, String selectedTitle) {
            this.defaultTitle = defaultTitle;
            this.selectedTitle = selectedTitle;
            return this;
        }

        /** Colour values (not resource ids) of the toolbar and the status bar outside the mode. */
        public Builder setDefaultColours(int primaryColour, int primaryDarkColour) {
            hasDefaultColours = true;
            defaultPrimary = primaryColour;
            defaultPrimaryDark = primaryDarkColour;
            return this;
        }

        /** The navigation icon (drawable resource) and its listener outside the mode. */
        public Builder setDefaultIcon(int iconRes, View.OnClickListener listener) {
            defaultIcon = iconRes;
            defaultIconListener = listener;
            return this;
        }

        public MultiChoiceToolbar build() {
            return new MultiChoiceToolbar(this);
        }
    }
}
