package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

public class TopAlbum {

    /*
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
    }
     */
    private static class Attr {

        private String rank;
    }

    private static class Image {

        @SerializedName("#text")
        private String imageUrl;

        private String size;
    }

    private static class Artist {

        private String name;

        private String mbid;

        private String url;
    }

    private String name;

    /**
     * A numeric string such as "208924156". It is kept as String and not range-checked.
     */
    private String playcount;

    private String mbid;

    private String url;

    private Artist artist;

    @SerializedName("image")
    private Image[] images;

    @SerializedName("@attr")
    private Attr attribute;

    public String getName() {
        return name;
    }

    /**
     * Throws NullPointerException when the artist object is absent.
     */
    public String getArtist() {
        return artist.name;
    }

    /**
     * Index 2 is the "large" entry in the sample's order. A missing image list, fewer than three
     * entries or a null entry returns null.
     */
    public String getImageThumbnailUrl() {
        String imgUrl = null;
        try {
            imgUrl = images[2].imageUrl;
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
        return imgUrl;
    }

    /**
     * Index 3 is the "extralarge" entry (300x300 in the sample). A missing list, fewer than four
     * entries or a null entry returns null.
     */
    public String getImageUrl() {
        String imgUrl = null;
        try {
            imgUrl = images[3].imageUrl;
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
        return imgUrl;
    }

}
