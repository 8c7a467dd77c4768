/*
 * Gives typed access to the frg_view layout, whose root is a FrameLayout holding a RecyclerView.
 * Both inflate overloads build the view tree detached, optionally add it to the parent, and then
 * always pass it to bind. bind looks up the RecyclerView by its ID and fails fast if the view is
 * absent.
 */
package com.synero.command.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synero.command.R;

public final class FrgViewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final RecyclerView debugRecyclerView;

    private FrgViewBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView debugRecyclerView) {
        this.rootView = rootView;
        this.debugRecyclerView = debugRecyclerView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FrgViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FrgViewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Because inflation never attaches, bind always receives the layout's own root rather than
        // the parent. When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.frg_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FrgViewBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets a failed lookup jump to one shared error path, which reports the
        // name of the missing ID.
        missingId:
        {
            id = R.id.debugRecyclerView;
            RecyclerView debugRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (debugRecyclerView == null) {
                break missingId;
            }

            // The cast assumes the layout root is a FrameLayout; any other root type throws a
            // ClassCastException here.
            return new FrgViewBinding((FrameLayout) rootView, debugRecyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
