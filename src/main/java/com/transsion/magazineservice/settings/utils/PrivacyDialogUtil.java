package com.transsion.magazineservice.settings.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.transsion.magazineservice.hios.R;

import ad.url.AdUrls;

/** The text of the dialog in which the user agrees to the privacy terms. */
public final class PrivacyDialogUtil {
    private PrivacyDialogUtil() {
    }

    /** The terms' summary, whose "privacy agreement" words link to the agreement's page. */
    public static CharSequence getPrivacyMessage(Context context) {
        String link = context.getString(R.string.mgz_privacy_agreement);
        String text = context.getString(R.string.mgz_privacy_message, link);
        SpannableString message = new SpannableString(text);
        int start = text.indexOf(link);
        message.setSpan(new URLSpan(AdUrls.privacyAgreementUrl()), start, start + link.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return message;
    }
}
