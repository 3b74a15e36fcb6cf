/*
 * Shows the business's therapists as expandable rows and lets the user switch each therapist's
 * state on the server. onCreateView reads the user and business ids from the "MyPref" preferences
 * and starts AsyncCallWS2. That task's background step, onProcess2, makes a SOAP
 * Business_GetTherapists call, and its UI-thread step, fetchData, parses the JSON reply into rows
 * and into the static therapists list. Flipping a row's switch stores that row's bt_id and new
 * state in shared fields and runs AsyncCallWS3, which posts Business_UpdateStateOfTherapist
 * through onProcess3 and then reports the reply in fetchData3. Tapping a name or the add label
 * sets the static openIndex and swaps in the edit or add fragment.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TherapistListFrag extends Fragment {
    /**
     * Read from the preferences on each onCreateView; a missing key gives an empty string, which
     * is sent as it is in both SOAP requests.
     */
    String BusID, userID;
    SharedPreferences pref;
    /**
     * Set just before leaving for a details screen: -1 for a new therapist, otherwise the 0-based
     * position of the tapped row in therapists.
     */
    public static int openIndex;
    /**
     * Rebuilt empty on every onCreateView, so positions always match row order in parent for this
     * load.
     */
    public static ArrayList<Therapist> therapists;
    LinearLayout parent;
    LinearLayout theraback;
    /**
     * The bt_id and the "1"/"0" state of the most recently flipped switch, handed from the
     * listener to onProcess3 through these fields.
     */
    String theraCheckID, theraCheckState;
    /**
     * One dialog serves both tasks: each onPreExecute shows it and each onPostExecute dismisses
     * it.
     */
    ProgressDialog dialog;
    /**
     * result holds the state-update reply and listResult the list reply. Each is written on a
     * background thread and read in the matching onPostExecute.
     */
    String result, listResult;

    public TherapistListFrag() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_therapist_list, container, false);
        parent = (LinearLayout) v.findViewById(R.id.therapistParent);
        theraback = (LinearLayout) v.findViewById(R.id.therapistBackGround);
        therapists=new ArrayList<>();
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        pref = getContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        userID = pref.getString("id","");
        BusID = pref.getString("bid","");
        TextView addTherapist = (TextView) v.findViewById(R.id.addThera);
        addTherapist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 marks that no list row was chosen, as opposed to the 0-based index that a
                // name tap stores.
                openIndex = -1;
                Fragment fragment = null;
                Class fragmentClass = TherapistDetailsFrag.class;
                try {
                    // newInstance needs a public no-argument constructor; if it fails, the
                    // exception is only printed and fragment stays null for the replace below.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });
        // Started last because fetchData writes into parent and theraback, which must already be
        // found above.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();

        return v;
    }

    public void onProcess2() {
        listResult = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetTherapists";
        String METHOD_NAME = "Business_GetTherapists";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // json_params is a JSON array holding one object, for example
            // [{"business_id":"7","user_id":"12"}], sent as a string property.
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // This call blocks on the network, which is why onProcess2 runs only from
            // doInBackground.
            transport.call(SOAP_ACTION, soapEnvelope);
            // A null response leaves listResult "".
            if (soapEnvelope.getResponse() != null) {
                listResult = soapEnvelope.getResponse().toString();

            }
        } catch (Exception e) {
            // Failures are only logged; fetchData then fails to parse the "" and shows the
            // connection error.
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread. Only a reply that is a whole empty array takes the empty branch.
     */
    public void fetchData() {
        // This is an exact string match, so a reply such as "[ ]" takes the parse branch instead,
        // yields zero rows and sets no empty-state background.
        if (listResult.equals("[]")) {
            if(Splash.isEnglish)
                theraback.setBackgroundResource(R.drawable.notherapists);
            else
                theraback.setBackgroundResource(R.drawable.arabicnotherapist);
        }
        else
            try {
                Log.d("reqresult", listResult);
                // Cleared so that the loop index i is also the therapist's position, which the
                // name listener stores in openIndex.
                therapists.clear();
                JSONArray mainObject = new JSONArray(listResult);
                int n = mainObject.length();
                for (int i = 0; i < n; i++) {
                    // A per-iteration copy of i that the name listener captures; the listener
                    // later writes it to openIndex.
                    int index = i;
                    JSONObject jb = mainObject.getJSONObject(i);
                    // getString throws if a key is missing, which ends the loop; rows added so far
                    // stay on screen, and the catch below shows the connection toast.
                    final String id = jb.getString("u_id");
                    final String bt_id = jb.getString("bt_id");
                    String name = jb.getString("u_firstname");
                    String phone = jb.getString("u_mobilenumber");
                    String listServices = jb.getString("list_of_services");
                    String state = jb.getString("bt_state");
                    String rate = jb.getString("bt_rate");
                    String workingState = jb.getString("bt_busy");
                    Therapist therapist = new Therapist(id, bt_id, name, phone);
                    therapists.add(therapist);
                    // Because the root is null, the layout_* attributes on the row's root element
                    // are ignored, and addView then gives the row default parameters.
                    View child = getLayoutInflater().inflate(R.layout.therapist_layout, null);
                    parent.addView(child);
                    TextView rateText = (TextView) child.findViewById(R.id.OrderRateTXT);
                    rateText.setText(rate);
                    // Only a bt_busy of "0" shows Available; any other value, including an empty
                    // one, shows Busy.
                    String wState="Busy";
                    if(workingState.equals("0"))
                        wState="Available";
                    TextView workState = (TextView) child.findViewById(R.id.workingstate);
                    workState.setText(wState);
                    ImageView img=(ImageView) child.findViewById(R.id.OrderRateIMG);
                    // For example, a rate of "3.5" gives 3.0, which picks threestar; a non-numeric
                    // rate throws NumberFormatException, which the outer catch handles like a JSON
                    // error.
                    img.setImageResource(getImageID(Double.valueOf(rate)));
                    Switch theraState = (Switch) child.findViewById(R.id.therapistState);
                    // The initial state is set before the listener is attached below, so loading a
                    // row never starts an update call.
                    if (state.equals("0"))
                        theraState.setChecked(false);
                    else
                        theraState.setChecked(true);

                    theraState.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // These shared fields are read by onProcess3, so they are set before it
                            // starts. "1"/"0" mirror the bt_state values parsed above.
                            theraCheckID = bt_id;
                            if (b)
                                theraCheckState = "1";
                            else
                                theraCheckState = "0";
                            // A new task is created for each flip because an AsyncTask instance
                            // can execute only once.
                            AsyncCallWS3 task = new AsyncCallWS3();
                            task.execute();
                        }
                    });
                    TextView servicList = (TextView) child.findViewById(R.id.services);
                    servicList.setText(listServices);
                    // The collapsible detail section, hidden at first and toggled by the indicator
                    // image.
                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);
                    TextView nam = (TextView) child.findViewById(R.id.name);
                    nam.setText(name);
                    nam.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openIndex = index;
                            Fragment fragment = null;
                            Class fragmentClass = UpdateTherapist.class;
                            try {
                                fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Insert the fragment by replacing any existing fragment
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                        }
                    });
                    TextView phoneTV = (TextView) child.findViewById(R.id.phone);
                    phoneTV.setText(phone);
                    // Rows start collapsed, which matches the add-circle icon the indicator shows
                    // in the collapsed state.
                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap flips the section and swaps the icon: removecircle while
                            // open, addcircle while closed.
                            if (item.getVisibility() == View.VISIBLE) {
                                img1.setImageResource(R.drawable.addcircle);
                                item.setVisibility(View.GONE);
                            } else {
                                item.setVisibility(View.VISIBLE);
                                img1.setImageResource(R.drawable.removecircle);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
                Log.d("reqresult", e.toString());
            }
    }

    public void onProcess3() {
        // Reset before each call so that a failed request leaves "" rather than the previous
        // reply.
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_UpdateStateOfTherapist";
        String METHOD_NAME = "Business_UpdateStateOfTherapist";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // The payload looks like [{"bt_id":"3","user_id":"12","bt_state":"1"}], with the same
            // json_params wrapping as the list request.
            object.put("bt_id", theraCheckID);
            object.put("user_id", userID);
            object.put("bt_state", theraCheckState);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    public void fetchData3() {
        try {
            // A failed call leaves result "", which the parse below reports as the connection
            // error.
            Log.d("reqresult", result);
        } catch (Exception e) {

        }
        try {
            // Only the first object's error_msg is read; an empty array or a missing key throws
            // JSONException and leads to the connection toast.
            JSONArray array = new JSONArray(result);
            JSONObject object = array.getJSONObject(0);
            String msg = object.getString("error_msg");
            // The literal "true" means success; any other text is shown as the message with
            // underscores turned into spaces, so "Not_allowed" shows as "Not allowed".
            if (msg.equals("true")) {
                Toast.makeText(getContext(), R.string.Changed_Succefuly, Toast.LENGTH_SHORT).show();
            } else {
                msg = msg.replace('_', ' ');
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
            // The drawer indicator is re-enabled through MainMenu's static toggle before this
            // screen is replaced.
            MainMenu.toggle.setDrawerIndicatorEnabled(true);
            Fragment fragment = null;
            // A fresh TherapistListFrag is shown after success and after a server message alike,
            // so the list and its switches are reloaded from the server.
            Class fragmentClass = TherapistListFrag.class;
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        } catch (JSONException e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * The rate is truncated toward zero, so 4.9 gives fourstars; any rate whose truncated value is
     * outside 0 to 5 returns 0.
     */
    public int getImageID(double rateNumber) {
        int id_image = 0;
        switch ((int)rateNumber) {
            case 0:
                id_image = R.drawable.nostar;
                break;
            case 1:
                id_image = R.drawable.onestar;
                break;
            case 2:
                id_image = R.drawable.twostar;
                break;
            case 3:
                id_image = R.drawable.threestar;
                break;
            case 4:
                id_image = R.drawable.fourstars;
                break;
            case 5:
                id_image = R.drawable.fivestar;
                break;
        }
        return id_image;
    }
    /**
     * Runs onProcess3 on a background thread, then fetchData3 on the UI thread.
     */
    private class AsyncCallWS3 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess3();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try {
                // fetchData3 catches only JSONException, so any other exception it throws is
                // logged here instead.
                fetchData3();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }
    /**
     * Runs onProcess2 off the UI thread, then fetchData on the UI thread once listResult is
     * filled.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try {
                // fetchData already catches its own parse errors; this catch also covers failures
                // in the empty-list branch.
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }
}
