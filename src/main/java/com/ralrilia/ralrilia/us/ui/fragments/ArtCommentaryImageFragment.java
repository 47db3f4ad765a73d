/*
 * Full-screen view of one image file. newInstance stores the path in the arguments, and
 * BaseFragment restores it into mFileName before onCreateView runs. onCreateView decodes the file
 * with Utils.getBitmap, shows it in a zoomable ImageView and wires the close button to the
 * activity's back handling.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.utils.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ArtCommentaryImageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * File path handed to Utils.getBitmap; null or empty shows the layout without an image.
     */
    private String mFileName;

    public static ArtCommentaryImageFragment newInstance(String file) {
        final ArtCommentaryImageFragment artCommentaryImageFragment = new ArtCommentaryImageFragment();
        final Bundle                     arguments                  = new Bundle();

        arguments.putString("file", file);

        artCommentaryImageFragment.setArguments(arguments);

        return artCommentaryImageFragment;
    }

    /******************************************
     * View.OnClickListener
     ******************************************/

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            // Close goes through the activity's back handling, so it behaves the same as pressing
            // Back.
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_art_commentary_image, container, false);

        if (!TextUtils.isEmpty(mFileName)) {
            final Bitmap bitmap = Utils.getBitmap(getActivity(), mFileName);
            // If decoding fails, the ImageView stays empty and no zoom handling is attached.
            if (bitmap != null) {
                ((ImageView) view.findViewById(R.id.cover)).setImageBitmap(bitmap);
                // PhotoViewAttacher adds pinch-zoom and panning to the ImageView. It is attached
                // only after the bitmap is set, and the instance is not kept in a field.
                new PhotoViewAttacher((ImageView) view.findViewById(R.id.cover));
            }
        }

        view.findViewById(R.id.close).setOnClickListener(this);

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    /******************************************
     * Override
     ******************************************/

    @Override
    protected void restoreState(Bundle bundle) {
        // Called with either the creation arguments or the saved state; both use the "file" key
        // written by newInstance and saveState.
        mFileName = bundle.getString("file");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString("file", mFileName);
    }
}
