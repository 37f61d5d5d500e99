/*
 * Holds the service only weakly, so a client that keeps the binder does not keep a destroyed
 * service alive; get() can then return null.
 */
package com.drasania.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services return: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<>(service);
	}
}
