// Stand-in for the Evernote SDK's EvernoteNoteStoreClient: a note store in a local folder. Each
// note is a folder named by its title holding its resources' bodies as files 0, 1, ...
package com.evernote.client.android.asyncclient;

import com.evernote.edam.type.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EvernoteNoteStoreClient {

    private final File dir;

    EvernoteNoteStoreClient(File dir) {
        this.dir = dir;
    }

    public Note createNote(Note note) throws IOException {
        File noteDir = new File(dir, note.getTitle());
        noteDir.mkdirs();
        for (int index = 0; index < note.getResources().size(); index++) {
            FileOutputStream out = new FileOutputStream(new File(noteDir, String.valueOf(index)));
            try {
                out.write(note.getResources().get(index).getData().getBody());
            } finally {
                out.close();
            }
        }
        // The SDK returns the note the server made, with its GUID, while this stub returns the
        // argument unchanged.
        return note;
    }
}
