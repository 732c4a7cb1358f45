package com.quasavo.zixi.zixisdkcore;

/**
 * These are used to translate the error codes, if the code is not in the enum list you will have to fetch it yourself.
 */
public enum ZixiErrors {
	ZIXI_ERROR_OK(0, "OK"),
	ZIXI_ERROR_FAILED(-1, "Failed"),
	ZIXI_ERROR_TIMEOUT(-2, "Timeout"),
	ZIXI_ERROR_NOT_INITIALIZED(-3, "Not initialized"),
	ZIXI_ERROR_NOT_CONNECTED(-4, "Not connected"),
	ZIXI_ERROR_DLL_NOT_FOUND(-5, ".so not found"),
	ZIXI_ERROR_FUNCTION_NOT_FOUND(-6, "Function not found"),
	ZIXI_ERROR_AUTHORIZATION_FAILED(-7, "Authorization failed"),
	ZIXI_ERROR_LICENSING_FAILED(-8, "Licensing failed"),
	ZIXI_ERROR_NETWORK_ERRORS(-9, "Network errors"),
	ZIXI_ERROR_VERSION(-10, "Version"),
	ZIXI_ERROR_SERVER_FULL(-11, "Server full"),
	ZIXI_ERROR_EOF(-12, "End of file"),
	ZIXI_ERROR_NOT_SUPPORTED(-13, "Not supported"),
	ZIXI_ERROR_TEST_FAILED(-14, "Test Failed"),
	ZIXI_ERROR_RESOLVING_FAILED(-15, "Resolving failed"),
	ZIXI_ERROR_CACHE_TO_SMALL(-16, "Cache to small"),
	ZIXI_ERROR_NETWORK(-17, "Network"),
	ZIXI_ERROR_NOT_FOUND(-18, "Not found"),
	ZIXI_ERROR_BAD_URL(-19, "Bad URL"),
	ZIXI_ERROR_FILE_LOCAL(-20, "Error in local file"),
	ZIXI_ERROR_FILE_REMOTE(-21, "Error in remote file"),
	ZIXI_WARNING_REMOTE_FILE_EXISTS(-22, "Remote file can not be written without overwrite permissions");
	
	private int mCode;
	private String mDescription;
	
	ZixiErrors(int code, String description) {
		mCode = code;
		mDescription = description;
	}
	
	/**
	 * @return description
	 */
	String getDescription() {
		return mDescription;
	}
	
	/**
	 * An id for the enum and also the code from the original sdk
	 * @return this enum integer id
	 */
	public int getCode() {
		return mCode;
	}

	/**
	 * Translates an sdk error code to its description. The enum values are ordered so that the code negated is the index.
	 * @return the description, or null if the code is not in the enum list
	 */
	public static String getDescriptionFromId(int id) {
		String ret = null;

		// The index works only because constants are declared with codes 0, -1, -2 and onward,
		// with no gaps, so code -n sits at ordinal n. For example, -7 gives values()[7],
		// "Authorization failed". Inserting or reordering constants breaks this. Codes outside 0
		// to -22 return null.
		if ((id >= ZIXI_WARNING_REMOTE_FILE_EXISTS.getCode()) && (id <= ZIXI_ERROR_OK.getCode())) {
			ret = ZixiErrors.values()[-1*id].getDescription();
		}

		return ret;
	}
}
