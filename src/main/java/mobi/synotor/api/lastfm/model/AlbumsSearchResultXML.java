/*
 * Simple XML model for the XML form of the search: lfm root, then results, then albummatches, then
 * repeated album elements read through Album's own annotations. With strict=false, unmapped
 * elements are skipped; results is required, albummatches is not.
 */
package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "lfm", strict = false)
public class AlbumsSearchResultXML {

    @Root(name = "albummatches", strict = false)
    static class Matches {
        @ElementList(entry = "album", inline = true, required = false)
        @SerializedName("album") List<Album> albums;
    }

    @Root(name = "results", strict = false)
    static class Results {
        @Element(name = "albummatches", required = false) Matches albumMatches;
    }

    @Element
    Results results;

    public List<Album> getAlbums() {
        return results.albumMatches.albums;
    }
}
