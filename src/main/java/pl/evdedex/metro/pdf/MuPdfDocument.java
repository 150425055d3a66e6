/*
 * Wraps a MuPDF core for one PDF file, opened in the constructor, and renders page regions
 * synchronously into pooled bitmaps. Rendering first makes this document current in the owning
 * library. It then takes a bitmap the size of the requested source rectangle and draws the page
 * scaled by the zoom level. Closing marks the document closed at once but destroys the native core
 * later on the library's worker thread.
 */
package pl.evdedex.metro.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;

import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapPool;
import pl.evdedex.metro.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
	private MuPDFCore _muPdfCore = null;
	private int _numPages = 0;
	private final BitmapPool _bitmapPool;

	public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
	{
		super(pdfLib, filePath);
		_bitmapPool = bitmapPool;

		try
		{
			_muPdfCore = new MuPDFCore(null, filePath);
			_numPages = _muPdfCore.countPages();
			_opened = true;
		}
		catch (Exception e)
		{
			_opened = false;
		}

		// Failure is only logged. A file that opens with zero pages still leaves _opened true.
		if (!_opened || _numPages == 0)
		{
			DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
		}
	}
	
	@Override
	public synchronized void close()
	{
		super.close();

		_pdfLibrary.postToWorkerThread(new Runnable(){
			@Override
			public void run()
			{
				closeInternal();
			}});
	}
	
	@Override
	public void getPageBitmapAsync(final PdfPageBitmapRequest request)
	{
		// Only synchronous rendering is supported.
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request)
	{
		if (!_opened)
		{	
			return null;
		}

		// Only one render may be in flight; a second concurrent call throws instead of waiting.
		if (!_renderPending.compareAndSet(false, true))
		{
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}
		
		// Change the current PDF document
		_pdfLibrary.onGetPageBitmap(this);
		
		RefCountedBitmap refBitmap = null;
		Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());

		try
		{
			refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
			if (refBitmap != null)
			{
				// Example: a declared width of 600 at zoom 1.5 gives a full page width of 900
				// pixels, of which only srcRect is drawn.
				int pageW = (int) Math.round((request.declaredSize.width * request.zoomLevel));
				int pageH = (int) Math.round((request.declaredSize.height * request.zoomLevel));

				_muPdfCore.drawPage(refBitmap.getBitmap(),
                        request.pageNum,
                        pageW,
                        pageH,
                        request.srcRect.left,
                        request.srcRect.top,
                        request.srcRect.width(),
                        request.srcRect.height(),
						request.isOverlay);

				// An interrupt during drawing releases the bitmap and makes the method return
				// null.
				if (Thread.interrupted()) 
				{
					refBitmap.release();
					refBitmap = null;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		finally
		{
			_renderPending.set(false);
		}

		return refBitmap;
	}	

	@Override
	public void cancelGetPageBitmap()
	{
		_renderPending.set(false);
	}
	
	private void closeInternal()
	{
		if (_muPdfCore != null)
		{
			_muPdfCore.onDestroy();
			_muPdfCore = null;
		}
	}
}
