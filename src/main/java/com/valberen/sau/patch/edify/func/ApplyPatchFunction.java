/*
 * Calls ApplyPatch.applyPatch with six arguments: a source path, a target name or "-", three
 * values passed through unchanged, and the patch file name. Paths come from PatchParser: the
 * output goes to the update path under the target's base name, and the patch file is taken from
 * the temp path. A nonzero result is retried once with a source copy in the work directory's temp
 * folder. On success, PatchZip removes the patch entry and creates an entry for the source, and
 * TRUE is returned.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.ApplyPatch;
import com.valberen.sau.patch.PatchParser;
import com.valberen.sau.patch.PatchZip;
import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

import d4.FileUtils;
import d4.Logger;

public class ApplyPatchFunction extends FuncExpression {
	private static final String TAG = "ApplyPatchFunction";

	private static final int PATCH_FUNCTION_NUM = 6;
	private static final int ARUGUMENT_SIZE = 6;

	public ApplyPatchFunction(String funcName) {
		super(funcName);
	}

	public int getArgumentNeeded() {
		return ARUGUMENT_SIZE;
	}

	public String eval() throws EdifyException {
		if (getArgumentSize() != PATCH_FUNCTION_NUM)
			throw new EdifyException(Expression.ERR_ARGUMENT);

		String arg0 = ((Expression) args.get(0)).eval();
		String arg1 = ((Expression) args.get(1)).eval();
		String arg2 = ((Expression) args.get(2)).eval();
		String arg3 = ((Expression) args.get(3)).eval();
		String arg4 = ((Expression) args.get(4)).eval();
		String arg5 = ((Expression) args.get(5)).eval();

		// The source must be an absolute path or start with "EMMC:"; anything else, including
		// null, throws.
		if (arg0 == null
				|| !(arg0.startsWith("/") || arg0
						.startsWith("EMMC:")))
			throw new EdifyException(Expression.ERR_ARGUMENT);

		int result;

		int pos;
		PatchParser patchParser = PatchParser.getInstance();
		String updatePath = patchParser.getUpdatePath();
		String target;
		// "-" keeps the source's base name, e.g. "/system/lib/x.so" gives updatePath + "x.so".
		if ("-".equals(arg1)) {
			pos = arg0.lastIndexOf('/');
			target = updatePath + arg0.substring(pos + 1);
		} else {
			pos = arg1.lastIndexOf('/');
			target = updatePath + arg1.substring(pos + 1);
		}

		String patchTempFile = patchParser.getTempPath()
				+ arg5.substring(arg5.lastIndexOf('/') + 1);
		ApplyPatch app = new ApplyPatch();
		String srcFile = arg0;
		// For "EMMC:" sources, the second colon field names the file. Both the input in the temp
		// path and the output use its base name, replacing the target chosen above.
		if (arg0.startsWith("EMMC:")) {
			String[] value = arg0.split("\\:");
			srcFile = patchParser.getTempPath()
					+ value[1].substring(value[1].lastIndexOf('/') + 1);
			target = updatePath + value[1].substring(value[1].lastIndexOf('/') + 1);

		}
		result = app.applyPatch(srcFile, target, arg2, arg3, arg4,
				patchTempFile);

		boolean inputOrigin = false;
		if (result != 0) {
			// retry with the copy of the source file kept in the work dir
			inputOrigin = true;
			String sourceArg = ((Expression) args.get(0)).eval();
			if (sourceArg.startsWith("EMMC:"))
				sourceArg = sourceArg.split("\\:")[1];
			// substring(pos) keeps the '/', so the retry source is workDir + "/temp/" + "/x.so".
			pos = sourceArg.lastIndexOf('/');
			if (null == FileUtils.getWorkDir()) {
				Logger.error("C", TAG, "forbidden Dir");
				return Expression.FALSE;
			}
			String sourceFile = FileUtils.getWorkDir().getAbsolutePath()
					+ "/temp/" + sourceArg.substring(pos);
			result = app.applyPatch(sourceFile, target, arg2, arg3, arg4,
					patchTempFile);

		}

		if (result == 0) {
			PatchZip mPatchZip = PatchZip.getInstance();
			mPatchZip.removeEntry(arg5);
			// The new entry's name depends on the path taken. After a retry it is arg0 without its
			// first character. For a source in the temp path it is the patch base name minus its
			// last two characters, e.g. "x.so.p" gives "x.so". Otherwise it is the source path
			// without its leading '/'.
			if (inputOrigin == true) {
				mPatchZip.createEntry(((Expression) args.get(0)).eval().substring(1),
						target);
			} else {
				if (srcFile.startsWith(patchParser.getTempPath())) {
					mPatchZip.createEntry(patchTempFile.substring(
							patchTempFile.lastIndexOf('/') + 1,
							patchTempFile.length() - 2), target);
				} else {
					mPatchZip.createEntry(srcFile.substring(1), target);
				}
			}
		}

		if (result == 0)
			return Expression.TRUE;
		else
			return Expression.FALSE;
	}

}
