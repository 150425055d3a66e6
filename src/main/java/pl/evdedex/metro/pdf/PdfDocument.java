/*
 * Base for a reference-counted PDF document that keeps a list of sinks told when page bitmaps
 * arrive. Reference counting, sink changes and close share the object's monitor. The
 * render-pending flag is atomic so subclasses can claim it without locking, and both close and
 * bitmap delivery clear it.
 */
package pl.evdedex.metro.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.metro.image.RefCountedBitmap;

public abstract class PdfDocument
{
	protected int _refCount = 0;
	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
	protected AtomicBoolean _renderPending = new AtomicBoolean(false);
	protected volatile boolean _opened = false;
	protected final PdfLibrary _pdfLibrary;
	protected final String _filePath;
	
	public PdfDocument(PdfLibrary pdfLibrary, String filePath)
	{
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
	}

	public synchronized void AddRef()
	{
		_refCount++;
	}

	/**
	 * @return refCount value after release
	 */
	public synchronized int Release()
	{
		// Releasing below zero throws, so each Release must match an earlier AddRef.
		if (_refCount <= 0)
		{
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}
		
		_refCount--;
		return _refCount;
	}
	
	public synchronized void attachSink(IPdfDocumentAdviseSink sink)
	{
		// Null and duplicate sinks are ignored, so a sink is notified at most once per event.
		if (sink != null && !_sinkList.contains(sink))
		{
			_sinkList.add(sink);
		}
	}
	
	public synchronized void detachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink != null && _sinkList.contains(sink))
		{
			_sinkList.remove(sink);
		}
	}
	
	public boolean open() { return true; }
	
	public boolean isOpened() { return _opened; }
	
	abstract public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request);
	abstract public void getPageBitmapAsync(final PdfPageBitmapRequest request);
	abstract public void cancelGetPageBitmap();

	/**
	 * Marks the document as closed; subclasses release their resources on top of this.
	 */
	public synchronized void close()
	{
		_renderPending.set(false);
		_opened = false;
	}
	
	public String getFilePath() { return _filePath; }
	
	/**
	 * Dispatches a rendered page bitmap to all the attached sinks.
	 */
	public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
	{
		_renderPending.set(false);
		// Dispatch the event to all the sinks
		List<IPdfDocumentAdviseSink> sinkListCopy;
		// The list is copied under the lock and sinks are called outside it, so a sink may attach
		// or detach during dispatch without changing the current round.
		synchronized (this)
		{
			sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}
		for (IPdfDocumentAdviseSink sink : sinkListCopy)
		{
			sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}
}
