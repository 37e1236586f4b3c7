/*
 * Holds one transaction response as a set of text fields, with a plain getter and setter for each
 * and a constructor that fills all of them at once. Values are stored exactly as given, with no
 * parsing or checks, so any field may be null or empty. toString renders every field as name=value
 * pairs for logging. The creditc value is never included in that output; it is replaced by a fixed
 * mask.
 */
package com.gallabex.webpos.transaction;

import java.io.Serializable;

public class TransactionResponseData implements Serializable {

	/**
	 * Every field is a String and stays null until set, so numeric-looking values such as amount
	 * are kept as the text supplied.
	 */
	private String orderid;
	private String aid;
	private String amount;
	private String cai;
	private String creditc;
	private String currency;
	private String expdat;
	private String merchName;
	private String merchStreet;
	private String merchTown;
	private String merchTid;
	private String pcode;
	private String poscc;
	private String posem;
	private String posherr;
	private String rc;
	private String retrefnr;
	private String rmsg;
	private String timestamp;
	private String trefnum;
	private String txnCard;
	private String txntype;

	/**
	 * Leaves all fields null; callers then fill them one by one through the setters.
	 */
	public TransactionResponseData() {
	};

	/**
	 * All 22 parameters are Strings taken by position, so two swapped arguments still compile and
	 * silently land in the wrong fields. The parameter order here differs from the order toString
	 * prints.
	 */
	public TransactionResponseData(String orderid, String aid, String amount,
			String cai, String creditc, String currency, String expdat,
			String merchName, String merchStreet, String merchTown,
			String merchTid, String pcode, String poscc, String posem,
			String posherr, String rc, String retrefnr, String rmsg,
			String timestamp, String trefnum, String txnCard, String txntype) {
		// Each value goes through its setter. Because the setters only assign, this has the same
		// effect as assigning the fields directly.
		this.setOrderid(orderid);
		this.setAid(aid);
		this.setAmount(amount);
		this.setCai(cai);
		this.setCreditc(creditc);
		this.setCurrency(currency);
		this.setExpdat(expdat);
		this.setMerchName(merchName);
		this.setMerchStreet(merchStreet);
		this.setMerchTown(merchTown);
		this.setMerchTid(merchTid);
		this.setPcode(pcode);
		this.setPoscc(poscc);
		this.setPosem(posem);
		this.setPosherr(posherr);
		this.setRc(rc);
		this.setRetrefnr(retrefnr);
		this.setRmsg(rmsg);
		this.setTimestamp(timestamp);
		this.setTrefnum(trefnum);
		this.setTxnCard(txnCard);
		this.setTxntype(txntype);
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCai() {
		return cai;
	}

	public void setCai(String cai) {
		this.cai = cai;
	}

	public String getCreditc() {
		return creditc;
	}

	public void setCreditc(String creditc) {
		this.creditc = creditc;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getExpdat() {
		return expdat;
	}

	public void setExpdat(String expdat) {
		this.expdat = expdat;
	}

	public String getMerchName() {
		return merchName;
	}

	public void setMerchName(String merchName) {
		this.merchName = merchName;
	}

	public String getMerchStreet() {
		return merchStreet;
	}

	public void setMerchStreet(String merchStreet) {
		this.merchStreet = merchStreet;
	}

	public String getMerchTid() {
		return merchTid;
	}

	public void setMerchTid(String merchTid) {
		this.merchTid = merchTid;
	}

	public String getMerchTown() {
		return merchTown;
	}

	public void setMerchTown(String merchTown) {
		this.merchTown = merchTown;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public String getPoscc() {
		return poscc;
	}

	public void setPoscc(String poscc) {
		this.poscc = poscc;
	}

	public String getPosem() {
		return posem;
	}

	public void setPosem(String posem) {
		this.posem = posem;
	}

	public String getPosherr() {
		return posherr;
	}

	public void setPosherr(String posherr) {
		this.posherr = posherr;
	}

	public String getRc() {
		return rc;
	}

	public void setRc(String rc) {
		this.rc = rc;
	}

	public String getRetrefnr() {
		return retrefnr;
	}

	public void setRetrefnr(String retrefnr) {
		this.retrefnr = retrefnr;
	}

	public String getRmsg() {
		return rmsg;
	}

	public void setRmsg(String rmsg) {
		this.rmsg = rmsg;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTrefnum() {
		return trefnum;
	}

	public void setTrefnum(String trefnum) {
		this.trefnum = trefnum;
	}

	public String getTxnCard() {
		return txnCard;
	}

	public void setTxnCard(String txnCard) {
		this.txnCard = txnCard;
	}

	public String getTxntype() {
		return txntype;
	}

	public void setTxntype(String txntype) {
		this.txntype = txntype;
	}

	/**
	 * Appends "name=value;" and returns the same buffer, so calls can be chained. A null value is
	 * written as the text "null" by StringBuffer.append(Object); for example, name "rc" with value
	 * "00" gives "rc=00;".
	 */
	private static StringBuffer appendParameter(StringBuffer buffer,
			String parameterName, Object parameter) {
		return buffer.append(parameterName).append('=').append(parameter)
				.append(';');
	}

	@Override
	public String toString() {
		// Builds output such as "[TransactionResponseData:aid=A;amount=10;...txntype=T;]". There
		// is no separator after the colon, and every pair, including the last, ends with ';'
		// before the closing bracket.
		final StringBuffer result = new StringBuffer();
		result.append("[TransactionResponseData:");
		appendParameter(result, "aid", aid);
		appendParameter(result, "amount", amount);
		appendParameter(result, "cai", cai);
		// Always writes the constant "****" instead of the field, so the stored creditc value, or
		// its absence, never appears in the string.
		appendParameter(result, "creditc", "****");
		appendParameter(result, "currency", currency);
		appendParameter(result, "expdat", expdat);
		appendParameter(result, "merchName", merchName);
		appendParameter(result, "merchStreet", merchStreet);
		appendParameter(result, "merchTown", merchTown);
		appendParameter(result, "merchTid", merchTid);
		// The key is spelled "orderId", although the field and its accessors use "orderid".
		// Anything reading this output must match that spelling.
		appendParameter(result, "orderId", orderid);
		appendParameter(result, "pcode", pcode);
		appendParameter(result, "poscc", poscc);
		appendParameter(result, "posem", posem);
		appendParameter(result, "posherr", posherr);
		appendParameter(result, "rc", rc);
		appendParameter(result, "retrefnr", retrefnr);
		appendParameter(result, "rmsg", rmsg);
		appendParameter(result, "timestamp", timestamp);
		appendParameter(result, "trefnum", trefnum);
		appendParameter(result, "txnCard", txnCard);
		appendParameter(result, "txntype", txntype);
		// Closes the bracket opened at the start, after the last pair's trailing ';'.
		result.append(']');
		return result.toString();
	}
}
