/*
 * Shows a dialog asking whether to start a download; the yes button hands off to the
 * DownloaderClient given through newInstance and then closes. The view starts in info mode with
 * the yes/no group shown and the confirm buttons hidden. showConfirmDialog switches to the confirm
 * section and wires two coloured buttons whose named colour and side are picked at random, so only
 * the button named in the message opens a URL. onCreateDialog and onResume copy the host
 * activity's system UI flags onto the dialog window and call requestImmersiveMode on the host, so
 * the host must be a BaseFullScreenActivity or the cast throws.
 */
package com.zalvatra.common.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zalvatra.common.BaseFullScreenActivity;
import com.zalvatra.common.R;
import com.zalvatra.common.expansion.DownloaderClient;

import java.util.Random;

public class DownloadDialog extends DialogFragment {

    public static final String TAG = "DownloadDialog";
    /**
     * Group holding the yes and no buttons; hideInfo hides it when the confirm section takes over.
     */
    private View btns;

    private View mConfirmHeader;
    private View mConfirmButtons;
    private TextView mConfirmMessageTitle;
    private TextView mConfirmMessageTv;
    private View leftButton;
    private View rightButton;
    /**
     * Set through newInstance or setDownloaderClient; it must be non-null before the yes button is
     * clicked, since that click calls download on it directly.
     */
    private DownloaderClient downloaderClient;

    public static DownloadDialog newInstance(final DownloaderClient downloaderClient) {
        DownloadDialog downloadDialog = new DownloadDialog();
        downloadDialog.setDownloaderClient(downloaderClient);
        return downloadDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment attaches the returned
        // view itself.
        View v = inflater.inflate(R.layout.dialog_download, container, false);
        v.findViewById(R.id.dlg_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btns = v.findViewById(R.id.btns);
        v.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloaderClient.download();
                dismiss();
            }
        });
        v.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mConfirmHeader = v.findViewById(R.id.dlg_confirm_header);
        mConfirmButtons = v.findViewById(R.id.dlg_confirm_buttons);
        // Confirm buttons start hidden so only the yes/no group offers actions until
        // showConfirmDialog runs.
        mConfirmButtons.setVisibility(View.GONE);
        leftButton = v.findViewById(R.id.dlg_confirm_action_left_btn);
        rightButton = v.findViewById(R.id.dlg_confirm_action_right_btn);
        mConfirmMessageTv = v.findViewById(R.id.dlg_confirm_action_message);
        mConfirmMessageTitle = v.findViewById(R.id.dlg_confirm_action_title);
        // Info mode shows the download text under a title of a single space; showConfirmDialog
        // later replaces both.
        mConfirmMessageTv.setText(R.string.download_text);
        mConfirmMessageTitle.setText(" ");
        return v;
    }

    /**
     * urlResId is a string resource id, resolved in openUrl. The message names one colour. Only the
     * button of that colour runs the primary action and closes the dialog, while the other does
     * nothing and leaves it open.
     */
    private void showConfirmDialog(final int urlResId) {
        hideInfo();
        showConfirm();


        final OnActionClickListener onActionClickListener = new OnActionClickListener() {
            @Override
            public void onPrimaryButtonClick() {
                // Resolves the string resource to a URL and opens it, using the fragment's context
                // at click time.
                openUrl(getContext(), urlResId);
            }

            @Override
            public void onSecondaryButtonClick() {

            }
        };

        // Chooses which colour the message names; every click listener below captures this value,
        // so it decides which button is primary.
        final boolean isOrangeButtonPrimary = new Random().nextBoolean();
        if (isOrangeButtonPrimary) {
            mConfirmMessageTv.setText(getString(R.string.confirm_message, getString(R.string.orange)));
        } else {
            mConfirmMessageTv.setText(getString(R.string.confirm_message, getString(R.string.blue)));
        }

        // Clears the title to an empty string, replacing the single space set in onCreateView.
        mConfirmMessageTitle.setText("");

        // Randomly swap which side the orange and blue buttons appear on
        if (new Random().nextBoolean()) {
            // Blue on the left, orange on the right. For example, with isOrangeButtonPrimary true,
            // only the right button dismisses and opens the URL, while the left one does nothing
            // and the dialog stays open.
            leftButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.confirm_action_background_blue));
            rightButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.confirm_action_background_orange));

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOrangeButtonPrimary) {
                        onActionClickListener.onSecondaryButtonClick();
                    } else {
                        onActionClickListener.onPrimaryButtonClick();
                        dismiss();
                    }
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOrangeButtonPrimary) {
                        dismiss();
                        onActionClickListener.onPrimaryButtonClick();
                    } else {
                        onActionClickListener.onSecondaryButtonClick();
                    }
                }
            });


        } else {
            // Orange on the left, blue on the right: the left button is primary when orange was
            // named, otherwise the right one is.
            leftButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.confirm_action_background_orange));
            rightButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.confirm_action_background_blue));

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOrangeButtonPrimary) {
                        dismiss();
                        onActionClickListener.onPrimaryButtonClick();
                    } else {
                        onActionClickListener.onSecondaryButtonClick();
                    }
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOrangeButtonPrimary) {
                        onActionClickListener.onSecondaryButtonClick();
                    } else {
                        dismiss();
                        onActionClickListener.onPrimaryButtonClick();
                    }
                }
            });

        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The steps below must keep this order: make the window unfocusable, show it, copy the
        // flags, then restore focus.
        final Dialog dialog = new Dialog(getContext(), R.style.NoMarginsDialogTheme);
        ((BaseFullScreenActivity) getActivity()).requestImmersiveMode();
        // Keep the window unfocusable while copying the system UI flags so the bars stay hidden
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Copies the activity's current system UI flags so the dialog window hides the same bars
        // as the activity.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility()
        );
        // Focus is given back only after the flags are copied, so the dialog can then take key
        // input such as Back.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the activity's flags again on each resume, since onCreateDialog set them only
        // once.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility()
        );
        ((BaseFullScreenActivity) getActivity()).requestImmersiveMode();
    }

    private void openUrl(Context context, int urlResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity run from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The resource text is parsed as is; if no installed app handles the resulting URI,
        // startActivity throws ActivityNotFoundException.
        intent.setData(Uri.parse(context.getString(urlResId)));
        context.startActivity(intent);
    }

    /**
     * Leaves info mode by hiding the yes/no group and showing the confirm header and buttons.
     */
    private void hideInfo() {
        btns.setVisibility(View.GONE);
        mConfirmHeader.setVisibility(View.VISIBLE);
        mConfirmButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the confirm section and leaves the yes/no group as it is.
     */
    private void showConfirm() {
        mConfirmHeader.setVisibility(View.VISIBLE);
        mConfirmButtons.setVisibility(View.VISIBLE);
    }


    public void setDownloaderClient(DownloaderClient downloaderClient) {
        this.downloaderClient = downloaderClient;
    }

    public DownloaderClient getDownloaderClient() {
        return downloaderClient;
    }

    /**
     * Callbacks for the two coloured buttons; the primary one belongs to the button whose colour
     * the message names.
     */
    public interface OnActionClickListener {

        void onPrimaryButtonClick();

        void onSecondaryButtonClick();
    }
}
