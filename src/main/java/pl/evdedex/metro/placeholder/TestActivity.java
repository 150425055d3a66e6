package pl.evdedex.metro.placeholder;

import pl.evdedex.metro.utils.DpsActivity;

/**
 * Placeholder test screen, opened from the side drawer outside production. It shows nothing yet.
 */
public class TestActivity extends DpsActivity {
}
