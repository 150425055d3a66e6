/*
 * Builds model objects from descriptors or raw values. Most getOrCreate methods first look up a
 * stored row by selfHref or by key columns, and construct a new object only when nothing is found.
 * Every new object is constructed, injected from the application object graph and, in most cases,
 * given a postConstruct call, in that order. Each lookup-then-create sequence runs under a
 * per-type factory lock that wraps the entity class's static DATABASE_LOCK. A caller therefore
 * waits until another caller's lookup and creation for that type have both finished. SQL errors
 * are mostly swallowed or logged and do not reach the caller.
 */
package pl.evdedex.metro.model.factory;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.Entitlement;
import pl.evdedex.metro.entitlement.EntitlementDescriptor;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionChunks;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.model.preflight.PreflightPublication;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.BannerDescriptor;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.model.vo.PublicationDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.model.vo.SharedResourceDescriptor;

@Singleton
public class EntityFactory 
{
	/**
	 * Field-injected after the no-arg constructor runs, so both stay null until the injector has
	 * filled them. Every create method and the shell publication path depend on them.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	@Inject
	SettingsService _settingsService;
	
	/**
	 * Each lock serializes one kind of lookup-then-create, so two threads that miss the same row
	 * cannot interleave their lookups and creations. The factory lock is always taken before the
	 * entity's DATABASE_LOCK. New methods should keep that nesting order.
	 */
	private final Object _articleLock = new Object();
	private final Object _bannerLock = new Object();
	private final Object _cardLock = new Object();
	private final Object _layoutCardTemplateLock = new Object();
	private final Object _collectionLock = new Object();
	private final Object _collectionElementLock = new Object();
	private final Object _layoutLock = new Object();
	private final Object _publicationLock = new Object();
	private final Object _tileLock = new Object();
	private final Object _preflightMasterAccountsLock = new Object();
	private final Object _sharedResourceLock = new Object();
	
	/**
	 * Needed by the injector, which sets the annotated fields only after this constructor returns.
	 */
	@Inject
	public EntityFactory()
	{
	}
	
	/**
	 * Dispatches on the descriptor's runtime type to one of five getOrCreate methods. A null
	 * descriptor, or one that is none of those five types (for example a banner or shared-resource
	 * descriptor), yields null.
	 */
	public Entity<?> getOrCreateEntity(EntityDescriptor desc)
	{
		return (
				desc instanceof PublicationDescriptor ? getOrCreatePublication((PublicationDescriptor)desc) :
				desc instanceof ArticleDescriptor ? getOrCreateArticle((ArticleDescriptor)desc) :
				desc instanceof CollectionDescriptor ? getOrCreateCollection((CollectionDescriptor)desc) :
				desc instanceof LayoutDescriptor ? getOrCreateLayout((LayoutDescriptor)desc) :
				desc instanceof CardTemplateDescriptor ? getOrCreateCardTemplate((CardTemplateDescriptor)desc) :
				null
				);
	}
	
