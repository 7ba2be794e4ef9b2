/*
 * Gson model for the Last.fm album search JSON in the sample above. Gson fills the private nested
 * classes by reflection: the top-level results object holds the OpenSearch paging fields and an
 * albummatches object, whose album array holds Album entries. getAlbums walks results, then
 * albummatches, then album, and copies that array into a list. Paging and query fields stay as the
 * strings the service sends and are never exposed.
 */
package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Albums {

    /*
    {"results":
        {
            "opensearch:Query":
                {
                    "#text":"",
                    "role":"request",
                    "searchTerms":"album:\"for emma forever ago\"",
                    "startPage":"1"
                },
            "opensearch:startIndex":"0",
            "opensearch:totalResults":"1",
            "opensearch:itemsPerPage":"30",
            "albummatches":
                {
                    "album":
                        [
                            {
                                "name":"For Emma, Forever Ago",
                                "artist":"Bon Iver",
                                "url":"http:\/\/www.last.fm\/music\/Bon+Iver\/For+Emma,+Forever+Ago",
                                "image":
                                    [
                                        {
                                            "#text":"http:\/\/userserve-ak.last.fm\/serve\/34s\/46237465.png",
                                            "size":"small"
                                        },
                                        {
                                            "#text":"http:\/\/userserve-ak.last.fm\/serve\/64s\/46237465.png",
                                            "size":"medium"
                                        },
                                        {
                                            "#text":"http:\/\/userserve-ak.last.fm\/serve\/126\/46237465.png",
                                            "size":"large"
                                        },
                                        {
                                            "#text":"http:\/\/userserve-ak.last.fm\/serve\/300x300\/46237465.png",
                                            "size":"extralarge"
                                        },
                                        {
                                            "#text":"http:\/\/userserve-ak.last.fm\/serve\/500\/46237465.png",
                                            "size":"mega"
                                        }
                                    ]
                            }

                        ]
                }
        }
    }
     */
    private static class Query {

        /**
         * The key "#text" is not a legal Java identifier, so it needs an explicit name; the same
         * holds for every colon- or at-prefixed key below.
         */
        @SerializedName("#text")
        private String text;

        private String role;

        private String searchTerms;

        private String startPage;
    }

    private static class AlbumMatches {

        /**
         * The field name matches the JSON key "album" exactly, so Gson maps it without an
         * annotation even though it holds the whole array.
         */
        private Album[] album;
    }

    private static class Results {

        @SerializedName("opensearch:Query")
        private Query query;

        @SerializedName("opensearch:startIndex")
        private String startIndex;

        /**
         * Kept as a string ("1" in the sample); any numeric use needs parsing by the caller.
         */
        @SerializedName("opensearch:totalResults")
        private String totalResults;

        @SerializedName("opensearch:itemsPerPage")
        private String itemsPerPage;

        @SerializedName("albummatches")
        private AlbumMatches albumMatches;
    }

    /**
     * No annotation is needed because the field name equals the top-level "results" key.
     */
    private Results results;

    /**
     * Requires results, albummatches and its album array to be present; if any is missing the
     * method throws NullPointerException.
     */
    public List<Album> getAlbums() {
        AlbumMatches albumMatches = results.albumMatches;
        Album[] albumArray = albumMatches.album;
        // Copying into an ArrayList gives callers a growable list; Arrays.asList alone is
        // fixed-size and writes through to the array. With the sample this is a one-element list.
        return new ArrayList<Album>(Arrays.asList(albumArray));
    }
}
