/*
 * Parses one edify statement into a tree of FuncExpression nodes and ValueExpression leaves in a
 * single left-to-right pass over its characters. At '(' a function call is pushed on a stack local
 * to the call, and at ',' or ')' a finished call is attached to the function below it. The infix
 * operators '+', '==', '!=' and '||' take whatever is on top of the stack as their left operand.
 * At ';' the stack is folded until the functions waiting below the top have their arguments, and a
 * tree is returned only if exactly one node is left. Nodes come from FunctonFactory, and nothing
 * is evaluated here.
 */
package com.valberen.sau.patch.edify;

import com.valberen.sau.patch.edify.func.FunctonFactory;

import java.util.Stack;

public class Edify {
    /**
     * Static lock taken by each stack helper; parse itself takes none, and its stack is local to
     * each call.
     */
    private static Object sStackObj = new Object();

    /**
     * Turns pending text into a value and offers it to the function on top of the stack. If that
     * function already has all its arguments, the value is returned for the caller to place;
     * otherwise it is added to that function and null is returned. Blank text always yields null,
     * and an empty stack throws.
     */
    private static Expression checkLastFunction(String argv, Stack stack) throws EdifyException {
        synchronized (sStackObj) {
            if (stack.size() == 0)
                throw new EdifyException("incorrect function");

            Expression argvExp = null;
            argv = argv.trim();
            if (argv.length() > 0)
                argvExp = new ValueExpression(argv);

            FuncExpression argumentExp = (FuncExpression) stack.get(stack.size() - 1);
            // Can throw when the top function already holds more arguments than it needs.
            if (argumentExp.argumentSizeOk()) {
                return  argvExp;
            }

            if (argvExp != null) {
                argumentExp.addArgument(argvExp);
            }
        }

        return  null;
    }

    /**
     * Maps the character after a backslash inside quotes; only \\, \", t, n and b are accepted.
     */
    private static char getEscapeChar(char c) throws EdifyException {
        switch(c) {
            case '\\':
                return '\\';
            case '"':
                  return '\"';
            case 't':
                return '\t';
            case 'n':
                return '\n';
            case 'b':
                return '\b';
            default:
                throw new EdifyException("incorrect escape character: " + c);
        }
    }

    /**
     * Gets the left operand of '+'. Non-blank pending text becomes a value; otherwise the top of
     * the stack is popped, e.g. the finished getprop call in getprop("a") + "b".
     */
    private static Expression getLastExpression(String argv, Stack stack)
            throws EdifyException {
        synchronized (sStackObj) {
            String lastArg = argv.trim();
            if (lastArg.length() <= 0) {
                // With blank text this only throws on an empty stack and changes nothing.
                checkLastFunction("", stack);
                if (!stack.empty()) {
                    return (Expression) stack.pop();
                }
            } else {
                return new ValueExpression(lastArg);
            }
        }

        return null;
    }

    /**
     * Builds a binary operator node. Its left operand is the pending text if the top function is
     * already complete; otherwise the top of the stack is popped. The operator is then pushed so
     * that its right operand can be added later. Example: in getprop("x") == "y", getprop is
     * complete and no text is pending, so getprop is popped into "==" and "y" is added at ';'.
     */
    private static void newjoinFunction(String funcName, String argvExp, Stack stack)
            throws EdifyException {
        synchronized (sStackObj) {
            Expression argument  = checkLastFunction(argvExp, stack);
            FuncExpression funcExp = FunctonFactory.makeFunction(funcName);
            if (funcExp == null)
                throw new EdifyException("makeFunction is null!");

            if (argument != null) {
                funcExp.addArgument(argument);
            } else {
                funcExp.addArgument((Expression)stack.pop());
            }

            stack.add(funcExp);
        }
    }

    /**
     * Folds the stack from the top. While the function just below the top still lacks arguments,
     * or takes a variable count, the top node is popped into it and the check repeats. Example:
     * with stack [f, g], where f needs one argument and holds none, g becomes f's argument,
     * leaving [f].
     */
    private static void checkLastFunction2(Stack stack) throws EdifyException {
        synchronized (sStackObj) {
            if (stack.size() == 0) {
                throw new EdifyException("incorrect function");
            }

            if (stack.size() > 1) {
                FuncExpression funcExp = (FuncExpression) stack.get(stack.size() - 2);
                if (!funcExp.argumentSizeOk() || funcExp.getArgumentNeeded() < 0) {
                    funcExp.addArgument((Expression) stack.pop());
                    checkLastFunction2(stack);
                }
            }

            return;
        }
    }

