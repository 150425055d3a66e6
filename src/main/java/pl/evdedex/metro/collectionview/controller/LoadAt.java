/*
 * Carries the instructions a newly started collection screen gets for finding what to show: a Type
 * naming the lookup strategy, plus the element id, entity type and name, fragment, publication id,
 * top-level collection ids and sideload directories that the strategy may use. It is Serializable
 * so it can travel as an Intent extra, which NavigationController stores under "load_at". Callers
 * in this document pass null for the fields a Type does not use.
 */
package pl.evdedex.metro.collectionview.controller;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadAt implements Serializable {
    /**
     * NavigationController uses LOAD_VIA_FIND_ELEMENT for a named navto target that is not in the
     * current viewable list, and LOAD_VIA_TOP_LEVEL_CONTENT when going home from below the top
     * level.
     */
    public enum Type {
        LOAD_VIA_TOP_LEVEL_CONTENT,
        LOAD_VIA_ELEMENT_ID,
        LOAD_VIA_FIND_ELEMENT,
        LOAD_VIA_GET_ENTITY,
        LOAD_VIA_SIDELOADING
    }

    private final Type _type;

    /**
     * The -1 initializer is always replaced by the constructor, which stores whatever Integer it
     * is given, including null.
     */
    private Integer _elementId = -1;
    private String _entityType = null;
    private String _entityName = null;
    private String _fragment = null;
    private String _publicationId = null;
    private Integer _topLevelCollectionElementId = null;
    private String _topLevelCollectionId = null;
    /**
     * The list passed to the constructor is kept and returned by reference, not copied, so later
     * changes to it show through.
     */
    private ArrayList<String> _sideloadDirs = null;

    public LoadAt(Type type,
                  Integer elementId,
                  String entityType,
                  String entityName,
                  String fragment,
                  String publicationId,
                  Integer topLevelCollectionElementId,
                  String topLevelCollectionId,
                  ArrayList<String> sideloadDirs) {
        _type = type;
        _elementId = elementId;
        _entityType = entityType;
        _entityName = entityName;
        _fragment = fragment;
        _publicationId = publicationId;
        _topLevelCollectionElementId = topLevelCollectionElementId;
        _topLevelCollectionId = topLevelCollectionId;
        _sideloadDirs = sideloadDirs;
    }

    public Type getType() {
        return _type;
    }

    public Integer getElementId() {
        return _elementId;
    }

    public String getEntityType() {
        return _entityType;
    }

    public String getEntityName() {
        return _entityName;
    }

    public String getFragment() {
        return _fragment;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    public Integer getTopLevelCollectionElementId()
    {
        return _topLevelCollectionElementId;
    }

    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }


    /**
     * This is the only field that can change after construction, and its primitive parameter means
     * it cannot be set back to null.
     */
    public void setElementId(int elementId) {
        this._elementId = elementId;
    }

}
