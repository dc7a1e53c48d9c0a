/*
 * Maps the "status" and "message" keys of a JSON reply to strings for Gson.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class OAAResponse implements NonObfuscateable {
 
	@SerializedName("status")
	public String status;

	@SerializedName("message")
	public String message;
	

	public String getMessage() {
		return this.message;
	}

	public String getStatus() {
		return this.status;
	}
}
