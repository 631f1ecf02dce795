/*
 * A RelativeLayout holding an inflated mobile-number field: an EditText inside a
 * ValidatorTextInputLayout, with getters for both and for the entered text. validate accepts 10
 * characters starting with 9 or 11 starting with 09. Otherwise it puts an invalid or empty message
 * on the input layout.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.utils.Utils;

public class MobileNumber extends RelativeLayout{

    EditText mobileNumber;
    ValidatorTextInputLayout inputLayout;

    public MobileNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareView(attrs, context);
    }

    public MobileNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareView(attrs, context);
    }

    private void prepareView(AttributeSet attrs, Context context) {
        // Inflated with attachToRoot false, so the returned root is the layout's own view and
        // findViewById searches within it; addView then attaches it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mobile_number, this, false);
        mobileNumber = (EditText) view.findViewById(R.id.number);
        inputLayout = (ValidatorTextInputLayout) view.findViewById(R.id.internal_inputLayout);
        inputLayout.setTypeface(Utils.getTypefaceNormal(context));
        addView(view);
    }

    public boolean validate(){
        // A passing check leaves any earlier error in place; the input layout's watcher removes it
        // once text is typed.
        boolean valid = false;

        // Example: "9121234567" and "09121234567" pass, while "912" fails with the invalid
        // message. Only the length and prefix are checked.
        if ((mobileNumber.getText().length() == 10 && mobileNumber.getText().toString().startsWith("9")) || (mobileNumber.getText().length() == 11 && mobileNumber.getText().toString().startsWith("09"))) {
            valid = true;
        } else {
            if (mobileNumber.getText().length() > 0) {
                inputLayout.setError(getContext().getString(R.string.mobile_number_invalid));
            } else {
                inputLayout.setError(getContext().getString(R.string.mobile_number_empty));
            }
        }

        return valid;
    }

    public EditText getEditText(){
        return mobileNumber;
    }

    public TextInputLayout getInputLayout(){
        return inputLayout;
    }

    public String getMobileNumber() {
        return mobileNumber.getText().toString();
    }
}
