/*
 * Shows an info screen with the app version and buttons that each start an outside action. These
 * are a support email, an app invitation, the store page, the publisher's other apps, an about
 * page and a credit link. onCreateView wires each button to onClick, which dispatches by view id.
 * Most actions then report an "info" stat event. The screen keeps no state, so saveState and
 * restoreState store nothing.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.ralrilia.ralrilia.us.BuildConfig;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.utils.Utils;

/**
 * Fragment to show info
 */

public class InfoFragment extends BaseFragment implements View.OnClickListener {

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.contact_us: {
                // The support message is prefilled with app version, device model and OS release
                // so the install can be identified.
                String message = getString(R.string.info_contact_us_message, BuildConfig.VERSION_NAME, Build.MODEL, Build.VERSION.RELEASE);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The purchase token and device id are appended only when present, so users
                // without them get no empty lines.
                String token = sharedPreferences.getString("settings.purchase_token", null);
                if (!TextUtils.isEmpty(token)) {
                    message += "\nToken: " + token;
                }

                if (!TextUtils.isEmpty(Ralrilia.sDeviceId)) {
                    message += "\nDevice id: " + Ralrilia.sDeviceId;
                }

                // The edition code is always appended, as the last line.
                message += "\nEdition: " + Commons.EDITION_CODE;

                Utils.sendMail(getActivity(), new String[]{getString(R.string.info_contact_us_mail)}, getString(R.string.info_contact_us_topic), message);

                Stats.sendStat("info", "info", "contact_us");
            }
            break;
            case R.id.share: {
                // Builds an invitation intent with the App Invite API from Google Play services,
                // carrying a header, a message and a deep link.
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.info_invite_header))
                        .setMessage(getString(R.string.info_invite_message))
                        .setDeepLink(Uri.parse("https://invite.example"))
                        .build();
                // Any exception from launching the invite screen goes to Utils.handleException,
                // and the share stat is still sent afterwards.
                try {
                    startActivityForResult(intent, Commons.SETTINGS_INVITE_REQUEST_CODE);
                } catch (Exception e) {
                    Utils.handleException(e);
                }

                Stats.sendStat("info", "info", "share");
            }
            break;
            case R.id.rate: {
                Utils.openGooglePlay(getActivity(), BuildConfig.APPLICATION_ID);

                Stats.sendStat("info", "info", "rate");
            }
            break;
            case R.id.more_app: {
                Utils.openGooglePlayPublisher(getActivity(), Commons.ANDROID_PUBLISHER_NAME);

                Stats.sendStat("info", "info", "more_app");
            }
            break;
            case R.id.about_us: {
                Utils.openCustomTabs(getActivity(), getString(R.string.about_url));

                Stats.sendStat("info", "info", "about");
            }
            break;
            // Opens in whatever app handles ACTION_VIEW for the address and, unlike the other
            // outside actions, sends no stat.
            case R.id.designed_jaszka: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample.studio"));
                getActivity().startActivity(intent);
            }
            break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        Utils.overrideRegularFonts(view);
        // The header gets the medium font after the regular override has been applied to the whole
        // tree.
        Utils.applyMediumFont(view.findViewById(R.id.header));

        view.findViewById(R.id.contact_us).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.rate).setOnClickListener(this);
        view.findViewById(R.id.more_app).setOnClickListener(this);
        view.findViewById(R.id.about_us).setOnClickListener(this);
        view.findViewById(R.id.designed_jaszka).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.version_info)).setText(BuildConfig.VERSION_NAME);

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    /**
     * Nothing to save, because the content comes only from resources and build constants.
     */
    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected void restoreState(Bundle bundle) {

    }
}
