package com.belsanor.parameter;

/**
 * The API key of the app and the size of its ad layout, sent with every request.
 */
public final class ApiKeyParameters {

	private static volatile String apiKey = null;
	private static volatile String layoutSize = null;

	public static final void setApiKey(final String apiKey) {
		ApiKeyParameters.apiKey = apiKey;
	}

	public static final String getApiKey() {
		return apiKey;
	}

	/**
	 * @param size the layout size in pixels, e.g. "320x50"
	 */
	public static final void setLayoutSize(final String size) {
		layoutSize = size;
	}

	static final String getLayoutSize() {
		return layoutSize;
	}
}
