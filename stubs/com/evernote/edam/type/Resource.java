// Stand-in for Evernote's EDAM Resource type: a file attached to a note.
package com.evernote.edam.type;

public class Resource {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
