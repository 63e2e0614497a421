/*
 * A full-screen, title-less loading dialog that is not cancelable by default and swallows taps on
 * its content. newInstance stores the message in the arguments. setText shows text on the view if
 * the view exists and otherwise queues it for onCreateView. onViewCreated finally applies the
 * argument message.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;

public class LoadingDialogFragment extends DialogFragment {

    DialogInterface.OnCancelListener mListener;
    TextView mText;
    String mTextToSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Transparent);
        
        // default to non-cancelable
        setCancelable(false);
        // Any text queued through setText before onCreate is discarded here.
        mTextToSet = null;
    }

    public static LoadingDialogFragment newInstance(Context context, CharSequence text) {
        Bundle bundle = new Bundle();
        // A null or empty message is replaced by the loading string resource.
        bundle.putCharSequence("loading_text",
                TextUtils.isEmpty(text) ? context.getText(R.string.loading) : text);

        // Fragment.instantiate creates the fragment through its no-argument constructor and
        // attaches the bundle as its arguments.
        return (LoadingDialogFragment) Fragment.instantiate(context,
                LoadingDialogFragment.class.getName(), bundle);
    }

    public void setOnCancelledListener(DialogInterface.OnCancelListener cancelled) {
        mListener = cancelled;
    }

    /**
     * While the default non-cancelable setting holds, back presses and outside touches do not
     * cancel, so this listener runs only after setCancelable(true) or an explicit cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onCancel(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_fullscreen, container, false);
        mText = (TextView) view.findViewById(R.id.loading_text);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do nothing, this prevents dismissal
            }
        });
        // Applies text queued before the view existed, then clears the queue.
        setText(mTextToSet);
        mTextToSet = null;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so this argument text replaces any queued text applied there.
        CharSequence loadingText = getArguments().getCharSequence("loading_text");
        setText(loadingText);
    }

    public void setText(CharSequence text) {
        // Null is ignored. Empty text hides the text view, or clears the queue when there is no
        // view yet. Queued text is stored through toString, so any spans are lost.
        if (text != null) {
            if (mText != null) {
                if (TextUtils.isEmpty(text)) {
                    mText.setVisibility(View.GONE);
                }
                else {
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(text);
                }
            }
            else {
                if (TextUtils.isEmpty(text)) {
                    mTextToSet = null;
                }
                else {
                    mTextToSet = text.toString();
                }
            }
        }
    }
}
