/*
 * Price step of the send flow. On creation it reads rating tiers cached as JSON in shared
 * preferences, and its view maps each SeekBar position to one tier. Each slider change shows that
 * tier's price, description and exclusive price, and reports a 1-based rating number through
 * OnPhotoMetaChangeListener. The button asks SendFlowActivity to advance.
 */
package com.velvatia.mobiapp.sendflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.AsyncTasks;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.listeners.OnPhotoMetaChangeListener;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFlowPriceFragment extends Fragment {
    private static final String TAG = "SendFlowPriceFragment";

    /**
     * Indexed by slider position. It is never null after onCreate and is empty after a parse
     * error.
     */
    private Rating[] ratings;
    private OnPhotoMetaChangeListener mListener;

    private class Rating {
        public int rating;
        public String priceString;
        public String description;
        public String exclusivePriceString;

        public Rating(int rating, String priceString,
                      String exclusivePriceString, String description) {
            this.description = description;
            this.rating = rating;
            this.priceString = priceString;
            this.exclusivePriceString = exclusivePriceString;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = Objects.requireNonNull(getActivity());
        SharedPreferences sp = context.getSharedPreferences(
                AsyncTasks.PREFS_SPACE, Context.MODE_PRIVATE);
        // Expects a JSON array of objects with "rating", "priceString", "exclusivePriceString" and
        // "description". A missing or malformed list is logged and leaves no ratings.
        String str = sp.getString(AsyncTasks.RATINGS_KEY, "[]");
        try {
            JSONArray ratingList = new JSONArray(str);
            // Sized to the JSON length so that slider position i maps to ratings[i].
            ratings = new Rating[ratingList.length()];

            for (int i = 0; i < ratingList.length(); i++) {
                JSONObject rating = ratingList.getJSONObject(i);
                ratings[i] = new Rating(rating.getInt("rating"),
                        rating.getString("priceString"),
                        rating.getString("exclusivePriceString"),
                        rating.getString("description"));
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON exception hit!", e);
            // Tiers parsed before the error are discarded, and the array is left empty.
            ratings = new Rating[0];
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_send_flow_price, container, false);

        rootView.findViewById(R.id.sendFlowSendButton).setOnClickListener((View v) -> {
            SendFlowActivity activity = (SendFlowActivity) Objects.requireNonNull(getActivity());
            activity.moveToNextStep();
        });

        // The button label is set once, from isLastStep, when the view is built.
        if (mListener.isLastStep()) {
            TextView button = rootView
                    .findViewById(R.id.sendFlowSendButton);
            button.setText(R.string.sendwizard_send);
        }

        SeekBar priceSlider = rootView.findViewById(R.id.priceSlider);
        priceSlider.incrementProgressBy(1);
        // The maximum is the last index, so five tiers give positions 0 to 4.
        priceSlider.setMax(ratings.length - 1);
        priceSlider.setThumbOffset(0);
        priceSlider
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Progress stays between 0 and the maximum, so it indexes ratings
                        // directly.
                        Rating rating = ratings[progress];
                        TextView priceTextView = rootView
                                .findViewById(R.id.ratingPrice);
                        TextView ratingTextView = rootView
                                .findViewById(R.id.ratingDescription);
                        TextView exclusiveTextView = rootView
                                .findViewById(R.id.exclusiveDescription);
                        priceTextView.setText(rating.priceString);
                        ratingTextView.setText(rating.description);
                        exclusiveTextView.setText(getString(R.string.sendwizard_scoop_exclusive_price, rating.exclusivePriceString));

                        // ratings are numbered from 1
                        mListener.onChangeRating("" + (progress + 1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // Starting at position 2 fires onProgressChanged, so rating "3" is reported before any
        // user input. With fewer than three tiers the bar clamps the value to its maximum.
        priceSlider.setProgress(2);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; it is cleared in onDetach.
        mListener = (OnPhotoMetaChangeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
