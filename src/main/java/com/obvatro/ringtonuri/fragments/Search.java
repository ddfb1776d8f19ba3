/*
 * Shows search results for one query as a list that grows a page at a time. onCreateView reads the
 * query from the arguments, starts a SearchAsync for page 1 and registers this fragment as its
 * listener. Each onSucceeded appends rows to mData, creates the FilesAdapter on the first page,
 * and re-arms a tappable footer that starts the next SearchAsync. The page counter is shared by
 * the request and result paths and only advances on a non-empty result.
 */
package com.obvatro.ringtonuri.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.obvatro.ringtonuri.server.SearchAsync;

import java.util.ArrayList;

public class Search extends Fragment implements SearchAsync.OnFinishListener{
    private MainActivity activity;
    private ListView mListView;
    /**
     * Shows the footer spinner and detaches this listener before requesting, so repeated taps
     * cannot start a second load; onSucceeded reattaches it once rows arrive.
     */
    private View.OnClickListener footerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            footer.findViewById(R.id.pb_footer).setVisibility(View.VISIBLE);
            footer.findViewById(R.id.tv_footer).setVisibility(View.INVISIBLE);
            footer.setOnClickListener(null);
            searchAsync = new SearchAsync(getActivity(), query);
            searchAsync.setOnFinishListener(Search.this);
            searchAsync.execute(page);
        }
    };
    private SearchAsync searchAsync;
    /**
     * Next page to request: starts at 1 and grows only after a non-empty page is appended, so
     * after pages 1 and 2 load it is 3.
     */
    int page = 1;
    private ArrayList<ContentValues> mData;
    private FilesAdapter mAdapter;
    private View footer;
    private String query;

    /**
     * Keeping the query in the arguments Bundle lets it survive the system recreating the
     * fragment.
     */
    public static Search newInstance(String query) {
        Search search = new Search();

        Bundle b = new Bundle();
        b.putString("query", query);
        search.setArguments(b);

        return search;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup vi = (ViewGroup) inflater.inflate(R.layout.fragment_files, container, false);
        activity = (MainActivity) getActivity();
        mListView = vi.findViewById(R.id.lv_files);
        // Must exist before the task starts, since onSucceeded only acts when mData is non-null.
        mData = new ArrayList<>();
        query = this.getArguments().getString("query");
        activity.setAcTitle(query);

        searchAsync = new SearchAsync(getActivity(), query);
        searchAsync.setOnFinishListener(Search.this);
        // A recreated view starts the list over from the first page.
        page = 1;
        searchAsync.execute(page);

        initFooter();
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        return vi;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items other components put into the shared options menu, so this screen shows
        // none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                activity.getSupportFragmentManager().popBackStack();
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
        }

        return eventConsumed;
    }

    private void initFooter() {
        // Inflated without a parent; it joins the list only when the first page comes back full.
        footer = LayoutInflater.from(activity).inflate(R.layout.footer, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is gone, so a search still running must not reach it. onCreateView starts anew.
        searchAsync.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mAdapter is still null until a non-empty page arrives; the catch covers that case.
        try {
            mAdapter.stopMedia();
        } catch (Exception e) {}
    }

    public void pause() {
        if (mAdapter != null) {
            mAdapter.stopMedia();
        }
    }

    @Override
    public void onSucceeded(ArrayList<ContentValues> data) {
        if (mData != null) {
            if (page == 1) {
                getView().findViewById(R.id.pb_files).setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // A full first page means more results may follow
                if (data.size() == 20) {
                    mListView.addFooterView(footer);
                }
            }

            // An empty page ends the list: the footer is removed and page is unchanged. Example:
            // page 1 returns 20 rows, page becomes 2; page 2 returns 7, they are appended, page
            // becomes 3; page 3 returns none and the footer goes.
            if (data.size() == 0) {
                mListView.removeFooterView(footer);
            } else {
                mData.addAll(data);
                if (page == 1) {
                    // The adapter is created once with mData; later pages add to mData and only
                    // call notifyDataSetChanged.
                    mAdapter = new FilesAdapter((MainActivity) getActivity(), mData);
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                page++;

                footer.findViewById(R.id.pb_footer).setVisibility(View.GONE);
                footer.findViewById(R.id.tv_footer).setVisibility(View.VISIBLE);
                footer.setOnClickListener(footerListener);
            }
        }
    }

    @Override
    public void onFailed() {
        // Any failed page, first or later, shows the error dialog; the footer keeps its spinner
        // and no listener.
        ErrorDialog.show(activity, true);
    }
}
