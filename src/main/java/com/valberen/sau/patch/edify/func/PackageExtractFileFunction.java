/*
 * Passes its single argument as the entry name, a temp-path file named after its base name (e.g.
 * "a/b.img" gives tempPath + "b.img") and PatchParser's zip file to
 * PatchUtil.getZipRelativeToFile. It returns the argument itself, not the temp path.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.PatchParser;
import com.valberen.sau.patch.PatchUtil;
import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

public class PackageExtractFileFunction extends FuncExpression {

	public PackageExtractFileFunction(String funcExp) {
		super(funcExp);
	}

	@Override
	public int getArgumentNeeded() {
		return 1;
	}

	@Override
	public String eval() throws EdifyException {
		// Exactly one argument is accepted; any other count throws ERR_ARGUMENT.
		if (getArgumentSize() != 1)
			throw new EdifyException(Expression.ERR_ARGUMENT);

		String arg0 = ((Expression) args.get(0)).eval();
		PatchParser mPatchParser = PatchParser.getInstance();

		int pos = arg0.lastIndexOf('/');
		String tempFileName = mPatchParser.getTempPath() + arg0.substring(pos + 1);

		PatchUtil.getZipRelativeToFile(tempFileName, arg0, mPatchParser.getZipFile());

		return arg0;
	}
}
