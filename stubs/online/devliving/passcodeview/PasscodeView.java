/*
 * Stand-in for online.devliving:passcodeview, which no registry serves: a digit field with only
 * what the app calls. Once a 4-digit PIN is typed, it hands the PIN to the listener.
 */
package online.devliving.passcodeview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PasscodeView extends EditText {
    private static final int DIGIT_COUNT = 4;
    private PasscodeEntryListener passcodeEntryListener;

    public interface PasscodeEntryListener {
        void onPasscodeEntered(String passcode);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGIT_COUNT)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == DIGIT_COUNT && passcodeEntryListener != null) {
                    passcodeEntryListener.onPasscodeEntered(s.toString());
                }
            }
        });
    }

    public void setPasscodeEntryListener(PasscodeEntryListener listener) {
        passcodeEntryListener = listener;
    }

    public void requestToShowKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clearText() {
        setText("");
    }
}
