/*
 * Runs a looper thread on which posted Runnables execute one at a time in posting order. The
 * signal object given to the constructor is notified once the handler exists, so a creator can
 * wait on isReady before posting.
 */
package pl.evdedex.metro.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
    private Handler _handler = null;
	private boolean _ready = false;
	private Object _readySignal = null;
	
	public MuPdfWorkerThread(Object readySignal)
	{
		_readySignal = readySignal;
	}
	
	public synchronized boolean isReady()
	{
		return _ready;
	}

	public synchronized void post(Runnable runnable)
	{
		// Posts made before run has created the handler are logged and dropped.
		if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
            return;
		}

        Message msg = _handler.obtainMessage();
        msg.what = 0;
        msg.obj = runnable;
        _handler.sendMessage(msg);
	}
	
	@Override
	public void run()
	{
        setName("MuPdfWorkerThread");

        Looper.prepare();

        _handler = new Handler()
		{
            @Override
            public void handleMessage(Message msg)
			{
                switch(msg.what)
				{
					// Handle RunnableObjects
                    case 0:
						Runnable r = (Runnable) msg.obj;
						r.run();
						break;
				}
            }
        };

		// Notify the waiting call to return for worker thread is ready
		_ready = true;
		// Notifying under the signal's lock pairs with a waiter that checks isReady while holding
		// the same lock, so the notification cannot slip between its check and its wait.
		synchronized(_readySignal)
		{
			_readySignal.notify();
		}
		
        Looper.loop();
    }
}
