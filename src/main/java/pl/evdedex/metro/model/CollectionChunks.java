package pl.evdedex.metro.model;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Keeps the loaded PagedChunks of one Collection in a list sorted by the sort value of each
 * chunk's first element. It merges chunks whose element ranges overlap and signals each merge.
 */
public class CollectionChunks implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// Static dependencies injected by Dagger.
	@Inject
	static HttpUtils _httpUtils;

	@Inject
	static EntityDeliveryServiceParser _entityParser;

	@Inject
	static SettingsService _settingsService;

	@Inject
	EntityFactory _entityFactory;
	
	@Inject
	DatabaseUtils _databaseUtils;
	
	@Inject
	static SignalFactory _signalFactory;
	
	/**
	 * Only this id is serialized. The Collection object and the chunks are rebuilt from the
	 * database after deserialization.
	 */
	private String _collectionId = null;
	
	/**
	 * Filled lazily by getCollection. It stays null after deserialization until first requested.
	 */
	private Collection _collection = null;

	private LinkedList<PagedChunk> _chunks = new LinkedList<PagedChunk>();
	
	/**
	 * False means the stored chunks for this collection have not yet been read from the database.
	 * Only readObject sets it to false.
	 */
	private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
	
	/**
	 * Guards the chunk list and the element lists of its chunks while chunks are added, searched
	 * or merged.
	 */
	private Object _chunksLock = new Object();
	
	/**
	 * Reads the static _signalFactory when the instance is created, so static injection must have
	 * run before any instance is constructed.
	 */
	private SignalFactory.SignalImpl<PropertyChange<CollectionChunks>> _chunkMergedSignal = _signalFactory.createSignal();
	
	/**
	 * A new instance starts with an empty list and never queries the database. Its chunks arrive
	 * only through createPagedChunk.
	 */
	public CollectionChunks(Collection collection) {
		_collection = collection;
		_collectionId = collection.getId();
		// since this class can be used to manage adding chunks to the
		// collection come initialize it to true
		_hasLoadedChunks.set(true);
	}
	
	/**
	 * Method adds PagedChunk object (which models chunk of data downloaded from the server),
	 * to the collection. In order to maintain correct order of PagedChunks contained in the
	 * collection the first element of the new PagedChunk is compared against the
	 * already sorted list of chunks. 
	 * 
	 * @param desc ElementsDescriptor containing list of elements from downloaded PagedChunk
	 * @return the created PagedChunk 
	 */
	public PagedChunk createPagedChunk(ElementsDescriptor desc) {
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
		addChunkSorted(chunk);
		return chunk;
	}
	
	public PagedChunk createPagedChunk(List<CollectionElement> elements) {
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
		addChunkSorted(chunk);
		return chunk;
	}
	
	private LinkedList<PagedChunk> getChunksInternal() {
		synchronized(_chunksLock) {
			// The flag is set before the query runs. The addChunkSorted calls below re-enter this
			// method and must find it already true, or they would start the load again.
			if (!_hasLoadedChunks.getAndSet(true)) {
				synchronized(Collection.DATABASE_LOCK) {
					synchronized(PagedChunk.DATABASE_LOCK) {
						try {
							// Rows come back ordered by id, but addChunkSorted places each one by
							// its first sort value. If the query fails, a later call tries again.
							List<PagedChunk> chunks = (List<PagedChunk>) PagedChunk.getDao().queryBuilder().orderBy("id", true).where().eq("collectionId", getCollection()).query();
							if (chunks != null) {
								for (PagedChunk chunk : chunks) {
									addChunkSorted(chunk);
								}
							}
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: " + _collectionId);
							_hasLoadedChunks.set(false);
						}
					}
				}
			}
		}
		return _chunks;
	}

	public List<PagedChunk> getChunks() {
		synchronized(_chunksLock) {
			LinkedList<PagedChunk> chunks = getChunksInternal();
			// Returns a copy, so callers can iterate while chunks are added or merged.
			return new ArrayList<PagedChunk>(chunks);
		}
	}
	
	public ISignalingPagedChunk getLeadingChunk() {
		synchronized(_chunksLock) {
			for (Iterator<PagedChunk> iterator = getChunksInternal().iterator(); iterator.hasNext();) {
				PagedChunk chunk = iterator.next();
				// The leading chunk is the one with no previous page link. If several chunks
				// qualify, the first in list order is returned.
				if (chunk.getPrevPage() == null) {
					return chunk;
				}
			}
			return null;
		}
	}
	
	/**
	 * Method gets collection object associated with this CollectionChunks
	 * @return Collection
	 */
	public Collection getCollection() {
		// Returns null if the lookup fails. The next call tries the database again.
		if (_collection == null) {
			synchronized(Collection.DATABASE_LOCK) {
				try {
					_collection = (Collection) Collection.getDao().queryForId(_collectionId);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: " + _collectionId);
				}
			}
		}
		return _collection;
	}
	
	public ISignalingPagedChunk loadAt(LoadAt loadAt) throws Throwable {
		PagedChunk chunk = null;
		
		// Chunks already in memory are searched first, so a known element needs no network
		// request.
		if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAt.getType()) { 
			chunk = findChunk(loadAt.getEntityName());
			if (chunk == null) {
				String findElementTemplate = getCollection().getFindElementHref();
				if (findElementTemplate == null) {
					throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);
				}
				// Braces are regex metacharacters, so the tokens must be quoted to match literally
				// in replaceAll.
				String entityTypeToken = Pattern.quote("{entityType}");
				String entityNameToken = Pattern.quote("{entityName}");
				String temp = findElementTemplate.replaceAll(entityTypeToken, loadAt.getEntityType());
				// For example, "/find/{entityType}/{entityName}" with type "article" and name "a1"
				// becomes "/find/article/a1".
				String findElement = temp.replaceAll(entityNameToken, loadAt.getEntityName());
				
				// PagedChunk.loadAt fetches the ElementsDescriptor for the find element path
				ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElement);
				if (elementsDescriptor != null) {
					chunk = createPagedChunk(elementsDescriptor);
				}
			}
		}
		else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAt.getType()) {
			Publication publication = (Publication) MainApplication.getPublication().getCurrent();
			String getEntityHref = publication.getGetEntityHref();
			
			String entityTypeToken = Pattern.quote("{entityType}");
            String entityNameToken = Pattern.quote("{entityName}");
            // Builds the entity path with the same token substitution as the find-element branch,
            // using the publication's getEntityHref template.
            String temp = getEntityHref.replaceAll(entityTypeToken, loadAt.getEntityType());
            String entityPath = temp.replaceAll(entityNameToken, loadAt.getEntityName());
            EntityDescriptor entityDescriptor = getEntity(entityPath);
            if (entityDescriptor != null) {
                chunk = createPagedChunk(entityDescriptor);
            }
		}
		
		// This is null when the load type matches neither branch or nothing could be loaded.
		return chunk;
	}
	
	/**
	 * Method checks if the chunk passed in parameter overlaps with previous
	 * or next chunk. If it does the elements are normalized removing the
	 * duplicate elements. The verification problem can be simplified to comparing
	 * the edges elements of loaded chunk with the edges sibling chunks. If there are
	 * duplicates one can expect the collection elements with the same sortValue. 
	 * 
	 * @param chunk Paged chunk downloaded either from the collection or via findElement. 
	 * @param option the kind of load that produced the chunk
	 */
	public void mergeChunkIfOverlapped(PagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
		
		PagedChunk prevChunk = null;
		PagedChunk currChunk = null;
		PagedChunk nextChunk = null;
		
		synchronized(_chunksLock) {
			boolean inList = false;
			
			ListIterator<PagedChunk> it = _chunks.listIterator();
			while(it.hasNext()) {
				prevChunk = currChunk;
				currChunk = it.next();
				
				if (currChunk == chunk) {
					inList = true;
					if (it.hasNext()) {
						nextChunk = it.next();
					}
					else {
						nextChunk = null;
					}
					break;
				}
			}
			
			// On INIT the neighbours are found by sort position. On PREV or NEXT they are found by
			// list position, which the loop above has already set.
			if (ISignalingPagedChunk.LoadMoreOption.INIT == option) {
				if (inList) {
					// pre-existing chunk because of find element (i.e. a link in the table of contents)
					// remove chunk, re-add it based on sort order, recompute prevChunk and nextChunk
					_chunks.remove(chunk);
					addChunkSorted(chunk);
					
					currChunk = null;
					it = _chunks.listIterator();
					while(it.hasNext()) {
						prevChunk = currChunk;
						currChunk = it.next();
						
						if (currChunk == chunk) {
							if (it.hasNext()) {
								nextChunk = it.next();
							}
							else {
								nextChunk = null;
							}
							break;
						}
					}
				}
				else {
					// search to find nextChunk needed for verifcation 
					String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
					// nextChunk becomes the first chunk whose first sort value is greater than the
					// new chunk's. prevChunk is the chunk seen just before it.
					currChunk = null;
					it = _chunks.listIterator();
					while(it.hasNext()) {
						prevChunk = currChunk;
						currChunk = it.next();
						String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
						// Sort values compare as Strings, that is lexicographically, so "10" sorts
						// before "9".
						if ( firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0 ) {
							// currentChunk.firstSortValue > newChunk.firstSortValue
							nextChunk = currChunk;
							break;
						}
					}
					if (nextChunk == null) {
						prevChunk = currChunk;
					}
				}
			}
			
			// we're interested in the previous only when loading previous or on init
			if (prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
				// Example: the previous chunk ends at "c" and this chunk starts at "c", so "c" >=
				// "c" and the chunks are merged.
				String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
				String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
				
				if (lastSortValueInPrevChunk != null &&
						lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0) {
					// chunk starts at or before the last element of the previous chunk.
					mergePreviousChunkIntoNextChunk(prevChunk, chunk);
				}
			}
			
			// we're interested in the next only when loading next or on init
			if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
				// Example: this chunk ends at "e" and the next chunk starts at "d", so "d" <= "e"
				// and the chunks are merged.
				String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
				String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
				
				if (firstSortValueInNextChunk != null &&
						firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0) {
					// chunk ends at or after the first element of the next chunk.
					mergeNextChunkIntoPreviousChunk(nextChunk, chunk);
				}
			}
		}
	}
	
	private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk) {
		synchronized(_chunksLock) {
			boolean stitchElementFound = false;
			// Stitching needs an element in nextChunk whose sort value equals exactly the last
			// sort value of previousChunk.
			String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
			LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
			ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();

			while(nextElementsIt.hasNext()) {
				CollectionElement element = nextElementsIt.next();
				if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
					// we've found the element matching the last element of the previous chunk
					stitchElementFound = true;
					break;
				}
			}
			// An overlap with no exact match leaves both chunks unchanged and sends no signal.
			if (!stitchElementFound) {
				return;
			}
			
			// currently the iterator is recognizing the grand "overlappedElement",
			// start checking if there are more overlapping elements.
			List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
			// the matching element and everything before it are also in the previous chunk,
			// so remove them that we won't stich them twice by merging the list. 
			while(nextElementsIt.hasPrevious()) {
				CollectionElement element = nextElementsIt.previous();
				overlappedElementList.add(element);
				nextElementsIt.remove();
			}
			
			// step 1 - unpersist unnecessary elements from the database
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
			
			// add all the element from the previous chunk to the current chunk in reverse
			// order at the beginning so that the order is preserved.
			LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
			// Example: previous [a,b,c] and next [b,c,d,e]. The match is "c", so b and c are
			// removed and next becomes [d,e]. Prepending in reverse then gives [a,b,c,d,e].
			Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
			
			while(prevElementsIt.hasNext()) {
				CollectionElement element = prevElementsIt.next();
				nextElementList.addFirst(element);
			}

			// update sort and reindex
			{
				// Every element now belongs to nextChunk and is renumbered from 0. In the example
				// the indices run 0 to 4.
				int index = 0;
				Iterator<CollectionElement> elementIterator = nextElementList.iterator();
				while(elementIterator.hasNext()) {
					CollectionElement element = elementIterator.next();
					element.setChunkId(nextChunk.getId());
					element.setIndex(index++);
				}
				nextChunk.reindexViewableElements();
			}

			// page link references
			nextChunk.setPrevPage(previousChunk.getPrevPage());
			
			// step 2 - persist all elements
			_databaseUtils.persistCollectionElementsInBatch(nextElementList);
			
			// we've copied all the correct elements from the previously added chunk
			// no we can switch chunk leading pointer to point to the new collection
			_chunks.remove(previousChunk);
			// The chunk has already left the in-memory list, so a failure here is only logged.
			try {
				previousChunk.unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", previousChunk.getId());
			}
		}
		
		// Dispatched after the lock is released, and only when a merge actually took place.
		_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", previousChunk, nextChunk, this));
	}
	
	private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk) {
		synchronized(_chunksLock) {
			boolean stitchElementFound = false;
			// Stitching needs an element in previousChunk whose sort value equals exactly the
			// first sort value of nextChunk.
			String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
			LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
			ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();

			while(prevElementsIt.hasNext()) {
				CollectionElement element = prevElementsIt.next();
				if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
					// we've found the element matching the first element of the next chunk
					stitchElementFound = true;
					break;
				}
			}
			if (!stitchElementFound) {
				return;
			}
			
			// currently the iterator is recognizing the grand "overlappedElement",
			// start checking if there are more overlapping elements.
			List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
			// rewind one backwards so the matching element is removed as well
			prevElementsIt.previous();
			// Removes the matching element and everything after it, because nextChunk holds those
			// elements too.
			while(prevElementsIt.hasNext()) {
				CollectionElement element = prevElementsIt.next();
				overlappedElementList.add(element);
				prevElementsIt.remove();
			}
			
			// step 1 - unpersist unnecessary elements from the database
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
			
			// add all the element from the next chunk in order to the
			// previous chunk's end.
			LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
			// Example: previous [a,b,c,d] and next [c,d,e]. The match is "c", so previous becomes
			// [a,b]. Appending gives [a,b,c,d,e].
			Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
			
			while(nextElementsIt.hasNext()) {
				CollectionElement element = nextElementsIt.next();
				prevElementList.addLast(element);
			}

			{
				// Every element now belongs to previousChunk and is renumbered from 0.
				int index = 0;
				Iterator<CollectionElement> elementIterator = prevElementList.iterator();
				while(elementIterator.hasNext()) {
					CollectionElement element = elementIterator.next();
					element.setChunkId(previousChunk.getId());
					element.setIndex(index++);
				}
				previousChunk.reindexViewableElements();
			}

			// page link references
			previousChunk.setNextPage(nextChunk.getNextPage());
			
			// step 2 - persist all elements
			_databaseUtils.persistCollectionElementsInBatch(prevElementList);
			
			// we've copied all the correct elements from the previously added chunk
			// no we can switch chunk leading pointer to point to the new collection
			_chunks.remove(nextChunk);
			try {
				nextChunk.unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", nextChunk.getId());
			}
		}
		
		// Dispatched after the lock is released, and only when a merge actually took place.
		_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", nextChunk, previousChunk, this));
	}

	public Signal<PropertyChange<CollectionChunks>> getChunkMergedSignal() {
		return _chunkMergedSignal;
	}
	
	/**
	 * The stream holds a long, always 1, followed by the collection id. readObject reads the same
	 * sequence.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// only the id is written; the collection is loaded by getCollection when required
		out.writeLong(1);
		out.writeObject(_collectionId);
	}

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The leading long is read and not checked.
    	in.readLong();
    	_collectionId = (String)in.readObject();
    	// Chunks reload from the database on first access. Listeners attached before serialization
    	// are not kept. The Dagger-injected instance fields are not set here.
    	_chunks = new LinkedList<PagedChunk>();
    	_hasLoadedChunks = new AtomicBoolean(false);
    	_chunksLock = new Object();
    	_chunkMergedSignal = _signalFactory.createSignal();
    }
	
	/**
	 * Since we want to preserve ordering of added chunks we add them sequentially in a sorted manner.  
	 */
	private void addChunkSorted(PagedChunk newChunk) {
		// The list is kept ordered by each chunk's first sort value, ascending.
		synchronized(_chunksLock) {
			if (getChunksInternal().contains(newChunk)) {
				return;
			}
			if (getChunksInternal().isEmpty()) {
				getChunksInternal().add(newChunk);
			}
			else {
				int i = 0;
				boolean added = false;
				// newChunk must contain at least one element. getFirst on an empty LinkedList
				// throws NoSuchElementException.
				String newSortValue = newChunk.getElements().getFirst().getSortValue();
				for(PagedChunk chunk : getChunksInternal()) {
					LinkedList<CollectionElement> elements = chunk.getElements();
					if (elements.isEmpty()) {
						continue;
					}
					String currentSortValue = elements.getFirst().getSortValue();
					int val = currentSortValue.compareTo(newSortValue);
					// Example: chunks start at "b" and "d", and a new chunk starts at "c". It is
					// inserted at index 1. A start after every chunk appends it at the end.
					if (val > 0) {
						getChunksInternal().add(i, newChunk);
						added = true;
						break;
					}
					else if (val == 0) {
						// A chunk with the same first sort value is treated as a duplicate and not
						// added.
						DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, "Chunk is already added");
						added = true;
						break;
					}
					i++;
				}
				if (!added) {
					getChunksInternal().add(i, newChunk);
				}
			}
		}
	}
	
	/**
	 * Returns the first chunk in list order holding an element whose content name equals
	 * elementName, or null.
	 */
	private PagedChunk findChunk(String elementName) {
		synchronized(_chunksLock) {
			
			for (Iterator<PagedChunk> iterator = getChunksInternal().iterator(); iterator.hasNext();) {
				PagedChunk chunk = iterator.next();
				LinkedList<CollectionElement> list = chunk.getElements();
				
				for (Iterator<CollectionElement> iterator2 = list.iterator(); iterator2.hasNext();) {
					CollectionElement element = iterator2.next();
					ContentElement<?> content = element.getContentElement();
					if (content.getName() != null && content.getName().equals(elementName)) {
						return chunk;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Fetches and parses one entity. A 404 maps to NOT_FOUND and any other failed status to
	 * BAD_RESPONSE. Transport errors map to BAD_RESPONSE and parse errors to PARSE_ERROR, both
	 * with status -1.
	 */
	private EntityDescriptor getEntity(String entityPath) throws Throwable {
		Request request = null;
		try {
            request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.createDeliveryUrl(entityPath)).build();

            Call call = _httpUtils.getHttpClient().newCall(request);
            Response response = call.execute();

            try {
                if (response.isSuccessful()) {
                    EntityDescriptor entityDescriptor =
                            _entityParser.parseArticle(response.body().byteStream());
                    return entityDescriptor;
                }
                else {
                    if (response.code() == 404) {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request == null ? null : request.url(), response.code());
                    }
                    else {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request == null ? null : request.url(), response.code());
                    }
                }
            } finally {
                response.body().close();
            }
		} catch (IOException e) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "IOException when requesting a page from a paged collection", e, request == null ? null : request.url(), -1);
		} 
		catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
	}

	/**
	 * Only an ArticleDescriptor yields a chunk; any other descriptor returns null. The chunk holds
	 * one sideloaded element at index 0.
	 */
	private PagedChunk createPagedChunk(EntityDescriptor desc) {
		PagedChunk chunk = null;
		if (desc instanceof ArticleDescriptor) {
			List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
			// create a new sideloaded collection element for the article at index 0
			Article article = _entityFactory.getOrCreateArticle((ArticleDescriptor)desc);
			CollectionElement collectionElement = _entityFactory.createCollectionElementForSideloading(getCollection(), article, 0, 0);
			collectionElementsAdded.add(collectionElement);
			chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
			addChunkSorted(chunk);
			try {
                // The chunk is already in the in-memory list, so a persist failure is only logged
                // and the chunk stays listed.
                chunk.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
            }
		}
		return chunk;
	}
	
}
