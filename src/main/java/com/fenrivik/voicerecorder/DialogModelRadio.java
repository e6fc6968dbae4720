package com.fenrivik.voicerecorder;

/**
 * One row of a radio list dialog: the choice's name and whether it is the checked one.
 */
public class DialogModelRadio {

	private String name;
	private boolean selected;

	public DialogModelRadio(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
