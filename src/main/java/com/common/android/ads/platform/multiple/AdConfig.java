/*
 * Holds the maximum ad content rating and the child-directed flag read from JSON through Gson. The
 * getters only ever return values from the known sets; anything else is logged and replaced by G
 * or TAG_TRUE.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.utils.TLog;
import com.google.gson.annotations.SerializedName;

public class AdConfig {

	/**
	 * Defaults to G when the JSON omits the key; the getter still checks it, since the JSON can
	 * hold null or any string.
	 */
	@SerializedName("Max_Ad_Content_Rating")
	private String maxAdContentRating = RATING_G;
	
	@SerializedName("Tag_For_Child_Directed_Treatment")
	private int tagForChildDirectedTreatment = TAG_TRUE;

	public static String RATING_G = "G";
	public static String RATING_PG = "PG";
	public static String RATING_T = "T";
	public static String RATING_MA = "MA";

	public static int TAG_FALSE = 0;
	public static int TAG_TRUE = 1;

	/**
	 * Compares by upper-casing, so "pg" returns "PG", while empty, null or unknown values such as
	 * "X" return G.
	 */
	public String getMaxAdContentRating() {
		if (TextUtils.isEmpty(maxAdContentRating)) {
			TLog.e("AdDFF", "maxAdContentRating is null, force to set: MAX_AD_CONTENT_RATING_G");
			return RATING_G;
		}
		if (maxAdContentRating.toUpperCase().equals(RATING_G)
				|| maxAdContentRating.toUpperCase().equals(RATING_PG)
				|| maxAdContentRating.toUpperCase().equals(RATING_T)
				|| maxAdContentRating.toUpperCase().equals(RATING_MA)) {
			return maxAdContentRating.toUpperCase();
		}
		TLog.e("AdDFF", "maxAdContentRating is an illegal value, force to set: MAX_AD_CONTENT_RATING_G");
		return RATING_G;
	}

	/**
	 * Passes 0, 1 and -1 through unchanged; any other number, such as 2, is logged and replaced by
	 * TAG_TRUE.
	 */
	public int getTagForChildDirectedTreatment() {
		if (tagForChildDirectedTreatment == TAG_FALSE || tagForChildDirectedTreatment == TAG_TRUE) {
			return tagForChildDirectedTreatment;
		} else if (tagForChildDirectedTreatment == -1) {
			return tagForChildDirectedTreatment;
		} else {
			TLog.e("AdDFF", "tagForChildDirectedTreatment is an illegal value, force to set: TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE");
			return TAG_TRUE;
		}
	}

	public void setMaxAdContentRating(String maxAdContentRating) {
		this.maxAdContentRating = maxAdContentRating;
	}

	public void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
		this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
	}
}
