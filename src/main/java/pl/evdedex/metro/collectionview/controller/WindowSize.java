/*
 * Tracks which window locations are enabled, as one flag per WindowLocation, plus a center
 * location that the slice methods measure from. The copy methods seed an instance from another
 * one, optionally keeping only the right or left side and choosing a center from it.
 * consumeVerticalSlice and the two unconsume methods then narrow the flags to one column or row
 * and clip them to a valid element index range, reporting the lowest and highest index still
 * enabled. disableFrom removes locations another instance already covers.
 */
package pl.evdedex.metro.collectionview.controller;

public class WindowSize {

	private       WindowLocation _centerLocation;
	/**
	 * The array is indexed by ordinal, so flag order follows the enum declaration order. A new
	 * instance starts with every flag false and a null center.
	 */
	private final boolean[]      _locations = new boolean[WindowLocation.values().length];

	public WindowSize() {
		setLocationsToDisabled();
	}

	public void setCenterLocation(WindowLocation location) {
		_centerLocation = location;
	}

	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}

	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}

	/**
	 * Enables exactly the locations whose isEnabled is true, which is all nine for the current
	 * enum. The center is left unchanged.
	 */
	public void setLocationsToInitialValues() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}
	}

	public boolean containsEnabledWindowLocation() {
		for (boolean enabled : _locations) {
			if (enabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only NEAR_RIGHT and FAR_RIGHT count here, and only the two LEFT constants for the left side;
	 * IN_VIEW and the vertical locations are not treated as a side.
	 */
	public boolean containsEnabledRightSideWindowLocation() {
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
	}

	public boolean containsEnabledLeftSideWindowLocation() {
		return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
	}

	/**
	 * Copies flags only; the center keeps its previous value.
	 */
	public void copyEnabledWindowLocations(WindowSize source) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = source.get(location);
		}
	}

	public void copyEnabledRightWindowLocations(WindowSize source) {
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
				case NEAR_RIGHT:
				case FAR_RIGHT: {
					boolean enabled = source.get(location);
					// NEAR_RIGHT is declared before FAR_RIGHT, so it becomes the center when both
					// are enabled. If neither is enabled, the center stays null, and the slice
					// methods below then throw NullPointerException at their switch.
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
				}
				default:
					_locations[location.ordinal()] = false;
			}
		}
	}

	public void copyEnabledLeftWindowLocations(WindowSize source) {
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
				case NEAR_LEFT:
				case FAR_LEFT: {
					boolean enabled = source.get(location);
					// The same rule applies as for the right side: NEAR_LEFT wins over FAR_LEFT,
					// and the center stays null when neither is enabled.
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
				}
				default:
					_locations[location.ordinal()] = false;
			}
		}
	}

	/**
	 * A center must be set before calling this. An up or down center throws IllegalStateException,
	 * and a null one throws NullPointerException.
	 */
	public void consumeVerticalSlice() {
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT: {

				// consume for next vertical slice, all window locations:
				// - NEAR_RIGHT or NEAR_LEFT or FAR_RIGHT or FAR_LEFT respectively
				int consumedLocationIndex = _centerLocation.ordinal();
				// With a side center, only that location's flag survives, and it keeps its
				// existing value rather than being forced on.
				for (int locationIndex = 0; locationIndex < _locations.length; locationIndex++) {
					if (locationIndex != consumedLocationIndex) {
						_locations[locationIndex] = false;
					}
				}
				break;
			}
			case IN_VIEW: {

				// consume for next vertical slice, all window locations:
				// - IN_VIEW, NEAR_DOWN, NEAR_UP, FAR_DOWN, FAR_UP
				for (int locationIndex = 0; locationIndex < _locations.length; locationIndex++) {
					// With an in-view center, the vertical column is switched on unconditionally,
					// even where flags were false, and every side location is cleared.
					WindowLocation location = WindowLocation.values()[locationIndex];
					switch (location) {
						case IN_VIEW:
						case NEAR_DOWN:
						case NEAR_UP:
						case FAR_DOWN:
						case FAR_UP:
							_locations[locationIndex] = true;
							break;
						default:
							_locations[locationIndex] = false;
					}
				}
			}
			break;
			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * consumedRange needs at least two slots; it receives the low and high element index of the
	 * locations that stay enabled. This method clears flags but never enables one.
	 */
	public void unconsumeAroundVerticalSlice(int consumedRange[], int consumedElementIndex, int minElementIndex, int maxElementIndex) {
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT: {

				// keep only the center location; the range is the consumed element, or -1 if it is disabled
				int consumedLocationIndex = _centerLocation.ordinal();
				for (int locationIndex = 0; locationIndex < _locations.length; locationIndex++) {
					if (locationIndex == consumedLocationIndex) {
						// The center's own flag is not checked against minElementIndex or
						// maxElementIndex, so the range is just the consumed element or -1 to -1.
						if (_locations[locationIndex]) {
							consumedRange[0] = consumedElementIndex;
							consumedRange[1] = consumedElementIndex;
						} else {
							consumedRange[0] = -1;
							consumedRange[1] = -1;
						}
					} else {
						_locations[locationIndex] = false;
					}
				}
				break;
			}
			case IN_VIEW: {

				consumedRange[0] = consumedElementIndex;
				consumedRange[1] = consumedElementIndex;

				for (int locationIndex = 0; locationIndex < _locations.length; locationIndex++) {
					if (_locations[locationIndex]) {

						WindowLocation location = WindowLocation.values()[locationIndex];

						switch (location) {
							case IN_VIEW:
							case NEAR_DOWN:
							case NEAR_UP:
							case FAR_DOWN:
							case FAR_UP: {
								// Worked example: consumedElementIndex 5, range 0 to 6, all five
								// vertical flags on. IN_VIEW gives 5, NEAR_DOWN 6 and NEAR_UP 4.
								// FAR_DOWN gives 7, which is out of range and is cleared, and
								// FAR_UP gives 3. consumedRange ends as 3 to 6.
								final int elementIndex = consumedElementIndex + location.getDistanceFromInView();
								_locations[locationIndex] = _locations[locationIndex] && elementIndex >= minElementIndex && elementIndex <= maxElementIndex;
								if (_locations[locationIndex]) {
									if (elementIndex < consumedRange[0]) {
										consumedRange[0] = elementIndex;
									} else if (elementIndex > consumedRange[1]) {
										consumedRange[1] = elementIndex;
									}
								}
								break;
							}
							default:
								_locations[locationIndex] = false;
						}
					}
				}
				break;
			}
			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * Unlike the vertical case, IN_VIEW and every side center are accepted here, while an up or
	 * down center throws IllegalStateException.
	 */
	public void unconsumeAroundHorizontalSlice(int consumedRange[], int consumedElementIndex, int minElementIndex, int maxElementIndex) {
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
			case IN_VIEW: {

				consumedRange[0] = consumedElementIndex;
				consumedRange[1] = consumedElementIndex;

				for (int locationIndex = 0; locationIndex < _locations.length; locationIndex++) {
					if (_locations[locationIndex]) {

						WindowLocation location = WindowLocation.values()[locationIndex];

						switch (location) {
							case NEAR_RIGHT:
							case FAR_RIGHT:
							case NEAR_LEFT:
							case FAR_LEFT:
							case IN_VIEW: {
								// Offsets are relative to the center. With center NEAR_RIGHT and
								// consumedElementIndex 10, FAR_RIGHT maps to 11, IN_VIEW to 9,
								// NEAR_LEFT to 8 and FAR_LEFT to 7. With center IN_VIEW the
								// offsets apply unchanged.
								final int elementIndex = consumedElementIndex + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
								_locations[locationIndex] = _locations[locationIndex] && elementIndex >= minElementIndex && elementIndex <= maxElementIndex;
								if (_locations[locationIndex]) {
									if (elementIndex < consumedRange[0]) {
										consumedRange[0] = elementIndex;
									} else if (elementIndex > consumedRange[1]) {
										consumedRange[1] = elementIndex;
									}
								}
								break;
							}
							default:
								_locations[locationIndex] = false;
						}
					}
				}
			}
			break;
			default:
				throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
		}
	}

	/**
	 * Works as a set difference: any location enabled in windowSize is switched off here, and the
	 * others keep their value. The center is untouched.
	 */
	public void disableFrom(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			if (windowSize.get(location)) {
				_locations[location.ordinal()] = false;
			}
		}
	}

	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}

	public void set(WindowLocation location, boolean enabled) {
		_locations[location.ordinal()] = enabled;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < _locations.length; i++) {
			stringBuilder.append(WindowLocation.values()[i]).append(":").append(_locations[i]).append(", ");
		}
		stringBuilder.append("center:").append(_centerLocation);
		return stringBuilder.toString();
	}
}
