/*
 * Dagger binding that creates OverlayFactory instances and fills their injected fields. attach
 * asks the Linker for one binding per dependency, and getDependencies reports those bindings to
 * the graph. get builds the object with its no-argument constructor and then calls injectMembers,
 * which copies each dependency into the matching field. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package pl.evdedex.metro.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.pdf.PdfManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.MediaUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * One object plays all three roles, so the graph can use it both to create new factories and to
 * inject into factories built elsewhere.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<BitmapUtils> _bitmapUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<MediaUtils> _mediaUtils;
	private Binding<PdfManager> _pdfManager;
	private Binding<RendererFactory> _rendererFactory;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ThreadUtils> _threadUtils;

	public OverlayFactory$$InjectAdapter() {
		// The arguments give the provide key, the members-injection key, the singleton flag and
		// the class that needs the binding. The true flag matches the @Singleton annotation on
		// OverlayFactory.
		super(
			"pl.evdedex.metro.content.overlays.OverlayFactory",
			"members/pl.evdedex.metro.content.overlays.OverlayFactory",
			true,
			OverlayFactory.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request is keyed by a fully qualified class name. OverlayFactory.class is passed as
		// the class that needs the binding, and this adapter's class loader is used to look up
		// adapters.
		_rendererFactory = (Binding<RendererFactory>)linker.requestBinding(
			"pl.evdedex.metro.content.RendererFactory",
			OverlayFactory.class,
			getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding(
			"pl.evdedex.metro.collectionview.controller.ArticleViewUtils",
			OverlayFactory.class,
			getClass().getClassLoader());
		_bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding(
			"pl.evdedex.metro.image.BitmapFactory",
			OverlayFactory.class,
			getClass().getClassLoader());
		_pdfManager = (Binding<PdfManager>)linker.requestBinding(
			"pl.evdedex.metro.pdf.PdfManager",
			OverlayFactory.class,
			getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
			"pl.evdedex.metro.utils.concurrent.ThreadUtils",
			OverlayFactory.class,
			getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding(
			"pl.evdedex.metro.signal.SignalFactory",
			OverlayFactory.class,
			getClass().getClassLoader());
		_bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding(
			"pl.evdedex.metro.utils.BitmapUtils",
			OverlayFactory.class,
			getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding(
			"pl.evdedex.metro.utils.concurrent.BackgroundExecutor",
			OverlayFactory.class,
			getClass().getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding(
			"pl.evdedex.metro.content.MediaPlaybackManager",
			OverlayFactory.class,
			getClass().getClassLoader());
		_mediaUtils = (Binding<MediaUtils>)linker.requestBinding(
			"pl.evdedex.metro.utils.MediaUtils",
			OverlayFactory.class,
			getClass().getClassLoader());
	}

	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// All ten are reported as members-injection dependencies rather than get-bindings, because
		// OverlayFactory receives them through fields and not through its constructor.
		injectMembersBindings.add(_rendererFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_pdfManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_bitmapUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_mediaUtils);
	}

	@Override
	public OverlayFactory get() {
		// The new object cannot be used until injectMembers returns, because its constructor runs
		// with every injected field still null.
		final OverlayFactory result = new OverlayFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OverlayFactory object) {
		// The adapter assigns OverlayFactory's package-private fields directly, which works only
		// because both classes share a package.
		object._rendererFactory = _rendererFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._pdfManager = _pdfManager.get();
		object._threadUtils = _threadUtils.get();
		object._signalFactory = _signalFactory.get();
		object._bitmapUtils = _bitmapUtils.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._mediaUtils = _mediaUtils.get();
	}
}
