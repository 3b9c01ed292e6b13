// Stand-in for Google Drive Android API's ChangeEvent.
package com.google.android.gms.drive.events;

/**
 * Carries only a content flag, unlike the library's event, which also reports metadata changes.
 */
public class ChangeEvent {

    private final boolean contentChanged;

    public ChangeEvent(boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    public boolean hasContentChanged() {
        return contentChanged;
    }

    @Override
    public String toString() {
        return "ChangeEvent{contentChanged=" + contentChanged + "}";
    }
}
