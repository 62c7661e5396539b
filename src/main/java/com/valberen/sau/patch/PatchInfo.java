/*
 * Mutable record of one patch job, passed by reference. PatchUtil.createPatchInfo builds it,
 * PatchRunnable fills in paths, status and reason, and the Handler that receives message 3002
 * reads the result. The constants name the job type, the three status values and the failure
 * reasons written into reason.
 */
package com.valberen.sau.patch;

public class PatchInfo {

	public static final int TYPE_PATCH = 0;
	public static final int TYPE_UPDATE = 1;

	/**
	 * 补丁合并成功，可以安装
	 */
	public static final int STATUS_PATCH_SUCCEED = 0;
	/**
	 * 未处理
	 */
	public static final int STATUS_PATCH_UNDO = 1;
	/**
	 * 补丁合并失败，不可以安装
	 */
	public static final int STATUS_PATCH_FAIL = 2;

	public static final String FAIL_REASON_BSPATCH_RETURN_ERROR = "bspatch return error";
	/**
	 * The three %s slots are filled by PatchRunnable with the patch, old APK and new APK paths,
	 * each joined to its computed MD5.
	 */
	public static final String FAIL_REASON_MD5_ALL_VERIFICATION = "[1223]md5_all verification fail. patch=%s, oldApk=%s, newApk=%s";

	public String packageName;
	/**
	 * PatchUtil.createNewApkFileName picks the .apk extension for 0, .apex for 1 and none for any
	 * other value.
	 */
	public int moduleType = 0;
	public int type; // TYPE_PATCH or TYPE_UPDATE
	public String patchFileName;//补丁包存放的路径
	public String originApkFileName; // set while do patch
	public String newApkFileName;    // set while do patch
	/**
	 * Expected MD5 of the merged output, compared case-insensitively with the MD5 of the new file.
	 */
	public String md5All;
	public int startType;

	//result
	public int status;

	public String reason;

	@Override
	public String toString() {
		return "pkgName=" + packageName +
		", moduleType=" + moduleType +
		", type=" + type +
		", patchFileName=" + patchFileName +
		", originApkFileName=" + originApkFileName +
		", newApkFileName=" + newApkFileName;
	}
}
