/*
 * Holds one report's identifier, kind, message type and name, and carries them between screens as
 * a Parcelable.
 */
package com.nordenia.stencil.lib.core.reports.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Definition of a report of the reports menu, handed to the report screen.
 */
public class ReportMenuItem implements Parcelable {
	public String identifier;
	public String kind;
	public String messageType;
	public String reportName;

	public ReportMenuItem() {
	}

	/**
	 * Reads the four strings in exactly the order writeToParcel writes them; changing one order
	 * without the other swaps fields.
	 */
	private ReportMenuItem(Parcel in) {
		identifier = in.readString();
		kind = in.readString();
		messageType = in.readString();
		reportName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeString(kind);
		dest.writeString(messageType);
		dest.writeString(reportName);
	}

	/**
	 * Used by Android to rebuild items from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<ReportMenuItem> CREATOR = new Parcelable.Creator<ReportMenuItem>() {
		@Override
		public ReportMenuItem createFromParcel(Parcel in) {
			return new ReportMenuItem(in);
		}

		@Override
		public ReportMenuItem[] newArray(int size) {
			return new ReportMenuItem[size];
		}
	};
}
