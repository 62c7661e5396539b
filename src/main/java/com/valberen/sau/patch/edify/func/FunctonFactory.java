/*
 * Maps an edify function name to a new node of the class that handles it; "==" and "!=" share
 * EqualsFunction, which reads the name at eval. Unknown names return null, which parse turns into
 * a null result at '(' and an EdifyException for '+' and the comparison and '||' operators.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.edify.FuncExpression;

public class FunctonFactory {

	public static FuncExpression makeFunction(String funcName) {
	    if ("abort".equals(funcName)) {
	        return new AbortFunction(funcName);
	    } else if ("getprop".equals(funcName)) {
		return new GetpropFunction(funcName);
	    } else if ("apply_patch_check".equals(funcName)) {
		return new ApplyPatchCheckFunction(funcName);
	    } else if ("apply_patch".equals(funcName)) {
		return new ApplyPatchFunction(funcName);
	    } else if ("package_extract_file".equals(funcName)) {
		return new PackageExtractFileFunction(funcName);
	    } else if ("||".equals(funcName)) {
	        return new OrFunction(funcName);
	    } else if ("+".equals(funcName)) {
	        return new PlusFunction(funcName);
	    } else if ("==".equals(funcName) || "!=".equals(funcName)) {
	        return new EqualsFunction(funcName);
	    }

	    return null;
	}
}
