/*
 * Maps each remote key to a fixed key name, set in the private constructor and returned unchanged
 * by getCommand, for callers to send to the device.
 */
package com.solvavan.rremote.client;

/**
 * Remote keys, each with its ECP key name. LIT is the prefix that the literal character follows.
 */
public enum RokuCommand {

	HOME("Home"), REV("Rev"), FWD("Fwd"), PLAY("Play"), SELECT("Select"), LEFT("Left"), RIGHT("Right"),
	UP("Up"), DOWN("Down"), BACK("Back"), INSTANT_REPLAY("InstantReplay"), INFO("Info"),
	BACKSPACE("Backspace"), ENTER("Enter"), LIT("Lit_");

	private RokuCommand(String command){
		this.command = command;
	}

	private String command;

	public String getCommand(){
		return this.command;
	}
}