	/**
	 * Reports whether a row with the descriptor's selfHref is stored, and never creates one.
	 * Unlike getOrCreate it ignores isSideloaded and takes only the DATABASE_LOCK. An SQL error is
	 * logged and reported as false, and unhandled descriptor types also give false.
	 */
	public boolean hasEntity(EntityDescriptor desc)
	{
		boolean ret = false;
		
		try
		{
			if (desc instanceof PublicationDescriptor)
			{
				synchronized (Publication.DATABASE_LOCK)
				{
					ret = Publication.getDao().idExists(desc.selfHref);
				}
			}
			else if (desc instanceof ArticleDescriptor)
			{
				synchronized (Article.DATABASE_LOCK)
				{
					ret = Article.getDao().idExists(desc.selfHref);
				}
			}
			else if (desc instanceof CollectionDescriptor)
			{
				synchronized (Collection.DATABASE_LOCK)
				{
					ret = Collection.getDao().idExists(desc.selfHref);
				}
			}
			else if (desc instanceof LayoutDescriptor)
			{
				synchronized (Layout.DATABASE_LOCK)
				{
					ret = Layout.getDao().idExists(desc.selfHref);
				}
			}
			else if (desc instanceof CardTemplateDescriptor)
			{
				synchronized (CardTemplate.DATABASE_LOCK)
				{
					ret = CardTemplate.getDao().idExists(desc.selfHref);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
		}
		
		return (ret);		
	}
	
	/**
	 * Builds a shell descriptor from an id pair. For example, pubId "news" and id "p1" give name
	 * "news", entityId "urn:news" and selfHref "p1". The self link's href comes from settings
	 * rather than from id, so the two can differ.
	 */
	public Publication createPublication(String pubId, String id)
	{
		// create shell PublicationDescriptor to use 
		PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();

		// PublicationDescriptor extends EntityDescriptor - hydrate required
		// properties
		// links maps link names to LinkDescriptors.
		shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();

		// add self link
		LinkDescriptor ld = new LinkDescriptor();
		ld.name = "self";
		ld.href = _settingsService.getPublicationHref();
		shellPublicationDescriptor.links.put(ld.name, ld);

		// mark shell descriptor as a descriptor for a Shell Publication
		shellPublicationDescriptor.isShell = true;

		// just for completeness put publication name in the shell
		shellPublicationDescriptor.name = pubId;

		// entityId requires publicationId prefixed with urn:
		shellPublicationDescriptor.entityId = "urn:" + pubId;

		shellPublicationDescriptor.publicationId = pubId;
		shellPublicationDescriptor.selfHref = id;

		// Goes straight to creation with no database lookup, so each call builds a new
		// Publication.
		return (createPublication(shellPublicationDescriptor));
	}

	/**
	 * A failed query counts as not found, and a new publication is created. _publicationLock
	 * spans both lookup and creation, so they are one atomic step.
	 */
	public Publication getOrCreatePublication(PublicationDescriptor pd)
	{
		synchronized (_publicationLock)
		{
			Publication publication = null;
			
			synchronized (Publication.DATABASE_LOCK)
			{
				try 
				{
					// A missing row makes queryForId return null. An SQLException leaves
					// publication null as well, so the code below runs in both cases.
					publication = Publication.getDao().queryForId(pd.selfHref);
				}
				catch (SQLException e)
				{	
				}
			}
			
			// If it's not in the DB, create it
			if (publication == null)
			{
				publication = createPublication(pd);
			}
			
			return publication;
		}
	}

	/**
	 * Also locks _publicationLock so that the shell path above is serialized with lookups. Java
	 * monitors are reentrant, so entering again from getOrCreatePublication, which already holds
	 * the lock, does not block.
	 */
	private Publication createPublication(PublicationDescriptor pd)
	{
		synchronized (_publicationLock)
		{
			Publication publication = new Publication(pd);
			// Injection must come before postConstruct, which can then rely on injected members.
			// The same order holds in every create method below that calls postConstruct.
			_applicationGraph.inject(publication);
			publication.postConstruct();
			
			return (publication);
		}
	}
	
	/**
	 * Has no lock of its own. In the shown code it is reached only through getOrCreateArticle,
	 * which holds _articleLock.
	 */
	private Article createArticle(ArticleDescriptor ad)
	{
		Article article = new Article(ad);
		_applicationGraph.inject(article);
		article.postConstruct();

		return (article);
	}
	
	public Article getOrCreateArticle(ArticleDescriptor ad)
	{
		synchronized (_articleLock)
		{
			Article article = null;
		
			// Sideloaded articles skip the lookup entirely, so each such call constructs a new
			// Article even when a row with the same selfHref exists.
			if (!ad.isSideloaded)
			{
				synchronized (Article.DATABASE_LOCK)
				{
					try 
					{
						article = Article.getDao().queryForId(ad.selfHref);
					} 
					catch (SQLException e) 
					{
					}
				}
			}
			
			// If it's not in the DB, create it
			if (article == null)
			{	
				article = createArticle(ad);
			}
			
			return (article);
		}
	}

	private Collection createCollection(CollectionDescriptor cd)
	{
		Collection collection = new Collection(cd);
		_applicationGraph.inject(collection);
		collection.postConstruct();

		return (collection);
	}

	/**
	 * Follows the same pattern as getOrCreateArticle. A sideloaded descriptor bypasses the
	 * stored-collection lookup and always gets a new Collection.
	 */
	public Collection getOrCreateCollection(CollectionDescriptor cd)
	{
		synchronized (_collectionLock)
		{
			Collection collection = null;

			if (!cd.isSideloaded)
			{
				synchronized (Collection.DATABASE_LOCK)
				{
					try
					{
						collection = Collection.getDao().queryForId(cd.selfHref);
					}
					catch (SQLException e)
					{
					}
				}
			}

			// If it's not in the DB, create it
			if (collection == null)
			{
				collection = createCollection(cd);
			}

			return (collection);
		}
	}
	
	private Banner createBanner(BannerDescriptor bd)
	{
		Banner banner = new Banner(bd);
		_applicationGraph.inject(banner);
		banner.postConstruct();
		
		return (banner);
	}
	
	/**
	 * Unlike articles and collections, banners have no sideload check and are always looked up by
	 * selfHref first.
	 */
	public Banner getOrCreateBanner(BannerDescriptor bd)
	{
		synchronized (_bannerLock)
		{
			Banner banner = null;
			
			synchronized (Banner.DATABASE_LOCK)
			{
				try 
				{
					banner = Banner.getDao().queryForId(bd.selfHref);
				} 
				catch (SQLException e) 
				{
				}
			}
			
			// If it's not in the DB, create it
			if (banner == null)
			{
				banner = createBanner(bd);
			}
			
			return (banner);
		}
	}
	
	private Layout createLayout(LayoutDescriptor ld)
	{
		Layout layout = new Layout(ld);
		_applicationGraph.inject(layout);
		layout.postConstruct();
		
		return (layout);
	}
	
	public Layout getOrCreateLayout(LayoutDescriptor ld)
	{
		synchronized (_layoutLock)
		{

			Layout layout = null;

			synchronized (Layout.DATABASE_LOCK)
			{
				try
				{
					layout = Layout.getDao().queryForId(ld.selfHref);

				}
				catch (SQLException e)
				{
				}
			}

			// If it's not in the DB, create it
			if (layout == null)
			{

				layout = createLayout(ld);
			}

			return (layout);
		}
	}

	/**
	 * Keyed by selfHref like the others, with creation on a miss or on a swallowed SQL error.
	 */
	public SharedResource getOrCreateSharedResource(SharedResourceDescriptor srd)
	{
		synchronized (_sharedResourceLock)
		{

			SharedResource sharedResource = null;
			synchronized (SharedResource.DATABASE_LOCK)
			{
				try
				{
					sharedResource = SharedResource.getDao().queryForId(srd.selfHref);
				}
				catch (SQLException e)
				{
				}
			}

			if (sharedResource == null)
				sharedResource = createSharedResource(srd);
			return (sharedResource);
		}
	}
	
	private SharedResource createSharedResource(SharedResourceDescriptor srd)
	{
		SharedResource sharedResource = new SharedResource(srd);
		_applicationGraph.inject(sharedResource);
		sharedResource.postConstruct();
		
		return (sharedResource);
	}
	
	/**
	 * Performs no lookup, so each call yields a new join object for the article, resource and
	 * shared resource triple.
	 */
	public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, SharedResource sharedResource)
	{
		ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, sharedResource);
		_applicationGraph.inject(articleSharedResource);
		articleSharedResource.postConstruct();
		return(articleSharedResource);
	}
	
