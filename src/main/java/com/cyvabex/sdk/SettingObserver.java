/*
 * Watches one Settings.System entry and forwards each change to a listener held by a weak
 * reference, so the observer does not keep the listener alive. Once the listener is collected,
 * changes are dropped.
 */
package com.cyvabex.sdk;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import java.lang.ref.WeakReference;

public class SettingObserver extends ContentObserver {
	
	private WeakReference<Listener> listener;
	public String settingName;
	
	public SettingObserver(Handler handler) {
		super(handler);
	}
	
	public void setListener(Listener value) {
		listener = (value == null ? null : new WeakReference<Listener>(value));
	}
	
	public Listener getListener() {
		return (listener == null ? null : listener.get());
	}
	
	public void observeSetting(ContentResolver cr, String name) {
        // Descendant URIs are not observed; settingName is stored so the listener can tell which
        // setting changed.
        cr.registerContentObserver(Settings.System.getUriFor(name), false, this);
        settingName = name;
	}

    @Override
    public void onChange(boolean selfChange) {
        Listener l = getListener();
        if (l != null) {
        	l.onSettingChanged(this);
        }
    }

    public interface Listener {
    	public void onSettingChanged(SettingObserver observer);
    }
    
}
