package com.obvatro.ringtonuri;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.obvatro.ringtonuri.fragments.Categories;
import com.obvatro.ringtonuri.fragments.Files;
import com.obvatro.ringtonuri.fragments.Search;

/**
 * Hosts one screen at a time: the category list, then a category's files or search results on the
 * back stack. Each back stack entry keeps its screen's title for the action bar.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, Categories.newInstance()).commit();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged()
            {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();

                // Back on the category list, the app's name is the title and Up is hidden.
                if (count == 0) {
                    setAcTitle(getString(R.string.app_name));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                } else {
                    setAcTitle(String.valueOf(fm.getBackStackEntryAt(count - 1).getBreadCrumbTitle()));
                }
            }
        });
    }

    public void showCategory(String cid, String title)
    {
        show(Files.newInstance(cid), title);
    }

    public void searchSubmitted(String query)
    {
        pause();
        show(Search.newInstance(query), query);
    }

    /**
     * The search field was closed without a query: the rebuilt menu shows the search item again.
     */
    public void searchClosed()
    {
        supportInvalidateOptionsMenu();
    }

    public void setAcTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pause();
    }

    private void show(Fragment fragment, String title)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .setBreadCrumbTitle(title)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Stops the preview of the list on screen.
     */
    private void pause()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        if (fragment instanceof Files) {
            ((Files) fragment).pause();
        } else if (fragment instanceof Search) {
            ((Search) fragment).pause();
        }
    }
}
