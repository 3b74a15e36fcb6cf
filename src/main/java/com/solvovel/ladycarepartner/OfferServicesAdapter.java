/*
 * Lists offer services as rows with a checkbox showing the service name, the regular price and an
 * editable new price. Check states and typed prices go into public static arrays indexed by
 * position; unlike OfferAdapter, the constructor does not create them, and getView only restores
 * values when they are non-null. Typed prices are stored when the price field loses focus, and
 * each bind replaces both listeners so they write to the current position.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class OfferServicesAdapter extends BaseAdapter {
	Context context;
	public ArrayList<OfferServices> offer;
	/**
	 * Shared by every instance and left as they are by the constructor.
	 */
	public static boolean checkBoxState[] = null;
	public static String textState[] = null;

	public OfferServicesAdapter(Context context, ArrayList<OfferServices> offer) {
		this.context = context;
		this.offer = offer;
	}

	@Override
	public int getCount() {
		return offer.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.special_offer_list, null);
			holder.serviceName = (CheckBox) convertView
					.findViewById(R.id.sName);
			holder.serviceName.setHint("false");
			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"lorareg.otf");
			holder.serviceName.setTypeface(font);
			holder.oldPrice = (TextView) convertView.findViewById(R.id.sOLD);
			holder.newPrice = (EditText) convertView.findViewById(R.id.sNEW);
			holder.offer = this.offer;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Unlike OfferAdapter, no offer id is stored in the checkbox tag.
		holder.serviceName.setText(holder.offer.get(i).service_name);
		holder.oldPrice.setText(holder.offer.get(i).service_price);
		holder.serviceName
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkBoxState[i] = isChecked;
					}
				});

		// Keep the typed price when the field loses focus
		holder.newPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
		        EditText ed = (EditText) v.findViewById(R.id.sNEW);
				textState[i] = ed.getText().toString();
		         }
			}	
		});
		// The null checks skip restoring when the arrays were never created, so rows then show
		// whatever the recycled view held.
		if (checkBoxState != null) {
			holder.serviceName.setChecked(checkBoxState[i]);
		}
		if (textState != null) {
			holder.newPrice.setText(textState[i]);
		}
		return convertView;
	}

	public class ViewHolder {
		ArrayList<OfferServices> offer;
		CheckBox serviceName;
		TextView oldPrice;
		EditText newPrice;
	}

}
