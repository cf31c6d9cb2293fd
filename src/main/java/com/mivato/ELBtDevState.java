package com.mivato;

/**
 * Base device state whose JSON and text forms are empty strings. ELBtCLState overrides the JSON
 * form.
 */
class ELBtDevState {

	 Object getDevStateJson() {
		return "";
	}

	String toState() {
		return "";
	}

}
