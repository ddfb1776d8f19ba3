/*
 * Lists the files of one category, whose id comes from the fragment arguments, loading them from
 * FilesAsync one page at a time. The first page hides the progress bar, shows the list, creates
 * the FilesAdapter and adds a "load more" footer when 20 items arrive. Tapping the footer fetches
 * the next page, and an empty page removes it. The fragment enables the up button, which pops the
 * back stack, forwards search to the activity, and stops adapter playback on detach or through
 * pause.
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
import com.obvatro.ringtonuri.adapters.FilesAdapter;
import com.obvatro.ringtonuri.dialogs.ErrorDialog;
import com.obvatro.ringtonuri.server.FilesAsync;

import java.util.ArrayList;

public class Files extends Fragment implements FilesAsync.OnFinishListener
{
    private ListView mListView;
    private ArrayList<ContentValues> mData;
    private FilesAsync filesAsync;
    private FilesAdapter mAdapter;
    private View footer;
    private int page;
    private String cid;
    private MainActivity activity;

    /**
     * The category id goes into the arguments so the fragment manager can recreate the fragment
     * with it.
     */
    public static Files newInstance(String cid)
    {
        Files files = new Files();
        Bundle args = new Bundle();
        args.putString("cid", cid);
        files.setArguments(args);

        return files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup vi = (ViewGroup) inflater.inflate(R.layout.fragment_files, container, false);
        activity = (MainActivity) getActivity();

        this.cid = this.getArguments().getString("cid");
        this.mListView = vi.findViewById(R.id.lv_files);

        this.mData = new ArrayList<>();

        this.filesAsync = new FilesAsync(getActivity(), cid);
        this.filesAsync.setOnFinishListener(this);
        // page is 1-based and names the next page to fetch; it advances only after a non-empty
        // page.
        this.page = 1;
        this.filesAsync.execute(this.page);
        // The footer is inflated once and reused for every page.
        this.initFooter();

        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setHasOptionsMenu(true);

        return vi;
    }

    private View.OnClickListener footerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            footer.findViewById(R.id.pb_footer).setVisibility(View.VISIBLE);
            footer.findViewById(R.id.tv_footer).setVisibility(View.INVISIBLE);
            // The listener is removed so a second tap cannot start a duplicate load; onSucceeded
            // puts it back.
            footer.setOnClickListener(null);

            // Each page needs a new task, since one task runs only once.
            filesAsync = new FilesAsync(getActivity(), cid);
            filesAsync.setOnFinishListener(Files.this);
            filesAsync.execute(page);
        }
    };

    private void initFooter()
    {
        // Inflated without a parent; addFooterView attaches it to the list later.
        footer = LayoutInflater.from(activity).inflate(R.layout.footer, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears items already in the menu before adding this fragment's search item.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView sv = new SearchView(activity.getSupportActionBar().getThemedContext());

        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItemCompat.setActionView(item, sv);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                activity.searchSubmitted(query);

                sv.setIconified(true);
                MenuItemCompat.collapseActionView(item);
                item.setVisible(false);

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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the previous fragment on the back stack.
                activity.getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The list is gone, so a load still running must not reach it. onCreateView starts anew.
        this.filesAsync.cancel(true);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // mAdapter stays null until the first page arrives; the catch absorbs that case and any
        // failure in stopMedia.
        try {
            mAdapter.stopMedia();
        } catch (Exception e) {}
    }

    /**
     * Called from outside to silence playback; a no-op before the first page arrives.
     */
    public void pause()
    {
        if (mAdapter != null) {
            mAdapter.stopMedia();
        }
    }

    @Override
    public void onSucceeded(ArrayList<ContentValues> items)
    {
        if (mData != null) {
            // page still 1 means this is the first response.
            if (page == 1) {
                getView().findViewById(R.id.pb_files).setVisibility(View.GONE);
                this.mListView.setVisibility(View.VISIBLE);

                // A full page of 20 may have more after it, so the footer is shown; e.g. 13 items
                // give no footer.
                if (items.size() == 20) {
                    this.mListView.addFooterView(footer);
                }
            }

            // With 45 items, pages 1 to 3 bring 20, 20 and 5 and the footer stays; page 4 comes
            // back empty and removes it.
            if (items.size() == 0) {
                this.mListView.removeFooterView(footer);
            } else {
                mData.addAll(items);

                if (page == 1) {
                    // The adapter is made on the first non-empty page, so an empty first page
                    // leaves the list without one.
                    this.mAdapter = new FilesAdapter((MainActivity) getActivity(), this.mData);
                    this.mListView.setAdapter(this.mAdapter);
                } else {
                    this.mAdapter.notifyDataSetChanged();
                }

                // Advance to the next page and make the footer tappable again.
                page ++;
                footer.findViewById(R.id.pb_footer).setVisibility(View.GONE);
                footer.findViewById(R.id.tv_footer).setVisibility(View.VISIBLE);
                footer.setOnClickListener(this.footerListener);
            }
        }
    }

    @Override
    public void onFailed()
    {
        ErrorDialog.show(activity, true);
    }
}
