/*
 * Result codes, each tied to a fixed integer from 0 to 4 returned by getNumVal.
 */
package com.qualeria.readers;

public enum ExecutionResult {
    
	OK(0),
		
	UNEXPECTED_ERROR(1),
	
	LICENSE_ERROR(2),
	
	CUSTOMER_PROVISIONED(3),
	
	CUSTOMER_ALREADY_PROVISIONED_ERROR(4);

	private int numVal;

	ExecutionResult(int numVal){
	    this.numVal = numVal;
	  }
	
	public int getNumVal() {
		return this.numVal;
	}
}
