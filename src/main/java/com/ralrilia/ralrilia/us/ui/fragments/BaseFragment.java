/*
 * Base for the app's fragments. onCreate hands the saved state, or on first creation the
 * arguments, to restoreState, and onSaveInstanceState hands its bundle to saveState, so subclasses
 * must read and write the same keys. It also keeps a nested child fragment visible while its
 * parent is being removed. It does this by giving the child's exit a no-op animation as long as
 * the parent's pending animation.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
	/*****************************************************
	 * Private
	 *****************************************************/

	private static final int DEFAULT_CHILD_ANIMATION_DURATION = 300;

	/**
	 * Reads the private mNextAnim field of androidx Fragment by reflection and loads that
	 * animation resource. If the field is absent or the resource cannot be loaded, the caught
	 * exception returns defValue.
	 */
	private static long getNextAnimationDuration(Fragment fragment, long defValue) {
		try {
			// Attempt to get the resource ID of the next animation that
			// will be applied to the given fragment.
			Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
			// The field is private, so access must be enabled before getInt can read it.
			nextAnimField.setAccessible(true);
			int nextAnimResource = nextAnimField.getInt(fragment);
			Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);
			// ...and if it can be loaded, return that animation's duration
			return (nextAnim == null) ? defValue : nextAnim.getDuration();
		} catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ex) {
			return defValue;
		}
	}

	/**
	 * Forwards to restoreState, so arguments and saved state are read by the same subclass method.
	 */
	private void populateArguments(Bundle arguments) {
		restoreState(arguments);
	}

	/*****************************************************
	 * Life Cycle
	 *****************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else if (getArguments() != null) {
			populateArguments(getArguments());
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Fragment parent = getParentFragment();
		// Applies only to the exit of a child whose parent is being removed; every other
		// transition keeps the default behaviour.
		if (!enter && (parent != null) && parent.isRemoving()) {
			// Keep the child fragment visible, unchanged, for as long as
			// its parent's removal animation runs.
			Animation doNothing = new AlphaAnimation(1f, 1f);

			// If the parent's animation lasts 250 ms, the child stays fully opaque for 250 ms
			// instead of vanishing at once.
			long duration = getNextAnimationDuration(
					parent, DEFAULT_CHILD_ANIMATION_DURATION);
			doNothing.setDuration(duration);

			return doNothing;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

    /*****************************************************
	 * Abstract
	 *****************************************************/

	protected abstract void restoreState(Bundle arguments);
	protected abstract void saveState(Bundle bundle);
}
