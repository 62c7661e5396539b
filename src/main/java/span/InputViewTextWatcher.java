/*
 * Reacts to text edits for several input widgets, chosen by kind. Kind 0 keeps a counter and
 * length limit for a COUICardMultiInputView, kind 1 feeds entered characters into a
 * COUICodeInputView's list c, kind 2 forwards focus to a COUIEditText, and kind 3 records field
 * height and text width in a ProgressHolder. Any other kind formats numbers and keeps a counter
 * for a COUIInputView. Each callback casts target to the type its kind expects. Several branches
 * call setText on the watched field, which runs these callbacks again.
 */
package span;

import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;

import com.garberex.appcompat.edittext.COUICardMultiInputView;
import com.garberex.appcompat.edittext.COUICardSingleInputView;
import com.garberex.appcompat.edittext.COUICodeInputView;
import com.garberex.appcompat.edittext.COUIEditText;
import com.garberex.appcompat.edittext.COUIInputView;
import com.garberex.appcompat.input.COUILockScreenPwdInputLayout;
import com.garberex.appcompat.input.COUILockScreenPwdInputView;
import com.oplus.sau.R;

import app.crypto.util.SauUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class InputViewTextWatcher implements TextWatcher {

    public final int kind;
    public final Object target;

    public InputViewTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
        switch(this.kind) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                ProgressHolder holder = (ProgressHolder)this.target;
                // Only a call made while t is at or below 0 stores the height of field a, so later
                // edits keep that first value.
                if(holder.t <= 0f) {
                    holder.t = (float)holder.a.getHeight();
                    return;
                }

                break;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Kinds 0 to 3 do nothing here; any other kind's target is a COUIInputView.
        switch(this.kind) {
            case 0: case 1: case 2: case 3:
                return;
            default: {
                COUIInputView inputView = (COUIInputView)this.target;
                // Formatting runs only for a COUICardSingleInputView with flag t set and a default
                // locale language of zh.
                if(inputView instanceof COUICardSingleInputView && inputView.t && Locale.getDefault().getLanguage().equals("zh")) {
                    // A holds the last text seen. The setText calls below re-enter this method
                    // with the same string, and that call returns here instead of formatting
                    // again.
                    if(inputView.A != null && inputView.A.equals(sequence.toString())) {
                        return;
                    }

                    inputView.A = sequence.toString();
                    boolean match = sequence.length() > 0 && Pattern.matches("^((13[0-9])|(14[5,7])|(15[0-3,5-9])|(17[0,3,5-8])|(18[0-9])|(147))\\d{8}$", sequence);  // 手机号码
                    boolean match2 = sequence.length() > 0 && Pattern.matches("^([1-9]{1})(\\d{14}|\\d{15}|\\d{16}|\\d{17}|\\d{18})$", sequence);  // 15 至 19 位数字号码
                    if(match || match2) {
                        inputView.z = sequence.toString();
                        SpannableString spanStr = new SpannableString(sequence);
                        // There is one span per full group of four characters: an 11-digit match
                        // gets spans at indexes 2 and 6, and a 16-digit match2 gets them at 3, 7,
                        // 11 and 15.
                        int iIconNums = spanStr.length() / 4;
                        for(int i = 0; i < iIconNums; i++) {
                            if(match) {
                                spanStr.setSpan(new PaddedTextSpan(), (i + 1) * 4 - 2, (i + 1) * 4 - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            else {
                                spanStr.setSpan(new PaddedTextSpan(), (i + 1) * 4 - 1, (i + 1) * 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // The caret position is saved and then clamped to the new length, so it
                        // stays where it was after the text is replaced.
                        int whichSelection = inputView.f.getSelectionStart();
                        inputView.f.setText(spanStr);
                        inputView.f.setSelection(Math.min(whichSelection, inputView.f.getText().length()));
                    }
                    else if(inputView.z != null) {
                        String ctext = String.valueOf(sequence);
                        int whichSelection = inputView.f.getSelectionStart();
                        inputView.f.setText(ctext);
                        inputView.f.setSelection(Math.min(whichSelection, inputView.f.getText().length()));
                        inputView.z = null;
                    }
                }

                return;
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch(this.kind) {
            case 0: {
                int len = editable.length();
                COUICardMultiInputView multiInputView = (COUICardMultiInputView)this.target;
                // Below the limit d, the counter shows len/d, any pending k is removed, and the
                // neutral color returns if i was set; for example, 40 characters with d = 100 show
                // 40/100.
                if(len < multiInputView.d) {
                    multiInputView.c.setText(len + "/" + multiInputView.d);
                    if(multiInputView.i) {
                        COUICardMultiInputView.a(multiInputView, multiInputView.h, SauUtils.getThemeColor(R.attr.couiColorHintNeutral, multiInputView.getContext()));
                        multiInputView.a.removeCallbacks(multiInputView.k);
                    }

                    multiInputView.i = false;
                }
                else {
                    multiInputView.c.setText(multiInputView.d + "/" + multiInputView.d);
                    // Over the limit, the text is cut to d characters. That setText re-enters this
                    // watcher with exactly d characters, which takes this branch again and reposts
                    // k one second out.
                    if(len > multiInputView.d) {
                        multiInputView.a.setText(editable.subSequence(0, multiInputView.d));
                    }

                    COUICardMultiInputView.a(multiInputView, multiInputView.h, SauUtils.getThemeColor(R.attr.couiColorError, multiInputView.getContext()));
                    multiInputView.a.removeCallbacks(multiInputView.k);
                    multiInputView.a.postDelayed(multiInputView.k, 1000L);
                    multiInputView.i = true;
                }
                return;
            }
            case 1: {
                if(editable != null && editable.length() > 0) {
                    final COUICodeInputView codeInputView = (COUICodeInputView)this.target;
                    // Clearing the field leaves it empty for the next character, and the re-entry
                    // with empty text stops at the length check above.
                    codeInputView.d.setText("");
                    // Nothing is added once c holds a items, but COUICodeInputView.a still runs.
                    if(codeInputView.c.size() < codeInputView.a) {
                        String code = editable.toString().trim();
                        // Several characters at once replace c: with a = 4, "123456" is cut to
                        // "1234" and split into 1, 2, 3 and 4. Splitting on an empty pattern
                        // yields no leading empty item.
                        if(code.length() > 1) {
                            if(code.length() > codeInputView.a) {
                                code = code.substring(0, codeInputView.a);
                            }

                            codeInputView.c = new ArrayList<>(Arrays.asList(code.split("")));
                        }
                        else {
                            codeInputView.c.add(code);
                        }
                    }

                    COUICodeInputView.a(codeInputView);
                    return;
                }

                return;
            }
            case 2: {
                COUIEditText editText = (COUIEditText)this.target;
                editText.i(editText.hasFocus());
                return;
            }
            case 3: {
                ProgressHolder holder = (ProgressHolder)this.target;
                // After holder.c is called with all flags false, s gets the width of the whole
                // text as measured by the field's paint.
                holder.c(false, false, false);
                COUIEditText editText = holder.a;
                CharSequence seq = editText.getText();
                int end = seq.length();
                TextPaint txtPaint = editText.getPaint();
                holder.s = txtPaint.measureText(seq, 0, end);
                return;
            }
        }

        // Only kinds other than 0 to 3 reach here, so the target is a COUIInputView.
        COUIInputView inputView = (COUIInputView)this.target;
        if(inputView.c && inputView.d > 0) {
            androidx.core.view.inputmethod.a_2 pwdInputHook = inputView.g;
            // When g is set, its b is treated as a COUILockScreenPwdInputLayout: if its view's
            // flag c is set, d(true) is called once the text reaches E characters and d(false)
            // below that, and text beyond b.d is cut.
            if(pwdInputHook != null) {
                COUILockScreenPwdInputLayout pwdLayout = (COUILockScreenPwdInputLayout)pwdInputHook.b;
                COUILockScreenPwdInputView targetV = pwdLayout.b;
                if(targetV.c) {
                    if(targetV.E <= editable.length()) {
                        pwdLayout.d(true);
                    }
                    else {
                        pwdLayout.d(false);
                    }

                    if(editable.length() > pwdLayout.b.d) {
                        pwdLayout.b.f.setText(editable.subSequence(0, pwdLayout.b.d));
                    }
                }
            }
            else if(editable.length() < inputView.d) {
                inputView.b.setText(editable.length() + "/" + inputView.d);
                inputView.b.setTextColor(SauUtils.getThemeColor(R.attr.couiColorHintNeutral, inputView.getContext()));
            }
            else {
                inputView.b.setText(inputView.d + "/" + inputView.d);
                inputView.b.setTextColor(SauUtils.getThemeColor(R.attr.couiColorError, inputView.getContext()));
                if(editable.length() > inputView.d) {
                    inputView.f.setText(editable.subSequence(0, inputView.d));
                }
            }
        }

        // Every edit that reaches here ends by passing the focus state to COUIInputView.a and
        // calling n(true).
        COUIInputView.a(inputView, inputView.hasFocus());
        inputView.n(true);
    }
}
