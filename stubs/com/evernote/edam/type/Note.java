// Stand-in for Evernote's EDAM Note type: a title and attached resources.
package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

public class Note {

    private String title;
    /**
     * EDAM's getResources gives null until a resource is added.
     */
    private final List<Resource> resources = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void addToResources(Resource resource) {
        resources.add(resource);
    }
}
