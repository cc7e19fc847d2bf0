/*
 * Mutable holder for the values of one payment request, filled through public fields or setters.
 * checkParam then reports whether every required value is present, and it logs once when any is
 * missing.
 */
package com.zalbezo.gp.model;

import com.zalbezo.gp.utils.LogUtil;

public class PayParam {

	/**
	 * Starts as an empty string, and it is the only field checkParam does not test, so it may stay
	 * empty.
	 */
	public String ctext = "";
	public String product;// 商品名称
	public String amount;// 商品价格
	public String cpOrderId;// 游戏订单id
	public String sdkuid;// sdk用户id
	public String roleid;// 游戏玩家角色id
	public String serverId;

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getSdkuid() {
		return sdkuid;
	}

	public void setSdkuid(String sdkuid) {
		this.sdkuid = sdkuid;
	}

	/**
	 * Required by checkParam even though it is declared apart from the other fields.
	 */
	public String googleSku;

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * These accessors are spelled CoOrderId, but they read and write the cpOrderId field.
	 */
	public String getCoOrderId() {
		return cpOrderId;
	}

	public void setCoOrderId(String coOrderId) {
		this.cpOrderId = coOrderId;
	}

	public String getGoogleSku() {
		return googleSku;
	}

	public void setGoogleSku(String googleSku) {
		this.googleSku = googleSku;
	}

	public String getCtext() {
		return ctext;
	}

	public void setCtext(String ctext) {
		this.ctext = ctext;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * Returns false if any of the seven tested fields is null or blank. For example, amount "  "
	 * fails, while an empty ctext still passes.
	 */
	public boolean checkParam() {
		boolean isSuccess = true;
		if (isNullOrEmpty(serverId) || isNullOrEmpty(roleid) || isNullOrEmpty(sdkuid) || isNullOrEmpty(product)
				|| isNullOrEmpty(amount) || isNullOrEmpty(cpOrderId) || isNullOrEmpty(googleSku)
				) {
			LogUtil.d("参数不能为null");
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean isNullOrEmpty(String s){
		// The null test comes first and short-circuits, so trim is never called on null. Trimming
		// makes whitespace-only values count as empty.
		return (null == s || "".equals(s.trim()));
	}

}
