/*
 * Binds a list of Retailer objects to rows showing a name and an address, reusing recycled rows.
 * getView inflates item_retailer only when no convertView is given, and caches the two text views
 * in a ViewHolder stored as the row's tag. Recycled rows read the views back from that tag.
 * Positions index the list passed to the constructor.
 */
package com.sydera.kash_android.controls.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydera.kash_android.R;
import com.sydera.kash_android.model.Retailer;

import java.util.List;

public class RetailersAdapter extends ArrayAdapter<Retailer> {

	private final Context mContext;
	private List<Retailer> mValues;

	/**
	 * Holds the row's text views so that rebinding a row does not repeat findViewById.
	 */
	private static class ViewHolder {
		public final TextView nameTextView;
		public final TextView addressTextView;
		public ViewHolder(TextView nameTextView, TextView addressTextView) {
			this.nameTextView = nameTextView;
			this.addressTextView = addressTextView;
		}
	}

	public RetailersAdapter(Context context, List<Retailer> retailers) {
		// Both resource ids are 0 because getView inflates its own layout.
		super(context, 0, 0, retailers);
		mContext = context;
		mValues = retailers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView nameTextView;
		TextView addressTextView;
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.item_retailer, parent, false);
			nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
			addressTextView = (TextView) rowView.findViewById(R.id.addressTextView);
			rowView.setTag(new ViewHolder(nameTextView, addressTextView));
		} else {
			// The tag is set only in the branch above, so a convertView must be a row this adapter
			// created.
			ViewHolder viewHolder = (ViewHolder) rowView.getTag();
			nameTextView = viewHolder.nameTextView;
			addressTextView = viewHolder.addressTextView;
		}
		// position must be within mValues, or get throws.
		Retailer retailer = mValues.get(position);
		nameTextView.setText(retailer.getName());
		addressTextView.setText(retailer.getAddress());
		return rowView;
	}
}
