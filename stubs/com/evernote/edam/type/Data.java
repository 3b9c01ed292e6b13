// Stand-in for Evernote's EDAM Data type: the bytes of a resource.
package com.evernote.edam.type;

public class Data {

    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
