/*
 * Key event kinds; getValue returns the lowercase word each constant was built with.
 */
package com.solvavan.rremote.client;

public enum ButtonAction {
	
	KEY_PRESS("keypress"), KEY_UP("keyup"), KEY_DOWN("keydown");
	
	private ButtonAction(String action){
		this.value = action;
	}
	
	private String value;
	
	public String getValue(){
		return this.value;
	}
}
