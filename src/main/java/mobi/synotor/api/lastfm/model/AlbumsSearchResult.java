/*
 * Gson model for the same Last.fm album search response, using package-private nested classes and
 * also reading the "@attr" object that echoes the search term. Album entries deserialize straight
 * into a List<Album>, and getAlbums hands that list out directly.
 */
package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumsSearchResult {

    /*
    {
        "results": {
            "opensearch:Query": {
                "role": "request",
                "searchTerms": "bon iver",
                "startPage": "1",
                "#text": ""
            },
            "opensearch:totalResults": "3",
            "opensearch:startIndex": "0",
            "opensearch:itemsPerPage": "30",
            "albummatches": {
                "album": [
                {
                    "name": "Blood Bank",
                    "artist": "Bon Iver",
                    "url": "http://www.last.fm/music/Bon+Iver/Blood+Bank",
                    "image": [
                        {
                            "#text": "http://userserve-ak.last.fm/serve/34s/82399838.png",
                            "size": "small"
                        },
                        {
                            "#text": "http://userserve-ak.last.fm/serve/64s/82399838.png",
                            "size": "medium"
                        },
                    ],
                    "streamable": "0",
                    "mbid": "955c2827-c4c5-40c6-af36-95c3314d484d"
                }
                ]
            },
            "@attr": {
                "for": "bon iver"
            }
        }
    }
     */
    static class OpenSearch {
        /**
         * Every key is named explicitly, even where it equals the field name, so renaming a field
         * does not change the mapping.
         */
        @SerializedName("role") String role;
        @SerializedName("searchTerms") String searchTerms;
        @SerializedName("startPage") String startPage;
        @SerializedName("#text") String text;
    }

    static class Matches {
        /**
         * Gson builds an ArrayList for a List field, so no array-to-list copy is needed here.
         */
        @SerializedName("album") List<Album> albums;
    }

    static class Attr {
        /**
         * "for" is a Java keyword, so the key is mapped onto searchFor.
         */
        @SerializedName("for") String searchFor;
    }

    static class Results {
        @SerializedName("opensearch:Query") OpenSearch query;
        @SerializedName("opensearch:totalResults") String totalResults;
        @SerializedName("opensearch:startIndex") String startIndex;
        @SerializedName("opensearch:itemsPerPage") String itemsPerPage;
        @SerializedName("albummatches") Matches albumMatches;
        @SerializedName("@attr") Attr attr;
    }

    Results results;

    /**
     * Returns the list Gson built, not a copy, so changes by the caller change this object;
     * without an "albummatches" object this throws NullPointerException, and without an "album"
     * key it returns null.
     */
    public List<Album> getAlbums() {
        return results.albumMatches.albums;
    }
}
