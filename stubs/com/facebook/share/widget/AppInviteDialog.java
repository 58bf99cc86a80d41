// Stand-in for the Facebook SDK's app-invite dialog (a social service whose dialog needs
// Facebook's app and servers, not rebuilt here). show() starts the invite screen for a result;
// the result, handed to the CallbackManager, reaches the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * Sends show()'s invite as an activity request; its result, through CallbackManager, reaches the
 * registered callback.
 */
public class AppInviteDialog {

    public static final String ACTION_INVITE = "com.facebook.share.APP_INVITE";
    public static final String EXTRA_APPLINK_URL = "applink_url";
    public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";
    public static final int REQUEST_CODE = 100;

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true here, unlike the SDK, whose answer depends on whether the invite can be shown.
     */
    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    callback.onSuccess(new Result(extras == null ? new Bundle() : extras));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(AppInviteContent content) {
        Intent invite = new Intent(ACTION_INVITE)
                .putExtra(EXTRA_APPLINK_URL, content.getApplinkUrl())
                .putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
        activity.startActivityForResult(invite, REQUEST_CODE);
    }

    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
