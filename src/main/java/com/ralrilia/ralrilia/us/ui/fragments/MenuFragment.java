/*
 * Shows a list of prayer rows and routes a tap on each row by its type. The list comes from the
 * first source that applies: the serialized Day passed in arguments, then the sub-prayers of a
 * stored prayer, then the month's special menu. newInstance writes the arguments under the same
 * keys that restoreState reads and saveState writes. The fields must be filled before
 * onActivityCreated, which picks the source, inflates one row per entry and wires each click.
 * Menu-type rows open a nested MenuContainerFragment with the same month, special flag and stat
 * info, so menus can be drilled down level by level.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.CommonsBase;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.data.model.PrayerType;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.utils.ActivityHelper;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The menu fragment
 */
public class MenuFragment extends BaseFragment {

    /**
     * Starts as an empty list so the size check in onActivityCreated works when no source supplies
     * prayers; a source that has prayers replaces the reference with its own list.
     */
    private List<MiniPrayer> mPrayers = new ArrayList<>();

    /**
     * Non-null only when a Day was passed in; it then takes priority over the prayer id and the
     * special-menu flag.
     */
    private Day mDay;

    private long mMonthId;
    private long mPrayerRalriliaId;
    private String mPrayerStatInfo;
    private boolean mIsSpecialMenu;

