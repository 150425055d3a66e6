/*
 * Builds the view object that displays each overlay from an article's model. contentForOverlay
 * picks a view class from the overlay's runtime type and hands each view only the injected
 * services it needs. Hyperlink overlays are first rebuilt as button overlays, and image overlays
 * may be wrapped in a crossfading container. The factory passes itself to multi-state views, so
 * they can call back createStateView for their nested states. The injected fields are filled after
 * construction, so nothing here may use them from a constructor.
 */
package pl.evdedex.metro.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.AudioOverlay;
import pl.evdedex.metro.articlemodel.ButtonOverlay;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.HyperlinkOverlay;
import pl.evdedex.metro.articlemodel.ImageOverlay;
import pl.evdedex.metro.articlemodel.ImagePanOverlay;
import pl.evdedex.metro.articlemodel.ImageSequenceOverlay;
import pl.evdedex.metro.articlemodel.MultiStateOverlay;
import pl.evdedex.metro.articlemodel.OnEventOverlayBinding;
import pl.evdedex.metro.articlemodel.OpenLinkAction;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.PdfAsset;
import pl.evdedex.metro.articlemodel.RasterAsset;
import pl.evdedex.metro.articlemodel.ScrollableFrameOverlay;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.articlemodel.WebviewOverlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.collectionview.model.VideoOverlayViewModel;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.content.overlays.web.WebOverlayView;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.pdf.PdfManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.MediaUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

@Singleton
public class OverlayFactory {
	/**
	 * These fields are package-private so that field injection can assign them. They stay null
	 * until the injector has run.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	/**
	 * Returns null for any overlay type not listed below, for an image overlay without an asset
	 * and for a hyperlink without bounds, so callers must handle null.
	 */
	public IOverlayView contentForOverlay(CollectionContext context, Article article, Overlay overlay,
			IOverlayDataStore overlayMetadata)
	{
		if (overlay instanceof ImageOverlay)
		{
			return contentForImageOverlay(context, article, (ImageOverlay)overlay);
		}
		else if (overlay instanceof HyperlinkOverlay)
		{
			return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, overlayMetadata);
		}
		else if (overlay instanceof MultiStateOverlay)
		{
			// Each multi-state view gets its own PlaySlideshowTaskFactory and a reference back to
			// this factory for creating its state views.
			return new MultiStateOverlayView(context, article, (MultiStateOverlay)overlay, overlayMetadata, this,
					new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
		}
		else if (overlay instanceof ButtonOverlay)
		{
			return contentForButtonOverlay(context, article, (ButtonOverlay)overlay, overlayMetadata);
		}
		else if (overlay instanceof WebviewOverlay)
		{
			return new WebOverlayView(context, article, (WebviewOverlay)overlay, overlayMetadata, _signalFactory, _threadUtils);
		}
		else if (overlay instanceof VideoOverlay) {
			// Video views are built from the view model that the context holds for this overlay,
			// not from the raw overlay. The cast expects the context to return a
			// VideoOverlayViewModel for video overlays.
			return new VideoOverlayView(context, article, (VideoOverlayViewModel) context.getOverlay(overlay, article), _signalFactory);
		}
		else if (overlay instanceof ScrollableFrameOverlay)
		{
			return new ScrollableFrameOverlayView(context, article,
					(ScrollableFrameOverlay)overlay, _signalFactory);
		}
		else if (overlay instanceof ImageSequenceOverlay)
		{
			return new ImageSequenceOverlayView(context, article, (ImageSequenceOverlay)overlay, _bitmapUtils);
		}
		else if (overlay instanceof ImagePanOverlay)
		{
			return new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, _signalFactory);
		}
		else if (overlay instanceof AudioOverlay)
		{
			return new AudioOverlayView(context, article, (AudioOverlay)overlay, _executor, _threadUtils, _mediaUtils,
					_mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
		}
		else
		{
			return null;
		}
	}
	
