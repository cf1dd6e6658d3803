/*
 * Holds one professional's video call store: the professional row and its parsed packages.
 */
package com.lanlelor.android.raw.database.objects;

import com.lanlelor.android.raw.database.VideoCallPackage;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * The video call store of one professional (cloud getVideoCallPackages).
 */
public class VideoPackageObject
{
	public ParseObject professional;
	/**
	 * Starts as an empty list, so readers can iterate without a null check.
	 */
	public ArrayList<VideoCallPackage> packages = new ArrayList<>();
}
