/*
 * Hosts the item list and the item form in one container and routes their callbacks. Adding an
 * item or tapping a row pushes an ItemFragment onto the back stack; a finished load pops it and
 * refreshes that row in the list fragment, which is found again by its tag. Settings run as a
 * separate activity, and any return from it makes the list reload. On create the activity also
 * re-arms the auto check alarm from the saved setting and starts the in-app checker.
 */
package com.belteren.postil.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.fragments.ItemFragment;
import com.belteren.postil.ui.fragments.ItemsFragment;
import com.belteren.postil.ui.fragments.SpreadFragment;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.InAppChecker;
import com.belteren.postil.utils.Utils;

/**
 * Launcher activity: shows the items list and the item form, and carries out their actions
 */
public class MainActivity extends AppCompatActivity implements ItemsFragment.OnFragmentInteractionListener,
        ItemFragment.OnFragmentInteractionListener, SpreadFragment.SpreadFragmentCallback {

    private static final String ITEMS_TAG = "ItemsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start: after recreation the fragment manager has already restored the
        // list under ITEMS_TAG, and replacing it again would throw away that restored state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ItemsFragment.newInstance(), ITEMS_TAG)
                    .commit();
        }

        // arm the auto check alarm with the saved setting
        Utils.setAutoCheckStatus(Utils.getAutoCheckStatus(), this);
        InAppChecker.startActionInApp(this);
    }

    /**
     * Callers rely on the list fragment having been added under ITEMS_TAG in onCreate.
     */
    private ItemsFragment getItemsFragment() {
        return (ItemsFragment) getFragmentManager().findFragmentByTag(ITEMS_TAG);
    }

    /**
     * Added to the back stack so that Back, or the pop in onFragmentInteraction(int, PostItem),
     * returns to the list.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentInteraction(int code) {
        // Codes other than these three are ignored.
        switch (code) {
            case Defaults.ACTION_ADD_ITEM:
                showFragment(new ItemFragment());
                break;
            case Defaults.ACTION_SETTINGS:
                startActivityForResult(new Intent(this, SettingsActivity.class), Defaults.REQUEST_SETTINGS);
                break;
            case Defaults.ACTION_FACEBOOK_SHARE:
                // The dialog goes through the support fragment manager, while the list and the
                // form use the framework manager.
                SpreadFragment.newInstance().show(getSupportFragmentManager(), SpreadFragment.POST_DIALOG);
                break;
        }
    }

    @Override
    public void onFragmentInteraction(PostItem item) {
        showFragment(ItemFragment.newInstance(item.name, item.number));
    }

    @Override
    public void onFragmentInteraction(int action, PostItem item) {
        if (action == Defaults.ACTION_LOAD_DATA) {
            // Pops at once rather than queueing, so the list is back before its row is refreshed.
            getFragmentManager().popBackStackImmediate();
            getItemsFragment().refreshItem(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so leaving settings with Back still reloads the list and
        // picks up the sort order saved in SettingsActivity.onPause.
        if (requestCode == Defaults.REQUEST_SETTINGS) {
            getItemsFragment().reloadData();
        }
    }

    @Override
    public void onPostDone(boolean success) {
        // Success and failure differ only in the long toast's text.
        Toast.makeText(this, success ? R.string.post_done : R.string.post_failed, Toast.LENGTH_LONG).show();
    }
}
