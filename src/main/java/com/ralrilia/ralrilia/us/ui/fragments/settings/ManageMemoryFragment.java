/*
 * Lists every stored month in two headed sections, downloaded and not downloaded, and lets the
 * user erase, download or refresh each one. The month loader starts in onActivityCreated, after
 * the RecyclerView and adapter exist, and is destroyed again in onDestroyView. onLoadFinished
 * rebuilds the shared mItems list from the cursor: header Strings mixed with Month rows.
 * MonthsAdapter reads that same list directly. It picks a view type by each item's class and wires
 * each month card's buttons to DatabaseService, DownloadService or a login screen.
 */
package com.ralrilia.ralrilia.us.ui.fragments.settings;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.CommonsBase;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.DatabaseService;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.BaseFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManageMemoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * onCreateLoader and onLoadFinished both check this id, so a loader with any other id gets no
     * loader and its results are ignored.
     */
    private final static int LOADER_ID = Commons.LOADER_MONTHS;

    private MonthsAdapter mAdapter;

    /**
     * Holds section header Strings and Month objects in display order. onLoadFinished clears and
     * refills it, and MonthsAdapter reads it without copying, so changes show only after the
     * notify call there.
     */
    private List<Object> mItems = new ArrayList<>();

    public static ManageMemoryFragment newInstance() {
        return new ManageMemoryFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created before initLoader so that onLoadFinished, which calls
        // mAdapter.notifyDataSetChanged, never finds it null.
        mAdapter = new MonthsAdapter();

        RecyclerView recycler = getView().findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(mAdapter);

        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID) {
            // These are the columns read by Month.newInstance, sorted newest month first.
            // Splitting the rows in onLoadFinished keeps cursor order, so both sections also run
            // newest first.
            return new CursorLoader(
                    getActivity(),
                    DatabaseContract.MonthEntry.CONTENT_URI,
                    new String[]{
                            "_id",
                            "state",
                            "year",
                            "month_number",
                            "cover",
                            "month_timestamp"},
                    null,
                    null,
                    "month_timestamp DESC");
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_memory, container, false);

        Utils.applyMediumFont(view.findViewById(R.id.header));

        view.findViewById(R.id.back).setOnClickListener(this);

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The loader is torn down with the view, so no later load result rebuilds mItems for a
        // RecyclerView that no longer exists.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null or already closed cursor leaves the current list and screen as they are.
        if (loader.getId() == LOADER_ID && data != null && !data.isClosed()) {

            // The list is cleared before the cursor is read. When the cursor has no rows it stays
            // empty, and the notify below then blanks the screen instead of showing old months.
            mItems.clear();

            if (data.moveToFirst()) {
                List<Month> downloadedMonths = new ArrayList<>();
                List<Month> notDownloadedMonths = new ArrayList<>();

                while (!data.isAfterLast()) {
                    Month month = Month.newInstance(data);

                    // A state above MONTH_STATE_RIGHTS_NOT_DOWNLOADED puts the month in the
                    // downloaded section. A state equal to or below it puts it in the other
                    // section.
                    if (month.getState() > Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                        downloadedMonths.add(month);
                    } else {
                        notDownloadedMonths.add(month);
                    }

                    data.moveToNext();
                }

                // A header is added only for a section that has months. For example, two
                // downloaded months and one other give [header, month, month, header, month],
                // which is five items. With no downloaded months the list starts with the second
                // header.
                if (downloadedMonths.size() > 0) {
                    mItems.add(getString(R.string.settings_manage_memory_downloaded));
                    mItems.addAll(downloadedMonths);
                }
                if (notDownloadedMonths.size() > 0) {
                    mItems.add(getString(R.string.settings_manage_memory_not_downloaded));
                    mItems.addAll(notDownloadedMonths);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Row positions map straight onto mItems, so getItemCount, getItemViewType and
     * onBindViewHolder must all see the same list contents between notifies.
     */
    private class MonthsAdapter extends RecyclerView.Adapter<MonthsAdapter.ViewHolder> {

        private static final int CARD_TYPE_NORMAL = 1;
        private static final int CARD_TYPE_TEXT = 2;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is not a Month is treated as a header, and onBindViewHolder casts it
            // to String.
            if (mItems.get(position) instanceof Month) {
                return CARD_TYPE_NORMAL;
            } else {
                return CARD_TYPE_TEXT;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            View view = holder.itemView;

            int type = getItemViewType(position);

            if (type == CARD_TYPE_NORMAL) {
                // Month names come from the edition locale's month array, which is zero based. For
                // example, month_number 3 reads index 2, the third month's name.
                final Month month = (Month) mItems.get(position);

                ((TextView) view.findViewById(R.id.year)).setText(String.valueOf(month.getYear()));
                ((TextView) view.findViewById(R.id.month)).setText(DateFormatSymbols.getInstance(CommonsBase.EDITION_LOCALE).getMonths()[month.getMonthNumber() - 1]);

                // The action button is selected for states above 1. A tap on a selected button
                // tries to erase the month; a tap on an unselected one downloads it or opens a
                // login screen.
                view.findViewById(R.id.action).setSelected(month.getState() > 1);
                view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isSelected()) {
                            // The month currently open in MainActivity cannot be removed
                            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getCurrentMonthId() != month.getId()) {
                                // Removal is also refused, with the same snackbar, when the host
                                // activity is not a MainActivity. After a removal request, an
                                // "erase" stat is sent with the month's timestamp formatted as
                                // year and month.
                                DatabaseService.removeMonth(getActivity(), month.getId(), false, true);
                                Stats.sendStat("erase", "erase", Commons.STAT_YEAR_MONTH_FORMAT.format(new Date(month.getMonthTimestamp())));
                            } else if (getView() != null) {
                                Snackbar.make(getView().findViewById(R.id.main_view), R.string.settings_manage_month_cannot_remove_month, Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // Only state exactly 1 starts a download here. Any other state not
                            // above 1 replaces the container with LoginCreateFragment on the back
                            // stack, so Back returns to this list.
                            if (month.getState() == 1) {
                                DownloadService.downloadMonth(getActivity(), month.getId());
                                Stats.sendStat("Download", "download", Commons.STAT_YEAR_MONTH_FORMAT.format(new Date(month.getMonthTimestamp())));
                            } else {
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent, R.anim.enter_parent, R.anim.exit_children)
                                        .replace(R.id.container, LoginCreateFragment.newInstance(0))
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }
                    }
                });

                // Visibility is set on every bind because card views are recycled; only state 4
                // shows the refresh button. Its listener restarts the download without sending a
                // stat.
                view.findViewById(R.id.month_refresh).setVisibility(month.getState() == 4 ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.month_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.downloadMonth(getActivity(), month.getId());
                    }
                });

                // The cover is read from the "_small" file next to the cover path in the app files
                // dir. A missing file or a failed decode leaves the ImageView empty, not showing the
                // cover of the month a recycled card was bound to before.
                ((ImageView) view.findViewById(R.id.image)).setImageDrawable(null);
                if (month.getCover() != null && !TextUtils.isEmpty(month.getCover().getPath())) {
                    // The cover path is resolved against the app files dir with "_small" appended.
                    // For example, a cover path "covers/a" reads filesDir/covers/a_small.
                    File file = new File(getActivity().getFilesDir(), month.getCover().getPath() + "_small");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap != null) {
                            ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);
                        }
                    }
                }

            } else if (type == CARD_TYPE_TEXT) {
                ((TextView) view.findViewById(R.id.text)).setText((String) mItems.get(position));

                // Header margins are reassigned on every bind because header views are recycled.
                // The header at position 0 gets the double margin; a header further down gets the
                // normal one.
                if (position == 0) {
                    ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.text).getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.activity_double_margin);
                } else {
                    ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.text).getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.activity_margin);
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;

            // Every view type other than CARD_TYPE_TEXT gets the month card. Fonts are applied
            // once here when the view is inflated, not on each bind.
            if (viewType != CARD_TYPE_TEXT) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_manage_memory_item, parent, false);

                Utils.applyRegularFont(view.findViewById(R.id.month));
                Utils.applyRegularFont(view.findViewById(R.id.year));
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_manage_memory_text, parent, false);

                Utils.applyMediumFont(view.findViewById(R.id.text));
            }

            return new ViewHolder(view);
        }
    }
}
