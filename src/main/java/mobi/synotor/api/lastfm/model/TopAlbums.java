package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson target for the "topalbums" wrapper. Only the album array is exposed.
 */
public class TopAlbums {

    /*
    {
  "topalbums": {
    "album": [
      {
        "name": "Grim",
        "playcount": "208924156",
        "mbid": "",
        "url": "http://www.last.fm/music/Motorhead/Grim",
        "artist": {
          "name": "Motorhead",
          "mbid": "",
          "url": "http://www.last.fm/music/Motorhead"
        },
        "image": [
          {
            "#text": "http://userserve-ak.last.fm/serve/34s/69649675.jpg",
            "size": "small"
          },
          {
            "#text": "http://userserve-ak.last.fm/serve/64s/69649675.jpg",
            "size": "medium"
          },
          {
            "#text": "http://userserve-ak.last.fm/serve/126/69649675.jpg",
            "size": "large"
          },
          {
            "#text": "http://userserve-ak.last.fm/serve/300x300/69649675.jpg",
            "size": "extralarge"
          }
        ],
        "@attr": {
          "rank": "1"
        }
      },
     */
    private static class Attr {

        /**
         * Paging values arrive as strings.
         */
        private String artist;

        private String total;

        private String page;

        private String perPage;

        private String totalPages;
    }

    private static class Wrapper {

        @SerializedName("album")
        private TopAlbum[] albums;

        @SerializedName("@attr")
        private Attr attribute;
    }

    /**
     * The whole "topalbums" object: the albums plus the paging attributes.
     */
    @SerializedName("topalbums")
    private Wrapper topAlbums;

    /**
     * Throws NullPointerException when topalbums or its album array is missing. Otherwise it
     * returns a new ArrayList, independent of the parsed array.
     */
    public List<TopAlbum> getAlbums() {
        TopAlbum[] albumArray = topAlbums.albums;
        return new ArrayList<TopAlbum>(Arrays.asList(albumArray));
    }
}
