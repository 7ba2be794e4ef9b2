package mobi.synotor.api.utils.artgrabber;

/**
 * The album art found for an album: the release's MBID and ASIN, the image URL and its size.
 */
public class AlbumArtMetadata {

  private final String albumTitle;
  private String mbid;
  private String asin;
  private String url;
  private int height;
  private int width;

  public AlbumArtMetadata(String albumTitle) {
    this.albumTitle = albumTitle;
  }

  public String getMBID() {
    return mbid;
  }

  public void setMBID(String mbid) {
    this.mbid = mbid;
  }

  public String getASIN() {
    return asin;
  }

  public void setASIN(String asin) {
    this.asin = asin;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }
}
