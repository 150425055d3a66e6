/*
 * Base for a PDF library that caches documents by file path in static state shared by all
 * instances, and closes them when their reference count reaches zero. The library holds its own
 * reference on the most recently rendered document through the current slot, keeping that one
 * document alive after callers release theirs.
 */
package pl.evdedex.metro.pdf;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

public abstract class PdfLibrary
{
	protected static boolean _initialized = false;
	protected static Context _appContext = null;
	protected static PdfDocument _currentPdf = null;
	/**
	 * Static and replaced by each constructed library, so creating another library discards the
	 * earlier cache.
	 */
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
	
    public PdfLibrary(Context context)
	{
		if (context != null)
		{
			_appContext = context;
			_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
		}
		else
		{
			throw new NullPointerException("context was null");
		}
    }

	// Closes the document and removes it from the cache once its reference count reaches zero.
	public synchronized void releasePdfDocument(PdfDocument pdfDoc)
	{
		if (_initialized)
		{
			if (pdfDoc != null)
			{
				if (pdfDoc.Release() == 0)
				{
					DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
					pdfDoc.close();
					_pdfDocMap.remove(pdfDoc.getFilePath());
				}
			}
		}
	}

	public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
		pdfDoc.AddRef();
		// The new document is referenced before the old one is released, so passing the current
		// document again never drops its count to zero.
		releasePdfDocument(_currentPdf);
		_currentPdf = pdfDoc;
	}

	public synchronized void releaseResources()
	{
		if (_initialized)
		{
			releasePdfDocument(_currentPdf);
			_currentPdf = null;

			// Anything still cached after releasing the current document is closed regardless of
			// its count.
			if (!_pdfDocMap.isEmpty())
			{
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
				// close the leaked instances
				for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet())
				{
					PdfDocument pdfDoc = entry.getValue();
					pdfDoc.close();
				}

				_pdfDocMap.clear();
			}
		}
	}
	
	public PdfDocument getCurrentPdf() { return _currentPdf; }

	abstract public PdfDocument newPdfDocument(String filePath);
	abstract public void postToWorkerThread(Runnable runnableObj);
}
