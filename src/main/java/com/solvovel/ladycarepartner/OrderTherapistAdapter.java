/*
 * Binds each booking service to a row with its name and a spinner of therapists, and records the
 * pick for each row. getView has fillSpinner parse the row's therapist JSON into matching lists of
 * names for display and IDs for storage, noting which therapist the server already marked. The
 * chosen ID goes into the static therapist_id array, one slot per row, which
 * OrderDetails.prepareJson reads by index when assigning. selectedTherapist and mSpinnerItems are
 * shared between getView and fillSpinner, so they hold only the latest bound row's data.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTherapistAdapter extends BaseAdapter {
    /**
     * Static so OrderDetails can read it without holding the adapter; each construction replaces
     * it with a fresh array of orders.size() null slots.
     */
    public static String[] therapist_id;
    public ArrayList<OrderItem> orders;
    public int selectedTherapist;
    public ArrayList<String> mSpinnerItems;
    Context context;

    public OrderTherapistAdapter(ArrayList<OrderItem> orders, Context context) {
        this.orders = orders;
        this.context = context;
        therapist_id = new String[orders.size()];
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.order_list_layout, null);
        }

        final TextView serviceName = (TextView) view.findViewById(R.id.serviceName);
        final Spinner therapistsNames = (Spinner) view.findViewById(R.id.therapistNames);

        serviceName.setText(orders.get(i).service_name);

        //Load IDs
        selectedTherapist = -1;
        // selectedTherapist is reset to -1 just above so a row with no marked therapist does not
        // inherit the previous row's. The returned IDs are in spinner order, so IDs[k] belongs to
        // name k. A stored pick not found among IDs gives indexOf -1 and drops the server's
        // preselection.
        final String[] IDs = fillSpinner(i);
        // A row bound again, e.g. scrolled back into view, keeps the therapist already chosen in it.
        if (therapist_id[i] != null)
            selectedTherapist = Arrays.asList(IDs).indexOf(therapist_id[i]);

        // Creating adapter for spinner(therapist names)
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mSpinnerItems){
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // The font is loaded from assets again on every bind of the closed spinner and of
                // each drop-down row.
                Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorareg.otf");
                ((TextView) v).setTypeface(externalFont);
                ((TextView) v).setTextColor(context.getResources().getColor(R.color.black));

                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorareg.otf");
                ((TextView) v).setTypeface(externalFont);
                ((TextView) v).setTextColor(context.getResources().getColor(R.color.black));

                return v;
            }
        };


        // attaching data adapter to spinner
        therapistsNames.setAdapter(adapter);

        therapistsNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // i is the row and position the spinner's, so the chosen ID lands in this row's
                // slot.
                therapist_id[i] = IDs[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //If therapist has been assigned
        if (selectedTherapist != -1){
            // The listener is already attached, so the preselected (or already chosen) therapist is
            // also written to therapist_id.
            therapistsNames.setSelection(selectedTherapist);
        }

        return view;
    }

    /**
     * Parses the row's therapist JSON, taking IDs from business_therapist_service_id and names
     * from therapist_name at matching positions. A therapist whose
     * booking_details_business_therapist_service_id is not "-1" is recorded in selectedTherapist,
     * the last one winning if several are. An empty list yields one "No Therapists" entry used as
     * both name and ID. On a JSON error the lists stop where parsing failed, and the returned
     * array may hold nulls.
     */
    public String[] fillSpinner(int position){
        Log.d("reqresult", "fill spinner called");
        String[] values = new String[1];
        mSpinnerItems = new ArrayList<>();
        try {
            JSONArray mainObject = new JSONArray(orders.get(position).therapists);
            int n = mainObject.length();
            if (n == 0){
                Log.d("reqresult", "array size = 0");
                mSpinnerItems.add("No Therapists");
                values[0] = "No Therapists";
            } else {
                values = new String[n];
            }
            for (int i=0;i<n;i++) {
                JSONObject jb = mainObject.getJSONObject(i);
                String id = jb.getString("business_therapist_service_id");
                //Find therapist already selected for this service id
                if (!jb.getString("booking_details_business_therapist_service_id").equals("-1")){
                    //save the position = i of this therapist
                    selectedTherapist = i;
                }

                values[i] = id;
                String name = jb.getString("therapist_name");
                mSpinnerItems.add(name);
            }
        } catch (JSONException ex){
            Log.d("reqresult", ex.toString());
        }
        return values;
    }
}
