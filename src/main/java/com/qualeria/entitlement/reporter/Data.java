/*
 * Holds the presigned upload answer for Gson: getUrl gives the address to POST to and getFields
 * the form fields that must go with the file. Through @SerializedName, the X-Amz-* and Policy
 * names in the JSON map onto plain Java field names. There are no setters, and a name missing from
 * the JSON leaves its field null.
 */
package com.qualeria.entitlement.reporter;

import com.google.gson.annotations.SerializedName;

/**
 * The presigned upload answer: the address to POST to and the form fields to send with the file.
 */
public class Data {

	private String url;
	private Fields fields;

	public String getUrl() {
		return url;
	}

	public Fields getFields() {
		return fields;
	}

	public static class Fields {
		private String key;
		@SerializedName("X-Amz-Algorithm")
		private String algorithm;
		@SerializedName("X-Amz-Credential")
		private String credential;
		@SerializedName("X-Amz-Date")
		private String date;
		@SerializedName("X-Amz-Security-Token")
		private String token;
		@SerializedName("Policy")
		private String policy;
		@SerializedName("X-Amz-Signature")
		private String signature;

		public String getKey() {
			return key;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public String getCredential() {
			return credential;
		}

		public String getDate() {
			return date;
		}

		public String getToken() {
			return token;
		}

		public String getPolicy() {
			return policy;
		}

		public String getSignature() {
			return signature;
		}
	}
}
