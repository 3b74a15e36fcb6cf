/*
 * Binds each Service to a checkbox row and writes every tap back to that service's check field,
 * which is the only place the selection is kept.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class TherapistServiceAdapterUpdate extends BaseAdapter {
    Context context;
    private ArrayList<Service> ServiceList;

    TherapistServiceAdapterUpdate(Context context, ArrayList<Service> ServiceList) {
        this.context = context;
        this.ServiceList = ServiceList;
    }


    @Override
    public int getCount() {
        return ServiceList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Service itself, which callers can read to get its check value.
        return ServiceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.check_service_item, null);
            holder.serviceName = (CheckBox) view.findViewById(R.id.sName);
            holder.ServiceList = ServiceList;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.serviceName.setText(holder.ServiceList.get(i).name);
        // Setting the new listener first replaces the recycled row's old one. The setChecked below
        // then fires only this listener, and only on a change, writing the row's own value back
        // into the same service.
        holder.serviceName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                holder.ServiceList.get(i).check=b;
            }
        });
        // The shown state always comes from the service's check field, so recycled rows show the
        // correct tick.
        holder.serviceName.setChecked(holder.ServiceList.get(i).check);
        return view;
    }

    public class ViewHolder {
        CheckBox serviceName;
        ArrayList<Service> ServiceList;
    }
}
