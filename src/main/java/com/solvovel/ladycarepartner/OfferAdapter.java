/*
 * Lists offer rows, each a checkbox with the service name, the old price and an editable new
 * price. Check states and typed prices are kept in static arrays indexed by position and sized
 * from the offer list in the constructor, so they survive view recycling and other code can read
 * them through the class. Building a new adapter replaces both arrays; prices reach textState only
 * when their field loses focus.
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

public class OfferAdapter extends BaseAdapter {
	Context context;
	public ArrayList<OfferItem> offer;
	/**
	 * One entry per offer, false until its checkbox is ticked.
	 */
	public static boolean checkBoxState[] = null;
	/**
	 * Entries stay null until a price is typed and focus leaves the field; setText(null) then
	 * shows an empty field.
	 */
	public static String textState[] = null;

	public OfferAdapter(Context context, ArrayList<OfferItem> offer) {
		this.context = context;
		this.offer = offer;
		checkBoxState = new boolean[offer.size()];
		textState = new String[offer.size()];
	}

	@Override
	public int getCount() {
		return offer.size();
	}

	@Override
	public Object getItem(int pos) {
		// No row object or id is exposed here; rows are read through the public offer list.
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
			// A recycled row whose price field still has focus lets go first, so the price typed
			// there is kept for the position it was typed in before the field is rebound.
			holder.newPrice.clearFocus();
		}

		holder.serviceName.setText(holder.offer.get(i).serviceName);
		// The tag carries the offer id so code reading the checkbox can tell which offer it
		// belongs to.
		holder.serviceName.setTag(holder.offer.get(i).id);
		holder.oldPrice.setText(holder.offer.get(i).oldPrice);
		// The listener is set before setChecked below, so restoring the state fires it for the
		// current i and writes back the same value.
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
		        // v is the EditText itself, and findViewById matches a view's own id first, so ed
		        // is v.
		        EditText ed = (EditText) v.findViewById(R.id.sNEW);
				textState[i] = ed.getText().toString();
		         }
			}	
		});
		if (checkBoxState != null) {
			holder.serviceName.setChecked(checkBoxState[i]);
		}
		if (textState != null) {
			holder.newPrice.setText(textState[i]);
		}
		return convertView;
	}

	public class ViewHolder {
		ArrayList<OfferItem> offer;
		CheckBox serviceName;
		TextView oldPrice;
		EditText newPrice;
	}

}