	/**
	 * Takes no lock and performs no lookup. It passes the caller's label and template and a final
	 * flag of true, whereas the sideloading variant passes null, null and false.
	 */
	public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int elementId, int index, String label, CardTemplate template)
	{
		CollectionElement element = new CollectionElement(collection, contentElement, elementId, index, label, template, true);
		_applicationGraph.inject(element);
		element.postConstruct();
		
		return (element);
	}
	
	public CollectionElement createCollectionElementForSideloading (Collection collection, ContentElement<?> contentElement, int elementId, int index)
	{
		// Unlike createCollectionElement, this path holds _collectionElementLock during
		// construction and post-construction.
		synchronized (_collectionElementLock)
		{
			// Sideloaded elements carry no label or card template
			CollectionElement element = new CollectionElement(collection, contentElement, elementId, index, null, null, false);
			_applicationGraph.inject(element);
			element.postConstruct();
			
			return (element);
		}
	}	
	
	private CardTemplate createCardTemplate(CardTemplateDescriptor desc)
	{
		CardTemplate template = new CardTemplate(desc);
		
		_applicationGraph.inject(template);
		template.postConstruct();

		return (template);
	}

	public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc)
	{
		synchronized (_cardLock)
		{
			CardTemplate cardTemplate = null;

			synchronized (CardTemplate.DATABASE_LOCK)
			{
				try
				{
					cardTemplate = CardTemplate.getDao().queryForId(desc.selfHref);
				}
				catch (SQLException e)
				{
				}
			}

			// If it's not in the DB, create it
			if (cardTemplate == null)
			{
				cardTemplate = createCardTemplate(desc);
			}

			return (cardTemplate);
		}
	}
	
	private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		LayoutCardTemplate lct = new LayoutCardTemplate(layout, cardTemplate);
		_applicationGraph.inject(lct);
		lct.postConstruct();
		
		return(lct);
	}
	
	/**
	 * The pair is found by matching two columns, not by id. A layout and template that are already
	 * joined return the stored join, and otherwise a new one is created.
	 */
	public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		synchronized (_layoutCardTemplateLock)
		{
			
			LayoutCardTemplate layoutCardTemplate = null;

			synchronized (LayoutCardTemplate.DATABASE_LOCK)
			{
				try
				{
					// The entity objects themselves are passed as column values, and queryForFirst
					// returns the first matching row or null.
					layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where().eq("layoutId", layout).and().eq("cardTemplateId", cardTemplate).queryForFirst();
					
				}
				catch (SQLException e)
				{
				}
			}
			
			// If it's not in the DB, create it
			if (layoutCardTemplate == null)
			{
				layoutCardTemplate = createLayoutCardTemplate(layout, cardTemplate);
			}
			
			return (layoutCardTemplate);
		}
	}
	
	private Tile createTile(TileData tileData, Article article)
	{
		Tile tile = new Tile(tileData, article);
		
		_applicationGraph.inject(tile);
		tile.postConstruct();
		
		return (tile);
	}
	
	/**
	 * Tiles are matched on article plus tileData.index. Two calls with the same article and index
	 * 3 return the same stored tile once one exists, and otherwise a new tile is created each
	 * time.
	 */
	public Tile getOrCreateTile(TileData tileData, Article article)
	{
		synchronized (_tileLock)
		{
			Tile tile = null;
			
			synchronized (Tile.DATABASE_LOCK)
			{
				try 
				{
					tile = Tile.getDao().queryBuilder().where().eq("articleId", article).and().eq("index", tileData.index).queryForFirst();
				} 
				catch (SQLException e) 
				{
				}
			}
			
			// Make a new one.
			if (tile == null)
			{
				tile = createTile(tileData, article);
			}
			
			return (tile);
		}
	}

	/**
	 * Unlike most create methods, this one injects the chunks object but never calls
	 * postConstruct.
	 */
	public CollectionChunks createCollectionChunks(Collection collection)
	{
		CollectionChunks chunks = new CollectionChunks(collection);
		_applicationGraph.inject(chunks);

		return (chunks);
	}

	/**
	 * Shared start for both public variants. A persist failure is only logged, and the chunk is
	 * still returned to the caller.
	 */
	private PagedChunk createSignalingChunk(CollectionChunks chunks)
	{
		// The constructor flag is true for every chunk made here.
		PagedChunk chunk = new PagedChunk(chunks, true);
		_applicationGraph.inject(chunk);
		chunk.postConstruct();
		try 
		{
			chunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed." );
		}
		
		return (chunk);
	}	
	
	public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor descriptor)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		// The chunk is initialized from the descriptor after the first persist, and no further
		// persist follows here.
		chunk.init(descriptor);
		
		return (chunk);
	}
	
	public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		// Initialized from the elements and then persisted a second time. As with the first
		// persist, a failure is only logged.
		chunk.init(elements);
		try 
		{
			chunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed." );
		}
		
		return (chunk);
	}

	public Entitlement createEntitlement(EntitlementDescriptor ed)
	{
		Entitlement entitlement = new Entitlement(ed);
		_applicationGraph.inject(entitlement);
		entitlement.postConstruct();
		
		return (entitlement);
	}
	
	/**
	 * Builds an Entitlement from a null descriptor. It is injected but, unlike createEntitlement,
	 * gets no postConstruct call.
	 */
	public Entitlement createNonEntitlement()
	{
		Entitlement entitlement = new Entitlement(null);
		_applicationGraph.inject(entitlement);
		
		return (entitlement);
	}
	
	public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion)
	{
		UnversionedReference<T> reference = new UnversionedReference<T>(entityId, currentVersion);
		_applicationGraph.inject(reference);
		reference.postConstruct();
		
		return (reference);
	}
	
	/**
	 * Holds only UnversionedReference.DATABASE_LOCK, with no factory lock, across both the lookup
	 * and the creation.
	 */
	public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion)
	{
		synchronized (UnversionedReference.DATABASE_LOCK)
		{
			UnversionedReference<T> reference = null;
			
			try 
			{
				// A stored reference is returned as found, even if its version differs from
				// currentVersion.
				reference = UnversionedReference.getDao().queryForId(entityId);
				
				if (reference != null)
				{
					// Already in DB
					return (reference);
				}
				
				if (currentVersion == null)
				{
					// Nothing stored and no version to create a reference from.
					return (null);
				}
				else
				{
					reference = createUnversionedReference(entityId, currentVersion);
				}
				
			} 
			catch (SQLException e) 
			{
				// Unlike the other getOrCreate methods, an SQL failure here yields null instead of
				// a new object.
				return (null);
			}
			
			return (reference);
		}
	}

	public MasterAccount createMasterAccount(String id, String title, ArrayList<String> scope, ArrayList<PreflightPublication> publications)
	{
		MasterAccount masterAccount = new MasterAccount(id, title, scope, publications);
		_applicationGraph.inject(masterAccount);
		masterAccount.postConstruct();
		
		return (masterAccount);
	}	
	
	/**
	 * Constructed directly, with no injection and no postConstruct.
	 */
	public PreflightPublication createPreflightPublication(String masterAccountId, String pubId, String name, String href, ArrayList<String> scope)
	{
		return new PreflightPublication(masterAccountId, pubId, name, href, scope);
	}
	
	/**
	 * Returns null if the query fails and an empty list if no accounts are stored. Otherwise the
	 * list is sorted in place by MasterAccount's natural ordering, which Collections.sort requires
	 * to be Comparable.
	 */
	public List<MasterAccount> getPreflightMasterAccounts()
	{
		synchronized (_preflightMasterAccountsLock)
		{
			List<MasterAccount> masterAccounts = null;
			
			synchronized (MasterAccount.DATABASE_LOCK)
			{
				try 
				{
					masterAccounts = MasterAccount.getDao().queryForAll();
				} 
				catch (SQLException e) 
				{
				}
			}
			
			if (masterAccounts != null && !masterAccounts.isEmpty())
			{
				Collections.sort(masterAccounts);
			}
			return (masterAccounts);
		}
	}
}
