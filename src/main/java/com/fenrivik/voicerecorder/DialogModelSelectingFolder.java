package com.fenrivik.voicerecorder;

/**
 * One folder row of the folder browser in ActivitySettings.
 */
public class DialogModelSelectingFolder {

	private String name;

	public DialogModelSelectingFolder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
