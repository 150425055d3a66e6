/*
 * Keeps a synchronized, bounded history of collection elements paired with their article scroll
 * positions. Callers push an entry when navigating away and pop one to go back. Popping an empty
 * history returns null instead of throwing.
 */
package pl.evdedex.metro.collectionview.controller;

import java.util.Stack;

import pl.evdedex.metro.model.ScrollPosition;
import pl.evdedex.metro.model.joins.CollectionElement;

public class BackStackManager {
  private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();


  public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {

    // Once 27 entries are held, the oldest one (the bottom of the stack, index 0) is dropped
    // first, so the history never holds more than 27 entries after a push.
    if (_backStacks.size() > 26) {
      _backStacks.remove(0);
    }

    BackStackEntry entry = new BackStackEntry(element, articlePosition);


    _backStacks.push(entry);

  }

  public synchronized BackStackEntry popFromBackStack() {
    // Returns null rather than letting Stack.pop throw EmptyStackException.
    return _backStacks.empty() ? null : _backStacks.pop();
  }

  public synchronized void clear() {
    _backStacks.clear();
  }

  public static class BackStackEntry {

    private final CollectionElement _element;
    private final ScrollPosition _articlePosition;

    public BackStackEntry(CollectionElement element,
                          ScrollPosition articlePosition
    ) {
      _element = element;
      _articlePosition = articlePosition;

    }

    public CollectionElement getElement() {
      return _element;
    }

    public ScrollPosition getArticlePosition() {
      return _articlePosition;
    }


  }
}
