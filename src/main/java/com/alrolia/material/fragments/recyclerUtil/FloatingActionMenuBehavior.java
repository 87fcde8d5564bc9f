/*
 * Moves a FloatingActionMenu in a CoordinatorLayout in step with a Snackbar. layoutDependsOn
 * selects Snackbar layouts as dependencies, onDependentViewChanged shifts the menu up by the
 * visible part of the bar, and onDependentViewRemoved returns it to zero.
 */
package com.alrolia.material.fragments.recyclerUtil;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

/**
 * Keeps the floating action menu above a Snackbar: the menu moves up while one is shown and goes
 * back down when it is gone.
 */
public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior<FloatingActionMenu> {

    public FloatingActionMenuBehavior(Context context) {
        super();
    }

    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        // This is the visible bar height as a negative offset, capped at 0. For a 144-pixel bar
        // slid down by 48 it gives -96, and for a fully shown bar it gives -144. The min keeps the
        // menu from dropping below its resting place.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        child.setTranslationY(0);
    }
}
