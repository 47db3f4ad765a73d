/*
 * Shows one month's cover image full screen with pinch-zoom, plus close, info and share buttons.
 * newInstance stores the month id under "month_id", the same key that saveState and restoreState
 * use. onCreateView loads the month and its bitmap from that id. The loaded month in mMonth is
 * shared by the click handlers. Sharing needs write-storage permission, so makeShare may first
 * request it and is then called again from onRequestPermissionsResult once it is granted.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.Date;

import org.apache.commons.lang3.text.WordUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment to show cover in big image
 */

public class CoverFragment extends BaseFragment implements View.OnClickListener {

    private long mMonthId;
    /**
     * Loaded in onCreateView and null until then or when no month has that id, so every use checks
     * for null first.
     */
    private Month mMonth;

    /**
     * Request code that ties the permission prompt in makeShare to its answer in
     * onRequestPermissionsResult.
     */
    private static final int EXTERNAL_WRITE_PERMISSION = 9996;

    private void makeShare() {

        // On Marshmallow and later the permission is asked at runtime, and sharing is not done now
        // but resumed from onRequestPermissionsResult if it is granted.
        if (Utils.hasMarshmallow() && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_WRITE_PERMISSION);
        } else {
            // Without a month, a cover or a cover path there is nothing to share, so nothing
            // happens.
            if (mMonth != null && mMonth.getCover() != null && !TextUtils.isEmpty(mMonth.getCover().getPath())) {

                String shareMonth = Commons.MONTH_FORMAT.format(new Date(mMonth.getMonthTimestamp()));

                // capitalizeFully upper-cases the first letter of each word and lower-cases the
                // rest, so "march 2020" becomes "March 2020" in the subject, while the body text
                // uses the all-lowercase form.
                String subject = getString(R.string.app_name) + " - " + WordUtils.capitalizeFully(shareMonth);
                String text = getString(R.string.share_cover_simple, shareMonth.toLowerCase());

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                String coverPath = mMonth.getCover().getPath();
                // The bitmap is copied into the media store so the receiving app can read it
                // through the returned content URI. insertImage returns null on failure, which the
                // empty check below also catches, and the share is then skipped.
                String savedUri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), Utils.getBitmap(getActivity(), coverPath), mMonth.getCover().getName(), mMonth.getCover().getDescription());
                if (!TextUtils.isEmpty(savedUri)) {
                    try {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(savedUri));
                        shareIntent.setType("image/*");

                        // An exception from launching, such as no app handling ACTION_SEND, goes
                        // to Utils.handleException instead of crashing.
                        startActivity(shareIntent);
                    } catch (Exception e) {
                        Utils.handleException(e);
                    }
                }
            }
        }
    }

    public static CoverFragment newInstance(long monthId) {
        CoverFragment fragment = new CoverFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("month_id", monthId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.info: {
                // Opens the info screen only when the cover has both a name and a description to
                // show.
                if (mMonth != null && mMonth.getCover() != null && !TextUtils.isEmpty(mMonth.getCover().getName()) && !TextUtils.isEmpty(mMonth.getCover().getDescription())) {
                    // Adding the transaction to the back stack lets back return to this cover.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent, R.anim.enter_parent, R.anim.exit_children)
                            .replace(R.id.container, ContentInfoFragment.newInstance(mMonthId, -1L))
                            .addToBackStack(null)
                            .commit();
                }
            }
            break;
            case R.id.share: {
                makeShare();
            }
            break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover, container, false);

        // Read from the database each time the view is created, so mMonth matches what is stored
        // for mMonthId.
        mMonth = DatabaseDirect.getMonth(getActivity(), mMonthId);
        if (mMonth != null) {
            if (mMonth.getCover() != null) {

                String coverPath = mMonth.getCover().getPath();
                Bitmap bitmap = Utils.getBitmap(getActivity(), coverPath);

                // A missing or unreadable file leaves the image view empty and without zoom.
                if (bitmap != null) {
                    ((ImageView) view.findViewById(R.id.cover)).setImageBitmap(bitmap);
                    new PhotoViewAttacher((ImageView) view.findViewById(R.id.cover));
                }
            }
        }

        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.info).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putLong("month_id", mMonthId);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        mMonthId = bundle.getLong("month_id");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_WRITE_PERMISSION: {
                // Sharing resumes only when the first requested permission was granted. A denial,
                // or an empty result when the prompt is interrupted, does nothing.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeShare();
                }
                break;
            }
        }
    }
}
