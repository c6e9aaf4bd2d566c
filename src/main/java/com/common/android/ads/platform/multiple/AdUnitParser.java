/*
 * Splits a configured ad unit string of the form PREFIX-id or PREFIX-id|extra into a numeric ad
 * type, an ad id and an optional extra id. parse takes one of two routes. For the DFP-, ADMOB- and
 * DFP_CUSTOM_PROMO- prefixes, the constructor runs the fixed prefix tables in getAdTypeFromPrefix,
 * extractAdId and extractExtraId. Any other input keeps the text up to the first dash as its
 * prefix and splits the rest on the bar. getPrefixForType maps a type number back to its prefix.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.utils.TLog;

public class AdUnitParser {
	/**
	 * -1 until the constructor matches a known prefix.
	 */
	private int adType = -1;
	private String adId = null;
	private int index = -1;
	private String extraId = null;
	/**
	 * Set only by the generic route in parse, and it includes the trailing dash.
	 */
	private String prefix = null;

	public AdUnitParser() {
		
	}

	public AdUnitParser(String rawAdId) {
		adType = getAdTypeFromPrefix(rawAdId);
		adId = extractAdId(rawAdId);
		extraId = extractExtraId(rawAdId);
	}

	/**
	 * adId must be non-null. Example: "MINTEGRAL-p|u" takes the generic route and yields prefix
	 * "MINTEGRAL-", adId "p" and extraId "u". An input with no dash leaves prefix, adId and
	 * extraId null.
	 */
	public static AdUnitParser parse(String adId) {
		if (adId.startsWith("DFP-")
				|| adId.startsWith("ADMOB-")
				|| adId.startsWith("DFP_CUSTOM_PROMO-")
			) {
			return new AdUnitParser(adId);
		} else {
			AdUnitParser adParser = new AdUnitParser();
			String prefix = adParser.extractPrefix(adId);
			String[] splits = adParser.splitAdParts(adId, prefix);
			adParser.prefix = prefix;
			if (splits != null) {
				adParser.adId = splits[0];
				if (splits.length > 1) {
					adParser.extraId = splits[1];
				}
			}
			
			return adParser;
		}
	}
	
    /**
     * Returns everything up to and including the first dash, so "TT-123" gives "TT-"; returns null
     * when there is no dash.
     */
    private String extractPrefix(String rawId) {
        int index = rawId.indexOf("-");
		if (index != -1) {
			String prefix = rawId.substring(0, index + 1);
			TLog.i("prefix====", prefix);
			return prefix;
		} else {
			return null;
		}
	}

	/**
	 * None of the listed prefixes is a prefix of another ("DFP-" differs from "DFP_" at the fourth
	 * character), so the order of the tests does not change the result. Null or empty input gives
	 * -1.
	 */
	protected int getAdTypeFromPrefix(String adUnitId) {
		if (!TextUtils.isEmpty(adUnitId)) {
			if (adUnitId.startsWith("DFP-")) {
				return 1;
			} else if (adUnitId.startsWith("ADMOB-")) {
				return 5;
			} else {
				if (adUnitId.startsWith("ADMOB_NATIVE-")) {
					return 9;
				} else if (adUnitId.startsWith("DFP_VIDEO_NATIVE-")) {
					return 11;
				} else if (adUnitId.startsWith("DFP_IMAGE_NATIVE-")) {
					return 12;
				} else if (adUnitId.startsWith("CUSTOM_ICON_BANNER-")) {
					return 13;
				} else if (adUnitId.startsWith("DFP_CUSTOM_PROMO-")){
					return 14;
				}  else if (adUnitId.startsWith("TT-")){
					return 15;
				} else if (adUnitId.startsWith("MINTEGRAL-")){
					return 16;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Strips the prefix by its length, for example 4 for "DFP-" and 17 for the DFP native and
	 * promo prefixes. Where an extra part may follow, only the text before the first bar is kept,
	 * so "DFP_IMAGE_NATIVE-abc|xyz" gives "abc".
	 */
	protected String extractAdId(String adUnitId) {
		if (!TextUtils.isEmpty(adUnitId)) {
			if (adUnitId.startsWith("DFP-")) {
				return adUnitId.substring(4);
			} else if (adUnitId.startsWith("ADMOB-")) {
				return adUnitId.substring(6);
			} else {
				if (adUnitId.startsWith("ADMOB_NATIVE-")) {
					return adUnitId.substring(13);
				} else if (adUnitId.startsWith("DFP_VIDEO_NATIVE-")) {
					return adUnitId.substring(17).split("\\|")[0];
				} else if (adUnitId.startsWith("DFP_IMAGE_NATIVE-")) {
					return adUnitId.substring(17).split("\\|")[0];
				} else if (adUnitId.startsWith("CUSTOM_ICON_BANNER-")) {
					return adUnitId.substring(19);
				} else if (adUnitId.startsWith("DFP_CUSTOM_PROMO-")) {
					return adUnitId.substring(17).split("\\|")[0];
				} else if (adUnitId.startsWith("TT-")){
					return adUnitId.substring(3);
				} else if (adUnitId.startsWith("MINTEGRAL-")){
					return adUnitId.substring(10).split("\\|")[0];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only the two DFP native prefixes and the promo prefix carry an extra id: the second
	 * bar-separated field, so "DFP_CUSTOM_PROMO-abc|xyz" gives "xyz". Fields after a second bar
	 * are ignored, and a missing bar gives null.
	 */
	protected String extractExtraId(String adUnitId) {
		if (!TextUtils.isEmpty(adUnitId)) {
			String prefix = null;
			if (adUnitId.startsWith("DFP_VIDEO_NATIVE-")) {
				prefix = "DFP_VIDEO_NATIVE-";
			} else if (adUnitId.startsWith("DFP_IMAGE_NATIVE-")) {
				prefix = "DFP_IMAGE_NATIVE-";
			} else if (adUnitId.startsWith("DFP_CUSTOM_PROMO-")) {
				prefix = "DFP_CUSTOM_PROMO-";
			}
			if (prefix != null) {
				String[] parts = adUnitId.substring(prefix.length()).split("\\|");
				if (parts != null && parts.length > 1) {
					return parts[1];
				}
			}
		}
		
		return null;
	}

	public int getAdType() {
		return adType;
	}
	
	/**
	 * A null prefix means no dash was found, and parse then leaves both ids null.
	 */
	private String[] splitAdParts(String adUnitId, String overPrefix) {
		if (overPrefix != null) {
			return adUnitId.substring(overPrefix.length()).split("\\|");
		}
		return null;
	}

	protected String getAdId() {
		return adId;
	}
	
	public String getExtraId() {
		return extraId;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Inverse of getAdTypeFromPrefix; any type not in the table, including -1, gives the empty
	 * string.
	 */
	public static String getPrefixForType(int adType){
		String prefix = "";
		switch (adType) {
			case 1:
				prefix = "DFP-";
				break;
			case 5:
				prefix = "ADMOB-";
				break;
			case 9:
				prefix = "ADMOB_NATIVE-";
				break;
			case 11:
				prefix = "DFP_VIDEO_NATIVE-";
				break;
			case 12:
				prefix = "DFP_IMAGE_NATIVE-";
				break;
			case 13:
				prefix = "CUSTOM_ICON_BANNER-";
				break;
			case 14:
				prefix = "DFP_CUSTOM_PROMO-";
				break;
			case 15:
				prefix = "TT-";
				break;
			case 16:
				prefix = "MINTEGRAL-";
				break;
		}
		return prefix;
	}
}
