package com.alvalio.scanitallpro.control.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;

/**
 * Builds a dialog from one fixed layout; each setter returns this builder so calls can be chained,
 * and getDialog() gives the dialog to show.
 */
public class CommonDialogBuilder {
    private Context context;
    private Dialog dialog;
    private TextView titleView, messageView;
    private TextView leftButton, rightButton;

    /**
     * Instantiates a new Common dialog builder.
     *
     * @param context the context
     */
    public CommonDialogBuilder(Context context) {
        this.context = context;
        // The check runs before the context is first used, so a null context fails here with a
        // clear message instead of inside Dialog.
        if (this.context == null) {
            throw new IllegalArgumentException("Context must be not null");
        }
        dialog = new Dialog(this.context);
        // The content view has to be set before the findViewById calls below, otherwise they find
        // nothing.
        dialog.setContentView(R.layout.dialog_builder_common);
        titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        messageView = (TextView) dialog.findViewById(R.id.tvMessage);
        leftButton = (TextView) dialog.findViewById(R.id.tvLeft);
        rightButton = (TextView) dialog.findViewById(R.id.tvRight);
    }

    /**
     * Gets the dialog.
     *
     * @return the dialog
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Sets title.
     *
     * @param resource the resource
     * @return this builder
     */
    public CommonDialogBuilder setTitle(int resource) {
        // String resources are resolved through the context given to the constructor.
        return setTitle(context.getString(resource));
    }

    /**
     * Sets left button.
     *
     * @param resource        the resource
     * @param onClickListener the on click listener
     * @return this builder
     */
    public CommonDialogBuilder setLeftButton(int resource, View.OnClickListener onClickListener) {
        return setLeftButton(context.getString(resource), onClickListener);
    }

    /**
     * Sets title.
     *
     * @param title the title
     * @return this builder
     */
    public CommonDialogBuilder setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    /**
     * Sets left button.
     *
     * @param title           the title
     * @param onClickListener the on click listener
     * @return this builder
     */
    public CommonDialogBuilder setLeftButton(String title, final View.OnClickListener onClickListener) {
        leftButton.setText(title);
        // The wrapper always dismisses the dialog after the caller's listener has run; a null
        // listener just dismisses.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    /**
     * Sets message.
     *
     * @param resource the resource
     * @return this builder
     */
    public CommonDialogBuilder setMessage(int resource) {
        return setMessage(context.getString(resource));
    }

    /**
     * Sets right button.
     *
     * @param resource        the resource
     * @param onClickListener the on click listener
     * @return this builder
     */
    public CommonDialogBuilder setRightButton(int resource, View.OnClickListener onClickListener) {
        return setRightButton(context.getString(resource), onClickListener);
    }

    /**
     * Sets message.
     *
     * @param text the text
     * @return this builder
     */
    public CommonDialogBuilder setMessage(String text) {
        messageView.setText(text);
        return this;
    }

    /**
     * Sets right button.
     *
     * @param title           the title
     * @param onClickListener the on click listener
     * @return this builder
     */
    public CommonDialogBuilder setRightButton(String title, final View.OnClickListener onClickListener) {
        rightButton.setText(title);
        // Same as the left button: the caller's listener, if any, runs first and the dialog is
        // then always dismissed.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        return this;
    }
}
