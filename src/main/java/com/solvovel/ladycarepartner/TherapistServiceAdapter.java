/*
 * Binds each Service to a recycled checkbox row. A tap, checkAll and unCheckAll each write the
 * same value into the service's check field and into the static checked array, and the rows are
 * redrawn from check. The two-argument constructor sizes checked to the list with every entry
 * false. The three-argument constructor keeps whatever array an earlier instance left in checked.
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

/**
 * Checkbox list of services. Taps are recorded by position in the static checked array and in
 * Service.check.
 */
public class TherapistServiceAdapter extends BaseAdapter {
    Context context;
    private ArrayList<Service> ServiceList;
    /**
     * Static, so all instances share it; index i matches position i in ServiceList.
     */
    static boolean[] checked;

    TherapistServiceAdapter(Context context, ArrayList<Service> ServiceList) {
        this.context = context;
        this.ServiceList = ServiceList;
        // Starts all false, whatever the services' check fields hold.
        checked = new boolean[ServiceList.size()];
    }

    /**
     * checked is not reassigned here, so it keeps the array from the last two-argument
     * construction and must be at least as long as this list.
     */
    TherapistServiceAdapter(Context context, ArrayList<Service> ServiceList, boolean checkeed) {
        this.context = context;
        this.ServiceList = ServiceList;
    }

    @Override
    public int getCount() {
        return ServiceList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row reuses its holder, so inflation and view lookups happen only for new
        // rows.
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

        // The shown state comes from Service.check, kept equal to checked[i] by the listener, checkAll and unCheckAll.
        // The recycled row's listener is dropped first, so setting the check can't record it for another row.
        holder.serviceName.setOnCheckedChangeListener(null);
        if (holder.ServiceList.get(i).check)
            holder.serviceName.setChecked(true);
        else
            holder.serviceName.setChecked(false);
        holder.serviceName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // i is the final position captured for this binding, so the tap updates the row's
                // current service.
                checked[i] = b;
                ServiceList.get(i).check = b;
            }
        });
        return view;
    }

    public void checkAll() {
        ViewHolder holder = new ViewHolder();
        // The array and the service fields are updated together for each index, then
        // notifyDataSetChanged redraws the visible rows through getView.
        for (int i = 0; i < ServiceList.size(); i++) {
            holder.ServiceList = ServiceList;
            holder.ServiceList.get(i).check = true;
            checked[i] = true;
        }
        notifyDataSetChanged();
    }

    public void unCheckAll() {
        ViewHolder holder = new ViewHolder();
        for (int i = 0; i < ServiceList.size(); i++) {
            holder.ServiceList = ServiceList;
            holder.ServiceList.get(i).check = false;
            checked[i] = false;
        }
        notifyDataSetChanged();
    }

    public class ViewHolder {
        CheckBox serviceName;
        ArrayList<Service> ServiceList;
    }
}