	private IOverlayView contentForImageOverlay(CollectionContext context, Article article, ImageOverlay overlay)
	{
		IOverlayView result;
		
		// A missing asset is logged and answered with null rather than an exception.
		if (overlay.asset == null)
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
			result = null;
		}
		else
		{
			boolean isPdf = overlay.asset instanceof PdfAsset;
			
			ImageOverlayView background = null;
			IOverlayView overlayContent = null;
			ImageOverlayView immersive = null;
			
			// A thumbnail becomes a background view, loaded at the lower OVERLAY_BACKGROUND
			// priority.
			if (overlay.thumbnail != null)
			{
				background = new ImageOverlayView(context.getActivity(), article, overlay,
						overlay.thumbnail,
						_rendererFactory.rendererForAsset(article, overlay.thumbnail),
						LoadPriority.ContentType.OVERLAY_BACKGROUND,
						_signalFactory, !isPdf);
			}
			
			// PDF assets use rendererForPdfAsset with flags (true, false). Every other asset type
			// uses the generic rendererForAsset.
			overlayContent = new ImageOverlayView(context.getActivity(), article, overlay, overlay.asset,
					isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, false)
							: _rendererFactory.rendererForAsset(article, overlay.asset),
					LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdf);
			
			if (isPdf)
			{
				// PDFs also get a viewport view of the same asset, rendered with flags (true,
				// true) at OVERLAY_VIEWPORT priority.
				immersive = new ImageOverlayView(context.getActivity(), article, overlay, overlay.asset,
						_rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, true),
						LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdf);
			}
			
			// A crossfade is built only when there is a second view to fade between. A raster
			// asset with no thumbnail gives the plain content view. A raster asset with a
			// thumbnail gives a crossfade of the background and the content. A PDF always gives a
			// crossfade, because its viewport view is never null.
			if (immersive != null || background != null)
			{
				result = new CrossfadeOverlayView(context.getActivity(),
						LoadPriority.ContentType.OVERLAY, background, overlayContent, immersive,
						_signalFactory, article, overlay, -1);
			}
			else
			{
				result = overlayContent;
			}
			
			if (overlay.contentDescriptionForAutomation != null)
			{
				// result is non-null here, since this branch always builds a content view. The
				// description goes on the outermost view, which is the crossfade wrapper when one
				// exists.
				result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
			}
		}
		
		return result;
	}
	
	private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, Article article,
			HyperlinkOverlay overlay, IOverlayDataStore overlayMetadata)
	{
		ButtonOverlayView result;
		
		// Without bounds no button can be built, because the sizes of the state images come from
		// the bounds.
		if (overlay.bounds == null)
		{
			result = null;
		}
		else
		{
			// The hyperlink is copied into a ButtonOverlay with the same id, bounds and
			// description, so that hyperlinks are drawn by ButtonOverlayView.
			ButtonOverlay legacyButton = new ButtonOverlay(overlay.id);
			legacyButton.bounds = overlay.bounds;
			legacyButton.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
			
			// The link becomes a single click binding whose OpenLinkAction carries the URI, the
			// confirmation flag and the open-in-application flag.
			OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			OpenLinkAction action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
			binding.action = action;
			legacyButton.bindings.add(binding);
			
			if (overlay.upStateAssetUri != null)
			{
				// Each state image is sized to the bounds; for example, bounds 200 wide by 50 high
				// give Dimension(200, 50). A missing URI leaves that state's asset unset.
				Asset upAsset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource,
						new Dimension(overlay.bounds.width(), overlay.bounds.height()));
				legacyButton.normalAsset = upAsset;
			}
			
			if (overlay.downStateAssetUri != null)
			{
				Asset downAsset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource,
						new Dimension(overlay.bounds.width(), overlay.bounds.height()));
				legacyButton.downAsset = downAsset;
			}
			
			result = contentForButtonOverlay(context, article, legacyButton, overlayMetadata);
		}
		
		return result;
	}
	
	private ButtonOverlayView contentForButtonOverlay(CollectionContext context, Article article, ButtonOverlay overlay,
			IOverlayDataStore overlayMetadata)
	{
		// A new view is built on every call; nothing is cached.
		ButtonOverlayView result = new ButtonOverlayView(context, article, overlay,
				overlayMetadata, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
		
		return result;
	}
	
	/**
	 * Views that were given this factory call this method, and each call builds a separate
	 * StateView for one state.
	 */
	StateView createStateView(CollectionContext context, Article article,
			MultiStateOverlay.State state, IOverlayDataStore overlayMetadata)
	{
		return new StateView(context, article, state, overlayMetadata,
				this, _articleViewUtils, _threadUtils, _signalFactory);
	}
	
	RemoteViews getViewForAudioNotification() {
		// Layout resource for the audio notification
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903100);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		// The builder is returned without any configuration; callers set its content.
		return new NotificationCompat.Builder(context);
	}
}
