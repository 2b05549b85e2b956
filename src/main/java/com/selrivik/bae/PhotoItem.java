/*
 * Holds one album photo: the Graph "picture" URL as uri, the photo id and the full-size "source"
 * URL. Each constructor sets the subset it is given and leaves the other fields null.
 */
package com.selrivik.bae;

public class PhotoItem
{
    String uri;
    String id;
    String source;

    public PhotoItem() {

    }

    public PhotoItem(String uri) {
        this.setUri(uri);
    }
    public PhotoItem(String uri, String id) {
        this.setId(id);
        this.setUri(uri);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Arguments are in the order uri, id, source, which is how PhotoChooserActivity passes
     * picture, id and source.
     */
    public PhotoItem(String uri, String id, String source) {
        this.setId(id);
        this.setUri(uri);
        this.setSource(source);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
