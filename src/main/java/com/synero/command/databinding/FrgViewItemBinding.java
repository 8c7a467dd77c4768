/*
 * Wraps the frg_view_item layout, which consists of a single TextView, so the root and textItem
 * are the same view object. inflate creates the view detached, adds it to the parent only when
 * asked, and then hands it to bind.
 */
package com.synero.command.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synero.command.R;

public final class FrgViewItemBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView textItem;

    private FrgViewItemBinding(@NonNull TextView rootView, @NonNull TextView textItem) {
        this.rootView = rootView;
        this.textItem = textItem;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static FrgViewItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FrgViewItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // If attachToParent is true while parent is null, the addView call below throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.frg_view_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FrgViewItemBinding bind(@NonNull View rootView) {
        // This explicit check fails with a message naming rootView instead of failing later at the
        // cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // There is no ID lookup, because the root itself is the item; a root that is not a
        // TextView throws a ClassCastException.
        TextView textItem = (TextView) rootView;

        return new FrgViewItemBinding((TextView) rootView, textItem);
    }
}
