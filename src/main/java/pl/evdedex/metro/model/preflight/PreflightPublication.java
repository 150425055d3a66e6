/*
 * A serializable value stored inside MasterAccount's publications list, with fields fixed at
 * construction and ordering by name without regard to case.
 */
package pl.evdedex.metro.model.preflight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A publication (project) of a master account that the signed-in previewer may open, with the
 * previewer's permissions on it. Ordered by name.
 */
public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
    /**
     * Publications are stored serialized inside account rows, so changing the class in an
     * incompatible way would stop stored accounts from reading back.
     */
    private static final long serialVersionUID = 1L;

    private final String _id;
    private final String _name;
    private final String _href;
    private final ArrayList<String> _permissions;

    public PreflightPublication(String masterAccountId, String id, String name, String href, ArrayList<String> permissions) {
        _id = id;
        _name = name;
        _href = href;
        // A null permissions list becomes an empty one, so getPermissions never returns null.
        _permissions = permissions != null ? permissions : new ArrayList<String>();
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getHref() {
        return _href;
    }

    public List<String> getPermissions() {
        return _permissions;
    }

    @Override
    public int compareTo(PreflightPublication other) {
        // A null name compares as the empty string, so unnamed publications sort before named
        // ones.
        return String.CASE_INSENSITIVE_ORDER.compare(_name == null ? "" : _name, other._name == null ? "" : other._name);
    }
}
