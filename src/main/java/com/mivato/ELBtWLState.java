/*
 * Device state that adds a brightness and a flicker time to ELBtDevState; both are set in the
 * constructor and can be changed through setters.
 */
package com.mivato;

class ELBtWLState  extends ELBtDevState{
    protected int bright = 0;
    protected int flickerTime = 0;
    
    ELBtWLState(int _bright, int _flickerTime){
        this.bright = _bright;
        this.flickerTime = _flickerTime;
    }

    int getBright() {
        return this.bright;
    }

	void setBright(int bright) {
		this.bright = bright;
	}

	int getFlickerTime() {
		return flickerTime;
	}

	void setFlickerTime(int flickerTime) {
		this.flickerTime = flickerTime;
	}
}
