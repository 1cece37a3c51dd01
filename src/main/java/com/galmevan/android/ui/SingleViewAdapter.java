package com.galmevan.android.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter with one row inflated from the given layout; subclasses wire the row up in
 * getSingleView each time it is bound.
 */
public abstract class SingleViewAdapter extends RecyclerView.Adapter<SingleViewAdapter.ViewHolder> {

    private final Activity activity;
    private final int layout;

    public SingleViewAdapter(final Activity activity, final int layout) {
        this.activity = activity;
        this.layout = layout;
    }

    protected abstract void getSingleView(ViewHolder holder);

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(activity.getLayoutInflater().inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        getSingleView(holder);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mainView;

        public ViewHolder(final View view) {
            super(view);
            mainView = view;
        }
    }
}
