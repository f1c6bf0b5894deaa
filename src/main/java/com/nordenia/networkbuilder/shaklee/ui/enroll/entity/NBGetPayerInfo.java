/*
 * Gson-mapped payer record; each field binds to a capitalized JSON key and is marked for
 * Expose-aware serialization.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NBGetPayerInfo {
	@SerializedName("MemberId")
	@Expose
	public String memberId;
	@SerializedName("FirstName")
	@Expose
	public String firstName;
	@SerializedName("LastName")
	@Expose
	public String lastName;
	@SerializedName("MiddleName")
	@Expose
	public String middleName;
}
