/*
 * Shows gallery images in a list, each loaded from its URL through a shared Volley ImageLoader,
 * with a marker on the row whose checked value is "1". Tapping a marker makes that row the only
 * checked one and stores its id in the static selectedID; updateSelected later sends that id to a
 * SOAP service on an AsyncTask, running onProcess2 in the background and fetchData2 on the UI
 * thread. A long press asks for confirmation, records deletedID and deletedIndex, runs onProcess
 * in the background, and fetchData removes the row when the reply says "true". Both tasks show the
 * current progress dialog and hand the raw reply to their parse step through a field.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NetworkImageAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * Rows backing the list; getCount and getItem index it, and the holders keep the same list
	 * object, so changes made through holder.dataList change this list too.
	 */
	ArrayList<GalleryList> galleryList;
	/**
	 * Reread from the "id" preference on every getView (empty if absent) and sent as user_id in
	 * both requests.
	 */
	String userID;
	/**
	 * Rebuilt on every getView, so the tasks show and dismiss whichever dialog was created last.
	 */
	ProgressDialog dialog;
	public Context context;
	private ImageLoader mImageLoader;
	private String deleteResult;
	private String updateResult;
	private String deletedID;
	/**
	 * Position captured when deletion is confirmed; fetchData removes this index once the server
	 * agrees.
	 */
	private int deletedIndex;
	/**
	 * Static, so it is shared by all instances; null means no new choice to send, and fetchData2
	 * resets it to null after a successful update.
	 */
	public static String selectedID=null;
	
	
	
	@Override
	public int getCount() {
		return galleryList.size();
	}
	@Override
	public Object getItem(int pos) {
		return galleryList.get(pos);
	}
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
	// Any exception while binding is swallowed and convertView is returned as it stands.
	try{	
		SharedPreferences settings = context.getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		userID = settings.getString("id", "");
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading ...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.network_image_view, null);
			holder.networkImage = (NetworkImageView) convertView
					.findViewById(R.id.networkimageView);
			holder.selectImage = (ImageView) convertView
					.findViewById(R.id.selectImage);
			// The holder keeps the adapter's own list, not a copy, so marking and removing rows
			// through it affects what getCount reports.
			holder.dataList = this.galleryList;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Fetched lazily on the first bind and reused for all later rows.
		if (mImageLoader == null) {
			mImageLoader = VolleySingleton.getInstance().getImageLoader();
		}
		holder.networkImage.setImageUrl(holder.dataList.get(i).imageURL,
				mImageLoader);
		
		// checked holds the string "1" or "0"; the else branch clears the marker because a
		// recycled view may still show the previous row's drawable.
		if(holder.dataList.get(i).checked.equals("1"))
			holder.selectImage.setImageResource(R.drawable.selected);
		else
			holder.selectImage.setImageDrawable(null);
		// Final copy for the listeners; both listeners are replaced on each bind, so they always
		// act on the current position i.
		final ViewHolder holder1=holder;
		holder.selectImage.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// All rows are cleared before one is marked, e.g. with row 0 checked, tapping row
				// 2 leaves row 0 at "0" and row 2 at "1".
				removeSelected(holder1.dataList);				
				holder1.dataList.get(i).checked="1";
				selectedID=holder1.dataList.get(i).id;
				notifyDataSetChanged();
			}
		});
		// Long press asks to delete the image from the gallery
		holder.selectImage.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
				AlertDialog.Builder altdial ;			
				// The Material alert theme is only used on API 21 and above.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
				altdial = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
				else
				altdial = new AlertDialog.Builder(context);	
				altdial.setTitle("Delete Image").setMessage("Are you sure you want to delete this image?")
				         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	deletedID=holder1.dataList.get(i).id;
				            	// The index is fixed now, while the list still has this row at
				            	// position i.
				            	deletedIndex=i;
				                 AsyncCallWS task = new AsyncCallWS(holder1.dataList);
				                 task.execute();
				            }
				         })
				         .setNegativeButton("No", new DialogInterface.OnClickListener() {
				             @Override
				             public void onClick(DialogInterface dialog, int which) {
				             }
				         })
				         .setIcon(android.R.drawable.ic_dialog_alert).show();
		    // Returning false leaves the long press unconsumed, so the tap listener can still run
		    // when the finger lifts.
		    return false;
		   }});
			} catch (Exception e) {
			}

		return convertView;
	}

	public class ViewHolder {
		NetworkImageView networkImage;
		ImageView selectImage;
		ArrayList<GalleryList> dataList;
	}
	
	/**
	 * Sets every row's checked to "0"; an empty list is left unchanged.
	 */
	public void removeSelected(ArrayList<GalleryList> galleryList) {
		for (int k = 0; k < galleryList.size(); k++) {
			galleryList.get(k).checked="0";
		}
	}
	
	/**
	 * With nothing newly chosen, the toast depends on whether an image was already saved
	 * (GalleryFragment.imageSelected); otherwise the chosen id is sent in the background.
	 */
	public void updateSelected(){
		if(selectedID==null){
			if(GalleryFragment.imageSelected)
			Toast.makeText(context, "Selected hasn't changed", Toast.LENGTH_SHORT).show();
			else
			Toast.makeText(context, "Please select image", Toast.LENGTH_SHORT).show();
		}else{
			AsyncCallWS2 task = new AsyncCallWS2();
			task.execute();
		}
	}
	
	/**
	 * The network call runs off the UI thread in doInBackground; parsing and toasts wait for
	 * onPostExecute on the UI thread.
	 */
	private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			onProcess2();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			fetchData2();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Keeps the list to remove the deleted row from, passed in from the holder when the deletion
	 * was confirmed.
	 */
	private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
		ArrayList<GalleryList> galleryList;
		public AsyncCallWS(ArrayList<GalleryList> galleryList) {
			this.galleryList=galleryList;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			onProcess();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			fetchData(galleryList);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on a background thread. json_params is a JSON array holding one object with the gallery
	 * id and user id. On failure the exception is only logged, and deleteResult stays empty, which
	 * fetchData reports as a connection error.
	 */
	public void onProcess() {
		deleteResult = "";
		String SOAP_ACTION = main.NAMESPACE+"#Business_DeleteGallery";
		String METHOD_NAME = "Business_DeleteGallery";
		String NAMESPACE= main.NAMESPACE;
		String URL= main.URL;
		try {
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			JSONArray mainObject = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("business_gallery_id", deletedID);
			json.put("user_id", userID);
			mainObject.put(json);
			Request.addProperty("json_params", mainObject.toString());
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.setOutputSoapObject(Request);
			HttpTransportSE htse = new HttpTransportSE(URL);
			htse.call(SOAP_ACTION,soapEnvelope);
			// The service reply is expected as a string holding a JSON array.
			deleteResult = (String) soapEnvelope.getResponse();
		} catch (Exception e) {
			Log.d("reqresult",e.toString());
		}

	}

	/**
	 * Parses deleteResult as a JSON array and reads "error_msg" from its first object; only the
	 * value "true" removes the row, e.g. a reply of [{"error_msg":"true"}] removes the row at
	 * deletedIndex. Any other value changes nothing and shows nothing, while an empty or malformed
	 * reply throws JSONException and shows "Connection Error".
	 */
	public void fetchData(ArrayList<GalleryList> galleryList) {
		Log.d("reqresult",deleteResult);
		JSONArray mainObject = null ;
		try {
			mainObject = new JSONArray(deleteResult);
			JSONObject json = mainObject.getJSONObject(0);
			String success=json.getString("error_msg");
			if(success.equals("true")){
			 galleryList.remove(deletedIndex);			 
			 notifyDataSetChanged();
			}
		} catch (JSONException e) {
			Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
			Log.d("reqresult",e.toString());
		}
	}
	
	/**
	 * Same request shape as onProcess but for the select-image service with selectedID; on failure
	 * the exception is only logged and updateResult stays empty, which fetchData2 reports as a
	 * connection error.
	 */
	public void onProcess2() {	
		updateResult = "";
		String SOAP_ACTION = main.NAMESPACE+"#Business_SelectImageFromGallery";
		String METHOD_NAME = "Business_SelectImageFromGallery";
		String NAMESPACE= main.NAMESPACE;
		String URL= main.URL;
		try {
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			JSONArray mainObject = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("business_gallery_id", selectedID);
			json.put("user_id", userID);
			mainObject.put(json);
			Request.addProperty("json_params", mainObject.toString());
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.setOutputSoapObject(Request);
			HttpTransportSE htse = new HttpTransportSE(URL);
			htse.call(SOAP_ACTION,soapEnvelope);
			updateResult = (String) soapEnvelope.getResponse();
		} catch (Exception e) {
			Log.d("reqresult",e.toString());
		}

	}

	/**
	 * On a "true" reply, clearing selectedID and setting imageSelected makes a later
	 * updateSelected without a new tap report "Selected hasn't changed"; other values leave the
	 * selection pending.
	 */
	public void fetchData2() {
		Log.d("reqresult",updateResult);
		JSONArray mainObject = null ;
		try {
			mainObject = new JSONArray(updateResult);
			JSONObject json = mainObject.getJSONObject(0);
			String success=json.getString("error_msg");
			if(success.equals("true")){
			 selectedID=null;
			 Toast.makeText(context, "Selected Image Updated", Toast.LENGTH_SHORT).show();
			 GalleryFragment.imageSelected=true;
			}
		} catch (JSONException e) {
			Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
			Log.d("reqresult",e.toString());
		}
	}
	
}