    /**
     * Returns the root node, or null when a call names an empty or unknown function or the stack
     * does not reduce to one node; bad quoting, escapes or operators throw EdifyException.
     */
    public static Expression parse(String line) throws EdifyException {
        if (!line.endsWith(";"))
            throw new EdifyException("incorrect line");

        int lineLen = line.length();
        Stack stack = new Stack();
        char c;
        String argv = "";

        // True between double quotes, where delimiters and operators count as literal text.
        boolean bQuotation = false;
        for (int i = 0; i < lineLen; ++i) {
            c = line.charAt(i);

            if (c == '\\') {
                if ((bQuotation)) {
                    // Since the line ends with ';', a next character always exists. An escaped
                    // quote is appended without toggling the quote state.
                    ++i;
                    c = line.charAt(i);
                    argv += getEscapeChar(c);
                } else
                    throw new EdifyException("incorrect escape character position");
                continue;
            }

            // An opening quote must start a fresh token, so abc"x" is rejected. The quotes stay in
            // the token, and ValueExpression strips them on eval.
            if (c == '\"') {
                if (!bQuotation) {
                    argv = argv.trim();
                }
                if ((bQuotation && !argv.startsWith("\"")) || (!bQuotation && argv.length() != 0)) {
                    System.out.println(bQuotation + "," + argv + "," + i);
                    throw new EdifyException("incorrect quotation character position");
                }
                bQuotation = !bQuotation;
                argv += c;
                continue;
            }

            if ((!bQuotation)) {
                if (c == '(') {
                    String funcName = argv.trim();
                    if (funcName.length() <= 0) {
                        return null;
                    }

                    FuncExpression funcExp = FunctonFactory.makeFunction(funcName);
                    if (funcExp != null) {
                        stack.push(funcExp);
                        argv = "";
                        continue;
                    } else {
                        return null;
                    }
                } else if (c == ',' || c == ')') {
                    int stackSize = stack.size();
                    String argumentExp = argv.trim();
                    if (argumentExp.length() > 0) {
                        if (stackSize < 1) {
                            throw new EdifyException("parmeter error: " + argumentExp);
                        } else {
                            FuncExpression funcExp = (FuncExpression) stack.get(stack.size() - 1);
                            funcExp.addArgument(argumentExp);
                        }
                    } else {
                        if (stackSize < 2) {
                            throw new EdifyException("parameter error, pos=" + i);
                        }
                        FuncExpression newFuncExp = (FuncExpression) stack.pop();
                        // After the pop, index stackSize - 2 is the new top.
                        FuncExpression lastFuncExp = (FuncExpression) stack.get(stackSize - 2);
                        lastFuncExp.addArgument(newFuncExp);
                    }

                    argv = "";
                    continue;
                } else if (c == '+') {
                    FuncExpression plusExp = null;
                    Expression argument = getLastExpression(argv, stack);
                    int stackSize = stack.size();
                    if (stackSize > 0) {
                        plusExp = (FuncExpression) stack.get(stackSize - 1);
                        if (!plusExp.getFuncName().equals("+")) {
                            plusExp = null;
                        }
                    }

                    if (plusExp != null) {
                        plusExp.addArgument(argument);
                    } else {
                        plusExp = FunctonFactory.makeFunction("+");
                        if (plusExp == null) {
                            throw new EdifyException("makeFunction return null");
                        }
                        plusExp.addArgument(argument);
                        stack.add(plusExp);
                    }
                    argv = "";
                } else if (c == '=') {
                    // The ';' at the end guarantees a next character, and it must complete "==";
                    // "!=" and "||" below are handled the same way.
                    ++i;
                    if ('=' != line.charAt(i)) {
                        throw new EdifyException("unkown expression: =" + line.charAt(i));
                    }

                    newjoinFunction("==", argv, stack);
                    argv = "";
                } else if (c == '!') {
                    ++i;
                    if ('=' != line.charAt(i)) {
                        throw new EdifyException("unkown expression: !" + line.charAt(i));
                    }

                    newjoinFunction("!=", argv, stack);
                    argv = "";
                } else if (c == '|') {
                    ++i;
                    if ('|' != line.charAt(i)) {
                        throw new EdifyException("unkown expression: |" + line.charAt(i));
                    }

                    newjoinFunction("||", argv, stack);
                    argv = "";
                } else if (c == ';') {
                    Expression lastExp = checkLastFunction(argv, stack);
                    if (lastExp != null) {
                        throw new EdifyException("error express before ; character");
                    }
                    checkLastFunction2(stack);
                    continue;
                } else {
                    argv += c;
                }
            } else {
                argv += c;
            }
        }

        // An empty stack or more than one remaining node gives null.
        if (stack.size() == 1) {
            return (Expression) stack.get(0);
        }

        return null;
    }
}
