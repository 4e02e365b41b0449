/*
 * Holds one ad network's id and API key plus optional targeting data, all of it fixed at
 * construction. Each optional value counts as present when non-null, except gender, which the
 * constructor normalizes so it is never null. Callers check a has method before using the matching
 * getter. toString renders every field except screen dimension for logging, and writeToPreferences
 * copies the present values into a preferences editor.
 */
package com.belsanor.api;

import android.content.SharedPreferences;
import android.location.Location;

import com.belsanor.networks.NetworkAdapter;

import java.util.Arrays;

public final class AdNetworkContext {
	
	public static final String MALE = "male";
	public static final String FEMALE = "female";
	public static final String UNKNOWN = "unknown";

	private final int networkId;
	private final String networkApikey;
	private final String[] keywords;
	private final String age;
	private final String gender;
	
	private final String zipcode;
	private final String education;
	private final String ethnicity;
	private final String income;
	private final String marital;
	private final String sexualOrientation;
	private final String politicalOrientation;
	private final Location location;
	private final String screenDimension;
	
	/**
	 * Leaves every targeting value absent, so gender becomes UNKNOWN.
	 */
	public AdNetworkContext(int networkId, String apikey) {
		this(networkId, apikey, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	
	public AdNetworkContext(int networkId, String networkApikey, String[] keywords, String age, String gender, String zipcode, String education, String ethnicity, String income, String marital, String sexualOrientation, String politicalOrientation, Location location, String screenDimension) {
		this.networkId = networkId;
		this.networkApikey = networkApikey;
		// The keyword array is kept by reference and getKeywords returns that same array, so later
		// changes by the caller show through.
		this.keywords = keywords;
		this.age = age;
		// Only the first letter decides, in any case: 'Male' or 'm' gives MALE, 'F' gives FEMALE,
		// and anything else, such as 'x', gives UNKNOWN, as does null.
		if(gender == null)
			this.gender = UNKNOWN;
		else {
			String initial = gender.substring(0, 1).toLowerCase();
			if(initial.startsWith("m"))
				this.gender = MALE;
			else if(initial.startsWith("f"))
				this.gender = FEMALE;
			else
				this.gender = UNKNOWN;
		}
		
		this.zipcode = zipcode;
		this.education = education;
		this.ethnicity = ethnicity;
		this.income = income;
		this.marital = marital;
		this.sexualOrientation = sexualOrientation;
		this.politicalOrientation = politicalOrientation;
		this.location = location;
		this.screenDimension = screenDimension;
	}
	
	public final int getNetworkId() {
		return networkId;
	}
	
	public final String getNetworkApikey() {
		return networkApikey;
	}
	
	/**
	 * An empty array counts as absent, like null.
	 */
	public final boolean hasKeywords() {
		return ( keywords!=null && keywords.length>0 );
	}
	
	public final String[] getKeywords() {
		return keywords;
	}
	
	public final boolean hasAge() {
		return (age != null);
	}
	
	public final String getAge() {
		return age;
	}
	
	/**
	 * False for an unknown gender.
	 */
	public final boolean hasGender() {
		return !UNKNOWN.equals(gender);
	}
	
	public final String getGender() {
		return gender;
	}
	
	public final boolean hasZipcode() {
		return (this.zipcode != null);
	}
	public final String getZipcode() {
		return zipcode;
	}
	
	public final boolean hasEducation() {
		return (education != null);
	}
	
	public final String getEducation() {
		return education;
	}
	
	public final boolean hasEthnicity() {
		return (ethnicity != null);
	}
	
	public final String getEthnicity() {
		return ethnicity;
	}
	
	public final boolean hasIncome() {
		return (income != null);
	}
	
	public final String getIncome() {
		return income;
	}
	
	public final boolean hasMarital() {
		return (marital != null);
	}
	
	public final String getMarital() {
		return marital;
	}
	
	public final boolean hasSexualOrientation() {
		return (sexualOrientation != null);
	}
	
	public final String getSexualOrientation() {
		return sexualOrientation;
	}
	
	public final boolean hasPoliticalOrientation() {
		return (politicalOrientation != null);
	}
	
	public final String getPoliticalOrientation() {
		return politicalOrientation;
	}
	
	public final boolean hasLocation() {
		return (location != null);
	}
	
	public final Location getLocation() {
		return location;
	}
	
	/**
	 * No has method exists for this value, and it is null when built with the short constructor.
	 */
	public final String getScreenDimension() {
		return screenDimension;
	}
	
	@Override
	public final String toString() {
		// Every value is quoted, and a null value prints as the text 'null'.
		final StringBuilder sb = new StringBuilder();
		
		sb.append("<adcontext ");
		sb.append("network='").append(getNetworkId()).append("'");
		
		// The adapter class name is added only when NetworkAdapter returns one for this id.
		String networkname = NetworkAdapter.getNetworkName(getNetworkId());
		if(networkname != null)
			sb.append(' ').append("networkadapterclass='").append(networkname).append("'");
		sb.append(' ').append("network-apikey='").append(getNetworkApikey()).append("'");
		// Arrays.toString renders a null array as 'null' and others as '[a, b]'.
		sb.append(' ').append("keywords='").append(Arrays.toString(getKeywords())).append("'");
		sb.append(' ').append("age='").append(getAge()).append("'");
		sb.append(' ').append("gender='").append(getGender()).append("'");
		sb.append(' ').append("education='").append(getEducation()).append("'");
		sb.append(' ').append("ethnicity='").append(getEthnicity()).append("'");
		sb.append(' ').append("marital='").append(getMarital()).append("'");
		sb.append(' ').append("income='").append(getIncome()).append("'");
		sb.append(' ').append("sexOrientation='").append(getSexualOrientation()).append("'");
		sb.append(' ').append("politicalOrientation='").append(getPoliticalOrientation()).append("'");
		sb.append(' ').append("zipcode='").append(getZipcode()).append("'");
		sb.append(' ').append("location='").append(getLocation()).append("'");
		
		sb.append(" />");
		
		return sb.toString();
	}
	
	/**
	 * Only fields that are set are put. Keys already in the editor for unset fields keep their old
	 * values. An unknown gender is not written, and reads back as unknown. Location and screen
	 * dimension are not stored. The caller must commit or apply the editor.
	 */
	public final void writeToPreferences(SharedPreferences.Editor apikeysEditor) {
		// Keywords are stored as one Arrays.toString text, for example '[sports, news]', not as
		// separate entries.
		if(hasKeywords())
			apikeysEditor.putString("keywords", Arrays.toString(getKeywords()));
		if(hasAge())
			apikeysEditor.putString("age", getAge());
		if(hasGender())
			apikeysEditor.putString("gender", getGender());
		
		if(hasEducation())
			apikeysEditor.putString("education", getEducation());
		if(hasEthnicity())
			apikeysEditor.putString("ethnicity", getEthnicity());
		if(hasMarital())
			apikeysEditor.putString("marital", getMarital());
		if(hasIncome())
			apikeysEditor.putString("income", getIncome());
		if(hasSexualOrientation())
			apikeysEditor.putString("sexOrientation", getSexualOrientation());
		if(hasPoliticalOrientation())
			apikeysEditor.putString("politicalOrientation", getPoliticalOrientation());
		if(hasZipcode())
			apikeysEditor.putString("zipcode", getZipcode());
	}
}
