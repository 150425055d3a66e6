package pl.evdedex.metro.content;

import pl.evdedex.metro.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Orders content loads: content in view before near content, then by content type, then by the
 * sub-priority of its window location. Far or unplaced content is not loaded at all.
 */
public class LoadPriority implements Comparable<LoadPriority> {

    /** In load order: backgrounds and tiles come first, the viewport's finer rendering last. */
    public enum ContentType {
        OVERLAY_BACKGROUND,
        TILE,
        OVERLAY,
        /** Loaded only while in view. */
        OVERLAY_VIEWPORT
    }

    public final ContentType contentType;
    public final LifecycleState state;
    public final int subPriority;

    public LoadPriority(ContentType contentType, LifecycleState state, int subPriority) {
        this.contentType = contentType;
        this.state = state;
        this.subPriority = subPriority;
    }

    public boolean shouldLoad() {
        return state == LifecycleState.IN_VIEW
                || (state == LifecycleState.NEAR && contentType != ContentType.OVERLAY_VIEWPORT);
    }

    @Override
    public int compareTo(LoadPriority other) {
        int result = Integer.compare(rank(other.state), rank(state));
        if (result == 0) {
            result = Integer.compare(contentType.ordinal(), other.contentType.ordinal());
        }
        return result != 0 ? result : Integer.compare(subPriority, other.subPriority);
    }

    /** Nearer comes first; unplaced content last. */
    private static int rank(LifecycleState state) {
        return state == null ? -1 : state.ordinal();
    }
}
