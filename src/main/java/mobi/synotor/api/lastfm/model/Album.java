package mobi.synotor.api.lastfm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "album", strict = false)
public class Album {

    /*
    {
          "name": "Cruel Summer",
          "artist": "Bananarama",
          "url": "http://www.last.fm/music/Bananarama/Cruel+Summer",
          "image": [
            {
              "#text": "http://userserve-ak.last.fm/serve/34s/64136418.png",
              "size": "small"
            },
            {
              "#text": "http://userserve-ak.last.fm/serve/64s/64136418.png",
              "size": "medium"
            },
            {
              "#text": "http://userserve-ak.last.fm/serve/126/64136418.png",
              "size": "large"
            },
            {
              "#text": "http://userserve-ak.last.fm/serve/300x300/64136418.png",
              "size": "extralarge"
            }
          ],
          "streamable": {
            "#text": "0",
            "fulltrack": "0"
          },
          "mbid": "60d74560-fa00-48d0-acbb-4d7563c3d7e0"
        }
     */
    private static class Image {

        @Text(required = false)
        @SerializedName("#text")
        private String imageUrl;

        @Attribute(required = false)
        private String size;
    }

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String artist;

    @Element(required = false)
    private String url;

    @ElementList(entry = "image", inline = true, required = false)
    @SerializedName("image")
    private List<Image> images;

    @Element(required = false)
    private String id;

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Index 2 is the "large" entry in the sample's image order (small, medium, large, extralarge),
     * so this relies on the service keeping that order. A missing image list, fewer than three
     * entries or a null entry returns null.
     */
    public String getImageThumbnailUrl() {
        String imgUrl = null;
        try {
            imgUrl = images.get(2).imageUrl;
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
            imgUrl = images.get(3).imageUrl;
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
        return imgUrl;
    }

}
