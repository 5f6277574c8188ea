/*
 * Category step of the send flow. An outer fragment inflates the step layout, places a
 * CategoryListFragment into it, and wires the send button to SendFlowActivity.moveToNextStep. The
 * inner list reads categories cached as JSON in shared preferences and shows them through
 * CategoryAdapter. On a tap it reports the chosen id through the static metaChangeListener and
 * enables the outer fragment's send button, which it finds by the "CATEGORY_FRAGMENT" tag. The
 * listener is static so the nested static list class can reach it; the outer fragment sets it in
 * onAttach and clears it in onDetach.
 */
package com.velvatia.mobiapp.sendflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.velvatia.mobiapp.AsyncTasks;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.listeners.OnPhotoMetaChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFlowCategoryFragment extends Fragment {
    private static final String TAG = "SendFlowCatFrag";

    private CategoryListFragment categoryListFragment;

    /**
     * Shared by every instance and null while no outer fragment is attached, so list clicks depend
     * on the outer fragment being attached.
     */
    private static OnPhotoMetaChangeListener metaChangeListener;

    /**
     * Lists the categories stored as JSON under CATEGORIES_KEY: an array of objects,
     * each with "id" and "name".
     */
    public static class CategoryListFragment extends ListFragment {
        CategoryAdapter adapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The adapter is created here, and onListItemClick relies on it existing.
            adapter = new CategoryAdapter(getActivity());
            setListAdapter(adapter);

            List<Category> list = new ArrayList<Category>();
            // Retrieve previously saved categories from sharedPrefs
            Context context = getActivity();
            SharedPreferences sp = context.getSharedPreferences(
                    AsyncTasks.PREFS_SPACE, Context.MODE_PRIVATE);
            String str = sp.getString(AsyncTasks.CATEGORIES_KEY, null);
            // A missing string means categories were never stored, and the list is shown empty.
            if (str == null) {
                Log.e(TAG,
                        "There are no categories in sharedprefs. Maybe not gotten from server yet?");
            } else {
                try {
                    JSONArray categoryArray = new JSONArray(str);
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject category = categoryArray.getJSONObject(i);
                        list.add(new Category(category.getInt("id"), category
                                .getString("name")));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse categories from shared prefs.",
                            e);
                }
            }
            adapter.setData(list);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.category_list, container, false);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Each tap sends a list holding only the tapped category's id.
            List<Integer> list = new ArrayList<Integer>();
            list.add(Objects.requireNonNull(adapter.getItem(position)).id);

            // Force enable button when an item is selected.
            final View view = Objects
                    .requireNonNull(getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT"))
                    .getView();
            // When the outer view is absent, only the listener is updated.
            if (view != null)
                view.findViewById(R.id.sendFlowSendButton).setEnabled(true);

            metaChangeListener.onChangeCategories(list);
        }
    }

    /**
     * Provides the category rows for the list.
     */
    protected static class CategoryAdapter extends ArrayAdapter<Category> {
        private final LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole contents; a null list leaves the adapter empty.
         */
        public void setData(List<Category> data) {
            clear();
            if (data != null) {
                for (Category c : data) {
                    add(c);
                }
            }
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View view;

            // Reuses a recycled row when one is given, and otherwise inflates a new row without a
            // parent.
            if (convertView == null) {
                view = inflater.inflate(R.layout.category_list_row, null);
            } else {
                view = convertView;
            }

            Category item = getItem(position);
            if (item == null) {
                return view;
            }

            TextView text = view.findViewById(R.id.categoryRow);
            text.setText(item.name);

            return view;
        }

    }

    /**
     * Holder for one parsed category: id is what gets reported and name is what is displayed.
     */
    private static class Category {
        public int id;
        public String name;

        public Category(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The child list is created once per outer fragment instance, before its view exists.
        categoryListFragment = new CategoryListFragment();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_send_flow_category, container, false);

        // The list is placed through getFragmentManager into the container inflated just above.
        getFragmentManager().beginTransaction().replace(R.id.categoryListFragment, categoryListFragment).commit();

        rootView.findViewById(R.id.sendFlowSendButton).setOnClickListener((View v) -> {
            SendFlowActivity activity = (SendFlowActivity) getActivity();
            activity.moveToNextStep();
        });

        // The send label is chosen once, when the view is built, from isLastStep.
        if (metaChangeListener.isLastStep()) {
            TextView button = rootView
                    .findViewById(R.id.sendFlowSendButton);
            button.setText(R.string.sendwizard_send);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnPhotoMetaChangeListener, or this cast throws
        // ClassCastException.
        metaChangeListener = (OnPhotoMetaChangeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        metaChangeListener = null;
    }
}
