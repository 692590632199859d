/*
 * A confirmation dialog with one message and two buttons, built through its Builder. create
 * inflates the layout, sets the message and button texts, and wires each button's click to the
 * given listener or to dismiss. It also stores the layout so the dialog can play an enter
 * animation each time it starts.
 */
package com.seltara.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.seltara.R;

/**
 * 统一样式的确认对话框：一条提示，取消和确定两个按钮
 */
public class UnifyDialog extends Dialog {

    /**
     * Set only by Builder.create; onStart needs it, so dialogs must come from the builder.
     */
    private View contentView;

    public UnifyDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the enter animation plays each time the dialog is shown.
        contentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_enter));
    }

    /**
     * Collects the message, button texts and listeners; the setters return the builder for
     * chaining, and nothing is applied until create.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public UnifyDialog create() {
            final UnifyDialog dialog = new UnifyDialog(context, R.style.unifyDialog);
            // Inflated without a parent, so this view becomes the root of the dialog's content.
            View layout = LayoutInflater.from(context).inflate(R.layout.unifydialog, null);
            ((TextView) layout.findViewById(R.id.dialog_titleTv)).setText(message);
            // The confirm view is bound as BUTTON_POSITIVE and the cancel view as BUTTON_NEGATIVE,
            // so listeners can tell them apart by which.
            bind(dialog, (TextView) layout.findViewById(R.id.dialog_confirmTv), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (TextView) layout.findViewById(R.id.dialog_cancleTv), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.contentView = layout;
            dialog.setContentView(layout);
            return dialog;
        }

        private void bind(final UnifyDialog dialog, TextView button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener, closing the dialog is left to that listener; a button with
                    // no listener just dismisses.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
