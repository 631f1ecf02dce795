/*
 * A TextInputLayout that reads an empty-text message, an invalid-text message and a regex from its
 * XML attributes, and checks its EditText on demand. validate sets the empty message when there is
 * no text. Otherwise it returns a custom Validator's answer if one is set, or else whether the
 * whole text matches the regex. A watcher attached in onFinishInflate clears the error once the
 * text is non-empty. The constructors also set the normal typeface on the edit text and, by
 * reflection on support-library fields, on the hint paint and the error view.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class ValidatorTextInputLayout extends TextInputLayout {

    /**
     * When set, this replaces the regex check for non-empty text.
     */
    public interface Validator {
        boolean validate(String text);
    }

    private String emptyErrMsg = "";
    private String invalidErrMsg = "";
    /**
     * Default pattern. matches() needs the whole text to match, and without DOTALL it fails on
     * text containing a line break.
     */
    private String regexPatteren = "(.*?)";
    private Validator validator;

    public ValidatorTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareView(attrs);
        initFont(context);
    }

    public ValidatorTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareView(attrs);
        initFont(context);
    }

    private void initFont(Context context) {
        EditText editText = getEditText();
        // This is null while the constructor runs during XML inflation, since children are added
        // afterwards.
        if (editText!=null)
            editText.setTypeface(Utils.getTypefaceNormal(context));

        // apply the font to the hint and error views through the support library's private fields
        try {
            // If a field is missing or has an unexpected type, the catch below ends the method and
            // the remaining typefaces keep their defaults.
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object mCollapsingTextHelper = collapsingTextHelperField.get(this);

            Field textPaintField = mCollapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintField.setAccessible(true);
            TextPaint mTextPaint = (TextPaint) textPaintField.get(mCollapsingTextHelper);
            mTextPaint.setTypeface(Utils.getTypefaceNormal(context));


            Field errorViewField = TextInputLayout.class.getDeclaredField("mErrorView");
            errorViewField.setAccessible(true);
            TextView mErrorView = (TextView) errorViewField.get(this);
            mErrorView.setTypeface(Utils.getTypefaceNormal(context));

        } catch (Exception e) {

        }
    }

    private void prepareView(AttributeSet attrs) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ValidatorTextInputLayout, 0, 0);
        String emptyMessage = typedArray.getString(R.styleable.ValidatorTextInputLayout_validatorEmptyMessage);
        String invalidMessage = typedArray.getString(R.styleable.ValidatorTextInputLayout_validatorInvalidMessage);
        String regex = typedArray.getString(R.styleable.ValidatorTextInputLayout_validatorRegex);

        // Attributes absent from the XML come back null, leaving the defaults above.
        if (emptyMessage != null)
            emptyErrMsg = emptyMessage;

        if (invalidMessage != null)
            invalidErrMsg = invalidMessage;

        if (regex != null)
            regexPatteren = regex;

        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist by this point, so the edit text is taken to be present here.
        getEditText().addTextChangedListener(new ValidateTextWatcher());
    }

    public boolean validate() {
        boolean result = false;
        if (getEditText().getText().length() == 0) {
            setError(emptyErrMsg);
        } else {
            if (validator == null) {
                // The pattern is compiled on every call. Example: with the regex "\\d+", "123"
                // returns true and "12a" returns false.
                result = Pattern.compile(regexPatteren).matcher(getEditText().getText().toString()).matches();
            } else {
                result = validator.validate(getEditText().getText().toString());
            }
        }
        return result;
    }

    /**
     * Passing null makes validate fall back to the regex check.
     */
    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    private class ValidateTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Erasing all the text leaves the current error state unchanged.
            if (!TextUtils.isEmpty(s)) {
                setError(null);
                setErrorEnabled(false);
            }
        }

    }
}
