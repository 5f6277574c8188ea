/*
 * Builds the drawer content in code: a white ListView whose header shows the user's name and whose
 * rows come from the navigation_items array. A row tap closes the drawer and reports the row's
 * index, counted from the first row after the header, to the host taken as callbacks in onAttach.
 * setUp must run before enableDrawer or disableDrawer, which use the DrawerLayout without a null
 * check. setUsername has no effect before onCreateView has made the header.
 */
package com.velvatia.mobiapp.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.model.User;

/**
 * The navigation drawer: the user's name over the list of main views. A tap closes the drawer and
 * hands the position (ScoopWebViewFragment's view number) to the host.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private TextView usernameView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ListView list = new ListView(context);
        list.setBackgroundColor(0xFFFFFFFF);
        usernameView = new TextView(context);
        usernameView.setPadding(24, 24, 24, 24);
        // False makes the header unselectable, so taps on it are not delivered as item clicks,
        // though item positions still count it.
        list.addHeaderView(usernameView, null, false);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation_items)));
        // With one header the first row arrives as position 1 and is reported as 0.
        list.setOnItemClickListener((parent, view, position, id) ->
                selectItem(position - list.getHeaderViewsCount()));
        return list;
    }

    private void selectItem(int position) {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Finds the drawer's own container view in the activity by id; until this runs, selectItem
     * reports the choice without closing the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        fragmentContainerView = requireActivity().findViewById(fragmentId);
    }

    public void setUsername(User user) {
        if (usernameView != null) {
            // A null user clears the name.
            usernameView.setText(user == null ? "" : user.getName());
        }
    }

    public void enableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disableDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
