/*
 * Turns navigation requests from content (navto and goto URIs, back presses and home requests)
 * into scroll-position changes on the current collection and its articles, or into starting a new
 * CollectionActivity. A controller is built with a BackStackManager, gets ThreadUtils injected in
 * its constructor, and must then receive its CollectionContext once through postConstruct before
 * the URI handlers run. Forward moves through doNavTo push the focused element and its scroll
 * position onto the back stack, and handleBackNavigation pops entries until one points at a
 * different element, then restores it. Article targets are tile indexes, possibly fractional,
 * which setArticlePosition turns into pixel offsets from the tile bounds.
 */
package pl.evdedex.metro.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.LayoutType;
import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ArticleScrollPosition;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.ScrollPosition;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.utils.UriUtils;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public class NavigationController {
    /**
     * FIRST resolves to tile 0 and LAST to the last tile of an article; parseBoundary produces
     * these values from the fragments "first" and "last".
     */
    public enum ArticleBoundary {FIRST, LAST};

    /**
     * Passed with every setScrollPosition call in this class. caller is this controller or the
     * back stack manager, and animate is true only through navTo.
     */
    public static class ScrollDescriptor {
        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }
        public Object caller;
        public boolean animate;
    }

    // Injected Objects
    @Inject
    ThreadUtils _threadUtils;

    // Members
    private CollectionContext _context;

    /**
     * Pushed by doNavTo, popped by handleBackNavigation and emptied by gotoHome.
     */
    private final BackStackManager _backStackManager;

    public NavigationController(BackStackManager backStackManager) {
        // Injection runs first, so _threadUtils is already set when any handler runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    public void postConstruct(CollectionContext context) {
        // The context can be set exactly once and never to null; a second call throws, so a
        // controller cannot be rebound to another collection.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;
    }

    /**
     * This method handles a naviation URI.  A navigation uri is
     * defined as navto://[Type]/[Entity-Name]#Fragment.  Note that
     * we also support navto://[Entity-Name]#Fragment as a shorthand
     * that defaults entity type to "article"
     */
    public void handleNavToUri(Uri navToUri)
    {
        // Throws IllegalStateException if postConstruct has not run. A URI with any scheme other
        // than navto (checked case-insensitively) is logged and ignored.
        verifyInitialized();
        if (!"navto".equalsIgnoreCase(navToUri.getScheme()))
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", navToUri);
            return;
        }

        String authority = navToUri.getAuthority();
        List<String> pathSegments = navToUri.getPathSegments();

        // "0" is the default because handleFragment parses a numeric fragment as a tile index, so
        // a navto without #fragment lands on tile 0 of an article.
        String fragment = "0";
        if(null!=navToUri.getFragment()) {
        	fragment = navToUri.getFragment();
        }

        // A null authority is only logged; processing goes on into the entity branch below.
        if(null==authority) {
        	DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,"Invalid NavTo: null authority." );
        }
        if ("FolioNavigation".equalsIgnoreCase(authority) || "relative".equalsIgnoreCase(authority) || "ApplicationViewState".equalsIgnoreCase(authority) ) {
        	
        	// only "relative" is handled, the other authorities are ignored
        	if ("relative".equalsIgnoreCase(authority)) {
        		
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO ", navToUri);
                int elementIndex =  _context.getScrollPositionManager().getScrollPosition().getFocusIndex();
                if( pathSegments.size() != 1 ) { 
                	DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO pathSegments not equals 1", navToUri, pathSegments.size() );
                } else 
                {
                	String path = pathSegments.get(0);
                	DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO qualifier [%s]", navToUri, path );
                	
                	if ( path.equalsIgnoreCase("first") )
                	{
                		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO PATH_TO_FIRST [%s]", navToUri, path );
                		elementIndex = 0;
                		handleNavTo(elementIndex, fragment, false);
                	} else if ( path.equalsIgnoreCase("next") )
                	{
                		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO PATH_TO_NEXT [%s]", navToUri, path );
                		elementIndex++;
                		handleNavTo(elementIndex, fragment, false);
                	} else if ( path.equalsIgnoreCase("previous") )
                	{
                		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO PATH_TO_PREVIOUS [%s]", navToUri, path );
                		elementIndex--;
                		handleNavTo(elementIndex, fragment, false);
                	} else if ( path.equalsIgnoreCase("current") )
                	{
                		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO PATH_TO_CURRENT [%s]", navToUri, path );
                		// Only "current" passes relative=true, which lets handleFragment treat the
                		// fragments "next" and "previous" as page steps inside the focused
                		// article.
                		handleNavTo(elementIndex, fragment, true);
                	} else 
                	{
                		DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,"[%s] NAVTO unrecognized qualifier", navToUri, path );
                	}
                }
        	}
		}else {
			String type, name;
			if (pathSegments == null || pathSegments.isEmpty()) {
				type = "article";
				name = authority;
			} else if (pathSegments.size() != 1) {
				DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", navToUri);
				return;
			} else {
				type = authority;
				name = pathSegments.get(0);
			}

            // The lookup only covers the viewable elements of the collection shown now.
            CollectionElement navtoElement = getCollectionElement(name);
            if(navtoElement != null) {

            	//we have found the element on our list.
				handleNavTo(navtoElement, fragment, false);
            }else {
				// When the target is not in this collection and the current content is a
				// Collection with a non-empty find-element link, a new collection activity is
				// started with LOAD_VIA_FIND_ELEMENT carrying the type, name and fragment. In
				// every other case nothing happens.
				CollectionElement fromElement = _context.getCollectionElement();
				ContentElement<?> fromContent = fromElement.getContentElement();
				if(fromContent instanceof Collection) {
					Collection fromCollection = (Collection) fromContent;
					String findElementLink = fromCollection.getFindElementHref();
					if(findElementLink!=null && !findElementLink.isEmpty()) {
						LoadAt loadingSpecs = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
							    fromElement.getId(),
							    type,
							    name,
							    fragment,
							    _context.getPublication().getCurrent().getId(),
							    _context.getDrawerCollectionElement().getId(),
							    _context.getDrawerCollection().getId(),
							    null);
						Runnable launchNewCollectionActivityTask = new LaunchNewCollectionActivityTask(_context, loadingSpecs);
						_threadUtils.postOnUiThread(launchNewCollectionActivityTask, 0L, true) ;
					}
				}
			}
        }
    }

    /**
     * This method handles a GoToUri.
     */
    public void handleGoToUri(Uri goToUri)
    {
        verifyInitialized();
        if (!"goto".equalsIgnoreCase(goToUri.getScheme()))
        {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", goToUri);
            return;
        }
        String authority =  goToUri.getAuthority();
        String path = goToUri.getPath();
        
        // Only two exact, case-sensitive matches act: ApplicationViewState with /library goes
        // home, and FolioNavigation with /lastview acts as a back press. Any other goto is
        // silently ignored, even though the scheme check above ignores case.
        if( "ApplicationViewState".equals(authority) && "/library".compareTo(path) == 0) {

        	gotoHome();
            
        } else if (  "FolioNavigation".equals(authority) && "/lastview".compareTo(path) == 0) {            
            goToLastSavedPosition();
        }
    }

    /**
     * Passes the Uri on to {@link UriUtils#handleUri}.
     */
    public void handleUri(ContentElement currentContentElement, Uri uri, boolean isInternal)
    {
        // Unlike the navto and goto handlers, this method does not call verifyInitialized, so it
        // also works before postConstruct.
        UriUtils.handleUri(currentContentElement, uri, isInternal);
    }

    /**
     * Moves a specific {@link pl.evdedex.metro.model.joins.CollectionElement} to its first or last tile.
     *
     * @param articleElement	{@link CollectionElement} whose position is set
     * @param 	pitch 			boundary to move to
     */
    public void setArticlePosition(CollectionElement articleElement, ArticleBoundary pitch) {
        // The content is cast to Article, so any other content type throws ClassCastException.
        // LAST on an article with no tiles gives index -1, which the private overload accepts and
        // turns into a tileless position.
        if(articleElement==null) throw new IllegalArgumentException("Null articleElement");

        Article article = (Article) articleElement.getContentElement();

        List<Tile> tiles = article.getTiles();
    	setArticlePosition(articleElement, pitch==ArticleBoundary.FIRST?0:tiles.size() - 1, ArticleScrollPosition.ScrollPositionOptions.NONE);
    }


    /* If the requested tileIndex has a non-zero fractional part, the following tile
     is loaded too; above 0.5 the following tile also takes the focus.*/
    private void setArticlePosition(CollectionElement articleElement, double tile, ArticleScrollPosition.ScrollPositionOptions options)
    {
    	// Negative positions are rejected except -1.0, which is the value used for the last tile
    	// of an empty article.
    	if ( tile < 0. && tile != -1.0 ) {
    		DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
    				"setArticlePosition, invalid tilePos %f", tile);
    		return;
    	}

    	Article article = (Article) articleElement.getContentElement();
    	List<Tile> tiles = article.getTiles();
        // When tiles exist the position must lie in [0, size). With no tiles, any accepted value
        // falls through to the branch below that has no tile data.
        if(tiles.size() != 0 && (tile >= tiles.size() || tile < 0.)) {
        	DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
        			"setArticlePosition failed: %s, tileIndex=%f", article.getContentHref(), tile);
        	return;
        }

        double fractionalTile = 0.;
        if ( tile != -1. ){
        	// Example: 2.75 gives a fractional part of 0.75, and the cast below gives tile 2.
        	fractionalTile = tile - Math.floor(tile);
        }
        int tileIndex = (int)tile; // truncated fractional part
        final Tile t = tiles.size() != 0?tiles.get(tileIndex):null;
    	TileData tileData = (t != null) ? t.getTileData():null;
        // Without tile bounds no pixel can be computed, so the position gets pixel -1, uses the
        // truncated index for every tile argument, and is flagged FORCE_RECALCULATE_PIXELOFFSET.
        // Any fractional part is dropped.
        if (tileData == null) {
           	ArticleScrollPosition articlePos = new ArticleScrollPosition(-1, tileIndex, tileIndex, tileIndex);
            articlePos.setOptions(ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
            articleElement.setScrollPosition(articlePos, new ScrollDescriptor(this, false), true);
        } else {
            int pixel = 0;
            Rect rect = tileData.bounds;
            // The pixel lies inside the tile along the scroll axis. Example: a horizontal tile at
            // left 1000 with width 800, targeted at 2.75, gives 1000 + round(800 * 0.75) = 1600.
            if (article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
                pixel = rect.left + (int)Math.round(rect.width() * fractionalTile);
            } else {
                pixel = rect.top + (int)Math.round(rect.height() * fractionalTile);
            }

            ArticleScrollPosition articlePos = null;
            // The following index is clamped to the last tile, so on a 5-tile article 4.75 keeps
            // every tile argument at 4.
            if ((fractionalTile > 0.) && (fractionalTile <= 0.5)) {
            	articlePos = new ArticleScrollPosition(pixel, tileIndex, (tileIndex + 1 < tiles.size()) ? tileIndex + 1 : tileIndex, tileIndex);
            }
            else if ( fractionalTile > 0.5) {
            	articlePos = new ArticleScrollPosition(pixel, tileIndex, (tileIndex + 1 < tiles.size()) ? tileIndex + 1 : tileIndex, (tileIndex + 1 < tiles.size()) ? tileIndex + 1 : tileIndex);
            }
            else{
            	articlePos = new ArticleScrollPosition(pixel, tileIndex, tileIndex, tileIndex);
            }
            // Null options fall back to NONE; handleFragment passes null for first and last.
            if ( options != null){
            	articlePos.setOptions( options);
            }else {
            	articlePos.setOptions( ArticleScrollPosition.ScrollPositionOptions.NONE);
            }
            articleElement.setScrollPosition(articlePos, new ScrollDescriptor(this, false), true);
        }
    }


    /**
     * Returns true only when an entry pointing at an element other than the focused one is found
     * and restored, and false when the stack runs out first.
     */
    public boolean handleBackNavigation() {
    	int newSelectedArticleIndex = 0;
        boolean success = false;
        // At front of our list is the one on top
        BackStackManager.BackStackEntry prevEntry = _backStackManager.popFromBackStack();
        CollectionScrollPosition cpos = _context.getScrollPositionManager().getScrollPosition();
        int selectedArticleIndex = cpos.getFocusIndex();

		// Pops entries whose index is the same as the one currently in focus.
		// After this, prevEntry holds the info about the element we should go back to
        while( prevEntry != null )
		{
        	// An entry is located by content name in the current viewable list, or by its stored
        	// viewable index when the name is null. Example: with focus 2, a top entry that
        	// resolves to 2 is discarded, and a next entry that resolves to 5 is the one restored.
        	String name = prevEntry.getElement().getContentElement().getName();
            if(name==null) {
            	newSelectedArticleIndex = prevEntry.getElement().getViewableIndex();
            }else {
            	newSelectedArticleIndex = cpos.getViewablePosition(name);
            }
        	if (newSelectedArticleIndex== selectedArticleIndex )
            	prevEntry = _backStackManager.popFromBackStack();
            else 
            	break;
		} 

        if ( prevEntry != null )
        {
            // Notify the appropriate CollectionElement for the restored scroll position
            CollectionElement prevElement = (CollectionElement)cpos.getViewableElements().get( newSelectedArticleIndex);
            ScrollPosition prevScrollPosition = prevEntry.getArticlePosition();
            prevElement.setScrollPosition( prevScrollPosition, new ScrollDescriptor(_backStackManager, false), true);
            CollectionElement collectionPosition = prevEntry.getElement();

            // Go to the page where the element is
           _context.getScrollPositionManager().setScrollPosition(collectionPosition, new ScrollDescriptor(_backStackManager, false), true);
            success = true;
        }
        return success;
    }

    
    public void clearBackStack() {
        _backStackManager.clear();
    }
    
    private void verifyInitialized() {
        if (_context == null)
            throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
    }

    /**
     * This method has no fragment, but it still records the current position on the back stack
     * through doNavTo.
     */
    public void navTo(CollectionElement collectionElement, boolean animate){
        doNavTo(collectionElement, null, false, animate);
    }

    /**
     * An index outside the viewable list gives null, which the overload below logs as an invalid
     * request.
     */
    private void handleNavTo(int elementIndex, String fragment, boolean relative)
    {
        CollectionElement ce = getCollectionElementAt(elementIndex);        
        handleNavTo(ce, fragment, relative);
    }

    private void handleNavTo(CollectionElement ce, String fragment, boolean relative){
        if(ce==null ) {
        	DpsLog.w( DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
        } else if (!ce.isViewable()) {
        	DpsLog.w( DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
        } else {
	        CollectionScrollPosition cp = _context.getScrollPositionManager().getScrollPosition();
	        int focusElement = cp.getFocusIndex();
	        String name = ce.getContentElement().getName();
	        // If the target is already focused, only the fragment is applied and nothing is pushed
	        // on the back stack. Otherwise a non-animated doNavTo runs, provided the index lies in
	        // the viewable list.
	        int elementIdx = name==null?ce.getViewableIndex():cp.getViewablePosition(name);
	        // same article, only fragment change, this will not visually trigger content refresh
	        if( elementIdx == focusElement) {
	           this.handleFragment(ce, fragment, relative);
	        }else if(	elementIdx< (cp.getViewableElements().size()) && elementIdx >=0)
	        {
	            doNavTo( ce, fragment, relative, false );
	        }else{
	        	DpsLog.w( DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", elementIdx, fragment);
	        }
        }
    }

    /**
     * Only Article content reacts. The fragment is always stored as the named anchor first and is
     * then read in this order: first/last, relative next/previous, then a numeric tile position
     * such as 2.5. Anything else only logs a parse warning. The fragment must be non-null, because
     * parseBoundary calls equalsIgnoreCase on it.
     */
    private void handleFragment(CollectionElement ce , String fragment, boolean relative)
    {
        ContentElement<?> ccec = ce.getContentElement();
        
        if(ccec instanceof Article){
        	Article article = (Article) ccec;
        	article.setNamedAnchor(fragment);
        	ArticleBoundary ab = NavigationController.parseBoundary(fragment);
        	double ti;
        	if(	ab != null ) {
        		if(ab == ArticleBoundary.FIRST) {
        			ti = 0.0;
        		}else {
        			// An article with no tiles gives -1 here, the value setArticlePosition accepts
        			// for that case.
        			ti = article.getTiles().size() - 1;
        		}
                setArticlePosition( ce, ti, null);
        	}else if(	relative && 
        			fragment.equalsIgnoreCase("next") )
        	{
                // Steps one tile from the element's own focus. A step past either end is dropped
                // without logging.
                int currentPage = getCurrentFocusedPageNumber(ce);
                ti = currentPage + 1;
                if ( ti >= 0 && ti < article.getTiles().size() ) {
                    setArticlePosition( ce, ti, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
                }
        	}else if(	relative && 
        			fragment.equalsIgnoreCase("previous") )
        	{
                int currentPage = getCurrentFocusedPageNumber(ce);
                ti = currentPage - 1;
                if ( ti >= 0 && ti < article.getTiles().size() )
                    setArticlePosition( ce, ti, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            }else {
        		// The default fragment "0" from handleNavToUri ends up here and selects tile 0.
        		try {
				    ti = Double.parseDouble(fragment);
					setArticlePosition( ce, ti, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
				} catch (NumberFormatException e) {
					DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unable to parse navto fragment.");
				}
        	}
        }
        
    }
    
    /**
     * The focused element and its scroll position are pushed before anything moves, so back
     * navigation can return here. Any article fragment is then applied to the target, and only
     * after that does the collection scroll to it. A null or empty fragment skips the fragment
     * step.
     */
    private void doNavTo ( CollectionElement ce, String fragment, boolean relative, boolean animate ){

		CollectionScrollPosition cpos0 = _context.getScrollPositionManager().getScrollPosition();
		ScrollPosition aPos0 = getElementCurrentPosition();
		CollectionElement ce0 = (CollectionElement) cpos0.getViewableElements().get(
				cpos0.getFocusIndex());

		_backStackManager.pushToBackStack(ce0, aPos0);

		ContentElement cc = ce.getContentElement();

		if (cc instanceof Article && fragment != null && !fragment.isEmpty()) {
			handleFragment(ce, fragment, relative);
		}

		 _context.getScrollPositionManager().setScrollPosition( ce, new ScrollDescriptor(this, animate), true);
        
    
    }

    /**
     * Does nothing when the drawer collection has no leading chunk. At the top level it navigates
     * to the first viewable element, animating when the publication's top collection allows
     * horizontal navigation. Below the top level it stores that element as the drawer collection's
     * position, persists it, and starts CollectionActivity at the top-level content with the
     * CLEAR_TOP and NEW_TASK flags. Both paths then clear the back stack.
     */
    public void gotoHome(){
        // Obtain the top level Collection
        Collection topLevelCollection = _context.getDrawerCollection();
        CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();
        if (topLevelCollection.getLeadingChunk() != null) {
            // Obtain the first element
            CollectionElement firsElementInTopLevelCollection = topLevelCollection.getLeadingChunk()
                    .getViewableElement(0);

            // Goto First Element
            if ( _context.isTopLevelElement()){
    			Collection publicationTopCollection = (Collection) _context.getPublication().getCurrent().getTopLevelContent().getContentElement();
            	boolean animate = publicationTopCollection.isHorizontalNavigationEnabled();
    	        navTo(firsElementInTopLevelCollection, animate);
            }else{
            	//We are not on the top level element...
    	        topLevelCollectionElement.setScrollPosition(new CollectionScrollPosition(firsElementInTopLevelCollection.getContentElement().getName()), new ScrollDescriptor(this, false), false);
    	        topLevelCollectionElement.backgroundPersist();
            	LoadAt loadingSpecs = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
				   		 _context.getDrawerCollectionElement().getId(),
				   		 null,
				   		 null,
				   		 null,
						 _context.getPublication().getCurrent().getId(),
						 _context.getDrawerCollectionElement().getId(),
						 topLevelCollection.getId(),
						 null);
                final Activity activity = _context.getActivity();
                Intent intent = new Intent(activity, CollectionActivity.class);
                intent.putExtra("load_at", loadingSpecs);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            // Clear the BackStack History
            clearBackStack();
        }
    }

    private void goToLastSavedPosition()
    {
        final Activity activity = _context.getActivity();
        // "lastview" reuses the activity's back-press handling instead of reading the back stack
        // here.
        activity.onBackPressed();

    }

    /**
     * Reads the position of the focused element; doNavTo calls this before it moves away.
     */
    private ScrollPosition getElementCurrentPosition(){

        CollectionScrollPosition p = _context.getScrollPositionManager().getScrollPosition();
        int focusIndex = p.getFocusIndex();

        CollectionElement ce = getCollectionElementAt(focusIndex);

        ScrollPosition currentPosition = ce.getScrollPosition();

        return currentPosition;
    }


    private CollectionElement getCollectionElementAt(int idx){
        CollectionScrollPosition cp = _context.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> el = cp.getViewableElements();
        // Negative or past-the-end indexes, such as "previous" from index 0, give null instead of
        // throwing.
        CollectionElement ce = idx < el.size() && idx>=0?el.get(idx):null;
        return ce;
    }

    private static ArticleBoundary parseBoundary(String fragment) {
    	ArticleBoundary boundary = null;
        if(fragment.equalsIgnoreCase("first")  ) {
        	boundary = ArticleBoundary.FIRST;
        } else if(fragment.equalsIgnoreCase("last") ) { 
        	boundary = ArticleBoundary.LAST;
        }
        return boundary;
    }
    
    /**
     * Gives page 0 when the element has no scroll position or one that is not an
     * ArticleScrollPosition.
     */
    private int getCurrentFocusedPageNumber(CollectionElement ce0) {
    	final ScrollPosition aPos0 = ce0.getScrollPosition();
    	int currentPage  = 0;
    	if( null != aPos0){
    			if ( aPos0 instanceof ArticleScrollPosition ) {
    				currentPage = ((ArticleScrollPosition)aPos0).getFocusIndex();
    			}else{
    				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", aPos0);
    			}
    	}
    	return currentPage;
    }

    /**
     * Linear, case-sensitive scan that returns the first viewable element whose name equals the
     * given name. Unnamed elements are skipped, and null is returned when nothing matches.
     */
    private CollectionElement getCollectionElement(String name){
        CollectionScrollPosition cp = _context.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> el = cp.getViewableElements();

		for (CollectionElement element : el) {
        	String en = element.getContentElement().getName();
			if ( en != null && en.equals(name)){
				return element;
			}
		}
        return null;
    }

    /**
	 * start a new instance of the collection activity
	 *
	 */
    private static class LaunchNewCollectionActivityTask implements Runnable {
	        /**
	         * Holds the context and load spec until run, then starts CollectionActivity from the
	         * context's activity with the spec under "load_at". Unlike gotoHome, it sets no intent
	         * flags.
	         */
	        LaunchNewCollectionActivityTask(CollectionContext cc, LoadAt loadingSpecs) {
	        	_context = cc;
	            _loadAt = loadingSpecs;
	        }

	        @Override
	        public void run() {
	            final Activity activity = _context.getActivity();
	        	Intent intent = new Intent(activity, CollectionActivity.class);
	            intent.putExtra("load_at", _loadAt);
	            activity.startActivity(intent);
	        }
	        
	        private final CollectionContext _context;
	        private final LoadAt _loadAt;
	    }
}
