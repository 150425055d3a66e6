/*
 * Creates the MuPDF-backed library, starts its worker thread, and caches one MuPdfDocument per
 * file path. Each newPdfDocument call adds a reference, including on a cache hit, and that
 * reference is dropped through the base library's releasePdfDocument.
 */
package pl.evdedex.metro.pdf;

import android.content.Context;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapPool;

public class MuPdfLibrary extends PdfLibrary
{
	@Inject static BitmapPool _bitmapPool;
	
	private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context)
	{
        super(context);

        _initialized = true;

		Object readySignal = new Object();
		_workerThread = new MuPdfWorkerThread(readySignal);
		_workerThread.start();

		// The constructor blocks until the worker has built its handler, so later posts find one;
		// an interrupt ends the wait early without that guarantee.
		synchronized(readySignal)
		{
			try
			{
				while (!_workerThread.isReady())
				{
					readySignal.wait();
				}
			}
			catch (InterruptedException e) {}
		}
    }
	
	@Override
	public synchronized MuPdfDocument newPdfDocument(String filePath)
	{
		if (filePath==null || filePath.isEmpty())
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);
		if (pdfDoc == null)
		{
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();
		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnableObj) { _workerThread.post(runnableObj); }
}
