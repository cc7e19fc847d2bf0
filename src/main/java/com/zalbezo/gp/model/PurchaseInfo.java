/*
 * Serializable record of one purchase that holds order, product, user, server, status and store
 * receipt values, all as strings. Each field is null until its setter is called, because no field
 * has an initializer.
 */
package com.zalbezo.gp.model;

import java.io.Serializable;

public class PurchaseInfo implements Serializable {
	/**
	 * A fixed version number, so Java serialization does not derive one from the class shape.
	 * Serialized copies stay readable only while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike PayParam's ctext, this field has no empty-string default and starts as null.
	 */
	private String ctext;
	private String product;
	private String lnid;
	private String amount;
	private String coOrderId;
	private String sku;
	private String transactionId;
	private String uid;
	private String serverId;
	private String clientId;
	private String coin;
	private String mode;
	/**
	 * Together with signature, holds the receipt data exactly as it was passed to the setters.
	 */
	private String originalJson;
	private String signature;
    private String payStatus;

	public String getCoin() {

		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public String getProduct() {

		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLnid() {
		return lnid;
	}

	public void setLnid(String lnid) {
		this.lnid = lnid;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCoOrderId() {
		return coOrderId;
	}

	public void setCoOrderId(String coOrderId) {
		this.coOrderId = coOrderId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void onPayFailure(String s) {
	}

	public void onPayment(String s) {
	}

	public void setCurrentTime(String time) {

	}

	public void setEncodedTransactionId(String string) {

	}

	public void setEncodedCoOrderId(String string) {

	}

	public String getOriginalJson() {
		return originalJson;
	}

	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getCtext() {
		return ctext;
	}

	public void setCtext(String ctext) {
		this.ctext = ctext;
	}

}
