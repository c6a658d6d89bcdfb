/*
 * Shows a dialog that downloads the list of countries when it is built and lets the user pick one
 * to send back. onCreateDialog binds an adapter to the still-empty mCountryCodes and starts a
 * background GET, and its onPostExecute fills that same list and refreshes the adapter. Each
 * CountryCode carries its own selected flag, which a row click sets on exactly one entry, and OK
 * reads that flag back in sendResult. The answer travels as a fragment result on the parent
 * fragment manager, so the asking screen must listen for the request key.
 */
package com.galtatia.acservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the countries and their phone codes from the server. OK hands the picked code
 * to the parent fragment manager under "resultCountryCode".
 */
public class CountryCodeFragment extends DialogFragment {
    private static final String TAG = "CountryCodeFragment";
    private static final String REQUEST_COUNTRYCODE = "resultCountryCode";
    private static final String COUNTRY_CODE = "countryCode";

    private final String mUrlAddress = "https://server.example:4599/";
    private final String countryCode = "CountryCode.php";

    private RecyclerView mCountryCodeRecyclerView;
    /**
     * Shared by the adapter, the row click handler and sendResult; it starts empty and only the
     * download fills it.
     */
    private List<CountryCode> mCountryCodes = new ArrayList<>();
    /**
     * Written on the background thread from httpParse.isRequestUrl and read in onPostExecute to
     * choose between a toast and parsing.
     */
    private boolean mConnection;
    HttpParse httpParse = new HttpParse();

    /**
     * The caller names the asking screen; every caller gets the same result.
     */
    public static CountryCodeFragment newInstance(String caller) {
        return new CountryCodeFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_country_code, null);

        mCountryCodeRecyclerView = v.findViewById(R.id.country_code_recycler_view);
        mCountryCodeRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter is attached before the data arrives, so the list shows nothing until the
        // download ends and notifyDataSetChanged runs.
        mCountryCodeRecyclerView.setAdapter(new CountryCodeAdapter());

        CountryCodeFunction();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.country_code_title)
                .setView(v)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendResult();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // Nothing is sent when no country was picked.
    private void sendResult() {
        // The row click leaves at most one entry selected, so this loop sets at most one result.
        for (CountryCode code : mCountryCodes) {
            if (code.isSelected()) {
                Bundle result = new Bundle();
                result.putString(COUNTRY_CODE, code.getCode());
                getParentFragmentManager().setFragmentResult(REQUEST_COUNTRYCODE, result);
            }
        }
    }

    // Fetches the JSON array of {"country","code"} objects.
    private void CountryCodeFunction() {
        class CountryCodeClass extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                String result = httpParse.updateRequest(countryCode, mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Without a connection only a toast is shown and the list stays empty.
                if (!mConnection) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray array = new JSONArray(s);
                    // For example [{"country":"France","code":"33"}] yields one CountryCode with
                    // country France and code 33; an element missing either key throws, and the
                    // error is only logged.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        CountryCode code = new CountryCode();
                        code.setCountry(json.getString("country"));
                        code.setCode(json.getString("code"));
                        mCountryCodes.add(code);
                    }
                    mCountryCodeRecyclerView.getAdapter().notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON Array", e);
                }
            }
        }
        CountryCodeClass countryCodeClass = new CountryCodeClass();
        countryCodeClass.execute();
    }

    private class CountryCodeHolder extends RecyclerView.ViewHolder {
        private TextView mCountry;
        private TextView mCode;
        private RadioButton mRadioButton;
        /**
         * The item bound last. The click listener is made once per holder and reads this field, so
         * a recycled row selects whatever it currently shows.
         */
        private CountryCode mCountryCode;

        public CountryCodeHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_country_code, parent, false));
            mCountry = itemView.findViewById(R.id.countryTextView);
            mCode = itemView.findViewById(R.id.countryCodeTextView);
            mRadioButton = itemView.findViewById(R.id.countryCodeRadioButton);

            // One choice at a time: picking a row clears every other row.
            View.OnClickListener pick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (CountryCode code : mCountryCodes) {
                        // Identity comparison: only the very object bound to this row becomes
                        // selected, every other entry is cleared, and the full refresh redraws
                        // each radio button.
                        code.setSelected(code == mCountryCode);
                    }
                    mCountryCodeRecyclerView.getAdapter().notifyDataSetChanged();
                }
            };
            itemView.setOnClickListener(pick);
            mRadioButton.setOnClickListener(pick);
        }

        public void bind(CountryCode countryCode) {
            mCountryCode = countryCode;
            mCountry.setText(countryCode.getCountry());
            mCode.setText(countryCode.getCode());
            // The radio button mirrors the model flag rather than keeping its own state, which is
            // why the click handler refreshes the whole list.
            mRadioButton.setChecked(countryCode.isSelected());
        }
    }

    private class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeHolder> {
        @NonNull
        @Override
        public CountryCodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CountryCodeHolder(LayoutInflater.from(getActivity()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull CountryCodeHolder holder, int position) {
            holder.bind(mCountryCodes.get(position));
        }

        @Override
        public int getItemCount() {
            // Zero until the download has filled the list.
            return mCountryCodes.size();
        }
    }
}
