/*
 * Binds Transaction objects to rows with an "amount at retailer" line and a time-ago line. getView
 * reuses convertView through a Views holder kept in the row tag and formats the total string as a
 * dollar amount. A dollar sign goes right after the minus sign or at the start.
 */
package com.sydera.kash_android.controls.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydera.kash_android.R;
import com.sydera.kash_android.model.Transaction;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<Transaction> {
	
	private final Context mContext;
	private List<Transaction> mTransactions;
	
	public TransactionAdapter(Context context, List<Transaction> transactions) {
		super(context, 0, 0, transactions);
		mContext = context;
		mTransactions = transactions;
	}
	
	/**
	 * Row holder stored as the view tag, so recycled rows skip findViewById.
	 */
	private class Views {
		public TextView transactionDetailsTextView;
		public TextView timeagoTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Transaction transaction = mTransactions.get(position);
		Views views;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_transaction, parent, false);
			views = new Views();
			views.transactionDetailsTextView = (TextView) convertView.findViewById(R.id.transactionDetailsTextView);
			views.timeagoTextView = (TextView) convertView.findViewById(R.id.timeagoTextView);
			convertView.setTag(views);
		} else {
			views = (Views) convertView.getTag();
		}
		String total = transaction.getTotal();
		// For example "-12.50" becomes "-$12.50" and "12.50" becomes "$12.50"; replace acts on
		// every hyphen in the string.
		if (total.indexOf("-") != -1) { // negative number
			total = total.replace("-", "-$");
		} else { // positive
			total = "$" + total;
		}
		// The row reads, for example, "$12.50 at " followed by the retailer name.
		views.transactionDetailsTextView.setText(total + " at " + transaction.getRetailerName());
		views.timeagoTextView.setText(transaction.getTimeago());
		return convertView;
	}
}
