/*
 * Lets the user enter payment card details and keeps them in the "MyPref" preferences, tagged with
 * the business id they were saved under. onCreateView refills the four fields only when that tag
 * matches the current "bid". The update image's click handler writes the fields and the tag back,
 * then tells the user whether every field was filled.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class CreaditCardFrag extends Fragment {

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    ImageView update;
    EditText name, number, date, cvv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_creadit_card, container, false);


        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();

        name = (EditText) v.findViewById(R.id.name);
        number = (EditText) v.findViewById(R.id.number);
        date = (EditText) v.findViewById(R.id.date);
        cvv = (EditText) v.findViewById(R.id.cvv);


        // Details saved while a different business id was stored stay hidden, so one business
        // never sees another's card fields.
        if (pref.getString("bid", "").equals(pref.getString("idforCARD", ""))) {
            name.setText(pref.getString("CCname", ""));
            number.setText(pref.getString("CCnumber", ""));
            date.setText(pref.getString("CCdate", ""));
            cvv.setText(pref.getString("CCcvv", ""));

        }


        update = (ImageView) v.findViewById(R.id.updatePayment);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four values and the current bid are stored before the check below, so blank
                // fields are saved too; apply() commits the edit in memory at once and writes it
                // to disk in the background.
                editor.putString("CCname", name.getText().toString());
                editor.putString("CCnumber", number.getText().toString());
                editor.putString("CCdate", date.getText().toString());
                editor.putString("CCcvv", cvv.getText().toString());
                editor.putString("idforCARD", pref.getString("bid", ""));
                editor.apply();


                // The success message appears only when none of the four fields is empty.
                // Otherwise the user is asked to fill them, although the values are already saved.
                if (!(name.getText().toString().equals("") || number.getText().toString().equals("") || date.getText().toString().equals("") || cvv.getText().toString().equals(""))) {
                    if (Splash.isEnglish)
                        Toast.makeText(getContext(), "Updated Successfully", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getContext(), "تم التحديث", Toast.LENGTH_SHORT).show();

                } else {


                    if (Splash.isEnglish)
                        Toast.makeText(getContext(), "Please fill all fields", Toast.LENGTH_SHORT).show();

                    else
                        Toast.makeText(getContext(), "برجاء ملئ جميع الحقول ", Toast.LENGTH_SHORT).show();

                }
            }
        });

        return v;
    }


}
