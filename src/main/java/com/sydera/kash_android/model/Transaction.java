/*
 * Reads a transaction's total, relative time text and retailer name as strings from a JSON object;
 * any missing key makes the constructor throw JSONException.
 */
package com.sydera.kash_android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

  private String total;
  private String timeago;
  private String retailerName;

  public Transaction(JSONObject transaction) throws JSONException {
    total = transaction.getString("total");
    timeago = transaction.getString("timeago");
    retailerName = transaction.getString("retailer_name");
  }

  public String getTotal() {
    return total;
  }

  public String getTimeago() {
    return timeago;
  }

  public String getRetailerName() {
    return retailerName;
  }
}
