// Stand-in for Google Drive Android API's ChangeListener.
package com.google.android.gms.drive.events;

public interface ChangeListener {
    void onChange(ChangeEvent event);
}
