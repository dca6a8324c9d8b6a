/*
 * Binds a same-process service and hands out its instance to callers. The service implements
 * LocalService so its onBind returns a LocalBinder wrapping itself; the helper calls bindService,
 * casts the binder back, caches the service, and runs every callback queued while the bind was
 * pending. One lock guards the cached service, the pending flag and the callback queue.
 */
package com.evvitra.android.airshop.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

public final class LocalServiceHelper<T extends LocalServiceHelper.LocalService<T>> 
{	
	public interface BindingCallback<T>
	{
		void onServiceBound(T service);
	}
	
	/**
	 * The cast in onServiceConnected assumes the binder is this type, which holds only when the
	 * service runs in the caller's process.
	 */
	public static class LocalBinder<T> extends Binder
	{
		private final T target;
		
		public LocalBinder(T target) 
		{
			this.target = target;
		}
		
		public T getService()
		{
			return target;
		}
	}

	public interface LocalService<T>
	{
		LocalBinder<T> onBind(Intent intent);
	}

    private final static boolean DEBUG = false;
    private static final String TAG = Logging.createTag("LocalServiceHelper");
    
    public static <T extends LocalService<T>> LocalServiceHelper<T> createHelper(Context context, Class<T> serviceClass) 
    {
    	return new LocalServiceHelper<T>(context, serviceClass);
	}
    
    public static <T extends LocalService<T>> LocalBinder<T> createBinder(T target)
    {
    	return new LocalBinder<T>(target);
    }
    
	private final List<BindingCallback<T>> callbacks = Lists.newArrayList();
	private final Lock lock = new ReentrantLock();
	private final Class<T> serviceClass;
    private Context context;
    private T service;
    /**
     * True while a bindService call is pending, so repeated bind calls do not start a second bind.
     */
    private boolean binding = false;

    protected LocalServiceHelper(Context context, Class<T> serviceClass)
    {
    	this.context = context;
    	this.serviceClass = serviceClass;
    }
    
    public void bind(int flags)
    {
    	bind(null, flags);
    }
    
	/**
	 * With the service already cached the callback runs at once on the calling thread; otherwise
	 * it is queued for onServiceConnected.
	 */
	public void bind(@Nullable BindingCallback<T> callback, int flags) 
	{
		lock.lock();
		try
		{
			if (service == null)
			{
				if (callback != null)
				{
					callbacks.add(callback);
				}
				if (!binding)
				{
			        // If bindService returns false, binding stays false and a later bind call
			        // tries again.
			        binding = context.bindService(new Intent(context, serviceClass), serviceConnection, flags);
				}
			}
			else if (callback != null)
			{
				callback.onServiceBound(service);
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
    @Nullable
	public T getService()
	{
		return service;
	}
	
	/**
	 * Unlike bind, this never starts a bind; a queued callback waits for someone else to call
	 * bind.
	 */
	public void addCallback(final BindingCallback<T> callback)
	{
		lock.lock();
		try
		{
			if (service != null)
			{
				callback.onServiceBound(service);
			}
			else
			{
				callbacks.add(callback);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	public void unBind()
    {
		lock.lock();
		try
		{
			// Callbacks still queued are kept, so they run if the helper is bound again.
			if (service != null || binding)
			{
		        context.unbindService(serviceConnection);
		        service = null;
				binding = false;
			}
		}
		finally
		{
			lock.unlock();
		}
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
			lock.lock();
			try
			{
				service = null;
				// The connection stays registered and will reconnect when the service restarts
				binding = true;
			}
			finally
			{
				lock.unlock();
			}
        }

        @SuppressWarnings("unchecked")
		@Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
			lock.lock();
			try
			{
				// Callbacks below run while the lock is held; the lock is reentrant, so a callback
				// may call bind or addCallback on the same thread.
				service = ((LocalBinder<T>) binder).getService();
				binding = false;
				// Notify and drop every callback waiting for the binding
				for (Iterator<BindingCallback<T>> i = callbacks.iterator(); i.hasNext();)
				{
					BindingCallback<T> callback = i.next();
					callback.onServiceBound(service);
					i.remove();
				}
			}
			finally
			{
				lock.unlock();
			}
        }
    };
}
