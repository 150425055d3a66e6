/*
 * Enumerates the nine slots of a viewing window around the element in view. Each slot has a
 * lifecycle state and a signed offset from the in-view element: 1 and 2 point right or down, and
 * -1 and -2 point left or up. Each also has a sub-priority numbering right, down, left and up as 0
 * to 3, and an enabled flag that every constant sets to true.
 */
package pl.evdedex.metro.collectionview.controller;

import pl.evdedex.metro.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {
	IN_VIEW( LifecycleState.IN_VIEW, 0, 0, true ),
	NEAR_RIGHT( LifecycleState.NEAR, 1, 0, true ),
	NEAR_DOWN( LifecycleState.NEAR, 1, 1, true ),
	NEAR_LEFT( LifecycleState.NEAR, -1, 2, true ),
	NEAR_UP( LifecycleState.NEAR, -1, 3, true ),
	FAR_RIGHT( LifecycleState.FAR, 2, 0, true ),
	FAR_DOWN( LifecycleState.FAR, 2, 1, true ),
	FAR_LEFT( LifecycleState.FAR, -2, 2, true ),
	FAR_UP( LifecycleState.FAR, -2, 3, true ),
	;

	private final LifecycleState _initialState;
	/**
	 * This field is mutable on an enum constant, which is a single shared instance. A state set
	 * here is therefore seen by every user of that constant until reset restores the initial one.
	 */
	private       LifecycleState _state;
	private final int            _distanceFromCenter;
	private final int            _subPriorityWithinWindow;
	private final boolean        _enabled;

	WindowLocation (LifecycleState initialState, int distanceFromCenter, int subPriority, boolean enabled) {
		_initialState = initialState;
		_state = initialState;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriority;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState() {
		return _state;
	}

	public void setLifecycleState(LifecycleState lifecycleState) {
		_state = lifecycleState;
	}

	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void reset() {
		_state = _initialState;
	}
}
