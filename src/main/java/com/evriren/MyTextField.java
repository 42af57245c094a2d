/*
 * Shows a native text field for the engine and reports the entered text back to it. The
 * constructor registers the instance as the single current field and sets its size, input type,
 * length limit and editor action. finishEditing is the one exit path: it posts the text to the
 * game thread when a listener id is set, hides the keyboard and detaches the view. removeForced
 * lets other code end the current field without notifying the listener.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

class MyTextField extends EditText {
    public MyTextField(Context context, Typeface pTypeface, int pFontSize, int pMaxSymbols, String pOldText, int pTextColor, int pListener, int pInputType, boolean pCenterText, boolean pPassword, boolean pDoesNotAutoCompleteAndAutoCorrect) {
        super(context);
        msCurrentTextField = this;

        setText(pOldText);
        mNativeListener = pListener;

        // Adjust font size
        float sizeScale = 1.0f;
        DisplayMetrics dm = new DisplayMetrics();
        AMTActivity.get().getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_DEFAULT:
                sizeScale = 1.0f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                sizeScale = 160.0f / 240.0f;
                break;
            case DisplayMetrics.DENSITY_LOW:
                sizeScale = 160.0f / 120.0f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                sizeScale = 160.0f / 320.0f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                sizeScale = 160.0f / 480.0f;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                sizeScale = 160.0f / 640.0f;
                break;
            default:
                sizeScale = 160.0f / dm.densityDpi;
                break;
        }

        setTextColor(pTextColor);
        setTextSize(pFontSize * sizeScale);

        // Codes 0 to 4 select plain text, number, email, password and URI; any other code leaves
        // the default input type.
        if (pInputType == 0) {
            setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (pInputType == 1) {
            setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (pInputType == 2) {
            setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (pInputType == 3) {
            setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (pInputType == 4) {
            setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        if (pCenterText) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (pDoesNotAutoCompleteAndAutoCorrect) {
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // A password field hides what is typed, whatever the input type code.
        if (pPassword) {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // A limit of zero or less means no length filter; otherwise input is cut off at
        // pMaxSymbols characters.
        if (pMaxSymbols > 0) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(pMaxSymbols);
            setFilters(fArray);
        }

        if (pTypeface != null) {
            setTypeface(pTypeface);
        }

        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
        setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int pActionId, KeyEvent event) {
                // Done, Next or a hardware Enter finishes editing with the event raised; every
                // other action returns false and falls through to default handling.
                if ((pActionId == EditorInfo.IME_ACTION_DONE) || (pActionId == EditorInfo.IME_ACTION_NEXT) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    finishEditing(true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Zeroing the listener first makes finishEditing skip the game-thread callback. Returns false
     * when no field is active.
     */
    public static boolean removeForced() {
        if (msCurrentTextField != null) {
            msCurrentTextField.mNativeListener = 0;
            msCurrentTextField.finishEditing(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Releasing Back ends editing without raising the event, and returning false lets the key
        // continue on its way; other keys go on to the input method.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finishEditing(false);
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        } 
    }

    /**
     * The text is read now, on the calling thread, but the listener id is read later, when the
     * runnable runs on the game thread. The view must still have a parent, because it removes
     * itself; afterwards msCurrentTextField stays null until a new field is built.
     */
    public void finishEditing(boolean pRaiseEvent) {
        final String text = getText().toString();

        final boolean raiseEvent = pRaiseEvent;

        if (mNativeListener != 0) {
            AMTActivity.get().runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onTextEntered(text, MyTextField.this.mNativeListener, raiseEvent);
                }
            });
        }

        InputMethodManager imm = (InputMethodManager) AMTActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(AMTActivity.get().getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        setFocusable(false);
        setOnEditorActionListener(null);
        setVisibility(INVISIBLE);
        ((ViewGroup)getParent()).removeView(this);
        msCurrentTextField = null;
    }

    /**
     * Only one field is current at a time; a new instance overwrites this reference.
     */
    static MyTextField msCurrentTextField;

    int mNativeListener;
}
