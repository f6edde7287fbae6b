/*
 * Shows a one-column list of the app's screens and opens the one tapped. The names come from
 * getActivityNames, and each is joined to the package name to form a component. The adapter labels
 * each row with that component's manifest label, or with the bare name when the manifest has no
 * such entry. onCreate depends on the base class setting the layout before the list is looked up.
 */
package com.welronor.com;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's screens, named by getActivityNames relative to the package, each
 * with its title; a tap opens the screen.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    protected abstract String[] getActivityNames();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already called setContentLayout, so dashboard_main is in place and
        // this lookup can find the list.
        RecyclerView list = findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new EntryAdapter(getActivityNames()));
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private final String[] entries;

        EntryAdapter(String[] entries) {
            this.entries = entries;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new EntryHolder(view);
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            // Example: package "p" with entry "Audio" gives the component "p.Audio", so entries
            // must be relative to the package.
            final ComponentName screen = new ComponentName(getPackageName(), getPackageName() + "." + entries[position]);
            CharSequence title = entries[position];
            try {
                title = getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the entry's name stands as its title
            }
            holder.title.setText(title);
            // Holders are recycled, so the listener is set again on every bind to open the
            // component of this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent().setComponent(screen));
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }
    }

    private static final class EntryHolder extends RecyclerView.ViewHolder {
        final TextView title;

        EntryHolder(View view) {
            super(view);
            // text1 is the TextView id inside simple_list_item_1, the layout inflated in
            // onCreateViewHolder.
            title = view.findViewById(android.R.id.text1);
        }
    }
}