    public static MenuFragment newInstance(Day day, long monthId,
                                           boolean isSpecialMenu,
                                           long prayerRalriliaId,
                                           String prayerStatInfo) {
        MenuFragment fragment = new MenuFragment();

        // The Day is stored as a Gson JSON string under "day" and left out entirely when null,
        // which restoreState treats as "no day".
        Bundle args = new Bundle();
        if (day != null) {
            String json = Ralrilia.GSON.toJson(day);
            args.putString("day", json);
        }
        args.putLong("month_id", monthId);
        args.putLong("ralrilia_prayer_id", prayerRalriliaId);
        args.putBoolean("is_special_menu", isSpecialMenu);
        args.putString("stat_info", prayerStatInfo);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void restoreState(Bundle state) {
        // A missing or empty "day" entry leaves mDay untouched; the long and boolean reads return
        // 0 or false when their keys are absent.
        String json = state.getString("day");
        if (!TextUtils.isEmpty(json)) {
            mDay = Ralrilia.GSON.fromJson(json, Day.class);
        }

        mMonthId = state.getLong("month_id");
        mPrayerRalriliaId = state.getLong("ralrilia_prayer_id");
        mIsSpecialMenu = state.getBoolean("is_special_menu");
        mPrayerStatInfo = state.getString("stat_info");
    }

    @Override
    protected void saveState(Bundle state) {
        // Writes the same keys that newInstance and restoreState use, so the state round-trips
        // with the original arguments.
        if (mDay != null) {
            String json = Ralrilia.GSON.toJson(mDay);
            state.putString("day", json);
        }
        
        state.putLong("month_id", mMonthId);
        state.putLong("ralrilia_prayer_id", mPrayerRalriliaId);
        state.putString("stat_info", mPrayerStatInfo);
        state.putBoolean("is_special_menu", mIsSpecialMenu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The three branches are exclusive and checked in order: a Day with prayers wins, then a
        // positive prayer id, then the special-menu flag. Only the Day branch shows the features
        // button.
        if (mDay != null && mDay.getPrayers() != null) {
            mPrayers = mDay.getPrayers();

            getView().findViewById(R.id.features_layout).setVisibility(View.VISIBLE);
            Utils.applyMediumFont(getView().findViewById(R.id.features));
            getView().findViewById(R.id.features)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a date from the Day's year, month and day-of-month fields as
                            // Calendar.set receives them, then formats it with
                            // STAT_YEAR_MONTH_FORMAT as the stat info of the new menu.
                            Calendar calendar = Calendar.getInstance(CommonsBase.EDITION_LOCALE);
                            calendar.set(mDay.getYear(), mDay.getMonthOfYear(), mDay.getDayOfMonth());
                            Date date = calendar.getTime();

                            // Opens the special menu of the same month (flag true, prayer id -1)
                            // titled with the other-features string, replacing the container and
                            // adding to the back stack so Back returns here.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                                    .replace(R.id.container, MenuContainerFragment.newInstance(mMonthId,
                                            true, -1, getString(R.string.other_features),
                                            Commons.STAT_YEAR_MONTH_FORMAT.format(date)))
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
        }
        else if (mPrayerRalriliaId > 0) {
            // The prayer is looked up by both its id and the month; if it is missing or has no
            // sub-prayers, mPrayers stays empty and no rows are built.
            Prayer prayer = DatabaseDirect.getPrayer(getActivity(), mPrayerRalriliaId, mMonthId);
            if (prayer != null && prayer.getSubPrayers() != null) {
                mPrayers = prayer.getSubPrayers();
            }
        }
        else if (mIsSpecialMenu) {
            Day specialDay = DatabaseDirect.getMonthSpecialMenu(getActivity(), mMonthId);
            if (specialDay != null && specialDay.getPrayers() != null) {
                mPrayers = specialDay.getPrayers();
            }
        }

        // With no prayers the items layout is left as inflated; otherwise it is cleared first so
        // rows are not added twice when this runs again for the same view.
        if (mPrayers.size() > 0) {
            final ViewGroup itemsLayout = getView().findViewById(R.id.items);
            itemsLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < mPrayers.size(); i++) {
                final MiniPrayer miniPrayer = mPrayers.get(i);

                final View view = inflater.inflate(R.layout.view_prayer_item, null);
                ((TextView) view.findViewById(R.id.item)).setText(miniPrayer.getTitle());
                Utils.applyRegularFont(view.findViewById(R.id.item));

                // The last row hides its separator and the first row gets a top margin; a
                // single-item list takes both branches.
                if (i == mPrayers.size() - 1) {
                    view.findViewById(R.id.separator).setVisibility(View.GONE);
                }

                if (i == 0) {
                    View item = view.findViewById(R.id.item_layout);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
                    // The margin is written into the row's existing layout params object before
                    // the row is added to the layout.
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.default_items_padding);
                }

                view.findViewById(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Types not listed here do nothing on tap.
                        switch (miniPrayer.getType()) {
                            case Commons.PRAYER_HTML:
                                // HTML and PDF rows open only when their file is reported
                                // downloaded; otherwise a short prayer-issue toast is shown.
                                if (DatabaseDirect.isPrayerDownloaded(getActivity(), miniPrayer.getFileName())) {
                                    // The whole list is passed along with the tapped id, while the
                                    // PDF branch passes the file name and a stat path of the form
                                    // statInfo/title.
                                    ActivityHelper.openPrayerActivity(getActivity(),
                                            miniPrayer.getRalriliaId(),
                                            mMonthId, mPrayers, mPrayerStatInfo);
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.prayer_issue),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case Commons.PRAYER_PDF:
                                if (DatabaseDirect.isPrayerDownloaded(getActivity(), miniPrayer.getFileName())) {
                                    ActivityHelper.openPdfActivity(getActivity(), miniPrayer.getFileName(),
                                            "prayer", mPrayerStatInfo + "/" + miniPrayer.getTitle(),
                                            mMonthId, miniPrayer.getRalriliaId());
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.prayer_issue),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case Commons.PRAYER_MENU:
                            case Commons.PRAYER_MENU_MP3:
                                // A top-level menu hosted directly in MainActivity uses enter and
                                // pop-exit animations only; a nested menu or another host uses the
                                // four parent/child animations. Both replace the container and go
                                // on the back stack.
                                if (getParentFragment() == null && getActivity() instanceof MainActivity) {
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                                            .replace(R.id.container,
                                                    MenuContainerFragment.newInstance(mMonthId, mIsSpecialMenu,
                                                            miniPrayer.getRalriliaId(), miniPrayer.getTitle(),
                                                            mPrayerStatInfo))
                                            .addToBackStack(null)
                                            .commit();
                                }
                                else {
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                                                    R.anim.enter_parent, R.anim.exit_children)
                                            .replace(R.id.container,
                                                    MenuContainerFragment.newInstance(mMonthId, mIsSpecialMenu,
                                                            miniPrayer.getRalriliaId(), miniPrayer.getTitle(),
                                                            mPrayerStatInfo))
                                            .addToBackStack(null)
                                            .commit();
                                }
                                break;
                            case Commons.PRAYER_MP3:
                                // Logic to play the song
                                MiniPrayer prevSong = MainActivity.getCurrentPlaying();
                                // The current track and playing flag are read before anything
                                // changes, so the comparison below reflects the state at the
                                // moment of the tap.
                                boolean playing = MainActivity.isPlaying();

                                // De-select all icons
                                List<View> selectedViews = Utils.getViewsById(itemsLayout, R.id.play);
                                // Every play icon in this list is cleared, so at most the tapped
                                // row ends up selected.
                                for (View prev : selectedViews) {
                                    prev.setSelected(false);
                                }

                                boolean isPlaying = false;
                                // Tapping the current track toggles it: playing pauses with no
                                // icon selected, paused resumes and selects. Tapping another track
                                // starts it and selects its icon.
                                if (prevSong != null && prevSong.getRalriliaId() == miniPrayer.getRalriliaId()) {
                                    if (playing) {
                                        MainActivity.pause();
                                    }
                                    else {
                                        MainActivity.resume();
                                        // Select the current icon
                                        view.findViewById(R.id.play).setSelected(true);
                                        isPlaying = true;
                                    }
                                }
                                else {
                                    MainActivity.play(miniPrayer);
                                    // Select the current icon
                                    view.findViewById(R.id.play).setSelected(true);
                                    isPlaying = true;
                                }

                                // Only a start or resume opens ContentInfoFragment for the track;
                                // a pause stays on this list.
                                if (isPlaying) {
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                                                    R.anim.enter_parent, R.anim.exit_children)
                                            .replace(R.id.container, ContentInfoFragment.newInstance(mMonthId, miniPrayer.getRalriliaId()))
                                            .addToBackStack(null)
                                            .commit();
                                }
                                break;
                            case Commons.PRAYER_ART_COMMENTARY:
                                ActivityHelper.openArtCommentActivity(getActivity(),
                                        miniPrayer.getRalriliaId(), mMonthId,
                                        mPrayerStatInfo);
                                break;
                        }
                    }
                });

                // MP3 rows always show the play icon, and it starts selected when that track is
                // the one playing, so the list matches the player when it is rebuilt.
                if (miniPrayer.getType() == Commons.PRAYER_MP3) {
                    view.findViewById(R.id.play).setVisibility(View.VISIBLE);

                    MiniPrayer currentPlaying = MainActivity.getCurrentPlaying();
                    if (currentPlaying != null && currentPlaying.getRalriliaId() == miniPrayer.getRalriliaId() && MainActivity.isPlaying())
                        view.findViewById(R.id.play).setSelected(true);
                }
                else if (mIsSpecialMenu) {
                    view.findViewById(R.id.play).setVisibility(View.VISIBLE);
                    // In the special menu, other rows show the icon of the first PrayerType whose
                    // value equals the row type; with no match the icon stays visible with its
                    // layout default.
                    for (PrayerType type : PrayerType.values()) {
                        if (type.getValue() == miniPrayer.getType()) {
                            ((ImageView) view.findViewById(R.id.play)).setImageResource(type.getResourceId());
                            break;
                        }
                    }
                }

                itemsLayout.addView(view);
            }
        }
    }
}
