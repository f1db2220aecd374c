/*
 * Binds SupportedBank objects to rows with a name and a logo. Each getView call inflates a new
 * item_supported_bank row and ignores convertView. It then picks a drawable by comparing the
 * lowercased name with four fixed names. Any other name leaves the image view as the layout
 * defines it.
 */
package com.sydera.kash_android.controls.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.kash_android.R;
import com.sydera.kash_android.model.SupportedBank;

import java.util.List;

public class SupportedBankAdapter extends ArrayAdapter<SupportedBank> {

	private final Context mContext;
	private List<SupportedBank> mValues;

	public SupportedBankAdapter(Context context, List<SupportedBank> banks) {
		super(context, 0, 0, banks);
		mContext = context;
		mValues = banks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.item_supported_bank, parent, false);
		String bankName = mValues.get(position).getName();
		TextView name = (TextView) rowView.findViewById(R.id.itemTextView);
		name.setText(bankName);
		ImageView bankLogo = (ImageView) rowView.findViewById(R.id.bankLogoImageView);
		// Lowercasing makes the match ignore case, so a name written in capitals still finds its
		// logo, but spacing and spelling must match exactly.
		if (bankName.toLowerCase().equals("bank of america")) {
			bankLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.boa));
		} else if (bankName.toLowerCase().equals("wells fargo")) {
			bankLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wellsfargo));
		} else if (bankName.toLowerCase().equals("citibank")) {
			bankLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.citibank));
		} else if (bankName.toLowerCase().equals("chase")) {
			bankLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chase));
		}
		return rowView;
	}
}
