/*
 * Holds one professional's voice store: the info row and its parsed packages.
 */
package com.lanlelor.android.raw.database.objects;

import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * The voice store of one professional (cloud getVoicePackages).
 */
public class VoicePackageObject
{
	public ParseObject info;
	public ArrayList<VoicePackage> packages = new ArrayList<>();
}
