package com.valberen.sau.patch;

public class ApplyPatch {

	private native int native_verify_repacked_package(String zipPackagePath);

	/**
	 * Native result 0 means the package passed; any other value counts as failure.
	 */
	public int verifyRepackedPackage(String zipPackagePath) {
		return native_verify_repacked_package(zipPackagePath);
	}

}
