/*
 * JNI bindings for patching, hashing, encryption and package checks. Every method is native except
 * verifyRepackedPackage, which forwards its path to the private native so callers such as
 * PatchUtil get a plain public method.
 */
package com.valberen.sau.patch;

public class ApplyPatch {

	private native int native_verify_repacked_package(String zipPackagePath);

	// Natives of the absent JNI library; 0 means success (for checkSha: the hash matches).
	public native int checkSha(String file, String sha1, String sha1b);

	public native int applyPatch(String src, String target, String targetSha1, String targetSize, String patchSha1, String patchFile);

	public native int aesDecryptFile(String in, String out);

	public native int aesEncryptFile(String in, String out);

	public native int excuteEncryptCode(String zip);

	public native int verifyEncryptedPackage(String path);

	public int verifyRepackedPackage(String zipPackagePath) {
		return native_verify_repacked_package(zipPackagePath);
	}

}
