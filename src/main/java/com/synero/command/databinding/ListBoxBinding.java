/*
 * Gives typed access to the list_box layout, whose root is a RelativeLayout containing an
 * ImageButton with the ID btnClose. inflate builds the tree detached, optionally adds it to the
 * parent, and always routes it through bind. bind resolves the button by ID and throws a
 * NullPointerException naming the resource when the button is missing.
 */
package com.synero.command.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synero.command.R;

public final class ListBoxBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton btnClose;

    private ListBoxBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton btnClose) {
        this.rootView = rootView;
        this.btnClose = btnClose;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListBoxBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListBoxBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With attachToParent passed as false, the parent is used only to create layout params for
        // the root, so bind gets the layout's own root.
        View root = inflater.inflate(R.layout.list_box, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListBoxBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.btnClose;
            // findChildViewById searches the root's descendants for the ID; a null result goes to
            // the error path after the block.
            ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            // The cast requires the inflated root to be a RelativeLayout.
            return new ListBoxBinding((RelativeLayout) rootView, btnClose);
        }
        // getResourceName turns the numeric ID into its readable package:type/entry name, so the
        // message shows which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
