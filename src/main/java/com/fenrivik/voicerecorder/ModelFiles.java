/*
 * Holds one entry's name, date, byte length, duration and selection flag, and turns it to and from
 * a Parcel so it can be put in a Bundle or Intent. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: name, date, length, duration, selected.
 */
package com.fenrivik.voicerecorder;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelFiles implements Parcelable {
	
	private String name;
	private long date;
	private long length;
	private int duration;
	private boolean selected;
	
	/**
	 * The argument order puts selected before duration, unlike the field order, so callers must
	 * pass the flag fourth and the duration last.
	 */
	public ModelFiles(String name, long date, long length, boolean selected, int duration) {
		this.name = name;
		this.date = date;
		this.length = length;
		this.selected = selected;
		this.duration = duration;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public long getDate() {
		return date;
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public long getLength() {
		return length;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getDuration() {
		return duration;
	}
	
	// PARCELABLE
	public static final Parcelable.Creator<ModelFiles> CREATOR = new Parcelable.Creator<ModelFiles>() {  
        public ModelFiles[] newArray(int size) { 
            return new ModelFiles[size]; 
        }  
        public ModelFiles createFromParcel(Parcel in) {
            return new ModelFiles(in);
        }  
    };
    
    // PARCELABLE
    public ModelFiles(Parcel in) {
    	name = in.readString();
    	date = in.readLong();
    	length = in.readLong();
    	duration = in.readInt();
    	// The flag was written as 1 or 0; any nonzero int reads back as true.
    	selected = in.readInt() != 0;
    }
    
	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	// PARCELABLE
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(date);
		dest.writeLong(length);
		dest.writeInt(duration);
		// Parcel is written without a boolean here, so true becomes 1 and false becomes 0.
		dest.writeInt(selected ? 1 : 0);
	}

}
