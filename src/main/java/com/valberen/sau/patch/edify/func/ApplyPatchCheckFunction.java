/*
 * Runs ApplyPatch.checkSha and returns TRUE for a zero result and FALSE otherwise. Whether the
 * work directory's temp folder holds a check-script file decides the mode. If it does, only the
 * three-argument form is handled: the named zip entry is passed with the parser's private zip to
 * PatchUtil.getZipRelativeToFile, and the resulting temp file is checked. If it does not, the
 * one-argument form checks free space and then a file in the folder, while the three-argument form
 * checks the file in place and retries once from the folder.
 */
package com.valberen.sau.patch.edify.func;

import android.os.StatFs;

import com.valberen.sau.patch.ApplyPatch;
import com.valberen.sau.patch.PatchCheckParser;
import com.valberen.sau.patch.PatchUtil;
import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

import d4.FileUtils;
import d4.Logger;

import java.io.File;
import java.nio.file.attribute.PosixFilePermission;

public class ApplyPatchCheckFunction extends FuncExpression {
	private static final String TAG = "ApplyPatchCheckFunction";
	private static final int PATCH_CHECK_MIN_NUM = 1;
	private static final int PATCH_CHECK_MAX_NUM = 3;
	private static final int ARUGUMENT_SIZE = 3;

	public ApplyPatchCheckFunction(String funcName) {
		super(funcName);
	}

	/**
	 * Reports three even though eval also accepts a single argument.
	 */
	public int getArgumentNeeded() {
		return ARUGUMENT_SIZE;
	}

	public String eval() throws EdifyException {
		if (getArgumentSize() != 3 && getArgumentSize() != 1)
			throw new EdifyException(Expression.ERR_ARGUMENT);

		if (null == FileUtils.getWorkDir()) {
			Logger.error("C", TAG, "forbidden Dir");
			return Expression.FALSE;
		}
		String folder = FileUtils.getWorkDir().getAbsolutePath()
				+ "/temp/";
		String checkScriptFile = folder + "check-script";
		File powerddzFile = new File(checkScriptFile);

		if (powerddzFile.exists()) {
			// Only three arguments are handled in this mode; a single argument yields FALSE.
			if (3 == getArgumentSize()) {
				String arg0 = ((Expression) args.get(0)).eval();
				String arg1 = ((Expression) args.get(1)).eval();
				String arg2 = ((Expression) args.get(2)).eval();
				Logger.info(TAG, "arg0:" + arg0 + ", arg1:" + arg1 + ", arg2:"
						+ arg2);

				// Keeps only the base name, e.g. "/system/app/a.apk" gives temp/a.apk; the zip
				// entry name is arg0 without its first character.
				String tempFileName = folder
						+ arg0.substring(arg0.lastIndexOf('/') + 1);

				PatchCheckParser parser = PatchCheckParser.getInstance();
				if (parser == null)
					return Expression.FALSE;
				// Any failure here surfaces as EdifyException with the FAIL message.
				try {
					PatchUtil.getZipRelativeToFile(tempFileName,
							arg0.substring(1), parser.getPrivateZipFile());
				} catch (Exception e) {
					throw new EdifyException(Expression.FAIL);
				}

				int result;
				ApplyPatch app = new ApplyPatch();
				// arg1 is passed as both hash arguments; arg2 is only logged.
				result = app.checkSha(tempFileName, arg1, arg1);
				if (result == 0)
					return Expression.TRUE;
				else
					return Expression.FALSE;
			} else {
				return Expression.FALSE;
			}
		} else {
			if (1 == getArgumentSize()) {
				String arg0 = ((Expression) args.get(0)).eval();
				// Fields are read by position: "x:/d/f:100:h" gives value[1] "/d/f", value[2]
				// "100" as required bytes, and value[3] "h". Fewer than four fields throws
				// ArrayIndexOutOfBoundsException.
				String[] value = arg0.split("\\:");
				Logger.debug("C", "PatchParser", "str=" + arg0);

				int result;

				if (FileUtils.getWorkDir() == null) {
					Logger.error("C", "ApplyPatchCheckFunction", "forbidden Dir");
					return Expression.FALSE;
				}
				String absoluteFile = FileUtils.getWorkDir().getAbsolutePath();

				StatFs fs = new StatFs(absoluteFile);
				long blockSize = fs.getBlockSize();
				long blocks = fs.getAvailableBlocks();
				// Free bytes = available blocks × block size, e.g. 1000 × 4096 = 4096000. parseLong
				// throws NumberFormatException for non-numeric values or values beyond long range.
				long availableMem = (blocks * blockSize);
				if (availableMem < Long.parseLong(value[2])) {
					return Expression.FALSE;
				}

				ApplyPatch ap = new ApplyPatch();
				FileUtils.prepareDir("/sdcard/.OTA/temp");
				int ss = value[1].lastIndexOf('/');
				// The substring keeps the slash, so "/d/f" gives "/f" and the path is folder +
				// "/f".
				String newFileName = value[1].substring(ss);
				String tempFile = folder + newFileName;
				result = ap.checkSha(tempFile, value[3], value[3]);

				if (result == 0)
					return Expression.TRUE;
				else
					return Expression.FALSE;
			}
		}

		// Reached only with three arguments and no check-script file.
		String arg0 = ((Expression) args.get(0)).eval();
		String arg1 = ((Expression) args.get(1)).eval();
		String arg2 = ((Expression) args.get(2)).eval();

		int result;
		ApplyPatch app = new ApplyPatch();
		result = app.checkSha(arg0, arg1, arg2);
		// On a nonzero result, FileCopy.copy is given the source and the folder, owner read and
		// write permissions are set on folder plus the source's base name, and the check is
		// retried on that file.
		if (result != 0) {
			String stringCepy = ((Expression) args.get(0)).eval();

			FileUtils.prepareDir(folder);
			g3.FileCopy.copy(stringCepy, folder);
			String tempFile = folder + stringCepy.substring(stringCepy.lastIndexOf('/'));
			FileUtils.setPermissions(tempFile, PosixFilePermission.OWNER_READ,
					PosixFilePermission.OWNER_WRITE);

			Logger.debug(
					"C",
					"PatchParser",
					"arg0=" + tempFile + " arg1=" + arg1
							+ " arg2=" + arg2);

			result = app.checkSha(tempFile, arg1, arg2);

		}

		if (result == 0)
			return Expression.TRUE;
		else
			return Expression.FALSE;
	}
}
