/*
 * Lists categories fetched by CategoriesAsync, started each time the view is created. On success
 * the progress bar is hidden, the list shown and the items appended to the list the adapter
 * already holds. A row press passes that category's id and title to MainActivity.showCategory. It
 * also adds a search action view that forwards submitted queries and close events to the activity,
 * and a failed load shows an error dialog that finishes the activity.
 */
package com.obvatro.ringtonuri.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvatro.ringtonuri.MainActivity;
import com.obvatro.ringtonuri.R;
import com.obvatro.ringtonuri.adapters.CategoriesAdapter;
import com.obvatro.ringtonuri.dialogs.ErrorDialog;
import com.obvatro.ringtonuri.server.CategoriesAsync;

import java.util.ArrayList;

public class Categories extends Fragment implements CategoriesAsync.OnFinishListener, CategoriesAdapter.OnRowClickListener
{
    private ListView mListView;
    private ArrayList<ContentValues> mData;
    private CategoriesAsync categoriesAsync;
    private CategoriesAdapter mAdapter;
    private MainActivity activity;

    public static Categories newInstance()
    {
        return new Categories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup vi = (ViewGroup) inflater.inflate(R.layout.fragment_categories, container, false);
        // The host must be a MainActivity; later callbacks use it for search and navigation.
        activity = (MainActivity) getActivity();

        this.mListView = vi.findViewById(R.id.lv_categories);

        // The adapter keeps this same list object, so onSucceeded appends to it and only needs
        // notifyDataSetChanged.
        this.mData = new ArrayList<>();
        this.mAdapter = new CategoriesAdapter(getActivity(), this.mData);
        this.mAdapter.setOnRowClickListener(this);
        this.mListView.setAdapter(this.mAdapter);

        this.categoriesAsync = new CategoriesAsync(getActivity());
        this.categoriesAsync.setOnFinishListener(this);
        this.categoriesAsync.execute();

        this.setHasOptionsMenu(true);

        return vi;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        // Built with the action bar's themed context so the field matches the bar's styling.
        final SearchView sv = new SearchView(activity.getSupportActionBar().getThemedContext());

        // Collapsible action view, so the item expands into the search field and can be collapsed
        // after a submit.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItemCompat.setActionView(item, sv);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                activity.searchSubmitted(query);

                // After a submit the field is iconified, collapsed and hidden, and the menu
                // rebuilt.
                sv.setIconified(true);
                MenuItemCompat.collapseActionView(item);
                item.setVisible(false);
                activity.invalidateOptionsMenu();

                // Returning false leaves the SearchView's own default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });

        sv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                activity.searchClosed();
                return false;
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The list is gone, so a load still running must not reach it. onCreateView starts anew.
        this.categoriesAsync.cancel(true);
    }

    @Override
    public void onRowPressed(int position)
    {
        // Each row is expected to carry "id" and "title" keys.
        String cid = this.mData.get(position).getAsString("id");
        String title = this.mData.get(position).getAsString("title");

        this.activity.showCategory(cid, title);
    }

    @Override
    public void onSucceeded(ArrayList<ContentValues> items)
    {
        // The check skips the update when the view has not yet been created.
        if (mData != null) {
            getView().findViewById(R.id.pb_categories).setVisibility(View.GONE);
            this.mListView.setVisibility(View.VISIBLE);
            mData.addAll(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed()
    {
        ErrorDialog.show(activity, true);
    }
}
